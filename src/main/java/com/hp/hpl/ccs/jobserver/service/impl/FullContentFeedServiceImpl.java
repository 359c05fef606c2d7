/*
 * Refreshes a batch of full-content feeds and stores their articles. For each feed, the loop first
 * records new HTTP change markers. It then has FeedsserviceRSSUtil turn the source into item
 * records and fills each FeedItem from its page-semantics XML. Each item is updated through the
 * DAO, its images are saved, and its content is either uploaded to FTP at once or queued for one
 * batch upload per feed. The feed row is written after its items, because item processing can
 * advance its lastArticleUpdateDatetime, and the newest publish time per feed is gathered in a
 * shared map written once at the end.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IFullContentFeedService;
import com.hp.hpl.ccs.jobserver.util.FeedsserviceRSSUtil;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.jobserver.vo.FtpUploadFileVo;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;

public class FullContentFeedServiceImpl implements IFullContentFeedService {
    private static Log jobLog = LogFactory.getLog(FullContentFeedServiceImpl.class);
    /**
     * Chooses the FTP mode for every call, as a mutable static: true collects each feed's uploads
     * and sends them in one batchFtpStoreFile call after that feed's items, false uploads each
     * item as soon as it is processed.
     */
    public static boolean BATCH_UPLOAD_FILE = true;

    @Resource(name = "dao")
    private DAO dao;
    @Resource(name = "feedService")
    private IFeedService feedService;
    @Resource(name = "feedUpdateInfoService")
    private IFeedUpdateInfoService feedUpdateInfoService;


    @Override
    public int processFullContentFeeds(List<FeedInfo> items) {
        // One timestamp for the whole run, so every item's last-check time and its fallback
        // publish time are identical within a call.
        Timestamp now = DateHelper.now();
        // successCount counts items whose update returned; failedCount counts items whose update
        // or image saves threw, so an item whose update succeeds but whose image save throws lands
        // in both.
        int successCount = 0;
        int failedCount = 0;
        StopWatch15 sw = new StopWatch15();
        StopWatch15 totalSw = new StopWatch15();
        totalSw.start();
        File feedDir = null;
        StoryFileFilter sff = null;
        FeedItem fItem = null;

        String uniqueURL = null;
        ArticleNode articleNode = null;
        PageSemanticsInfo psInfo = null;
        // Maps feed id to the newest publish time among items updated in this call; written once
        // after the loop with flag NO, and feeds with no updated items get no entry.
        Map<Long, Timestamp> feedUpdateMap = new HashMap<Long, Timestamp>();
        for (FeedInfo feedInfo : items) {
            sw.start();
            jobLog.info(":::[processFullContentFeeds] URL:" + feedInfo.getSourceUrl());
            // Without a source type the feed is skipped entirely: it is neither parsed nor written
            // back.
            if (feedInfo.getSourceType() == null) {
                jobLog.error(":::[processFullContentFeeds]sourceType is null for URL:" + feedInfo.getSourceUrl());
                continue;
            }
            //check web page changes or not
            WebPageChangeInfo preWebPageChangeInfo = new WebPageChangeInfo();
            preWebPageChangeInfo.setUrl(feedInfo.getSourceUrl());
            preWebPageChangeInfo.setLastModifed(feedInfo.getLastModified());
            preWebPageChangeInfo.setEtag(feedInfo.getEtag());
            // The stored Etag and Last-Modified go into the page-change check, and whatever comes
            // back replaces them on the feed; the result does not decide whether the feed is
            // parsed, and the new values are saved with the feed row at the end of this iteration.
            WebPageChangeInfo newWebPageChangeInfo = HttpClientUtil.getNewWebPageChangeInfo(preWebPageChangeInfo);
            feedInfo.setEtag(newWebPageChangeInfo.getEtag());
            feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
            feedInfo.setLastCheckDatetime(DateHelper.now());

            // Every item of these feeds is typed as RSS, whatever the feed's own source type.
            Integer feedItemType = CommonConsts.SOURCE_TYPE.RSS_ID.v();
            jobLog.info("<<<<<<<<>>>>>>>>>:::[processFullContentFeeds] feedInfo.getLastArticleUpdateDatetime():" + feedInfo.getLastArticleUpdateDatetime());

            // The feed's last article time and the DAO go to the converter along with the URL; a
            // null result is treated like an empty list, and the feed row is still updated below.
            List<SyndFeedItemInfo> syndFeedItemInfoList = FeedsserviceRSSUtil.ConvertToPageSemantics(feedInfo.getSourceUrl(), feedInfo.getLastArticleUpdateDatetime(),
                    dao, feedInfo, feedItemType);
            jobLog.info("<<<<<<<<>>>>>>>>>:::[processFullContentFeeds] feedItems size->" + (syndFeedItemInfoList != null ? syndFeedItemInfoList.size() : 0));
            if (syndFeedItemInfoList != null && syndFeedItemInfoList.size() > 0) {
                // Created per feed, so each batch upload holds only this feed's files.
                List<FtpUploadFileVo> ftpUploadFileVoList = new ArrayList<FtpUploadFileVo>();
                for (int i = 0; i < syndFeedItemInfoList.size(); i++) {
                    // Entries without a FeedItem or its id are skipped without being counted as
                    // success or failure and without any FTP upload.
                    if (syndFeedItemInfoList.get(i).getFeedItem() != null && syndFeedItemInfoList.get(i).getFeedItem().getFeedItemId() != null) {
                        sw.start();
                        fItem = syndFeedItemInfoList.get(i).getFeedItem();
                        fItem.setFeedInfo(feedInfo);
                        fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
                        fItem.setFeedItemType(feedItemType);
                        fItem.setFeedItemInfo(syndFeedItemInfoList.get(i).mapToJson());
                        fItem.setCategory(syndFeedItemInfoList.get(i).getFeed_item_category_name());
                        fItem.setFeedItemUrl(syndFeedItemInfoList.get(i).getFeed_item_url());
                        // The hashes are made from the item's own state, so they are computed only
                        // after the URL and the other fields above are set.
                        fItem.setFeedItemUrlHash(fItem.makeURLHash());
                        fItem.setFeedItemHash(fItem.makeItemHash());
                        fItem.setLastUpdateDatetime(now);
                        fItem.setLastCheckDatetime(now);
                        // Feeds flagged as needing review leave items NON_REVIEWED; all others
                        // mark them AUTO_REVIEWED.
                        fItem.setReviewFlag(feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v()
                                ? CommonConsts.REVIEW_FLAG.NON_REVIEWED.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());

                        //parse article node
                        String psStr = syndFeedItemInfoList.get(i).getFeed_item_content();
                        // Reset per item so that, when parsing fails before page semantics are
                        // read, the image save below sees null and does not store the previous
                        // item's images.
                        psInfo = null;
                        try {
                            if (StringHelper.isEmpty(psStr)) {
                            }
                            // A DocumentException or IOException from here on jumps to the
                            // handlers below, which mark the item PE and not an article; the item
                            // is still updated afterwards.
                            articleNode = PagesemanticsUtil.getArticleNodeFromString(psStr);
                            fItem.setNodeFlag(articleNode.getNodeFlag());
                            fItem.setTextNode(articleNode.getTextNode());
                            fItem.setPageNo(1);
                            // A missing or N/A headline is replaced by the parsed title with
                            // double quotes removed, and falls back to N/A if that is empty too.
                            if (StringHelper.isEmpty(fItem.getFeedItemHeadline()) || fItem.getFeedItemHeadline().equals("N/A")) {
                                fItem.setFeedItemHeadline(articleNode.getTitleNode().replaceAll("\"", ""));
                            }
                            if (StringHelper.isEmpty(fItem.getFeedItemHeadline()))
                                fItem.setFeedItemHeadline("N/A");
                            fItem.setImageNode(articleNode.getImageNode());
                            //save feedItemContent
                            fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));

                            //set imageNodeData and charCount and wordCount
                            psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);
                            fItem.setCharCount(psInfo.getTotalCharCount());
                            fItem.setWordCount(psInfo.getTotalWordCount());
                            try {
                                // The image list is serialized with the property names data and
                                // imageType passed to JsonHelper; an encoding error is only
                                // printed and the item carries on.
                                fItem.setImageNodeData(JsonHelper.toJsonString(psInfo.getImageList(), ImageInfo.class,
                                        new String[]{"data", "imageType"}).getBytes(ConfigProperties.charset));
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            fItem.setFeedItemDataLength(fItem.getFeedItemData() != null ? (long) fItem.getFeedItemData().length : 0L);

                            // Publish time defaults to the run timestamp and is replaced when the
                            // item carries a dateissue value.
                            if (fItem.getPublishDatetime() == null) {
                                fItem.setPublishDatetime(now);
                            }
                            if (!StringHelper.isEmpty(syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue())) {
                                try {
                                    // The value must match yyyy-MM-dd HH:mm:ss; if parsing fails,
                                    // the default stays and the feed's last article time is not
                                    // moved.
                                    fItem.setPublishDatetime(DateUtility.string2Timestamp("yyyy-MM-dd HH:mm:ss",
                                            syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue()));

                                    // The feed's last article time only moves forward: a stored
                                    // 1000 and an item at 1500 give 1500, while a later item at
                                    // 800 leaves 1500. Items without dateissue never move it.
                                    if (feedInfo.getLastArticleUpdateDatetime() != null) {
                                        if (feedInfo.getLastArticleUpdateDatetime() < fItem.getPublishDatetime().getTime()) {
                                            feedInfo.setLastArticleUpdateDatetime(fItem.getPublishDatetime().getTime());
                                        }
                                    } else {
                                        feedInfo.setLastArticleUpdateDatetime(fItem.getPublishDatetime().getTime());
                                    }
                                } catch (IllegalArgumentException ex) {
                                    ex.printStackTrace();
                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                jobLog.info(":::[processFullContentFeeds]feedId:" + feedInfo.getFeedId() + ",url->" +
                                        feedInfo.getSourceUrl() + "syndFeedItemInfoList.get(i).getFeed_entry_content_nitf_head_docdata_dateissue()" +
                                        " is empty, lastArticleUpdateDatetime->" + feedInfo.getLastArticleUpdateDatetime());
                            }
                            // AS plus article flag YES marks a successful parse.
                            fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
                            fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
                        } catch (DocumentException e1) {
                            jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl() + " Parse Article Node error." + "error->" + e1);
                            fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
                            fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
                        } catch (IOException e1) {
                            jobLog.debug(":::feedItem->" + fItem.getFeedItemUrl() + " Full Content RSS Feed output error." + "error->" + e1);
                            fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
                            fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
                        }
                        // Overrides the run timestamp set earlier; this later time is what the FTP
                        // upload receives.
                        fItem.setLastUpdateDatetime(DateHelper.now());
                        try {
                            jobLog.info(":::feedItem->" + fItem.getFeedItemUrl() + " will be updated now.");
                            // Any exception from the update or the image saves is caught below and
                            // counted as a failure, and it does not stop the loop.
                            dao.update(fItem);

                            //Gather max(publishDatetime) of the feed items per feedId to update feedUpdateInfo
                            if (fItem.getPublishDatetime() != null && feedUpdateMap.containsKey(feedInfo.getFeedId())) {
                                if (feedUpdateMap.get(feedInfo.getFeedId()).before(fItem.getPublishDatetime())) {
                                    feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
                                }
                            } else if (fItem.getPublishDatetime() != null) {
                                feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
                            }

                            // Counted as soon as the update returns, before images are saved.
                            successCount++;
                            if (jobLog.isInfoEnabled()) {
                                jobLog.info(":::[processFullContentFeeds]save feedItem - done, id->" + fItem.getFeedItemId());
                            }
                            jobLog.info(":::>>>>>>>>><<<<<<<<<[processFullContentFeeds]save ImageList");
                            if (psInfo != null && psInfo.getImageList() != null) {
                                jobLog.info(":::>>>>>>>>><<<<<<<<<[processFullContentFeeds]ImageList size()" + psInfo.getImageList().size());
                                // Each parsed image becomes a FeedItemImage row tied to this
                                // item's id.
                                for (int imIdx = 0; imIdx < psInfo.getImageList().size(); imIdx++) {
                                    FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(
                                            psInfo.getImageList().get(imIdx), fItem.getFeedItemId());

                                    jobLog.info(":::>>>>>>>>><<<<<<<<<[processFullContentFeeds]1111");
                                    dao.save(feedItemImage);
                                    jobLog.info(":::>>>>>>>>><<<<<<<<<[processFullContentFeeds]2222");
                                    if (jobLog.isInfoEnabled()) {
                                        jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            jobLog.error(":::[processFullContentFeeds]msg->" + ex.getMessage());
                            failedCount++;
                        }
                        sw.stop();
                        jobLog.info(":::[processFullContentFeeds]FeedItemId:" + fItem.getFeedItemId() + ",Time Cost:" + sw.getElapsedMsS());

                        //send monitor log
                        if (MonitorUtility.IS_MONITOR_ENABLE)
                            MonitorUtility.sendLogContent(null, null,
                                    null, fItem.getFeedItemId(), "AC Algorithm", "End",
                                    "Parse Feedsservice Feed From Agent Content Folder");

                        // This runs whether or not the database update succeeded.
                        // needUploadFtpFlag must be present and set to YES, and
                        // empty content is never uploaded.
                        if (fItem.getFeedInfo().getNeedUploadFtpFlag() != null
                                && fItem.getFeedInfo().getNeedUploadFtpFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v()
                                && fItem.getFeedInfo().getSourceType() != null
                                && fItem.getFeedInfo().getSourceUrl() != null
                                && fItem.getFeedItemId() != null
                                && fItem.getFeedItemData() != null
                                && fItem.getFeedItemData().length > 0) {
                            // The remote path is the directory derived from source type and URL
                            // plus the item id; for example, item 42 ends in /42.xml.
                            String remotePath = FtpUtil.generateFtpDir(fItem.getFeedInfo().getSourceType(), fItem.getFeedInfo().getSourceUrl())
                                    + "/" + fItem.getFeedItemId() + ".xml";
                            // Immediate upload: an FTP error is only logged, and the item's counts
                            // are unaffected.
                            if (!BATCH_UPLOAD_FILE) {//without batch upload, each item is uploaded to ftp on its own
                                try {
                                    long functionStartTime = System.currentTimeMillis();//calculate time cost of file upload
                                    FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, ConfigProperties.ftpServerPort,
                                            ConfigProperties.ftpTopicselectUser, ConfigProperties.ftpTopicselectUserPassword,
                                            psStr, remotePath, false, true, fItem.getPublishDatetime(), syndFeedItemInfoList.get(i),
                                            fItem.getFeedItemId().toString(), fItem.getLastUpdateDatetime(), fItem.getCreateDatetime());
                                    jobLog.info(":::isFullContent FeedsserviceRSSUtil each item upload to ftp time: " + (System.currentTimeMillis() - functionStartTime) + "ms");
                                    functionStartTime = System.currentTimeMillis();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    jobLog.error(":::[processFullContentFeeds] ftp error->" + ex.getMessage());
                                }
                            } else {
                                // Batch mode queues the same arguments for the per-feed batch
                                // upload after the item loop.
                                ftpUploadFileVoList.add(new FtpUploadFileVo(psStr, remotePath, false, true, fItem.getPublishDatetime(), syndFeedItemInfoList.get(i),
                                        fItem.getFeedItemId().toString(), fItem.getLastUpdateDatetime(), fItem.getCreateDatetime()));
                            }
                        }
                    }
                }
                // Runs once per feed after all its items; the returned count is only logged.
                if (BATCH_UPLOAD_FILE && ftpUploadFileVoList != null && ftpUploadFileVoList.size() > 0) {//batch upload files to ftp
                    long functionStartTime = System.currentTimeMillis();//calculate time cost of file upload
                    int successUploadCount = FtpUtil.batchFtpStoreFile(ConfigProperties.ftpServerUrl, ConfigProperties.ftpServerPort,
                            ConfigProperties.ftpTopicselectUser, ConfigProperties.ftpTopicselectUserPassword,
                            ftpUploadFileVoList);
                    jobLog.info(":::isFullContent FeedsserviceRSSUtil BATCH upload items to ftp time: " + (System.currentTimeMillis() - functionStartTime)
                            + "ms for feedId->" + feedInfo.getFeedId() + "(" + feedInfo.getSourceUrl() + ")" + ", upload files amount->" + successUploadCount);
                }
            }

            //update table feed
            try {
                // Runs for every feed that got past the source-type check, saving the refreshed
                // change markers, the check time and any advanced last article time; a failure is
                // logged and the next feed proceeds.
                dao.update(feedInfo);
                if (jobLog.isInfoEnabled()) {
                    jobLog.info(":::[processFullContentFeeds]Feed updated, feedId:" + feedInfo.getFeedId() + ",url->" + feedInfo.getSourceUrl()
                            + ",sourceType->" + feedInfo.getSourceType() + ", lastArticleUpdateDatetime->" + feedInfo.getLastArticleUpdateDatetime());
                }
            } catch (Exception ex) {
                jobLog.error(":::[processFullContentFeeds]" + ex.getMessage(), ex);
            }

        }

        //update table feed_update_info
        feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());

        // Total time covers all feeds and the final feed-update-info write.
        totalSw.stop();
        jobLog.info(":::[processFullContentFeeds]successful->" + successCount + ",failed->"
                + failedCount + ",time->" + totalSw.getElapsedMsS());
        // Only successes are returned; failures appear only in the log.
        return successCount;
    }
}
