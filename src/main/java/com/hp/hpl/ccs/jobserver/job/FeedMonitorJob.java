/*
 * Supplies the RSS-type feeds to monitor and, for a given list of feeds, finds which of their
 * items changed. getFeedInfosNeedCheck returns the valid feeds of source type FEED.
 * getFeedItemsNeedProcess collects their source URLs and has the RSS service fetch the matching
 * parsed feeds. When any come back, it passes both to webkitJobService.processChangedFeedItems and
 * appends the first returned list to the caller's list. The running flag here is this class's own
 * static field.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.exception.ServiceException;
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

/**
 * monitor RSS feeds to get changed feed items
 */
public class FeedMonitorJob extends AbstractWebkitJob {
    protected static Log jobLog = LogFactory.getLog("acw.job");

    private static volatile boolean runningStatus = false;

    @Resource(name = "feedService")
    private IFeedService feedService;

    @Resource(name = "webkitJobService")
    private IWebkitJobService webkitJobService;

    @Resource(name = "rssService")
    private IRSSService rssService;

    public String getJobName() {
        return getClass().getSimpleName();
    }

    public boolean continueProcessing() {
        return (!runningStatus);
    }

    public void setExclusiveFlag() {
        runningStatus = true;
    }

    public void clearExclusiveFlag() {
        runningStatus = false;
    }

    public List<FeedInfo> getFeedInfosNeedCheck() {
        return feedService.findAllValidFeeds(CommonConsts.SOURCE_TYPE.FEED.v(),null);
    }

    public String getBatchNo() {
        // FEED prefix plus the current time to the second.
        return "FEED" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
    }

    public void getFeedItemsNeedProcess(List<FeedInfo> feedInfos, List<FeedItem> needProcessedItems)
            throws ServiceException {
        if (feedInfos == null || feedInfos.size() == 0) {
            jobLog.info(":::[" + getJobName() + ".getFeedItemsNeedProcess]" + "feeds->0");
            return;
        }

        Collection<SyndFeedEx> syndFeedMap = getAvailableFeedMap(feedInfos);
        jobLog.info(":::[" + getJobName() + ".getFeedItemsNeedProcess]" + "syndFeedMap.size->"
                + (syndFeedMap != null ? syndFeedMap.size() : 0));
        // With no parsed feeds nothing is appended, and the caller's list is left unchanged.
        if (syndFeedMap != null && syndFeedMap.size() > 0) {
            List<FeedItem>[] feedItemsArray = webkitJobService.processChangedFeedItems(feedInfos, syndFeedMap);
            // Only the first list of the returned array is used; any other entries are ignored
            // here.
            needProcessedItems.addAll(feedItemsArray[0]);
        }
    }

    /**
     * Builds one URL per feed in input order, keeping duplicates and nulls as they are, and
     * returns whatever the RSS service maps them to.
     */
    private Collection<SyndFeedEx> getAvailableFeedMap(List<FeedInfo> feedInfos) throws ServiceException {
        List<String> contentProfileItemUrls = new ArrayList<String>();

        for (FeedInfo feedInfo : feedInfos) {
            contentProfileItemUrls.add(feedInfo.getSourceUrl());
        }

        jobLog.info(":::[" + getJobName() + ".getAvailableFeedMap]" + "valid FeedInfos->" + contentProfileItemUrls.size());

        return rssService.findSyndFeedMap(contentProfileItemUrls);
    }
}
