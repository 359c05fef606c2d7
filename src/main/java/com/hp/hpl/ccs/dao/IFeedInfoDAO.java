package com.hp.hpl.ccs.dao;

import com.hp.hpl.ccs.model.FeedInfo;

/**
 * Feed lookups.
 */
public interface IFeedInfoDAO {

	/** The loaded feed, or null if there is none with this id. */
	FeedInfo getFeedInfo(Long feedId);
}
