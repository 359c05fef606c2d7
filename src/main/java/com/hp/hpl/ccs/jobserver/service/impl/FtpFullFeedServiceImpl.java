/*
 * Stores feed items that FtpFullFeedUtil builds fully from FTP feeds; this class sets no item
 * fields itself. Each feed with a source type is fetched for its start/end window and its
 * lastModified mark. Each item is then saved, and the feed's lastModified and publishedDatetime
 * move forward to the newest item publish time. Images are re-derived from each saved item's data
 * and saved, and the content can optionally be uploaded as XML to an FTP server. Once every feed
 * has been updated, the per-feed newest publish times go to feedUpdateInfoService in one call.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IFtpFullFeedService;
import com.hp.hpl.ccs.jobserver.util.FtpFullFeedUtil;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.service.IFeedUpdateInfoService;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.misc.StopWatch15;
import com.hp.hpl.helper.misc.StringHelper;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only the generic DAO and the feed update service are injected, both by bean name.
 */
public class FtpFullFeedServiceImpl implements IFtpFullFeedService {
	
	
	private static Log jobLog = LogFactory.getLog(FtpFullFeedServiceImpl.class);
	
	@Resource(name = "dao")
	private DAO dao;
	
	@Resource(name = "feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;
	
	/**
	 * Returns the count of saved items. Items are inserted with save, and no setter is called on
	 * them here; only the feed's fields are changed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int processFeeds(List<FeedInfo> items) {

		int successCount = 0;
		int failedCount = 0;
		
		StopWatch15 sw = new StopWatch15();
		// new a feedupdateinfo list to accumulate feed update info from current job
		Map<Long, Timestamp> feedUpdateMap =new HashMap<Long, Timestamp>();
		
		for (FeedInfo feedInfo : items) {
			// for each feed, keep updated the "last_item_publish_datetime"
			// for judge if an item is changed or not
			
			sw.start();
			
			jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds]" + " URL:" + FtpUtil.maskFtpUrl(feedInfo.getSourceUrl()));
			
			// A feed with no source type is skipped without being fetched or updated.
			if (feedInfo.getSourceType() == null) {
				jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds]" + " sourceType is null for URL:" + FtpUtil.maskFtpUrl(feedInfo.getSourceUrl()));
				continue;
			}
	
			// An empty lastModified counts as epoch 0; any other value must parse as a long number
			// of milliseconds.
			Timestamp lastModifiedDatetime = new Timestamp(StringHelper.isEmpty(feedInfo.getLastModified()) ? 0 : Long.parseLong(feedInfo.getLastModified()));

			
			// The items come back already filled in, including their feed, data and metadata JSON,
			// which the code below relies on.
			List<FeedItem> feedItems = FtpFullFeedUtil.getFtpFullFeedItems(feedInfo,
																		new Timestamp(feedInfo.getStartDatetime()),
																		new Timestamp(feedInfo.getEndDatetime()),
																		lastModifiedDatetime);
			
			if ((feedItems == null || feedItems.size() == 0)) {
				if (jobLog.isDebugEnabled()) {
					jobLog.debug(":::[" + this.getClass().getSimpleName() + ".processFeeds]" 
							   + " ftpFullContent Feed - " + FtpUtil.maskFtpUrl(feedInfo.getSourceUrl())
							   + ", Not found any valid files.");
				}
			}

			
			jobLog.debug(":::[" + this.getClass().getSimpleName() + ".processFeeds] "
					   +  " feedInfo Id->" + feedInfo.getFeedId()
					   + ", new files Count->" + (feedItems == null ? 0 : feedItems.size()));
			
			
			for (FeedItem fItem : feedItems) {
				
				try {
				   	jobLog.info(":::feedItem->" + fItem.getFeedItemUrl() + " will be saved now.");

					// A save failure skips the mark update and images and counts one failure.
					dao.save(fItem);
					
					if (StringHelper.isEmpty(feedInfo.getLastModified())) {
						// Turning an empty mark into "0" lets the parseLong below always receive
						// digits.
						feedInfo.setLastModified("0");
					}
					
					// Example: with a mark of "1000", an item time of 1500 sets the mark to "1500"
					// and sets publishedDatetime. A null publish time never moves the mark.
					if (fItem.getPublishDatetime() != null
						&&fItem.getPublishDatetime().getTime() > Long.parseLong(feedInfo.getLastModified())) {
						feedInfo.setLastModified(fItem.getPublishDatetime().getTime() + "");
						feedInfo.setPublishedDatetime(fItem.getPublishDatetime());
					}
					
					// track the latest publish datetime per feed
					if (fItem.getPublishDatetime() == null) {
						// no publish datetime to track for this item
					} else if (feedUpdateMap.containsKey(feedInfo.getFeedId())) {
						// if there is already a feedid, then only old one is before current
						if (feedUpdateMap.get(feedInfo.getFeedId()).before(fItem.getPublishDatetime())){
							// An entry is replaced only by a strictly later time.
							feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
						}
					} else {
						// Items without a publish time are left out of the map, so a feed whose
						// items all lack one is absent from it.
						feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
					}

					// Counted before images are parsed, so a later image error counts the same
					// item as failed as well.
					successCount++;
					
					if (jobLog.isInfoEnabled()) {
						jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds]"
								 + " save feedItem - done"
								 + ", id->" + fItem.getFeedItemId());
					}
					
					// Images are parsed from the stored bytes and linked through the item id read
					// after the save.
					PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(fItem.getFeedItemData());
					
					// save feeditem images
					if (psInfo != null && psInfo.getImageList() != null) {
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
				
				// Monitoring is sent only when the global switch is on.
				if (MonitorUtility.IS_MONITOR_ENABLE) {
					MonitorUtility.sendLogContent(null, null, null, fItem.getFeedItemId(), "AC Algorithm", "End", "Parse FtpFull Feed");
				}
				
                // Uploads only for feeds flagged YES that have a source type and URL, and only for
                // items with an id and non-empty data.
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
                    try {
                    	// The upload metadata is rebuilt from the item's stored JSON string.
                    	SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
                    	syndFeedItemInfo.jsonToMap(fItem.getFeedItemInfo());
                        // The stored bytes are decoded as UTF-8 to form the content uploaded under
                        // the id-named remote path.
                        FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl,
                                ConfigProperties.ftpServerPort,
                                ConfigProperties.ftpTopicselectUser,
                                ConfigProperties.ftpTopicselectUserPassword,
                                new String(fItem.getFeedItemData(), "UTF-8"),
                                remotePath,
                                false,
                                true,
                                fItem.getPublishDatetime(),
                                syndFeedItemInfo,
                                fItem.getFeedItemId().toString(),
                                fItem.getLastUpdateDatetime(),
                                fItem.getCreateDatetime());
                    }catch (Exception e) {
                        // Upload errors are printed and logged but leave both counts unchanged.
                        e.printStackTrace();
                        jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds] "
                                + " ftp error->"
                                + e.getMessage());
                    }
                    
                }
			}
			
			// The feed is updated even when some of its items failed; an error is logged and the
			// loop continues with the next feed.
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
		
		// A single call after all feeds with the NO flag; an exception from it propagates to the
		// caller.
		feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());

		jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds] "
				 + "successful->" + successCount
				 + ",failed->" + failedCount
				 + ",time->" + sw.getElapsedMsS());
		
		// Failures are reported only in the log line above and never in the return value.
		return successCount;
	}

}
