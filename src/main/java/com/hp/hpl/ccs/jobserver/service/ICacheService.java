/*
 * Declares cache operations over feed items and string keys: filtering an item list, collecting
 * items into a map keyed by string, storing a long under a key, and checking a key or hash for
 * presence. Each may throw ServiceException.
 */
package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.model.FeedItem;

import java.util.List;
import java.util.Map;

public interface ICacheService {
	
	List<FeedItem> findNeedUpdateItems(List<FeedItem> items) throws ServiceException;
	
	Map<String, FeedItem> removeDupItemsByHash(List<FeedItem> items) throws ServiceException;
	
	void put(String key, long value) throws ServiceException;
	
	boolean exist(String key) throws ServiceException;
	
	boolean existByHash(String itemHash) throws ServiceException;
}
