/*
 * Takes feed ids queued in ManualJobData for the feeds service, loads their FeedInfo records, and
 * passes them in batches to the feeds service feed processor, pausing after each batch. execute,
 * which run calls, checks and sets a static running flag, starts the shared static stopwatch,
 * calls getFeedsNeedCheck and then processItems, and clears the flag in finally. processItems uses
 * split to build half-open index ranges over the list, stops the stopwatch and logs totals.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IFeedsserviceFeedService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualFeedsserviceFeedJob implements IJob,ITracable,Runnable {

    private static Log jobLog = LogFactory.getLog(ManualFeedsserviceFeedJob.class);

    /**
     * Static and shared by all instances; execute sets it and its finally block clears it.
     */
    private static volatile boolean runningStatus = false;

    protected static volatile boolean running = false;

    /**
     * Static and shared by every instance. execute starts it, and processItems stops it only when
     * there was at least one feed.
     */
    private static StopWatch15 sw = new StopWatch15();

    @Resource(name = "feedsserviceFeedService")
    private IFeedsserviceFeedService feedsserviceFeedService;

    @Resource(name = "feedService")
    private IFeedService feedService;

    public ManualFeedsserviceFeedJob() {
        super();
    }

    @Override
    public String getJobName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String getBatchNo() {
        // The time is formatted only to the second, so calls within the same second produce equal
        // values.
        return "feedsserviceFeed" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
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

    public List<FeedInfo> getFeedsNeedCheck() {

        String jobName = this.getJobName();

        List<Long> items = ManualJobData.popFeedsserviceFeeds();

        //get feeds by Ids
        List<FeedInfo> feedInfos = feedService.findByIds(items);

        // This logs how many feeds were found, which can be lower than the number of ids popped
        // from the queue.
        if(jobLog.isInfoEnabled()) {
            jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]feedInfos->" +
                    (feedInfos != null ? feedInfos.size() : 0));
        }

        return feedInfos;
    }

    public void processItems(List<FeedInfo> feedInfos) throws ServiceException {
        // A null or empty list returns before the stopwatch is stopped and before any summary is
        // logged.
        if(feedInfos == null || feedInfos.size() == 0) {
            jobLog.info(":::[" + this.getJobName() + ".processItems]feeds->0");
            return;
        }

        jobLog.info(":::[" + this.getJobName() + ".processItems]feedInfos.size->" + (feedInfos != null ? feedInfos.size() : 0));

        int processedCount = 0;
        int totalCount = 0;
        // Passed to split as the span size, which is used as a divisor there, so the configured
        // value must be above zero.
        int batchSize = ConfigProperties.getMonitorJobBatchSize();

        if(null != feedInfos && feedInfos.size() > 0) {
            totalCount = feedInfos.size();
            List<ManualFeedsserviceFeedJob.SpanInfo> spans = this.split(totalCount, batchSize);

            for(ManualFeedsserviceFeedJob.SpanInfo si : spans) {

                try {
                    // A failing batch is logged and its count is lost, but the remaining batches
                    // still run.
                    processedCount += feedsserviceFeedService.processFeedsserviceFeedFeeds(feedInfos.subList(si.getFrom(), si.getTo()));
                } catch (Exception ex) {
                    //catch any ex to promise [sub]request send process continue
                    jobLog.error(">>>[" + this.getJobName() + ".processItems]" +
                            ",msg->" + ex.getMessage() + "<<<", ex);

                }

                //delay between batches
                try {
                    // The interval is read in seconds (default 30) under the live-clipping key,
                    // and the pause also follows the last batch. An interrupt ends the remaining
                    // batches.
                    Thread.sleep(
                            (long) (1000 * ConfigProperties.getInstance().getInt("jobserver.monitor.liveclipping.sendRequest.interval", 30)));
                } catch (InterruptedException e) {
                    //keep the interrupt status and stop processing
                    Thread.currentThread().interrupt();
                    break;
                }

            }

            // The measured time starts in execute, so it covers the feed lookup, every batch and
            // every pause.
            sw.stop();
            long elapsedTime = sw.getElapsedMs();

            if(jobLog.isInfoEnabled()) {
                jobLog.info(
                        ">>>[" + this.getJobName() + "]job finished" +
                                ", total->" + totalCount +
                                ",processed:" + processedCount +
                                ",batchSize:" + batchSize +
                                ",took->" + elapsedTime + " ms<<<");
            }

        }//end if


    }

    private List<ManualFeedsserviceFeedJob.SpanInfo> split(int totalCount, int spanSize) {
        // Integer division rounded up gives the number of spans. With totalCount 7 and spanSize 3
        // the result is 2 with remainder 1, so blockCount becomes 3; the last lastIndex of 8 is
        // clamped to 6, which gives [0,3), [3,6) and [6,7).
        int blockCount = totalCount / spanSize;
        int modValue = totalCount % spanSize;
        if(modValue != 0) {
            ++blockCount;
        }

        List<ManualFeedsserviceFeedJob.SpanInfo> spans = new ArrayList<ManualFeedsserviceFeedJob.SpanInfo>();

        for(int i = 0; i < blockCount; ++i) {
            int lastIndex = (i + 1)  * spanSize - 1;
            if(lastIndex > totalCount - 1) {
                lastIndex = totalCount - 1;
            }

            ManualFeedsserviceFeedJob.SpanInfo si = new ManualFeedsserviceFeedJob.SpanInfo(i * spanSize, lastIndex + 1);
            spans.add(si);
        }

        return spans;
    }

    /**
     * Holds a start index, which is included, and an end index, which is excluded, as used with
     * subList.
     */
    public static class SpanInfo {
        private int from;
        private int to;

        public SpanInfo(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public int getFrom() {
            return this.from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public int getTo() {
            return this.to;
        }

        public void setTo(int to) {
            this.to = to;
        }
    }

    @Override
    public void execute() {

        String        jobName            = this.getJobName();

        // Another execution is still marked as active, so this call logs and does nothing.
        if (!this.continueProcessing()) {
            jobLog.info(
                    "===========================================another " + jobName + " is running ,return====================<<<");
            jobLog.info(">>>[" + jobName + "]" +
                    "=======================another " + jobName + " is running ,return====================<<<");
            jobLog.info(
                    "===========================================another " + jobName + " is running ,return====================<<<");
            return;
        }
        this.setExclusiveFlag();
        sw.start();
        try {
            if (jobLog.isInfoEnabled()) {
                jobLog.info(">>>[" + jobName + "]updating latest feedItems<<<");
            }

            List<FeedInfo> feedInfos = null;
            int checkedFeedCount = 0;
            // Exceptions from fetching or processing are logged here rather than thrown, so the
            // count is still logged and the flag is still cleared.
            try {

                //1. get feeds
                feedInfos = this.getFeedsNeedCheck();
                // Captured before processing, so the count is kept even when processItems throws.
                checkedFeedCount = feedInfos != null ? feedInfos.size() : 0;


                //2. process the feeds
                processItems(feedInfos);



            } catch (Exception ex) {
                //catch any ex to promise [sub]request send process continue
                jobLog.error(">>>[" + jobName + "]" +
                        ",msg->" + ex.getMessage() + "<<<", ex);
            }


            jobLog.info(">>>[" + jobName + "]" +
                    ",checkedFeedCount->" + checkedFeedCount);


            if (checkedFeedCount <= 0) {
                if (jobLog.isInfoEnabled()) {
                    jobLog.info(">>>[" + jobName + "]no feeds - done");
                }
            }

        } finally {
            // Clears the flag however the try block ends, so that later runs are not skipped
            // forever.
            this.clearExclusiveFlag();

        }
    }


    @Override
    public void run() {
        // Lets the job run on a thread or executor by calling execute directly.
        this.execute();
    }
}
