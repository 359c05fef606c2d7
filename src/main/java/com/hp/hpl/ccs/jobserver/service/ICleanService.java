/*
 * Declares a clean-up contract: one method lists expired feed items, and three methods, one each
 * for memcached, the file system and the database, take an item list and return an int.
 */
package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.model.FeedItem;

import java.util.List;

public interface ICleanService {
	
	List<FeedItem> getExpiredItems();
	
	int deleteFromMemcachedServer(List<FeedItem> feedItems);
	
	int deleteFromFileSystem(List<FeedItem> feedItems);
	
	int deleteFromDatabase(List<FeedItem> feedItems);
}
