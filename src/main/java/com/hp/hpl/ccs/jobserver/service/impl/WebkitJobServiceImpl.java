/*
 * Turns feed sources into saved feed items and sends those items to a Webkit rendering service,
 * then reads the finished results back. The three processChangedFeedItems variants compare each
 * stored FeedInfo with fresh etag, last-modified and published-date values. They turn changed
 * syndication, source-link or Twitter input into FeedItems and pass them to saveChangedfeedItems,
 * which deduplicates, saves, updates and records per-feed update times. sendJobs sorts items into
 * batches and sends each batch through one of two paths, chosen by the useWebkitService setting:
 * the OrderService client, which leaves a TaskCached entry in cacheHelper, or an HTTP POST of a
 * JSON order list. queryWebkitFinishedTasks uses the same setting to read results back, and
 * processClipping renders clipping sources straight to images.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.Base64;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.HashUtil;
import com.hp.hpl.ccs.jobserver.ClippingConsts;
import com.hp.hpl.ccs.jobserver.WebkitServiceConsts;
import com.hp.hpl.ccs.jobserver.helper.ICacheHelper;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.service.ICacheService;
import com.hp.hpl.ccs.jobserver.service.IClippingFetcher;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.jobserver.service.ILiveClippingJobService;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.jobserver.stat.TaskMetric;
import com.hp.hpl.ccs.jobserver.stat.TaskMetricsManager;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.jobserver.util.FeedUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.MiscHelper;
import com.hp.hpl.ccs.jobserver.util.OptionUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.SnsFeedUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedEx;
import com.hp.hpl.ccs.jobserver.util.TwitterFeed;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTask;
import com.hp.hpl.ccs.jobserver.vo.TaskCached;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.ccs.service.IFeedUpdateInfoService;
import com.hp.hpl.ccs.util.HttpClientUtil;
import com.hp.hpl.ccs.util.WebPageChangeInfo;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.ccs.webkit.client.OrderService;
import com.hp.hpl.ccs.webkit.client.impl.ClientConfiguration;
import com.hp.hpl.ccs.webkit.client.impl.OrderServiceImpl;
import com.hp.hpl.ccs.webkit.client.impl.OrderServiceUtil;
import com.hp.hpl.ccs.webkit.client.request.Option;
import com.hp.hpl.ccs.webkit.client.request.SendTaskRequest;
import com.hp.hpl.ccs.webkit.client.response.QueryFinishedTasksResult;
import com.hp.hpl.ccs.webkit.client.response.Task;
import com.hp.hpl.helper.misc.BeanHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.sun.syndication.feed.synd.SyndFeed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * check and process webkit tasks
 */
public class WebkitJobServiceImpl implements IWebkitJobService {
  /**
   * Logger named "acw.job", shared by every method here; most messages carry a ":::[method]"
   * prefix so a line can be traced to the path that wrote it.
   */
  private static Log jobLog = LogFactory.getLog("acw.job");

  public static final String CREATE_URL = "Create";

  /**
   * Appended to ConfigProperties.wkServerURL to form the endpoint that sendOneJobOld posts its
   * whole order list to.
   */
  public static final String CREATE_LIST_URL = "CreateList";
  
  /**
   * Appended to ConfigProperties.wkServerURL to form the endpoint that queryWebkitFinishedTasksOld
   * reads achieved orders from with a GET.
   */
  public static final String QUERY_URL = "GetList/Achieved";

  /**
   * Renders a clipping source URL into an image URL for processClipping, given the region set
   * chosen from the feed's source type.
   */
  @Resource(name = "clippingFetcher")
  private IClippingFetcher clippingFetcher;

  /**
   * Saves the changed FeedInfo in updateFeedInfos and the FeedItem and FeedItemImage rows that
   * processClipping creates.
   */
  @Resource(name = "dao")
  private DAO dao;

  /**
   * Saves and updates items in saveChangedfeedItems, loads items by id in the older query path,
   * and records JSON errors and SmartPrint results for finished tasks.
   */
  @Resource(name = "feedItemService")
  private IFeedItemService feedItemService;

  @Resource(name = "feedService")
  private IFeedService feedService;

  /**
   * Used only in saveChangedfeedItems: removeDupItemsByHash is expected to shrink the given list,
   * because its size is read again right after the call, and findNeedUpdateItems picks which saved
   * items get an update by URL.
   */
  @Resource(name = "cacheService")
  private ICacheService cacheService;

  /**
   * Receives each FeedInfo whose page changed from updateFeedInfos, after that FeedInfo has been
   * saved.
   */
  @Resource(name = "liveClippingJobService")
  private ILiveClippingJobService liveClippingJobService;

  /**
   * Receives a map of feed id to published time built from the items saved in
   * saveChangedfeedItems.
   */
  @Resource(name = "feedUpdateInfoService")
  private IFeedUpdateInfoService feedUpdateInfoService;
  
  /**
   * State shared by the send and query paths: sendOneJobExternal puts a TaskCached under
   * TaskCached.makeKey(clientId, resourceId), and queryWebkitFinishedTasksEx reads it back with
   * the same key. A finished task with no entry is deleted from the service and produces no
   * AlgorithmTask.
   */
  @Resource(name="cacheHelper")
  private ICacheHelper cacheHelper;

  /**
   * Checks each feed's source page against its stored etag and last-modified values. Only for
   * pages reported as changed, it saves the FeedInfo and hands it to
   * liveClippingJobService.sendOneJob. Unchanged feeds get new etag, last-modified and check-time
   * values on the objects but are not saved here. The method returns null, so callers receive no
   * item lists.
   */
  @Override
  public List<FeedItem>[] updateFeedInfos(List<FeedInfo> originalFeedInfos) throws ServiceException {
    final String methodName = "updateFeedInfos";
    List<FeedInfo> feedInfos = new ArrayList<FeedInfo>();
    FeedInfo feedInfo = null;
    Iterator<FeedInfo> feedIter = originalFeedInfos.iterator();
    WebPageChangeInfo preWebPageChangeInfo;
    WebPageChangeInfo newWebPageChangeInfo;
    // One timestamp is taken for the whole call, so every feed checked in this run gets the same
    // lastCheckDatetime.
    Timestamp now = DateHelper.now();
    while (feedIter.hasNext()) {
      feedInfo = feedIter.next();
      preWebPageChangeInfo = new WebPageChangeInfo();
      preWebPageChangeInfo.setUrl(feedInfo.getSourceUrl());
      preWebPageChangeInfo.setLastModifed(feedInfo.getLastModified());
      preWebPageChangeInfo.setEtag(feedInfo.getEtag());
      // HttpClientUtil compares the page with the prior etag and last-modified values and returns
      // the new values plus a changed flag; the next lines copy the new values onto the FeedInfo
      // before the flag is tested.
      newWebPageChangeInfo = HttpClientUtil.getNewWebPageChangeInfo(preWebPageChangeInfo);
      feedInfo.setEtag(newWebPageChangeInfo.getEtag());
      feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
      feedInfo.setLastCheckDatetime(now);
      feedInfos.add(feedInfo);
      jobLog.info("[liveClipping-web content]contentProfileItemId->"
            + feedInfo.getFeedId() + ", the web page is "
            + (newWebPageChangeInfo.isWebPageChanged() ? "" : "not") + " changed.");
            
      // An unchanged page skips both the save and the job, so the new check time set above is not
      // stored for that feed.
      if (!newWebPageChangeInfo.isWebPageChanged()) {
        continue;
      }
      // The feed is saved with its new change data before sendOneJob is called; the boolean it
      // returns is used only for the log line below.
      this.dao.saveOrUpdate(feedInfo);
      boolean isSavedFeedItem = liveClippingJobService.sendOneJob(feedInfo);
      if (jobLog.isInfoEnabled()) {
        jobLog.info(":::[" + methodName + "]feedId->" + feedInfo.getFeedId() + ",item->"
            + (isSavedFeedItem ? 1 : 0));
      }
    }
    return null;
  }

  /**
   * Turns parsed syndication feeds into FeedItems for feeds whose content changed. Each SyndFeedEx
   * is matched to its FeedInfo by hashing its feed URL, and one with no match is logged and
   * skipped. A matched feed with no parsed SyndFeed, or with neither a new published date nor a
   * changed page, is still passed on so its check data gets written, but it adds no items.
   */
  @Override
  public List<FeedItem>[] processChangedFeedItems(List<FeedInfo> feeds, Collection<SyndFeedEx> syndFeedMap) throws ServiceException {
    final String methodName = "processChangedFeedItems";

    // A null collection returns null before any feed is touched, so no check data is updated and
    // saveChangedfeedItems is not called.
    if (syndFeedMap == null) {
      return null;
    }

    // feedMap is read below with HashUtil.hash of a URL, so it is used as keyed by the hash of
    // each feed's sourceUrl. A null result becomes an empty map, so every lookup then misses and
    // is logged as not found.
    Map<String, Object> feedMap = MiscHelper.toHashKeyMap(feeds, "sourceUrl");
    if (feedMap == null) {
      feedMap = new HashMap<String, Object>();
    }

    if (jobLog.isInfoEnabled()) {
      jobLog.info(":::[" + methodName + "]feeds->" + (feeds == null ? 0 : feeds.size())
          + ",syndFeeds->" + syndFeedMap.size());
    }

    List<FeedItem> newFeedItems = new ArrayList<FeedItem>();
    List<FeedInfo> newFeeds = new ArrayList<FeedInfo>();

    SyndFeedEx syndFeedEx = null;
    Iterator<SyndFeedEx> feedIter = syndFeedMap.iterator();
    while (feedIter.hasNext()) {
      syndFeedEx = feedIter.next();
      // A SyndFeedEx is used only when the hash of its feed URL matches the key of one of the
      // stored feeds passed in.
      String urlHash2 = HashUtil.hash(syndFeedEx.getFeedURL());
      FeedInfo _feedInfo = (FeedInfo) feedMap.get(urlHash2);
      if (_feedInfo == null) {
        jobLog.error(":::[" + methodName + "]feed url->" + syndFeedEx.getFeedURL()
            + " not found in db,ignore");
        continue;
      }
      WebPageChangeInfo preWebPageChangeInfo = new WebPageChangeInfo();
      preWebPageChangeInfo.setUrl(_feedInfo.getSourceUrl());
      preWebPageChangeInfo.setLastModifed(_feedInfo.getLastModified());
      preWebPageChangeInfo.setEtag(_feedInfo.getEtag());
      WebPageChangeInfo newWebPageChangeInfo = HttpClientUtil
          .getNewWebPageChangeInfo(preWebPageChangeInfo);
      _feedInfo.setEtag(newWebPageChangeInfo.getEtag());
      _feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
      _feedInfo.setLastCheckDatetime(DateHelper.now());

      // With no parsed feed, the FeedInfo is still added, so feedService.updateAll stores its new
      // etag, last-modified and check time, but no items are built for it.
      if (syndFeedEx.getSyndFeed() == null) {
        newFeeds.add(_feedInfo);
        continue;
      }
      // A feed without a published date takes the current time, which differs from any stored
      // value except one from the same millisecond, so such a feed is treated as changed.
      long newPublishedDate = syndFeedEx.getSyndFeed().getPublishedDate() == null ? System
          .currentTimeMillis() : syndFeedEx.getSyndFeed().getPublishedDate().getTime();
      if (newPublishedDate <= 0) { // fall back to the current time for an epoch date
        newPublishedDate = System.currentTimeMillis();
      }
      boolean publishedDateIsChanged = false;
      // Example: a stored value of 1000 and a new value of 1000 count as unchanged; a stored 1000
      // with a new 2000, or no stored value at all, count as changed. The new value is stored in
      // every case.
      if (_feedInfo.getPublishedDatetime() == null
          || ((_feedInfo.getPublishedDatetime() != null && newPublishedDate != _feedInfo
              .getPublishedDatetime().getTime()))) {
        publishedDateIsChanged = true;
      }
      _feedInfo.setPublishedDatetime(new Timestamp(newPublishedDate));

      // Items are built only when the published date moved or the HTTP check reports a changed
      // page; otherwise the feed is kept only for its updated check fields.
      if (!publishedDateIsChanged && !newWebPageChangeInfo.isWebPageChanged()) {
        newFeeds.add(_feedInfo);
        continue;
      }

      SyndFeed syndFeed = syndFeedEx.getSyndFeed();

      // The entries come back as a map, so entries that map to the same key collapse to a single
      // item before they are saved.
      Map<String, FeedItem> feedItemMap = FeedUtil.syndEntries2SourceInfo(syndFeed.getEntries(),
          _feedInfo, syndFeedEx.getCopyright());
      if (jobLog.isInfoEnabled()) {
        jobLog.info(":::[" + methodName + "]feedId->" + _feedInfo.getFeedId() + ",items->"
            + feedItemMap.values().size());
      }
      newFeeds.add(_feedInfo);
      newFeedItems.addAll(feedItemMap.values());

    }
    return this.saveChangedfeedItems(methodName, newFeedItems, newFeeds);
  }
  
  /**
   * process feeds whose source is a plain web link instead of a syndication feed
   */
  @Override
  public List<FeedItem>[] processChangedFeedItems(List<FeedInfo> feeds) throws ServiceException {
    // Handles feeds whose source is a page link rather than a syndication feed, iterating the
    // given list itself. It applies the same HTTP and published-date tests as the syndication
    // variant, and it builds items from the FeedInfo alone through
    // FeedUtil.syndEntries2SourceInfo4SourceLink.
    final String methodName = "processChangedFeedItems";

    Map<String, Object> feedMap = MiscHelper.toHashKeyMap(feeds, "sourceUrl");
    if (feedMap == null) {
      feedMap = new HashMap<String, Object>();
    }
    if (jobLog.isInfoEnabled()) {
      jobLog.info(">>>SourceLink>>>:::[" + methodName + "]feeds source link ->"
          + (feeds == null ? 0 : feeds.size()));
    }

    List<FeedItem> newFeedItems = new ArrayList<FeedItem>();
    List<FeedInfo> newFeeds = new ArrayList<FeedInfo>();
    // Each feed is looked up again in feedMap by the hash of its own sourceUrl, so the FeedInfo
    // that gets updated is the one held in the map for that key.
    for (int sourceLinkNum = 0; sourceLinkNum < feeds.size(); sourceLinkNum++) {
      String urlHash2 = HashUtil.hash(feeds.get(sourceLinkNum).getSourceUrl());
      FeedInfo _feedInfo = (FeedInfo) feedMap.get(urlHash2);
      if (_feedInfo == null) {
        jobLog.error(">>>SourceLink>>>:::[" + methodName + "]feed source link url->"
            + feeds.get(sourceLinkNum).getSourceUrl() + " not found in db,ignore");
        continue;
      }
      WebPageChangeInfo preWebPageChangeInfo = new WebPageChangeInfo();
      preWebPageChangeInfo.setUrl(_feedInfo.getSourceUrl());
      preWebPageChangeInfo.setLastModifed(_feedInfo.getLastModified());
      preWebPageChangeInfo.setEtag(_feedInfo.getEtag());
      WebPageChangeInfo newWebPageChangeInfo = HttpClientUtil
          .getNewWebPageChangeInfo(preWebPageChangeInfo);
      _feedInfo.setEtag(newWebPageChangeInfo.getEtag());
      _feedInfo.setLastModified(newWebPageChangeInfo.getLastModifed());
      _feedInfo.setLastCheckDatetime(DateHelper.now());

      // newPublishedDate is the current time, so when compared with a date stored by an earlier
      // run it differs and publishedDateIsChanged becomes true.
      long newPublishedDate = System.currentTimeMillis();
      if (newPublishedDate <= 0) { // fall back to the current time for an epoch date
        newPublishedDate = System.currentTimeMillis();
      }
      boolean publishedDateIsChanged = false;
      if (_feedInfo.getPublishedDatetime() == null
          || ((_feedInfo.getPublishedDatetime() != null && newPublishedDate != _feedInfo
              .getPublishedDatetime().getTime()))) {
        publishedDateIsChanged = true;
      }
      _feedInfo.setPublishedDatetime(new Timestamp(newPublishedDate));

      // As in the syndication variant, an unchanged feed is still added to newFeeds so that its
      // new check data is written by saveChangedfeedItems.
      if (!publishedDateIsChanged && !newWebPageChangeInfo.isWebPageChanged()) {
        newFeeds.add(_feedInfo);
        continue;
      }
      // The returned map is used for its values only; its size is logged as the item count for
      // this feed.
      Map<String, FeedItem> feedItemMap = FeedUtil.syndEntries2SourceInfo4SourceLink(_feedInfo);
      if (jobLog.isInfoEnabled()) {
        jobLog.info(">>>SourceLink>>>:::[" + methodName + "]feedId source link->"
            + _feedInfo.getFeedId() + ",items->" + feedItemMap.values().size());
      }
      newFeeds.add(_feedInfo);
      newFeedItems.addAll(feedItemMap.values());
    }
    return this.saveChangedfeedItems(methodName, newFeedItems, newFeeds);
  }

  @Override
  public List<FeedItem>[] processChangedFeedItems(List<FeedInfo> feeds,
      List<TwitterFeed> twitterFeeds) throws ServiceException {
    // Twitter variant: each TwitterFeed is matched by the hash of the source URL of the FeedInfo
    // it carries. There is no HTTP change check here. A feed with no tweet links only gets a new
    // check time, while a feed with links gets its published time set to now and its items built
    // by SnsFeedUtil.retrieveFeedItems.
    final String methodName = "processChangedFeedItems-twitter";

    // for twitter profile src url
    if (twitterFeeds == null) {
      // A null twitterFeeds list returns null without saving anything; an empty list still reaches
      // saveChangedfeedItems with empty lists.
      return null;
    }

    Map<String, Object> feedMap = MiscHelper.toHashKeyMap(feeds, "sourceUrl");
    if (feedMap == null) {
      feedMap = new HashMap<String, Object>();
    }

    if (jobLog.isInfoEnabled()) {
      jobLog.info(":::[" + methodName + "]feeds->" + (feeds == null ? 0 : feeds.size())
          + ",twitterFeeds->" + twitterFeeds.size());
    }

    List<FeedItem> newFeedItems = new ArrayList<FeedItem>();
    List<FeedInfo> newFeeds = new ArrayList<FeedInfo>();

    TwitterFeed twitterFeed = null;
    Iterator<TwitterFeed> feedIter = twitterFeeds.iterator();
    while (feedIter.hasNext()) {
      twitterFeed = feedIter.next();
      String urlHash2 = HashUtil.hash(twitterFeed.getFeedInfo().getSourceUrl());
      FeedInfo _feedInfo = (FeedInfo) feedMap.get(urlHash2);
      if (_feedInfo == null) {
        jobLog.error(":::[" + methodName + "]feed url->"
            + twitterFeed.getFeedInfo().getSourceUrl() + " not found in db,ignore");
        continue;
      }

      _feedInfo.setLastCheckDatetime(DateHelper.now());

      // A null or empty link list keeps the feed so its check time is saved, but it builds no
      // items.
      if (twitterFeed.getTweetLinks() == null || twitterFeed.getTweetLinks().size() == 0) {
        newFeeds.add(_feedInfo);
        continue;
      }
      long newPublishedDate = System.currentTimeMillis();
      boolean publishedDateIsChanged = false;
      _feedInfo.setPublishedDatetime(new Timestamp(newPublishedDate));

      // Items are built from the TwitterFeed and the stored FeedInfo, not from the FeedInfo the
      // TwitterFeed carries.
      Map<String, FeedItem> feedItemMap = SnsFeedUtil.retrieveFeedItems(twitterFeed, _feedInfo);
      if (jobLog.isInfoEnabled()) {
        jobLog.info(":::[" + methodName + "]feedId->" + _feedInfo.getFeedId()
            + ",twitterFeedItems->" + feedItemMap.values().size());
      }
      newFeeds.add(_feedInfo);
      newFeedItems.addAll(feedItemMap.values());
    }
    return this.saveChangedfeedItems(methodName, newFeedItems, newFeeds);
  }

  /**
   * Shared tail of the processChangedFeedItems variants. The steps run in this order: drop
   * duplicate-hash items, save the rest, let cacheService pick saved items that need an update and
   * append the updated results, update all feeds, then record per-feed update times. Only element
   * 0 of the returned two-element array is set; element 1 stays null.
   */
  private List<FeedItem>[] saveChangedfeedItems(String methodName, List<FeedItem> newFeedItems,
      List<FeedInfo> newFeeds) throws ServiceException {

    // Java cannot create an array of a generic type, so a raw List array is created and returned
    // as List<FeedItem>[].
    List<FeedItem>[] arrays = new List[2];
    int newItemCount = 0;
    int uniqueNewItemCount = 0;
    int savedItemCount = 0;
    newItemCount = newFeedItems.size();
    // remove feedItems with duplicate hashes from newFeedItems list
    this.cacheService.removeDupItemsByHash(newFeedItems);
    // Read after the dedup call, so newItemCount minus this value is the number of items dropped
    // as duplicates in the log below.
    uniqueNewItemCount = newFeedItems.size(); // for statistics purpose

    List<FeedItem> needUpdateItems = null;
    // saveAllItems may return null, which is replaced with an empty list so the update check and
    // the loops below still run.
    List<FeedItem> savedItems = feedItemService.saveAllItems(newFeedItems);
    if (savedItems == null) {
      savedItems = new ArrayList<FeedItem>();
    }

    // check changed feed items to update
    needUpdateItems = cacheService.findNeedUpdateItems(savedItems);
    // Updated items are appended to savedItems, so they also count toward the update-time map, the
    // monitor log and the returned list.
    if (needUpdateItems != null && needUpdateItems.size() > 0) {
      List<FeedItem> updatedItems = feedItemService.updateListByUrl(needUpdateItems);
      for (FeedItem item : updatedItems) {
        savedItems.add(item);
      }
    }

    // Map from feedId to the FeedInfo objects handled in this run, used below to find the feed of
    // each saved item.
    Map<Long, FeedInfo> idMap = MiscHelper.toMap(newFeeds, "feedId");

    jobLog.info(":::[" + methodName + "]feed size is "+newFeeds.size());
    // A failure while updating the feeds is logged and not rethrown, so the items saved above stay
    // saved and the update-time step still runs.
    try {
      feedService.updateAll(newFeeds);
    }
    catch (Exception e) {
      jobLog.error(":::[" + methodName + "]feedService.updateAll(), msg->" + e.getMessage(), e);
    }

    // Example: saved items from feeds 7, 7 and 9 give {7: published time of feed 7, 9: published
    // time of feed 9}. The repeated id 7 overwrites its entry with the same value, and an item
    // whose feed is not in newFeeds is left out.
    Map<Long, Timestamp> feedUpdateMap = new HashMap<Long, Timestamp>();
    FeedInfo fi;
    for (int i = 0; i < savedItems.size(); i++) {
      FeedItem fdi = savedItems.get(i);
      fi = idMap.get(fdi.getFeedInfo().getFeedId());
      if (fi != null) {
        feedUpdateMap.put(fdi.getFeedInfo().getFeedId(), fi.getPublishedDatetime());
      }
    }
    // The whole map goes to feedUpdateInfoService in one call, with the NO flag from
    // CommonConsts.COMMON_FLAG.
    feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());

    // The caller receives savedItems, which holds both the newly saved items and the items updated
    // by URL.
    arrays[0] = savedItems;
    // monitor saveFeedItem
    if (MonitorUtility.IS_MONITOR_ENABLE) {
      for (FeedItem feedItem : savedItems) {
        MonitorUtility.sendLogContent(null, null, null, feedItem.getFeedItemId(),
            "SaveFeedItem",
            "End", "Save FeedItem");
      }
    }
    if (jobLog.isInfoEnabled()) {
      StringBuffer buf = new StringBuffer();
      savedItemCount = savedItems != null ? savedItems.size() : 0;
      buf.append(":::[" + methodName + "]new->" + newItemCount + ",unqiue->"
          + uniqueNewItemCount + ",save->" + savedItemCount + ",update->"
          + ((needUpdateItems != null ? needUpdateItems.size() : 0)));
      jobLog.info(buf.toString());
    }
    return arrays;
  }

  /**
   * Uses ConfigProperties.wkServerMaxSize as the batch size.
   */
  @Override
  public int sendJobs(List<FeedItem> feedItems, String batchNo, int algorithmType) throws ServiceException {
    return sendJobs(feedItems, ConfigProperties.wkServerMaxSize, batchNo, algorithmType);
  }

  /**
   * Sorts a copy of the items, stamps batchNo on each one, and sends them in slices of at most
   * maxSize, recording metrics for each slice. It throws IllegalArgumentException when maxSize is
   * zero or less, returns 0 for null or empty input, and otherwise returns the number of items
   * sent successfully across all slices.
   */
  @Override
  public int sendJobs(List<FeedItem> feedItems, int maxSize, String batchNo, int algorithmType)
      throws ServiceException {
    int maxItemSize = maxSize;
    if (maxItemSize <= 0) {
      throw new IllegalArgumentException("maxSize should be greater than 0!!");
    }
    if (feedItems == null || feedItems.size() == 0) {
      if (jobLog.isDebugEnabled()) {
        jobLog.debug(":::[sendJobs]no feedItems need to be send,return...");
      }
      return 0;
    }

    List<FeedItem> sortedSourceInfos = new ArrayList<FeedItem>();
    // The copy leaves the caller's list order unchanged, but the FeedItem objects are shared, so
    // the caller can see the batchNo written below.
    sortedSourceInfos.addAll(feedItems);
    FeedUtil.sortFeedItem(sortedSourceInfos);
    // Every item is stamped before sending, so each item in every slice carries the same batchNo.
    setCollection(sortedSourceInfos, "batchNo", batchNo);
    int totalSuccessCount = 0;
    int count = 0;
    // Example: 25 items with maxSize 10 give ceil(2.5) = 3 slices, [0,10), [10,20) and [20,25).
    // The last slice ends at the list size, so it holds the remainder.
    int batches = (int) Math.ceil(sortedSourceInfos.size() * 1.0 / maxItemSize);
    int low = 0; int high = 0;
    for (int i=0; i < batches; i++) {
      if (i == batches-1) {
        low = i * maxItemSize;
        high = sortedSourceInfos.size();
      } else {
        low = i * maxItemSize;
        high = (i+1) * maxItemSize;
      }
      // subList is a view of the sorted copy, and sendOneJob reports how many of the items in the
      // slice it sent.
      count = sendOneJob(sortedSourceInfos.subList(low, high), batchNo, algorithmType);
      if (count > 0) {
        totalSuccessCount += count;     
        // Slice metrics pass the negated slice number, -1 for the first slice and -2 for the
        // second, as the second argument.
        TaskMetricsManager.addMetrics(batchNo, -1 * (i+1), TaskMetric.METRICS_TYPE.WEBKITJOB_SEND_EVENT.value(), System.currentTimeMillis(), count);
      }
      // A slice gets a send event for its successes and a failed event for the rest, so a slice
      // that was only partly sent records both.
      if (count < high - low) {
        TaskMetricsManager.addMetrics(batchNo, -1 * (i+1), TaskMetric.METRICS_TYPE.WEBKITJOB_SEND_FAILED_EVENT.value(),
            System.currentTimeMillis(), high -low - count);
      }
    }
    return totalSuccessCount;
  }

  /**
   * Writes the same value into the named property of every element through BeanHelper; a null or
   * empty collection is left alone.
   */
  private static void setCollection(Collection objects, String property, String value) {
    if (objects != null && objects.size() > 0) {
      Object obj;
      Iterator it = objects.iterator();
      while (it.hasNext()) {
        obj = it.next();
        BeanHelper.setValue(obj, property, value);
      }
    }
  }

  /*
   * enqueue the message to webkit, should never throw exceptions
   */
  protected int sendOneJob(List<FeedItem> feedItemList, String batchNo, int algorithmType) {
    // The useWebkitService setting chooses between the client-library path and the older HTTP POST
    // path; queryWebkitFinishedTasks reads the same setting to choose how results are fetched.
    boolean useWebkitService = ConfigProperties.getInstance().useWebkitService();
    if (useWebkitService) {
      return sendOneJobExternal(feedItemList, batchNo, algorithmType);
    }
    else {
      return sendOneJobOld(feedItemList, batchNo);      
    }
  }

  /**
   * Sends each item as its own task through the OrderService client and stores a TaskCached entry
   * so that queryWebkitFinishedTasksEx can match the finished task. It returns the number of
   * successful sendTask calls. Items with a null id or a failed send are not counted, and a failed
   * cache put is logged separately but still counted.
   */
  protected int sendOneJobExternal(List<FeedItem> feedItems, String batchNo, int algorithmType) {
    if (feedItems == null || feedItems.size() == 0) {
      jobLog.info(":::[sendOneJobExternal]feedItemList is null, do nothing");
      return 0;
    }

    final String DATE_FORMAT = "yyyy-MM-dd";
    String dateStr = DateHelper.toString(DateHelper.now(), DATE_FORMAT);

    // The JSON directory is jsonBasedir plus the current yyyy-MM-dd date, and its path is stored
    // in each cache entry.
    String jsonFilePath = FileHelper.combinePath(ConfigProperties.jsonBasedir, dateStr);
    // If the directory cannot be created, no task is sent, every item is logged, and the method
    // returns 0.
    try {
      FileHelper.makeSureDirExist(jsonFilePath);
    }
    catch (Exception e) {
      jobLog.error(":::[sendOneJobExternal]create json directory failed->" + jsonFilePath);

      for (FeedItem item : feedItems) {
        jobLog.info(":FeedItem: feedItemId->" + item.getFeedItemId() + ",itemHash->" + item.getFeedItemHash() + ". jsonFilePath->" + jsonFilePath);
      }
      return 0;
    }

    // The service URL is read from configuration on every call, along with the proxy settings
    // below.
    String serviceUrl = ConfigProperties.getInstance().getString("webkitService.url");

    ClientConfiguration config = new ClientConfiguration();
    if (ConfigProperties.enableProxy == true) {
      config.setUseProxy(ConfigProperties.enableProxy);
      config.setProxyHost(ConfigProperties.proxyHost);
      config.setProxyPort(ConfigProperties.proxyPort);
    }
    // This fixed client id and the feed item id form the cache key. The query side builds its key
    // from the client id on each result, or from its own argument when that is blank, so an entry
    // is found only when those ids match.
    config.setClientId("JobServerEx");

    OrderService client = new OrderServiceImpl(config);
    client.setServiceUrl(serviceUrl);
    String taskId = null;
    SendTaskRequest request = null;
    int count = 0;
    boolean cached = false;
    TaskCached taskCached = null;
    int failedCount = 0;
    for (FeedItem item : feedItems) {
      request = new SendTaskRequest();
      // An item without an id cannot become a resourceId, so it is skipped, logged and left out of
      // the count.
      if (item.getFeedItemId() == null) {
        jobLog.error(":::[sendOneJobExternal]feedItemId is null ->" + item.getFeedItemHash());
        continue;
      }
      // id,url,requestOptions
      request.setResourceId(String.valueOf(item.getFeedItemId()));
      request.setUrl(item.getFeedItemUrl());
      
      // The serve type follows the algorithm. ArticleClipper asks for JSON, and SmartPrint asks
      // for the SmartPrint algorithm with JavaScript dialogs off and HTML saving on. Any other
      // type is logged but still sent with an Option left at its defaults.
      Option option = new Option();
      if (algorithmType == CoreConsts.ALGORITHM_TYPE.ARTICLECLIPPER.v()) {
        option.setServetype(WebkitServiceConsts.SERVICE_TYPE.JSON.v()); 
      } else if (algorithmType == CoreConsts.ALGORITHM_TYPE.SMARTPRINT.v()) {
        option.setServetype(WebkitServiceConsts.SERVICE_TYPE.SMART_PRINT_ALGORITHM.v());
        option.setAllowJavaScriptDialog(WebkitServiceConsts.SERVICE_OPTION.NO.value());
        option.setSavehtml(WebkitServiceConsts.SERVICE_OPTION.YES.value());
      } else {
        jobLog.error(":::[sendOneJobExternal]algorithmType->" + algorithmType + " not supported");
      }
      request.setOption(option);
      
      // The options are kept as a JSON string on the item and in the cache entry;
      // queryWebkitFinishedTasksEx parses them back to decide how to handle the result.
      item.setOptions(OrderServiceUtil.getJsonStrFromOption(option));
      
      // Reset before each send, so a failure log shows null instead of the previous item's task
      // id.
      taskId = null;
      try {
        // A failed send is logged and skipped: the item is not counted and gets no cache entry.
        taskId = client.sendTask(request);

        count++;
        if (jobLog.isInfoEnabled()) {
          jobLog.info(":::[sendOneJobExternal]clientId->" + config.getClientId() + ",feedItemId->"
              + item.getFeedItemId() + ",taskId->" + taskId + " has sent to Webkit Service");
        }
      }
      catch (Exception e) {
        jobLog.error(":::[sendOneJobExternal]feedItemId->" + item.getFeedItemId()
            + ",taskId->" + taskId + ",msg->" + e.getMessage(), e);
        continue;
      }

      // The cache entry is written only after sendTask succeeds; it holds the page number, batch
      // number, URL, options and JSON directory needed to build the AlgorithmTask later.
      taskCached = new TaskCached(config.getClientId(), request.getResourceId(), item.getPageNo(),
          batchNo, item.getFeedItemUrl(), item.getOptions(), jsonFilePath);
      cached = this.cacheHelper.put(TaskCached.makeKey(taskCached.getClientId(),
          taskCached.getResourceId()), taskCached);
      if(MonitorUtility.IS_MONITOR_ENABLE) {
        if (algorithmType == CoreConsts.ALGORITHM_TYPE.ARTICLECLIPPER.v()) {        
          MonitorUtility.sendLogContent(null, null, null, item.getFeedItemId(),
              "AC Algorithm", "Start",
              "Send JSON to AC Algorithm");
        } else if (algorithmType == CoreConsts.ALGORITHM_TYPE.SMARTPRINT.v()) {
          MonitorUtility.sendLogContent(null, null, null, item.getFeedItemId(),
              "SmartPrint Algorithm(Webkit)", "Start",
              "Send feeditem's URL to Webkit for SmartPrint Algorithm");
        }
      }
      // A failed put does not undo the send or lower count; it only raises failedCount for the
      // summary log.
      if (cached) {
        if (jobLog.isInfoEnabled()) {
          jobLog.info(":::[sendOneJobExternal]put into memcachedb - done, TaskCache->" + taskCached);
        }
      }
      else {
        failedCount++;
        jobLog.error(":::[sendOneJobExternal]put into memcachedb - failed, resourceId->"
            + taskCached);
      }
    }
    jobLog.info(":::[sendOneJobExternal]sendTask counts->" + count + ", put failed:" + failedCount);

    return count;
  }

  /**
   * Sends all the items in one POST to wkServerURL + CreateList, as {"send":{"orders":[...]}}. It
   * returns the number of orders built, even when the POST fails or the server answers with a
   * status other than 200. If building any order throws, it returns 0 and nothing is posted.
   */
  protected int sendOneJobOld(List<FeedItem> feedItemList, String batchNo) {
    final String DATE_FORMAT = "yyyy-MM-dd";
    String dateStr = DateHelper.toString(DateHelper.now(), DATE_FORMAT);

    // If the dated folder cannot be created, the code falls back to jsonBasedir itself. The orders
    // carry the date string, not this folder's path.
    File storeFolder = new File(ConfigProperties.jsonBasedir, dateStr);
    if (!storeFolder.exists()) {
      boolean success = storeFolder.mkdirs();
      if (success) {
        jobLog.info("Create new JSON folder : " + storeFolder.getAbsolutePath());
      }
      else {
        jobLog.error("Create folder->" + storeFolder.getAbsolutePath()
            + " failed! use default JSON folder");
        storeFolder = new File(ConfigProperties.jsonBasedir);
        if (!storeFolder.mkdirs()) {
          jobLog.error(":::[sendOneJob]Create folder->" + storeFolder.getAbsolutePath()
              + "-failed!");
        }
      }
    }

    int count = 0;
    JSONArray orderArr = new JSONArray();
    JSONObject rootObj = null;
    StringEntity se = null;
    try {
      for (FeedItem feedItem : feedItemList) {
        JSONObject orderInfoObj = new JSONObject();
        // id,orderString,url,priority
        orderInfoObj.put("id", feedItem.getFeedItemId().longValue());
        // orderString is the Base64 of the UTF-8 bytes that buildMessage produces from the URL and
        // the date string.
        orderInfoObj
            .put(
                "orderString",
                Base64.encode(buildMessage(feedItem.getFeedItemUrl(), dateStr)
                    .getBytes("UTF-8")));
        // Every order carries the same fixed priority of 2, along with the page number and the
        // URL.
        orderInfoObj.put("priority", 2);
        orderInfoObj.put("pageNo", feedItem.getPageNo());
        orderInfoObj.put("url", feedItem.getFeedItemUrl());
        orderArr.put(orderInfoObj);

        count++;
      }

      // orderInfo
      rootObj = new JSONObject();
      JSONObject ordersObj = new JSONObject();
      ordersObj.put("orders", orderArr);
      rootObj.put("send", ordersObj);

      // Any exception while building, such as a null feedItemId at longValue, lands in the catch
      // below and discards the whole batch.
      se = new StringEntity(rootObj.toString());
    }
    catch (Exception e) {
      jobLog.error(":::[sendOneJob]build JsonString error,msg->" + e.getMessage(), e);
      // Zero here means the POST below is not sent.
      count = 0;
    }

    if (count > 0) {
      String serviceURL = ConfigProperties.wkServerURL + CREATE_LIST_URL;
      // HttpClient
      DefaultHttpClient httpclient = new DefaultHttpClient();
      try {
        HttpPost httpPostRequest = new HttpPost(serviceURL);
        httpPostRequest.setEntity(se);
        httpPostRequest.setHeader("Accept", "application/json");
        httpPostRequest.setHeader("Content-type", "application/json");
        // A fresh DefaultHttpClient is made for each call and shut down in the finally block, so
        // no connections are kept between batches.
        HttpResponse response = httpclient.execute(httpPostRequest);

        HttpEntity entity = response.getEntity();
        if (entity != null) {
          // The response body is consumed before the status check so the connection is released
          // whatever the status.
          entity.consumeContent();
        }

        // A status other than 200 throws inside the same try, so it ends in the log below and
        // never reaches the caller.
        if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
          throw new ServiceException(
              "Webkit Web Service failed to get job! statusLine->"
                  + response.getStatusLine());
        }
      }
      catch (Exception e) {
        jobLog.error(":::[sendOneJob]->serviceURL" + serviceURL + ",msg->" + e.getMessage(), e);
      }
      finally {
        httpclient.getConnectionManager().shutdown();
      }
    }

    return count;
  }

  /**
   * Uses the same useWebkitService setting as sendOneJob to choose the client-library query or the
   * older HTTP query.
   */
  @Override
  public List<AlgorithmTask> queryWebkitFinishedTasks(String clientId) throws ServiceException {
    boolean useWebkitService = ConfigProperties.getInstance().useWebkitService();
    if (useWebkitService) {
      return queryWebkitFinishedTasksEx(clientId);
    }
    else {
      return queryWebkitFinishedTasksOld();      
    }
  }

  /**
   * Fetches finished tasks through the OrderService client, matches each one to its cache entry,
   * and handles it according to the serve type stored in that entry. JSON results become
   * AlgorithmTasks in the returned list, SmartPrint results update the feed item directly, and
   * each task that is handled is then deleted from the service.
   */
  private List<AlgorithmTask> queryWebkitFinishedTasksEx(String clientId) throws ServiceException {
    // taskCount (20) and 10 are passed as the two arguments to queryFinishedTasks.
    int taskCount = 20;
    List<AlgorithmTask> result = new ArrayList<AlgorithmTask>();
    
    String serviceUrl = ConfigProperties.getInstance().getString("webkitService.url");
    
    ClientConfiguration config = new ClientConfiguration();
    config.setClientId(clientId);
    if (ConfigProperties.enableProxy == true) {
      config.setUseProxy(ConfigProperties.enableProxy);
      config.setProxyHost(ConfigProperties.proxyHost);
      config.setProxyPort(ConfigProperties.proxyPort);
    }
    
    OrderService client = new OrderServiceImpl(config);
    client.setServiceUrl(serviceUrl);
    jobLog.info(":::[AlgorithmJob.queryW...Ex]Start to query the finished tasks");
    // A null result, or one with no results, skips the loop and returns an empty list.
    QueryFinishedTasksResult qRet = client.queryFinishedTasks(taskCount, 10);
    jobLog.info(":::[AlgorithmJob.queryW...Ex]the finished tasks is "
        + ((qRet != null && qRet.getResults() != null) ? qRet.getResults().size() : 0));
    jobLog.info(":::[AlgorithmJob.queryW...Ex]End to query the finished tasks");
    File tmpF = null;
    if (qRet != null && qRet.getResults() != null && qRet.getResults().size() > 0) {
      boolean flag = false;
      // Each task has its own try, so an exception is logged and the loop goes on; the delete at
      // the end of the body is then skipped for that task.
      for (Task webkitResult : qRet.getResults()) {
        try {
          // A result without a client id takes the one this method was called with, so the cache
          // key can still be built.
          if(StringHelper.isEmpty(webkitResult.getClientId())){
            webkitResult.setClientId(config.getClientId());
          }
          jobLog.info(":::[queryWebkitFinishedTasksEx]webkitResult's clientId->"+ webkitResult.getClientId()
              + ",resourceId->" + webkitResult.getResourceId());
          // The key matches the one written in sendOneJobExternal only when the client id here
          // equals the one used at send time and the resourceId is the same feed item id.
          TaskCached taskCached = (TaskCached) cacheHelper.get(TaskCached.makeKey(
              webkitResult.getClientId(), webkitResult.getResourceId()));
          if (taskCached == null) {
            jobLog.error(":::[AlgorithmJob.queryW...Ex]Not in Cache !!!! clientId->"
                + webkitResult.getClientId() + ",resourceId->" + webkitResult.getResourceId());
            // delete from webkit server
            client.deleteFinishedTasks(webkitResult.getId());
            continue;
          }
          if (jobLog.isInfoEnabled()) {
            jobLog.info(":::[AlgorithmJob.queryW...Ex]Found in Cache, taskCached->"
                + taskCached.toString());
          }
          Option webkitOption = null;
          // Blank stored options are treated as a JSON request, so an entry without options
          // follows the ArticleClipper path.
          if (StringUtils.isNotBlank(taskCached.getOptions())) {
            webkitOption = OptionUtil.JsonStr2OptionObj(taskCached.getOptions());
          }
          else {
            webkitOption = new Option();
            webkitOption.setServetype(WebkitServiceConsts.SERVICE_TYPE.JSON.v());
          }
          if (webkitOption.getServetype() == WebkitServiceConsts.SERVICE_TYPE.JSON.v()) {
            //monitor Webkit JSON
            if(MonitorUtility.IS_MONITOR_ENABLE) {
              MonitorUtility.sendLogContent(null, null, null, new Long(taskCached.getResourceId()),
                  "Webkit-JSON",
                  "End","Query JSON from Webkit");
            }
            // A blank JSON result marks the item as a JSON error, and this finished task is
            // deleted before the continue skips the rest of the loop.
            if (StringUtils.isBlank(webkitResult.getJson())) {
              // The resource id is parsed back to a Long to find the feed item; a non-numeric id
              // throws and is caught by the per-task catch.
              jobLog.error(":::[AlgorithmJob.queryW...Ex]jsonFile is null, ClientId->" + webkitResult.getClientId()
                  + ",resourceIdId->" + webkitResult.getResourceId() + ", Msg->"
                  + webkitResult.getMessage());
              this.feedItemService.updateFeedItemAsJSONError(new Long(taskCached.getResourceId()));
              client.deleteFinishedTasks(webkitResult.getId());
              continue;
            }
            populateSingleArticleClipperAlgorithmTask(webkitResult, taskCached, result);
          }
          else if (webkitOption.getServetype() == WebkitServiceConsts.SERVICE_TYPE.SMART_PRINT_ALGORITHM.v()) {
            //monitor SmartPrint Algorithm Webkit
            if(MonitorUtility.IS_MONITOR_ENABLE) {
              MonitorUtility.sendLogContent(null, null, null, new Long(taskCached.getResourceId()),
                  "SmartPrint Algorithm(Webkit)",
                  "End","Query PageSemantics from Webkit-SmartPrint");
            }
            // Missing HTML is only logged; the SmartPrint result is still passed to
            // feedItemService, and the task is deleted afterwards.
            if (webkitOption.getSavehtml() == WebkitServiceConsts.SERVICE_OPTION.YES.value() && StringUtils.isBlank(webkitResult.getHtml())) {
              jobLog.error(":::[WebkitForwardJob.queryW...Ex]HTML is null, clientId->" + webkitResult.getClientId()
                  + ",resourceId->" + webkitResult.getResourceId() + ", Msg->"
                  + webkitResult.getMessage());
            }
            updateFeedItemWithSmartPrintAlgorithmResult(webkitResult);
          }
          else {
            // An unknown serve type produces no task and no update, but the finished task is still
            // deleted.
            jobLog.error(":::[AlgorithmJob.queryW...Ex]unknown servetype->"+webkitOption.getServetype());
          }
          // delete from webkit server
          client.deleteFinishedTasks(webkitResult.getId());
        }
        catch (Exception e) {
          // Only the message and stack trace are logged; the loop then moves to the next task.
          jobLog.error(":::[AlgorithmJob.queryW...Ex]msg->" + e.getMessage(), e);
        }
      }
    }    
    return result;
  }
  
  /**
   * Hands the whole finished-task response to feedItemService, which applies the SmartPrint
   * result.
   */
  private void updateFeedItemWithSmartPrintAlgorithmResult(Task webkitClusterTaskResponse) throws ServiceException{
    this.feedItemService.updateBySmartPrintAlgorithmResponse(webkitClusterTaskResponse); 
  }
  
  /**
   * Adds one AlgorithmTask built from the finished task and its cache entry; the JSON file path is
   * the value the service returned in getJson. Long.valueOf throws NumberFormatException for a
   * non-numeric resource id, and the method declares it.
   */
  private void populateSingleArticleClipperAlgorithmTask(Task webkitResult, TaskCached taskCached, List<AlgorithmTask> inoutputResult) throws NumberFormatException, ServiceException {
    String jsonFilePath = null;
    jsonFilePath = webkitResult.getJson();
    if (jobLog.isDebugEnabled()) {
      jobLog.debug(":::[AlgorithmJob.queryW...Ex]download " + webkitResult.getJson()
          + " from s3 to " + jsonFilePath);
    }
    // With a path present, the task takes its page number, batch number, URL and options from the
    // cache entry and its client and resource ids from the service result.
    if (StringUtils.isNotBlank(jsonFilePath)) {
      AlgorithmTask task = new AlgorithmTask();
      task.setClientId(webkitResult.getClientId());
      task.setResourceId(Long.valueOf(webkitResult.getResourceId()));
      if (taskCached.getPageNo() != null) {
        task.setPageNo(taskCached.getPageNo());
      }
      else {
        task.setPageNo(0);
      }
      task.setBatchNo(taskCached.getBatchNo());
      task.setUrl(taskCached.getUrl());
      task.setJsonFilePath(jsonFilePath);
      task.setOptions(taskCached.getOptions());
      inoutputResult.add(task);
    }
    else {
      // A blank path marks the feed item as a JSON error and adds no task.
      this.feedItemService.updateFeedItemAsJSONError(new Long(taskCached.getResourceId()));
      jobLog.error("[AlgorithmJob.queryW...Ex] download failed for ->" + webkitResult.toString());
    }    
  }

  /**
   * Reads achieved orders from wkServerURL + GetList/Achieved and turns each one into an
   * AlgorithmTask. Every failure, including a non-200 status or malformed JSON, is caught and
   * logged, so callers get an empty or partial list rather than an exception.
   */
  private List<AlgorithmTask> queryWebkitFinishedTasksOld() throws ServiceException {
    List<AlgorithmTask> result = new ArrayList<AlgorithmTask>();

    // The URL is fixed per configuration, so every call fetches whatever the server lists as
    // achieved at that moment.
    String serviceURL = ConfigProperties.wkServerURL + QUERY_URL;// Achieved

    DefaultHttpClient httpclient = new DefaultHttpClient();
    HttpGet httpGetRequest = new HttpGet(serviceURL);
    httpGetRequest.setHeader("Accept", "application/json");
    httpGetRequest.setHeader("Content-type", "application/json");
    HttpResponse response = null;
    try {
      response = httpclient.execute(httpGetRequest);
      HttpEntity entity = response.getEntity();

      if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
        throw new ServiceException(
            "Webkit Web Service failed to get job! The response code is "
                + response.getStatusLine() + ",url->" + serviceURL);
      }

      if (entity != null) {
        try {
          InputStream is = entity.getContent();
          String responseString = IOUtils.toString(is);
          is.close();

          JSONObject rootObj = new JSONObject(responseString);

          // JSONObject.get throws JSONException when the key is absent; that is caught below and
          // leaves the result empty.
          Object orderListObj = rootObj
              .get("orderBackgroundService.getAchievedOrderListResponse");
          if (orderListObj != null && (orderListObj instanceof JSONObject)) {
            JSONObject orderListJSON = (JSONObject) orderListObj;
            Object content = orderListJSON.get("orderList");

            JSONArray resultArray = null;
            // orderList may be one object or an array. A single object is wrapped so both forms go
            // through the same loops, and any other value returns no tasks.
            if (content instanceof JSONObject) {
              JSONObject oneResultObj = (JSONObject) content;
              resultArray = new JSONArray();
              resultArray.put(oneResultObj);
            }
            else if (content instanceof JSONArray) {
              resultArray = (JSONArray) content;
            }
            else {
              return result;
            }
            // The ids of all orders are collected first so the matching feed items can be loaded
            // in one getList call.
            List<Long> ids = new ArrayList<Long>(0);

            for (int i = 0; i < resultArray.length(); i++) {
              JSONObject obj = resultArray.getJSONObject(i);
              ids.add(Long.valueOf(obj.getLong("id")));
            }
            if (ids == null || ids.size() == 0) {
              return result;
            }
            // Loaded once, so the options of each order's feed item can be copied onto its task in
            // the loop below.
            List<FeedItem> feedItems = this.feedItemService.getList(ids);

            for (int i = 0; i < resultArray.length(); i++) {
              JSONObject orderJSON = resultArray.getJSONObject(i);
              AlgorithmTask task = new AlgorithmTask();
              task.setResourceId(orderJSON.getLong("id"));

              // {"content":"c:\\articleClipper\/json_store\/4091195841.json"}
              String jsonResult = orderJSON.getString("result");
              // Example: for a result string of {"content":"/a/b.json"} the marker is at index 0
              // and has length 12, so fromIndex is 12 and the substring up to the next double
              // quote is /a/b.json.
              int fromIndex = "{\"content\":\"".length()
                  + jsonResult.indexOf("{\"content\":\"");
              // getInt here, and getString for batchNo and url below, throw JSONException when a
              // key is missing. That leaves the loop through the JSONException catch, so tasks
              // added earlier are returned and later orders are not read.
              int pageNo = orderJSON.getInt("pageNo");
              task.setPageNo(pageNo);
              // batchNo
              String batchNo = orderJSON.getString("batchNo");
              task.setBatchNo(batchNo);
              // url
              String url = orderJSON.getString("url");
              task.setUrl(url);
              String jsonFilePath = null;
              // With no closing quote after fromIndex, indexOf returns -1 and substring throws;
              // the order is logged and skipped.
              try {
                jsonFilePath = jsonResult.substring(fromIndex,
                    jsonResult.indexOf("\"", fromIndex));
              }
              catch (StringIndexOutOfBoundsException e) {
                jobLog.error("Parse Webkit JSON failed! : " + jsonResult, e);
                continue;
              }
              task.setJsonFilePath(jsonFilePath);
              // take the options from the matching feed item
              for (FeedItem item : feedItems) {
                // A linear search through the loaded items by id; when nothing matches, the task
                // keeps null options.
                if (item.getFeedItemId().longValue() == task.getResourceId()) {
                  task.setOptions(item.getOptions());
                  break;
                }
              }

              if (jobLog.isDebugEnabled()) {
                jobLog.debug(">>>[queryWebkitFinishedTasks]resourceId->"
                    + task.getResourceId() + ",pageNo->" + task.getPageNo() + "<<<");
              }
              // A task without a URL is logged and not added, although its JSON path was already
              // parsed.
              if (task.getUrl() == null || task.getUrl().length() == 0) {
                jobLog.error("url of task " + task.getResourceId() + " is null!");
                continue;
              }
              
              result.add(task);
            }
          }
          // Reached only when parsing completes; the early returns above skip it and rely on the
          // connection-manager shutdown in the finally block.
          entity.consumeContent();
        }
        catch (IllegalStateException e) {
          jobLog.error(":::[queryWebkitFinishedTasks]msg->" + e.getMessage(), e);
        }
        catch (IOException e) {
          jobLog.error(":::[queryWebkitFinishedTasks]read response stream error->"
              + e.getMessage(), e);
        }
        catch (JSONException e) {
          jobLog.error(":::[queryWebkitFinishedTasks]Invalid JsonFormat->" + e.getMessage(),
              e);
        }
      }

    }
    catch (Exception e) {
      jobLog.error(":::[queryWebkitFinishedTasks],msg->" + e.getMessage(), e);
    }
    finally {
      // Shut down in finally so that a failed request or an early return also releases connections.
      httpclient.getConnectionManager().shutdown();
    }
    return result;
  }

  /**
   * Builds the text body for one order on the older path. The text is a fixed padded "WEBKIT"
   * header, then the byte length of a JSON payload in decimal, then the payload itself. The
   * payload is [{"data":[{"url":url}],"service":"WEBKIT","type":"request","key":storeFolder +
   * separator + hash of url}].
   */
  public String buildMessage(String url, String storeFolder) throws IOException {
    byte[] message = null;
    ByteArrayOutputStream out = null;
    try {
      out = new ByteArrayOutputStream();
      JsonGenerator generator = new JsonFactory().createJsonGenerator(out, JsonEncoding.UTF8);
      generator.writeStartArray();
      generator.writeStartObject();
      generator.writeFieldName("data");
      generator.writeStartArray();
      generator.writeStartObject();
      generator.writeFieldName("url");
      generator.writeString(url);
      generator.writeEndObject();
      generator.writeEndArray();

      // add service/type/key
      generator.writeFieldName("service");
      generator.writeString("WEBKIT");
      generator.writeFieldName("type");
      generator.writeString("request");
      generator.writeFieldName("key");
      // sendOneJobOld passes its yyyy-MM-dd date string as storeFolder, so the key is that date, a
      // path separator, and the hash of the URL.
      generator.writeString(storeFolder + File.separator + HashUtil.hash(url));
      generator.writeEndObject();
      generator.writeEndArray();
      // Closing the generator flushes it, so toByteArray below sees the complete JSON.
      generator.close();
      message = out.toByteArray();
      Writer writer = new StringWriter();
      // Example: a 95-byte payload gives the header, then "95", then the payload, with no
      // separator between the length and the JSON.
      writer.write("          WEBKIT             ");
      // The length counts UTF-8 bytes, and IOUtils.write decodes them as UTF-8, so for a non-ASCII
      // URL the length and the character count differ.
      writer.write(message.length + "");
      IOUtils.write(message, writer, "UTF-8");
      message = null;
      return writer.toString();
    }
    finally {
      if (out != null) {
        out.close();
      }
    }
  }

  // process clipping url
  @Override
  public int processClipping(List<FeedInfo> items) {
    // Creates one FeedItem per clipping source, renders the source into an image through
    // clippingFetcher, and saves the item with process flag CS when an image location is stored or
    // CE when the fetcher returns nothing. Sources whose type is null or not one of the two
    // clipping types are skipped without an item. The method returns the number of items that were
    // stored with an image and without an exception.
    Timestamp now = DateHelper.now();
    String imageURL = null;
    int successCount = 0;
    int failedCount = 0;
    FeedItem fItem;
    String regions = null;
    Integer feedItemType = null;
   StopWatch15 sw = new StopWatch15();
    // The feeds are handled one at a time, and a failure in one feed is caught inside the loop so
    // it does not stop the others.
    for (FeedInfo feedInfo : items) {
      sw.start();
      // A null source type would fail the comparisons below, so it is logged and skipped first.
      if (feedInfo.getSourceType() == null) {
        jobLog.error(":::[processClipping]sourceType is null for URL:" + feedInfo.getSourceUrl());
        continue;
      }
      // Each of the two clipping source types picks its own region set from
      // ClippingConsts.SelectionRegions, and that source type also becomes the item's type.
      if (CommonConsts.SOURCE_TYPE.CLIPPING_M.v() == feedInfo.getSourceType()) {
        regions = ClippingConsts.SelectionRegions.YAHOO_FINANCE_MARKET.value();
        feedItemType = CommonConsts.SOURCE_TYPE.CLIPPING_M.v();
      }
      else if (CommonConsts.SOURCE_TYPE.CLIPPING_C.v() == feedInfo.getSourceType()) {
        regions = ClippingConsts.SelectionRegions.YAHOO_FINANCE_STOCK.value();
        feedItemType = CommonConsts.SOURCE_TYPE.CLIPPING_C.v();
      }
      else {
        if (jobLog.isDebugEnabled()) {
          jobLog.debug(":::[processClipping]Invalid sourceType: " + feedInfo.getSourceType()
              + " for Yahoo-Clipping");
        }
        continue;
      }
      // A fresh item is made per feed, publish, create and update times all use the timestamp
      // taken once at the start, and content flag YES is set.
      fItem = new FeedItem();
      fItem.setFeedInfo(feedInfo);
      fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
      // the clipping has a single page, so the source url is used as is
      String uniqueURL = feedInfo.getSourceUrl();
      fItem.setFeedItemType(feedItemType);
      fItem.setFeedItemUrl(uniqueURL);
      // makeURLHash is called after the URL is set, and makeItemHash after the publish time is
      // set.
      fItem.setFeedItemUrlHash(fItem.makeURLHash());
      fItem.setPublishDatetime(now);
      fItem.setFeedItemHash(fItem.makeItemHash());
      fItem.setCreateDatetime(now);
      fItem.setLastUpdateDatetime(now);
      // A feed whose need-review flag is YES gives NON_REVIEWED items; any other value gives
      // AUTO_REVIEWED.
      fItem.setReviewFlag(feedInfo.getNeedReviewFlag() == CommonConsts.COMMON_FLAG.YES.v()
          ? CommonConsts.REVIEW_FLAG.NON_REVIEWED.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED
              .v());
      if (jobLog.isInfoEnabled()) {
        jobLog.info(":::[processClipping]processing Clipping URL:" + feedInfo.getSourceUrl());
      }
      // The fetcher gets the feed's source URL with the chosen regions and returns the image
      // location, which may be an http(s) URL or a local path.
      imageURL = clippingFetcher.fetchClippingAsImage(feedInfo.getSourceUrl(), regions);
      if (jobLog.isInfoEnabled()) {
        jobLog.info(":::[processClipping]Clipping done,imageURL:" + imageURL);
      }
      if (!StringHelper.isEmpty(imageURL)) {
        String persistS3ImageURL = null;
        String tmpImageFolder;
        // after processing, set imageNode and processFlag
        try {
          String lowerCaseUrl = imageURL.trim().toLowerCase();
          // A remote image is copied into the cloud image folder under the clippingImg
          // subdirectory, and the URL returned by that upload becomes the item's image node.
          if (lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://")) {
            tmpImageFolder = FileHelper.combinePath(ConfigProperties.imagesBasedir, ResourceHelper
                .getImageSubDir("clippingImg"));
            if (jobLog.isInfoEnabled()) {
              jobLog.info(":::[processClipping]tmpImageFolder->"
                  +tmpImageFolder );
              jobLog.info(":::[processClipping]");
            }
            persistS3ImageURL = CloudUtil.uploadOtherSiteResourceToCloudImageFolder(imageURL,
                tmpImageFolder);
          }
          else {
            persistS3ImageURL = imageURL; // local path, kept as is
          }
          fItem.setImageNode(persistS3ImageURL);
          fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.CS.v());
          // The item is saved before its images so that it has an id for the FeedItemImage rows.
          // If a later step throws, the item stays saved but the feed counts as failed.
          this.dao.save(fItem);
          if (jobLog.isInfoEnabled()) {
            jobLog.info(":::[processClipping]save feedItem - done, id->"
                + fItem.getFeedItemId());
          }
          //process ClippingImages
          PageSemanticsInfo psInfo = PagesemanticsUtil
              .getHtmlElementsFromPageSemantics(fItem.getFeedItemData());
          // Images are read from the page semantics of the item's data; with no semantics info or
          // no image list, no image rows are saved.
          if (psInfo != null && psInfo.getImageList() != null) {
            FeedItemImage feedItemImage = null;
            // Each image in the list becomes its own FeedItemImage row tied to the saved item id.
            for(int imIdx = 0; imIdx < psInfo.getImageList().size(); imIdx++){
              feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), fItem.getFeedItemId());
              this.dao.save(feedItemImage);
              if (jobLog.isInfoEnabled()) {
                jobLog.info(":::[processFullContentFeeds]save feedItemImage - done, id->"
                    + feedItemImage.getFeedItemImageId());
              }
            }
          }
          successCount++;
        }
        catch (Exception e) {
          // Only the message is logged here, with no stack trace, and the feed counts as failed.
          jobLog.error(":::[processClipping]msg->" + e.getMessage());
          failedCount++;
        }
      }
      else {
        // An empty image location still saves the item, with an empty image node and the CE flag,
        // and counts as a failure.
        fItem.setImageNode("");
        fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.CE.v());
        this.dao.save(fItem);
        jobLog.info(":::[processClipping]save feedItem - done (clipping error), id->"
            + fItem.getFeedItemId());
        failedCount++;
      }

      // The stopwatch is started at the top of each pass and stopped here, so the time logged is
      // taken from it after this feed's work.
      sw.stop();
      jobLog.info(":::[processClipping]FeedItemId:" + fItem.getFeedItemId() + ",Time Cost:"
          + sw.getElapsedMsS());
      // monitor fetch data
      if (MonitorUtility.IS_MONITOR_ENABLE) {
        MonitorUtility.sendLogContent(null, null, null, fItem.getFeedItemId(),
            "Webkit-Clipping",
            "End", "Query Clipping from Webkit");

      }
    }
    // successful and failed counts cover only the feeds that reached the fetcher; skipped feeds
    // are in neither.
    jobLog.info(":::[processClipping]successful->" + successCount + ",failed->" + failedCount
        + ",time->" + sw.getElapsedMsS());
    return successCount;
  }

  /**
   * Numbered algorithm kinds with descriptions: ARTICLECLIPPER is 1 and SMARTPRINT is 2.
   */
  enum ALGORITHM_TYPE{
    ARTICLECLIPPER(1, "ArticleClipper"),
    SMARTPRINT(2, "SmartPrint");
    
    /**
     * Numeric code set through the constructor and read by getValue.
     */
    private int value;
    
    private String desc;
    
    ALGORITHM_TYPE(int value, String desc){
      this.value = value;
      this.desc = desc;
    }

    /**
     * @return the value
     */
    public int getValue() {
      return value;
    }
   
    /**
     * @return the desc
     */
    public String getDesc() {
      return desc;
    }
    
    /**
     * Builds a new list on every call, holding both constants in declaration order, so callers may
     * change it without touching the enum.
     */
    public static List<ALGORITHM_TYPE> getAll() {
      List<ALGORITHM_TYPE> ret = new ArrayList<ALGORITHM_TYPE>();
      ret.add(ARTICLECLIPPER);
      ret.add(SMARTPRINT);
      return ret;
    }

  }
  
}
