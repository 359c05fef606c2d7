/*
 * Loads every valid web-page feed from feedService and hands the list to the webkit job service's
 * updateFeedInfos. The job name, batch prefix and exclusive flag are overridden with this class's
 * own static flag. getFeedItemsNeedProcess never adds anything to needProcessedItems, so the
 * caller's list stays as it was passed in.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebPageMonitorJob extends AbstractWebkitJob {

	protected static Log jobLog = LogFactory.getLog("acw.job");
	/**
	 * A static flag shared by all instances of this class. continueProcessing returns false while
	 * it is set.
	 */
	private static volatile boolean runningStatus = false;

	@Resource(name = "feedService")
	private IFeedService feedService;
	@Resource(name = "webkitJobService")
	private IWebkitJobService webkitJobService;

	@Override
	public String getJobName() {
	    return getClass().getSimpleName();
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
		return feedService.findAllValidFeeds(CommonConsts.SOURCE_TYPE.WEB_PAGE.v(), null);
	}

	@Override
	public String getBatchNo() {
		// The timestamp follows "WEBPAGE" directly, with no separator.
		return "WEBPAGE"
				+ DateHelper.toString(System.currentTimeMillis(),
						"yyyyMMdd-HHmmss");
	}

	@Override
	public void getFeedItemsNeedProcess(List<FeedInfo> contentProfileItems,
			List<FeedItem> needProcessedItems) throws ServiceException {
		// Null or empty input is logged and returns at once, before updateFeedInfos is called.
		if(contentProfileItems == null || contentProfileItems.size() == 0) {
			jobLog.info(":::[" + getJobName() + ".getFeedItemsNeedProcess]feeds->0");
			
			return;
		}
		
		jobLog.info(":::[" + getJobName() + ".getFeedItemsNeedProcess]contentProfileItems.size->"
				+ (contentProfileItems != null ? contentProfileItems.size() : 0));
		
		if (contentProfileItems != null && contentProfileItems.size() > 0) {
			// updateFeedInfos stores the clippings itself and returns null, so nothing is left to send.
			webkitJobService.updateFeedInfos(contentProfileItems);
		}
	}
}
