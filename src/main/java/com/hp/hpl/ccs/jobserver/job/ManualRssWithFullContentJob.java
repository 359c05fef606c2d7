/*
 * Runs one pass of on-demand full-content feed processing. getFeedsNeedCheck takes feed ids from
 * ManualJobData and loads the matching FeedInfo records through feedService. processItems hands
 * them to fullContentFeedService in batches built by split, sleeping a configured interval after
 * each batch. The static running flag makes execute return at once while it is set, and the
 * finally block clears it. The shared static stopwatch is started in execute and stopped in
 * processItems so the pass duration can be logged.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IFullContentFeedService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualRssWithFullContentJob implements IJob, ITracable, Runnable {
	private static Log jobLog = LogFactory.getLog(ManualRssWithFullContentJob.class);

	/**
	 * One flag for all instances of this class; volatile so threads see each other's writes.
	 */
	private static volatile boolean runningStatus = false;

	private static StopWatch15 sw = new StopWatch15();

	public String getJobName() {
		return this.getClass().getSimpleName();
	}

	public String getBatchNo() {
		// Prefix plus the current time to the second, so batch numbers repeat within one second.
		return "rssWithFullContent" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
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

	@Resource(name = "fullContentFeedService")
	private IFullContentFeedService fullContentFeedService;

	@Resource(name = "feedService")
	private IFeedService feedService;

	public List<FeedInfo> getFeedsNeedCheck() {
		String jobName = getJobName();

		List<Long> items = ManualJobData.popFeedsWithFullContent();
		List<FeedInfo> feedInfos = feedService.findByIds(items);
		if (jobLog.isInfoEnabled()) {
			// Logs the number of ids obtained, which can differ from the number of FeedInfo
			// records returned.
			jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]items->" + (items != null ? items.size() : 0));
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

		// Read from configuration on each call; zero makes the division in split throw
		// ArithmeticException, which execute catches.
		int batchSize = ConfigProperties.getMonitorJobBatchSize();

		if (feedInfos != null && feedInfos.size() > 0) {
			totalCount = feedInfos.size();
			// For 12 feeds and batch size 5, the spans are [0,5), [5,10) and [10,12).
			List<SpanInfo> spans = this.split(totalCount, batchSize);
			for (SpanInfo si : spans) {
				try {
					// A batch that throws is logged and counts as zero processed; the remaining
					// batches still run.
					processedCount += fullContentFeedService.processFullContentFeeds(feedInfos.subList(si.getFrom(), si.getTo()));
				} catch (Exception ex) {
					jobLog.error(">>>[" + getJobName() + ".processItems],msg->" + ex.getMessage() + "<<<", ex);
				}

				try {
					// Interval in seconds, default 30, multiplied by 1000 for sleep; it runs after
					// every batch, the last one too.
					Thread.sleep(ConfigProperties.getInstance().getInt("jobserver.monitor.liveclipping.sendRequest.interval", 30) * 1000);
				} catch (InterruptedException e) {
					// Restores the interrupt status and stops the batch loop; the stopwatch is
					// still stopped and the summary logged.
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
	 * Divides totalCount by spanSize and adds one block for any remainder, then clips the last
	 * block's end to totalCount. For 12 and 5: 12/5 = 2, remainder 2 adds a third block, and its
	 * lastIndex of 14 is clipped to 11, giving span (10, 12).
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
	 * Index range with an inclusive start and exclusive end, matching List.subList.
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
		// Returns before the try when the flag is set, so this call leaves the other run's flag
		// untouched.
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
				// Counted before processing, so the final log reports the fetched feeds even when
				// processing fails.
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
			// Runs on normal and exceptional exit, so the next execute is not turned away.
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
