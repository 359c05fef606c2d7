/*
 * Processes one contiguous slice of a shared feed list as a Callable for ManualFtpFeedJob's thread
 * pool. The constructor keeps a subList view of the slice. call runs processItems over it in
 * batches of the configured size, passing each batch to the FTP feed service and pausing after it,
 * then returns the count the service reported. The service must be set through setFtpFeedService
 * before call runs.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.service.IFtpFeedService;
import com.hp.hpl.ccs.model.FeedInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualFtpFeedProcesser implements Callable<Long>{
	private static Log jobLog = LogFactory.getLog("acw.job");
	private List<FeedInfo> feedInfos;
	private int start;
	private int end;
	/**
	 * Set by processItems after its loop ends, including after an interrupt, and returned by call;
	 * it stays 0 for an empty slice.
	 */
	private long processedTotal;
    @Resource(name = "ftpFeedService")
    private IFtpFeedService ftpFeedService;
	@Override
	public Long call() throws Exception {
        long startTime = System.currentTimeMillis();
		jobLog.info("::: ManualFtpFeedProcesser-->" +Thread.currentThread().getName()+ " is process ftp feed from "+start+" to "+(end-1));
		this.processItems(feedInfos);
		
        // Whole seconds; integer division truncates the remainder.
        long estimatedTime = (System.currentTimeMillis() - startTime)/1000;
		jobLog.info("::: ManualFtpFeedProcesser-->" +Thread.currentThread().getName()+ " done ftp feed from "+start+" to "+(end-1)+"in "+estimatedTime+" seconds.");
		// Returns the number of feeds processed by this slice, summed by the job.
		return Long.valueOf(processedTotal);
	}
	
	public ManualFtpFeedProcesser(List<FeedInfo> feedInfos,int start,int end){
		// start and end index the full list, with end exclusive; out-of-range values throw
		// IndexOutOfBoundsException here, on the job's thread. The two indexes are kept only for
		// log messages.
		this.feedInfos = feedInfos.subList(start, end);
		this.start = start;
		this.end = end;
	}
	
    /**
     * compare database and source system latest items, if found new items.
     * import them and send a clipping request.
     * 
     * @param feedInfos List<FeedInfo>
     */
    public void processItems(List<FeedInfo> feedInfos)
            throws ServiceException {
        if (feedInfos == null || feedInfos.size() == 0) {
        	  jobLog.info(":::["+Thread.currentThread().getName()+".processItems]feeds->"+0);
            return;
        }

        jobLog.info(":::["+Thread.currentThread().getName()+".processItems]feedInfos.size->"+(feedInfos != null ? feedInfos.size() : 0));

        int processedCount = 0, totalCount = 0;

	// get the batch size
	int batchSize = ConfigProperties.getMonitorJobBatchSize();
	jobLog.info(":::["+Thread.currentThread().getName()+" batchSize->"+batchSize);
        if (feedInfos != null && feedInfos.size() > 0) {
            totalCount = feedInfos.size();
            List<ManualFtpFeedJob.SpanInfo> spans = split(totalCount, batchSize);
            jobLog.info(":::["+Thread.currentThread().getName()+" spans->"+spans);
            for (ManualFtpFeedJob.SpanInfo si : spans) {
                try {
                    // A failing batch is logged and adds nothing to processedCount; the remaining
                    // batches still run.
                    processedCount += ftpFeedService.processFeeds(feedInfos.subList(si.getFrom(), si.getTo()));
                } catch (Exception ex) {
                    jobLog.error(">>>["+Thread.currentThread().getName()+".processItems],msg->" + ex.getMessage() + "<<<", ex);
                }
                // pause between batches, also after the last one
                try {
					// An interrupt restores the flag and stops the remaining batches.
					Thread.sleep(ConfigProperties.getInstance().getInt("jobserver.monitor.liveclipping.sendRequest.interval", 30)*1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
            }
        }

        this.processedTotal = processedCount;
        return;
    }

	// splits [0, totalCount) into batches of at most spanSize
    private List<ManualFtpFeedJob.SpanInfo> split(int totalCount, int spanSize) {
	// Uses the same span logic as ManualFtpFeedJob.split: 25 feeds with size 10 give [0,10),
	// [10,20) and [20,25). The batch size must be above zero or the division throws.
	int blockCount = totalCount / spanSize;
	int modValue = totalCount % spanSize;
	if (modValue != 0) {
		blockCount++;
	}
	List<ManualFtpFeedJob.SpanInfo> spans = new ArrayList<ManualFtpFeedJob.SpanInfo>();

	for (int i = 0; i < blockCount; i++) {
		int lastIndex = (i + 1) * spanSize - 1;
		if (lastIndex > totalCount -1) {
			lastIndex = totalCount -1 ;
		}
                ManualFtpFeedJob.SpanInfo si = new ManualFtpFeedJob.SpanInfo(i * spanSize, lastIndex + 1);

		spans.add(si);
	}
	return spans;
    }
	
	public IFtpFeedService getFtpFeedService() {
		return ftpFeedService;
	}


	public void setFtpFeedService(IFtpFeedService ftpFeedService) {
		this.ftpFeedService = ftpFeedService;
	}


	public static void main(String[] args) {
	}

}
