/*
 * Runs one pass of RBMA feed processing on demand. execute takes either the feeds from
 * ManualJobData or, when isTesting is set, the test list, and hands them to processItems.
 * processItems cuts the list into batches with split and passes each sublist to rbmaFeedService,
 * with a configured pause after each batch. A static running flag makes execute return at once
 * while it is set, and the finally block clears it even when processing throws. A static stopwatch
 * is started in execute and stopped in processItems so the elapsed time can be logged.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IRBMAFeedService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualRBMAFeedJob implements IJob, ITracable, Runnable {
	private static Log jobLog = LogFactory.getLog(ManualRBMAFeedJob.class);

	/**
	 * Shared by every instance of this class; volatile so a value written on one thread is seen by
	 * threads that call execute later.
	 */
	private static volatile boolean runningStatus = false;

	/**
	 * Static, so all instances time with the same stopwatch; execute starts it and processItems
	 * stops it.
	 */
	private static StopWatch15 sw = new StopWatch15();
	
	/**
	 * When true, execute processes testDataLst instead of the feeds from ManualJobData.
	 */
	private boolean isTesting = false;

	private List<FeedInfo> testDataLst = new ArrayList<FeedInfo>();


	/**
	 * Getter of the property <tt>isTesting</tt>
	 * 
	 * @return  the isTesting
	 * 
	 */
	public boolean isTesting() {
		return isTesting;
	}

	/**
	 * Setter of the property <tt>isTesting</tt>
	 * 
	 * @param isTesting  the isTesting to set
	 * 
	 */
	public void setTesting(boolean isTesting) {
		this.isTesting = isTesting;
	}
	
	/**
	 * Getter of the property <tt>testDataLst</tt>
	 * 
	 * @return  the testDataLst
	 * 
	 */
	public List<FeedInfo> getTestDataLst() {
		return testDataLst;
	}

	/**
	 * Setter of the property <tt>testDataLst</tt>
	 * 
	 * @param testDataLst  the testDataLst to set
	 * 
	 */
	public void setTestDataLst(List<FeedInfo> testDataLst) {
		this.testDataLst = testDataLst;
	}

	public String getJobName() {
		return this.getClass().getSimpleName();
	}

	public String getBatchNo() {
		// Prefix plus the current time to the second in yyyyMMdd-HHmmss form, so calls within the
		// same second return the same value.
		return "RBMAFeed" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
	}

	public boolean continueProcessing() {
		return !runningStatus;
	}

	public void setExclusiveFlag() {
		runningStatus = true;
	}

	public void clearExclusiveFlag() {
		runningStatus = false;
	}

	@Resource(name = "rbmaFeedService")
	private IRBMAFeedService rbmaFeedService;

	public List<FeedInfo> getFeedsNeedCheck() {
		String jobName = getJobName();

		// A null result is logged as 0 and returned to execute, where processItems treats it as
		// empty.
		List<FeedInfo> items = ManualJobData.popRBMAFeedFeeds();
		if (jobLog.isInfoEnabled()) {
			jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]items->" + (items != null ? items.size() : 0));
		}

		return items;
	}

	public void processItems(List<FeedInfo> feedInfos) throws ServiceException {
		if (feedInfos == null || feedInfos.size() == 0) {
			jobLog.info(":::[" + getJobName() + ".processItems]feeds->0");
			return;
		}

		jobLog.info(":::[" + getJobName() + ".processItems]feedInfos.size->" + (feedInfos != null ? feedInfos.size() : 0));

		int processedCount = 0;
		int totalCount = 0;

		// Read from configuration on each call; split divides by it, so a value of zero throws
		// ArithmeticException, which execute catches and logs.
		int batchSize = ConfigProperties.getMonitorJobBatchSize();

		if (feedInfos != null && feedInfos.size() > 0) {
			totalCount = feedInfos.size();
			// Example: 25 feeds with batch size 10 give spans [0,10), [10,20) and [20,25).
			List<SpanInfo> spans = this.split(totalCount, batchSize);
			for (SpanInfo si : spans) {
				try {
					// The to bound is exclusive, as subList expects. A batch that throws is logged
					// and adds nothing to processedCount, and the loop goes on with the next
					// batch.
					processedCount += rbmaFeedService.processRBMAFeedFeeds(feedInfos.subList(si.getFrom(), si.getTo()));
				} catch (Exception ex) {
					jobLog.error(">>>[" + getJobName() + ".processItems],msg->" + ex.getMessage() + "<<<", ex);
				}

				try {
					// Pause in seconds from configuration, default 30, converted to milliseconds;
					// it also runs after the last batch.
					Thread.sleep(ConfigProperties.getInstance().getInt("jobserver.monitor.liveclipping.sendRequest.interval", 30) * 1000);
				} catch (InterruptedException e) {
					// Restores the interrupt status and skips the remaining batches; the timing
					// summary below is still logged.
					Thread.currentThread().interrupt();
					break;
				}
			}

			sw.stop();
			long elapsedTime = sw.getElapsedMs();
			if (jobLog.isInfoEnabled()) {
				jobLog.info(">>>[" + getJobName() + "]job finished, total->" + totalCount + ",processed:" + processedCount + ",batchSize:" + batchSize + ",took->"
						+ elapsedTime + " ms<<<");
			}
		}
	}

	/**
	 * The block count is totalCount divided by spanSize, rounded up, and the last block is clipped
	 * to totalCount. Example: totalCount 25, spanSize 10 gives 2 full blocks plus 1 for the
	 * remainder 5; for i = 2, lastIndex is 29, clipped to 24, so the span is (20, 25).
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
			if (lastIndex > totalCount - 1) {
				lastIndex = totalCount - 1;
			}
			SpanInfo si = new SpanInfo(i * spanSize, lastIndex + 1);
			spans.add(si);
		}

		return spans;
	}

	/**
	 * Half-open index range [from, to) into the feed list, in the form List.subList takes.
	 */
	public static class SpanInfo {
		private int from;

		private int to;

		public SpanInfo(int from, int to) {
			this.from = from;
			this.to = to;
		}

		/**
		 * Getter of the property <tt>from</tt>
		 * 
		 * @return Returns the from.
		 * 
		 */
		public int getFrom() {
			return from;
		}

		/**
		 * Setter of the property <tt>from</tt>
		 * 
		 * @param from The from to set.
		 * 
		 */
		public void setFrom(int from) {
			this.from = from;
		}

		/**
		 * Getter of the property <tt>to</tt>
		 * 
		 * @return Returns the to.
		 * 
		 */
		public int getTo() {
			return to;
		}

		/**
		 * Setter of the property <tt>to</tt>
		 * 
		 * @param to The to to set.
		 * 
		 */
		public void setTo(int to) {
			this.to = to;
		}
	}

	public void execute() {
		String jobName = getJobName();
		// Returns before the try when the flag is already set, so the finally block does not clear
		// a flag that another run holds.
		if (!continueProcessing()) {
			jobLog.info("===========================================another " + jobName + " is running ,return====================<<<");
			jobLog.info(">>>[" + jobName + "]=======================another " + jobName + " is running ,return====================<<<");
			jobLog.info("===========================================another " + jobName + " is running ,return====================<<<");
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
			try {
				jobLog.info(":::[" + jobName + "] isTesting ?" + this.isTesting);
				
				// The test list is read from the field as it stands; both sources go through the
				// same processItems path.
				feedInfos = this.isTesting ? this.getTestDataLst() : this.getFeedsNeedCheck();
				
				// Counted before processing, so the final log shows how many feeds were fetched
				// even if processItems fails.
				checkedFeedCount = feedInfos != null ? feedInfos.size() : 0;

				this.processItems(feedInfos);
			} catch (Exception ex) {
				// Any failure while fetching or processing is caught here, so the count log and
				// the flag reset still run.
				jobLog.error(">>>[" + jobName + "],msg->" + ex.getMessage() + "<<<", ex);
			}
			jobLog.info(">>>[" + jobName + "],checkedFeedCount->" + checkedFeedCount);

			if (checkedFeedCount <= 0) {
				if (jobLog.isInfoEnabled()) {
					jobLog.info(">>>[" + jobName + "]no feeds - done");
				}
			}
		} finally {
			// Runs on every exit from the try once the flag is set, so an exception does not leave
			// the job locked out.
			this.clearExclusiveFlag();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Lets the job be handed to a thread or executor; the same exclusive check applies.
		this.execute();
		
	}
}
