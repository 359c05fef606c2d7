package com.hp.hpl.ccs.dao;

/**
 * Feed item image writes.
 */
public interface IFeedItemImageDAO {

	/** Deletes all images of the feed item. */
	void deleteFeedItemImageByFeedItemId(Long feedItemId);
}
