/*
 * Pulls articles from Brafton feeds and stores each one as a FeedItem, along with its images. For
 * each feed it refreshes the HTTP change data (ETag, Last-Modified, check time) and fetches
 * entries through BraftonUtil using the feed's last article time. It then parses each entry's
 * content into article nodes, saves the item and its images through the DAO, and, if the feed asks
 * for it, uploads the content to FTP. The feed row is updated after its entries are handled. A
 * feedId-to-newest-publish-time map gathered across all feeds goes to feedUpdateInfoService at the
 * end. Per-item failures are logged and counted instead of stopping the run.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IBraftonFeedService;
import com.hp.hpl.ccs.jobserver.util.BraftonUtil;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.service.IFeedService;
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

public class BraftonFeedServiceImpl implements IBraftonFeedService{
	private static Log jobLog = LogFactory.getLog(BraftonFeedServiceImpl.class);
	@Resource(name = "dao")
	private DAO dao;
	@Resource(name = "feedService")
	private IFeedService feedService;
	@Resource(name = "feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;
	/**
	 * Returns the number of FeedItems saved across all feeds, not the number of feeds. Image save
	 * failures add to failedCount, so one item can be counted both as saved and as failed.
	 */
	@Override
	public int processBraftonFeeds(List<FeedInfo> items) {
        // One timestamp for the whole run. It is the create, update and check time of every item
        // and the default publish time.
        Timestamp now = DateHelper.now();
        int successCount = 0;
        int failedCount = 0;
        StopWatch15 sw = new StopWatch15();
        File feedDir = null;
        StoryFileFilter sff = null;
        FeedItem fItem = null;
        String uniqueURL = null;
        ArticleNode articleNode = null;
        PageSemanticsInfo psInfo = null;
        // Keeps the latest item publish time per feedId, across all feeds in the list.
        Map<Long, Timestamp> feedUpdateMap = new HashMap<Long, Timestamp>(); // use for update feed table last_update_feeditem_time
		for(FeedInfo feedInfo: items) {
			sw.start();
            jobLog.info(":::[processBraftonFeeds] URL:"+feedInfo.getSourceUrl());
            // A feed without a source type is skipped entirely: no change-info refresh, no items
            // and no dao.update.
            if(feedInfo.getSourceType() == null){
            	jobLog.error(":::[processBraftonFeeds]sourceType is null for URL:"+feedInfo.getSourceUrl());
        		continue;
            }
            // The stored ETag and Last-Modified go into the check. The returned values are written
            // back to feedInfo and persisted by dao.update after the items, whether or not any
            // entries are found.
            WebPageChangeInfo preWebPageChangeInfo = new WebPageChangeInfo();
        	preWebPageChangeInfo.setUrl(feedInfo.getSourceUrl());
        	preWebPageChangeInfo.setLastModifed(feedInfo.getLastModified());
        	preWebPageChangeInfo.setEtag(feedInfo.getEtag());
        	WebPageChangeInfo newWebPageChangeInfo = HttpClientUtil.getNewWebPageChangeInfo(preWebPageChangeInfo);
        	feedInfo.setEtag(newWebPageChangeInfo.getEtag());
        	feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
        	feedInfo.setLastCheckDatetime(DateHelper.now());
        	
            // Every item from these feeds is typed as RSS.
            Integer feedItemType = CommonConsts.SOURCE_TYPE.RSS_ID.v();
            jobLog.info("<<<<<<<<>>>>>>>>>:::[processBraftonFeeds] feedInfo.getLastArticleUpdateDatetime():"+feedInfo.getLastArticleUpdateDatetime());
            List<SyndFeedItemInfo> syndFeedItemInfoList = BraftonUtil.ConvertToPageSemantics(feedInfo.getSourceUrl(), feedInfo.getLastArticleUpdateDatetime());
            jobLog.info("<<<<<<<<>>>>>>>>>:::[processBraftonFeeds] feedItems size->"+(syndFeedItemInfoList!=null?syndFeedItemInfoList.size():0));
            if (syndFeedItemInfoList != null && syndFeedItemInfoList.size() > 0) {
            	for(int i = 0; i < syndFeedItemInfoList.size(); i++) {
                    // fItem and psInfo are reused across iterations. psInfo is reset here so that
                    // a previous item's image list is not saved again for an item whose parsing
                    // fails before psInfo is reassigned.
                    fItem = new FeedItem();
                    psInfo = null;
                    fItem.setFeedInfo(feedInfo);
                    fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
                    fItem.setFeedItemType(feedItemType);
                    fItem.setFeedItemInfo(syndFeedItemInfoList.get(i).mapToJson());
                    fItem.setFeedItemUrl(syndFeedItemInfoList.get(i).getFeed_item_url());
                    fItem.setFeedItemCategoryId(syndFeedItemInfoList.get(i).getFeed_item_category_id());
                    fItem.setFeedItemCategoryName(syndFeedItemInfoList.get(i).getFeed_item_category_name());
                    fItem.setFeedItemUrlHash(fItem.makeURLHash());
                    fItem.setFeedItemHash(fItem.makeItemHash());
                    fItem.setCreateDatetime(now);
                    fItem.setLastUpdateDatetime(now);
                    fItem.setLastCheckDatetime(now);
                    // Feeds flagged as needing review produce NON_REVIEWED items; all others
                    // produce AUTO_REVIEWED.
                    fItem.setReviewFlag((feedInfo.getNeedReviewFlag().intValue()==CommonConsts.COMMON_FLAG.YES.v())?CommonConsts.REVIEW_FLAG.NON_REVIEWED.v():CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
                    String psStr = syndFeedItemInfoList.get(i).getFeed_item_content();
                    try {
                    	// An entry with empty content is skipped before saving. It is not counted,
                    	// and the timing, monitor and FTP steps below are not run for it.
                    	if(StringHelper.isEmpty(psStr)){
                    		continue;
                    	}
                		articleNode = PagesemanticsUtil.getArticleNodeFromString(psStr);
                		fItem.setNodeFlag(articleNode.getNodeFlag());
                		fItem.setTextNode(articleNode.getTextNode());
                		fItem.setPageNo(1);
                		
                		// The headline falls back to the parsed title, then to the literal "N/A"
                		// if it is still empty.
                		if(StringHelper.isEmpty(fItem.getFeedItemHeadline()) || fItem.getFeedItemHeadline().equals("N/A")){
                			fItem.setFeedItemHeadline(articleNode.getTitleNode());
                		}
                		if(StringHelper.isEmpty(fItem.getFeedItemHeadline())){
                			fItem.setFeedItemHeadline("N/A");
                		}
                		
                		fItem.setImageNode(articleNode.getImageNode());
                		
                		// The raw content is stored as bytes in the configured charset, and the
                		// data length below is taken from those bytes.
                		fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));
                		psInfo =PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);
                		
                		fItem.setCharCount(psInfo.getTotalCharCount());
                		fItem.setWordCount(psInfo.getTotalWordCount());
                		
                		// An encoding failure here is only printed. The item goes on without image
                		// node data.
                		try {
							fItem.setImageNodeData(JsonHelper.toJsonString(
									 psInfo.getImageList(), ImageInfo.class, new String[]{
											 "data", "imageType"
									 }).getBytes(ConfigProperties.charset));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
                		
                		fItem.setFeedItemDataLength(fItem.getFeedItemData() != null?(long) fItem.getFeedItemData().length:0L);
                		// Default publish time is the run's "now". It is replaced below when the
                		// entry carries a parsable date.
                		if(fItem.getPublishDatetime() == null){
                			fItem.setPublishDatetime(now);	
                    	}
                		// lastArticleUpdateDatetime holds epoch millis and only moves forward. A
                		// stored 1000 with a parsed 2000 becomes 2000, while a parsed 500 leaves
                		// it at 1000. Only entries with a parsed date can advance it; the default
                		// "now" never does.
                		if(!StringHelper.isEmpty(syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue()))
						{
	                    	try {
								// On a parse error the trace is printed and the publish time stays
								// at "now".
								fItem.setPublishDatetime(DateUtility.string2Timestamp("yyyy-MM-dd HH:mm:ss", syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue()));
								if(feedInfo.getLastArticleUpdateDatetime() != null){
		        					if(feedInfo.getLastArticleUpdateDatetime() < fItem.getPublishDatetime().getTime()){
		        						feedInfo.setLastArticleUpdateDatetime(fItem.getPublishDatetime().getTime());
		        					}
		        				}else{
		        					feedInfo.setLastArticleUpdateDatetime(fItem.getPublishDatetime().getTime());
		        				}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}else{
							jobLog.info(":::[processBraftonFeeds]feedId:"+feedInfo.getFeedId()+",url->"+feedInfo.getSourceUrl()+"syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue() is empty, lastArticleUpdateDatetime->"+feedInfo.getLastArticleUpdateDatetime());
						}
                		
                    	// AS and article YES are set only when every parsing step succeeds. A
                    	// parse or IO failure below marks the item PE with article NO, but the
                    	// item is still saved.
                    	fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
                    	fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
                    } 
                    catch (DocumentException e) {
                        jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl() + " Parse Article Node error." +
                                    "error->" + e);
                        fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
                        fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());

                    }
                    catch (IOException ioe) {
                        jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl() + " Full Content RSS Feed output error." +
                                    "error->" + ioe);
                        fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
                        fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
                    }
                    fItem.setLastUpdateDatetime(DateHelper.now());
                    try {
                    	jobLog.info(":::feedItem->" + fItem.getFeedItemUrl() + " will be saved now.");
                    	// The images below are linked through fItem.getFeedItemId(), which is read
                    	// after this save.
                    	dao.save(fItem);
                    	// Keeps the per-feed maximum: a map value of 10:00 with an item at 11:00
                    	// becomes 11:00, while an item at 09:00 leaves it unchanged.
                    	if(fItem.getPublishDatetime() == null){
                    		// An item without a publish datetime does not change the feed's latest time.
                    	}else if(feedUpdateMap.containsKey(feedInfo.getFeedId())){
                    		if(feedUpdateMap.get(feedInfo.getFeedId()).before(fItem.getPublishDatetime())){
                    			feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
                    		}
                    	}else{
                    		feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
                    	}
                    	// Counted as a success once the item row is saved, before its images. An
                    	// image failure then also increments failedCount.
                    	successCount++;
                    	if (jobLog.isInfoEnabled()) {
                    		jobLog.info(":::[processBraftonFeeds]save feedItem - done, id->" + fItem.getFeedItemId());
                    	}
                    	
                    	jobLog.info(":::>>>>>>>>><<<<<<<<<[processBraftonFeeds]save ImageList");
                    	// psInfo is null when parsing failed before page semantics were read, so
                    	// no images are saved.
                    	if(psInfo != null && psInfo.getImageList() != null){
                    		jobLog.info(":::>>>>>>>>><<<<<<<<<[processBraftonFeeds]ImageList size()" +psInfo.getImageList().size());
                    		for(int imIdx = 0; imIdx < psInfo.getImageList().size(); imIdx++){
                    			FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), fItem.getFeedItemId());
                    			jobLog.info(":::>>>>>>>>><<<<<<<<<[processBraftonFeeds]1111");
                    			dao.save(feedItemImage);
                    			jobLog.info(":::>>>>>>>>><<<<<<<<<[processBraftonFeeds]2222");
                    			if (jobLog.isInfoEnabled()) {
                    				jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
                    			}
                    		}
						}
                    	
                    } catch (Exception e) {
                    	jobLog.error(":::[processBraftonFeeds]msg->"+e.getMessage());
                        failedCount++;
                    }
                    sw.stop();
                    jobLog.info(":::[processBraftonFeeds]FeedItemId:"+fItem.getFeedItemId()+",Time Cost:"+sw.getElapsedMsS());
                    if(MonitorUtility.IS_MONITOR_ENABLE){
                    	MonitorUtility.sendLogContent(null, null, null, fItem.getFeedItemId(), "AC Algorithm", "End", "Parse Brafton Feed From Agent Content Folder");
                    }
                    
                  //upload to ftp folder
                    if(fItem.getFeedInfo().getNeedUploadFtpFlag() != null && fItem.getFeedInfo().getNeedUploadFtpFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() && fItem.getFeedInfo().getSourceType()!=null && fItem.getFeedInfo().getSourceUrl()!= null &&
                    		fItem.getFeedItemId() != null && fItem.getFeedItemData() != null && fItem.getFeedItemData().length > 0
                    		 ){
                    	// Remote file is the generated feed directory plus "/<feedItemId>.xml";
                    	// for id 42 that is ".../42.xml".
                    	String remotePath = FtpUtil.generateFtpDir(fItem.getFeedInfo().getSourceType(), fItem.getFeedInfo().getSourceUrl())+ "/" + fItem.getFeedItemId() +".xml";
                    	try {
                    		long functionStartTime = System.currentTimeMillis();
                    		// FTP errors are logged and do not change the success or failure
                    		// counts.
                    		FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser, ConfigProperties.ftpTopicselectUserPassword, psStr, remotePath, false, true, 
                    				fItem.getPublishDatetime(), syndFeedItemInfoList.get(i), fItem.getFeedItemId().toString(), fItem.getLastUpdateDatetime(), fItem.getCreateDatetime()
                    				);
                    		jobLog.info(":::isBrafton BraftonUtil each item upload to ftp time: "
                					+ (System.currentTimeMillis() - functionStartTime) + "ms");
                			functionStartTime = System.currentTimeMillis();
						} catch (Exception e) {
							e.printStackTrace();
							jobLog.error(":::[processBraftonFeeds] ftp error->" + e.getMessage());
						}
                    	
                    }
                    
                }
            }

            // The feed is updated even when it had no entries or every item failed, so the new
            // ETag, Last-Modified, check time and last article time are kept. An update failure is
            // logged and the loop moves on to the next feed.
            try {
                dao.update(feedInfo);
                if (jobLog.isInfoEnabled()) {
                	jobLog.info(":::[processBraftonFeeds]Feed updated, feedId:"+feedInfo.getFeedId()+",url->"+feedInfo.getSourceUrl()+",sourceType->"+feedInfo.getSourceType()
                			+", lastArticleUpdateDatetime->"+feedInfo.getLastArticleUpdateDatetime());
                }
            }
            catch (Exception ex) {
                jobLog.error(":::[processBraftonFeeds]" + ex.getMessage(), ex);
            }
		}// end of for loop
		// Called once after all feeds, even when no item was saved and the map is empty.
		feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap,CommonConsts.COMMON_FLAG.NO.v());
		jobLog.info(":::[processBraftonFeeds]successful->" + successCount +",failed->"+failedCount +",time->" + sw.getElapsedMsS());
		return successCount;
	}


}
