/*
 * Drains the manual FTP full-feed queue and sends the feeds to the full-feed service batch by
 * batch on the calling thread. execute checks a class-wide running flag, sets it, starts a shared
 * stopwatch, pops the queued feeds and passes them to processItems; the flag is cleared in finally
 * whatever happens. processItems cuts the list into spans of the configured batch size, sends each
 * span to the service and sleeps the configured interval after each one. It then logs the totals
 * with the elapsed time. Duplicate feeds are not merged here.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IFtpFullFeedService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualFtpFullFeedJob implements IJob, ITracable, Runnable {
    private static Log jobLog = LogFactory.getLog("acw.job");
    
    /**
     * Static, so one flag covers every instance; while it is set, execute returns without doing
     * any work.
     */
    private static volatile boolean runningStatus = false;

    /**
     * Static stopwatch shared by all instances; execute starts it, and processItems stops it only
     * when there were feeds.
     */
    private static StopWatch15 sw = new StopWatch15();

    @Resource(name = "ftpFullFeedService")
    private IFtpFullFeedService ftpFullFeedService;

    public ManualFtpFullFeedJob() {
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
        // The prefix is followed by the current time to the second, so two calls in the same
        // second give the same number.
        return "ftpFullFeed" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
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

    /**
     * get feed list which need check latest items status.
     * 
     * @return List<FeedInfo>
     */
    public List<FeedInfo> getFeedsNeedCheck() {
        String jobName = getJobName();
        // Removes the queued full-feed entries from the shared manual job data; a null result
        // counts as zero feeds.
        List<FeedInfo> items = ManualJobData.popFtpFullFeedFeeds();
        if (jobLog.isInfoEnabled()) {
            jobLog.info(":::["+jobName+".getFeedsNeedCheck()]items->"+(items != null ? items.size() : 0));
        }
        return items;
    }

    /**
     * compare database and source system latest items, if found new items import them and send a clipping request.
     * 
     * @param feedInfos List<FeedInfo>
     */
    public void processItems(List<FeedInfo> feedInfos) throws ServiceException {
        if (feedInfos == null || feedInfos.size() == 0) {
        	jobLog.info(":::["+getJobName()+".processItems]feeds->"+0);
            return;
        }
        
        jobLog.info(":::["+getJobName()+".processItems]feedInfos.size->"+(feedInfos != null ? feedInfos.size() : 0));
        
        int processedCount = 0, totalCount = 0;
        
        // get the batch size
        int batchSize = ConfigProperties.getMonitorJobBatchSize();
        if (feedInfos != null && feedInfos.size() > 0) {
            totalCount = feedInfos.size();
            // Example: 25 feeds with batch size 10 give spans [0,10), [10,20) and [20,25), each
            // passed to the service as a subList view.
            List<SpanInfo> spans = split(totalCount, batchSize);
            for (SpanInfo si : spans) {
                try {
                    // A failing span is logged and skipped, so processedCount counts only spans
                    // the service returned for.
                    processedCount += ftpFullFeedService.processFeeds(feedInfos.subList(si.getFrom(), si.getTo()));
                }
                catch (Exception ex) {
                	jobLog.error(">>>[" + getJobName()
                        + ".processItems],msg->" + ex.getMessage() + "<<<", ex);
                }
                // pause between batches, also after the last one
                try {
                    // The interval is configured in seconds (default 30, which gives 30000 ms). An
                    // interrupt restores the interrupt status and ends the loop.
                    Thread.sleep(ConfigProperties.getInstance().getInt("jobserver.monitor.liveclipping.sendRequest.interval", 30)*1000);
                }catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // The elapsed time runs from the start in execute, so it includes fetching the feeds
            // and every pause.
            sw.stop();
            long elapsedTime = sw.getElapsedMs();
            
            if(jobLog.isInfoEnabled()){
                jobLog.info(">>>[" + getJobName() + "]job finished, total->"+totalCount+",processed:"+processedCount+",batchSize:"+batchSize+",took->"+elapsedTime+" ms<<<");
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
     * Rounds the span count up so a remainder gets a shorter last span. A totalCount of zero gives
     * no spans, and spanSize must be above zero or the division throws ArithmeticException.
     */
    private List<SpanInfo> split(int totalCount,int spanSize) {
        int blockCount = totalCount/spanSize;
        int modValue = totalCount%spanSize;
        if(modValue!=0) {
            blockCount++;
        }
        List<SpanInfo> spans = new ArrayList<SpanInfo>();
        
        for(int i=0;i<blockCount;i++) {
            // The inclusive last index is clamped to the final element and stored as lastIndex +
            // 1, so getTo is exclusive.
            int lastIndex = ((i+1)*spanSize)-1;
            if(lastIndex > totalCount-1) {
                lastIndex = totalCount-1; 
            }
            SpanInfo si = new SpanInfo(i*spanSize,lastIndex+1);
            
            spans.add(si);
        }        
        return spans;        
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.hpl.ccs.jobserver.job.IJob#execute()
     */
    @Override
    public void execute() {

        String jobName = getJobName();
        // Another run of this class holds the flag, so this call returns without touching it.
        if (!continueProcessing()) {
            jobLog.info("===========================================another " + jobName
                    + " is running ,return====================<<<");
            jobLog.info(">>>[" + jobName + "]=======================another " + jobName
                    + " is running ,return====================<<<");
            jobLog.info("===========================================another " + jobName
                    + " is running ,return====================<<<");
            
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
            
            // get feeds
            try {
                feedInfos = getFeedsNeedCheck();
                checkedFeedCount = feedInfos != null ? feedInfos.size() : 0;
                
                // Exceptions from fetching or processing are logged by the catch below, and the
                // finally still clears the flag.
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
        // Runs the whole job on the caller's thread.
        execute();        
    }
}
