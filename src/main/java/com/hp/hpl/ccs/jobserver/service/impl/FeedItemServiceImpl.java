/*
 * Persists feed items and keeps their page-semantics XML and derived data in step with the
 * database and an optional FTP mirror. Several entry points feed the same post-processing chain:
 * saving new items, applying algorithm task responses, SmartPrint HTML results, blocked items,
 * JSON errors and duplicate URL groups. That chain sets the item's data bytes, derives character
 * and word counts plus a JSON image list, writes the row, deletes and re-inserts the per-image
 * rows, and uploads the XML by FTP when the owning feed's upload flag is YES. Remaining methods
 * run HQL queries for review counts, monitoring statistics, PDF and zip URLs and soft deletion.
 * The injected memcached client, cache helper, feed service and image DAO, plus a lazily loaded
 * static test document, are the state the methods share.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.bean.monitor.FeedItemACDetailInfo;
import com.hp.hpl.ccs.bean.monitor.FeedItemACProcessInfo;
import com.hp.hpl.ccs.bean.monitor.FeedItemPartInfo;
import com.hp.hpl.ccs.bean.review.ArticleInfo;
import com.hp.hpl.ccs.bean.review.ArticleReviewInfo;
import com.hp.hpl.ccs.bean.review.ReviewArticlesRequest;
import com.hp.hpl.ccs.bean.review.ReviewArticlesResult;
import com.hp.hpl.ccs.dao.IFeedItemImageDAO;
import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.helper.HashUtil;
import com.hp.hpl.ccs.jobserver.helper.ICacheHelper;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.MemcachedHelper;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.job.JobResource;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.jobserver.util.FeedUtil;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.MiscHelper;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.StringUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;
import com.hp.hpl.ccs.jobserver.util.TestVerifyClient;
import com.hp.hpl.ccs.jobserver.util.aws.S3Util;
import com.hp.hpl.ccs.jobserver.util.jsoup.HTMLParser;
import com.hp.hpl.ccs.jobserver.util.jsoup.PageContent;
import com.hp.hpl.ccs.jobserver.util.jsoup.PageSemanticsBuilder;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.jobserver.vo.TaskCached;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.ccs.service.impl.CRUDServiceImpl;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.ccs.webkit.client.response.Task;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.BeanHelper;
import com.hp.hpl.helper.misc.CollectionHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Feed item service implementation class.
 */
public class FeedItemServiceImpl extends CRUDServiceImpl<FeedItem> implements IFeedItemService {
	
	
	/**
	 * jobLog for tracer
	 */
	private static Log jobLog = LogFactory.getLog("acw.job");
	/**
	 * Log for out put the Log4j Information.
	 */
	private static Log log = LogFactory.getLog(FeedItemServiceImpl.class);

	/**
	 *  Memcached client.
	 */
	private @Resource(name="memcachedClient") MemcachedClient memcachedClient;
	
	/**
	 * Cache ClientModel.
	 */
	private @Resource(name="cacheHelper") ICacheHelper cacheHelper;

	/**
	 * Looked up by feed id after each write to decide whether the item's XML must also be stored
	 * on the FTP server.
	 */
	private @Resource(name = "feedService")
	IFeedService feedService;
	
	/**
	 * Clears an item's image rows before fresh ones are inserted, so re-processing an item
	 * replaces its images instead of adding to them.
	 */
	private @Resource(name="feedItemImageDAO") IFeedItemImageDAO feedItemImageDAO;

	/**
	 * Returns null rather than an empty list when no ids are given, so callers must check for null
	 * before iterating.
	 */
	@Override
	public List<FeedInfo> findFeedInfoByFeedItemIds(Collection<Long> feedItemIds){
		if(feedItemIds==null || feedItemIds.size()==0){
			return null;
		}
		// The ids are joined into the IN list as literal text; ids 3 and 7 give "... where item.id
		// in (3,7)".
		String sql = "select item.feed from SourceInfo item where item.id in ("+StringHelper.join(feedItemIds, ",")+")";
		if(log.isDebugEnabled()){
			log.debug(":::[findContentProfileItemsByFeedItemIds]sql->"+sql);
		}
		return dao.find(sql);
	}

	
	
	
	/**
	 * For Test Page Semantics.
	 */
	private static byte[] testPageSemantics;
	
	/**
	 * Loads the classpath resource ps.html once and keeps its bytes in the static field. If the
	 * resource is missing or reading fails, the field stays null and the next call tries again.
	 */
	private static  byte[] getTestPageSemantics(){
		
		String testFilePath = "ps.html";
			
			if(testPageSemantics== null){
				try{
								
					// getResourceAsStream yields null, not an exception, when the resource is
					// absent; the else branch below handles that case.
					InputStream fis = FeedItemServiceImpl.class.getClassLoader().getResourceAsStream(testFilePath);
					if(fis!=null ){
						ByteArrayOutputStream btos = new ByteArrayOutputStream();
						IOUtils.copy(fis, btos);
						testPageSemantics = btos.toByteArray();
					}else{
						// In this case the method returns null, and callers then hand null data to
						// the page-semantics parser.
						log.error("could not find ps.html in your classpath");
					}
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		
		return testPageSemantics; 
	}

	
	
	
	
	/**
	 * Tells the inherited CRUD base which entity class its get, save and update calls operate on.
	 */
	public FeedItemServiceImpl(){
		setEntityClass(FeedItem.class);
	}

	/**
	 * Saves each item on its own, so one failure does not stop the rest. Missing hashes are filled
	 * in, the row is written and image rows are added. The XML is uploaded when the feed asks for
	 * it. The returned list holds only the items that got past the save and image steps.
	 * Constraint violations are counted as duplicates, and any other error is logged and skipped.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<FeedItem> saveAllItems(List<FeedItem> items) {
		// For a null or empty input, the same reference is returned, not a new list.
		if(items==null || items.size()==0){
			if(log.isInfoEnabled())log.info(":::[saveAllItems]items : 0 , ignore!");
			return items;
		}
		// Read once per call, so a change to the flag during the loop does not affect the items
		// that are left.
		boolean testMode = ConfigProperties.isTestMode;
		int duplicatedCount = 0;
		List<FeedItem> saveItems = new ArrayList<FeedItem>();
		for(Iterator<FeedItem> it = items.iterator();it.hasNext();){
			FeedItem feedItem = it.next();
			//******** Start Initialize Feed Item Hash  **************// 
			if(feedItem.getFeedItemHash()==null || feedItem.getFeedItemHash().length()==0){
				// Hashes are computed only when blank, so a hash set by the caller is kept as is.
				feedItem.setFeedItemHash(feedItem.makeItemHash());
			}
			if(feedItem.getFeedItemUrlHash()==null || feedItem.getFeedItemUrlHash().length()==0){
				// The URL hash is filled in under the same rule as the item hash.
				feedItem.setFeedItemUrlHash(feedItem.makeURLHash());
			}
			//******** End Initialize Feed Item Hash  **************//
			if(testMode){
				// ******** The code is only for test. **************//
				feedItem.setFeedItemData(getTestPageSemantics());
				// In test mode the real data is replaced by the bundled test document before
				// counts are derived, so every saved item carries the same content.
				PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());
				feedItem.setCharCount(ps.getTotalCharCount());
				feedItem.setWordCount(ps.getTotalWordCount());
				try {
					// The image list is serialised without the data and imageType properties of
					// ImageInfo, which keeps binary image content out of the stored JSON.
					feedItem.setImageNodeData(
							JsonHelper.toJsonString(ps.getImageList(), ImageInfo.class, new String [] { "data", "imageType" })
								.getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// A null data array is recorded as length 0.
				feedItem.setFeedItemDataLength(feedItem.getFeedItemData()!=null ? feedItem.getFeedItemData().length : 0 );
				
				// The memcached entry is refreshed only in test mode, after the test data and
				// counts are set.
				MemcachedHelper.updateMemcached(memcachedClient, feedItem);
			}
		//for test use end 
			try{
				// The save comes before the image rows are built, because those rows take
				// feedItem.getFeedItemId().
				save(feedItem);
				
				// add image and node
				
				PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());//fill the PSInfo object
				// When the parser returns no info or no image list, no image rows are written, but
				// the item is still kept as saved.
				if(psInfo!=null && psInfo.getImageList()!=null){
					for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
						FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), feedItem.getFeedItemId());
						dao.save(feedItemImage);
						if (jobLog.isInfoEnabled())
							jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
					}
					
				}
				// The item joins the result here, so an exception raised later in this block (for
				// example in the feed lookup) is logged by the generic catch while the item stays
				// in the returned list.
				saveItems.add(feedItem);
				// Throws if the item has no FeedInfo; that lands in the generic catch below.
				FeedInfo feedInfo = feedService.findById(feedItem.getFeedInfo().getFeedId());
				// An upload needs every one of these: upload flag YES, non-empty data, a source
				// type, a source URL and an assigned item id.
				if(feedInfo != null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag() == CommonConsts.COMMON_FLAG.YES.v() && feedItem.getFeedItemData() != null && feedItem.getFeedItemData().length > 0 && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null && feedItem.getFeedItemId() !=null ){
					// The remote path is built from the source type's description, the sanitised
					// source URL and the id; for id 42 it is "<type description>/<sanitised
					// url>/42.xml".
					String remotePath = CommonConsts.SOURCE_TYPE.findDesc(feedInfo.getSourceType()) 
					+"/"+StringUtil.replaceSpecialChar(feedInfo.getSourceUrl())+"/"+feedItem.getFeedItemId()+".xml";
					// Upload failures are logged and swallowed, so the database save stands even
					// when FTP is down.
					try {
						SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
						syndFeedItemInfo.jsonToMap(feedItem.getFeedItemInfo());
						FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, 
								ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
								ConfigProperties.ftpTopicselectUserPassword,
								new String(feedItem.getFeedItemData(),"UTF-8"),
								remotePath, 
								false, true, feedItem.getPublishDatetime(), 
								syndFeedItemInfo,
								feedItem.getFeedItemId().toString(), 
								feedItem.getLastUpdateDatetime(), 
								feedItem.getCreateDatetime());
						
					} catch (Exception e) {
						e.printStackTrace();
						jobLog.error(":::[processFeeds] ftp error->" + e.getMessage());
					}
				}
				
			}catch(org.springframework.dao.DataIntegrityViolationException e1){
				// The same unique hash arriving twice ends here; the item is counted but left out
				// of the returned list.
				duplicatedCount++;
			}catch(Exception e2){
				// Any other failure is logged with its class name and the loop moves on to the
				// next item.
				log.error(":::[saveAllItems]unknown error,type->"+e2.getClass().getName()+",msg->"+e2.getMessage(),e2);
			}
		}
		if(log.isDebugEnabled())
			log.debug(":::[saveAllItems]feedItems->"+items.size()+",duplicated items->"+(duplicatedCount)+",saved Items->"+(saveItems!=null?saveItems.size():0));
		// The returned list is a new list, so its size shows how many items were saved; it may be
		// smaller than the input.
		return saveItems;
	}

	/**
	 * For each JSON object's "id", loads the matching item and overwrites its data with the
	 * bundled test document. It then recomputes counts and image JSON, updates the row, rebuilds
	 * image rows and uploads by FTP. Malformed JSON is rethrown as a ServiceException.
	 */
	@Override
	@Transactional(readOnly = false)
	@SuppressWarnings("unchecked")
	@Deprecated
	public List<FeedItem> bulkUpdateByJSONArray(JSONArray jsonArray)
			throws ServiceException {
		try {
			// 设置所有内容 默认为有图有字 供测试使用
			List<Long> ids = new ArrayList<Long>(0);
			// A missing or non-numeric "id" in any entry throws JSONException before any item is
			// touched.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				ids.add(obj.getLong("id"));
			}

			// The list is never null here, so this check only catches an empty JSON array; that
			// returns an empty list.
			if (ids == null || ids.size() == 0)
				return new ArrayList<FeedItem>(0);
			Criterion[] criterions = { Expression.in("id", ids) };
			// Ids with no matching row are simply absent from the result; their JSON entries find
			// nothing in the inner loop.
			List<FeedItem> items = dao.getList(FeedItem.class, criterions);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				for (int j = 0; j < items.size(); j++) {
					FeedItem item = items.get(j);
					// The inner search pairs each JSON entry with its item by id.
					if (item.getFeedItemId() == obj.getLong("id")) {
						// Loaded test content replaces whatever data the item had before.
						item.setFeedItemData(getTestPageSemantics());
						PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(item.getFeedItemData());
						item.setCharCount(ps.getTotalCharCount());
						item.setWordCount(ps.getTotalWordCount());
						try {
							item.setImageNodeData(JsonHelper.toJsonString(ps.getImageList(), ImageInfo.class, new String[] { "data","imageType" })
									.getBytes(ConfigProperties.charset));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Computed after the data is replaced, so the stored length matches the
						// test document.
						item.setFeedItemDataLength(item.getFeedItemData() != null ? item.getFeedItemData().length : 0);
						dao.update(item);
						// add image and node
						
						FeedInfo feedInfo = feedService.findById(item.getFeedInfo().getFeedId());
						// Old image rows are deleted only when the item has an id, and new ones
						// are inserted right after.
						if(item.getFeedItemId() !=null){
							//delete the old feedItemImage first
							feedItemImageDAO.deleteFeedItemImageByFeedItemId(item.getFeedItemId());
							// add the new feedItemImage;
							PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(item.getFeedItemData());//fill the PSInfo object
							if(psInfo!=null && psInfo.getImageList()!=null){
								for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
									FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), item.getFeedItemId());
									dao.save(feedItemImage);
									if (jobLog.isInfoEnabled())
										jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
								}
								
							}
						}
						// Unlike saveAllItems, this check does not require the data to be
						// non-empty; an empty array is still uploaded.
						if(feedInfo != null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag() == CommonConsts.COMMON_FLAG.YES.v() && item.getFeedItemData() != null  && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null && item.getFeedItemId() !=null ){
							String remotePath = CommonConsts.SOURCE_TYPE.findDesc(feedInfo.getSourceType()) 
							+"/"+StringUtil.replaceSpecialChar(feedInfo.getSourceUrl())+"/"+item.getFeedItemId()+".xml";
							try {
								SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
								syndFeedItemInfo.jsonToMap(item.getFeedItemInfo());
								FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, 
										ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
										ConfigProperties.ftpTopicselectUserPassword,
										new String(item.getFeedItemData(),"UTF-8"),
										remotePath, 
										false, true, item.getPublishDatetime(), 
										syndFeedItemInfo,
										item.getFeedItemId().toString(), 
										item.getLastUpdateDatetime(), 
										item.getCreateDatetime());
								
							} catch (Exception e) {
								e.printStackTrace();
								jobLog.error(":::[processFeeds] ftp error->" + e.getMessage());
							}
						}

						// The first match ends the inner search, so each JSON entry updates at
						// most one item.
						break;
					}
				}
			}
			// Returns every loaded item, whether or not its JSON entry reached the update.
			return items;
		} catch (JSONException e) {
			// The original JSONException is kept as the cause.
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Loads all items whose id is in the list with a single IN criterion; the order of the result
	 * is not tied to the order of ids.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<FeedItem> getList(List<Long> ids) throws ServiceException {
		Criterion [] criterions = {Expression.in("id", ids)};
		return dao.getList(FeedItem.class, criterions);
	}

	/**
	 * 查询根据urlHash2查找FeedItem
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String,List<FeedItem>> findItemsByUrlHash2(Collection<String> urlHashs,Collection<Long> ids)
			throws ServiceException {
		// Matches rows that share one of the given urlHash2 values, are not among the excluded ids
		// and still have a null processFlag. The exclusion is raw SQL built from the comma-joined
		// ids.
		Criterion[] criterions = {
				Expression.in("urlHash2", urlHashs),
				Expression.sql(" id not in ("+join(ids, ",")+")"),
				Expression.isNull("processFlag"),//查询需要处理的文章的一个基础条件，Feed_Item 表 processFlag 状态为空 
				};
		List<FeedItem> items = dao.getList(FeedItem.class, criterions);
		if (log.isDebugEnabled())
			log.debug(":::[findItemsByUrlHash2]ids->" + ids + ",result items->"
					+ (items != null ? items.size() : 0) + ",urlHashs->"
					+ (urlHashs != null ? urlHashs.size() : 0));
		// The rows are grouped by their urlHash2 value; with no matching rows, the result is null,
		// not an empty map.
		return this.toListMap(items, "urlHash2");
	}

	/**
	 * Groups a list into a map of lists keyed by a property value, keeping list order inside each
	 * group. Items A(h1), B(h2), C(h1) give {h1:[A,C], h2:[B]}. Returns null for a null or empty
	 * list.
	 */
	@SuppressWarnings("unchecked")
	private Map toListMap(List items, String keyProperties) {
		if (items != null && items.size() > 0) {
			Map retMap = new HashMap();
			Object obj=null;
			Object key = null;
			List itemList = null;
			for (Iterator it = items.iterator(); it.hasNext();) {
				obj = it.next();
				// The key is read reflectively by property name, so a wrong name shows up only at
				// run time.
				key = BeanHelper.getValue(obj, keyProperties);
				itemList = (List) retMap.get(key);
				if (itemList == null) {
					itemList = new ArrayList();
					retMap.put(key, itemList);
				}
				itemList.add(obj);
			}
			return retMap;
		}
		// Callers rely on null, not an empty map, to mean that nothing matched.
		return null;

	}

	/**
	 * Using String to append elements
	 * 
	 * @param values
	 *            Any set which have elements separated by sepration
	 * @param separator
	 *            String to separate elements
	 * @return Strings which contains all elements separated by separator
	 */
	private String join(Collection values, String separator) {
		// Converts the helper's buffer to a String and turns a null result into "".
		StringBuffer buf = StringHelper.join(values, separator);
		if (buf != null)
			return buf.toString();
		return "";
	}

	
	
	

	/**
	 * 回写page semantics信息
	 */
	@Override
	@SuppressWarnings("unchecked")
	
	public List<FeedItem> updateByAlgorithmTaskResponse(List<AlgorithmTaskResponse> tasks,List<FeedItem> notArticleFeedItems) throws ServiceException {
		
		// Applies algorithm results: each task is paired with its item by resource id and its
		// page-semantics file is located or downloaded. The item's article fields, data, counts
		// and image node are filled in, and the item is saved and uploaded. Any exception while
		// loading or parsing marks the item as not an article with placeholder XML and adds it to
		// notArticleFeedItems, which must therefore be non-null. Returns null when there are no
		// tasks.
		if(tasks==null || tasks.size()==0){
			if(log.isInfoEnabled())
				log.info(":::[updateByAlgorithmTaskResponse]no tasks, feedItem need not to update");
			return null;
		}
		// These counters feed only the summary log line at the end.
		int allTasks = tasks.size();
		int successTasks = 0, failedTasks=0,validTasks=0;
		InputStream fis = null;
		try{
		List<Long> ids = new ArrayList<Long>();
			for (AlgorithmTaskResponse task : tasks) {
				// The task's resource id is taken as the item id.
				ids.add(new Long(task.getResourceId()));
			}
			List<FeedItem> items = getList(ids);
			// validTasks counts the items actually found, which can be fewer than the tasks.
			if (items != null) {
				validTasks = items.size();
			} else {
				items = new ArrayList<FeedItem>();
			}
			// Each item scans the whole task list for its task, so the cost grows with items times
			// tasks.
			for (FeedItem item : items) {
				AlgorithmTaskResponse t = null;
				for (AlgorithmTaskResponse task : tasks) {
					// A task is paired with the first item whose id equals its resource id.
					if (item.getFeedItemId() == task.getResourceId()) {
						t = task;
						break;
					}
				}
				// An item without a task is logged and skipped without any update.
				if (t == null) {
					log.error(":::feed item->" + item.getFeedItemId()+ " not exist:::");
					continue;
				}
				// The path is first taken exactly as the task gives it; a one-character path skips
				// the download block below and is later read as a status code.
				String pageSemanticsLocalPath = t.getPageSemanticsFilePath();

					// Only paths longer than one character are located or downloaded.
					if (StringUtils.isNotEmpty(t.getPageSemanticsFilePath())&& t.getPageSemanticsFilePath().length() > 1) {

						if (jobLog.isInfoEnabled())
							jobLog.info(":::[updateByAlgorithmTaskResponse]AlgorithmResponse's clientId->"+ t.getClientId() + ",resourceId->"+ t.getResourceId());
						// The cache key uses this job server's client id from JobResource, not the
						// client id in the task.
						TaskCached taskCached = (TaskCached) this.cacheHelper.get(TaskCached.makeKey(JobResource.getInstance().getClientId(),String.valueOf(t.getResourceId())));
						if (taskCached == null) {
							jobLog.error(":::[updateByAlgorithmTaskResponse]Not in Cache !!!! clientId->"+ JobResource.getInstance().getClientId() + ",resourceId->"+ String.valueOf(t.getResourceId()));
							continue;
						}
						// The local target is the cached task directory joined with the file name
						// from the task path, all under the page-semantics base directory; a
						// cached path "a/b" and file "x.xml" give "<basedir>/a/b/x.xml".
						pageSemanticsLocalPath = FileHelper.combinePath(taskCached.getFilePath(), FileHelper.extractFullFileName(t.getPageSemanticsFilePath()));
						// The base directory is joined as the outer part of the local target path.
						pageSemanticsLocalPath = FileHelper.combinePath(ConfigProperties.pageSemanticsBasedir, pageSemanticsLocalPath);

						boolean downloadFlag = false;
						if(jobLog.isDebugEnabled()) jobLog.debug(":::[AlgorithmJob.queryW...Ex]download "+pageSemanticsLocalPath+" from s3 to "+t.getPageSemanticsFilePath());
							// A non-http path is taken as a file already on this host, and it
							// replaces the computed target.
							if (!t.getPageSemanticsFilePath().startsWith("http")){
								pageSemanticsLocalPath = t.getPageSemanticsFilePath();
								// Canonical containment is required, so a path that escapes the
								// base directory through ".." or links is skipped.
								if (!isUnderPageSemanticsBasedir(pageSemanticsLocalPath)) {
									jobLog.error(":::[AlgorithmJob.queryW...Ex]pageSemanticsFile is outside of the pageSemantics directory, path->"
													+ pageSemanticsLocalPath);
									continue;
								}
								// The flag is set without copying anything; the size check below
								// then checks the existing file.
								downloadFlag = true;
							} else {
								try {
									// A download exception is logged and leaves downloadFlag
									// false.
									if (ConfigProperties.enableProxy)downloadFlag = WebServiceHelper.download(
													t.getPageSemanticsFilePath(),
													pageSemanticsLocalPath, 
													ConfigProperties.proxyHost,
													ConfigProperties.proxyPort);
									else
										downloadFlag = WebServiceHelper.download(
														t.getPageSemanticsFilePath(),
														pageSemanticsLocalPath);
								} catch (Exception e) {
									jobLog.error(":::[AlgorithmJob.queryW...Ex]download error occur ->"+ pageSemanticsLocalPath + " from s3 to "+ t.getPageSemanticsFilePath());
								}
							}

						// A file that is missing or zero bytes long counts as a failed download,
						// and the item is skipped without any update.
						if (downloadFlag) {
							File tmpF = new File(pageSemanticsLocalPath);
							// This check applies to local paths as well as downloaded files.
							if (!tmpF.exists() || tmpF.length() <= 0) {
								jobLog.error(":::[AlgorithmJob.queryW...Ex]download pageSemanticsFile failed, url->"
												+ t.getPageSemanticsFilePath());
								continue;
							}
							jobLog.info(":::[AlgorithmJob.queryW...Ex]downloaded pageSemanticsFile ->"+ pageSemanticsLocalPath);
						} else {
							// A failed download is only logged; the load below then reads the
							// local path, and if the file is absent the exception sends the item
							// to the failure branch.
							jobLog.error("[AlgorithmJob.queryW...Ex] download failed for ->"+ t.toString());
						}
					}
				try {
					// May wait and retry when the file reports exactly 4096 bytes; see
					// loadPageSemantics.
					byte[] data = loadPageSemantics(pageSemanticsLocalPath);
					// Data still 4096 bytes long after the retries is logged as an error but used
					// anyway.
					if (data.length == 4096) {
						log.error(":::feedItem->" + item.getFeedItemId()
								+ " Url->" + item.getFeedItemUrl()
								+ " pageSemantics->" + pageSemanticsLocalPath
								+ " pageSemanticsSize->" + data.length);
					}
					// The article node is parsed again from the file path, not from the bytes
					// already loaded.
					ArticleNode articleNode = PagesemanticsUtil.getArticleNode(pageSemanticsLocalPath);
					item.setNodeFlag(articleNode.getNodeFlag());
					item.setTextNode(articleNode.getTextNode());
					item.setPageNo(t.getPageNo());
					item.setFeedItemHeadline(articleNode.getTitleNode());
					// An empty title becomes "N/A"; the SmartPrint path checks for this value.
					if(StringHelper.isEmpty(item.getFeedItemHeadline()))
						item.setFeedItemHeadline("N/A");
					String firstImageUrl = articleNode.getImageNode();
					log.info(":::PageSemantics->firstImageUrl->"+ firstImageUrl);
					String imageNodeUrl = "";
					// Only a non-blank first image URL is handled; otherwise imageNode keeps its
					// previous value.
					if (StringUtils.isNotBlank(firstImageUrl)) { // images outside the default S3 folder are downloaded and uploaded again
						// The prefix test ignores case; an image already in the default folder
						// under the S3 root URL is stored as is.
						if (firstImageUrl.toLowerCase().startsWith((S3Util.getAwsRootUrl() + "default/").toLowerCase())) {
							item.setImageNode(firstImageUrl);
						} else {
							// Other images are downloaded next to the page-semantics file under
							// the name taken from their URL.
							String imageFileName = FilePathUtil.getFileNameFromURL(firstImageUrl);
							File pageSemanticsLocalFile = new File(pageSemanticsLocalPath);
							// The parent directory of the local page-semantics path is used, so
							// images from different tasks do not share a folder unless their paths
							// do.
							File imageNodeFile = new File(pageSemanticsLocalFile.getParentFile(), imageFileName);
							try {
								boolean downloadFlag = false;
								if (ConfigProperties.enableProxy)
									downloadFlag = WebServiceHelper.download(firstImageUrl,
																				imageNodeFile.getAbsolutePath(),
																				ConfigProperties.proxyHost,
																				ConfigProperties.proxyPort);
								else
									downloadFlag = WebServiceHelper.download(firstImageUrl, imageNodeFile.getAbsolutePath());
								if (downloadFlag) {
									// The uploaded file is sent with content type image/jpg
									// whatever its real format; the returned URL becomes the image
									// node.
									imageNodeUrl = CloudUtil.uploadFileToCloud(
																		imageNodeFile.getAbsolutePath(),
																		ResourceHelper.getDefaultBucket(),
																		ResourceHelper.getS3ImageDir(),
																		-1702967296,
																		"image/jpg");
									// The image node changes only on a successful download;
									// download or upload errors are logged and leave it unchanged.
									item.setImageNode(imageNodeUrl);
								}
							} catch (Exception e) {
								log.error(":::[updateByAlgorithmTaskResponse]image node download/upload error, feedItemId->" + item.getFeedItemId() + ",url->" + firstImageUrl + ",msg->" + e.getMessage(), e);
							}
							// The temporary image is deleted whether or not the upload worked.
							if (imageNodeFile.exists()) imageNodeFile.delete();
						}
					}
					// The loaded bytes become the item's data; the next line only drops the local
					// reference.
					item.setFeedItemData(data);
					data = null;
					PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(item.getFeedItemData());
					item.setCharCount(ps.getTotalCharCount());
					item.setWordCount(ps.getTotalWordCount());
					try {
						item.setImageNodeData(JsonHelper.toJsonString(ps.getImageList(), ImageInfo.class, new String[] { "data", "imageType" })
								.getBytes(ConfigProperties.charset));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					item.setFeedItemDataLength(item.getFeedItemData() != null ? item.getFeedItemData().length : 0);
					// Success marks the item with the AS process flag, which the review counts and
					// small-item deletion later select on.
					item.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
					// The article flag comes from the task's own verdict.
					item.setArticleFlag(t.isArticle()?CommonConsts.COMMON_FLAG.YES.v(): CommonConsts.COMMON_FLAG.NO.v());
					item.setLastUpdateDatetime(DateHelper.now());
					// saveOrUpdate writes the item whether or not it is already attached.
					dao.saveOrUpdate(item);
					// Looked up after the save, so the FTP check below sees the feed's current
					// flags.
					FeedInfo feedInfo = feedService.findById(item.getFeedInfo().getFeedId());
					// add image and node
					if(item.getFeedItemId() !=null){
						//delete the old feedItemImage first
						feedItemImageDAO.deleteFeedItemImageByFeedItemId(item.getFeedItemId());
						// add the new feedItemImage;
						PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(item.getFeedItemData());//fill the PSInfo object
						if(psInfo!=null && psInfo.getImageList()!=null){
							for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
								FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), item.getFeedItemId());
								dao.save(feedItemImage);
								if (jobLog.isInfoEnabled())
									jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
							}
							
						}
					}
					if(feedInfo != null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag() == CommonConsts.COMMON_FLAG.YES.v() && item.getFeedItemData() != null  && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null && item.getFeedItemId() !=null ){
						String remotePath = CommonConsts.SOURCE_TYPE.findDesc(feedInfo.getSourceType()) 
						+"/"+StringUtil.replaceSpecialChar(feedInfo.getSourceUrl())+"/"+item.getFeedItemId()+".xml";
						try {
							SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
							syndFeedItemInfo.jsonToMap(item.getFeedItemInfo());
							FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, 
									ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
									ConfigProperties.ftpTopicselectUserPassword,
									new String(item.getFeedItemData(),"UTF-8"),
									remotePath, 
									false, true, item.getPublishDatetime(), 
									syndFeedItemInfo,
									item.getFeedItemId().toString(), 
									item.getLastUpdateDatetime(), 
									item.getCreateDatetime());
							
						} catch (Exception e) {
							e.printStackTrace();
							jobLog.error(":::[processFeeds] ftp error->" + e.getMessage());
						}
					}
					IOUtils.closeQuietly(fis);
					successTasks++;
					// Test mode reports each task that succeeded to the verification client.
					if (ConfigProperties.isTestMode) {
						TestVerifyClient.sendTestRequest(t);
					}
				} catch (Exception e) {
					log.warn("feedItemId->" + item.getFeedItemId()+ ", parse pageSemanticsP->"+ t.getPageSemanticsFilePath()+ " failed,msg->"+ e.getMessage());
					// A one-character task path is a status code, and that character becomes the
					// item's processFlag.
					if (t.getPageSemanticsFilePath() != null&& t.getPageSemanticsFilePath().length() == 1) {
						item.setProcessFlag(t.getPageSemanticsFilePath().charAt(0)+ "");
					}					
					// Placeholder XML is built from the URL and current headline, so a failed item
					// still has valid page-semantics data.
					PageSemantics page = FeedUtil.constructPageSemantics(item.getFeedItemUrl(), item.getFeedItemHeadline());
					byte[] data = null;
					try {
						data = page.toXml().getBytes(ConfigProperties.charset);

					} catch (UnsupportedEncodingException ue) {
						log.error(e.getMessage(), e);
						// On an unsupported charset, the platform default encoding is used
						// instead.
						data = page.toXml().getBytes();
					}
					// A failed item is always marked as not an article.
					item.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
					item.setFeedItemData(data);
					item.setLastUpdateDatetime(DateHelper.now());
					dao.update(item);
					FeedInfo feedInfo = feedService.findById(item.getFeedInfo().getFeedId());
					// This check does not test the item id, since the failure branch works on an
					// item loaded from the database.
					if(feedInfo != null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag() == CommonConsts.COMMON_FLAG.YES.v() && item.getFeedItemData() != null && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null ){
						String remotePath = CommonConsts.SOURCE_TYPE.findDesc(feedInfo.getSourceType()) 
											+"/"+StringUtil.replaceSpecialChar(feedInfo.getSourceUrl())+"/"+item.getFeedItemId()+".xml";
						try {
							SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
							syndFeedItemInfo.jsonToMap(item.getFeedItemInfo());
							FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, 
									ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
									ConfigProperties.ftpTopicselectUserPassword,
									new String(item.getFeedItemData(),"UTF-8"),
									remotePath, 
									false, true, item.getPublishDatetime(), 
									syndFeedItemInfo,
									item.getFeedItemId().toString(), 
									item.getLastUpdateDatetime(), 
									item.getCreateDatetime());
							
						} catch (Exception et) {
							et.printStackTrace();
							jobLog.error(":::[processFeeds] ftp error->" + et.getMessage());
						}
					}
					// A failure is counted once per item, after the fallback has been written.
					failedTasks++;
					// The caller receives the failed items through this list.
					notArticleFeedItems.add(item);
				}
				// Runs for every paired item, both successful and failed, when monitoring is on.
				if(MonitorUtility.IS_MONITOR_ENABLE)MonitorUtility.sendLogContent(null, null, null, item.getFeedItemId(),"AC Algorithm", "End", "Query PageSemantics From AC Algorithm Server");
			}
			
			if(log.isInfoEnabled())
				log.info(":::[updateByAlgorithmTaskResponse]allTasks->"+allTasks+",validTask->"+validTasks+",successTasks->"+successTasks+",failedTask->"+failedTasks);
			// Returns every loaded item, successes and failures alike.
			return items;
		}finally{
			IOUtils.closeQuietly(fis);
		}

	}

	/**
	 * True when the canonical file path equals the canonical base directory or lies beneath it. A
	 * null base directory is treated as "", which resolves to the working directory. Any
	 * IOException gives false.
	 */
	private static boolean isUnderPageSemanticsBasedir(String filepath) {
		try {
			String basedir = ConfigProperties.pageSemanticsBasedir;
			// Canonical form resolves ".." segments and symbolic links before the comparison.
			String base = new File(basedir == null ? "" : basedir).getCanonicalPath();
			String target = new File(filepath).getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/ps2" from matching the base
			// "/data/ps".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the base directory.
			return false;
		}
	}

	/**
	 * Uses five retries by default.
	 */
	@SuppressWarnings("unchecked")
	protected byte[] loadPageSemantics(String filepath) throws IOException  {
		return loadPageSemantics(filepath,5);
	}
	/**
	 * Reads a whole file into memory. When the stream reports exactly 4096 bytes, the method
	 * sleeps 10 seconds and calls itself with one fewer retry. The sleep also runs when no retries
	 * are left, so with repeat 5 a file stuck at 4096 bytes is read six times over about 60
	 * seconds before those bytes are returned.
	 */
	protected byte[] loadPageSemantics(String filepath,int repeat) throws IOException  {
		File file = new File(filepath);
		FileInputStream fis = new FileInputStream(file);
		// For a file stream, available() is used as the file's length.
		int length = fis.available();
		int retryCount = repeat;
		// Any other size, including 0, is read at once without a wait.
		if(length==4096 ){
			// every 4K / block may be truncated.
			log.warn(":::[loadPageSemantics] filepath->"+filepath+" length->"+length+" retry->"+retryCount);
			try {
				Thread.sleep(10*1000l);
			} catch (InterruptedException e) {
			}
			// Retries stop at zero, and the code falls through to read whatever is there.
			if(retryCount > 0){
				retryCount--;
				fis.close();
				return loadPageSemantics(filepath,retryCount);
			}
			
			
		}
		// The buffer is sized from available() again, so growth during the wait is included.
		byte[] data = new byte[fis.available()];
		fis.read(data);
		fis.close();
		return data;
	}

	/**
	 * Updates the stored feed items found by URL hash with the given item information.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<FeedItem> updateListByUrl(List<FeedItem> updateInfos) throws ServiceException {
		// Matches each incoming item to a stored row by the hash of its URL and copies the crawl
		// fields across. Incoming items with no match, or whose update fails, are removed from the
		// caller's list. The method returns the rows loaded from the database, not the incoming
		// list.
		List<String> urlHashs = new ArrayList<String>(0);
		
		for(FeedItem item : updateInfos){
			// The hash here must be computed the same way as the stored feedItemUrlHash, or no
			// rows will match.
			urlHashs.add(HashUtil.hash(item.getFeedItemUrl()));
		}
		Criterion [] c= {Expression.in("feedItemUrlHash",urlHashs)};
		List<FeedItem> items = dao.getList(FeedItem.class, c);
		// A null map from the helper is replaced by an empty one, so every lookup below just
		// misses.
		Map<String, FeedItem> itemsMap = MiscHelper.toMap(items, "feedItemUrlHash");
		if(itemsMap == null) itemsMap = new HashMap<String, FeedItem>();
		FeedItem currentItem = null;
		FeedItem updatedInfo = null;
		long now = System.currentTimeMillis();
		Timestamp nowTime = DateHelper.now();
		for(Iterator<FeedItem> it = updateInfos.iterator();it.hasNext();){
			updatedInfo = it.next();
				// The URL is hashed again for the lookup rather than reusing the list built above.
				currentItem = itemsMap.get(HashUtil.hash(updatedInfo.getFeedItemUrl()));
				if(currentItem != null ){
					try {
						currentItem.setLastCheckDatetime(nowTime);
						currentItem.setLastUpdateDatetime(nowTime);
						currentItem.setFeedInfo(updatedInfo.getFeedInfo());
						currentItem.setImageNode(updatedInfo.getImageNode());
						currentItem.setTextNode(updatedInfo.getTextNode());
						currentItem.setNodeFlag(updatedInfo.getNodeFlag());
						currentItem.setPublishDatetime(updatedInfo.getPublishDatetime());
						currentItem.setFeedItemHeadline(updatedInfo.getFeedItemHeadline());
						// The try count is the incoming item's count plus one, not the stored
						// row's count.
						currentItem.setTryTimes(updatedInfo.getTryTimes()+1);
						dao.update(currentItem);
					} catch (Exception e) {
						log.error(":::[updateListByUrl]update item error,msg->"+e.getMessage(),e);
						// Removal goes through the iterator, so the loop is not broken by changing
						// the list it walks.
						it.remove();
					}
				}else{
					log.error(":::[updateListByUrl]invalid item, itemHash->"+updatedInfo.getFeedItemHash());
					// Unmatched items are logged by their item hash and dropped from the caller's
					// list.
					it.remove();
				}
			}
		// Rows whose update failed are still in this list.
		return items;
	}

	@Override
	public void processBlockedFeedData(List<FeedItem> blockedItems ) {
		
		// Each blocked item gets placeholder XML built from its URL with an empty headline. Its
		// counts and image JSON are derived from that XML, and the row is updated. Image rows are
		// rebuilt and the XML is uploaded when the feed asks for it; memcached is refreshed once
		// for the whole list at the end.
		for (FeedItem feedItem : blockedItems) {
			String url = feedItem.getFeedItemUrl();
			// An empty headline is passed, so the placeholder carries no title.
			PageSemantics page = FeedUtil.constructPageSemantics(url, "");

			byte [] data = null;
			try {
				data = page.toXml().getBytes(ConfigProperties.charset);
			} catch (UnsupportedEncodingException e) {
				jobLog.error(e.getMessage(), e);
			}
			
			// If encoding failed, data is null here and the length below is stored as 0.
			feedItem.setFeedItemData(data);
			
			PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());
			feedItem.setCharCount(ps.getTotalCharCount());
			feedItem.setWordCount(ps.getTotalWordCount());
			
			try {
				feedItem.setImageNodeData(JsonHelper.toJsonString(ps.getImageList(), ImageInfo.class,	new String[] { "data", "imageType" }).getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			feedItem.setFeedItemDataLength(feedItem.getFeedItemData() != null ? feedItem.getFeedItemData().length : 0);
			// The row is updated before its image rows are replaced.
			dao.update(feedItem);
			FeedInfo feedInfo = feedService.findById(feedItem.getFeedInfo().getFeedId());
			// The image rows are replaced only when the item has an id.
			if(feedItem.getFeedItemId() !=null){
				//delete the old feedItemImage first
				feedItemImageDAO.deleteFeedItemImageByFeedItemId(feedItem.getFeedItemId());
				// add the new feedItemImage;
				PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());//fill the PSInfo object
				if(psInfo!=null && psInfo.getImageList()!=null){
					for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
						FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), feedItem.getFeedItemId());
						dao.save(feedItemImage);
						if (jobLog.isInfoEnabled())
							jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
					}
					
				}
			}
			// The FTP path uses the source type description and sanitised URL, as in the other
			// entry points.
			if(feedInfo != null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag() == CommonConsts.COMMON_FLAG.YES.v() && feedItem.getFeedItemData() != null  && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null && feedItem.getFeedItemId() !=null ){
				String remotePath = CommonConsts.SOURCE_TYPE.findDesc(feedInfo.getSourceType()) 
									+"/"+StringUtil.replaceSpecialChar(feedInfo.getSourceUrl())+"/"+feedItem.getFeedItemId()+".xml";
				try {
					SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
					syndFeedItemInfo.jsonToMap(feedItem.getFeedItemInfo());
					FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, 
							ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
							ConfigProperties.ftpTopicselectUserPassword,
							new String(feedItem.getFeedItemData(),"UTF-8"),
							remotePath, 
							false, true, feedItem.getPublishDatetime(), 
							syndFeedItemInfo,
							feedItem.getFeedItemId().toString(), 
							feedItem.getLastUpdateDatetime(), 
							feedItem.getCreateDatetime());
					
				} catch (Exception e) {
					e.printStackTrace();
					jobLog.error(":::[processBlockedFeedData] ftp error->" + e.getMessage());
				}
			}
		}
		// Memcached is refreshed after the loop, so it also sees items whose fields were changed
		// before a later step threw.
		MemcachedHelper.updateMemcached(memcachedClient, blockedItems);
	}
	
	@Override
	public long updateDuplicateSourceInfos(Collection<FeedItem> changedItems){
		FeedItem dbItem = null;
		FeedItem dupItem = null;
		FeedItem processedItem = null;
		long updateCount = 0;
		Map<String,List<FeedItem>> dupItemMap = null;
		List<FeedItem> dupItems = null;
		try {
			 // Finds other unprocessed rows that share a changed item's urlHash2 and gives each of
			 // them that item's stored data. Each duplicate is marked "D" and written through
			 // updateItems. For changed item 10 with duplicates 11 and 12, both get item 10's data
			 // and the count rises by 2. A failed lookup is logged and leaves the map null.
			 dupItemMap= findItemsByUrlHash2(CollectionHelper.toPropertyList(changedItems, "urlHash2",true),CollectionHelper.toPropertyList(changedItems, "id",true));
		} catch (ServiceException e1) {
			jobLog.error(":::[updateDuplicateSourceInfos]msg->"+e1.getMessage(),e1);
		}
		// With no duplicates, or after a failed lookup, nothing is written and 0 is returned.
		if(dupItemMap!=null && dupItemMap.size()>0){
			long now = DateHelper.now().getTime();
			for (Iterator<FeedItem> itItem=changedItems.iterator();itItem.hasNext();){
				processedItem = itItem.next();
				dupItems = dupItemMap.get(processedItem.getUrlHash2());
				// The item is reloaded from the database, so the copied data is what was stored,
				// not the in-memory object passed in.
				dbItem = get(processedItem.getFeedItemId());
				// A changed item that no longer exists is skipped.
				if(dbItem==null){
					continue;
				}
				if(jobLog.isDebugEnabled()) jobLog.debug(":::[updateDuplicateSourceInfos]feedItemId->"+processedItem.getFeedItemId()+",duplicatedItems:"+(dupItems!=null?dupItems.size():0));
				if(dupItems!=null && dupItems.size()>0){
					for (Iterator<FeedItem> dupIt= dupItems.iterator();dupIt.hasNext();){
						dupItem = dupIt.next();
						if(jobLog.isInfoEnabled()) jobLog.info(":::[updateDuplicateSourceInfos]processedItem, Key->"+dbItem.getFeedItemHash()+",feedData->"+(dbItem.getFeedItemData()!=null?dbItem.getFeedItemData().length:0));
						// Every duplicate shares the same data array as the stored item.
						dupItem.setFeedItemData(dbItem.getFeedItemData());
						PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(dbItem.getFeedItemData());
						dupItem.setCharCount(ps.getTotalCharCount());
						dupItem.setWordCount(ps.getTotalWordCount());
						try {
							dupItem.setImageNodeData(JsonHelper.toJsonString(ps.getImageList(), ImageInfo.class, new String[] { "data", "imageType" }).getBytes(ConfigProperties.charset));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						dupItem.setFeedItemDataLength(dupItem.getFeedItemData() != null ? dupItem.getFeedItemData().length : 0);
						// "D" marks the row as filled in from a duplicate; it also removes the row
						// from later urlHash2 lookups, which need a null processFlag.
						dupItem.setProcessFlag('D'+"");
					}
					// Adds the number of duplicates that updated without an exception.
					updateCount +=updateItems(dupItems);
				}
			}
		}else{
			if(jobLog.isDebugEnabled()){
				jobLog.debug(":::[updateDuplicateSourceInfos]no duplicated items for changedItems");
			}
		}
		
		// Returns the total across all changed items.
		return updateCount;
	}

	/**
	 * update items
	 * 
	 * @param items
	 *            pageSemantics与图片串 信息被回写的items
	 */
	@SuppressWarnings("unchecked")
	private int updateItems(List<FeedItem> items) {
		// Updates each item with the same image and FTP steps, counting updates that raise no
		// exception. A null or empty list returns 0.
		if (items == null || items.size() == 0) {
			if(jobLog.isInfoEnabled())
				jobLog.info(":::[updateItems]no items need to be updated!");
			return 0;
		}
		int updateCount = 0;
		for (Iterator<FeedItem> it = items.iterator(); it.hasNext();) {
			FeedItem feedItem = it.next();
			//******** Start Initialize Feed Item Hash  **************// 
			if(feedItem.getFeedItemHash()==null || feedItem.getFeedItemHash().length()==0){
				// A missing item hash is filled before the update so the stored row always has
				// one.
				feedItem.setFeedItemHash(feedItem.makeItemHash());
			}
			//******** End Initialize Feed Item Hash  **************//
			try{
				// The update comes first; if it throws, no image rows or FTP upload follow for
				// that item.
				update(feedItem);
				FeedInfo feedInfo = feedService.findById(feedItem.getFeedInfo().getFeedId());
				// Old image rows are removed before the new ones are inserted.
				if(feedItem.getFeedItemId() !=null){
					//delete the old feedItemImage first
					feedItemImageDAO.deleteFeedItemImageByFeedItemId(feedItem.getFeedItemId());
					// add the new feedItemImage;
					PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());//fill the PSInfo object
					if(psInfo!=null && psInfo.getImageList()!=null){
						for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
							FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), feedItem.getFeedItemId());
							dao.save(feedItemImage);
							if (jobLog.isInfoEnabled())
								jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
						}
						
					}
				}
				// Like saveAllItems, this requires non-empty data before uploading.
				if(feedInfo!=null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag() == CommonConsts.COMMON_FLAG.YES.v() && feedItem.getFeedItemData() != null && feedItem.getFeedItemData().length > 0 && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null && feedItem.getFeedItemId() !=null ){
					// The remote directory comes from FtpUtil.generateFtpDir rather than the
					// inline description-and-URL form.
					String remotePath = FtpUtil.generateFtpDir(feedInfo.getSourceType(), feedInfo.getSourceUrl())+"/"+feedItem.getFeedItemId()+".xml";
					try {
						SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
						syndFeedItemInfo.jsonToMap(feedItem.getFeedItemInfo());
						FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, 
								ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
								ConfigProperties.ftpTopicselectUserPassword,
								new String(feedItem.getFeedItemData(),"UTF-8"),
								remotePath, 
								false, true, feedItem.getPublishDatetime(), 
								syndFeedItemInfo,
								feedItem.getFeedItemId().toString(), 
								feedItem.getLastUpdateDatetime(), 
								feedItem.getCreateDatetime());
						
					} catch (Exception e) {
						e.printStackTrace();
						jobLog.error(":::[updateItems] ftp error->" + e.getMessage());
					}
				}
				if(jobLog.isInfoEnabled()){
					jobLog.info(":::[updateItems]feedItem,id->"+feedItem.getFeedItemId()+",feedData.length->"+(feedItem.getFeedItemData()!=null?feedItem.getFeedItemData().length:0)+",processFlag->"+feedItem.getProcessFlag());
				}
				// An FTP failure is caught inside, so it still counts as an update.
				updateCount++;
			}catch(Exception e){
				// Errors stop work on that one item only.
				log.error(":::[updateItems]msg->"+e.getMessage(),e);
			}
		}
		if(jobLog.isDebugEnabled())
			jobLog.debug(":::[updateItems]allFeedItems->"+items.size()+",updateCount->"+updateCount);
		return updateCount;
	}
	
	/**
	 * 回写page semantics信息
	 * @param webkitClusterTaskResponse
	 * @throws ServiceException
	 */
	@Override
	public void updateBySmartPrintAlgorithmResponse(Task webkitClusterTaskResponse
			) throws ServiceException {
		// Handles a SmartPrint response that points to an HTML file. The file is downloaded beside
		// the task's cached directory and converted into a page-semantics XML file. The item's
		// article fields, data, counts and SS flag are filled in, and the row, image rows and FTP
		// copy are written. Conversion failures set HE and placeholder XML instead.
		String localSmartPrintOutputFilePath=null;
		// A null response does nothing.
		if(webkitClusterTaskResponse !=null){
					// Only an http(s) URL in the html field is processed; anything else is logged
					// at debug level.
					if (StringUtils.isNotBlank(webkitClusterTaskResponse.getHtml())&& webkitClusterTaskResponse.getHtml().toLowerCase().startsWith("http")) {
						if (jobLog.isInfoEnabled())
							jobLog.info(":::[updateBySmartPrintAlgorithmResponse]smartPrintResponse clientId->"+ webkitClusterTaskResponse.getClientId()+ ",resourceId->"+ webkitClusterTaskResponse.getResourceId());
						// Here the key uses the response's own client id, unlike the algorithm
						// path, which uses the job server's.
						TaskCached taskCached = (TaskCached) this.cacheHelper.get(TaskCached.makeKey(webkitClusterTaskResponse.getClientId(),webkitClusterTaskResponse.getResourceId()));
						boolean downloaded = false;
						if (taskCached == null) {
							jobLog.error(":::[updateBySmartPrintAlgorithmResponse]Not in Cache !!!! clientId->"+ webkitClusterTaskResponse.getClientId()
											+ ",resourceId->"+ webkitClusterTaskResponse.getResourceId());
						} else{	
							// The target path is built the same way as in the algorithm path:
							// cached directory plus file name, under the base directory.
							localSmartPrintOutputFilePath  = FileHelper.combinePath(taskCached.getFilePath(),FileHelper.extractFullFileName(webkitClusterTaskResponse.getHtml()));
							localSmartPrintOutputFilePath = FileHelper.combinePath(ConfigProperties.pageSemanticsBasedir, localSmartPrintOutputFilePath);
	
							if(jobLog.isDebugEnabled()) jobLog.debug(":::[WebkitForwardJob.saveSmartPrintResult]download "+webkitClusterTaskResponse.getHtml()+" from s3 to "+localSmartPrintOutputFilePath);
								try {
									// Download exceptions are swallowed, leaving downloaded false.
									if (ConfigProperties.enableProxy)downloaded = WebServiceHelper.download(
														webkitClusterTaskResponse.getHtml(),
														localSmartPrintOutputFilePath, 
														ConfigProperties.proxyHost,
														ConfigProperties.proxyPort);
									else
										downloaded = WebServiceHelper.download(
												webkitClusterTaskResponse.getHtml(),
												localSmartPrintOutputFilePath);
								} catch (Exception e) {
							}
						}
	
						// A cache miss also ends here, since downloaded is still false.
						if (downloaded) {
							File tmpF = new File(localSmartPrintOutputFilePath);
							// An empty or missing file returns early, so the item is not updated.
							if (!tmpF.exists() || tmpF.length() <= 0) {
								jobLog.error(":::[WebkitForwardJob.saveSmartPrintResult]download pageSemanticsFile failed, url->"
												+ webkitClusterTaskResponse.getHtml());
								return ;
							}
							jobLog.info(":::[WebkitForwardJob.saveSmartPrintResult]downloaded pageSemanticsFile ->"+ localSmartPrintOutputFilePath);
							// The resource id must parse as a long, or NumberFormatException
							// leaves this method.
							FeedItem feedItem = get(new Long(webkitClusterTaskResponse.getResourceId()));
							if(feedItem==null){
								 log.error(":::feedItem->" + webkitClusterTaskResponse.getResourceId()+ " doesn't exist.");
							}
							else{
								byte[] data ;
								try {
									// The downloaded HTML is parsed into page content, from which
									// the XML file is built.
									PageContent pc = HTMLParser.parseContent(localSmartPrintOutputFilePath);
									// The XML file name is derived from the HTML path with "ps";
									// the file then sits next to the HTML.
									String pageSemanticsAbsoluteName =FilePathUtil.ComposeFileName(localSmartPrintOutputFilePath, "ps");
									// create PS here
									PageSemanticsBuilder.constructPageSemanticsToXmlFile(pc, pageSemanticsAbsoluteName);
									
									File pageSemanticsFile = new File(pageSemanticsAbsoluteName);
									// A missing output file becomes an IOException, which sends
									// the item to the HE fallback.
									if(!pageSemanticsFile.exists()){
										throw new IOException(":::[WebkitForwardJob.saveSmartPrintResult]"+localSmartPrintOutputFilePath+"->Fail to convert it to pageSemantics");
									}
								
							   // This load can wait up to about a minute if the file reports
							   // exactly 4096 bytes.
							   data = loadPageSemantics(pageSemanticsAbsoluteName);
								if (data.length == 4096) {
									log.error(":::feedItem->" + feedItem.getFeedItemId()
											+ " Url->" + feedItem.getFeedItemUrl()
											+ " html->" + localSmartPrintOutputFilePath
											+ " htmlSize->" + data.length);
									}
									
									// get pageSenmantics element from result
									try {
										// A parse failure here is logged at debug level and
										// skipped; the data and counts are still set.
										ArticleNode articleNode = PagesemanticsUtil.getArticleNode(pageSemanticsAbsoluteName);
										feedItem.setNodeFlag(articleNode.getNodeFlag());
										feedItem.setTextNode(articleNode.getTextNode());
										//Page Number is alway 1 from SPA
										feedItem.setPageNo(1);
										
										// The stored headline is replaced only when it is empty or
										// "N/A", so a real title from the feed is kept.
										if(StringHelper.isEmpty(feedItem.getFeedItemHeadline()) || feedItem.getFeedItemHeadline().equals("N/A"))
											feedItem.setFeedItemHeadline(articleNode.getTitleNode());
										if(StringHelper.isEmpty(feedItem.getFeedItemHeadline()))
											feedItem.setFeedItemHeadline("N/A");
										// The image node comes straight from the parsed article,
										// with no copy to S3, unlike the algorithm path.
										feedItem.setImageNode(articleNode.getImageNode());
									} catch (DocumentException e) {
										// ignore pagesemantic parase failure
										log.debug(":::feedItem->" + webkitClusterTaskResponse.getResourceId()+ " Parse Article Node error." + "error->" + e);
									}

									// The data is set here on success and again, to the same
									// bytes, after the try.
									feedItem.setFeedItemData(data);
									PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());
									feedItem.setCharCount(ps.getTotalCharCount());
									feedItem.setWordCount(ps.getTotalWordCount());
									try {
										feedItem.setImageNodeData(JsonHelper.toJsonString(ps.getImageList(), ImageInfo.class, new String[] { "data", "imageType" })
												.getBytes(ConfigProperties.charset));
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									feedItem.setFeedItemDataLength(feedItem.getFeedItemData() != null ? feedItem.getFeedItemData().length :0);
									// SS marks a SmartPrint success; the article flag is still NO
									// on this path.
									feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.SS.v());
									feedItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
								} catch (IOException e) {
									log.debug(":::feedItem->" + webkitClusterTaskResponse.getResourceId()+ " SmartPrint algorithm output error." + "error->" + e);
									// HE marks a failed HTML conversion, and placeholder XML
									// replaces the data.
									feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.HE.v());
									feedItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
									// The placeholder uses the item's current URL and headline.
									PageSemantics page = FeedUtil.constructPageSemantics(feedItem.getFeedItemUrl(), feedItem.getFeedItemHeadline());
									data = null;
									try {
										data = page.toXml().getBytes(ConfigProperties.charset);
		
									} catch (UnsupportedEncodingException ue) {
										log.error(e.getMessage(), e);
										data = page.toXml().getBytes();
									}
								}
									// Both outcomes reach here, so the update, image rows and FTP
									// run after success and after HE alike.
									feedItem.setFeedItemData(data);
									feedItem.setLastUpdateDatetime(DateHelper.now());
									dao.update(feedItem);
									FeedInfo feedInfo = feedService.findById(feedItem.getFeedInfo().getFeedId());
									// In the HE case the image rows are rebuilt from the
									// placeholder XML.
									if(feedItem.getFeedItemId() !=null){
										//delete the old feedItemImage first
										feedItemImageDAO.deleteFeedItemImageByFeedItemId(feedItem.getFeedItemId());
										// add the new feedItemImage;
										PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());//fill the PSInfo object
										if(psInfo!=null && psInfo.getImageList()!=null){
											for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
												FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), feedItem.getFeedItemId());
												jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
												dao.save(feedItemImage);
												if (jobLog.isInfoEnabled())
													jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
											}
											
										}
									}
									if(feedInfo != null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag() == CommonConsts.COMMON_FLAG.YES.v() && feedItem.getFeedItemData() != null  && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null && feedItem.getFeedItemId() !=null ){
										// The FTP directory comes from generateFtpDir, as in
										// updateItems.
										String remotePath = FtpUtil.generateFtpDir(feedInfo.getSourceType(), feedInfo.getSourceUrl())+"/"+feedItem.getFeedItemId()+".xml";
										try {
											SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
											syndFeedItemInfo.jsonToMap(feedItem.getFeedItemInfo());
											FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, 
													ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
													ConfigProperties.ftpTopicselectUserPassword,
													new String(feedItem.getFeedItemData(),"UTF-8"),
													remotePath, 
													false, true, feedItem.getPublishDatetime(), 
													syndFeedItemInfo,
													feedItem.getFeedItemId().toString(), 
													feedItem.getLastUpdateDatetime(), 
													feedItem.getCreateDatetime());
											
										} catch (Exception e) {
											e.printStackTrace();
											jobLog.error(":::[processFeeds] ftp error->" + e.getMessage());
										}
									}
								
							}
						} else {
							// A cache miss or a failed download is logged here with the full
							// response.
							jobLog.error("[WebkitForwardJob.saveSmartPrintResult] download failed for ->"
									+ webkitClusterTaskResponse.toString());
						}
						
					} else{
						// Responses without an http(s) html URL are logged and otherwise ignored.
						if(jobLog.isDebugEnabled()) jobLog.debug(":::[WebkitForwardJob.saveSmartPrintResult]HTML is invalid, "+webkitClusterTaskResponse.toString());
						
					}
		}
	}

	@Override
	public void updateFeedItemAsJSONError(Long feedItemId) throws ServiceException {
		// A null id is ignored; a missing item is logged. Otherwise the item gets the JE flag, is
		// marked not an article and gets placeholder XML. Its counts and image JSON are
		// recomputed, and the row, image rows and FTP copy are written.
		if(feedItemId!=null){
			// The item is loaded fresh from the database before it is changed.
			FeedItem feedItem = get(feedItemId);
			if(feedItem==null){
				 log.error(":::feedItem->" + feedItemId+ " doesn't exist.");
			}else{
				 log.debug(":::feedItem->" + feedItemId+ ", webkit generate JSON error.");
				// JE is one of the flags counted separately by findFeedItemACDetailInfo.
				feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.JE.v());
				feedItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
				// The placeholder keeps the current headline, so it survives the error.
				PageSemantics page = FeedUtil.constructPageSemantics(feedItem.getFeedItemUrl(), feedItem.getFeedItemHeadline());
				byte [] data = null;
				try {
					data = page.toXml().getBytes(ConfigProperties.charset);

				} catch (UnsupportedEncodingException ue) {
					log.error(ue.getMessage(), ue);
					data = page.toXml().getBytes();
				}
				feedItem.setFeedItemData(data);
				data=null;
				PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());
				feedItem.setCharCount(ps.getTotalCharCount());
				feedItem.setWordCount(ps.getTotalWordCount());
				try {
					feedItem.setImageNodeData(JsonHelper.toJsonString(ps.getImageList(), ImageInfo.class, new String[] { "data", "imageType" }).getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				feedItem.setFeedItemDataLength(feedItem.getFeedItemData()!=null?feedItem.getFeedItemData().length:0);
				feedItem.setLastUpdateDatetime(DateHelper.now());
				// The update comes before the feed lookup and image rebuild, matching the other
				// entry points.
				dao.update(feedItem);
				FeedInfo feedInfo = feedService.findById(feedItem.getFeedInfo().getFeedId());
				if(feedItem.getFeedItemId() !=null){
					//delete the old feedItemImage first
					feedItemImageDAO.deleteFeedItemImageByFeedItemId(feedItem.getFeedItemId());
					// add the new feedItemImage;
					PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());//fill the PSInfo object
					if(psInfo!=null && psInfo.getImageList()!=null){
						for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
							FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), feedItem.getFeedItemId());
							dao.save(feedItemImage);
							if (jobLog.isInfoEnabled())
								jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
						}
						
					}
				}
				if(feedInfo != null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag() == CommonConsts.COMMON_FLAG.YES.v() && feedItem.getFeedItemData() != null  && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null && feedItem.getFeedItemId() !=null ){
					String remotePath = CommonConsts.SOURCE_TYPE.findDesc(feedInfo.getSourceType()) 
					+"/"+StringUtil.replaceSpecialChar(feedInfo.getSourceUrl())+"/"+feedItem.getFeedItemId()+".xml";
					try {
						SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
						syndFeedItemInfo.jsonToMap(feedItem.getFeedItemInfo());
						FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, 
								ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
								ConfigProperties.ftpTopicselectUserPassword,
								new String(feedItem.getFeedItemData(),"UTF-8"),
								remotePath, 
								false, true, feedItem.getPublishDatetime(), 
								syndFeedItemInfo,
								feedItem.getFeedItemId().toString(), 
								feedItem.getLastUpdateDatetime(), 
								feedItem.getCreateDatetime());
						
					} catch (Exception e) {
						e.printStackTrace();
						jobLog.error(":::[processFeeds] ftp error->" + e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public boolean updatePDFURLByFeedItemId(Long feedItemId, String pdfURL) {
		// Sets the PDF URL, both timestamps and a generation status with one HQL update; returns
		// true when at least one row changed.
		String hql = "update FeedItem set pdfURL=?, pdfCreatedDatetime =?, lastUpdateDatetime =?, pdfGenerateStatus=? where feedItemId =? ";
		Timestamp now = DateHelper.now();
		// A null URL is stored as "", not as null.
		if(StringHelper.isEmpty(pdfURL)){
			pdfURL="";
		}
		// An empty URL records FAILURE, and any other URL records SUCCESS.
		int pdfGenerateStatus = StringHelper.isEmpty(pdfURL)?CoreConsts.COMMON_RETURN_FLAG.FAILURE.getValue() : CoreConsts.COMMON_RETURN_FLAG.SUCCESS.getValue();
		int rows = dao.executeUpdate(hql, new Object[]{pdfURL, now, now, pdfGenerateStatus, feedItemId});
		// False means no item has the given id.
		return rows>0;
	}

	@Override
	public boolean updateZipURLByFeedItemId(Long feedItemId, String zipURL) {
		// Sets only the zip URL; unlike the PDF update, no timestamp or status is touched.
		String hql = "update FeedItem set zipURL=? where feedItemId =? ";
		int rows = dao.executeUpdate(hql, new Object[]{zipURL, feedItemId});
		return rows>0;
	}

	@Override
	public FeedItem getFeedItemById(String feedItemId) {
		
		// -1 stays when parsing fails, which the check below turns into a null result.
		long feedItemIdLong = -1;
		FeedItem feedItem = null;
		try{
			// Surrounding spaces or non-digits make parsing fail; the error is logged rather than
			// thrown.
			feedItemIdLong = Long.parseLong(feedItemId);
		}catch(Exception e){
			jobLog.error("[getFeedItemById] feedItemId('"+feedItemId+"') is not a Long number");
		}
		// Ids of zero or below are not looked up, so callers get null.
		if(feedItemIdLong > 0){
			feedItem = get(feedItemIdLong);
		}
		return feedItem;
	}

	@Override
	public FeedItem updateFeedItemDataById(String feedItemId, String html) {
		return null;
	}

	@Override
	public List<FeedItem> findUncalculateItems(int maxResultCount){
		// Selects rows whose char count, word count or image data is missing, newest id first.
		// Under SQL comparison rules, rows with a null processFlag do not satisfy "<> 'N'" and are
		// not returned.
		String sql = "from FeedItem item where item.processFlag <> 'N' and (item.charCount is null or item.imageNodeData is null or item.wordCount is null) order by item.feedItemId desc";
		
		if(log.isDebugEnabled()) log.debug(":::[findUncalculateItems]sql->"+sql);

		// Offset 0 with maxResultCount caps the batch size.
		return dao.find(sql,0,maxResultCount);
	
	}
	
	@Override
	public boolean updateCharCountByFeedItemId(Long feedItemId,Long charCount, Long wordCount, byte[] imageNodeData){
		// Writes the three derived values straight to the row by id, with no change to timestamps;
		// returns true when a row changed.
		String hql = "update FeedItem set charCount=?,  wordCount=?, imageNodeData=? where feedItemId =? ";
		int rows = dao.executeUpdate(hql, new Object[]{charCount, wordCount, imageNodeData, feedItemId});
		return rows>0;
	}
	@SuppressWarnings("unchecked")
	@Override
	public List<ArticleReviewInfo> findNeedReviewArticles(List<ArticleInfo> articles) {
		// Builds one result per input article. Each holds the number of stored items from the same
		// source URL and type that have the AS flag, are not deleted and are not yet reviewed.
		// newCount is always 0.
		List<ArticleReviewInfo> articleOutputs = new ArrayList<ArticleReviewInfo>();
		ArticleReviewInfo articleOutput = null;
		// The inner join means an item without a FeedInfo is never counted.
		String hql = "select count(*) from FeedItem as fi inner join fi.feedInfo as fo where fi.processFlag =? and fo.sourceUrl = ? and fo.sourceType = ? and fi.deleteFlag =? and fi.reviewFlag = ?";
		Long count = null; 
		Integer totalCount= 0;
		for(ArticleInfo articleInput : articles){
			articleOutput = new ArticleReviewInfo();
			articleOutput.setResourceId(articleInput.getResourceId());
			articleOutput.setSubResourceId(articleInput.getSubResourceId());
			articleOutput.setUrl(articleInput.getUrl());
			articleOutput.setSourceType(articleInput.getSourceType());
			articleOutput.setNewCount(new Integer(0));
			// The count query returns one row, whose first value is the Long count; the source
			// type is mapped to its stored value first.
			count = (Long) dao.find(hql, new Object []{CoreConsts.PROCESS_FLAG.AS.v(), articleInput.getUrl(),CommonConsts.SOURCE_TYPE.get(articleInput.getSourceType()).v(), CommonConsts.COMMON_FLAG.NO.v(), CommonConsts.REVIEW_FLAG.NON_REVIEWED.v() }).get(0);
			// The long count is narrowed to int for the result.
			articleOutput.setTotalCount((int)count.longValue());
			articleOutputs.add(articleOutput);
			totalCount += articleOutput.getTotalCount();
		}
		return articleOutputs;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ReviewArticlesResult findNeedReviewArticles(ReviewArticlesRequest request) {
		// Works the same as the list overload but also copies the project and job ids and sets the
		// sum of all counts; counts of 3 and 5 give a total of 8.
		ReviewArticlesResult result = new ReviewArticlesResult();
		result.setProjectId(request.getProjectId());
		result.setJobId(request.getJobId());
		List<ArticleReviewInfo> articleOutputs = new ArrayList<ArticleReviewInfo>();
		ArticleReviewInfo articleOutput = null;
		String hql = "select count(*) from FeedItem as fi inner join fi.feedInfo as fo where fi.processFlag =? and fo.sourceUrl = ? and fo.sourceType = ? and fi.deleteFlag =? and fi.reviewFlag = ?";
		Long count = null; 
		Integer totalCount= 0;
		// The articles are read from the request, so a null list there throws here.
		for (ArticleInfo articleInput : request.getArticles()) {
			articleOutput = new ArticleReviewInfo();
			articleOutput.setResourceId(articleInput.getResourceId());
			articleOutput.setSubResourceId(articleInput.getSubResourceId());
			articleOutput.setUrl(articleInput.getUrl());
			articleOutput.setSourceType(articleInput.getSourceType());
			articleOutput.setNewCount(new Integer(0));
			count = (Long) dao.find(
					hql,
					new Object[] {
							CoreConsts.PROCESS_FLAG.AS.v(),
							articleInput.getUrl(),
							CommonConsts.SOURCE_TYPE.get(articleInput.getSourceType()).v(),
							CommonConsts.COMMON_FLAG.NO.v(),
							CommonConsts.REVIEW_FLAG.NON_REVIEWED.v() }).get(0);
			articleOutput.setTotalCount((int)count.longValue());
			articleOutputs.add(articleOutput);
			totalCount += articleOutput.getTotalCount();
		}
		result.setArticles(articleOutputs);
		// The total is the sum of the per-article counts gathered in the loop.
		result.setTotalCount(totalCount);
		return result;
	}
	
	
	//for Monitor CMS
    @Override
    public List<FeedItemPartInfo> findFeedItemPartInfo( List<Long> feedIds, long startTime, long endTime, int pageIndex, int pageSize){
	    // Projects each matching row into a FeedItemPartInfo via a constructor expression. The
	    // feed ids are inlined into the IN list, and both ends of the publish-time range are
	    // inclusive. Rows come back newest first.
	    String hql ="select new com.hp.hpl.ccs.bean.monitor.FeedItemPartInfo(a.feedInfo.feedId, a.feedItemId, a.feedItemUrl, a.processFlag, a.charCount, a.nodeFlag as pic, a.reviewFlag, a.deleteFlag, a.createDatetime as createDatetime, a.publishDatetime as publishDatetime) from FeedItem a where a.feedInfo.feedId in ("+StringHelper.join(feedIds, ",").toString()+") and a.publishDatetime >= ?"+" and a.publishDatetime <=?"+" order by a.publishDatetime desc";
	    
		// pageIndex is zero-based: pageIndex 2 with pageSize 20 starts at row 40 and returns at
		// most 20 rows.
		return dao.find(hql, new Object []{new Timestamp(startTime), new Timestamp(endTime)}, pageIndex*pageSize, pageSize);
    }
    
    @Override
    public List<FeedItemPartInfo> findFeedItemPartInfo( List<Long> feedIds, long startDatetime, long endDatetime, int pageIndex, int pageSize, String processFlag){
	    // The same query with an added exact processFlag filter.
	    String hql ="select new com.hp.hpl.ccs.bean.monitor.FeedItemPartInfo(a.feedInfo.feedId, a.feedItemId, a.feedItemUrl, a.processFlag, a.charCount, a.nodeFlag as pic, a.reviewFlag, a.deleteFlag, a.createDatetime as createDatetime, a.publishDatetime as publishDatetime) from FeedItem a where a.feedInfo.feedId in ("+StringHelper.join(feedIds, ",").toString()+") and a.publishDatetime >= ?"+" and a.publishDatetime <=?"+" and a.processFlag = ?" +" order by a.publishDatetime desc";
	    
		return dao.find(hql, new Object []{new Timestamp(startDatetime), new Timestamp(endDatetime), processFlag}, pageIndex*pageSize, pageSize);
    }
    

    @Override
    public Map<Long,FeedItemACDetailInfo> findFeedItemACDetailInfo(List<Long> feedIds, long startDatetime, long endDatetime){
    	//for total articles numbers
  
    	String hql = "select new com.hp.hpl.ccs.bean.monitor.FeedItemACProcessInfo(a.feedInfo.feedId, a.processFlag, count(a) as count) " +
    			" from FeedItem a where a.feedInfo.feedId in ("+StringHelper.join(feedIds, ",").toString()+") and a.publishDatetime >= ?"+" and a.publishDatetime <=?"+
    			" group by a.feedInfo.feedId, a.processFlag";
    	// Counts items per feed and process flag within the inclusive publish-time range.
    	List<FeedItemACProcessInfo> feedItemACProcessInfos = dao.find(hql, new Object []{new Timestamp(startDatetime), new Timestamp(endDatetime)});

    	List<FeedItemACDetailInfo> feedItemACDetailInfos = new ArrayList<FeedItemACDetailInfo>();
    	Map<Long,FeedItemACDetailInfo> feedItemACDetailInfoMap = new HashMap<Long,FeedItemACDetailInfo>();
    	if (feedItemACProcessInfos != null && feedItemACProcessInfos.size()>0){
    		for (FeedItemACProcessInfo feedItemACProcessInfo : feedItemACProcessInfos) {
    			// The first row for a feed creates its detail entry; later rows for that feed fill
    			// the same entry.
    			if (!feedItemACDetailInfoMap.containsKey(feedItemACProcessInfo.getFeedId()))
    				feedItemACDetailInfoMap.put(feedItemACProcessInfo.getFeedId(), new FeedItemACDetailInfo(feedItemACProcessInfo.getFeedId()));
    			FeedItemACDetailInfo acDetailInfo = feedItemACDetailInfoMap.get(feedItemACProcessInfo.getFeedId());
    			
    			// A null flag, or one not listed below, is ignored, so its count goes to no field.
    			// The comparison ignores case.
    			if(feedItemACProcessInfo.getProcessFlag()!=null){
	    			if (feedItemACProcessInfo.getProcessFlag().equalsIgnoreCase(CoreConsts.PROCESS_FLAG.PE.v())){
	        			acDetailInfo.setpCount(feedItemACProcessInfo.getCount());
	                }else if(feedItemACProcessInfo.getProcessFlag().equalsIgnoreCase(CoreConsts.PROCESS_FLAG.JE.v())){
	                	acDetailInfo.setjCount(feedItemACProcessInfo.getCount());
	       		    }else if (feedItemACProcessInfo.getProcessFlag().equalsIgnoreCase(CoreConsts.PROCESS_FLAG.E.v())){
	                	acDetailInfo.seteCount(feedItemACProcessInfo.getCount());
	       		    }else if (feedItemACProcessInfo.getProcessFlag().equalsIgnoreCase(CoreConsts.PROCESS_FLAG.HE.v())){
	                	acDetailInfo.sethCount(feedItemACProcessInfo.getCount());
	       		    }else if (feedItemACProcessInfo.getProcessFlag().equalsIgnoreCase(CoreConsts.PROCESS_FLAG.CE.v())){
	                	acDetailInfo.setcCount(feedItemACProcessInfo.getCount());
	       		    }else if (feedItemACProcessInfo.getProcessFlag().equalsIgnoreCase(CoreConsts.PROCESS_FLAG.AS.v())){
	       		    	acDetailInfo.setAsCount(feedItemACProcessInfo.getCount());
	       		    }else if (feedItemACProcessInfo.getProcessFlag().equalsIgnoreCase(CoreConsts.PROCESS_FLAG.SS.v())){
	       		    	acDetailInfo.setSsCount(feedItemACProcessInfo.getCount());
	       		    }else if (feedItemACProcessInfo.getProcessFlag().equalsIgnoreCase(CoreConsts.PROCESS_FLAG.CS.v())){
	       		    	acDetailInfo.setCsCount(feedItemACProcessInfo.getCount());
	       		    }
	    			else if (feedItemACProcessInfo.getProcessFlag().equalsIgnoreCase(CoreConsts.PROCESS_FLAG.NEW.v())){
	    		    	acDetailInfo.setnCount(feedItemACProcessInfo.getCount());
	    		    }
    			}
    			
			}
    	}
    	
    	// An empty map, not null, comes back when no rows match.
    	return feedItemACDetailInfoMap;
    }
    
    @Override
    public int deleteSmallFeedItems(long miniArticleCharCount){
    	// Soft delete: sets deleteFlag to YES on rows not yet deleted whose char count is at or
    	// below the threshold. Only rows with an AS or SS flag and nodeFlag 2 are affected. With a
    	// threshold of 200, a 150-character AS item with nodeFlag 2 is marked.
    	String delHql = "update FeedItem set deleteFlag = ? where charCount<= ? and deleteFlag =? and processFlag IN (?,?) and nodeFlag = 2";
    	
    	// Returns the number of rows marked; the rows stay in the table.
    	return dao.executeUpdate(delHql, new Object []{CommonConsts.COMMON_FLAG.YES.v(), miniArticleCharCount, CommonConsts.COMMON_FLAG.NO.v(), CoreConsts.PROCESS_FLAG.AS.v(), CoreConsts.PROCESS_FLAG.SS.v()});
    }
    
}
