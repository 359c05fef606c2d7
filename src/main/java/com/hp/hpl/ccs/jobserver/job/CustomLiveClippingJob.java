/*
 * Takes the queued live-clipping feed ids, loads their FeedInfo records through the feed service,
 * and passes them in batches to webkitJobService.updateFeedInfos. It sleeps a configured interval
 * after each batch. execute runs the whole flow under this class's own static running flag, which
 * is cleared in a finally block, and times it with a shared stopwatch. getFeedItemsNeedCheck
 * supplies the feeds and getFeedItemsNeedProcess handles one batch. The item list that execute
 * passes in is never filled, so the logged item and send totals stay zero.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this Job is for CustomFeed live clipping
 */
public class CustomLiveClippingJob implements IJob, ITracable, Runnable {
    private static Log jobLog = LogFactory.getLog("acw.job");

    @Resource(name = "feedService")
    private IFeedService feedService;
    
    @Resource(name = "webkitJobService")
    private IWebkitJobService webkitJobService;

    /**
     * Separate from the other job classes' flags, so this job can run alongside them but not
     * alongside a second run of itself.
     */
    private static volatile boolean runningStatus = false;
    private static StopWatch15 sw = new StopWatch15();

    /**
     * for job recoding
     * <p>
     * concat getClass().getSimpleName()
     */
    public String getJobName() {
        return getClass().getSimpleName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.hpl.ccs.jobserver.job.ITracable#getBatchNo()
     */
    public String getBatchNo() {
        // LC prefix plus the current time to the second.
        return "LC" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.hpl.ccs.jobserver.job.IJob#continueProcessing()
     */
    public boolean continueProcessing() {
        return (!runningStatus);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.hpl.ccs.jobserver.job.IJob#setExclusiveFlag()
     */
    public void setExclusiveFlag() {
        runningStatus = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.hpl.ccs.jobserver.job.IJob#clearExclusiveFlag()
     */
    public void clearExclusiveFlag() {
        runningStatus = false;
    }

    
    /**
     * check the custom feed. 
     */
    public List<FeedInfo> getFeedItemsNeedCheck() {
        String jobName = getJobName();

        // Only a non-empty id list triggers the lookup. Otherwise the method returns null rather
        // than an empty list, and execute treats that as zero feeds.
        List<Long> feedIds = ManualJobData.popLiveClippings();

        if(feedIds!=null&&feedIds.size()>0){
	        if (jobLog.isInfoEnabled()) {
	            jobLog.info(":::[" + jobName + ".getFeedItemsNeedCheck()]" + "customFeedMap.size->"
	                    + feedIds.size() + ","
	                    + "feedIds->" + (feedIds != null ? feedIds.size() : 0));
	        }
        	return feedService.findByIds(feedIds,"FeedInfo","feedId");
        }
        
        if (jobLog.isInfoEnabled()) {
            jobLog.info(":::[" + jobName + ".getFeedItemsNeedCheck()]" + "customFeedMap.size-> 0 ");
        }
        return null;
        
        
    }


    /**
     * Only the feeds are used: they go to updateFeedInfos, and needProcessedItems is left exactly
     * as passed in.
     */
    public void getFeedItemsNeedProcess(List<FeedInfo> feeds, List<FeedItem> needProcessedItems)
            throws  ServiceException {
        if (feeds == null || feeds.size() == 0) {
            jobLog.info(":::[" + getJobName() + ".getFeedItemsNeedProcess]" + "feeds->0");
            return;
        }

        jobLog.info(":::[" + getJobName() + ".getFeedItemsNeedProcess]" + "contentProfileItems.size->"
                + (feeds != null ? feeds.size() : 0));

        if(feeds!=null&&feeds.size()>0){
	       webkitJobService.updateFeedInfos(feeds);
        }
    }

    public void execute() {
        String jobName = getJobName();

        if (!continueProcessing()) {
            jobLog.info(">>>" + "[" + jobName + "]" + "another " + jobName + " is running ,return"
                    + "<<<");
            return;
        }

        setExclusiveFlag();
        // Started only after the flag is set, and stopped only in the branch that found feeds.
        sw.start();

        try {
            if (jobLog.isInfoEnabled()) {
                jobLog.info(">>>" + "[" + jobName + "]updating latest feedItems" + "<<<");
            }
            List<FeedInfo> feeds = null;
            int checkedFeedCount = 0;
            try {
                // If the lookup throws, feeds stays null and checkedFeedCount stays 0, so the run
                // falls through to the no-feeds branch.
                feeds = getFeedItemsNeedCheck();
                checkedFeedCount = (feeds != null) ? feeds.size() : 0;
            } catch (Exception ex) {
                jobLog.error(">>>" + "[" + jobName + "]," + "msg->" + ex.getMessage()
                        + "<<<", ex);
            }

            jobLog.info(">>>" + "[" + jobName + "]," + "checkedFeedCount->" + checkedFeedCount);

            if (checkedFeedCount > 0) {

                int needProcessedItemCountTotal = 0;
                int sendCountTotal = 0;
                int totalAmount = feeds.size();

                System.out.println("total amount is " + totalAmount);

                // Ceiling division: 7 feeds with batch size 3 give 3 batches. For i = 2,
                // startIndex is 6, lastIndex 8 is clamped to 6 and then incremented to 7, so the
                // batch is subList(6, 7). A batch size of zero throws ArithmeticException out of
                // execute, after finally clears the flag.
                int monitorJobBatchSize = ConfigProperties.getMonitorJobBatchSize();
                int batchAmount = totalAmount / monitorJobBatchSize;
                int modValue = totalAmount % monitorJobBatchSize;

                if (modValue != 0) {
                    batchAmount++;
                }

                for (int i = 0; i < batchAmount; ++i) {
                    int startIndex = i * monitorJobBatchSize;
                    int lastIndex = (i + 1) * monitorJobBatchSize - 1;

                    if (lastIndex > (totalAmount - 1)) {
                        lastIndex = totalAmount - 1;
                    }

                    // subList end index is exclusive
                    lastIndex++;

                    // A fresh list for each batch; getFeedItemsNeedProcess never adds to it, so
                    // needProcessedItemCount is 0 for every batch.
                    List<FeedItem> needProcessedFeedItems = new ArrayList<FeedItem>();
                    // A failing batch is logged and the loop continues with the next one.
                    try {
                        getFeedItemsNeedProcess(feeds.subList(startIndex, lastIndex), needProcessedFeedItems);
                    } catch (Exception ex) {
                        jobLog.error(">>>" + "[" + jobName + ".getFeedItemsNeedProcess]," + "msg->"
                                + ex.getMessage() + "<<<", ex);
                    }

                    int needProcessedItemCount = (needProcessedFeedItems != null) ? needProcessedFeedItems.size() : 0;
                        // sendCount is never changed, so sendCountTotal stays 0.
                        int sendCount = 0;

                        needProcessedItemCountTotal += needProcessedItemCount;
                        sendCountTotal += sendCount;

                    // wait between batches, interval is configurable (default 30 seconds)
                    try {
                        // Runs after every batch, including the last. An interrupt restores the
                        // interrupt status and ends the loop early, and the timing log is still
                        // written.
                        Thread.sleep(ConfigProperties.getInstance().getInt(
                                "jobserver.monitor.liveclipping.sendRequest.interval", 30) * 1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                sw.stop();
                long elapsedTime = sw.getElapsedMs();

                if (jobLog.isInfoEnabled()) {
                    jobLog.info(">>>" + "[" + jobName + "]" + "job finished,"
                            + "items->" + needProcessedItemCountTotal + "," + "send->" + sendCountTotal
                            + "," + "took->" + elapsedTime + " ms" + "<<<");
                }

            } else // end - if(checkedFeedCount > 0)
            {
                if (jobLog.isInfoEnabled()) {
                    jobLog.info(">>>" + "[" + jobName + "]" + "no feeds - done");
                }
            }
        } finally {
            clearExclusiveFlag();
        }
    }

    /**
     * Lets the job be handed to a thread or executor; it simply calls execute.
     */
    public void run() {
        this.execute();
    }
}
