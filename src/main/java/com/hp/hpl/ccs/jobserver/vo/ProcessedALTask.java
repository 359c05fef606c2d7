package com.hp.hpl.ccs.jobserver.vo;

import java.util.List;

/**
 *
 * this object is designed for collect all results return from algorithm module when job-server send 
 * multi-AlgorithmTasks to algorithm once.
 * 
 */
public class ProcessedALTask {

	/**
	 * Package-private, so classes in this package can read or replace the list directly.
	 */
	List<AlgorithmTaskResponse> tasks;

	public List<AlgorithmTaskResponse> getTasks() {
		return tasks;
	}

	public void setTasks(List<AlgorithmTaskResponse> tasks) {
		this.tasks = tasks;
	}
	
	
}
