/*
 * Monitors a fixed set of feeds whose ids come from configuration, and inherits the rest of its
 * processing from ManualFeedJob. It overrides the job name, the batch prefix and the exclusive
 * flag. It also overrides the feed lookup, which parses the id list and loads the matching feeds
 * through feedService.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.service.IRSSService;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MonitorCustomFeedJob extends ManualFeedJob {
	private static Log jobLog = LogFactory.getLog("acw.manualJob");
	/**
	 * This class's own static flag, shared by its instances and read by the overridden
	 * continueProcessing.
	 */
	private static volatile boolean runningStatus = false;

	@Resource(name = "feedService")
	private IFeedService feedService;
	@Resource(name = "rssService")
	private IRSSService rssService;
	@Resource(name = "webkitJobService")
	private IWebkitJobService webkitJobService;

	@Override
	public String getJobName() {
	    return getClass().getSimpleName();
	}

	@Override
	public String getBatchNo() {
		return "YCF" + DateHelper.toString(System.currentTimeMillis(),"yyyyMMdd-HHmmss");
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
		// feed ids come from a comma-separated configuration property
		List<Long> feedIds = new ArrayList<Long>();
		String contentProfileItemIds = ConfigProperties.getInstance().getString("monitorCustomFeedJob.feedIdList");
		// If the property is null, the StringTokenizer constructor throws NullPointerException.
		// Empty items between consecutive commas are skipped.
		StringTokenizer st = new StringTokenizer(contentProfileItemIds, ",");
		while (st.hasMoreTokens()) {
			// Each token is trimmed before parsing, so "12, 34" gives ids 12 and 34. A token that
			// is not a number throws NumberFormatException and ends the lookup.
			long tmpId = Long.parseLong(st.nextToken().trim());
			feedIds.add(tmpId);
			jobLog.info(":::[" + getJobName() + "]getFeedInfosNeedCheck() - feedId->" + tmpId);
		}
		jobLog.info(":::[" + getJobName() + "]getFeedInfosNeedCheck()- feedIds.size->" + (feedIds != null ? feedIds.size() : 0));
		if (feedIds != null && feedIds.size() > 0) {
			return feedService.findByIds(feedIds);
		} else {
			// When no ids are configured, this returns null rather than an empty list.
			return null;
		}
	}
}
