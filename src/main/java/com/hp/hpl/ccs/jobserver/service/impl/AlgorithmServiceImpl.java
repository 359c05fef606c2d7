/*
 * Talks to a remote algorithm server over HTTP. Tasks are posted in batches, lists of finished and
 * M-processed tasks are fetched and parsed from JSON, and M-processed tasks are removed by
 * resource id. Each endpoint URL is built by appending one of the path constants to the configured
 * server base URL. sendJobs cuts the task list into chunks and hands each chunk to sendOneJob,
 * which encodes and posts it. Every failure reaches the caller as a ServiceException.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.Base64;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.service.IAlgorithmService;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTask;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskBatch;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.ccs.jobserver.vo.ProcessedALTask;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

public class AlgorithmServiceImpl implements IAlgorithmService {
	private static Log jobLog = LogFactory.getLog("acw.job");
	private static Log log = LogFactory.getLog(AlgorithmServiceImpl.class);

	/**
	 * Relative endpoint paths. getAlgorithmUrl joins the base URL and the path with plain string
	 * concatenation and adds no separator, so any slash between them has to come from the
	 * configured base value.
	 */
	public static final String ADD_TASKS = "extraction/mainContent/addTasks";

	public static final String QUERY_FINISHED_TASKS = "extraction/mainContent/queryFinishedTasks";

	public static final String QUERY_MPROCESSED_TASKS = "extraction/mainContent/queryMProcessedTasks";

	public static final String REMOVE_MPROCESS_TASKS = "extraction/mainContent/removeMProcessedTasks";

	@Resource(name = "feedItemService")
	private IFeedItemService feedItemService;

	@Override
	public void sendJobs(String clientId, List<AlgorithmTask> tasks) throws ServiceException {
		// Uses the configured alServerMaxSize as the chunk size.
		sendJobs(clientId, tasks, ConfigProperties.alServerMaxSize);
	}

	@Override
	public void sendJobs(String clientId, List<AlgorithmTask> tasks, int maxSize) throws ServiceException {
		// A zero step would make the loop below never advance (i += 0), so non-positive sizes are
		// rejected before anything is sent.
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize->" + maxSize + " should be larger than 0!");
		}
		try {
			// Chunks are posted in order: 5 tasks with maxSize 2 give subList(0,2), (2,4) and
			// (4,5), and Math.min clips the last end to the list size. An empty list makes no
			// request. If one chunk fails, the earlier chunks have already been sent and the later
			// ones are not.
			for (int i = 0; i < tasks.size(); i += maxSize) {
				sendOneJob(clientId, tasks.subList(i, Math.min(i + maxSize, tasks.size())));
			}
		} catch (JSONException e) {
			throw new ServiceException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * send One Job
	 * 
	 * @param tasks
	 * @throws IOException
	 */
	protected void sendOneJob(String clientId, List<AlgorithmTask> tasks) throws JSONException, IOException {
		// sendJobs never passes an empty chunk, but this method is protected and can be called
		// directly.
		if (tasks == null || tasks.size() == 0) {
			jobLog.info(":::[sendOneJob] no tasks to send, return");
			return;
		}
		AlgorithmTaskBatch algorithmTaskBatch = new AlgorithmTaskBatch();
		algorithmTaskBatch.setTasks(tasks);
		// When monitoring is on, one Start event is logged per task before the post.
		if (MonitorUtility.IS_MONITOR_ENABLE) {
			for (AlgorithmTask task : tasks) {
				MonitorUtility.sendLogContent(null, null, null, task.getResourceId(), "AC Algorithm", "Start",
						"Send FeedItem's URL to AC Algorithm Server");
			}

		}
		String jsonStr = JsonHelper.toJsonString(algorithmTaskBatch, AlgorithmTaskBatch.class, null);

		Map parameters = new HashMap();
		// The batch JSON is turned into UTF-8 bytes, then
		// Base64-encoded into the jsonTasks form field.
		parameters.put("jsonTasks", Base64.encode(jsonStr.getBytes("UTF-8")));
		parameters.put("clientId", clientId);

		// As the named variables in removeMProcessedTasks show, the last two arguments are the
		// connect timeout (2 s) and the socket timeout (30 s).
		WebServiceHelper.postJsonRequest(getAlgorithmUrl(ADD_TASKS), parameters, 2000, 30 * 1000);
		jobLog.info(":::[sendOneJob]tasks:" + tasks.size() + " were sent to algorithm");
	}

	@Override
	public List<AlgorithmTaskResponse> queryForFinishedTasks(String clientId) throws ServiceException {
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("clientId", clientId);
			String jsonStr = WebServiceHelper.getJsonResponse(getAlgorithmUrl(QUERY_FINISHED_TASKS), parameters, 2000,
					30 * 1000);
			jobLog.info(":::[queryForFinishedTasks]returns:" + jsonStr);

			Map<String, Class> propertiesMap = new HashMap<String, Class>();
			// Tells JsonHelper to build the "tasks" list elements as AlgorithmTaskResponse.
			propertiesMap.put("tasks", AlgorithmTaskResponse.class);
			ProcessedALTask task = (ProcessedALTask) JsonHelper.toBean(jsonStr, ProcessedALTask.class, propertiesMap);
			// A null parse result returns null rather than an empty list, so callers must check
			// for null.
			if (task == null) {
				return null;
			}
			return task.getTasks();
		} catch (Exception e) {
			jobLog.error(":::[queryForFinishedTasks]msg->" + e.getMessage(), e);
			throw new ServiceException(e.getMessage(), e);
		}
	}

	@Override
	public List<AlgorithmTaskResponse> queryForMFinishedTasks(String clientId) throws ServiceException {
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("clientId", clientId);
			String jsonStr = WebServiceHelper.getJsonResponse(getAlgorithmUrl(QUERY_MPROCESSED_TASKS), parameters,
					2000, 30 * 1000);
			jobLog.info(":::[queryForMFinishedTasks]returns:" + jsonStr);

			Map<String, Class> propertiesMap = new HashMap<String, Class>();
			propertiesMap.put("tasks", AlgorithmTaskResponse.class);
			ProcessedALTask task = (ProcessedALTask) JsonHelper.toBean(jsonStr, ProcessedALTask.class, propertiesMap);
			if (task == null) {
				return null;
			}
			return task.getTasks();
		} catch (Exception e) {
			jobLog.error(":::[queryForFinishedTasks]msg->" + e.getMessage(), e);
			throw new ServiceException(e.getMessage(), e);
		}
	}

	@Override
	public void removeMProcessedTasks(String clientId, Collection<Long> resourceIds) throws ServiceException {
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			// Ids are sent as one comma-separated string: [3, 7, 9] becomes "3,7,9". A null or
			// empty collection sends "".
			parameters.put("resourceStr", join(resourceIds, ","));
			parameters.put("clientId", clientId);
			int connectTimeout = 2000;
			// The socket timeout here is 10 s, shorter than the 30 s used by the other calls.
			int socketTimeout = 10 * 1000;
			WebServiceHelper.postJsonRequest(getAlgorithmUrl(REMOVE_MPROCESS_TASKS), parameters, connectTimeout,
					socketTimeout);
		} catch (Exception e) {
			jobLog.error(":::[removeMProcessedTasks]msg->" + e.getMessage(), e);
			throw new ServiceException(e.getMessage(), e);
		}
	}

	private String join(Collection<Long> values, String delimiter) {
		// Null or empty input returns "" without calling StringHelper.
		if (values == null || values.size() <= 0) {
			return "";
		}
		return StringHelper.join(values, 0, values.size(), delimiter, null, null).toString();
	}

	private static String getAlgorithmUrl(String subUrl) {
		return ConfigProperties.alServerURL + subUrl;
	}

}
