/*
 * Takes the Abc content feeds held by ManualJobData and sends them to the Abc content feed service
 * one span at a time, with a configured pause after each span. execute, which run calls so the job
 * can be given to a thread, returns at once if the class-wide running flag is set. Otherwise it
 * sets the flag and starts the class-wide stopwatch, then passes the list from getFeedsNeedCheck
 * to processItems. processItems cuts the list into index spans with split and stops the stopwatch
 * when done. A finally block clears the flag, and because both fields are static every instance
 * shares them.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IAbcContentFeedService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes the Abc content feeds queued for manual processing.
 */
public class ManualAbcFeedJob implements IJob, ITracable, Runnable {

	private static Log jobLog = LogFactory.getLog("acw.job");

	/**
	 * Static and volatile, so a run in any instance blocks runs in all others until
	 * clearExclusiveFlag resets it.
	 */
	private static volatile boolean runningStatus = false;

	/**
	 * execute starts this and processItems stops it, so calling processItems on its own leaves the
	 * timing undefined by this class.
	 */
	private static StopWatch15 sw = new StopWatch15();

	@Resource(name = "abcContentFeedService")
	private IAbcContentFeedService abcContentFeedService;

	@Resource(name = "feedService")
	private IFeedService feedService;

	@Override
	public String getJobName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getBatchNo() {
		return "AbcFeed" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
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

	// Takes the feeds queued for manual processing
	public List<FeedInfo> getFeedsNeedCheck() {
		final String jobName = getJobName();
		// The result may be null, and size logging and execute both count that as zero feeds.
		final List<FeedInfo> items = ManualJobData.popAbcContentFeeds();
		if (jobLog.isInfoEnabled()) {
			jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]items->"
					+ (items != null ? items.size() : 0));
		}
		return items;
	}

	public void processItems(final List<FeedInfo> feedInfos) throws ServiceException {
		if (feedInfos == null || feedInfos.size() == 0) {
			jobLog.info(":::[" + this.getJobName() + ".processItems]feeds->" + 0);
			return;
		}
		jobLog.info(":::[" + this.getJobName() + ".processItems]feedInfos.size->"
				+ (feedInfos != null ? feedInfos.size() : 0));
		int processedCount = 0;
		int totalCount = 0;
		// Must be positive: a zero size makes split divide by zero, and the ArithmeticException is
		// caught and logged in execute.
		final int batchSize = ConfigProperties.getMonitorJobBatchSize();
		if (feedInfos != null && feedInfos.size() > 0) {
			totalCount = feedInfos.size();
			List<SpanInfo> spans = split(totalCount, batchSize);
			for (SpanInfo si : spans) {
				try {
					// Sums the per-span counts returned by the service; a span that throws
					// contributes nothing, and later spans still run.
					processedCount += this.abcContentFeedService.processFeeds(feedInfos.subList(
							si.getFrom(), si.getTo()));
				} catch (final Exception ex) {
					jobLog.error(">>>[" + this.getJobName() + ".processItems],msg->"
							+ ex.getMessage() + "<<<", ex);
				}
				try {
					// Shares the interval key with the live-clipping job, in seconds, with 30 if
					// unset; the pause also follows the final span.
					Thread.sleep(ConfigProperties.getInstance().getInt(
							"jobserver.monitor.liveclipping.sendRequest.interval", 30) * 1000);
				} catch (InterruptedException e) {
					// Keeps the interrupt status set for the caller and abandons the remaining
					// spans, but the summary is still logged.
					Thread.currentThread().interrupt();
					break;
				}
			}

			sw.stop();
			final long elapsedTime = sw.getElapsedMs();
			if (jobLog.isInfoEnabled()) {
				jobLog.info(">>>[" + this.getJobName() + "]job finished, total->" + totalCount
						+ ",processed:" + processedCount + ",batchSize:" + batchSize + ",took->"
						+ elapsedTime + " ms<<<");
			}
		}
	}

	private List<SpanInfo> split(final int totalCount, final int spanSize) {
		// For 7 items and a span size of 3, 7 / 3 gives 2 and the remainder 1 adds a third block,
		// producing [0,3), [3,6) and [6,7); the last end is clamped from 8 to 6, then becomes 7.
		int blockCount = totalCount / spanSize;
		final int modValue = totalCount % spanSize;
		if (modValue != 0) {
			blockCount++;
		}
		final List<SpanInfo> spans = new ArrayList<SpanInfo>();
		int lastIndex;
		for (int i = 0; i < blockCount; i++) {
			lastIndex = (i + 1) * spanSize - 1;
			if (lastIndex > totalCount - 1) {
				lastIndex = totalCount - 1;
			}
			SpanInfo si = new SpanInfo(i * spanSize, lastIndex + 1);
			spans.add(si);
		}
		return spans;
	}

	/**
	 * Index range with from inclusive and to exclusive, fed straight to List.subList.
	 */
	public static class SpanInfo {
		private int from;
		private int to;

		public SpanInfo(final int from, final int to) {
			this.from = from;
			this.to = to;
		}

		public int getFrom() {
			return from;
		}

		public void setFrom(final int from) {
			this.from = from;
		}

		public int getTo() {
			return to;
		}

		public void setTo(final int to) {
			this.to = to;
		}

	}

	@Override
	public void execute() {
		final String jobName = getJobName();
		if (!continueProcessing()) {
			jobLog
					.info("===========================================another " + jobName
							+ " is running ,return====================<<<");
			jobLog
					.info(">>>[" + jobName
							+ "]=======================another " + jobName
							+ " is running ,return====================<<<");
			jobLog
					.info("===========================================another " + jobName
							+ " is running ,return====================<<<");
			return;
		}
		setExclusiveFlag();
		sw.start();
		try {
			if (jobLog.isInfoEnabled()) {
				jobLog.info(">>>[" + jobName + "]updating latest feedItems<<<");
			}
			int checkedFeedCount = 0;
			List<FeedInfo> feedInfos = null;
			try {
				feedInfos = this.getFeedsNeedCheck();
				// Taken before processItems runs, so the checked count is logged even if
				// processing throws.
				checkedFeedCount = (feedInfos != null ? feedInfos.size() : 0);
				this.processItems(feedInfos);
			} catch (final Exception ex) {
				jobLog.error(">>>[" + jobName + "],msg->" + ex.getMessage() + "<<<", ex);
			}
			jobLog.info(">>>[" + jobName + "],checkedFeedCount->" + checkedFeedCount);
			if (checkedFeedCount <= 0) {
				if (jobLog.isInfoEnabled()) {
					jobLog.info(">>>[" + jobName + "]no feeds - done");
				}
			}

		} finally {
			// Clears the flag whether processing succeeded or threw, so later runs are not locked
			// out.
			clearExclusiveFlag();
		}

	}

	@Override
	public void run() {
		execute();
	}

}
