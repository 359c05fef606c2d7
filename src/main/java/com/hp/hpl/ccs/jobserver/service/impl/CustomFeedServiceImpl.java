/*
 * Processes a batch of feed sources. For each source it refreshes the stored ETag, Last-Modified
 * value and check time from an HTTP check. It parses items only when the source URL appears in
 * ManualJobData.customSourceMap, then saves each parsed item along with the images found in its
 * page-semantics data, and writes the feed row back. Failures on single items are logged and
 * counted without stopping the batch. The latest publish time saved for each feed is collected in
 * a map and handed to the feed-update-info service once, after all feeds.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.ICustomSourceService;
import com.hp.hpl.ccs.jobserver.util.CustomParseRSSUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.ccs.service.IFeedUpdateInfoService;
import com.hp.hpl.ccs.util.HttpClientUtil;
import com.hp.hpl.ccs.util.WebPageChangeInfo;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomFeedServiceImpl implements ICustomSourceService{
	
	private static Log jobLog = LogFactory.getLog(CustomFeedServiceImpl.class);
	
    public static boolean BATCH_UPLOAD_FILE = true;	//test file batch or not
    
	@Resource(name = "dao")
	private DAO dao;
	
	@Resource(name = "feedService")
	private IFeedService feedService;
	
	/**
	 * Receives the latest publish time for each feed once the whole batch is done.
	 */
	@Resource(name ="feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;
	
	/**
	 * Process RSS finished
	 */
	@Override
	public int  processFeeds(List<FeedInfo> items) {
		DateHelper.now();
		int successCount = 0;
		int failedCount = 0;
		
		final StopWatch15 sw = new StopWatch15();
		File feedDir = null;
		StoryFileFilter sff = null;

		FeedItem fItem = null;

		String uniqueURL = null;
		ArticleNode articleNode = null;
		PageSemanticsInfo psInfo = null;
		//save feed id and last update time
		Map<Long, Timestamp> feedUpdateMap = new HashMap<Long, Timestamp>();
		for (FeedInfo feedInfo : items) {
			sw.start();
			jobLog.info(":::[processFeeds] URL:" + feedInfo.getSourceUrl());
			
			// Feeds without a source type are skipped entirely, so their ETag and check time are
			// neither refreshed nor written.
			if(feedInfo.getSourceType() == null) {
				jobLog.error(":::[processFeeds]sourceType is null for URL:"+feedInfo.getSourceUrl());
				continue;
			}
			
			WebPageChangeInfo preWebPageChangeInfo = new WebPageChangeInfo();
			preWebPageChangeInfo.setUrl(feedInfo.getSourceUrl());
			preWebPageChangeInfo.setLastModifed(feedInfo.getLastModified());
			preWebPageChangeInfo.setEtag(feedInfo.getEtag());
			// The conditional-request data from the last run goes in. The returned values are
			// copied onto feedInfo and saved by the dao.update below.
			WebPageChangeInfo newWebPageChangeInfo = HttpClientUtil.getNewWebPageChangeInfo(preWebPageChangeInfo);
			feedInfo.setEtag(newWebPageChangeInfo.getEtag());
			feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
			feedInfo.setLastCheckDatetime(DateHelper.now());
			
			Integer feedType = CommonConsts.SOURCE_TYPE.RSS_ID.v();

			jobLog.info("<<<<<<<<>>>>>>>>>:::[processFeeds] feedInfo.getLastArticleUpdateDatetime():" + feedInfo.getLastArticleUpdateDatetime());
			List<FeedItem> feedItems = null;
			// Sources missing from the custom map get no items, but their refreshed headers are
			// still written back.
			if(ManualJobData.customSourceMap.get(feedInfo.getSourceUrl())!=null){
				try{
					// A non-numeric type is logged and the feed is skipped. No items are saved and
					// its row is not updated.
					int customSourceType = Integer.parseInt(ManualJobData.customSourceMap.get(feedInfo.getSourceUrl()));
					feedItems = CustomParseRSSUtil.parseNBCRss(feedInfo.getSourceUrl(), feedInfo, customSourceType);
				}catch(NumberFormatException e){
					jobLog.error(":::[processFeeds]invalid custom source type for URL:" + feedInfo.getSourceUrl(), e);
					continue;
				}
			}
			
			jobLog.info("<<<<<<<<>>>>>>>>>:::[processFeeds] feedItems size->" + (feedItems != null ? feedItems.size() : 0));

			// Each item is handled in its own try block, so a failing save or image does not stop
			// the rest.
			if(feedItems != null && feedItems.size() > 0) {
				for(int i=0; i<feedItems.size(); i++) {
					fItem = feedItems.get(i);
					try {
						jobLog.info(":::feedItem->" + fItem.getFeedItemUrl() + " will be saved now.");
						dao.save(fItem);
						if(feedUpdateMap.containsKey(feedInfo.getFeedId())) {
							//save latest publish date Timestamp.
							if(feedUpdateMap.get(feedInfo.getFeedId()).before(fItem.getPublishDatetime())) {
								feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
							}
						} else {
							feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
						}
						// An item counts as a success once its row is saved, before its images are
						// processed.
						successCount ++;
						if(jobLog.isInfoEnabled()) jobLog.info(":::[processFeeds]save feedItem - done, id->" + fItem.getFeedItemId());
						
						//process image.
						jobLog.info(":::>>>>>>>>><<<<<<<<<[processFeeds]save ImageList");
						psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(fItem.getFeedItemData());
						if(psInfo!=null&&psInfo.getImageList()!=null){
							jobLog.info(":::>>>>>>>>><<<<<<<<<[processFeeds]ImageList size()"+psInfo.getImageList().size());
							for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
								// Images are tied to the item through the id read from fItem after
								// its save.
								FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), fItem.getFeedItemId());
								jobLog.info(":::>>>>>>>>><<<<<<<<<[processFeeds]1111");
								dao.save(feedItemImage);
								jobLog.info(":::>>>>>>>>><<<<<<<<<[processFeeds]2222");
								if(jobLog.isInfoEnabled()) jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
							}
						}
					} catch(Exception e) {
						jobLog.error(":::[processFeeds]msg->" + e.getMessage());
						failedCount ++;
					}
					
					sw.stop();
					jobLog.info(":::[processFeeds]FeedItemId:" + fItem.getFeedItemId() + ",Time Cost:" + sw.getElapsedMsS());
				}
			}
			
            	// Update Feed info, like etag, last-modified etc.
            	try {
            		// Runs for every feed that reached item processing, even when parsing yielded
            		// nothing. A failure is logged and the loop moves on to the next feed.
            		dao.update(feedInfo);
            		if(jobLog.isInfoEnabled()) jobLog.info(":::[processFeeds]Feed updated, feedId:" + feedInfo.getFeedId() + ",url->" + feedInfo.getSourceUrl()
            		+ ",sourceType->" + feedInfo.getSourceType() + ", lastArticleUpdateDatetime->"+feedInfo.getLastArticleUpdateDatetime());
            	} catch(Exception ex) {
            		jobLog.error(":::[processFeeds]" + ex.getMessage(), ex);
            	}
		}
		//save feed information
		feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());
		
		jobLog.info(":::[processFeeds]successful->" + successCount + ",failed->" + failedCount + ",time->" + sw.getElapsedMsS());
		
		// Counts the items saved across all feeds, not the number of feeds.
		return successCount;
	}
}
