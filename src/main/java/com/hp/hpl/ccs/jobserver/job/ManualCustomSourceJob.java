/*
 * Takes the custom-source feed ids queued in ManualJobData, loads their FeedInfo records through
 * the feed service, and passes them to the custom source service in batches, pausing after each
 * batch. execute is the entry point, and run only calls it. execute sets a static running flag so
 * that a later call skips while one is active, starts the shared static stopwatch, then calls
 * getFeedsNeedCheck followed by processItems, and clears the flag in a finally block. processItems
 * cuts the list into half-open index spans with split, stops the stopwatch and logs a summary.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.ICustomSourceService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualCustomSourceJob implements IJob,ITracable,Runnable {

    private static Log jobLog = LogFactory.getLog(ManualCustomSourceJob.class);

    /**
     * Static, so every instance of this class shares it. It is true from setExclusiveFlag in
     * execute until the finally block clears it.
     */
    private static volatile boolean runningStatus = false;

    /**
     * Static and shared by every instance. execute starts it, and processItems stops it only when
     * there was at least one feed.
     */
    private static StopWatch15 sw = new StopWatch15();

    @Resource(name = "customSourceService")
    private ICustomSourceService customSourceService;

    @Resource(name = "feedService")
    private IFeedService feedService;

    public ManualCustomSourceJob() {
        super();
    }

    @Override
    public String getJobName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String getBatchNo() {
        // The time is formatted to the second, so two calls within the same second return the same
        // batch number.
        return "ManualCustomSourceJob" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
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

        // The count logged below is the number of ids taken from the queue, not the number of
        // feeds that findByIds found for them.
        List<Long> items = ManualJobData.popCustomSourceFeed();

        //get feeds by Ids
        List<FeedInfo> feedInfos = feedService.findByIds(items);

        if(jobLog.isInfoEnabled()) {
            jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]items->" +
                    (items != null ? items.size() : 0));
        }

        return feedInfos;
    }

    public void processItems(List<FeedInfo> feedInfos) throws ServiceException {
        // A null or empty list returns here without stopping the stopwatch or logging the finish
        // summary.
        if(feedInfos == null || feedInfos.size() == 0) {
            jobLog.info(":::[" + this.getJobName() + ".processItems]feeds->0");
            return;
        }

        jobLog.info(":::[" + this.getJobName() + ".processItems]feedInfos.size->" + (feedInfos != null ? feedInfos.size() : 0));

        int processedCount = 0;
        int totalCount = 0;
        // Used as the span size in split, which divides by it, so it must be positive: zero makes
        // split throw ArithmeticException.
        int batchSize = ConfigProperties.getMonitorJobBatchSize();

        if(null != feedInfos && feedInfos.size() > 0) {
            totalCount = feedInfos.size();
            List<ManualCustomSourceJob.SpanInfo> spans = this.split(totalCount, batchSize);

            for(ManualCustomSourceJob.SpanInfo si : spans) {

                try {
                    // The span gives subList an inclusive start and an exclusive end. A batch that
                    // throws is logged and skipped, and its count is left out, so processed can
                    // end up lower than total.
                    processedCount += customSourceService.processFeeds(feedInfos.subList(si.getFrom(), si.getTo()));
                } catch (Exception ex) {
                    //catch any ex to promise [sub]request send process continue
                    jobLog.error(">>>[" + this.getJobName() + ".processItems]" +
                            ",msg->" + ex.getMessage() + "<<<", ex);

                    ex.printStackTrace();
                }

                //delay between batches
                try {
                    // The interval is read in seconds (default 30) and applied after every batch,
                    // including the last. An interrupt ends the remaining batches.
                    Thread.sleep(
                            (long) (1000 * ConfigProperties.getInstance().getInt("jobserver.monitor.liveclipping.sendRequest.interval", 30)));
                } catch (InterruptedException e) {
                    // Restores the interrupt status that sleep cleared, so callers can still see
                    // it, then abandons the batches that remain.
                    Thread.currentThread().interrupt();
                    break;
                }

            }

            // Elapsed time runs from sw.start() in execute, so it includes fetching the feeds and
            // every pause between batches.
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

    private List<ManualCustomSourceJob.SpanInfo> split(int totalCount, int spanSize) {
        // Ceiling division gives the number of spans. With totalCount 25 and spanSize 10 the
        // result is 2 with remainder 5, so blockCount becomes 3; the third span's lastIndex of 29
        // is clamped to 24, which gives [0,10), [10,20) and [20,25).
        int blockCount = totalCount / spanSize;
        int modValue = totalCount % spanSize;
        if(modValue != 0) {
            ++blockCount;
        }

        List<ManualCustomSourceJob.SpanInfo> spans = new ArrayList<ManualCustomSourceJob.SpanInfo>();

        for(int i = 0; i < blockCount; ++i) {
            int lastIndex = (i + 1)  * spanSize - 1;
            if(lastIndex > totalCount - 1) {
                lastIndex = totalCount - 1;
            }

            ManualCustomSourceJob.SpanInfo si = new ManualCustomSourceJob.SpanInfo(i  * spanSize, lastIndex + 1);
            spans.add(si);
        }

        return spans;
    }

    /**
     * A half-open range where from is inclusive and to is exclusive, matching the arguments that
     * subList expects.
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

        // Returns at once when the static flag shows that another execution of this class has not
        // yet finished.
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
            // Any exception from fetching or processing is logged and swallowed, so the count log
            // still runs and the finally block still clears the flag.
            try {

                //1. get feeds
                feedInfos = this.getFeedsNeedCheck();
                // Set before processItems runs, so the count reflects the feeds found even if
                // processing later throws.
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
            // Runs on every exit from the try block, including exceptions, so the job is not left
            // blocked for later runs.
            this.clearExclusiveFlag();

        }
    }


    @Override
    public void run() {
        this.execute();
    }
}
