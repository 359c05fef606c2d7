/*
 * Reads each feed's source URL, refreshes the feed's HTTP change markers and turns the fetched
 * content into item records. Each record is saved as a feed item, then its images are saved and
 * its content is optionally uploaded to FTP, and the feed row itself is updated afterwards. Across
 * all feeds, a map keeps the latest publish time per feed id and is handed to the update-info
 * service once at the end. Images are saved only after their item, because each is built from the
 * item's id read after the item save.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IUSATodayFeedService;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;
import com.hp.hpl.ccs.jobserver.util.USATodayUtil;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;

public class USATodayServiceImpl implements IUSATodayFeedService {
	
	private static Log jobLog = LogFactory.getLog("acw.job");
	/**
	 * processUSATodayFeeds declares a local list of the same name, so that method works on its own
	 * list, not this field.
	 */
	List<SyndFeedItemInfo> syndFeedItemInfoList = new ArrayList<SyndFeedItemInfo>();
	@Resource(name="dao")
	private DAO dao;

	@Resource(name="feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;
	@Override
	public int processUSATodayFeeds(List<FeedInfo> items) {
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
		Map<Long, Timestamp> feedUpdateMap = new HashMap<Long, Timestamp>();
		for (FeedInfo feedInfo : items) {
			sw.start();
			jobLog.info(":::[processUSATodayFeeds] URL:"
					+ feedInfo.getSourceUrl());
			// A feed without a source type is skipped entirely: it is not fetched, and its row is
			// not updated.
			if (feedInfo.getSourceType() == null) {
				jobLog.error(":::[processUSATodayFeeds]sourceType is null for URL:"
						+ feedInfo.getSourceUrl());
				continue;
			}
			WebPageChangeInfo preWebPageChangeInfo = new WebPageChangeInfo();
			preWebPageChangeInfo.setUrl(feedInfo.getSourceUrl());
			preWebPageChangeInfo.setLastModifed(feedInfo.getLastModified());
			preWebPageChangeInfo.setEtag(feedInfo.getEtag());
			WebPageChangeInfo newWebPageChangeInfo = HttpClientUtil
					.getNewWebPageChangeInfo(preWebPageChangeInfo);

			// The new ETag and Last-Modified values are only copied onto the feed here; they reach
			// storage through the dao.update after the item loop.
			feedInfo.setEtag(newWebPageChangeInfo.getEtag());
			feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
			feedInfo.setLastCheckDatetime(DateHelper.now());
			
			Integer feedItemType = CommonConsts.SOURCE_TYPE.USAToday_ID.v();
			
			// A null or empty result means no items for this feed, but the feed row is still
			// updated below.
			List<SyndFeedItemInfo> syndFeedItemInfoList = USATodayUtil.ConvertToPageSemantics(feedInfo.getSourceUrl());
			if (syndFeedItemInfoList != null && syndFeedItemInfoList.size() > 0)
			{
				for (int i = 0; i < syndFeedItemInfoList.size(); i++)
				{
					fItem = new FeedItem();
					// psInfo is reset for each item so that, when parsing fails, the image loop
					// after the save finds null instead of the previous item's image list.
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
					// The review flag is unboxed outside any try, so a null value ends the whole
					// run with an exception; YES maps to NON_REVIEWED and any other value to
					// AUTO_REVIEWED.
					fItem.setReviewFlag(feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v()?
							CommonConsts.REVIEW_FLAG.NON_REVIEWED.v():
								CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
					String psStr = syndFeedItemInfoList.get(i).getFeed_item_content();
					try
					{
						// items without content are skipped and not saved
						if (StringHelper.isEmpty(psStr))
						{
							// This skips the item completely: no save, no stopwatch stop, no
							// monitoring message and no FTP upload.
							continue;
						}
						articleNode = PagesemanticsUtil.getArticleNodeFromString(psStr);
						fItem.setNodeFlag(articleNode.getNodeFlag());
						fItem.setTextNode(articleNode.getTextNode());
						fItem.setPageNo(1);
						// An empty or "N/A" headline is replaced by the article's title node, and
						// if that is empty too the headline falls back to "N/A".
						if (StringHelper.isEmpty(fItem.getFeedItemHeadline())||fItem.getFeedItemHeadline().equals("N/A"))
							fItem.setFeedItemHeadline(articleNode.getTitleNode());
						if (StringHelper.isEmpty(fItem.getFeedItemHeadline()))
							fItem.setFeedItemHeadline("N/A");
						fItem.setImageNode(articleNode.getImageNode());
						fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));
		
						psInfo =PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);
						fItem.setCharCount(psInfo.getTotalCharCount());
						fItem.setWordCount(psInfo.getTotalWordCount());
						try {
							fItem.setImageNodeData(JsonHelper.toJsonString(psInfo.getImageList(),ImageInfo.class,new String[]{"data","imageType"}).getBytes(ConfigProperties.charset));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// A null data array is stored as length 0.
						fItem.setFeedItemDataLength(fItem.getFeedItemData()!=null?(long) fItem.getFeedItemData().length:0L);
						
						// The issue date must match yyyy-MM-dd HH:mm:ss; a parse failure is only
						// printed, and the fallback below then uses the run's start time.
						if (!StringHelper.isEmpty(syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue()))
						{
						try {
							fItem.setPublishDatetime(DateUtility.string2Timestamp("yyyy-MM-dd HH:mm:ss",
									syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue()));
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
					}catch(DocumentException e) {
						jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl() + " Parse Article Node error." + "error->" + e);
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
					} 
					catch (IOException e) {
						jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl() + " USAToday XML output error." + "error->" + e);
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
					}	
					fItem.setLastUpdateDatetime(DateHelper.now());
					try {
						jobLog.info(":::feedItem->" + fItem.getFeedItemUrl()
								+ " will be saved now.");
						dao.save(fItem);
						// Keeps the latest publish time per feed id: for items published at 10:00
						// and then 09:00, the map holds 10:00 after both saves.
						if (fItem.getPublishDatetime() != null && feedUpdateMap.containsKey(feedInfo.getFeedId())) {
							if (feedUpdateMap.get(feedInfo.getFeedId()).before(
									fItem.getPublishDatetime())) {
								feedUpdateMap.put(feedInfo.getFeedId(),
										fItem.getPublishDatetime());
							}
						} else if (fItem.getPublishDatetime() != null) {
							feedUpdateMap.put(feedInfo.getFeedId(),
									fItem.getPublishDatetime());
						}
						successCount++;
						
						if (jobLog.isInfoEnabled()) {
							jobLog.info(":::[processUSATodayFeeds]save feedItem - done, id->"
									+ fItem.getFeedItemId());
						}

						if (psInfo != null && psInfo.getImageList() != null) {
							for (int imIdx = 0; imIdx < psInfo.getImageList()
									.size(); imIdx++) {
								FeedItemImage feedItemImage = ImageUtil
										.genFeedItemImageWithImageInfo(
												psInfo.getImageList().get(imIdx),
												fItem.getFeedItemId());
								dao.save(feedItemImage);
								if (jobLog.isInfoEnabled()) {
									jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->"
											+ feedItemImage.getFeedItemImageId());
								}
							}
						}
					} catch (Exception e) {
						jobLog.error(":::[processUSATodayFeeds]msg->"
								+ e.getMessage());
						failedCount++;
					}
					sw.stop();
					jobLog.info(":::[processUSATodayFeeds]FeedItemId:" + fItem.getFeedItemId() + ",Time Cost:" + sw.getElapsedMsS());
					if (MonitorUtility.IS_MONITOR_ENABLE)
					{
						MonitorUtility.sendLogContent(null, null, null, fItem.getFeedItemId(), 
								"AC Algorithm", "End", "Parse USAToday Feed From Agent Content Folder");

					}
					
					// Upload needs every condition: the upload flag is YES, the item data is
					// non-empty, the feed's source type and URL are set and the item has an id.
					// This is why items saved with an error can still be uploaded if data was set.
					if (fItem.getFeedInfo().getNeedUploadFtpFlag() !=null  && fItem.getFeedItemData() !=null && fItem.getFeedItemData().length >0&&   fItem.getFeedInfo().getNeedUploadFtpFlag() == CommonConsts.COMMON_FLAG.YES.v() && fItem.getFeedInfo().getSourceType()!=null && fItem.getFeedInfo().getSourceUrl() != null&& fItem.getFeedItemId() != null) {
						// For an item id of 42 the file goes to the generated feed directory as
						// "/42.xml".
						String remotePath = FtpUtil.generateFtpDir(fItem.getFeedInfo().getSourceType(), fItem.getFeedInfo().getSourceUrl()) + "/" + fItem.getFeedItemId() + ".xml";
						// FTP errors are logged only and change neither counter.
						try {
							FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, ConfigProperties.ftpServerPort
									, ConfigProperties.ftpTopicselectUser, ConfigProperties.ftpTopicselectUserPassword
									, psStr, remotePath, false, true, fItem.getPublishDatetime(), syndFeedItemInfoList.get(i)
									, fItem.getFeedItemId().toString(), fItem.getLastUpdateDatetime(), fItem.getCreateDatetime());
						} catch (Exception e) {
							e.printStackTrace();
							jobLog.error(":::[processUSATodayFeeds] ftp error->" + e.getMessage());
						}
					}
				}
					
			}


			// The feed row is saved whether or not any items were found, which persists the
			// refreshed ETag, Last-Modified and check time.
			try {
				dao.update(feedInfo);
				if (jobLog.isInfoEnabled()) {
					jobLog.info(":::[processUSATodayFeeds]Feed updated, feedId:" + feedInfo.getFeedId() + ",url->"
							+ feedInfo.getSourceUrl() + ",sourceType->"+ feedInfo.getSourceType());
				}
			} catch (Exception ex) {
				jobLog.error(":::[processUSATodayFeeds]" + ex.getMessage(), ex);
			}

		}
		// Called once, after all feeds, with the latest publish time collected for each feed that
		// saved at least one item.
		feedUpdateInfoService
				.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());
		jobLog.info(":::[processUSATodayFeeds]successful->" + successCount
				+ ",failed->" + failedCount + ",time->" + sw.getElapsedMsS());

		return successCount;
	}
}
