/*
 * Turns files found on FTP feeds into stored feed items. For each feed it asks FtpFeedUtil for
 * files inside the feed's start/end window and newer than its lastModified mark. It then fills in
 * each item's URL, hashes, timestamps, review flag and page-semantics content, and saves the item
 * followed by its images. After a save, the feed's lastModified and publishedDatetime move forward
 * to the newest file publish time, and the feed itself is updated after its items. The newest
 * publish time of each feed is collected in a map that goes to feedUpdateInfoService once, after
 * all feeds.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.IFeedItemDAO;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IFtpFeedService;
import com.hp.hpl.ccs.jobserver.util.FtpFeedItem;
import com.hp.hpl.ccs.jobserver.util.FtpFeedUtil;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.service.IFeedUpdateInfoService;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;
import com.hp.hpl.helper.misc.StringHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;

public class FtpFeedServiceImpl implements IFtpFeedService {
	
	
	private static Log jobLog = LogFactory.getLog(FtpFeedServiceImpl.class);
	
	/**
	 * Generic DAO used to save items and images and to update the feed; it is also handed to
	 * FtpFeedUtil.
	 */
	@Resource(name = "dao")
	private DAO dao;
	
	/**
	 * Not called directly here; it is only passed into FtpFeedUtil.getFtpFeedItems.
	 */
	@Resource(name = "feedItemDAOH")
	private IFeedItemDAO feedItemDAOH;

	/**
	 * Receives the per-feed newest publish times in a single call at the end of processFeeds.
	 */
	@Resource(name = "feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;
	
	/**
	 * Returns the number of items saved; failures are counted only for the final log line.
	 */
	@Override
	public int processFeeds(List<FeedInfo> items) {
		// Taken once per call, so every item in this run shares the same create, check and
		// fallback publish time.
		Timestamp now = DateHelper.now();
		
		int successCount = 0;
		int failedCount = 0;
		
		// Started for each feed and stopped after each item; the logged costs come from
		// getElapsedMsS.
		StopWatch15 sw = new StopWatch15();

		// Held outside the loops and reassigned on every item iteration.
		FeedItem fItem = null;
		
		String uniqueURL = null;
		ArticleNode articleNode = null;
        
		PageSemanticsInfo psInfo = null;

		// new a feedupdateinfo list to accumulate feed update info from current job
		Map<Long, Timestamp> feedUpdateMap =new HashMap<Long, Timestamp>();
		
		for (FeedInfo feedInfo : items) {
			// for each feed, keep updated the "last_item_publish_datetime"
			// for judge if an item is changed or not
			
			sw.start();
			
			jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds]" + " URL:" + FtpUtil.maskFtpUrl(feedInfo.getSourceUrl()));
			
			// A feed without a source type is skipped entirely: nothing is fetched for it and it
			// is not updated.
			if (feedInfo.getSourceType() == null) {
				jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds]" + " sourceType is null for URL:" + FtpUtil.maskFtpUrl(feedInfo.getSourceUrl()));
				continue;
			}
	
			// lastModified holds epoch milliseconds as a string, and an empty value maps to epoch
			// 0. A non-numeric value makes Long.parseLong throw NumberFormatException out of
			// processFeeds.
			Timestamp lastModifiedDatetime = new Timestamp(StringHelper.isEmpty(feedInfo.getLastModified()) ? 0 : Long.parseLong(feedInfo.getLastModified()));
			// Window bounds come from the feed's start and end millis; both DAOs and feedInfo are
			// passed through to the utility.
			List<FtpFeedItem> ftpFeedItems = FtpFeedUtil.getFtpFeedItems(feedInfo.getSourceUrl(),
					new Timestamp(feedInfo.getStartDatetime()),
					new Timestamp(feedInfo.getEndDatetime()),
					lastModifiedDatetime,
					dao,
					feedInfo,
					feedItemDAOH);
			
			// An empty list only produces a debug log; the feed is still updated further down.
			if ((ftpFeedItems == null || ftpFeedItems.size() == 0)) {
				if (jobLog.isDebugEnabled()) {
					jobLog.debug(":::[" + this.getClass().getSimpleName() + ".processFeeds]"  
							   + " Ftp Feed - " + FtpUtil.maskFtpUrl(feedInfo.getSourceUrl())
						       + ", Not found any valid files.");
				}
			}
			
			// get the feed item type out to save to feed item table
			Integer feedItemType = CommonConsts.SOURCE_TYPE.FTP.v();
			
			jobLog.debug(":::[" + this.getClass().getSimpleName() + ".processFeeds] "
					   +  " feedInfo Id->" + feedInfo.getFeedId()
					   + ", new files Count->" + (ftpFeedItems == null ? 0 : ftpFeedItems.size()));
			
			
			for (FtpFeedItem ftpFeedItem : ftpFeedItems) {
				
				fItem = ftpFeedItem.getFeedItem();
				
				// Files that produced no FeedItem are skipped and are not counted as failures.
				if (fItem == null) {
					continue;
				}
				
				fItem.setFeedInfo(feedInfo);
				fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
				// set the feed item type into feeditem
				fItem.setFeedItemType(feedItemType);
				// the absolute path of the ftp file serves as the unique item url
				uniqueURL = ftpFeedItem.getAbsolutePath(); 
				// The file's absolute path is what the URL hash computed below is based on.
				fItem.setFeedItemUrl(uniqueURL);
				
				fItem.setPublishDatetime(ftpFeedItem.getPublishDatetime());
				
				// use current time if feed item publish datetime is empty
				if (fItem.getPublishDatetime() == null) {
					// This fallback guarantees that fItem's publish time is non-null for the feed
					// map further down.
					fItem.setPublishDatetime(now);
				}
				
				// calc feeditem url hash
				fItem.setFeedItemUrlHash(fItem.makeURLHash());
				// calc feeditem hash
				fItem.setFeedItemHash(fItem.makeItemHash());
				
				// All three times start as the run's shared now; last update is overwritten again
				// after parsing.
				fItem.setCreateDatetime(now);
				fItem.setLastUpdateDatetime(now);
				fItem.setLastCheckDatetime(now);
				
				// Feeds that need review get NON_REVIEWED items and all other feeds get
				// AUTO_REVIEWED. getNeedReviewFlag is unboxed here, so it must not be null.
				fItem.setReviewFlag(feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() ? 
									CommonConsts.REVIEW_FLAG.NON_REVIEWED.v() : 
									CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());

				// The converted info supplies both the page-semantics text psStr and the stored
				// item JSON. Both are reused for the FTP upload at the end of this iteration.
				SyndFeedItemInfo syndFeedItemInfo = FtpFeedUtil.ConvertToPageSemantics(ftpFeedItem);
				String psStr = syndFeedItemInfo.getFeed_item_content();
				fItem.setFeedItemInfo(syndFeedItemInfo.mapToJson());

				// images parsed for a previous item must not be saved for this one
				psInfo = null;

				/**
				 * Parse the content into node data; items with an empty psStr are skipped,
				 * parse or output errors mark the item as processing error
				 */
				try {
					// if psStr is empty, this item should not be saved into feeditem table
					if (StringHelper.isEmpty(psStr)) {
						// The continue also skips saving, counting, monitoring and upload for this
						// file.
						jobLog.info("File is " + ftpFeedItem.getFileName() + " item is deleted because psStr is empty.");
						continue;
					}
					
					// PDF files are not parsed; they get a default-constructed ArticleNode, so
					// their node flag, text, title and image node come from its defaults.
					if (ftpFeedItem.getFileName().toLowerCase().endsWith(".pdf")) {
						articleNode = new ArticleNode();
					} else {
						articleNode = PagesemanticsUtil.getArticleNodeFromString(psStr);
					}
					
					fItem.setNodeFlag(articleNode.getNodeFlag());
					fItem.setTextNode(articleNode.getTextNode());
					// Every item that reaches this point is stored as page 1.
					fItem.setPageNo(1);
					/**
					 * If the item has no headline, use the parsed title,
					 * and fall back to "N/A"
					 */
					if (StringHelper.isEmpty(fItem.getFeedItemHeadline()) || 
							fItem.getFeedItemHeadline().equals("N/A")) {
						fItem.setFeedItemHeadline(articleNode.getTitleNode());
					}

					// A second check is needed because the parsed title can be empty too; in that
					// case the headline also ends up as "N/A".
					if (StringHelper.isEmpty(fItem.getFeedItemHeadline())) {
						fItem.setFeedItemHeadline("N/A");
					}
					
					fItem.setImageNode(articleNode.getImageNode());
					
					// getBytes can throw UnsupportedEncodingException, which is an IOException, so
					// it lands in the outer IOException handler.
					fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));
					
					// parse content from psStr
					psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);
					fItem.setCharCount(psInfo.getTotalCharCount());
					fItem.setWordCount(psInfo.getTotalWordCount());
					
					// An encoding failure here is caught locally. Image node data stays unset, but
					// the item still counts as parsed.
					try {
						fItem.setImageNodeData(
								JsonHelper.toJsonString(psInfo.getImageList(), ImageInfo.class, new String[]{"data", "imageType"}).getBytes(ConfigProperties.charset)
							);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					// Byte length of the stored content, or 0 when no data was set.
					fItem.setFeedItemDataLength(fItem.getFeedItemData() != null ? (long) fItem.getFeedItemData().length : 0L);
					
					// Pending for analysis 
					fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
					fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
	
				} catch (DocumentException e) {
					// something wrong with the articleNode
					jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl()
							   + " Parse Article Node error." + "error->" + e);
					// A parse failure still falls through to the save, so the item is stored with
					// process flag PE and article flag NO.
					fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
					fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
				}catch (IOException e) {
					// output feed info error
					jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl()
							   + " FTP feedinfo output error." + "error->" + e);
					fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
					fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
				}
				// Stamped after parsing, so the time reflects when parsing finished rather than
				// the start of the run.
				fItem.setLastUpdateDatetime(DateHelper.now());
				
				try {
				   	jobLog.info(":::feedItem->" + fItem.getFeedItemUrl() 
								+ ", feedItemHash(" 
								+ fItem.getFeedItemHash() 
								+ ") will be updated now.");

					// Everything below depends on this save succeeding; any exception jumps to the
					// catch and counts one failure.
					dao.saveOrUpdate(fItem);
					
					if (StringHelper.isEmpty(feedInfo.getLastModified())) {
						// Normalizing an empty mark to "0" keeps the parseLong below from seeing
						// an empty string.
						feedInfo.setLastModified("0");
					}
					
					// Uses the file's own publish time, so items that fell back to now never move
					// the mark. Example: with a mark of "1000", a file time of 1500 sets the mark
					// to "1500" and sets publishedDatetime, while a file time of 900 changes
					// nothing.
					if (ftpFeedItem.getPublishDatetime() != null &&
						ftpFeedItem.getPublishDatetime().getTime() > Long.parseLong(feedInfo.getLastModified())) {
						feedInfo.setLastModified(ftpFeedItem.getPublishDatetime().getTime() + "");
						feedInfo.setPublishedDatetime(ftpFeedItem.getPublishDatetime());
					}
					
					// track the latest publish datetime per feed
					if (feedUpdateMap.containsKey(feedInfo.getFeedId())) {
						// if there is already a feedid, then only old one is before current
						if (feedUpdateMap.get(feedInfo.getFeedId()).before(fItem.getPublishDatetime())){
							feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
						}
					} else {
						// The first saved item of a feed seeds its entry; later items replace it
						// only when their time is strictly later.
						feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
					}

					// Counted before images are saved, so an image error afterwards also adds a
					// failure for the same item.
					successCount++;
					
					if (jobLog.isInfoEnabled()) {
						jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds]"
								 + " save feedItem - done"
								 + ", id->" + fItem.getFeedItemId());
					}
					
					// save feeditem images
					if (psInfo != null && psInfo.getImageList() != null) {
						// Each image is linked to the item through the id read after the save
						// above.
						for (int imIdx = 0; imIdx < psInfo.getImageList().size(); imIdx ++) {
							FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), fItem.getFeedItemId());
							dao.save(feedItemImage);
							if (jobLog.isInfoEnabled()) {
								jobLog.info(":::>>>[processSavefeedItemImage]" + "save feedItemImage - done" + ", id->" + feedItemImage.getFeedItemImageId());
							}
						}
					}
				} catch (Exception e) {
					jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds] msg->" + e.getMessage());
					failedCount ++;
				}
				
				sw.stop();
				
				jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds]"
						 + " FeedItemId:" + fItem.getFeedItemId() + ",Time Cost:" + sw.getElapsedMsS());
				
				// Monitoring is reported only when the global switch is on.
				if (MonitorUtility.IS_MONITOR_ENABLE) {
					MonitorUtility.sendLogContent(null, null, null, fItem.getFeedItemId(), "AC Algorithm", "End", "Parse AP Feed From Agent Content Folder");
				}
				
                // Uploads only for feeds flagged YES that have a source type and URL, and only for
                // items with an id and non-empty data. Items whose parse failed before the data
                // was set are therefore excluded.
                if (fItem.getFeedInfo().getNeedUploadFtpFlag() != null 
                  && fItem.getFeedInfo().getNeedUploadFtpFlag()==CommonConsts.COMMON_FLAG.YES.v()
                  && fItem.getFeedInfo().getSourceType()!=null
                  && fItem.getFeedInfo().getSourceUrl()!=null
                  && fItem.getFeedItemId()!=null
                  && fItem.getFeedItemData()!=null
                  && fItem.getFeedItemData().length > 0) {
                    // upload a xml file to ftp server
                    String remotePath = FtpUtil.generateFtpDir(fItem.getFeedInfo().getSourceType()
                            , fItem.getFeedInfo().getSourceUrl()) 
                            + "/" + fItem.getFeedItemId() + ".xml";
                    // Upload errors are logged and do not change either count.
                    try {
                        // The remote file is named after the feed item id and placed in a
                        // directory derived from the source type and URL. psStr is sent along with
                        // the item's metadata and timestamps.
                        FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl,
                                ConfigProperties.ftpServerPort,
                                ConfigProperties.ftpTopicselectUser,
                                ConfigProperties.ftpTopicselectUserPassword,
                                psStr,
                                remotePath,
                                false,
                                true,
                                fItem.getPublishDatetime(),
                                syndFeedItemInfo,
                                fItem.getFeedItemId().toString(),
                                fItem.getLastUpdateDatetime(),
                                fItem.getCreateDatetime());
                    }catch (Exception e) {
                        e.printStackTrace();
                        jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds] "
                                + " ftp error->"
                                + e.getMessage());
                    }
                    
                }
			}
			
			// The feed is updated even when some of its items failed, which persists the advanced
			// lastModified. An error here is logged and processing moves on to the next feed.
			try {
				// here we have updated feed information, including last_modified_dateime etc
				dao.update(feedInfo);
				if (jobLog.isInfoEnabled()) {
					jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds] "
							  + "Feed updated, feedId:" + feedInfo.getFeedId() + ",url->" + FtpUtil.maskFtpUrl(feedInfo.getSourceUrl()) + ",sourceType->" + feedInfo.getSourceType());
				}
			} catch (Exception ex) {
				jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds] " + ex.getMessage(), ex);
			}
		}
		
		// Runs once after all feeds with the NO flag; an exception from it propagates out of
		// processFeeds.
		feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());
		
		jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds] "
				 + "successful->" + successCount
				 + ",failed->" + failedCount
				 + ",time->" + sw.getElapsedMsS());
		
		// Only successful saves are returned; failures appear only in the log.
		return successCount;
	}
}
