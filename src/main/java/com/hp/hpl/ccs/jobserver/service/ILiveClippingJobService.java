/*
 * Declares two job senders: a feed item list with a job type returning an int, and one feed info
 * returning a boolean.
 */
package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;

import java.util.List;

public interface ILiveClippingJobService {
	
	int sendJobs(List<FeedItem> feedItems, String jobType) throws ServiceException;
	
	boolean sendOneJob(FeedInfo feedInfo) throws ServiceException;
}
