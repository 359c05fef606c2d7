/*
 * Processes manually queued USA Today feeds in fixed-size batches, and can run on its own thread
 * through run. execute skips the run when the static flag shows another run in progress; otherwise
 * it sets the flag and starts the shared stopwatch. It then pops the queued feeds and hands them
 * to processItems, which splits them into spans of the configured batch size. Each span is passed
 * to usaTodayFeedService, with a pause after every span. The flag is cleared in a finally block
 * whatever happens.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IUSATodayFeedService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualUSATodayFeedJob implements IJob, ITracable, Runnable {
    
	private static Log jobLog = LogFactory.getLog("acw.job");
	private static volatile boolean runningStatus = false;
	
	/**
	 * A static stopwatch shared by all instances. execute starts it, and processItems stops it
	 * only when there were feeds to process.
	 */
	private static StopWatch15 sw = new StopWatch15();

	@Override
	public String getJobName() {
	    return getClass().getSimpleName();
	}

	@Resource(name = "usaTodayFeedService")
	private IUSATodayFeedService usaTodayFeedService;
	
	@Override
	public String getBatchNo() {
		return "USATodayFeed" + DateHelper.toString(System.currentTimeMillis(),"yyyyMMdd-HHmmss");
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
		String jobName = getJobName();
		List<FeedInfo> items  = ManualJobData.popUSATodayFeeds();
		
		if(jobLog.isInfoEnabled()) {
			jobLog.info(":::[" + jobName	+ ".getFeedsNeedCheck()]items->"
					+ (items != null ? items.size() : 0));
		}
		
		return items;
	}
	
	public void processItems(List<FeedInfo> feedInfos) throws ServiceException {
		// For null or empty input this returns before the stopwatch is stopped, so no elapsed time
		// is logged.
		if(feedInfos == null || feedInfos.size() == 0) {
			jobLog.info(":::[" + getJobName() + ".processItems]feeds->0");
			
			return;
		}
		
		jobLog.info(":::[" + getJobName() + ".processItems]feedInfos.size->"
				+ (feedInfos != null ? feedInfos.size() : 0));
		
		int processedCount = 0;
		long elapsedTime;
		int totalCount = 0;
		// The batch size is the divisor in split, so a configured value of zero would throw
		// ArithmeticException there.
		int batchSize = ConfigProperties.getMonitorJobBatchSize();

		if (feedInfos != null && feedInfos.size() > 0) {
			totalCount = feedInfos.size();
			List<SpanInfo> spans = split(totalCount, batchSize);
			for (SpanInfo si : spans) {
				// Each batch has its own try block. A failing batch is logged and adds nothing to
				// processedCount, and the later batches still run.
				try {
					// subList takes from as inclusive and to as exclusive, which matches the
					// half-open spans built by split.
					processedCount += usaTodayFeedService.processUSATodayFeeds(feedInfos.subList(si.getFrom(), si.getTo()));
				} catch (Exception ex) {
					jobLog.error(">>>[" + getJobName() + ".processItems]"
							+ ",msg->" + ex.getMessage() + "<<<", ex);
				}

                // The interval is in seconds, default 30, and the pause also follows the last
                // batch. An interrupt restores the thread's interrupt status and ends the loop.
                try {
                    // pause between batches
                    Thread.sleep(ConfigProperties.getInstance().getInt("jobserver.monitor.liveclipping.sendRequest.interval", 30) * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
			}
			sw.stop();
			elapsedTime = sw.getElapsedMs();
			if(jobLog.isInfoEnabled()) {
				jobLog.info(">>>[" + getJobName() + "]job finished, total->"
						+ totalCount + ",processed:" + processedCount
						+ ",batchSize:" + batchSize + ",took->" + elapsedTime
						+ " ms" + "<<<");
			}
		}
	}

	/**
	 * Builds half-open index ranges that cover 0 to totalCount. For example, totalCount 25 and
	 * spanSize 10 give 2 full blocks and a remainder of 5, so 3 blocks: [0,10), [10,20) and
	 * [20,25).
	 */
	private List<SpanInfo> split(int totalCount, int spanSize) {
		int blockCount = totalCount / spanSize;
		int modValue = totalCount % spanSize;
		if (modValue != 0) {
			blockCount++;
		}

		List<SpanInfo> spans = new ArrayList<SpanInfo>();
		for (int i = 0; i < blockCount; i++) {
			int lastIndex = (i + 1) * spanSize - 1;
			
			// Clamps the last block so its end does not go past the list; in the example it stops
			// at index 24, giving a to of 25.
			if(lastIndex > totalCount - 1) {
				lastIndex = totalCount - 1; 
			}
			
			SpanInfo si = new SpanInfo(i * spanSize, lastIndex + 1);
			spans.add(si);
		}
		return spans;
	}

	/**
	 * A half-open range, with from inclusive and to exclusive, ready to pass to List.subList.
	 */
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
	
    @Override
    public void execute() {
        
        String jobName = getJobName();

        if (!continueProcessing()) {
            jobLog.info("===========================================another " + jobName + " is running ,return====================<<<");
            jobLog.info(">>>[" + jobName + "]=======================another " + jobName + " is running ,return====================<<<");
            jobLog.info("===========================================another " + jobName + " is running ,return====================<<<");
            return;
        }

        // The flag is set before the try block, so the finally block always clears a flag that
        // this call set itself.
        setExclusiveFlag();

        sw.start();

        try {
          if (jobLog.isInfoEnabled())
              jobLog.info(">>>[" + jobName + "]updating latest feedItems<<<");
            
          List<FeedInfo> feedInfos = null;
          int checkedFeedCount = 0;
          
          // The inner catch keeps an exception from fetching or processing out of the outer flow,
          // so the count is still logged afterwards.
          try {
              feedInfos = getFeedsNeedCheck();
              checkedFeedCount = feedInfos != null ? feedInfos.size() : 0;
              processItems(feedInfos);
          } catch (Exception ex) {
              jobLog.error(">>>[" + jobName + "]" + ",msg->" + ex.getMessage() + "<<<", ex);
          }
          
          jobLog.info(">>>[" + jobName + "]" + ",checkedFeedCount->"
                  + checkedFeedCount);

          // checkedFeedCount stays 0 when getFeedsNeedCheck throws, so that case also logs "no
          // feeds".
          if (checkedFeedCount <= 0) {
            if (jobLog.isInfoEnabled())
              jobLog.info(">>>[" + jobName + "]no feeds - done");
          }
        } finally {
            clearExclusiveFlag();
        }
    }

    @Override
    public void run() {
        execute();
        
    }

}
