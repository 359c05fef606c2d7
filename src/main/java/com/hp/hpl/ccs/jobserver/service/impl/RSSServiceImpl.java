/*
 * Fetches feeds for a list of URLs in parallel. The URLs are split into contiguous groups, each
 * group is parsed by one FeedParserThread, and the pool has one thread per group. All threads add
 * their results to a shared Vector, whose synchronized methods allow concurrent adds. The caller
 * blocks, polling once a second, until every group task has completed, then shuts the pool down
 * and returns the Vector.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.service.IRSSService;
import com.hp.hpl.ccs.jobserver.util.SyndFeedEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClassName: RSSServiceImpl<br>
 * Function: RSS Service Implements.
 */
public class RSSServiceImpl implements IRSSService {

	protected static Log jobLog = LogFactory.getLog("acw.job");

	/**
	 * how many threads
	 */
	public static final int DEFAULT_THREAD_COUNT = 50;
	
	@Override
	public Collection<SyndFeedEx> findSyndFeedMap(List<String> feedURLs, int threadCount)
			throws ServiceException {
		// Null or empty input returns null rather than an empty collection.
		if(feedURLs == null || feedURLs.size() == 0){
			return null;
		}else{
			Vector<SyndFeedEx> syndFeedMap = new Vector<SyndFeedEx>(0);
			int _threadCount = threadCount;
			// A non-positive thread count means one thread per URL, capped at 50.
			if(_threadCount <= 0){
				_threadCount = feedURLs.size() > DEFAULT_THREAD_COUNT ? DEFAULT_THREAD_COUNT : feedURLs.size();
			}
			
			// The division is done in double, so ceil rounds up. For example, 120 URLs over 50
			// threads gives itemSize 3 and 40 groups.
			int itemSize = (int) Math.ceil((double) feedURLs.size() / _threadCount);
			if(itemSize <= 0){
				itemSize = 1;
			}
			List<List<String>> groupList = new ArrayList<List<String>>();
			List<String> urlPart = null;
			// A new group starts every itemSize URLs, so only the last group may be short: 7 URLs
			// with 3 threads give itemSize 3 and groups of 3, 3 and 1.
			for (int i=0; i<feedURLs.size(); i++) {
				if(i % itemSize == 0){
					urlPart = new ArrayList<String>();
					groupList.add(urlPart);
				}
				urlPart.add(feedURLs.get(i));
			}
			
			if(jobLog.isInfoEnabled()){
				jobLog.info(":::[findSyndFeedMap]groupList->" + groupList.size());
			}
			
			if(groupList != null && groupList.size() > 0){
				// execute tasks
				int taskSize = groupList.size();
				// Core and maximum size both equal the group count, so every group gets its own
				// thread at once.
				ThreadPoolExecutor executor = new ThreadPoolExecutor(
						taskSize, taskSize, 20000, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>(1000));
				if(jobLog.isDebugEnabled()){
					jobLog.debug(":::[findSyndFeedMap]Processing, feedURLs->" + feedURLs.size() + ",Threads->" + groupList.size());
				}
					
				try {
					for (List<String> list : groupList) {
						executor.execute(new FeedParserThread(list, syndFeedMap));						
					}
					// This waits until the completed count reaches the number of groups. An
					// interrupt becomes a ServiceException, and the finally block still shuts the
					// pool down.
					while(executor.getCompletedTaskCount() != taskSize){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							throw new ServiceException(e.getMessage(), e);
						}
					}
										
				} finally {
					jobLog.info(":::[findSyndFeedMap]finally trigger");
					if(executor != null){
						executor.shutdownNow();
					}
				}
				jobLog.info(":::[findSyndFeedMap]ThreadPoolExecutor: done");	
			}else{
				jobLog.info(":::[findSyndFeedMap]groupList: 0" 
						+ ",feedUrls->" + feedURLs.size() 
						+ ",threadCount->" + _threadCount);
			}
			return syndFeedMap;
		}
	}

	@Override
	public Collection<SyndFeedEx> findSyndFeedMap(List<String> feedUrls)
			throws ServiceException {
		// Uses the configured thread count, which gets the same defaulting when it is not
		// positive.
		return this.findSyndFeedMap(feedUrls, ConfigProperties.rssThreadCount);
	}

}
