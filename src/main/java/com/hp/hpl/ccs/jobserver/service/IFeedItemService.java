/*
 * Declares the feed item service, a CRUDService over FeedItem that adds bulk save, updates from
 * algorithm or SmartPrint responses, lookups by id or url hash, per-item field updates such as PDF
 * and zip URLs, counts and data, review-article queries, monitoring queries over feed ids and a
 * time range, and deletion of small items.
 */
package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.bean.monitor.FeedItemACDetailInfo;
import com.hp.hpl.ccs.bean.monitor.FeedItemPartInfo;
import com.hp.hpl.ccs.bean.review.ArticleInfo;
import com.hp.hpl.ccs.bean.review.ArticleReviewInfo;
import com.hp.hpl.ccs.bean.review.ReviewArticlesRequest;
import com.hp.hpl.ccs.bean.review.ReviewArticlesResult;
import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.service.CRUDService;
import com.hp.hpl.ccs.webkit.client.response.Task;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface IFeedItemService extends CRUDService<FeedItem> {
	
	List<FeedInfo> findFeedInfoByFeedItemIds(Collection<Long> feedItemIds);
	
	List<FeedItem> saveAllItems(List<FeedItem> items);
	
	@Deprecated
	List<FeedItem> bulkUpdateByJSONArray(JSONArray jsonArray) throws ServiceException;
	
	/**
	 * Takes the algorithm responses together with a separate list of feed items, and may throw
	 * ServiceException.
	 */
	List<FeedItem> updateByAlgorithmTaskResponse(List<AlgorithmTaskResponse> responses, List<FeedItem> notArticleFeedItems)
			throws ServiceException;
	
	void updateBySmartPrintAlgorithmResponse(Task task) throws ServiceException;
	
	void updateFeedItemAsJSONError(Long feedItemId) throws ServiceException;
	
	List<FeedItem> getList(List<Long> ids) throws ServiceException;
	
	/**
	 * The result maps a string key to a list of items, so one key can hold several items;
	 * excludedItemIds carries item ids alongside the hashes.
	 */
	Map<String, List<FeedItem>> findItemsByUrlHash2(Collection<String> urlHashes, Collection<Long> excludedItemIds) throws ServiceException;
	
	List<FeedItem> updateListByUrl(List<FeedItem> items) throws ServiceException;
	
	void processBlockedFeedData(List<FeedItem> feedItems);
	
	long updateDuplicateSourceInfos(Collection<FeedItem> items);
	
	boolean updatePDFURLByFeedItemId(Long feedItemId, String pdfURL);
	
	boolean updateZipURLByFeedItemId(Long feedItemId, String zipURL);
	
	FeedItem getFeedItemById(String feedItemId);
	
	FeedItem updateFeedItemDataById(String feedItemId, String data);
	
	List<FeedItem> findUncalculateItems(int count);
	
	/**
	 * The counts are boxed Long values, so a caller can pass null for either one; the image node
	 * data is passed as raw bytes.
	 */
	boolean updateCharCountByFeedItemId(Long feedItemId, Long charCount, Long wordCount, byte[] imageNodeData);
	
	/**
	 * Overloaded: this form takes and returns plain lists, while the next form wraps input and
	 * output in request and result beans.
	 */
	List<ArticleReviewInfo> findNeedReviewArticles(List<ArticleInfo> articleList);
	
	ReviewArticlesResult findNeedReviewArticles(ReviewArticlesRequest request);

	/**
	 * Takes feed ids, a start and end time as longs, and a page index and page size for paging the
	 * result.
	 */
	List<FeedItemPartInfo> findFeedItemPartInfo(List<Long> feedIds, long startTime, long endTime, int pageIndex, int pageSize);

	/**
	 * The result is keyed by Long, one detail bean per key.
	 */
	Map<Long, FeedItemACDetailInfo> findFeedItemACDetailInfo(List<Long> feedIds, long startTime, long endTime);
	
	/**
	 * Same name as the five-argument findFeedItemPartInfo above, with an extra processFlag argument.
	 */
	List<FeedItemPartInfo> findFeedItemPartInfo(List<Long> feedIds, long startTime, long endTime, int pageIndex, int pageSize, String processFlag);

	/**
	 * Takes a long maximum character count and returns an int.
	 */
	int deleteSmallFeedItems(long maxCharCount);
}
