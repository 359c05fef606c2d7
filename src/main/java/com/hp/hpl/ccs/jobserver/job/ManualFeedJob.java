/*
 * Takes feed ids queued in ManualJobData, loads their FeedInfo records, fetches each feed from its
 * source URL through the RSS service, and has the webkit job service work out which items changed.
 * getFeedInfosNeedCheck supplies the feeds, and getFeedItemsNeedProcess appends the changed items
 * to the caller's list for AbstractWebkitJob to process. A static flag tracks whether a run of
 * this class is active.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IRSSService;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.jobserver.util.SyndFeedEx;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualFeedJob extends AbstractWebkitJob {

    /**
     * Looked up by a fixed name rather than by class, so its output goes to whatever logger
     * configuration has that name.
     */
    private static Log jobLog = LogFactory.getLog("acw.job");

    private static volatile boolean runningStatus = false;

    @Resource(name = "feedService")
    private IFeedService feedService;

    @Resource(name = "rssService")
    private IRSSService rssService;

    @Resource(name = "webkitJobService")
    private IWebkitJobService webkitJobService;

    public ManualFeedJob() {
        super();
    }

    @Override
    public String getJobName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String getBatchNo() {
        return "CF" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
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

        // A null or empty queue makes this method return null rather than an empty list.
        List<Long> feedIds = ManualJobData.popFeedIds();

        if (feedIds != null && feedIds.size() > 0) {
            if (jobLog.isInfoEnabled()) {
                jobLog.info(":::[" + jobName + ".getFeedItemsNeedCheck()]customFeedMap.size->" + feedIds.size() + ",feedIds->"
                    + (feedIds != null ? feedIds.size() : 0));
            }
            // The extra arguments pass findByIds an entity name and an id property to match
            // against.
            return this.feedService.findByIds(feedIds, "FeedInfo", "feedId");
        }
        else {
            if (jobLog.isInfoEnabled()) {
                jobLog.info(":::[" + jobName + ".getFeedItemsNeedCheck()]customFeedMap.size-> 0 ");
            }
            return null;
        }
    }

    @Override
    public void getFeedItemsNeedProcess(List<FeedInfo> feeds, List<FeedItem> needProcessedItems)
            throws ServiceException {
        // Returns a collection of fetched feeds; an empty or null result means nothing is added.
        Collection<SyndFeedEx> syndFeedMap = this.getAvailableFeedMap(feeds);

        jobLog.info(":::[" + this.getJobName() + ".getFeedItemsNeedProcess()]syndFeedMap.size->" + (syndFeedMap != null ? syndFeedMap.size() : 0));

        if (syndFeedMap != null && syndFeedMap.size() > 0) {
            // Only the first list in the returned array is appended; any other lists in the array
            // are ignored here.
            List<FeedItem>[] feedItemsArray = webkitJobService.processChangedFeedItems(feeds, syndFeedMap);

            jobLog.info(":::[" + this.getJobName() + ".getFeedItemsNeedProcess()]feedItemsArray[0].size->" + feedItemsArray[0].size());

            needProcessedItems.addAll(feedItemsArray[0]);
        }
    }

    private Collection<SyndFeedEx> getAvailableFeedMap(List<FeedInfo> feedInfos)
            throws ServiceException {

        List<String> feedURLs = new ArrayList<String>();
        // The URLs keep the order of feedInfos, and a null list throws NullPointerException here.
        for (FeedInfo feedInfo : feedInfos)
            feedURLs.add(feedInfo.getSourceUrl());

        jobLog.info(":::[" + this.getJobName() + ".getAvailableFeedMap]valid ContentProfileItems->" + feedURLs.size());

        return rssService.findSyndFeedMap(feedURLs);
    }

}
