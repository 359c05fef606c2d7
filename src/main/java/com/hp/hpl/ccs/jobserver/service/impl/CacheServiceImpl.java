/*
 * Tracks feed items already seen, in static maps shared by every instance. findNeedUpdateItems,
 * put and exist keep a published date per key in a sorted map. existByHash and
 * removeDupItemsByHash use a separate map from item hash to item. Both filtering methods remove
 * seen items from the caller's list in place.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.HashUtil;
import com.hp.hpl.ccs.jobserver.service.ICacheService;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class CacheServiceImpl implements ICacheService {

	private final static int MAX_SIZE = 1000000;
	// 1 hour, 1000 * 60 * 60
	private final static long PUB_DATE_GAP = 3600000;
	
	/**
	 * Sorted by key so that put can evict the smallest key once the cap is reached. Each value
	 * holds the key under "url" and a Long under "publishedDate".
	 */
	private static SortedMap<String, Map<String, Object>> itemPropertiesMap = new TreeMap<String, Map<String, Object>>();
	/**
	 * Grows with each unseen hash, and removeDupItemsByHash is the only method that writes to it.
	 */
	private static Map<String, FeedItem> feedItemMap = new HashMap<String, FeedItem>();
	/* (non-Javadoc)
	 * @see com.hp.hpl.ccs.jobserver.service.ICacheService#findNeedUpdateItems(java.util.List)
	 */
	@Override
	public List<FeedItem> findNeedUpdateItems(List<FeedItem> items) throws ServiceException {
		List<FeedItem> needUpdateItems = new ArrayList<FeedItem>();
		String key = null;
		Iterator<FeedItem> iter = items.iterator();
		while (iter.hasNext()) {
			FeedItem feedItem = iter.next();
			// The item's own hash, when it is not empty, takes priority over the hash of its URL.
			key = HashUtil.hash(feedItem.getFeedItemUrl());

			if (!StringHelper.isEmpty(feedItem.getFeedItemHash()))
				key = feedItem.getFeedItemHash();

			if (exist(key)) {
				Map<String, Object> map = itemPropertiesMap.get(key);
				long pubDate = (Long) map.get("publishedDate");
				// A republication counts only if it is more than PUB_DATE_GAP later. With a stored
				// time of 10:00:00.000, an incoming 11:00:00.000 is not newer, but 11:00:00.001
				// is.
				if (feedItem.getPublishDatetime().getTime() > pubDate + PUB_DATE_GAP) {
					map.put("publishedDate", feedItem.getPublishDatetime().getTime());
					needUpdateItems.add(feedItem);
				}
				// Known items leave the input list whether or not they were republished, so
				// afterwards the list holds only unseen items.
				iter.remove();	// remove exist them from the original list
			} else {
				// A second item with the same key later in this list is then treated as known.
				put(key, feedItem.getPublishDatetime().getTime());
			}
		}

		return needUpdateItems;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.ccs.jobserver.service.ICacheService#put(java.lang.String, long)
	 */
	@Override
	public void put(String key, long publishedDate) throws ServiceException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("url", key);
		map.put("publishedDate", publishedDate);
		itemPropertiesMap.put(key, map);
		// Eviction drops the lexicographically smallest key rather than the oldest entry, which
		// keeps the size below MAX_SIZE.
		if (itemPropertiesMap.size() >= MAX_SIZE)
			itemPropertiesMap.remove(itemPropertiesMap.firstKey());
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.ccs.jobserver.service.ICacheService#exist(java.lang.String)
	 */
	@Override
	public boolean exist(String key) throws ServiceException {
		return itemPropertiesMap.containsKey(key);
	}

    @Override
    public boolean existByHash(String hash) throws ServiceException {
        return feedItemMap.get(hash) != null;
    }

    @Override
    public Map<String, FeedItem> removeDupItemsByHash(List<FeedItem> feedItems) throws ServiceException {
        Map<String, FeedItem> duplicatedItems = new HashMap<String, FeedItem>();
        FeedItem cachedItem = null;
        Iterator<FeedItem> iter = feedItems.iterator();
        while(iter.hasNext()) {
            FeedItem currentItem = iter.next();
            // HashMap accepts a null key, so all items without a hash share one entry.
            cachedItem = feedItemMap.get(currentItem.getFeedItemHash());
            if (cachedItem != null) {
                // Maps the hash to the earlier cached item, not to the one being removed.
                duplicatedItems.put(currentItem.getFeedItemHash(), cachedItem);
                iter.remove();
            } else {
                feedItemMap.put(currentItem.getFeedItemHash(), currentItem);
            }
        }
        return duplicatedItems;
    }
}
