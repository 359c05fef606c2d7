/*
 * Takes the Brafton feeds held by ManualJobData and passes them to the Brafton feed service in
 * fixed-size spans, sleeping after each span. execute is the entry point, and run calls it so the
 * job can run on a thread. It checks a class-wide running flag, sets it, starts a class-wide
 * stopwatch and fetches the feeds with getFeedsNeedCheck. It then calls processItems, which cuts
 * the list with split, calls the service once per span and stops the stopwatch. The flag is reset
 * in a finally block, and all instances share the static flag and stopwatch.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IBraftonFeedService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes the Brafton feeds queued for manual processing.
 */
public class ManualBraftonFeedJob implements IJob, ITracable, Runnable {

	private static Log jobLog = LogFactory.getLog("acw.job");

	/**
	 * Shared by every instance through static, and volatile so a change made on one thread is seen
	 * by others.
	 */
	private static volatile boolean runningStatus = false;

	/**
	 * Started by execute and stopped by processItems after the last span, so the measured time
	 * covers the pauses as well.
	 */
	private static StopWatch15 sw = new StopWatch15();

	@Resource(name = "braftonFeedService")
	private IBraftonFeedService braftonFeedService;

	@Override
	public String getJobName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getBatchNo() {
		return "BraftonFeed" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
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
		// Returned as is, possibly null; execute and the log line both count null as zero feeds.
		final List<FeedInfo> items = ManualJobData.popBraftonFeedFeeds();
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
		// A batch size of zero makes split throw ArithmeticException, which propagates to execute
		// and is logged there.
		final int batchSize = ConfigProperties.getMonitorJobBatchSize();
		if (feedInfos != null && feedInfos.size() > 0) {
			totalCount = feedInfos.size();
			List<SpanInfo> spans = split(totalCount, batchSize);
			for (SpanInfo si : spans) {
				try {
					// Accumulates the service's returned count per span; when a span throws, the
					// error is logged and the next span still runs.
					processedCount += this.braftonFeedService.processBraftonFeeds(feedInfos.subList(
							si.getFrom(), si.getTo()));
				} catch (final Exception ex) {
					jobLog.error(">>>[" + this.getJobName() + ".processItems],msg->"
							+ ex.getMessage() + "<<<", ex);
				}
				try {
					// Same interval key as LiveClippingMonitorJob, read each pass in seconds with
					// 30 as default; the sleep follows every span, the last included.
					Thread.sleep(ConfigProperties.getInstance().getInt(
							"jobserver.monitor.liveclipping.sendRequest.interval", 30) * 1000);
				} catch (InterruptedException e) {
					// Re-asserts the interrupt status and leaves the loop; the finish log still
					// reports what was processed so far.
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
		// Rounds the block count up: 12 items in spans of 5 give 2 plus 1 for the remainder of 2,
		// so [0,5), [5,10) and [10,12), with the last end clamped from 14 to 11 and then raised to
		// 12.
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
	 * Index pair in subList form, from inclusive and to exclusive.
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
				// Set before processItems, so the logged count reflects the fetched feeds even
				// when processing fails.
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
			// Executes on success and on any exception, so the flag never stays set after a run.
			clearExclusiveFlag();
		}

	}

	@Override
	public void run() {
		execute();
	}

}
