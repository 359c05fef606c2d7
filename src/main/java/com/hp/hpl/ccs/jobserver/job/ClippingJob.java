/*
 * Drains the queued manual clipping feeds and hands them to the webkit job service in fixed-size
 * batches, pausing a configured number of seconds after each batch. execute first checks the
 * class-wide running flag and returns if it is set. Otherwise it sets the flag, starts the shared
 * stopwatch, calls getFeedsNeedCheck and then processItems, and clears the flag in a finally
 * block. processItems uses split to cut the list into half-open index spans and adds up the counts
 * the service returns for each batch.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * take responsibility to do webkit performing
 * <p>
 * 1, check if there are queued clipping feeds, if so get all of them
 * <p>
 * 2, send these feeds in batches to the webkit job service for clipping
 */
public class ClippingJob implements IJob, ITracable, Runnable {
	private static Log jobLog = LogFactory.getLog("acw.job");

	/**
	 * Static, so all ClippingJob instances share one flag; clearing it in execute's finally block
	 * means a failed run does not block later runs.
	 */
	private static volatile boolean runningStatus = false;
	/**
	 * Shared stopwatch, started in execute but stopped in processItems only when there are feeds.
	 */
	private static StopWatch15 sw = new StopWatch15();

	@Resource(name = "webkitJobService")
	private IWebkitJobService webkitJobService;

	/**
	 * for job recoding
	 * <p>
	 * concat getClass().getSimpleName()
	 */
	public String getJobName() {
		return getClass().getSimpleName();
	}

	/**
	 * CJ prefix plus the current time to the second, so two calls within the same second return
	 * the same value.
	 */
	public String getBatchNo() {
		return "CJ" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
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

	/**
	 * The popped list may be null; the log reports that case as 0 items.
	 */
	public List<FeedInfo> getFeedsNeedCheck() {
		String jobName = getJobName();

		// get all latest items queued for manual clipping
		List<FeedInfo> items = ManualJobData.popClippingItems();

		if (jobLog.isInfoEnabled()) {
			jobLog.info(":::[" + jobName + ".getFeedsNeedCheck()]" + "items->" + (items != null ? items.size() : 0));
		}

		return items;
	}

	/**
	 * Null or empty input only logs and returns. A batch whose service call throws is logged, its
	 * feeds are not counted, and the loop moves on to the next span.
	 */
	public void processItems(List<FeedInfo> feedInfos) throws ServiceException {
		if (feedInfos == null || feedInfos.size() == 0) {
			jobLog.info(":::[" + getJobName() + ".processItems]" + "feeds->0");
			return;
		}

		jobLog.info(":::[" + getJobName() + ".processItems]" + "feedInfos.size->"
				+ (feedInfos != null ? feedInfos.size() : 0));

		int processedCount = 0;
		int totalCount = 0;
		// A batch size of zero makes split throw ArithmeticException, which execute catches and
		// logs.
		int batchSize = ConfigProperties.getMonitorJobBatchSize();

		if (feedInfos != null && feedInfos.size() > 0) {
			totalCount = feedInfos.size();

			List<SpanInfo> spans = split(totalCount, batchSize);

			for (SpanInfo si : spans) {
				try {
					processedCount += webkitJobService.processClipping(feedInfos.subList(si.getFrom(), si.getTo()));
				} catch (Exception ex) {
					jobLog.error(">>>" + "[" + getJobName() + ".processItems]," + "msg->"
							+ ex.getMessage() + "<<<", ex);
				}
				// wait between batches, interval is configurable (default 30 seconds)
				try {
					// The interval is in seconds. The sleep also runs after the last batch, so n
					// batches take at least n times the interval. An interrupt restores the
					// interrupt status and stops the remaining batches.
					Thread.sleep(ConfigProperties.getInstance().getInt(
							"jobserver.monitor.liveclipping.sendRequest.interval", 30) * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

			sw.stop();
			long elapsedTime = sw.getElapsedMs();

			if (jobLog.isInfoEnabled()) {
				jobLog.info(">>>" + "[" + getJobName() + "]" + "job finished,"
						+ " total->" + totalCount + "," + "processed:" + processedCount + "," + "batchSize:"
						+ batchSize + "," + "took->" + elapsedTime + " ms"
						+ "<<<");
			}
		}
	}

	/**
	 * Cuts totalCount items into consecutive spans of at most spanSize. For 7 items and size 3,
	 * modValue is 1, so blockCount rises from 2 to 3. The last end is clamped to 6 and then
	 * incremented, which gives [0,3), [3,6) and [6,7). Zero items yield no spans.
	 */
	private List<SpanInfo> split(int totalCount, int spanSize) {
		int modValue = totalCount % spanSize;
		int blockCount = totalCount / spanSize;

		if (modValue != 0) {
			blockCount++;
		}
		List<SpanInfo> spans = new ArrayList<SpanInfo>();

		for (int i = 0; i < blockCount; ++i) {
			int lastIndex = (i + 1) * spanSize - 1;

			if (lastIndex > (totalCount - 1)) {
				lastIndex = totalCount - 1;
			}

			SpanInfo si = new SpanInfo(i * spanSize, lastIndex + 1);
			spans.add(si);
		}

		return spans;
	}

	/**
	 * from is inclusive and to is exclusive, matching List.subList.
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

	public void execute() {
		String jobName = getJobName();

		// While another run holds the flag, this call only logs and returns, leaving the queue
		// untouched.
		if (!continueProcessing()) {
			jobLog.info("===========================================" + "another " + jobName
					+ " is running ,return" + "====================" + "<<<");
			jobLog.info(">>>" + "[" + jobName + "]" + "=======================" + "another "
					+ jobName + " is running ,return" + "====================" + "<<<");
			jobLog.info("===========================================" + "another " + jobName
					+ " is running ,return" + "====================" + "<<<");
			return;
		}

		setExclusiveFlag();
		sw.start();

		try {
			if (jobLog.isInfoEnabled()) {
				jobLog.info(">>>" + "[" + jobName + "]updating latest feedItems" + "<<<");
			}
			List<FeedInfo> feedInfos = null;
			int checkedFeedCount = 0;

			// Exceptions from fetching or processing are logged here, so checkedFeedCount keeps
			// the value it reached and the finally block still clears the flag.
			try {
				feedInfos = getFeedsNeedCheck();
				checkedFeedCount = (feedInfos != null) ? feedInfos.size() : 0;
				processItems(feedInfos);
			} catch (Exception ex) {
				jobLog.error(">>>" + "[" + jobName + "]," + "msg->" + ex.getMessage()
						+ "<<<", ex);
			}

			jobLog.info(">>>" + "[" + jobName + "]," + "checkedFeedCount->" + checkedFeedCount);

			if (checkedFeedCount <= 0) {
				if (jobLog.isInfoEnabled()) {
					jobLog.info(">>>" + "[" + jobName + "]" + "no feeds - done");
				}
			}
		} finally {
			clearExclusiveFlag();
		}
	}

	/**
	 * Lets the job be handed to a thread or executor; it simply calls execute.
	 */
	@Override
	public void run() {
		this.execute();
	}
}
