package com.hp.hpl.ccs.service;

import java.util.List;

import com.hp.hpl.ccs.model.FeedInfo;

/**
 * Feeds (FeedInfo) the jobs read and update.
 */
public interface IFeedService {

	/** The loaded feed, or null if there is none with this id. */
	FeedInfo findById(Long feedId);

	/** The feeds with these ids; empty for no ids. */
	List<FeedInfo> findByIds(List<Long> ids);

	/** The objects of entity entityName whose property idProperty is one of ids; empty for no ids. */
	List<FeedInfo> findByIds(List<Long> ids, String entityName, String idProperty);

	/** The feeds of this source type, and of this content flag unless it is null. */
	List<FeedInfo> findAllValidFeeds(int sourceType, Integer contentFlag);

	void updateAll(List<FeedInfo> feeds);
}
