/*
 * Loads every valid live-clipping feed and passes the feeds to the webkit job service in
 * fixed-size slices, pausing a configured number of seconds after each slice. execute is the entry
 * point. It checks and sets a class-wide running flag, starts a class-wide stopwatch, and loads
 * the feeds through getFeedInfoNeedCheck. It then hands each index slice to
 * getFeedItemsNeedProcess and clears the flag in a finally block. The flag and stopwatch are
 * static, so every instance shares them, and a run started while another is in progress returns at
 * once.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LiveClipping job: hands the valid live-clipping feeds, batch by batch, to
 * the webkit job service.
 */
public class LiveClippingMonitorJob implements IJob, ITracable {

	protected static Log jobLog = LogFactory.getLog("acw.job");

	/**
	 * Static and volatile, so all instances and threads read the same value; it is true from
	 * setExclusiveFlag until clearExclusiveFlag.
	 */
	private static volatile boolean runningStatus = false;

	/**
	 * One stopwatch for all instances; execute starts it and stops it after the batch loop, so the
	 * logged time includes the pauses between batches.
	 */
	private static StopWatch15 sw = new StopWatch15();

	@Resource(name = "feedService")
	private IFeedService feedService;

	@Resource(name = "webkitJobService")
	private IWebkitJobService webkitJobService;

	@Override
	public String getJobName() {
		return this.getClass().getSimpleName();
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

	// Get the latest monitoring feeds
	public List<FeedInfo> getFeedInfoNeedCheck() {

		// An exception thrown here is caught in execute, and the run then goes on as if no feeds
		// were found.
		return feedService.findAllValidFeeds(
				CommonConsts.SOURCE_TYPE.LIVE_CLIPPING.v(), CommonConsts.COMMON_FLAG.YES.v());
	}

	@Override
	public String getBatchNo() {
		return "LIVECLIPPING"
				+ DateHelper.toString(System.currentTimeMillis(),
						"yyyyMMdd-HHmmss");
	}

	public void getFeedItemsNeedProcess(final List<FeedInfo> feedInfos,
			final List<FeedItem> needProcessedItems) throws ServiceException {
		// Null or empty input only logs and returns, so an empty slice never reaches the webkit
		// service.
		if (feedInfos == null || feedInfos.size() == 0) {
			jobLog.info(":::[" + this.getJobName() + ".getFeedItemsNeedProcess]feeds->"
					+ 0);
			return;
		}
		jobLog.info(":::[" + this.getJobName()
				+ ".getFeedItemsNeedProcess]contentProfileItems.size->"
				+ (feedInfos != null ? feedInfos.size() : 0));

		if (feedInfos != null && feedInfos.size() > 0) {
			// The argument is a subList view of the list built in execute, so it stays valid only
			// while that list is not structurally changed.
			this.webkitJobService.updateFeedInfos(feedInfos);

		}
	}

	@Override
	public void execute() {
		final String jobName = getJobName();
		if (!continueProcessing()) {
			jobLog.info(">>>[" + jobName + "]another " + jobName
					+ " is running ,return<<<");
			return;
		}
		// The flag is set only after the check above, and the finally block clears it even when a
		// step throws, so a failure does not lock out later runs.
		setExclusiveFlag();
		sw.start();
		try {
			if (jobLog.isInfoEnabled()) {
				jobLog.info(">>>[" + jobName + "]updating latest feedItems<<<");
			}
			List<FeedInfo> feeds = null;
			int checkedFeedCount = 0;
			try {
				feeds = this.getFeedInfoNeedCheck();
				checkedFeedCount = (feeds != null ? feeds.size() : 0);
			} catch (final Exception ex) {
				jobLog.error(
						">>>[" + jobName + "],msg->" + ex.getMessage() + "<<<",
						ex);
			}
			jobLog.info(">>>[" + jobName + "],checkedFeedCount->"
					+ checkedFeedCount);
			if (checkedFeedCount > 0) {
				int needProcessedItemCountTotal = 0;
				int sendCountTotal = 0;
				final int totalAmount = checkedFeedCount;
				if (jobLog.isDebugEnabled()) {
					jobLog.debug("total amount is " + totalAmount);
				}

				// Must be positive: a batch size of zero makes the division below throw
				// ArithmeticException, which leaves execute after the finally clears the flag.
				final int monitorJobBatchSize = ConfigProperties
						.getMonitorJobBatchSize();
				// Ceiling division: 25 feeds with a batch size of 10 give 2 full batches plus 1
				// for the remainder of 5, so 3 batches.
				int batchAmount = totalAmount / monitorJobBatchSize;
				final int modValue = totalAmount % monitorJobBatchSize;
				if (modValue != 0) {
					batchAmount++;
				}
				int i, startIndex, lastIndex;
				int needProcessedItemCount, sendCount;

				for (i = 0; i < batchAmount; i++) {
					startIndex = i * monitorJobBatchSize;
					// Starts inclusive, is clamped to the last feed, then is made exclusive for
					// subList. For the third batch of 25 feeds, 29 clamps to 24 and becomes 25,
					// giving subList(20, 25).
					lastIndex = (i + 1) * monitorJobBatchSize - 1;
					if (lastIndex > totalAmount - 1) {
						lastIndex = totalAmount - 1;
					}

					lastIndex += 1;

					final List<FeedItem> needProcessedFeedItems = new ArrayList<FeedItem>();
					try {
						this
								.getFeedItemsNeedProcess(feeds.subList(
										startIndex, lastIndex),
										needProcessedFeedItems);

					} catch (final Exception ex) {
						jobLog
								.error(
										">>>["
												+ jobName
												+ ".getFeedItemsNeedProcess],msg->"
												+ ex.getMessage() + "<<<", ex);
					}
					if (needProcessedFeedItems != null) {
						needProcessedItemCount = needProcessedFeedItems.size();
					} else {
						needProcessedItemCount = 0;
					}
					sendCount = 0;

					needProcessedItemCountTotal += needProcessedItemCount;
					sendCountTotal += sendCount;

					// Pause between batches
					try {
						// The interval is read again on each pass, in seconds, with 30 if unset.
						// The pause also follows the last batch.
						Thread
								.sleep(ConfigProperties
										.getInstance()
										.getInt(
												"jobserver.monitor.liveclipping.sendRequest.interval",
												30) * 1000);
					} catch (final InterruptedException ex) {
						// Restores the interrupt status for the caller and skips the remaining
						// batches; the summary below is still logged.
						Thread.currentThread().interrupt();
						break;
					}
				}
				sw.stop();
				final long elapsedTime = sw.getElapsedMs();
				if (jobLog.isInfoEnabled()) {
					jobLog.info(">>>[" + jobName + "]job finished,items->"
							+ needProcessedItemCountTotal + ",send->"
							+ sendCountTotal + ",took->" + elapsedTime
							+ " ms<<<");
				}
			} else {
				if (jobLog.isInfoEnabled()) {
					jobLog.info(">>>[" + jobName + "]no feeds - done");
				}
			}
		} finally {
			clearExclusiveFlag();
		}
	}

}
