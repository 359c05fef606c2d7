/*
 * Posts finished algorithm tasks as JSON to a test notification web service whose URL comes from
 * configuration, and does nothing when that URL is empty.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestVerifyClient {
	
	/**
	 * Read once when the class loads, so later configuration changes do not affect this value.
	 */
	private static final String TEST_SERVICE_URL = ConfigProperties.getInstance().getString("test.notify.webservice.url");
	
	public static void sendTestRequest(List<AlgorithmTaskResponse> tasks) {
		if (!StringHelper.isEmpty(TEST_SERVICE_URL)) {
			Map<String,String> parameters = new HashMap<String,String>();
			// The task list is wrapped as {tasks:[...]} text, with the key tasks unquoted, under
			// the single parameter finishedTasks.
			parameters.put("finishedTasks", "{tasks:"+JsonHelper.toJsonString(tasks)+"}");
			WebServiceHelper.postJsonRequest(TEST_SERVICE_URL, parameters, 1000, 10000);
		}
	}
	
	/**
	 * Wraps one task in a one-element list so both overloads send the same shape.
	 */
	public static void sendTestRequest(AlgorithmTaskResponse task) {
		List<AlgorithmTaskResponse> tasks = new ArrayList<AlgorithmTaskResponse>();
		tasks.add(task);
		sendTestRequest(tasks);
	}
}
