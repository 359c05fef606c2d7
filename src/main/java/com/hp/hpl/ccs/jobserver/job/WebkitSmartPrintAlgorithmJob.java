/*
 * Takes the pending feed items that WebkitSmartPrintAlgorithmJobData holds and sends them as one
 * batch to the webkit job service under the smart-print algorithm type. A static volatile flag
 * makes a run return at once while another run holds it, and a finally block always clears it.
 * Exceptions are logged and printed, never rethrown. After either branch, the result of
 * collectionMetrics goes to TaskMetricsManager.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.WebkitSmartPrintAlgorithmJobData;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.jobserver.stat.TaskMetric;
import com.hp.hpl.ccs.jobserver.stat.TaskMetricsManager;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.CollectionHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 智能打印算法
 *
 */
public class WebkitSmartPrintAlgorithmJob implements IJob, ITracable {

	private static Log smaLog = LogFactory.getLog("acw.sma");

	/**
	 * Shared by all instances through the static field, and visible across threads through
	 * volatile.
	 */
	private static volatile boolean runningStatus = false;

	private static StopWatch15 sw = new StopWatch15();

	@Resource(name = "webkitJobService")
	private IWebkitJobService webkitJobService;

	/*
	 * 获取任务名称
	 */
	public String getJobName() {
		return this.getClass().getSimpleName();
	}

	public String getBatchNo() {
		// The batch id is "WSMA" plus the current time as yyyyMMdd-HHmmss, so it repeats within
		// one second.
		return "WSMA" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
	}

	/**
	 * 是否可以继续处理
	 */
	public boolean continueProcessing() {
		return !runningStatus;
	}

	/**
	 * 加互斥锁
	 */
	public void setExclusiveFlag() {
		runningStatus = true;
	}

	/**
	 * 清除互斥锁
	 * */
	public void clearExclusiveFlag() {
		runningStatus = false;
	}

	/*
	 * 执行任务 (non-Javadoc)
	 */
	public void execute() {

		String jobName = this.getJobName();

		if (!this.continueProcessing()) {

			if (smaLog.isInfoEnabled()) {
				smaLog.info(">>>[" + jobName + "]another instance is running ,return<<<");
			}
			return;
		}

		// Started before the flag is set, and stopped only after a non-empty send.
		sw.start();
		this.setExclusiveFlag();

		if (smaLog.isInfoEnabled()) {

			smaLog.info(">>>[" + jobName + "]getting job data from ResultCheckerJob, will call smart print algorithm<<<");
		}

		try {

			List<FeedItem> feedItems = WebkitSmartPrintAlgorithmJobData.getJobs();

			// Null or empty input skips the send and logs a zero count instead.
			if ((feedItems != null) && (feedItems.size() > 0)) {

				if (com.hp.hpl.ccs.helper.ConfigProperties.isTrackMode) {

					smaLog.info(":::[" + jobName + "]feedItemIds->"
							+ CollectionHelper.toPropertyList(feedItems, "id", true) + " are sending to webkit server.");
				}
				// A new batch number is made for each send, and the smart-print type selects the
				// algorithm for this batch.
				this.webkitJobService.sendJobs(feedItems, this.getBatchNo(), CoreConsts.ALGORITHM_TYPE.SMARTPRINT
						.v());

				sw.stop();
				if (smaLog.isInfoEnabled()) {

					smaLog.info(">>>[" + jobName + "]job finished,tasks:" + feedItems.size() + ",tooks->"
							+ sw.getElapsedMsS() + "<<<");
				}

			} else {

				// Logged without checking isInfoEnabled.
				smaLog.info(">>>[" + jobName + "]Job finished,tasks: " + 0 + " <<<");

			}
			List<TaskMetric> taskMetrics = this.collectionMetrics(feedItems);
			TaskMetricsManager.addMetrics(taskMetrics);
		} catch (Exception e) {

			smaLog.error(">>>[" + jobName + "] crashed!,msg->" + e.getMessage() + "<<<", e);
			e.printStackTrace();

		} finally {
			// Always runs, so an exception cannot leave later runs locked out.
			this.clearExclusiveFlag();
		}

	}

	@SuppressWarnings("unchecked")
    private List<TaskMetric> collectionMetrics(List<FeedItem> tasks) {

		List<TaskMetric> ret = new ArrayList<TaskMetric>();
		if (tasks == null) {
			return ret;
		}

	
		@SuppressWarnings("unused")
        long now = System.currentTimeMillis();


		return ret;

	}

}
