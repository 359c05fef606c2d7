/*
 * Runs one pass of manual RSS feed processing. getFeedsNeedCheck takes feed ids from ManualJobData
 * and loads their FeedInfo records through feedService. processItems then sends the records to
 * rssFeedService in batches cut by split, pausing a configured interval after each batch. The
 * static running flag makes execute on any instance return at once while it is set, and the
 * finally block clears it. The static stopwatch is started in execute and stopped inside
 * processItems, so its reading covers both fetching and processing.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IRSSFeedService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualRSSFeedJob implements IJob, ITracable, Runnable {
	private static Log jobLog = LogFactory.getLog(ManualRSSFeedJob.class);

	/**
	 * Static and volatile: one flag for every instance of this class, with writes visible across
	 * threads.
	 */
	private static volatile boolean runningStatus = false;

	private static StopWatch15 sw = new StopWatch15();

	public String getJobName() {
		return this.getClass().getSimpleName();
	}

	public String getBatchNo() {
		// Prefix plus the current time to the second; two calls in the same second yield the same
		// batch number.
		return "RSSFeed" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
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

	@Resource(name = "rssFeedService")
	private IRSSFeedService rssFeedService;

	@Resource(name = "feedService")
	private IFeedService feedService;

	public List<FeedInfo> getFeedsNeedCheck() {
		String jobName = getJobName();

		List<Long> items = ManualJobData.popRSSFeedFeeds();
		// The logged count is of the loaded FeedInfo records, not of the ids obtained.
		List<FeedInfo> feedInfos = feedService.findByIds(items);
		if (jobLog.isInfoEnabled()) {
			jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]items->" + (feedInfos != null ? feedInfos.size() : 0));
		}

		return feedInfos;
	}

	public void processItems(List<FeedInfo> feedInfos) throws ServiceException {
		if (feedInfos == null || feedInfos.size() == 0) {
			jobLog.info(":::[" + getJobName() + ".processItems]feeds->0");
			return;
		}

		jobLog.info(":::[" + getJobName() + ".processItems]feedInfos.size->" + (feedInfos != null ? feedInfos.size() : 0));

		int processedCount = 0;
		int totalCount = 0;

		// Read from configuration on each call; a batch size of zero makes split throw
		// ArithmeticException, which reaches the catch in execute.
		int batchSize = ConfigProperties.getMonitorJobBatchSize();

		if (feedInfos != null && feedInfos.size() > 0) {
			totalCount = feedInfos.size();
			// For 7 feeds and batch size 3, the spans are [0,3), [3,6) and [6,7).
			List<SpanInfo> spans = this.split(totalCount, batchSize);
			for (SpanInfo si : spans) {
				try {
					// A failed batch adds nothing to processedCount and does not stop later
					// batches.
					processedCount += rssFeedService.processRSSFeedFeeds(feedInfos.subList(si.getFrom(), si.getTo()));
				} catch (Exception ex) {
					jobLog.error(">>>[" + getJobName() + ".processItems],msg->" + ex.getMessage() + "<<<", ex);
				}

				try {
					// Seconds from configuration, default 30, converted to milliseconds; the pause
					// follows every batch, including the last.
					Thread.sleep(ConfigProperties.getInstance().getInt("jobserver.monitor.liveclipping.sendRequest.interval", 30) * 1000);
				} catch (InterruptedException e) {
					// Keeps the interrupt status for the caller and abandons the remaining
					// batches; the summary log still runs.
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
	 * The number of spans is totalCount divided by spanSize, rounded up, and each span ends at the
	 * next multiple of spanSize or at totalCount, whichever is smaller. With totalCount 7 and
	 * spanSize 3, 7/3 = 2 and the remainder 1 adds a block; the third span's lastIndex of 8 is
	 * clipped to 6, giving (6, 7).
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
	 * Start-inclusive, end-exclusive index pair passed to List.subList.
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
		// A set flag returns here before the try, so the flag held by the other run is left alone.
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
				feedInfos = this.getFeedsNeedCheck();
				// Taken before processing, so the final log shows how many feeds were fetched even
				// when processing throws.
				checkedFeedCount = feedInfos != null ? feedInfos.size() : 0;

				this.processItems(feedInfos);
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
			// Clears the flag on every exit from the try, including exceptions.
			this.clearExclusiveFlag();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		this.execute();
		
	}
}
