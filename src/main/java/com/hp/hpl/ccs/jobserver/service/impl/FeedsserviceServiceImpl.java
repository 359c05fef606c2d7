/*
 * Turns each content-service feed into stored feed items, images and an optional FTP copy, then
 * records each feed's newest publish time. For every feed with a source type, the page change info
 * is refreshed and the item list is fetched through FeedsserviceUtil. Each item's page-semantics
 * content is parsed into article fields and saved through the shared DAO, and then its image
 * records are saved. Every feed is updated after its items, and one call to feedUpdateInfoService
 * at the end receives the latest publish times gathered across all feeds.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IFeedsserviceFeedService;
import com.hp.hpl.ccs.jobserver.util.FeedsserviceUtil;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;

/**
 * Both injected collaborators must be set before processFeedsserviceFeedFeeds runs, because every
 * save, update and the final publish-time report go through them.
 */
public class FeedsserviceServiceImpl implements IFeedsserviceFeedService {
	/**
	 * Writes to the shared "acw.job" log category rather than a per-class logger.
	 */
	private static Log jobLog = LogFactory.getLog("acw.job");

	/**
	 * Injected by the bean name "dao" and used for every save and update.
	 */
	@Resource(name = "dao")
	private DAO dao;
	/**
	 * Receives the per-feed latest publish times once, after all feeds are processed.
	 */
	@Resource(name = "feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;

	/**
	 * Returns only the number of items saved across all feeds; failed items are logged and counted
	 * but not returned, and items with empty content count as neither.
	 */
	@Override
	public int processFeedsserviceFeedFeeds(List<FeedInfo> items) {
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
		// Keyed by feed id and holding the newest publish time seen for that feed. It is shared
		// across all feeds in the call and sent in one batch at the end.
		Map<Long, Timestamp> feedUpdateMap = new HashMap<Long, Timestamp>();

		Iterator<FeedInfo> feedInfoIterator = items.iterator();
		WebPageChangeInfo preWebPageChangeInfo, newWebPageChangeInfo;
		Integer feedItemType;
		List<SyndFeedItemInfo> syndFeedItemInfoList;
		FeedInfo feedInfo;
		String psStr;
		// process each feed in turn
		while (feedInfoIterator.hasNext()) {
			feedInfo = feedInfoIterator.next();
			sw.start();
			jobLog.info(":::[processFeedsserviceTodayFeeds] URL:"
					+ feedInfo.getSourceUrl());

			// A feed without a source type is skipped entirely, so its etag and check time are not
			// updated and dao.update is never called for it.
			if (feedInfo.getSourceType() == null) {

				jobLog.error(":::[processFeedsserviceTodayFeeds]sourceType is null for URL:"
						+ feedInfo.getSourceUrl());
				continue;
			}

			// use webPage change detection
			preWebPageChangeInfo = new WebPageChangeInfo();
			// The stored URL, last-modified and etag are passed to the HTTP helper, and what it
			// returns replaces them on the feed, so the next run sends the new values.
			preWebPageChangeInfo.setUrl(feedInfo.getSourceUrl());
			preWebPageChangeInfo.setLastModifed(feedInfo.getLastModified());
			preWebPageChangeInfo.setEtag(feedInfo.getEtag());
			newWebPageChangeInfo = HttpClientUtil
					.getNewWebPageChangeInfo(preWebPageChangeInfo);

			// update feed info
			feedInfo.setEtag(newWebPageChangeInfo.getEtag());
			feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
			feedInfo.setLastCheckDatetime(DateHelper.now());
			// Every item from this path gets the same FEEDSSERVICE item type, whatever the feed's
			// own source type is.
			feedItemType = CommonConsts.SOURCE_TYPE.FEEDSSERVICE_ID.v();
			syndFeedItemInfoList = FeedsserviceUtil
					.ConvertToPageSemantics(feedInfo.getSourceUrl());
			// A null or empty item list skips straight to updating the feed, so its new etag and
			// check time are still saved.
			if (syndFeedItemInfoList != null
					&& syndFeedItemInfoList.size() > 0) {
				for (int i = 0; i < syndFeedItemInfoList.size(); i++) {
					fItem = new FeedItem();
					fItem.setFeedInfo(feedInfo);
					fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
					fItem.setFeedItemType(feedItemType);

					// construct feed info json
					fItem.setFeedItemInfo(syndFeedItemInfoList.get(i)
							.mapToJson());

					fItem.setFeedItemUrl(syndFeedItemInfoList.get(i)
							.getFeed_item_url());
					// Both hashes are computed only after the URL and info JSON have been assigned
					// above.
					fItem.setFeedItemUrlHash(fItem.makeURLHash());
					fItem.setFeedItemHash(fItem.makeItemHash());

					fItem.setCreateDatetime(now);
					fItem.setLastUpdateDatetime(now);
					fItem.setLastCheckDatetime(now);
					// Feeds flagged as needing review leave their items unreviewed, and all other
					// feeds mark them auto-reviewed.
					if (feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES
							.v()) {
						fItem.setReviewFlag(CommonConsts.REVIEW_FLAG.NON_REVIEWED
								.v());
					} else {
						fItem.setReviewFlag(CommonConsts.REVIEW_FLAG.AUTO_REVIEWED
								.v());
					}
					// psInfo is reset so that a parse failure below leaves it null and no images
					// from an earlier item are saved for this one.
					psInfo = null;
					psStr = syndFeedItemInfoList.get(i)
							.getFeed_item_content();
					try {
						// An empty content string skips the item entirely: no save, no FTP upload,
						// no stopwatch stop and no count.
						if (StringHelper.isEmpty(psStr)) {
							continue;
						}
						articleNode = PagesemanticsUtil
								.getArticleNodeFromString(psStr);
						fItem.setNodeFlag(articleNode.getNodeFlag());
						fItem.setTextNode(articleNode.getTextNode());

						// initial the default sequence of page with 1 ;
						fItem.setPageNo(1);

						// set headline from the article title if missing or N/A
						if (StringHelper.isEmpty(fItem.getFeedItemHeadline())
								|| fItem.getFeedItemHeadline().equals("N/A")) {
							// A new FeedItem has no headline set before this point, so the article
							// title normally supplies it, and "N/A" is the fallback when the title
							// is empty too.
							fItem.setFeedItemHeadline(articleNode
									.getTitleNode());
						}
						// if headline is still null, set N/A
						if (StringHelper.isEmpty(fItem.getFeedItemHeadline())) {
							fItem.setFeedItemHeadline("N/A");
						}
						fItem.setImageNode(articleNode.getImageNode());
						// The raw content is stored as bytes in the configured charset and is also
						// what gets uploaded to FTP later.
						fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));

						// retrieve totalCharCount and totalWordCount
						psInfo = PagesemanticsUtil
								.getHtmlElementsFromPageSemantics(psStr);
						// The character and word counts are totals over the page-semantics
						// elements, not over the raw string length.
						fItem.setCharCount(psInfo.getTotalCharCount());
						fItem.setWordCount(psInfo.getTotalWordCount());
						try {
							fItem.setImageNodeData(JsonHelper.toJsonString(
									psInfo.getImageList(), ImageInfo.class,
									new String[] { "data", "imageType" })
									.getBytes(ConfigProperties.charset));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						// Stores the byte length of the stored content, or 0 when no data was set.
						fItem.setFeedItemDataLength((fItem.getFeedItemData() != null ? (long) fItem
								.getFeedItemData().length : 0L));
						if (!StringHelper
								.isEmpty(syndFeedItemInfoList
										.get(i)
										.getFeed_entry_content_nitf_head_docdata_dateissue())) {
							try {
								// The issue date must match the "yyyy-MM-dd HH:mm:ss" pattern. If
								// parsing fails, only a stack trace is printed, and the check
								// below falls back to the run start time.
								fItem.setPublishDatetime(DateUtility
										.string2Timestamp(
												"yyyy-MM-dd HH:mm:ss",
												syndFeedItemInfoList
														.get(i)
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

						// AS marks a fully parsed article. The two catch blocks below set PE and
						// clear the article flag, and in both cases the item is still saved.
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
					} catch (DocumentException e) {
						jobLog.debug(":::feedItem->"
								+ fItem.getFeedItemUrl()
								+ " Parse Article Node error."
								+ "error->"
								+ e);

						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
					} catch (IOException e) {
						jobLog.debug(":::feedItem->"
								+ fItem.getFeedItemUrl()
								+ " RBMA XML output error."
								+ "error->"
								+ e);
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
					}

					// Recomputed just before saving, so the last-update time is later than the
					// creation time taken at the start of the run.
					fItem.setLastUpdateDatetime(DateHelper.now());
					try {
						jobLog.info(":::feedItem->" + fItem.getFeedItemUrl()
								+ " will be saved now.");
						// The save is expected to assign the item id that the image records, the
						// log lines and the FTP path below rely on.
						dao.save(fItem);
						if (fItem.getPublishDatetime() == null) {
							// An item without a publish datetime does not change the feed's latest time.
						} else if (feedUpdateMap.containsKey(feedInfo.getFeedId())) {
							// Keeps the later of the two times, so the map ends up with the newest
							// publish time per feed.
							if (feedUpdateMap.get(feedInfo.getFeedId()).before(
									fItem.getPublishDatetime())) {
								feedUpdateMap.put(feedInfo.getFeedId(),
										fItem.getPublishDatetime());
							}
						} else {
							feedUpdateMap.put(feedInfo.getFeedId(),
									fItem.getPublishDatetime());
						}
						// Counted as a success once the item is saved, even if some image saves
						// below fail, because each image error is caught and logged on its own.
						successCount++;

						if (jobLog.isInfoEnabled()) {
							jobLog.info(":::[processFeedsserviceFeeds]save feedItem - done, id->"
									+ fItem.getFeedItemId());
						}
						// psInfo is null when parsing failed, so such items never get image
						// records.
						if(psInfo != null && psInfo.getImageList() != null){
							for (int imIdx = 0; imIdx < psInfo.getImageList().size(); imIdx++) {
								FeedItemImage feedItemImage = ImageUtil
										.genFeedItemImageWithImageInfo(psInfo
												.getImageList().get(imIdx),
												fItem.getFeedItemId());
								// One failing image save is logged and the loop moves on to the
								// remaining images.
								try {
									dao.save(feedItemImage);
								} catch (Exception e) {
									jobLog.error(":::[processFeedsserviceFeeds]save feedItemImage, msg->"
											+ e.getMessage());
								}

								if (jobLog.isInfoEnabled()) {
									jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->"
											+ feedItemImage.getFeedItemImageId());
								}
							}
						}
					} catch (Exception e) {
						jobLog.error(":::[processFeedsserviceFeeds]msg->"
								+ e.getMessage());
						failedCount++;
					}
					// The stopwatch is started once per feed but stopped after each item that
					// reached the save step.
					sw.stop();

					jobLog.info(":::[processFeedsserviceFeeds]FeedItemId:"
							+ fItem.getFeedItemId() + ",Time Cost:"
							+ sw.getElapsedMsS());
					if (MonitorUtility.IS_MONITOR_ENABLE) {
						MonitorUtility.sendLogContent(
								null,
								null,
								null,
								fItem.getFeedItemId(),
								"AC Algorithm",
								"End",
								"Parse Feedsservice Feed From Agent Content Folder");
					}

					// The upload needs the feed's FTP flag set to YES, a saved item id and
					// non-empty content. For id 42, for example, the remote path is the generated
					// feed directory followed by "/42.xml".
					if (fItem.getFeedInfo().getNeedUploadFtpFlag() != null
							&& fItem.getFeedInfo().getNeedUploadFtpFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v()
							&& fItem.getFeedInfo().getSourceType() != null
							&& fItem.getFeedInfo().getSourceUrl() != null
							&& fItem.getFeedItemId() != null
							&& fItem.getFeedItemData() != null
							&& fItem.getFeedItemData().length > 0) {
						String remotePath = FtpUtil.generateFtpDir(
								fItem.getFeedInfo().getSourceType(), fItem
										.getFeedInfo().getSourceUrl())
								+ "/" + fItem.getFeedItemId() + ".xml";
						// FTP errors are logged only and do not change the success or failure
						// counts.
						try {
							FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl,
									ConfigProperties.ftpServerPort,
									ConfigProperties.ftpTopicselectUser,
									ConfigProperties.ftpTopicselectUserPassword,
									psStr, remotePath, false, true, fItem
											.getPublishDatetime(),
									syndFeedItemInfoList.get(i), fItem
											.getFeedItemId().toString(), fItem
											.getLastUpdateDatetime(), fItem
											.getCreateDatetime());
						} catch (Exception e) {
							e.printStackTrace();
							jobLog.error(":::[processFeedsserviceFeeds] ftp error->"
									+ e.getMessage());
						}
					}
				}
			}
			// The feed is updated after its items, so its new etag, last-modified and check time
			// are persisted even when items failed. A failure here is logged and the loop moves on
			// to the next feed.
			try {
				dao.update(feedInfo);
				if (jobLog.isInfoEnabled()) {
					jobLog.info(":::[processFeedsserviceFeeds]Feed updated, feedId:"
							+ feedInfo.getFeedId()
							+ ",url->"
							+ feedInfo.getSourceUrl()
							+ ",sourceType->"
							+ feedInfo.getSourceType());
				}
			} catch (Exception ex) {
				jobLog.error(":::[processFeedsserviceFeeds]" + ex.getMessage(),
						ex);
			}

		}

		// A single call for the whole batch, made after every feed has been processed, with the NO
		// flag passed along with the map.
		feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap,
				CommonConsts.COMMON_FLAG.NO.v());

		jobLog.info(":::[processFeedsserviceFeeds]successful->" + successCount
				+ ",failed->" + failedCount + ",time->" + sw.getElapsedMsS());

		// The total across all feeds; items that failed or were skipped for empty content are not
		// included.
		return successCount;
	}

}
