/*
 * Turns Twitter-derived data into FeedItem records. getTwitterId takes the id out of a feed URL.
 * retrieveFeedItems turns each TweetLink of a TwitterFeed into a new FeedItem under the given
 * parent feed, keyed by item hash.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.bean.TweetLink;
import com.hp.hpl.ccs.helper.UrlUtil;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SNS-related feed functions
 * 
 */
public class SnsFeedUtil {
	/**
	 * Returns the text after the first "twitterid=", matched without regard to case, so
	 * "...?TwitterId=abc" gives "abc". Empty or null input, or any exception, gives the empty
	 * string.
	 */
	public static String getTwitterId(String twitterFeedURL){
		try{
			String prefix = "twitterid=";
			if(StringHelper.isEmpty(twitterFeedURL)){
				return "";
			}
			return twitterFeedURL.substring(twitterFeedURL.toLowerCase().indexOf(prefix)+prefix.length());
		}catch(Exception e){
			return "";
		}
	}
	
    /**
     * Builds one FeedItem per TweetLink with a non-empty URL. Items are keyed by item hash, so
     * when two links produce the same hash only the later item is kept.
     */
    @SuppressWarnings("unchecked")
	public static Map<String, FeedItem> retrieveFeedItems(TwitterFeed twitterFeed, FeedInfo parentFeed){

    	Map<String, FeedItem> result  = new HashMap<String, FeedItem>(0);
		TweetLink entry;
		FeedItem feedItem;
		Timestamp now;
    	Calendar c = Calendar.getInstance();
    	c.setTime(new Date());
    	
        for(Iterator entryIter = twitterFeed.getTweetLinks().iterator(); entryIter.hasNext();) {
            entry = (TweetLink)entryIter.next();

            if(StringHelper.isEmpty(entry.getUrl())){
            	continue;
            }

            // fall back to the current time when no created date is given
            if(entry.getCreatedAt() == null){
            	// The date is written back into the TweetLink itself, so the caller's object
            	// changes.
            	entry.setCreatedAt(new Date());
            }
            
            feedItem = new FeedItem();
            feedItem.setPublishDatetime(new Timestamp(entry.getCreatedAt().getTime()));
            // Items under a parent feed that needs review start as non-reviewed; all others are
            // marked auto-reviewed.
            feedItem.setReviewFlag(parentFeed.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v()?CommonConsts.REVIEW_FLAG.NON_REVIEWED.v():CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
            // Tweet items carry no body, so the data is empty and the counts and data length are
            // zero.
            feedItem.setFeedItemData(new byte[0]);
            feedItem.setCharCount(0L);
            feedItem.setWordCount(0L);
            feedItem.setFeedItemDataLength(feedItem.getFeedItemData()!=null?(long)feedItem.getFeedItemData().length:0L);
            feedItem.setFeedInfo(parentFeed);
            if(entry.getCreatedAt() != null){
            	feedItem.setPublishDatetime(new Timestamp(entry.getCreatedAt().getTime()));
            }
            feedItem.setFeedItemHeadline("N/A");
                
            String link = entry.getUrl().trim();
    	    // The decoded URL is stored, and both hashes are computed only after it is set.
    	    feedItem.setFeedItemUrl(UrlUtil.decodeSourceURL(link));
    	    feedItem.setFeedItemUrlHash(feedItem.makeURLHash());
            feedItem.setFeedItemHash(feedItem.makeItemHash());
            feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.NEW.v());
            feedItem.setFeedItemStatus(FeedUtil.FEED_ITEM_STATUS.DEFAULT.getValue());
            feedItem.setFeedItemType(CommonConsts.SOURCE_TYPE.TWITTER_ID.v());
            // Create, update and check times share one timestamp per item.
            now = DateHelper.now();
            feedItem.setCreateDatetime(now);
            feedItem.setLastUpdateDatetime(now);
            feedItem.setLastCheckDatetime(now);
            feedItem.setOptions(parentFeed.getOptions());
            feedItem.setTryTimes(1);
            result.put(feedItem.getFeedItemHash(), feedItem);
        }
        
        return result;
    }
}
