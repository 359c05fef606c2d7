package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTask;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;

import java.util.Collection;
import java.util.List;

public interface IAlgorithmService {
	/**
	 * Send jobs to algorithm server
	 * @param clientId 
	 * @param algorithmTasks
	 * @throws ServiceException
	 */
	void sendJobs(String clientId, List<AlgorithmTask> algorithmTasks) throws ServiceException;
	
	/**
	 * Same as the two-argument sendJobs, but the caller passes an explicit batch size.
	 */
	void sendJobs(String clientId, List<AlgorithmTask> algorithmTasks, int maxSize) throws ServiceException;

	List<AlgorithmTaskResponse> queryForFinishedTasks(String clientId) throws ServiceException;
	
	/**
	 * A separate query from queryForFinishedTasks, though both return task responses for one
	 * clientId.
	 */
	List<AlgorithmTaskResponse> queryForMFinishedTasks(String clientId) throws ServiceException;
	
	/**
	 * Task ids come as a Collection, so callers may pass either a set or a list.
	 */
	void removeMProcessedTasks(String clientId, Collection<Long> taskIds) throws ServiceException;
}
