/*
 * Holds process-wide runtime state in one eagerly created singleton. It stores the start time,
 * three lists of task metrics, a list of memcached info, and two pending-id maps for custom feeds
 * and feed items. Producers add ids one at a time or as comma-separated strings. A consumer calls
 * a getNClear method, which hands over the whole current map and puts a fresh empty one in its
 * place. Each map is guarded by its own lock object, so feed and feed-item updates do not wait on
 * each other.
 */
package com.hp.hpl.ccs.jobserver.job.data;

import com.hp.hpl.ccs.jobserver.stat.TaskMetric;
import com.hp.hpl.helper.misc.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 运行状态
 * 
 */
public class ACStatus {

    // 启动时间
    private long startTime;

    // WebkitJob状态队列
    private List<TaskMetric> webkitJobInfos = new ArrayList<TaskMetric>(0);

    // AlgorithmJob状态队列
    private List<TaskMetric> algorithmJobInfos = new ArrayList<TaskMetric>(0);

    // AlgorithmResponse状态队列
    private List<TaskMetric> algorithmResponseJobInfos = new ArrayList<TaskMetric>(0);

    private List<MemcachedInfo> memCacheInfos = new ArrayList<MemcachedInfo>();
    
    // 待处理的自定义Feed
    private Map<Long, Long> pendingCustomFeeds = new HashMap<Long, Long>();
    
    // 待处理的FeedItem
    private Map<Long, Object> feedItemsMap = new HashMap<Long, Object>();
    
    /**
     * The locks are separate objects, not the maps themselves. This lets getNClear replace the map
     * field while the lock stays the same one.
     */
    private Object lockPending = new Object();
    private Object lockItems = new Object();

    private static ACStatus instance = new ACStatus();

    private static final String DELIMETER = ",";

    public static ACStatus getInstance() {
        return instance;
    }
    
    /**
     * A mutable pair of a url and a feed id. toString gives a string such as
     * [FeedKeyPair.class:url->u,feedId->5].
     */
    public static class FeedKeyPair {
    	private String url;
    	private Long feedId;
    	
		public FeedKeyPair(String url, Long feedId) {
			this.url = url;
			this.feedId = feedId;
		}
		
		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}
		/**
		 * @param url the url to set
		 */
		public void setUrl(String url) {
			this.url = url;
		}
		/**
		 * @return the feedId
		 */
		public Long getFeedId() {
			return feedId;
		}
		/**
		 * @param feedId the feedId to set
		 */
		public void setFeedId(Long feedId) {
			this.feedId = feedId;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return new StringBuilder().append("[FeedKeyPair.class:url->")
				.append(url).append(",feedId->").append(feedId).append("]").toString();
		}
    	
    }
    
    /*
     * add one feed id to the pending map.
     */
    public void addPendingCustomFeed(Long feedId) {
        synchronized (lockPending) {
        	// The id is both key and value, so adding the same id twice leaves one entry.
        	pendingCustomFeeds.put(feedId, feedId);
        }
    }
    
    /**
     * @param feedIds 逗号分隔的feedId列表
     */
    public void addPendingCustomFeed(String feedIds) {
        synchronized (lockPending) {
	        if (!StringHelper.isEmpty(feedIds)) {
	            // Splits on commas, trims each token and skips empty ones. For example, "12, 7,x"
	            // adds 12 and 7, while "x" fails to parse and is reported.
	            StringTokenizer st = new StringTokenizer(feedIds, DELIMETER);
	            
	            while (st.hasMoreTokens()) {
	                String feedIdStr = st.nextToken().trim();
	                if (!StringHelper.isEmpty(feedIdStr)) {
	            		try {
	            			Long feedId = Long.valueOf(feedIdStr);
	                    	pendingCustomFeeds.put(feedId, feedId);
	            		} catch(Exception e) {
	                        // A bad token is printed to stdout and skipped, and the remaining
	                        // tokens are still added.
	                        System.out.println("feedIdStr error, feedIdStr->"+feedIdStr+", is not a Long number.");
	            		}
	                }
	            }
	        }
        }
    }
    
    public Map<Long, Long> getNClearPendingCustomFeeds() {
    	Map<Long, Long> ret = null;
        synchronized (lockPending) {
        	// The caller takes the old map whole, and any add after this lock is released goes
        	// into the new map. Each pending id is therefore returned by exactly one call.
        	ret = pendingCustomFeeds;
        	pendingCustomFeeds = new HashMap<Long, Long>();
        }
        return ret;
    }
    
	public void adSourceInfo(Long feedItemId) {
        synchronized (lockItems) {
        	// The id is stored with a null value, while addPendingCustomFeedItem stores the id as
        	// its own value. Only the keys are consistent between the two.
        	feedItemsMap.put(feedItemId, null);
        }
	}

	/**
     * @param feedItemIds 逗号分隔的feedItemId列表
     */
    public void addPendingCustomFeedItem(String feedItemIds) {
        synchronized (lockItems) {
	        if (!StringHelper.isEmpty(feedItemIds)) {
	            StringTokenizer st = new StringTokenizer(feedItemIds, DELIMETER);
	            
	            while (st.hasMoreTokens()) {
	                String feedItemIdStr = st.nextToken().trim();
	                if (!StringHelper.isEmpty(feedItemIdStr)) {
	            		try {
	            			Long feedItemId = Long.valueOf(feedItemIdStr);
	            			// Duplicate ids collapse into one key, and tokens that are not numbers
	            			// are printed and skipped, as with the feed ids.
	            			feedItemsMap.put(feedItemId, feedItemId);
	            		} catch(Exception e) {
	                        System.out.println("feedItemIdStr error, feedItemIdStr->"+feedItemIdStr+", is not a Long number.");
	            		}
	                }
	            }
	        }
        }
    }
    
    public Map<Long, Object> getNClearFeedItems() {
    	Map<Long, Object> ret = null;
        synchronized (lockItems) {
        	// Swapped under lockItems in the same way as the pending feeds, so the returned map is
        	// no longer written by this class.
        	ret = feedItemsMap;
        	feedItemsMap = new HashMap<Long, Object>();
        }
        return ret;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns the field itself, so changes the caller makes go straight into the shared state.
     */
    public List<MemcachedInfo> getMemCacheInfos() {
        return memCacheInfos;
    }

    public void setMemCacheInfos(List<MemcachedInfo> memCacheInfos) {
        this.memCacheInfos = memCacheInfos;
    }

    /**
     * These metric list getters return the live lists, and the setters replace them without using
     * either lock.
     */
    public List<TaskMetric> getWebkitJobInfos() {
        return webkitJobInfos;
    }

    public List<TaskMetric> getAlgorithmJobInfos() {
        return algorithmJobInfos;
    }

    public void setWebkitJobInfos(List<TaskMetric> webkitJobInfos) {
        this.webkitJobInfos = webkitJobInfos;
    }

    public void setAlgorithmJobInfos(List<TaskMetric> algorithmJobInfos) {
        this.algorithmJobInfos = algorithmJobInfos;
    }

    public List<TaskMetric> getAlgorithmResponseJobInfos() {
        return algorithmResponseJobInfos;
    }

    public void setAlgorithmResponseJobInfos(List<TaskMetric> algorithmResponseJobInfos) {
        this.algorithmResponseJobInfos = algorithmResponseJobInfos;
    }
    
}
