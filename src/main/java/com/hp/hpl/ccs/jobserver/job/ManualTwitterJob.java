/*
 * Takes manually queued Twitter feeds and turns the ones with a valid Twitter id into feed items
 * for the webkit job to process. getFeedInfosNeedCheck pulls the pending feeds from
 * ManualJobData.popTwitter. getFeedItemsNeedProcess wraps each feed in a TwitterFeed, filters the
 * wrapped feeds, and passes both lists to the webkit job service. A static volatile flag, shared
 * by every instance of this class, tells continueProcessing whether a run is already in progress.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.jobserver.util.TwitterFeed;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.DateHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualTwitterJob extends AbstractWebkitJob {

	private static Log jobLog = LogFactory
			.getLog("acw.job");
	/**
	 * Static, so all instances see one flag. setExclusiveFlag sets it and clearExclusiveFlag
	 * resets it, and continueProcessing reports its negation.
	 */
	private static volatile boolean runningStatus = false;

	@Override
	public String getJobName() {
	    return getClass().getSimpleName();
	}

	@Resource(name = "webkitJobService")
	private IWebkitJobService webkitJobService;

	@Override
	public String getBatchNo() {
		// The timestamp follows the prefix directly, with no separator, in the form
		// year-month-day, hyphen, hour-minute-second.
		return "TWITTER-MANUAL"
				+ DateHelper.toString(System.currentTimeMillis(),
						"yyyyMMdd-HHmmss");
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

	@Override
	public List<FeedInfo> getFeedInfosNeedCheck() {
		String jobName = getJobName();
		List<FeedInfo> feeds = ManualJobData.popTwitter();
		// The null check must come first, because feeds.size() would throw on a null result.
		if (feeds != null && feeds.size() > 0) {
			if (jobLog.isInfoEnabled())
				jobLog.info(":::[" + jobName
						+ ".getFeedItemsNeedCheck()]customFeedMap.size->"
						+ feeds.size() + ",feedIds->"
						+ (feeds != null ? feeds.size() : 0));
			return feeds;
		} else {
			if (jobLog.isInfoEnabled())
				jobLog.info(":::[" + jobName
						+ ".getFeedItemsNeedCheck()]customFeedMap.size-> 0 ");
			// Both a null list and an empty list become null, so callers must handle null rather
			// than an empty list.
			return null;
		}
	}

	@Override
	public void getFeedItemsNeedProcess(List<FeedInfo> feeds,
			List<FeedItem> needProcessedItems) throws ServiceException {
		List<TwitterFeed> availableFeeds = getAvailableFeedMap(feeds);
		jobLog.info(":::[" + getJobName() + ".getFeedItemsNeedProcess()]"
				+ "availableFeeds.size->"
				+ (availableFeeds != null ? availableFeeds.size() : 0));
		if (availableFeeds != null && availableFeeds.size() > 0) {
			// The service returns an array of lists. Only the list at index 0 is appended to the
			// caller's needProcessedItems.
			List<FeedItem>[] feedItemsArray = webkitJobService
					.processChangedFeedItems(feeds, availableFeeds);
			jobLog.info(":::[" + getJobName() + ".getFeedItemsNeedProcess()]"
					+ "feedItemsArray[0].size->" + feedItemsArray[0].size());
			needProcessedItems.addAll(feedItemsArray[0]);
		}
	}

	/**
	 * Wraps each feed in a TwitterFeed and keeps those with a valid Twitter id.
	 */
	private List<TwitterFeed> getAvailableFeedMap(List<FeedInfo> feedInfos)
			throws ServiceException {
		List<TwitterFeed> availableFeeds = new ArrayList<TwitterFeed>();
		TwitterFeed twitterFeed = null;

		for (FeedInfo feedInfo : feedInfos) {
			twitterFeed = new TwitterFeed(feedInfo);
			jobLog.info(":::[" + getJobName()
					+ ".getAvailableFeedMap]TwitterFeed->" + twitterFeed);
			// Feeds without a valid Twitter id are dropped here and only show up in the log line
			// above.
			if (twitterFeed.isValidTwitterId()) {
				availableFeeds.add(twitterFeed);
			}
		}
		jobLog.info(":::[" + getJobName()
				+ ".getAvailableFeedMap]valid TwitterFeed->"
				+ availableFeeds.size());

		return availableFeeds;
	}
}
