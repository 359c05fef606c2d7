/*
 * Imports RSS items for a batch of feeds. For each feed it refreshes the stored change info and
 * turns every fetched item into a FeedItem with parsed article nodes, counts and image data. It
 * then saves the item and its images and may upload the raw content over FTP. The newest publish
 * time of each feed is collected in one map across all feeds and passed to the feed update service
 * once, at the end. Each feed is updated after its items, so its new etag and check time are
 * stored even when no items came back; the number of saved items is returned.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IRSSFeedService;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.RSS2Util;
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

/**
 * ClassName: RSS2ServiceImpl<br>
 * Function: RSS Service Implements.
 */
public class RSS2ServiceImpl implements IRSSFeedService {
	
	private static Log jobLog = LogFactory.getLog(RSS2ServiceImpl.class);

	@Resource(name = "dao")
	private DAO dao;

	@Resource(name = "feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;

	@Override
	public int processRSSFeedFeeds(List<FeedInfo> items) {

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
		
		// Keyed by feed id, this holds the newest publish time among that feed's saved items; a
		// feed with no saved item gets no entry.
		Map<Long, Timestamp> feedUpdateMap = new HashMap<Long, Timestamp>();
		// iterate each feed
		for (FeedInfo feedInfo : items) {
		
			sw.start();
			jobLog.info(":::[processRSSFeedFeeds] URL:" + feedInfo.getSourceUrl());
			
			// A feed without a source type is skipped entirely, so it is neither fetched nor
			// updated.
			if (feedInfo.getSourceType() == null) {
				jobLog.error(":::[processRSSFeedFeeds]sourceType is null for URL:" + feedInfo.getSourceUrl());
				continue;
			}

			// calculate new file or web page change info
			jobLog.info(":::[processRSSFeedFeeds] calculate new webPageChangeInfo");
			WebPageChangeInfo preWebPageChangeInfo = new WebPageChangeInfo();
			preWebPageChangeInfo.setUrl(feedInfo.getSourceUrl());
			preWebPageChangeInfo.setLastModifed(feedInfo.getLastModified());
			preWebPageChangeInfo.setEtag(feedInfo.getEtag());
			
			// The previous etag and last-modified values go in so the helper can work out the new
			// change info. The results overwrite the feed's fields and are stored by the feed
			// update at the end of this loop.
			WebPageChangeInfo newWebPageChangeInfo = HttpClientUtil.getNewWebPageChangeInfo(preWebPageChangeInfo);
			feedInfo.setEtag(newWebPageChangeInfo.getEtag());
			feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
			feedInfo.setLastCheckDatetime(DateHelper.now());
				
			jobLog.info(":::[processRSSFeedFeeds] process TMS feed.");
			
			// Every item created here gets the RSS source type as its item type.
			Integer feedItemType = CommonConsts.SOURCE_TYPE.RSS_ID.v();
			//get SyndFeedItemInfo
			List<SyndFeedItemInfo> syndFeedItemInfoList = RSS2Util.ConvertToPageSemantics(feedInfo.getSourceUrl());
			
			// A null or empty item list goes straight to the feed update.
			if (syndFeedItemInfoList != null && syndFeedItemInfoList.size() > 0) {
				
				for (int i=0;i<syndFeedItemInfoList.size();i++){
					fItem = new FeedItem();
					psInfo = null;
					fItem.setFeedInfo(feedInfo);
					fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
					fItem.setFeedItemType(feedItemType);
					fItem.setFeedItemInfo(syndFeedItemInfoList.get(i).mapToJson()); //store mapToJson string to FeedItemInfo
					fItem.setFeedItemUrl(syndFeedItemInfoList.get(i).getFeed_item_url());
					fItem.setFeedItemUrlHash(fItem.makeURLHash());
					fItem.setFeedItemHash(fItem.makeItemHash());
					fItem.setCreateDatetime(now);
					fItem.setLastUpdateDatetime(now);
					fItem.setLastCheckDatetime(now);
					// Feeds flagged as needing review give items marked not yet reviewed; all
					// others are marked auto-reviewed.
					fItem.setReviewFlag(feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() ?
							CommonConsts.REVIEW_FLAG.NON_REVIEWED.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
					
					String psStr = syndFeedItemInfoList.get(i).getFeed_item_content(); //get PageSemantics String
					
					try {
						// An item with empty content is dropped by this continue before anything
						// is saved. It counts as neither a success nor a failure and gets no FTP
						// upload and no timing log.
						if (StringHelper.isEmpty(psStr)) {
							jobLog.info(":::[processRSSFeedFeeds] psStr[i] is empty");
							continue;
						}

						articleNode = PagesemanticsUtil.getArticleNodeFromString(psStr);

						fItem.setNodeFlag(articleNode.getNodeFlag());
						fItem.setTextNode(articleNode.getTextNode());

						fItem.setPageNo(1);
						// The headline falls back to the article's title node when it is empty or
						// the placeholder "N/A", and to "N/A" itself when the title is empty too.
						if (StringHelper.isEmpty(fItem.getFeedItemHeadline())||fItem.getFeedItemHeadline().equals("N/A")) {
							fItem.setFeedItemHeadline(articleNode.getTitleNode());
						}
						if (StringHelper.isEmpty(fItem.getFeedItemHeadline())) {
							fItem.setFeedItemHeadline("N/A");
						}
						fItem.setImageNode(articleNode.getImageNode());
						// The raw content is stored as bytes in the configured charset; the data
						// length set below is the byte count, not the character count.
						fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));
						
						// psInfo is reset to null for each item, so if parsing fails before this
						// line the image loop after saving is skipped.
						psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);
						fItem.setCharCount(psInfo.getTotalCharCount());
						fItem.setWordCount(psInfo.getTotalWordCount());
						
						try {
							// Image info is stored as JSON bytes; an encoding failure only prints
							// a stack trace and leaves the image node data unset.
							fItem.setImageNodeData((JsonHelper.toJsonString(psInfo.getImageList(), ImageInfo.class,
									new String[] { "data", "imageType" })).getBytes(ConfigProperties.charset));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						fItem.setFeedItemDataLength(fItem.getFeedItemData() != null ? (long) fItem.getFeedItemData().length : 0L);
						
						// A missing or unparsable issue date leaves the publish time null, and the
						// check below then falls back to the batch start time.
						if (!StringHelper.isEmpty(syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue())) {
							try {
								fItem.setPublishDatetime(
										DateUtility.string2Timestamp("yyyy-MM-dd HH:mm:ss", syndFeedItemInfoList.get(i)
												.getFeed_entry_content_nitf_head_docdata_dateissue()));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					
						if (fItem.getPublishDatetime() == null) {
							fItem.setPublishDatetime(now);
						}
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
					} catch (DocumentException e) {
						jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl() + " Parse Article Node error." + "error->" + e);
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
					} catch (IOException e) {
						jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl() + " USAToday XML output error." + "error->" + e);
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
					}
					fItem.setLastUpdateDatetime(DateHelper.now());
					
					try {
						jobLog.info(":::feedItem->" + fItem.getFeedItemUrl() + " will be saved now.");
						dao.save(fItem);

						// The publish time is null only when parsing failed above. Otherwise the
						// map keeps the later of the stored and new times: items at 10:00, 12:00
						// and 11:00 leave 12:00.
						if (fItem.getPublishDatetime() == null) {
							// An item without a publish datetime does not change the feed's latest time.
						} else if (feedUpdateMap.containsKey(feedInfo.getFeedId())) {
							if (feedUpdateMap.get(feedInfo.getFeedId()).before(fItem.getPublishDatetime())) {
								feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
							}
						} else {
							feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
						}
						successCount++;

						if (jobLog.isInfoEnabled()) {
							jobLog.info(":::[processRSSFeedFeeds]save feedItem - done, id->" + fItem.getFeedItemId());
						}
						
						// Images are saved only after the item because they take its generated id;
						// a failed image save is logged and does not change the success count.
						if (psInfo!=null && psInfo.getImageList() != null) {
							for (int imIdx = 0; imIdx < psInfo.getImageList().size(); imIdx++) {
								FeedItemImage feedItemImage = ImageUtil
										.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), fItem.getFeedItemId());
								try {
									dao.save(feedItemImage);
									if (jobLog.isInfoEnabled()) {
										jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->"
												+ feedItemImage.getFeedItemImageId());
									}
								} catch (Exception e) {
									if (jobLog.isInfoEnabled()) {
										jobLog.info(":::>>>[processSavefeedItemImage]fail to save feedItemImage, feeditem id->"
												+ fItem.getFeedItemId());
									}
								}
							}
						}	
					} catch (Exception e) {
						jobLog.error(":::[processRSSFeedFeeds]" + "msg->" + e.getMessage());
						failedCount++;
					}
					// The time is logged per item, while the stopwatch is started once per feed.
					sw.stop();
					jobLog.info(":::[processRSSFeedFeeds]FeedItemId:" + fItem.getFeedItemId() + ",Time Cost:" + sw.getElapsedMsS());
					if(MonitorUtility.IS_MONITOR_ENABLE){
						MonitorUtility.sendLogContent(null, null, null, fItem.getFeedItemId(), "AC Algorithm", "End", "Parse RSSFeed Feed From Agent Content Folder");
					}
					// ftp store feedItem xml file
					if(fItem.getFeedInfo().getNeedUploadFtpFlag() != null 
							&& fItem.getFeedItemData() != null 
							&& fItem.getFeedItemData().length > 0
							&& fItem.getFeedInfo().getNeedUploadFtpFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v()
							&& fItem.getFeedInfo().getSourceType() != null
							&& fItem.getFeedInfo().getSourceUrl() != null
							&& fItem.getFeedItemId() != null){
						// The remote path is the directory built from source type and URL plus the
						// item id, so id 42 gives that directory followed by "/42.xml".
						String remotePath = FtpUtil.generateFtpDir(
								fItem.getFeedInfo().getSourceType(),
								fItem.getFeedInfo().getSourceUrl()) + "/" + fItem.getFeedItemId()
								+ ".xml";
						// FTP failures are only logged; the item stays saved and counted.
						try {
							FtpUtil.ftpStoreFile(
									ConfigProperties.ftpServerUrl,
									ConfigProperties.ftpServerPort,
									ConfigProperties.ftpTopicselectUser,
									ConfigProperties.ftpTopicselectUserPassword,
									psStr,
									remotePath, 
									false, true,
									fItem.getPublishDatetime(),
									syndFeedItemInfoList.get(i),
									fItem.getFeedItemId().toString(),
									fItem.getLastUpdateDatetime(),
									fItem.getCreateDatetime()
									);

						} catch (Exception e) {
							e.printStackTrace();
							jobLog.error(":::[processRSSFeedFeeds] ftp error->" + e.getMessage());
						}
					}	
				}
			}
			
			// This update runs for every feed that passed the source type check, whatever happened
			// to its items; a failure is logged and the next feed goes on.
			try {
				dao.update(feedInfo);
				if (jobLog.isInfoEnabled()) {
					jobLog.info(":::[processRSSFeedFeeds]Feed updated, feedId:" + feedInfo.getFeedId() + ",url->" + feedInfo.getSourceUrl()
						+ ",sourceType->" + feedInfo.getSourceType());
				}
			} catch (Exception ex) {
				jobLog.error(":::[processRSSFeedFeeds]" + ex.getMessage(), ex);
			}
		}
		
		// Called once, after all feeds, with the newest publish time per feed and the NO flag.
		feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());
		
		jobLog.info(":::[processRSSFeedFeeds]" + "successful->" + successCount + ",failed->" + failedCount + ",time->" + sw.getElapsedMsS());
		
		// Only successes are returned; failures appear only in the log.
		return successCount;
		
	}

}
