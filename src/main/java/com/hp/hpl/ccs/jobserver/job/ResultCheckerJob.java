/*
 * Polls the algorithm server for finished tasks and applies their results. For each non-empty poll
 * it updates the feed items and, depending on configuration, deletes the tasks' JSON and
 * page-semantics files. It then refreshes Memcached, queues failed items for smart print, and
 * publishes the changed items and metrics. A static volatile flag prevents overlapping runs. The
 * static zeroCount and lastLog fields throttle the log line for empty polls across runs.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.MemcachedHelper;
import com.hp.hpl.ccs.jobserver.job.data.WebkitJobData;
import com.hp.hpl.ccs.jobserver.job.data.WebkitSmartPrintAlgorithmJobData;
import com.hp.hpl.ccs.jobserver.service.IAlgorithmService;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.jobserver.stat.TaskMetric;
import com.hp.hpl.ccs.jobserver.stat.TaskMetricsManager;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.StopWatch15;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResultCheckerJob implements IJob {
	
	private static Log jobLog = LogFactory.getLog("acw.job");
	private static StopWatch15 sw = new StopWatch15();
	private static volatile boolean runningStatus = false;
	/**
	 * Counts consecutive empty polls. It is reset by a non-empty poll and each time the empty-poll
	 * message branch runs.
	 */
	private static int zeroCount = 0;
	
	/**
	 * Holds the last empty-poll message that was logged, so an identical message is not written
	 * again.
	 */
	private static String lastLog = null;
	
	@Override
	public String getJobName() {
	    return getClass().getSimpleName();
	}

	@Resource(name = "algorithmService")
	private IAlgorithmService algorithmService;
	@Resource(name = "feedItemService")
	private IFeedItemService feedItemService;
	@Resource(name = "memcachedClient")
	private MemcachedClient memcachedClient;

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
	public void execute() {
		String jobName = getJobName();
		
		if (!continueProcessing()) {
			if(jobLog.isInfoEnabled())
				jobLog.info(">>>["+jobName+"]Another Instance is running ,return<<<");
			return;
		}

		// The stopwatch starts before the flag is set. On an empty poll it is stopped only in the
		// throttled logging branch.
		sw.start();
		setExclusiveFlag();

		try {
			String clientId = JobResource.getInstance().getClientId();

			// Query the Algorithm Server for Finished Tasks
			List<AlgorithmTaskResponse> tasks = algorithmService.queryForFinishedTasks(clientId);

			if (tasks == null || tasks.size() == 0) {
				// nothing finished: only log occasionally and update the metrics
				zeroCount++;
				// The branch runs on the 13th consecutive empty poll and then resets the counter,
				// so it runs once every 13 empty polls. The message is the same for the same
				// clientId, so lastLog keeps it to one line until a non-empty poll clears lastLog.
				if (zeroCount > 12) {
					zeroCount = 0;
					if (jobLog.isInfoEnabled()) {
						String msg = ":::["+jobName+"]clientId->" + clientId + ",finished Tasks (Algorithm server): " + 0 + " :::";
						
						if(!msg.equals(lastLog)) {
							jobLog.info(msg);
							lastLog = msg;
						}
					}
					sw.stop();
				}
				
				// With null or empty tasks, collectMetrics returns an empty list.
				List<TaskMetric> taskMetrics = collectMetrics(tasks);
				TaskMetricsManager.addMetrics(taskMetrics);
				return;
			} 
			
			// Clearing lastLog lets the next streak of empty polls log its message again.
			lastLog = null;
			zeroCount = 0;
			List<FeedItem> outputFailedFeedItems = new ArrayList<FeedItem>();
			// The service fills outputFailedFeedItems as an out parameter; those items are sent to
			// smart print below.
			List<FeedItem> feedItems = feedItemService.updateByAlgorithmTaskResponse(tasks, outputFailedFeedItems);
			// The files are removed only after the feed items have been updated from the task
			// responses.
			removeJsonNPageSemanticsFile(tasks, ConfigProperties.isRemoveJSON, ConfigProperties.isRemovePageSemantics);
			// update Memcached with the updated feed items
			MemcachedHelper.updateMemcached(memcachedClient, feedItems);
			// queue the failed items for smart print and push the changed items
			WebkitSmartPrintAlgorithmJobData.addJobs(outputFailedFeedItems);
			WebkitJobData.addChangedItems(feedItems);
			
			sw.stop();
			List<TaskMetric> taskMetrics = collectReturnedMetrics(feedItems);
			TaskMetricsManager.addMetrics(taskMetrics);
			if(jobLog.isInfoEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append(">>>[" + jobName + "]tasks->" + tasks.size()
						+ ",feedItems->" + feedItems.size() + ",tooks->")
						.append(sw.getElapsedMsS());
				jobLog.info(sb.toString());
			}
		} catch (ServiceException e) {
			jobLog.error(">>>["+jobName+"]msg->" + e.getMessage()+"<<<", e);
		} catch (InterruptedException e) {
			jobLog.error(">>>["+jobName+"]msg->" + e.getMessage()+"<<<", e);
		} finally {
			// Runs on every exit path, including the early return for empty polls and any runtime
			// exception that neither catch handles.
			clearExclusiveFlag();
		}
	}

	/**
	 * collect metrics after getting tasks from Algorithm Server
	 * 
	 * @param tasks
	 * @return
	 */
	private List<TaskMetric> collectMetrics(List<AlgorithmTaskResponse> tasks) {
		List<TaskMetric> ret = new ArrayList<TaskMetric>();
		if (tasks == null)
			return ret;

		// A single timestamp is taken for the whole loop, so every metric in one call has the same
		// time and a count of 1.
		long now = System.currentTimeMillis();
		TaskMetric metric;
		for (AlgorithmTaskResponse task : tasks) {
			metric = new TaskMetric(task.getBatchNo(), task.getResourceId(),
					TaskMetric.METRICS_TYPE.ALRESPONSE_JOB_START_EVENT.value(), now,
					1);
			ret.add(metric);
		}
		return ret;
	}

	private List<TaskMetric> collectReturnedMetrics(List<FeedItem> tasks) {
		List<TaskMetric> ret = new ArrayList<TaskMetric>();
		if (tasks == null)
			return ret;

		System.currentTimeMillis();
		return ret;
	}

	private void removeJsonNPageSemanticsFile(
			List<AlgorithmTaskResponse> tasks, boolean removeJson, boolean removePageSemantics) {
		String jobName = getJobName();
		String methodName = "removeJsonNPageSemanticsFile";
		
		// When both removal options are off, the method returns before touching any file.
		if(removeJson || removePageSemantics) {
		} else {
			return;
		}
		File jsonFile = null;
		File psFile = null;
		int missedJsonFiles = 0;
		int missedPaSeFiles = 0;
		Iterator<AlgorithmTaskResponse> taskIter = tasks.iterator();
		AlgorithmTaskResponse task;

		while (taskIter.hasNext()) {
			task = taskIter.next();
			// A per-task try block: an exception for one task, such as a null path passed to new
			// File, is logged and the loop moves on to the next task.
			try {
				jsonFile = new File(task.getJsonFilePath());
				psFile = new File(task.getPageSemanticsFilePath());

				// A missing file is counted and logged even when removal is off. An existing file
				// is deleted only if its flag is set, and a failed delete is logged but not
				// counted.
				if (!jsonFile.exists()) {
					missedJsonFiles++;
					jobLog.error(":::["+jobName+"."+methodName+"]Missed JsonFile->" + task.getJsonFilePath());
				} else if (removeJson) {
					//remove the json file
					if (!jsonFile.delete()) {
						jobLog.error(":::["+jobName+"."+methodName+"]delete failed for json file->"
										+ jsonFile.getAbsolutePath());
					}
				}

				if (!psFile.exists()) {
					missedPaSeFiles++;
					jobLog.error(":::["+jobName+"."+methodName+"]Missed PaSeFile->"
							+ task.getPageSemanticsFilePath());
				} else if(removePageSemantics) {
					if(!psFile.delete()) {
						jobLog.error(":::["+jobName+"."+methodName+"]deleting ps->"
								+ psFile.getAbsolutePath() + "-Failed");
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				jobLog.error(":::["+jobName+"."+methodName+"]msg->" + e.getMessage(), e);
			}
		}
		
		if(jobLog.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append(">>>["+jobName+"."+methodName+"]missedJsonFiles->"
					+ missedJsonFiles + ",missedPaSeFiles->" + missedPaSeFiles + "<<<");
			jobLog.info(sb.toString());
		}
	}
}
