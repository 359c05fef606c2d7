/*
 * Supplies the feeds and feed items for manually requested feed items by overriding the hooks of
 * AbstractWebkitJob. getFeedInfosNeedCheck reads an id map from ACStatus, keeps its keys in the
 * feedItemIds field, and returns the feeds that own those items. getFeedItemsNeedProcess reads
 * that same field to load the items, so it must run after getFeedInfosNeedCheck on the same
 * instance. A static flag tracks whether a run of this class is active.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.job.data.ACStatus;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.DateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class ManualFeedItemJob extends AbstractWebkitJob {
    
    /**
     * This flag is separate from the ones in the other job classes, so jobs of different classes
     * do not block each other.
     */
    private static volatile boolean runningStatus = false;
    
    @Resource(name = "feedItemService")
    private IFeedItemService feedItemService;
    
    /**
     * Assigned only when ACStatus returns a non-empty map; otherwise it keeps its earlier value.
     */
    private List<Long> feedItemIds = null;
    
    public ManualFeedItemJob() {
        super();
    }
    
    @Override
    public String getJobName() {
        return this.getClass().getSimpleName();
    }
    
    @Override
    public String getBatchNo() {
        return "MF" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
    }
    
    @Override
    public boolean continueProcessing() {
        return !runningStatus;
    }
    
    @Override
    public void setExclusiveFlag() {
        runningStatus = true;
    }
    
    @Override
    public void clearExclusiveFlag() {
        runningStatus = false;
    }
    
    @Override
    public List<FeedInfo> getFeedInfosNeedCheck() {
        String jobName = this.getJobName();
        
        // the map's keys are the feed item ids to process
        Map<Long, Object> feedItemIdMap = ACStatus.getInstance().getNClearFeedItems();
        
        if (feedItemIdMap != null && feedItemIdMap.size() > 0) {
            // Copies the keys into a new list, so later changes to the map do not affect it.
            feedItemIds = new ArrayList<Long>(feedItemIdMap.keySet());
            
            if (jobLog.isInfoEnabled()) {
                jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]customFeedMap.size->" + feedItemIdMap.size() + ",feedItemIds->"
                    + (feedItemIds != null ? feedItemIds.size() : 0));
            }
            
            return this.feedItemService.findFeedInfoByFeedItemIds(feedItemIds);
        }
        else {
            if (jobLog.isInfoEnabled()) {
                jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]customFeedMap.size-> 0 ");
            }
            // A null result here means there are no feed items to handle.
            return null;
        }
    }
    
    @Override
    public void getFeedItemsNeedProcess(List<FeedInfo> feeds, List<FeedItem> processedItems) throws ServiceException {
        // Appends to the list passed in by the caller and adds nothing when no ids were stored;
        // the feeds argument is not used.
        if (feedItemIds != null && feedItemIds.size() > 0) {
            List<FeedItem> items = feedItemService.getList(feedItemIds);
            processedItems.addAll(items);
        }
    }
}
