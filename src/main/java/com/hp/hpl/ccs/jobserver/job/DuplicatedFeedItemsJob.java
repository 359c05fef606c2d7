/*
 * Pops the feed items queued in WebkitJobData and updates their duplicate source information
 * through the feed item service, in chunks of at most 500. It adds up the update counts the
 * service returns. execute guards the run with a class-wide running flag that is cleared in a
 * finally block. A chunk that throws is logged and left out of the count, while later chunks still
 * run.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.jobserver.job.data.WebkitJobData;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this job is mainly to update duplicate source infos of feed items.
 */
public class DuplicatedFeedItemsJob implements IJob {
    private static Log jobLog = LogFactory.getLog("acw.job");

    private static StopWatch15 sw = new StopWatch15();

    /**
     * One flag for all instances of this class, independent of the other jobs' flags.
     */
    private static volatile boolean runningStatus = false;

    // max records 500 per sql statement
    private static final int MAX_RECORDS_PER_SQL = 500;

    @Resource(name = "feedItemService")
    private IFeedItemService feedItemService;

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

    public void execute() {
        String jobName = getJobName();

        if (!continueProcessing()) {
            if (jobLog.isInfoEnabled()) {
                jobLog.info(">>>" + "[" + jobName + "]" + "Another Instance is running ,return"
                        + "<<<");
            }
            return;
        }

        setExclusiveFlag();

        try {
            sw.start();

            if (jobLog.isInfoEnabled()) {
                jobLog.info(">>>" + "[" + jobName + "]popItems from WebkitJobData"
                        + "<<<");
            }

            // A null or empty result goes straight to the no-items log.
            List<FeedItem> items = WebkitJobData.popItems();

            if (items != null && items.size() > 0) {
                Collection<FeedItem> subItems = null;
                long updateCount = 0L;

                int itemCount = items.size();
                // Ceiling division: 1201 items give 3 chunks, [0,500), [500,1000) and [1000,1201),
                // with the last end capped at itemCount.
                int times = (int) Math.ceil((double) itemCount / (double) MAX_RECORDS_PER_SQL);
                int startIndex = 0;
                int endIndex = 0;

                for (int i = 0; i < times; i++) {
                    startIndex = i * MAX_RECORDS_PER_SQL;
                    endIndex = (i + 1) * MAX_RECORDS_PER_SQL > itemCount ? itemCount : ((i + 1) * MAX_RECORDS_PER_SQL);

                    try {
                        // subList is a view, so the service receives a window onto the popped list
                        // rather than a new list.
                        subItems = items.subList(startIndex, endIndex);
                        updateCount += feedItemService.updateDuplicateSourceInfos(subItems);
                    } catch (Exception e) {
                        jobLog.error(":::[" + jobName + "]" + "msg->" + e.getMessage(), e);
                    }
                }// end - for(int i = 0;i<times;i++)

                if (jobLog.isInfoEnabled()) {
                    jobLog.info(">>>" + "[" + jobName + "]totalItems->" + items.size()
                            + ",updated items->" + updateCount + "<<<");
                }
            }// end - if(items!=null&&items.size()>0)
            else {
                if (jobLog.isInfoEnabled()) {
                    jobLog.info(">>>" + "[" + jobName + "]"
                            + "no items need to be processed,finished" + "<<<");
                }
            }
        } finally {
            clearExclusiveFlag();
        }

        // Stopped after the flag is cleared; this method does not log the elapsed time.
        sw.stop();
    }

}
