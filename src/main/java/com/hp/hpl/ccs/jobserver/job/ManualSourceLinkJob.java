/*
 * Supplies the manual source-link work to the inherited webkit job flow. getFeedInfosNeedCheck
 * turns feed ids from ManualJobData into FeedInfo records through feedService.
 * getFeedItemsNeedProcess sends those feeds to webkitJobService and collects the first list of
 * items it returns. A static volatile flag, shared by every instance, backs continueProcessing,
 * setExclusiveFlag and clearExclusiveFlag.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualSourceLinkJob extends AbstractWebkitJob {

	/**
	 * The logger is looked up by the name acw.job, so its output goes to that category rather than
	 * one named after this class.
	 */
	private static Log jobLog = LogFactory.getLog("acw.job");

	private static volatile boolean runningStatus = false;

	public String getJobName() {
		return this.getClass().getSimpleName();
	}

	public String getBatchNo() {
		return "CF" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
	}

	public boolean continueProcessing() {
		return !ManualSourceLinkJob.runningStatus;
	}

	public void setExclusiveFlag() {
		ManualSourceLinkJob.runningStatus = true;
	}

	public void clearExclusiveFlag() {
		ManualSourceLinkJob.runningStatus = false;
	}

	@Resource(name = "feedService")
	private IFeedService feedService;

	@Resource(name = "webkitJobService")
	private IWebkitJobService webkitJobService;

	public List<FeedInfo> getFeedInfosNeedCheck() {
		String jobName = getJobName();

		List<Long> feedIds = ManualJobData.popSourceLinkFeeds();
		// A null or empty id list returns null without a lookup, so callers must handle null.
		if (feedIds != null && feedIds.size() > 0) {
			if (jobLog.isInfoEnabled()) {
				jobLog.info(">>>SourceLink>>>:::[" + jobName + ".getFeedItemsNeedCheck()]customFeedMap.size->" + feedIds.size() + ",feedIds->"
						+ (feedIds != null ? feedIds.size() : 0));
			}
			// Passes the ids together with the entity's simple class name and the property name
			// feedId to the lookup.
			return feedService.findByIds(feedIds, FeedInfo.class.getSimpleName(), "feedId");
		} else {
			if (jobLog.isInfoEnabled()) {
				jobLog.info(">>>SourceLink>>>:::[" + jobName + ".getFeedItemsNeedCheck()]customFeedMap.size->" + " 0 ");
			}
			return null;
		}

	}

	/**
	 * Results go into the caller's needProcessedItems list rather than a return value; nothing is
	 * added when feeds is null or empty.
	 */
	public void getFeedItemsNeedProcess(List<FeedInfo> feeds, List<FeedItem> needProcessedItems) throws ServiceException {
		jobLog.info(">>>SourceLink>>>:::[" + getJobName() + ".getFeedItemsNeedProcess()]feeds.size->" + (feeds != null ? feeds.size() : 0));

		if (feeds != null && feeds.size() > 0) {
			List<FeedItem>[] feedItemsArray = webkitJobService.processChangedFeedItems(feeds);

			jobLog.info(">>>SourceLink>>>:::[" + getJobName() + ".getFeedItemsNeedProcess()]feedItemsArray[0].size->" + feedItemsArray[0].size());

			// Only the first list in the returned array is used; any other element is ignored.
			needProcessedItems.addAll(feedItemsArray[0]);

		}
	}
}
