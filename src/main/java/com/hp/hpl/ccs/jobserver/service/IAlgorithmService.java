package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTask;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;

import java.util.Collection;
import java.util.List;

public interface IAlgorithmService {
	/**
	 * Send jobs to algorithm server
	 * @param apikey 
	 * @param algorithmTasks
	 * @throws ServiceException
	 */
	void sendJobs(String apikey, List<AlgorithmTask> algorithmTasks) throws ServiceException;
	
	/**
	 * Same as the two-argument sendJobs, but the caller passes an explicit priority.
	 */
	void sendJobs(String apikey, List<AlgorithmTask> algorithmTasks, int priority) throws ServiceException;

	List<AlgorithmTaskResponse> queryForFinishedTasks(String apikey) throws ServiceException;
	
	/**
	 * A separate query from queryForFinishedTasks, though both return task responses for one
	 * apikey.
	 */
	List<AlgorithmTaskResponse> queryForMFinishedTasks(String apikey) throws ServiceException;
	
	/**
	 * Task ids come as a Collection, so callers may pass either a set or a list.
	 */
	void removeMProcessedTasks(String apikey, Collection<Long> taskIds) throws ServiceException;
}
