package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.util.SyndFeedEx;
import com.hp.hpl.ccs.jobserver.util.TwitterFeed;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTask;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;

import java.util.Collection;
import java.util.List;

/**
 * The process and update methods return List<FeedItem>[], a generic array, which Java cannot
 * create with new List<FeedItem>[n] without an unchecked cast.
 */
public interface IWebkitJobService {

	/**
	 * Find urls and return results like below:
	 * [0] = FeedItems find by urlHash
	 * [1] = Items create by url
	 * [2] = Items parse from RSS
	 * @param feedInfos
	 * @param syndFeedExs
	 * @return
	 * @throws ServiceException
	 */
	List<FeedItem>[] processChangedFeedItems(List<FeedInfo> feedInfos, Collection<SyndFeedEx> syndFeedExs)
			throws ServiceException;
	
	/**
	 * Returns the same indexed array of lists as the documented overload above.
	 */
	List<FeedItem>[] processChangedFeedItems(List<FeedInfo> feedInfos) throws ServiceException;
	
	List<FeedItem>[] processChangedFeedItems(List<FeedInfo> feedInfos, List<TwitterFeed> twitterFeedList)
			throws ServiceException;
	
	List<FeedItem>[] updateFeedInfos(List<FeedInfo> feedInfos) throws ServiceException;
	
	int sendJobs(List<FeedItem> feedItems, String batchNo, int algorithmType) throws ServiceException;
	
	/**
	 * Compared with the three-argument sendJobs, maxSize is inserted before batchNo.
	 */
	int sendJobs(List<FeedItem> feedItems, int maxSize, String batchNo, int algorithmType) throws ServiceException;

	List<AlgorithmTask> queryWebkitFinishedTasks(String clientId) throws ServiceException;

    /**
     * Returns an int like sendJobs, but takes FeedInfo objects rather than FeedItem objects.
     */
    int processClipping(List<FeedInfo> feedInfos);
}
