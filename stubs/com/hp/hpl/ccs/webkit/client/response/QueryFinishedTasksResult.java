package com.hp.hpl.ccs.webkit.client.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the finished-task list of the webkit client (not rebuilt).
 */
public class QueryFinishedTasksResult {

	private List<Task> results = new ArrayList<Task>();

	public List<Task> getResults() {
		return results;
	}

	public void setResults(List<Task> results) {
		this.results = results;
	}
}
