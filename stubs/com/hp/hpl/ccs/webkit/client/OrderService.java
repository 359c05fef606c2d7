package com.hp.hpl.ccs.webkit.client;

import com.hp.hpl.ccs.webkit.client.request.SendTaskRequest;
import com.hp.hpl.ccs.webkit.client.response.QueryFinishedTasksResult;

/**
 * Stand-in for the client of the webkit page-rendering service (not rebuilt). It talks to the
 * rendering part of the stand-in program (standin.StandInServer, path /webkit/). Failures are
 * thrown as unchecked exceptions.
 */
public interface OrderService {

	/** Base URL of the service, e.g. http://127.0.0.1:8090/webkit/ */
	void setServiceUrl(String serviceUrl);

	/** Sends one task and returns the id the service gave it. */
	String sendTask(SendTaskRequest request);

	/**
	 * Lists at most maxCount finished tasks of this client. A task handed out is not handed out
	 * again for leaseSeconds unless it is deleted first.
	 */
	QueryFinishedTasksResult queryFinishedTasks(int maxCount, int leaseSeconds);

	void deleteFinishedTasks(String taskId);
}
