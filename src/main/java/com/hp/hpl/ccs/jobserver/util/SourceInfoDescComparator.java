/*
 * Orders FeedItems newest first: by publish time descending, then by last update time descending.
 * Each key counts only when both items have it; otherwise the items compare equal.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.model.FeedItem;

import java.util.Comparator;

class SourceInfoDescComparator implements Comparator<FeedItem> {
    public int compare(FeedItem i1, FeedItem i2) {
        // For example, items published at 10:00 and 09:00 give -1, so the 10:00 item sorts first.
        if(i1.getPublishDatetime() != null && i2.getPublishDatetime() != null){
    	   if (i1.getPublishDatetime().getTime() < i2.getPublishDatetime().getTime()){
    		  return 1;
    	   }else if(i1.getPublishDatetime().getTime() > i2.getPublishDatetime().getTime()){
    		  return -1;
    	   }
        }
        if(i1.getLastUpdateDatetime() != null && i2.getLastUpdateDatetime() != null){
 	       if (i1.getLastUpdateDatetime().getTime() < i2.getLastUpdateDatetime().getTime()){
 		      return 1;
 	       }else if(i1.getLastUpdateDatetime().getTime() > i2.getLastUpdateDatetime().getTime()){
 		      return -1;
 	       }        	
        }
        
        return 0;
    }
}
