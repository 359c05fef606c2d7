package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.util.SyndFeedEx;

import java.util.Collection;
import java.util.List;

public interface IRSSService {
	
	/**
	 * This overload adds an int threadCount argument; the other overload takes only the string list.
	 */
	Collection<SyndFeedEx> findSyndFeedMap(List<String> feedUrls, int threadCount) throws ServiceException;
	
	Collection<SyndFeedEx> findSyndFeedMap(List<String> feedUrls) throws ServiceException;
}
