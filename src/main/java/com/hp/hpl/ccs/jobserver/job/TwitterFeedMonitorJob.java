/*
 * Runs the Twitter processing inherited from ManualTwitterJob. Its feeds come from feedService's
 * valid Twitter-type feeds instead of the manual queue. It overrides the exclusive-flag methods
 * with its own static flag, so it is tracked apart from ManualTwitterJob's flag.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TwitterFeedMonitorJob extends ManualTwitterJob {

	protected static Log jobLog = LogFactory.getLog("acw.job");
	/**
	 * The overridden continueProcessing, setExclusiveFlag and clearExclusiveFlag read and write
	 * this field, not the parent's private flag.
	 */
	private static volatile boolean runningStatus = false;

	@Resource(name = "feedService")
	private IFeedService feedService;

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
		// The feeds are selected by source type, with null passed as the second filter argument.
		return feedService.findAllValidFeeds(CommonConsts.SOURCE_TYPE.TWITTER_ID.v(), null);
	}

	@Override
	public String getBatchNo() {
		return "TWITTER_MONITOR" + DateHelper.toString(System.currentTimeMillis(),"yyyyMMdd-HHmmss");
	}
}
