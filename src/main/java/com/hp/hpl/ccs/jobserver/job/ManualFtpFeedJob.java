/*
 * Drains the manual FTP feed queue and hands the feeds to the FTP feed service in parallel.
 * execute checks and sets a class-wide running flag, pops the queued feeds, drops duplicates by
 * feed id, and cuts the list into one contiguous slice per processor core. It submits a
 * ManualFtpFeedProcesser for each slice to a fixed thread pool; getResult then waits for every
 * slice before the pool is shut down, and the flag is cleared in finally. execute_old instead runs
 * processItems on the calling thread, batch by batch, with a configured pause after each batch.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IFtpFeedService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualFtpFeedJob implements IJob, ITracable, Runnable {
    private static Log jobLog = LogFactory.getLog(ManualFtpFeedJob.class);
    /**
     * Created anew in each execute run, sized to the processor count, and shut down once every
     * slice has finished or the wait is interrupted.
     */
    private ExecutorService exec;
    /**
     * Futures of the current run's slices; cleared before each run and read in submission order by
     * getResult.
     */
    private List<FutureTask<Long>> tasks = new ArrayList<FutureTask<Long>>();
    /**
     * Static, so one flag guards every instance of this job: while it is true, execute returns at
     * once. Volatile makes a change visible to other threads.
     */
    private static volatile boolean runningStatus = false;

    /**
     * Static stopwatch shared by all instances; execute and execute_old start it, and only
     * processItems stops it.
     */
    private static StopWatch15 sw = new StopWatch15();

    @Resource(name = "ftpFeedService")
    private IFtpFeedService ftpFeedService;

    public ManualFtpFeedJob() {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.hpl.ccs.jobserver.job.IJob#getJobName()
     */
    @Override
    public String getJobName() {
        return this.getClass().getSimpleName();
    }

    /* (non-Javadoc)
     * @see com.hp.hpl.ccs.jobserver.job.ITracable#getBatchNo()
     */
    @Override
    public String getBatchNo() {
        // The prefix is followed by the current local time to the second, so two calls within the
        // same second give the same batch number.
        return "FtpFeed" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
    }

    @Override
    public boolean continueProcessing() {
        // True only while no run of this class is in progress in any instance, because the flag is
        // static.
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

    /**
     * get feed list which need check latest items status.
     *
     * @return List<FeedInfo>
     */
    public List<FeedInfo> getFeedsNeedCheck() {
        String jobName = getJobName();
        // Removes the queued feeds from the shared manual job data; a null result is treated as
        // zero feeds by the callers.
        List<FeedInfo> items = ManualJobData.popFtpFeeds();

        if (jobLog.isInfoEnabled()) {
            jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]items->" + (items != null ? items.size() : 0));
        }
        return items;
    }

    /**
     * compare database and source system latest items, if found new items. import them and send a clipping request.
     *
     * @param feedInfos List<FeedInfo>
     */
    public void processItems(List<FeedInfo> feedInfos) throws ServiceException {
        // Null or empty input returns before the stopwatch is stopped, so no timing line is
        // logged.
        if (feedInfos == null || feedInfos.size() == 0) {
            jobLog.info(":::[" + getJobName() + ".processItems]feeds->0");
            return;
        }

        jobLog.info(":::[" + getJobName() + ".processItems]feedInfos.size->" + (feedInfos != null ? feedInfos.size() : 0));

        int processedCount = 0, totalCount = 0;

        // get the batch size
        int batchSize = ConfigProperties.getMonitorJobBatchSize();
        if (feedInfos != null && feedInfos.size() > 0) {
            totalCount = feedInfos.size();
            // Example: 25 feeds with batch size 10 give spans [0,10), [10,20) and [20,25). Each
            // span is passed to the service as a subList view, in order.
            List<SpanInfo> spans = split(totalCount, batchSize);
            for (SpanInfo si : spans) {
                try {
                    // A failing batch is logged and skipped, so processedCount counts only batches
                    // the service returned for; the loop goes on with the next one.
                    processedCount += ftpFeedService.processFeeds(feedInfos.subList(si.getFrom(), si.getTo()));
                } catch (Exception ex) {
                    jobLog.error(">>>[" + getJobName() + ".processItems],msg->" + ex.getMessage() + "<<<", ex);
                }
                // pause between batches, also after the last one
                try {
                    // The interval is configured in seconds (default 30, which gives 30000 ms). An
                    // interrupt restores the thread's flag and stops the loop.
                    Thread.sleep(ConfigProperties.getInstance().getInt("jobserver.monitor.liveclipping.sendRequest.interval", 30) * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Stops the stopwatch started by execute_old, so the elapsed time covers fetching the
            // feeds as well as every batch and pause.
            sw.stop();
            long elapsedTime = sw.getElapsedMs();

            if (jobLog.isInfoEnabled()) {
                jobLog.info(">>>[" + getJobName() + "]job finished, total->" + totalCount + ",processed:" + processedCount + ",batchSize:"
                        + batchSize + ",took->" + elapsedTime + " ms<<<");
            }
        }

        return;
    }

    // half-open index range [from, to) of one batch
    public static class SpanInfo {
        private int from;

        private int to;

        public SpanInfo(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public int getTo() {
            return to;
        }

        public void setTo(int to) {
            this.to = to;
        }
    }

    /**
     * Cuts [0, totalCount) into consecutive spans of spanSize, rounding the count up so a
     * remainder gets its own shorter span. A totalCount of zero gives no spans, and spanSize must
     * be above zero or the division throws ArithmeticException.
     */
    private List<SpanInfo> split(int totalCount, int spanSize) {
        int blockCount = totalCount / spanSize;
        int modValue = totalCount % spanSize;
        if (modValue != 0) {
            blockCount++;
        }
        List<SpanInfo> spans = new ArrayList<SpanInfo>();

        for (int i = 0; i < blockCount; i++) {
            // lastIndex is inclusive and clamped to the final element; the span stores lastIndex +
            // 1 so that getTo is exclusive and ready for subList.
            int lastIndex = (i + 1) * spanSize - 1;
            if (lastIndex > totalCount - 1) {
                lastIndex = totalCount - 1;
            }
            SpanInfo si = new SpanInfo(i * spanSize, lastIndex + 1);

            spans.add(si);
        }
        return spans;
    }

    // removes entries with duplicate feed ids, keeping the last one
    private List<FeedInfo> mergeProcessFeedInfo(List<FeedInfo> feedInfos) {
        List<FeedInfo> newFeedInfos = new ArrayList<FeedInfo>();
        Map<Long, FeedInfo> mergedFeedInfoMap = new HashMap<Long, FeedInfo>();

        // A later entry overwrites an earlier one with the same id; entries with a null id are
        // logged and dropped.
        for (FeedInfo feedInfo : feedInfos) {
            if (feedInfo.getFeedId() != null) {
                mergedFeedInfoMap.put(feedInfo.getFeedId(), feedInfo);
            } else {
                jobLog.error("::: mergeProcessFeedInfo, this feedinfo[ " + feedInfo + " ] 's feedId is null!");
            }
        }

        // The output order follows HashMap key iteration, not the input order.
        for (Long id : mergedFeedInfoMap.keySet()) {
            newFeedInfos.add(mergedFeedInfoMap.get(id));
        }
        return newFeedInfos;
    }

    /* (non-Javadoc)
     * @see com.hp.hpl.ccs.jobserver.job.IJob#execute()
     */
    @Override
    public void execute() {

        String jobName = getJobName();
        // Another run of this class holds the flag, so this call does nothing.
        if (!continueProcessing()) {
            jobLog.info("===========================================another " + jobName + " is running ,return====================<<<");
            jobLog.info(">>>[" + jobName + "]=======================another " + jobName + " is running ,return====================<<<");
            jobLog.info("===========================================another " + jobName + " is running ,return====================<<<");

            return;
        }
        // The flag is set before any work and cleared in the finally below, so an exception cannot
        // leave the job locked.
        setExclusiveFlag();
        sw.start();
        try {
            if (jobLog.isInfoEnabled()) {
                jobLog.info(">>>[" + jobName + "]updating latest feedItems<<<");
            }

            List<FeedInfo> feedInfos = null;
            int checkedFeedCount = 0;

            // get feeds
            try {
                feedInfos = getFeedsNeedCheck();
                checkedFeedCount = feedInfos != null ? feedInfos.size() : 0;
                if (checkedFeedCount > 0) {
                    // Remove duplicate data and merge process feedinfo
                    List<FeedInfo> mergedFeedInfos = mergeProcessFeedInfo(feedInfos);
                    jobLog.info(">>> Origin List size is " + mergedFeedInfos.size() + ", from " + mergedFeedInfos.get(0).getFeedId()
                            + " to " + mergedFeedInfos.get(mergedFeedInfos.size() - 1).getFeedId());
                    // One slice and one pool thread are used per available processor.
                    int cpuCoreNumber = Runtime.getRuntime().availableProcessors();
                    exec = Executors.newFixedThreadPool(cpuCoreNumber);
                    tasks.clear();
                    int start = 0, end = 0;
                    // Real number of each thread
                    int sublistSize = (int) Math.round((double) mergedFeedInfos.size() / (double) cpuCoreNumber) == 0
                            ? (int) Math.round((double) mergedFeedInfos.size() / (double) cpuCoreNumber) + 1
                            : (int) Math.round((double) mergedFeedInfos.size() / (double) cpuCoreNumber);

                    // The slice size is size divided by cores, rounded to the nearest integer,
                    // with a minimum of 1. For 9 feeds on 4 cores it is 2 (2.25): [0,2), [2,4),
                    // [4,6), and the last core takes [6,9). For 10 feeds it is 3 (2.5 rounds up):
                    // [0,3), [3,6), [6,9), [9,10).
                    for (int i = 0; i < cpuCoreNumber; i++) {
                        start = sublistSize * i;
                        // nothing left for this processer
                        if (start >= mergedFeedInfos.size()) {
                            // Reached when a rounded-up slice size uses up the list early. For
                            // example, 6 feeds on 4 cores give a size of 2, and the fourth core
                            // would start at 6.
                            break;
                        }
                        end = start + sublistSize;
                        // Protect end more than list'size;
                        if (end > mergedFeedInfos.size()) {
                            end = mergedFeedInfos.size();
                        }
                        // If it is the last processer, end = mergedFeedInfos.size();
                        if (i == cpuCoreNumber - 1) {
                            // The last core always runs to the end of the list, which picks up any
                            // feeds left over when the slice size was rounded down.
                            end = mergedFeedInfos.size();
                        }

                        // The processer keeps a subList view of mergedFeedInfos, so that list must
                        // not be structurally changed while the tasks run.
                        ManualFtpFeedProcesser ftpFeedProcesser = new ManualFtpFeedProcesser(mergedFeedInfos, start, end);
                        // The service is set by hand here because the processer is created with
                        // new.
                        ftpFeedProcesser.setFtpFeedService(ftpFeedService);
                        FutureTask<Long> task;

                        task = new FutureTask<Long>(ftpFeedProcesser);
                        tasks.add(task);
                        if (!exec.isShutdown()) {
                            exec.submit(task);
                        }

                        jobLog.info(">>>" + i + "--->[" + start + "," + end + ")");
                        jobLog.info(">>>" + i + " size is --->" + mergedFeedInfos.subList(start, end).size());
                        jobLog.info(">>>" + i + " content is --->[" + mergedFeedInfos.subList(start, end).get(0).getFeedId() + ","
                                + mergedFeedInfos.subList(start, end).get(mergedFeedInfos.subList(start, end).size() - 1).getFeedId()
                                + "]");
                        // Stops once a slice has started at the last element. For example, 3 feeds
                        // on 8 cores give a size of 1, and the loop ends after the slice [2,3).
                        if (start >= mergedFeedInfos.size() - 1) {
                            break;
                        }

                    }
                    // Blocks until every submitted slice has finished, or the wait is interrupted,
                    // before the pool is shut down; the summed count is not used here.
                    this.getResult();
                    exec.shutdown();
                }
            } catch (Exception ex) {
                // Any failure while fetching, merging or submitting is logged, the run ends
                // normally, and the finally clears the flag.
                jobLog.error(">>>[" + jobName + "],msg->" + ex.getMessage() + "<<<", ex);
            }

            jobLog.info(">>>[" + jobName + "],checkedFeedCount->" + checkedFeedCount);

            if (checkedFeedCount <= 0) {
                if (jobLog.isInfoEnabled()) {
                    jobLog.info(">>>[" + jobName + "]no feeds - done");
                }
            }
        } finally {
            clearExclusiveFlag();
        }
    }

    // waits for all submitted tasks and sums their results
    private Long getResult() {
        Long result = 0L;
        // Waits on each future in submission order. A slice that threw shows up as
        // ExecutionException and is left out of the sum. An interrupt restores the flag,
        // interrupts running slices through shutdownNow and stops waiting.
        for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
            Future<Long> task = (FutureTask<Long>) iterator.next();
            try {
                result += task.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                exec.shutdownNow();
                break;
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Deprecated
    public void execute_old() {
        // Uses the same guard and flag handling as execute, but sends every feed through
        // processItems on this thread, without merging duplicates.
        String jobName = getJobName();
        if (!continueProcessing()) {
            jobLog.info("===========================================another " + jobName + " is running ,return====================<<<");
            jobLog.info(">>>[" + jobName + "]=======================another " + jobName + " is running ,return====================<<<");
            jobLog.info("===========================================another " + jobName + " is running ,return====================<<<");

            return;
        }
        setExclusiveFlag();
        sw.start();
        try {
            if (jobLog.isInfoEnabled()) {
                jobLog.info(">>>[" + jobName + "]updating latest feedItems<<<");
            }
            List<FeedInfo> feedInfos = null;
            int checkedFeedCount = 0;
            try {
                feedInfos = getFeedsNeedCheck();
                checkedFeedCount = feedInfos != null ? feedInfos.size() : 0;

                processItems(feedInfos);
            } catch (Exception ex) {
                jobLog.error(">>>[" + jobName + "],msg->" + ex.getMessage() + "<<<", ex);
            }
            jobLog.info(">>>[" + jobName + "],checkedFeedCount->" + checkedFeedCount);

            if (checkedFeedCount <= 0) {
                if (jobLog.isInfoEnabled()) {
                    jobLog.info(">>>[" + jobName + "]no feeds - done");
                }
            }
        } finally {
            clearExclusiveFlag();
        }
    }

	@Override
	public void run() {
		    // Runs the whole job on the caller's thread, so the job can be handed to anything that
		    // runs a Runnable.
		    execute();
	}
}
