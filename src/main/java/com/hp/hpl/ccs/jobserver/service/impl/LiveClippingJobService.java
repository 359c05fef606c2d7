/*
 * Fetches page clippings from a remote clipping web service and stores them as page-semantics XML
 * on feed items. For each request, a getClippingHtml overload asks the service for JSON naming a
 * clipping URL. The page at that URL is downloaded to a temp .htm file under pageSemanticsBasedir,
 * converted to a page-semantics XML file, and read back as bytes by loadPageSemantics. sendJobs
 * fills existing FeedItem rows and falls back to a placeholder page when a step fails. sendOneJob
 * creates a new ClippingInfo and FeedItem for a feed only when the MD5 of its content, taken after
 * removeImgSrc, differs from the latest stored clipping. Both paths rebuild the item's image rows,
 * may upload the XML over FTP, and delete their temp files in finally blocks.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.ClippingInfoDAO;
import com.hp.hpl.ccs.dao.IFeedInfoDAO;
import com.hp.hpl.ccs.dao.IFeedItemImageDAO;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.helper.MD5Util;
import com.hp.hpl.ccs.helper.UrlUtil;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.ILiveClippingJobService;
import com.hp.hpl.ccs.jobserver.util.FeedUtil;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.StringUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;
import com.hp.hpl.ccs.jobserver.util.jsoup.HTMLParser;
import com.hp.hpl.ccs.jobserver.util.jsoup.PageContent;
import com.hp.hpl.ccs.jobserver.util.jsoup.PageSemanticsBuilder;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.jobserver.vo.LiveClippingTask;
import com.hp.hpl.ccs.model.ClippingInfo;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;

/**
 * Keeps no per-call state: each job method reads its service URL and attempt count from
 * ConfigProperties on every call, and the injected DAOs and the logger are the only fields.
 */
public class LiveClippingJobService implements ILiveClippingJobService {

	/**
	 * Shared by the instance methods and the static loadPageSemantics, which logs its size retries
	 * here.
	 */
	private static Log jobLog = LogFactory.getLog("acw.job");
	
	/**
	 * Generic DAO used to update, save or saveOrUpdate feed items and to save image rows; injected
	 * by bean name.
	 */
	@Resource(name="dao")
	private DAO dao;

	/**
	 * Holds clipping history per feed; sendOneJob reads the latest row and moves latestFlag from
	 * it to the new row.
	 */
	@Resource(name="clippingInfoDAO")
	private ClippingInfoDAO clippingInfoDAO;

	/**
	 * Used to reload a FeedInfo by id so sendJobs can check its FTP upload flag and source fields.
	 */
	@Resource(name="feedInfoDAO")
	private IFeedInfoDAO feedInfoDAO;

	/**
	 * Used only to clear an item's image rows before they are rebuilt from its page semantics.
	 */
	@Resource(name="feedItemImageDAO")
	private IFeedItemImageDAO feedItemImageDAO;
	
	@SuppressWarnings("unchecked")
	@Override
	public int sendJobs(List<FeedItem> feedItems, String batchNo) throws ServiceException {
		// Base URL of the service; getClippingHtml appends the URL-encoded item URL to it with no
		// separator.
		final String WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING = ConfigProperties.getInstance().getString("liveclipping.service.getClipping");
		// Number of request attempts per item, 3 when not configured.
		final int maxTryTimes = ConfigProperties.getInstance().getInt("liveclipping.service.getClipping.maxTryTimes", 3);
		ConfigProperties.getInstance().getInt("liveclipping.service.getClipping.timeout", 5);
		
		jobLog.info(":::[execute]LiveClippingJobService.sendJobs()" + WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING);
		
		int totalTask = 0, successResponseTask=0, successSaveClippingDataItems=0;
		FeedItem feedItem=null;
		// Passed to every request; nothing in this class adds entries to it.
		Map<String,String> parameters = new HashMap<String, String>();
		parameters.clear();
		
		if (feedItems != null && feedItems.size()>0){
			totalTask = feedItems.size();
			
			for (int i=0; i<feedItems.size(); i++){
				feedItem = feedItems.get(i);
				
				boolean isSaved = false;
				String jsonResponse ="";
				// Uses the FeedItem overload, which makes every one of its maxTryTimes attempts
				// and keeps the result of the last one that did not throw; an empty result sends
				// the item to the placeholder step.
				jsonResponse = this.getClippingHtml(WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING, maxTryTimes, parameters,
							feedItem, jsonResponse);

				// Holds the bytes finally stored on the item, either converted XML or placeholder
				// XML.
				byte[] data = null;
				if (!StringHelper.isEmpty(jsonResponse)){
					successResponseTask++;
					
					try{
						// If toBean returns null or throws, the item ends up with the placeholder
						// either way.
						LiveClippingTask liveClippingTask = (LiveClippingTask) JsonHelper.toBean(jsonResponse, LiveClippingTask.class);
	
						if (liveClippingTask != null && !StringHelper.isEmpty(liveClippingTask.getClippingUrl()) && 
								liveClippingTask.getClippingUrl().trim().toLowerCase().startsWith("http")){
	
							// The random UUID name gives each download its own file, and the
							// page-semantics file name is derived from it.
							String tempClippingFilePath = FileHelper.combinePath(ConfigProperties.pageSemanticsBasedir, UUID.randomUUID() +".htm");
							boolean downloaded = false;
							// Download exceptions are only logged. downloaded stays false and the item
							// falls through to the placeholder path.
							try{
								if (ConfigProperties.enableProxy)
									downloaded = WebServiceHelper.download(liveClippingTask.getClippingUrl(), tempClippingFilePath, ConfigProperties.proxyHost, ConfigProperties.proxyPort);
								else
									downloaded = WebServiceHelper.download(liveClippingTask.getClippingUrl(), tempClippingFilePath);
							}catch(Exception e){
								jobLog.error(":::feedItem->" + feedItem.getFeedItemId() + " download clipping error, error->" + e);
							}
							// A false result, or a missing or empty file below, leaves isSaved
							// false and sends the item to the placeholder step.
							if (downloaded){
								File tmpF = new File(tempClippingFilePath);
								File pageSemanticsFile = null;
								try {
								if (tmpF.exists() && tmpF.length()>0){
									jobLog.info(":::[LiveClippingJobService]downloaded clipping file ->" + tempClippingFilePath);
									
									try{
										//Parse temp html file to PageContent Object
										PageContent pc = HTMLParser.parseContent(tempClippingFilePath);
										//Construct PageSemantics file formated Object XML
										String pageSemanticsAbsoluteName = FilePathUtil.ComposeFileName(tempClippingFilePath, "ps");
										// Writes the XML to disk instead of returning it. The
										// existence check below turns missing output into an
										// IOException, which is handled by the catch that builds
										// the placeholder.
										PageSemanticsBuilder.constructPageSemanticsToXmlFile(pc,pageSemanticsAbsoluteName);
		
										pageSemanticsFile = new File(pageSemanticsAbsoluteName);
		
										if (!pageSemanticsFile.exists()){
											throw new IOException(":::[WebkitForwardJob.saveSmartPrintResult]"+ tempClippingFilePath +
													"->Fail to convert it to pageSemantics");
										}
		
										//Read XML file into byte[]
										data = loadPageSemantics(pageSemanticsAbsoluteName);
										// A result of exactly 4096 bytes is still logged as an
										// error after loadPageSemantics has already retried on
										// that size.
										if (data.length == 4096)
											jobLog.error(":::feedItem->" + feedItem.getFeedItemId() +", Url->" + feedItem.getFeedItemUrl() + ", clipping html->" + tempClippingFilePath + ", htmlSize->" + data.length);
										
										//Parse and Save the Article Node
										try{
											// A DocumentException here only skips the article
											// fields; the item is still saved with its data.
											ArticleNode articleNode = PagesemanticsUtil.getArticleNode(pageSemanticsAbsoluteName);
											feedItem.setNodeFlag(articleNode.getNodeFlag());
											feedItem.setTextNode(articleNode.getTextNode());
											feedItem.setPageNo(1);
			
											// Headline fallback: a missing or "N/A" headline takes
											// the article title, and if that is empty too it
											// becomes "N/A" again.
											if (StringHelper.isEmpty(feedItem.getFeedItemHeadline()) || feedItem.getFeedItemHeadline().equals("N/A")){
												feedItem.setFeedItemHeadline(articleNode.getTitleNode()); 
											}
			
											if (StringHelper.isEmpty(feedItem.getFeedItemHeadline())){
												feedItem.setFeedItemHeadline("N/A");
											}
											feedItem.setImageNode(articleNode.getImageNode());
										}catch (DocumentException e){
											jobLog.debug(":::feedItem->" + feedItem.getFeedItemId() +" Parse Article Node error."+ "error->"+ e);
										}
		
										//Save feed item html data
										feedItem.setFeedItemData(data);
										
										PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());
										feedItem.setCharCount(ps.getTotalCharCount());
										feedItem.setWordCount(ps.getTotalWordCount());
										
										/* Image list as JSON. */
										try {
											// Serializes the image list without each image's data
											// and imageType fields; an unsupported charset only
											// leaves the image data unset and conversion
											// continues.
											feedItem.setImageNodeData(JsonHelper.toJsonString(ps.getImageList(), ImageInfo.class, new String[] { "data", "imageType" }).getBytes(ConfigProperties.charset));
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										
										feedItem.setFeedItemDataLength(feedItem.getFeedItemData()!=null? feedItem.getFeedItemData().length:0);
										
										// Marks the item as converted; both failure branches use
										// CE instead.
										feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.CS.v());
										feedItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
										
										//Finish
										successSaveClippingDataItems ++;
									} catch (IOException e){
										// This catch handles conversion IOExceptions. The item
										// gets CE and placeholder XML, but it still goes through
										// the update, image and FTP steps below. isSaved therefore
										// becomes true and the outer placeholder step is skipped.
										jobLog.debug(":::feedItem->" + feedItem.getFeedItemId() +" live clipping output error."+ "error->"+ e);
										feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.CE.v());
										feedItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
										PageSemantics page = FeedUtil.constructPageSemantics(feedItem.getFeedItemUrl(), feedItem.getFeedItemHeadline());
										
										data = null;
										try {
											data = page.toXml().getBytes(ConfigProperties.charset);
										} catch (UnsupportedEncodingException ue) {
											jobLog.error(e.getMessage(), e);
											data = page.toXml().getBytes();
										}
									}
									// Reached from both the success branch and the IOException
									// branch, so data is converted XML or the placeholder.
									feedItem.setFeedItemData(data);
									feedItem.setLastUpdateDatetime(DateHelper.now());
									this.dao.update(feedItem);
									// Set right after the update, so a failure in the image or FTP
									// steps below, caught by the outer catch, does not overwrite
									// the saved data with the placeholder.
									isSaved = true;
									
									// feedItem.getFeedInfo() must not be null here; the FeedInfo
									// is reloaded by its id.
									FeedInfo feedInfo = this.feedInfoDAO.getFeedInfo(feedItem.getFeedInfo().getFeedId());
									/* Save image list of the clipping */
									if(feedItem.getFeedItemId()!=null){
										// Existing image rows are deleted first so repeated runs
										// on an item do not duplicate them; one row is then saved
										// per image found in the stored data.
										this.feedItemImageDAO.deleteFeedItemImageByFeedItemId(feedItem.getFeedItemId());
										PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());
										
										if(psInfo != null && psInfo.getImageList() != null){
											for(int imIdx=0; imIdx<psInfo.getImageList().size(); imIdx++){
												FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), feedItem.getFeedItemId());
												dao.save(feedItemImage);
												if(jobLog.isInfoEnabled()){
													jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
												}
											}
										}
									}
									/* Put all clipping files into FTP   just for liveClipping service. */
									if (feedInfo != null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() && feedItem.getFeedItemData() != null
											&& feedItem.getFeedItemData().length > 0 && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null && feedItem.getFeedItemId() != null) {
										// Upload happens only when the feed's upload flag is YES,
										// the data is non-empty, and the source type, source URL
										// and item id are set. The file is named after the item id
										// under a directory derived from the feed's source type
										// and URL, so item 123 goes to <dir>/123.xml. Any upload
										// failure is only logged.
										String remotePath = FtpUtil.generateFtpDir(feedInfo.getSourceType(), feedInfo.getSourceUrl()) + "/" + feedItem.getFeedItemId() + ".xml";
										try {
											SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
											syndFeedItemInfo.jsonToMap(feedItem.getFeedItemInfo());
											FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
													ConfigProperties.ftpTopicselectUserPassword, new String(feedItem.getFeedItemData(), "UTF-8"), remotePath, false, true,
													feedItem.getPublishDatetime(), syndFeedItemInfo, feedItem.getFeedItemId().toString(), feedItem.getLastUpdateDatetime(), feedItem.getCreateDatetime());
										} catch (Exception e) {
											e.printStackTrace();
											jobLog.error(":::[LiveClippingJobService.sendJobs] ftp error->" + e.getMessage());
										}
									}
									
									isSaved = true;
								}
								} finally {
									// Runs whether conversion succeeded, failed or threw, so
									// neither temp file outlives the item.
									tmpF.delete();
									if (pageSemanticsFile != null)
										pageSemanticsFile.delete();
								}
							}							
						}
					}catch(Exception e){
						// Any exception before the item is updated (reading the response, converting
						// the page, the update itself) leaves isSaved false. The item is then overwritten with the
						// placeholder below.
						jobLog.error(":::[execute]LiveClippingJobService.sendJobs... jsonResponse->" +jsonResponse+ ", exception->" + e);
					}
				}
				// Placeholder step: reached for an empty response, an unusable clipping URL, a
				// failed or empty download, or an exception before isSaved was set.
				if (!isSaved){
					feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.CE.v());
					feedItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
					// Builds a minimal page from the item's URL and headline so the item still
					// gets page-semantics data.
					PageSemantics page = FeedUtil.constructPageSemantics(feedItem.getFeedItemUrl(), feedItem.getFeedItemHeadline());
					
					data = null;
					try {
						// Falls back to the platform default encoding when
						// ConfigProperties.charset is not supported.
						data = page.toXml().getBytes(ConfigProperties.charset);
					} catch (UnsupportedEncodingException ue) {
						jobLog.error(ue.getMessage(), ue);
						data = page.toXml().getBytes();
					}
					feedItem.setFeedItemData(data);
					feedItem.setLastUpdateDatetime(DateHelper.now());
					// This update, the FeedInfo lookup and jsonToMap below run outside any try. An
					// exception from them propagates out of sendJobs, and the remaining items are
					// not processed.
					this.dao.update(feedItem);
					
					FeedInfo feedInfo = this.feedInfoDAO.getFeedInfo(feedItem.getFeedInfo().getFeedId());
					/* Put all clipping files into FTP   just for liveClipping service. */
					if (feedInfo != null && feedInfo.getNeedUploadFtpFlag() != null && feedInfo.getNeedUploadFtpFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() && feedItem.getFeedItemData() != null
							&& feedItem.getFeedItemData().length > 0 && feedInfo.getSourceType() != null && feedInfo.getSourceUrl() != null && feedItem.getFeedItemId() != null) {
						// Same remote naming and upload conditions as the success path.
						String remotePath = FtpUtil.generateFtpDir(feedInfo.getSourceType(), feedInfo.getSourceUrl()) + "/" + feedItem.getFeedItemId() + ".xml";
						SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
						syndFeedItemInfo.jsonToMap(feedItem.getFeedItemInfo());
						// An FTP failure here is only logged, and the remaining items in the list
						// are still processed.
						try {
							FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, ConfigProperties.ftpServerPort, ConfigProperties.ftpTopicselectUser,
									ConfigProperties.ftpTopicselectUserPassword, new String(data, StandardCharsets.UTF_8), remotePath, false, true,
									feedItem.getPublishDatetime(), syndFeedItemInfo, feedItem.getFeedItemId().toString(), feedItem.getLastUpdateDatetime(), feedItem.getCreateDatetime());
						} catch (Exception e) {
							jobLog.error(":::[LiveClippingJobService.sendJobs] ftp error->" + e.getMessage());
						}
					}
				}
			}
		}

		jobLog.debug(":::[liveClippingJobService.sendJobs() - totalTask->" + totalTask + " successResponseTask->" + successResponseTask
				+ ", successSaveItems->" + successSaveClippingDataItems);
		return successResponseTask;
	}
	
	/**
	 * Requests a clipping for the item's URL. The loop has no break, so all maxTryTimes attempts
	 * are made even after a good response; with maxTryTimes 3 that is three calls. An attempt that
	 * throws is only logged and keeps the previous value. The result is that of the last attempt
	 * that did not throw, or the jsonResponse argument if none succeeded or maxTryTimes is 0 or
	 * less.
	 */
	public String getClippingHtml(String WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING, int maxTryTimes,
				Map<String,String> parameters, FeedItem feedItem, String jsonResponse){
		
		int tryTimes=0;
		while(tryTimes++ < maxTryTimes){
			try {
				String requestFullStr = WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING + UrlUtil.encode(feedItem.getFeedItemUrl());
				if (ConfigProperties.enableProxy)
					jsonResponse = WebServiceHelper.getJsonResponse(requestFullStr, parameters, 300*1000, 300*1000, ConfigProperties.proxyHost, ConfigProperties.proxyPort);
				else
					jsonResponse = WebServiceHelper.getJsonResponse(requestFullStr, parameters, 300*1000, 300*1000);

				jobLog.info(":::[execute]LiveClippingJobService.sendJobs(), feedItemId->"+ feedItem.getFeedItemId() + ", feedItemUrl->" + feedItem.getFeedItemUrl() + ", tryTimes->" + tryTimes);

			} catch (Exception e) {
				jobLog.error(":::[execute]LiveClippingJobService.sendJobs(), feedItemId->"+ feedItem.getFeedItemId() + ", feedItemUrl->" + feedItem.getFeedItemUrl() + ", tryTimes->" + tryTimes);
			}
		}
		return jsonResponse;
	}
	
	/**
	 * 加载PageSemantics数据
	 * 
	 * @param filepath
	 * @return
	 * @throws IOException
	 */
	public static byte[] loadPageSemantics(String filepath) throws IOException {
		// Allows up to five extra reads when the file is exactly 4096 bytes.
		return loadPageSemantics(filepath, 5);
	}

	/**
	 * 加载PageSemantics数据
	 * 
	 * @param filepath
	 * @return
	 * @throws IOException
	 */
	public static byte[] loadPageSemantics(String filepath, int repeat) throws IOException {
		// Reads the whole file into a byte array. When the stream reports exactly 4096 bytes
		// available, the method logs, waits 10 seconds and, while repeat is above 0, closes the
		// stream and calls itself with repeat minus one. With repeat 5 and a file that stays at
		// 4096 bytes, that is six checks and 60 seconds of waiting before the 4096 bytes are
		// returned. The wait happens even on the last pass, and a missing file throws from the
		// stream constructor.
		File file = new File(filepath);
		FileInputStream fis = new FileInputStream(file);
	
		// available() serves as the file size for the check.
		int length = fis.available();
		int retryCount = repeat;

		if (length == 4096) {
			jobLog.warn(":::[loadPageSemantics] filepath->" + filepath + " length->4096 retry->" + retryCount);
	
			try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {
			}
	
			if (retryCount > 0) {
				retryCount--;
				// Closed before recursing because the recursive call opens its own stream.
				fis.close();
				return loadPageSemantics(filepath, retryCount);
			}
		}
	
		byte[] data;
		try {
			// The array is sized from available() again, so a file that grew during the last wait
			// is read at its new size.
			data = new byte[fis.available()];
			fis.read(data);
		} finally {
			fis.close();
		}
	
		return data;
	}	 
	
	/**
	 * Clips the feed's own source URL and, when the content has changed, records it as a new
	 * ClippingInfo and a new FeedItem. Returns true only after the new feed item is saved. An
	 * unchanged page, a null feedInfo, an empty response, a bad clipping URL, a failed download or
	 * an IOException all return false, so the result does not tell unchanged from failed.
	 * Exceptions other than IOException and DocumentException propagate.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean sendOneJob(FeedInfo feedInfo) throws ServiceException {
		final String WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING = ConfigProperties.getInstance().getString("liveclipping.service.getClipping");
		final int maxTryTimes = ConfigProperties.getInstance().getInt("liveclipping.service.getClipping.maxTryTimes", 3);
		ConfigProperties.getInstance().getInt("liveclipping.service.getClipping.timeout", 5);
		
		jobLog.info(":::[execute]LiveClippingJobService.sendOneJob()" + WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING);

		Map<String,String> parameters = new HashMap<String, String>();
		parameters.clear();
		
		boolean isSaved = false;
		if (feedInfo != null) {
			String jsonResponse = "";
			
			// The sourceUrl overload stops at the first non-empty response and waits 60 seconds
			// after each attempt that throws.
			jsonResponse = this.getClippingHtml(WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING, maxTryTimes, parameters,
					feedInfo.getSourceUrl(), jsonResponse);

			byte[] data = null;
			if (!StringHelper.isEmpty(jsonResponse)) {
				jobLog.info(":::[LiveClippingJobService]LiveClipping Server Response->" + jsonResponse);
				// Runs outside the try below, so a parse exception propagates out of sendOneJob.
				LiveClippingTask liveClippingTask = (LiveClippingTask) JsonHelper.toBean(jsonResponse, LiveClippingTask.class);
				if(liveClippingTask != null){
					try {
						if (!StringHelper.isEmpty(liveClippingTask.getClippingUrl()) && liveClippingTask.getClippingUrl().trim().toLowerCase().startsWith("http")) {
							
							String tempClippingFilePath = FileHelper.combinePath(ConfigProperties.pageSemanticsBasedir, UUID.randomUUID() + ".htm");
							boolean downloaded = false;
							try {
								if (ConfigProperties.enableProxy)
									downloaded = WebServiceHelper.download(liveClippingTask.getClippingUrl(), tempClippingFilePath, ConfigProperties.proxyHost, ConfigProperties.proxyPort);
								else
									downloaded = WebServiceHelper.download(liveClippingTask.getClippingUrl(), tempClippingFilePath);
							} catch (Exception e) {
								jobLog.error(":::feed->" + feedInfo.getFeedId() + " download clipping error, error->" + e);
							}
							
							if (downloaded) {
								File tmpF = new File(tempClippingFilePath);
								File pageSemanticsFile = null;
								try {
								if (tmpF.exists() && tmpF.length() > 0) {
									jobLog.info(":::[LiveClippingJobService]downloaded clipping file ->" + tempClippingFilePath);
									
									// Parse temp html file to PageContent Object
									PageContent pc = HTMLParser.parseLiveClippingContent(tempClippingFilePath);
									// Construct PageSemantics file formated Object XML
									String pageSemanticsAbsoluteName = FilePathUtil.ComposeFileName(tempClippingFilePath, "ps");
									PageSemanticsBuilder.constructPageSemanticsToXmlFile(pc, pageSemanticsAbsoluteName);
	
									pageSemanticsFile = new File(pageSemanticsAbsoluteName);
	
									if (!pageSemanticsFile.exists()) {
										throw new IOException(":::[LiveClippingJobService]"+
												tempClippingFilePath + "->Fail to convert it to pageSemantics");
									}
									
									// Read XML file into byte[]
									data = loadPageSemantics(pageSemanticsAbsoluteName);
									// Exactly 4096 bytes is logged as an error even after
									// loadPageSemantics retried.
									if (data.length == 4096)
										jobLog.error(":::contentProfileItemId->" + feedInfo.getFeedId() + ", Url->" + feedInfo.getSourceUrl() + ", clipping html->" + tempClippingFilePath + ", htmlSize->"
												+ data.length);
									
									// One timestamp is shared by the old row's update, the new
									// ClippingInfo and the new FeedItem so their times match.
									Timestamp now = DateHelper.now();
									ClippingInfo latestClippingInfo = this.clippingInfoDAO.findLatestClippingInfoByFeedId(feedInfo.getFeedId());
									// 进行data的比较   判断抓取回来的页面是否更新
									String latestContentMd5 = "";
									// Change check: the stored and the new content both go through
									// clippingDataToString before MD5. Equal hashes return false
									// at once, and the finally below still deletes the temp files.
									// With no earlier clipping there is nothing to compare, and
									// the content is always saved.
									if(latestClippingInfo !=null){
										String originalStr = clippingDataToString(latestClippingInfo.getContentData());
										latestContentMd5 = MD5Util.MD5(originalStr);
										
										String newStr = clippingDataToString(data);
										String newContentMd5 = MD5Util.MD5(newStr);
										if(latestContentMd5.equals(newContentMd5)){
											return isSaved;
										}
										if(latestClippingInfo != null){
											// The previous latest row is set to -1 before the new
											// row is saved with 1, leaving the newest row as the
											// one flagged latest.
											latestClippingInfo.setLatestFlag(-1);
											latestClippingInfo.setLastUpdateDatetime(now);
											this.clippingInfoDAO.saveOrUpdate(latestClippingInfo);
											jobLog.info(":::[LiveClippingJobService]lastestClippingInfo - set to non-latest, "+(" clippingId->"+latestClippingInfo.getClippingId() ));

										}
									}
									// save new clipping info

									ClippingInfo newClippingInfo = new ClippingInfo();
									newClippingInfo.setContentData(data);
									newClippingInfo.setCheckDatetime(now);
									newClippingInfo.setFeedInfo(feedInfo);
									newClippingInfo.setContentType(CommonConsts.SOURCE_TYPE.LIVE_CLIPPING.v());
									newClippingInfo.setCreateDatetime(now);
									newClippingInfo.setLastUpdateDatetime(now);
									newClippingInfo.setLatestFlag(1);
									this.clippingInfoDAO.save(newClippingInfo);
									jobLog.info(":::[LiveClippingJobService]newClippingInfo - set to be latest, "+(" clippingId->"+newClippingInfo.getClippingId() ));
									
									
									/*  save new feedItem info*/
									FeedItem feedItem = new FeedItem();
									feedItem.setFeedInfo(feedInfo);
									// needReviewFlag must be non-null: YES gives NON_REVIEWED, any
									// other value AUTO_REVIEWED.
									feedItem.setReviewFlag((feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() ? CommonConsts.REVIEW_FLAG.NON_REVIEWED.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v()));
									feedItem.setPublishDatetime(now);
									feedItem.setFeedItemData(data);
									PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());
									feedItem.setCharCount(ps.getTotalCharCount());
									feedItem.setWordCount(ps.getTotalWordCount());
									/* Image list as JSON. */
									try {
										feedItem.setImageNodeData(JsonHelper.toJsonString(ps.getImageList(), ImageInfo.class, new String[] { "data", "imageType" }).getBytes(ConfigProperties.charset));
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}			
									feedItem.setFeedItemDataLength(feedItem.getFeedItemData() != null ? feedItem.getFeedItemData().length : 0);
									feedItem.setFeedItemUrl(feedInfo.getSourceUrl());
									feedItem.setFeedItemHash(feedItem.makeItemHash());
									feedItem.setFeedItemUrlHash(feedItem.makeURLHash());
									feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.CS.v());
									feedItem.setFeedItemStatus(CommonConsts.COMMON_FLAG.NO.v());
									feedItem.setFeedItemType(CommonConsts.SOURCE_TYPE.LIVE_CLIPPING.v());
									feedItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
									feedItem.setOptions(feedInfo.getOptions());
									feedItem.setTryTimes(1);
									feedItem.setLastUpdateDatetime(now);
									feedItem.setLastCheckDatetime(now);
									feedItem.setCreateDatetime(now);
									
									// A DocumentException leaves articleNode null, so the item
									// gets no node flag, no text node, a null image node and a
									// headline of "N/A" unless one was already set.
									ArticleNode articleNode = null;
									try {
										articleNode = PagesemanticsUtil.getArticleNode(pageSemanticsAbsoluteName);
									} catch (DocumentException e1) {
										e1.printStackTrace();
									}
									String firstImageUrl = null;
									if(articleNode != null){
										feedItem.setNodeFlag(articleNode.getNodeFlag());
										feedItem.setTextNode(articleNode.getTextNode());
										if (StringHelper.isEmpty(feedItem.getFeedItemHeadline()) || feedItem.getFeedItemHeadline().equals("N/A"))
											feedItem.setFeedItemHeadline(articleNode.getTitleNode());
										firstImageUrl = articleNode.getImageNode();
									}
									feedItem.setPageNo(1);
									if (StringHelper.isEmpty(feedItem.getFeedItemHeadline()))
										feedItem.setFeedItemHeadline("N/A");
									jobLog.info(":::PageSemantics->firstImageUrl->" + firstImageUrl);
									feedItem.setImageNode(firstImageUrl);
									// The image and FTP steps below run only if the item has an id
									// after this call.
									this.dao.saveOrUpdate(feedItem);
									
									/* Save image list of the clipping */
									if(feedItem.getFeedItemId()!=null){
										this.feedItemImageDAO.deleteFeedItemImageByFeedItemId(feedItem.getFeedItemId());
										PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());
										
										if(psInfo != null && psInfo.getImageList() != null){
											for(int imIdx=0; imIdx<psInfo.getImageList().size(); imIdx++){
												FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx), feedItem.getFeedItemId());
												dao.save(feedItemImage);
												if(jobLog.isInfoEnabled()){
													jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->" + feedItemImage.getFeedItemImageId());
												}
											}
										}
									}
									
									//标志完成响应Server的动作
									if (MonitorUtility.IS_MONITOR_ENABLE)
										MonitorUtility.sendLogContent(null, null, null, feedItem.getFeedItemId(),
											"LiveClippingServer", "End", "Receive Clipping from LiveClipping Server");
									// Set before the FTP step, so an upload failure does not
									// change the result.
									isSaved=true;
									/* Put all clipping files into FTP   just for liveClipping service. */
									if (feedItem.getFeedInfo().getNeedUploadFtpFlag()!=null && feedItem.getFeedInfo().getNeedUploadFtpFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() && feedItem.getFeedItemData() != null
											&& feedItem.getFeedItemData().length > 0 && feedItem.getFeedInfo().getSourceType() != null && feedItem.getFeedInfo().getSourceUrl() != null && feedItem.getFeedItemId() != null) {
										// The remote path here is built from the source type's
										// description and the source URL with special characters
										// replaced, not from FtpUtil.generateFtpDir as in
										// sendJobs.
										String remotePath = CommonConsts.SOURCE_TYPE.findDesc(feedItem.getFeedInfo().getSourceType()) + "/" + StringUtil.replaceSpecialChar(feedItem.getFeedInfo().getSourceUrl()) + "/" + feedItem.getFeedItemId() + ".xml";
										try {
											SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
											syndFeedItemInfo.jsonToMap(feedItem.getFeedItemInfo());
											FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, ConfigProperties.ftpServerPort,
													ConfigProperties.ftpTopicselectUser, ConfigProperties.ftpTopicselectUserPassword,
													new String(feedItem.getFeedItemData(), "UTF-8"), remotePath, false,
													true, feedItem.getPublishDatetime(), syndFeedItemInfo, feedItem.getFeedItemId().toString(),
													feedItem.getLastUpdateDatetime(), feedItem.getCreateDatetime());
										} catch (Exception e) {
											e.printStackTrace();
											jobLog.error(":::[LiveClippingJobService]ContentProfileItemId ftp error->" + e.getMessage());
										}
									}
									// 删除响应的HTML文件
									tmpF.delete();
								}
								} finally {
									// Also runs on the early return for unchanged content, so the
									// temp files are removed on every exit.
									tmpF.delete();
									if (pageSemanticsFile != null)
										pageSemanticsFile.delete();
								}
							}
						}
					}catch(IOException e){
						// Covers the missing page-semantics file and read errors; the result stays
						// false.
						jobLog.warn("[LiveClippingJobService]ContentProfileItemId->"+ feedInfo.getFeedId() + ", Error->" + e );
					}
				}
			}
		}
		return isSaved;
	}


	/**
	 * Decodes clipping bytes as UTF-8 and strips embedded image values with removeImgSrc, giving
	 * the text that sendOneJob hashes. A null array throws NullPointerException. The empty-string
	 * return is reached only if UTF8 were unsupported, which the Java platform rules out.
	 */
	public static String clippingDataToString(byte[] contentData){
		String xmlStr;
		try {
			xmlStr = new String(contentData, "UTF8");
			return removeImgSrc(xmlStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Standalone check that prints the hash sendOneJob would compute for one file on disk.
	 */
	public static void main(String[] args) throws IOException{
		String xmlStr = "";
		byte[] data = loadPageSemantics("C:\\Users\\sampleuser\\Desktop\\2.txt");
		String originalStr = clippingDataToString(data);
		String latestContentMd5 = MD5Util.MD5(originalStr);
		System.out.println(latestContentMd5);
	}
	/**
	 * Each match covers src="data:image, followed by optional spaces, a value and a closing quote.
	 * For each match, every occurrence of the src="data:image, prefix is replaced with a quote,
	 * then every occurrence of a space plus the value is deleted. For example <img
	 * src="data:image, a.png"/> becomes <img ""/>. When no space separates prefix and value, only
	 * the prefix goes: src="data:image,a.png" becomes "a.png".
	 */
	public static String removeImgSrc(String xmlStr){
		String regex = "(src=\"data:image,)\\s*(\\S+)\"s*";
		Pattern p = Pattern.compile(regex);
		String output = xmlStr;
		// The matcher scans the original string. The replacements change only output, so later
		// matches still come from the unmodified text, and each replaceAll applies to the whole
		// output.
		Matcher m = p.matcher(output);
		String _prefix = "";
		String _filePath= "";
		while (m.find()) {
			_prefix = m.group(1);
			_filePath = m.group(2);
			if(!StringHelper.isEmpty(_filePath)){
				String _origin = _prefix;
				String _dest="\"";
				// Pattern.quote makes the prefix and the value match literally, so characters such
				// as . or + in a value are not read as regex syntax.
				output = output.replaceAll(Pattern.quote(_origin), _dest);
				_origin = " "+_filePath;
				_dest = "";
				output = output.replaceAll(Pattern.quote(_origin), _dest);
			}
		}
		return output;
	}
	
	/**
	 * Makes up to maxTryTimes requests and returns the first non-empty response. An empty response
	 * is retried at once. An exception is logged and followed by a 60-second wait before the next
	 * attempt, even after the last attempt. If every attempt fails, the result is empty when the
	 * final call returned empty, or the jsonResponse argument when every call threw.
	 */
	public String getClippingHtml(String WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING, int maxTryTimes,
			Map<String,String> parameters, String sourceUrl, String jsonResponse){
		
		int tryTimes=0;
		while(tryTimes++ < maxTryTimes){
			try {
				String requestFullStr = WEBSERVICE_GET_NEW_WEB_CONTENT_FROM_CLIPPING + UrlUtil.encode(sourceUrl);
				if (ConfigProperties.enableProxy)
					jsonResponse = WebServiceHelper.getJsonResponse(requestFullStr, parameters, 300*1000, 300*1000, ConfigProperties.proxyHost, ConfigProperties.proxyPort);
				else
					jsonResponse = WebServiceHelper.getJsonResponse(requestFullStr, parameters, 300*1000, 300*1000);
	
				// Continuing instead of breaking makes an empty answer use up one attempt without
				// waiting.
				if(StringHelper.isEmpty(jsonResponse)){
					jobLog.info(":::[execute]LiveClippingJobService.sendJobs(), feedItemUrl->" + sourceUrl + ", tryTimes->" + tryTimes);
					continue;
				}

			} catch (Exception e) {
				jobLog.error(":::[execute]LiveClippingJobService.sendJobs(), feedItemUrl->" + sourceUrl + ", tryTimes->" + tryTimes);
				try {
					Thread.sleep(60*1000);
				} catch (InterruptedException ee) {
					continue;
				}
				continue;
			}
			// Reached only with a non-empty response, which ends the retries.
			break;
		}
		return jsonResponse;
	}
}
