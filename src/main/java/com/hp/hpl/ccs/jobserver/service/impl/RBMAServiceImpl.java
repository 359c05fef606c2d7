/*
 * Fetches the items of each RBMA feed, turns each item's page-semantics content into a FeedItem
 * with text, image, count and publish-time data, and saves it and its images through the DAO. The
 * server's etag and last-modified values are refreshed onto each feed first, and the feed record
 * is updated after its items are handled. Items that have data and an id may also be uploaded to
 * an FTP server. The newest publish time saved per feed is gathered in a map and handed to the
 * feed update info service after all feeds are done.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IRBMAFeedService;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.RBMAUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.service.IFeedUpdateInfoService;
import com.hp.hpl.ccs.util.DateUtility;
import com.hp.hpl.ccs.util.HttpClientUtil;
import com.hp.hpl.ccs.util.WebPageChangeInfo;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;
import com.hp.hpl.helper.misc.StringHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;

public class RBMAServiceImpl implements IRBMAFeedService{
	/**
	 * Writes to the acw.job log category; every progress and error message in this class goes
	 * here.
	 */
	private static Log jobLog = LogFactory.getLog("acw.job");
	
	/**
	 * Both collaborators are injected by bean name, so beans named dao and feedUpdateInfoService
	 * must exist in the container.
	 */
	@Resource(name = "dao")
	private DAO dao;
	@Resource(name = "feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;

	/**
	 * Handles feeds in list order; a feed with a null source type is skipped entirely, and its
	 * record is not updated. Returns the number of items whose save call returned without an
	 * exception.
	 */
	@Override
	public int processRBMAFeedFeeds(List<FeedInfo> items) {
		// Taken once per call, so every item built in this call shares the same create and
		// last-check time and the same fallback publish time.
		Timestamp now = DateHelper.now();
		int successCount = 0;
		int failedCount = 0;
		
		StopWatch15 sw = new StopWatch15();
		File feedDir = null;
		
		StoryFileFilter sff = null;
		// These holders are reused across items and feeds, so each must be reset or overwritten
		// per item before it is read.
		FeedItem fItem = null;
		String uniqueURL = null;
		ArticleNode articleNode = null;		
		PageSemanticsInfo psInfo = null;
		
		// Keyed by feed id and shared by all feeds in this call; it is passed to the feed update
		// info service once the loop ends.
		Map<Long, java.sql.Timestamp> feedUpdateMap = new HashMap<>();
		for(FeedInfo feedInfo : items){
			sw.start();
			jobLog.info(":::[processRBMATodayFeeds] URL:" + feedInfo.getSourceUrl() );
			
			if(feedInfo.getSourceType() == null){
				jobLog.error(":::[processRBMATodayFeeds]sourceType is null for URL:" + feedInfo.getSourceUrl());
				continue;
			}
			
			// determine whether the web page is changed based on the old etag/last-modified
			WebPageChangeInfo preWebPageChangeInfo = new WebPageChangeInfo();
			preWebPageChangeInfo.setUrl(feedInfo.getSourceUrl());
			preWebPageChangeInfo.setLastModifed(feedInfo.getLastModified());
			preWebPageChangeInfo.setEtag(feedInfo.getEtag());	
					
			// The current validators are copied onto the feed and persisted by the update after
			// the item loop; nothing below branches on whether the page changed, so items are
			// fetched either way.
			WebPageChangeInfo newWebPageChangeInfo = HttpClientUtil.getNewWebPageChangeInfo(preWebPageChangeInfo);
			feedInfo.setEtag(newWebPageChangeInfo.getEtag());
			feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
			feedInfo.setLastCheckDatetime(DateHelper.now());
					
			Integer feedItemType = CommonConsts.SOURCE_TYPE.RBMA.v();
					
			// A null or empty list means the feed gets no items but still has its record updated.
			List<SyndFeedItemInfo> syndFeedItemInfoList = RBMAUtil.ConvertToPageSemantics(feedInfo.getSourceUrl());
					
			if(syndFeedItemInfoList != null && syndFeedItemInfoList.size()>0){
				for (int i = 0; i < syndFeedItemInfoList.size(); i++) {
					
					fItem = new FeedItem();
					// Cleared so an item that fails parsing cannot save the previous item's image
					// list under its own id.
					psInfo = null;
					
					fItem.setFeedInfo(feedInfo);
					fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
					fItem.setFeedItemType(feedItemType);
					
					fItem.setFeedItemInfo(syndFeedItemInfoList.get(i).mapToJson()); 
					fItem.setFeedItemUrl(syndFeedItemInfoList.get(i).getFeed_item_url());
					fItem.setFeedItemUrlHash(fItem.makeURLHash());
					fItem.setFeedItemHash(fItem.makeItemHash());
					
					fItem.setCreateDatetime(now);
					fItem.setLastUpdateDatetime(now);
					fItem.setLastCheckDatetime(now);
					
					// A feed whose need-review flag is YES yields NON_REVIEWED items, and any
					// other value yields AUTO_REVIEWED.
					fItem.setReviewFlag(feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v()?
							CommonConsts.REVIEW_FLAG.NON_REVIEWED.v():CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v()); 
					
			        String psStr = syndFeedItemInfoList.get(i).getFeed_item_content();
					try {
						// Empty content skips the rest of this iteration, so the item is not
						// saved, timed, reported to the monitor or uploaded.
						if (StringHelper.isEmpty(psStr)) {
							continue;
						}else{
							
							articleNode = PagesemanticsUtil.getArticleNodeFromString(psStr);
							fItem.setNodeFlag(articleNode.getNodeFlag());
							fItem.setTextNode(articleNode.getTextNode());	
							fItem.setPageNo(1); 
							
							// The article's title node fills the headline only when the headline
							// is empty or the placeholder N/A, and N/A is restored if the title is
							// empty too.
							if(StringHelper.isEmpty(fItem.getFeedItemHeadline()) || fItem.getFeedItemHeadline().equals("N/A")){
								fItem.setFeedItemHeadline(articleNode.getTitleNode());	
							}
							if(StringHelper.isEmpty(fItem.getFeedItemHeadline())){
								fItem.setFeedItemHeadline("N/A");
							}
							fItem.setImageNode(articleNode.getImageNode());
							
							// Stores the raw content in the configured charset. The data length
							// set below is that byte count, or 0 when the data is null.
							fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));
			
							psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);		
							fItem.setCharCount(psInfo.getTotalCharCount());
							fItem.setWordCount(psInfo.getTotalWordCount());
							
							try {
								// Serializes the page's image list as JSON, passing the data and
								// imageType names to the helper. An encoding error is only printed
								// and leaves the image node data unset.
								fItem.setImageNodeData(JsonHelper.toJsonString(psInfo.getImageList(), ImageInfo.class,new String[] { "data","imageType" }).getBytes(ConfigProperties.charset));
							} catch (UnsupportedEncodingException e) {
								
								e.printStackTrace();
							}
							fItem.setFeedItemDataLength((long)(fItem.getFeedItemData()!=null?fItem.getFeedItemData().length:0));
							//get publish datetime 
							if (!StringHelper.isEmpty(syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue())) {
								// The issue date must match yyyy-MM-dd HH:mm:ss. A string that
								// fails to parse is printed and leaves the publish time null, so
								// the check below falls back to the run's timestamp.
								try {
									fItem.setPublishDatetime(
											DateUtility.string2Timestamp("yyyy-MM-dd HH:mm:ss", syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue()));
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							if(fItem.getPublishDatetime() == null)
								fItem.setPublishDatetime(now); 
							
							// Only items that reach this point are marked AS and counted as
							// articles.
							fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
							fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
						}
					} catch (DocumentException e) {
						
						// A parse or output error does not skip the item: it is still saved,
						// flagged PE and marked as not an article.
						jobLog.debug(":::feedItem->"+fItem.getFeedItemUrl()+" Parse Article Node error." +
								"error->"+e);
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v()); 
					}catch(IOException e){
						jobLog.debug(":::feedItem->"+fItem.getFeedItemUrl()+" RBMA XML output error." +
								"error->"+e);
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v()); 
					}
					
					// Replaces the shared run timestamp with the time just before saving.
					fItem.setLastUpdateDatetime(DateHelper.now());
					
					try{
						jobLog.info(":::feedItem->"+fItem.getFeedItemUrl()+" will be saved now.");			
						dao.save(fItem);
						
						// Keeps the latest publish datetime per feed among saved items that have
						// one, e.g. items at 10:00 and 12:00 leave 12:00.
						if(fItem.getPublishDatetime() != null && feedUpdateMap.containsKey(feedInfo.getFeedId())){
							if(feedUpdateMap.get(feedInfo.getFeedId()).before(fItem.getPublishDatetime())){
								feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
							}
						}else if(fItem.getPublishDatetime() != null){
							feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
						}
						
						successCount++;
															
						if (jobLog.isInfoEnabled()) {
							jobLog.info(":::[processRBMAFeeds]save feedItem - done, id->" + fItem.getFeedItemId());				
						}
						
						// Image rows reference the feed item id, so they can only be built after
						// the save above has assigned it.
						if(psInfo != null && psInfo.getImageList() != null){
							for (int imIdx = 0; imIdx < psInfo.getImageList().size(); imIdx++) {
								FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), fItem.getFeedItemId());
								dao.save(feedItemImage);
								if (jobLog.isInfoEnabled()) {
									jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
								}
							}
						}
					}catch(Exception e){
						// Any exception from the item or image saves is logged and counted as a
						// failure, and the loop moves on to the next item.
						jobLog.error(":::[processRBMAFeeds]msg->" + e.getMessage());
						failedCount++;
					}
														
					sw.stop();
					jobLog.info(":::[processRBMAFeeds]FeedItemId:"
								+ fItem.getFeedItemId() + ",Time Cost:" + sw.getElapsedMsS());
					
					//send end log to monitor
					if(MonitorUtility.IS_MONITOR_ENABLE){
						// Reports the end of this item's processing to the monitor only when
						// monitoring is enabled.
						MonitorUtility.sendLogContent(null, null, null, fItem.getFeedItemId(), "AC Algorithm", "End",
								"Parse RBMA Feed From Agent Content Folder");
					}
					//upload the original article to the ftp server; only items with data are uploaded
					if(fItem.getFeedInfo().getNeedUploadFtpFlag() != null && 
							fItem.getFeedItemData() != null && fItem.getFeedItemData().length>0 && 
							fItem.getFeedInfo().getNeedUploadFtpFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() && fItem.getFeedInfo().getSourceType() != null
							&& fItem.getFeedInfo().getSourceUrl() != null && fItem.getFeedItemId() != null){
						// The remote file is named after the item id inside a directory derived
						// from the feed's source type and URL, so it ends in the item id followed
						// by .xml.
						String remotePath = FtpUtil.generateFtpDir(fItem.getFeedInfo().getSourceType(), fItem.getFeedInfo().getSourceUrl())
								+"/"+ fItem.getFeedItemId() + ".xml";
						try{
							// Uploads the raw content string with the item's dates and its feed
							// entry. Upload errors are logged and do not change the success or
							// failure counts.
							FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, 
									ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser, 
									ConfigProperties.ftpTopicselectUserPassword, psStr, remotePath, 
									false, true,
									fItem.getPublishDatetime(), syndFeedItemInfoList.get(i), 
									fItem.getFeedItemId().toString(), fItem.getLastUpdateDatetime(), fItem.getCreateDatetime());								
						}catch(Exception e){
							e.printStackTrace();
							jobLog.error(":::[processUSATodayFeeds] ftp error->"+e.getMessage());
						}
					}
				}
			
			}
			
			//update the feed's etag & last modified
			try {
				// Persists the refreshed etag, last-modified and last-check time even when the
				// feed produced no items. An update error is logged and the next feed is
				// processed.
				dao.update(feedInfo);
				
				if (jobLog.isInfoEnabled()) {
					jobLog.info(":::[processUSATodayFeeds]Feed updated, feedId:" + feedInfo.getFeedId()
							+ ",url->" + feedInfo.getSourceUrl()
							+ ",sourceType->" + feedInfo.getSourceType());
				}
			} catch (Exception ex) {
				jobLog.error(":::[processUSATodayFeeds]" + ex.getMessage(),ex);
			}
		}
		
		//update the feed update info
		feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());
				
		// The success and failure counts cover every feed in this call.
		jobLog.info(":::[processUSATodayFeeds]successful->"+ successCount + ",failed->" + failedCount + ",time->"+ sw.getElapsedMsS() );
		return successCount;
	}

}
