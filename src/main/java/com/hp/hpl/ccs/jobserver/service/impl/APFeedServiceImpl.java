/*
 * Scans each AP feed's local content folder and turns every story file the filter accepts into a
 * saved FeedItem, plus its image rows. Files go through in ascending modification order. Each one
 * is converted to page-semantics text, parsed for article nodes, counts and a publish date, saved,
 * and optionally uploaded over FTP. The feed's lastModified string is the shared baseline between
 * runs: it is read to build the file filter, reset from the folder's mtime, and then raised by
 * each saved file before the feed row is updated. The latest publish time per feed goes to the
 * update-info service once, after all feeds.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IAPFeedService;
import com.hp.hpl.ccs.jobserver.util.APFeedUtil;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;

public class APFeedServiceImpl implements IAPFeedService{

	/**
	 * Uses the shared logger named acw.job instead of a per-class logger.
	 */
	private static Log jobLog= LogFactory.getLog("acw.job");

	@Resource(name="dao")
	private DAO dao;
	
	@Resource(name="feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;
	
	/**
	 * Returns only the number of saved items; skipped feeds, skipped files and failures do not
	 * affect the result. A null sourceType or a missing or non-directory folder skips the feed
	 * without updating it.
	 */
	@Override
	public int processAPFeeds(List<FeedInfo> items) {
		Timestamp now=DateHelper.now();
		int successCount=0;
		int failedCount=0;
		StopWatch15 sw=new StopWatch15();
		File feedDir=null; 
		StoryFileFilter sff=null;
		FeedItem fItem=null;
		String uniqueURL=null;
		ArticleNode articleNode=null;
		PageSemanticsInfo psInfo = null;
		File apXmlFile = null;
		Map<Long,Timestamp> feedUpdateMap=new HashMap<Long,Timestamp>();  ///只记录当前成功的最后时间
		for(FeedInfo feedInfo:items){
			sw.start();
			jobLog.info(":::[processAPFeeds] URL:"+feedInfo.getSourceUrl());
			if(feedInfo.getSourceType()==null){
				jobLog.error(":::[processAPFeeds]sourceType is null for URL:"+feedInfo.getSourceUrl());
				continue;
			}
			feedDir=new File(feedInfo.getSourceUrl());
			if(!feedDir.exists() || !feedDir.isDirectory()){	
				if(jobLog.isDebugEnabled()) {
					jobLog.debug(":::[processAPFeeds]Content Folder is invalid: "+feedInfo.getSourceUrl()+" that is not existing or not a directory.");
				}
				continue;
			} 
			// The filter takes the baseline stored before this run, with 0 when it is empty, so it
			// has to be built before the baseline is overwritten below.
			sff=new StoryFileFilter(StringHelper.isEmpty(feedInfo.getLastModified())?0:Long.parseLong(feedInfo.getLastModified()));

			// The directory's own mtime becomes the new baseline. The check after each saved story
			// can only raise it further.
			if(StringHelper.isEmpty(feedInfo.getLastModified()) || !feedInfo.getLastModified().equalsIgnoreCase(feedDir.lastModified()+"")){
				feedInfo.setLastModified(feedDir.lastModified()+"");
			}
			// Every item from this method gets the APFeed source-type id as its item type,
			// whatever the feed's own sourceType is.
			Integer feedItemType=CommonConsts.SOURCE_TYPE.APFeed_ID.v();
			////to get all files from the feed folder which is satisify the filter requirment.

			Object[] apXmlFiles=FileUtils.listFiles(feedDir, sff, TrueFileFilter.TRUE).toArray();
			//// sort files lastModified time ASC order.
			if(apXmlFiles.length >0){
				// Sorts by mtime ascending; files with mtimes 300, 100 and 200 are processed as
				// 100, 200, 300. Equal mtimes compare as 0 and keep no defined relative order.
				Arrays.sort(apXmlFiles,  
					new Comparator(){  
			            public int compare(Object o1, Object o2) {  
			              if(((File)o1).lastModified()>((File)o2).lastModified()){  
			                return 1;  
			              }  
			              if(((File)o1).lastModified()<((File)o2).lastModified()){  
			                return -1;  
			              }  
			              return 0;  
			            }
			          });  
			}
			jobLog.debug(":::[processAPFeeds] feedInfo Id->"+feedInfo.getFeedId()+", new story files Count->"+apXmlFiles.length);

			for(Object apXmlFileObject:apXmlFiles) {
				apXmlFile = (File)apXmlFileObject;
				fItem = new FeedItem();
				psInfo = null;
				fItem.setFeedInfo(feedInfo);
				fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());//default yes

				fItem.setFeedItemType(feedItemType);
				
				uniqueURL=apXmlFile.getAbsolutePath();////file path as the unique url.
				fItem.setFeedItemUrl(uniqueURL);
				fItem.setFeedItemUrlHash(fItem.makeURLHash());
				fItem.setFeedItemHash(fItem.makeItemHash());
				fItem.setCreateDatetime(now);
				fItem.setLastUpdateDatetime(now);
				fItem.setLastCheckDatetime(now);
				// Feeds flagged as needing review produce NON_REVIEWED items, and all others
				// produce AUTO_REVIEWED.
				fItem.setReviewFlag(feedInfo.getNeedReviewFlag().intValue()==CommonConsts.COMMON_FLAG.YES.v()?CommonConsts.REVIEW_FLAG.NON_REVIEWED.v():CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
				// The conversion runs outside the try below, so an exception here is not handled
				// per item and leaves processAPFeeds.
				SyndFeedItemInfo syndFeedItemInfo = APFeedUtil.ConvertToPageSemantics(apXmlFile.getAbsolutePath());
				String psStr = syndFeedItemInfo.getFeed_item_content();
				fItem.setFeedItemInfo(syndFeedItemInfo.mapToJson());
				try {
					// A file with empty converted content is dropped: nothing is saved or
					// uploaded, no counter changes, and the baseline is not raised for it.
					if(StringHelper.isEmpty(psStr)) {
						continue;
					}
					
					articleNode=PagesemanticsUtil.getArticleNodeFromString(psStr);
					fItem.setNodeFlag(articleNode.getNodeFlag());
					fItem.setTextNode(articleNode.getTextNode());
					fItem.setPageNo(1);
					// A headline that is empty or "N/A" is replaced by the article title node. If
					// that is also empty, the headline becomes "N/A".
					if(StringHelper.isEmpty(fItem.getFeedItemHeadline()) ||fItem.getFeedItemHeadline().equals("N/A")) {
						fItem.setFeedItemHeadline(articleNode.getTitleNode());
					}
					if(StringHelper.isEmpty(fItem.getFeedItemHeadline())) {
						fItem.setFeedItemHeadline("N/A");
					}
					fItem.setImageNode(articleNode.getImageNode());
					// Stored bytes use the configured charset. An unsupported charset raises an
					// IOException, which marks the item PE by the handler below.
					fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));
					psInfo= PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);
					
					fItem.setCharCount(psInfo.getTotalCharCount());
					fItem.setWordCount(psInfo.getTotalWordCount());
					
					try {
						// An encoding failure here only prints a stack trace and leaves the image
						// node data unset. The item is still processed.
						fItem.setImageNodeData(JsonHelper.toJsonString(psInfo.getImageList(),ImageInfo.class,new String[]{"data","imageType"}).getBytes(ConfigProperties.charset));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// A null data array gives a length of 0.
					fItem.setFeedItemDataLength(fItem.getFeedItemData()!=null?(long)fItem.getFeedItemData().length:0L);	
					
					////to parse published date
		    		if (psInfo.getArticleDate() != null) {
		    			try {
		    				// The article date must match yyyy-MM-dd HH:mm:ss. A parse failure is
		    				// printed and leaves the publish time null, so the fallback below
		    				// applies.
		    				fItem.setPublishDatetime(DateUtility.string2Timestamp("yyyy-MM-dd HH:mm:ss", psInfo.getArticleDate()));
		    				
		    			} catch (IllegalArgumentException e) {
		    				e.printStackTrace();
		    			} catch (ParseException e) {
		    				e.printStackTrace();
		    			}
		    		}
		    		if ( fItem.getPublishDatetime() == null ){
		    			// Without a usable article date, the publish time is the run's start time,
		    			// which is shared by every item in this call.
		    			fItem.setPublishDatetime(now);
		    		}
		    		// Only a fully parsed item is marked AS with the article flag YES.
		    		fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
		    		fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
				}catch(DocumentException e) {
					jobLog.debug(":::feedItem->"+fItem.getFeedItemUrl()+" Parse Article Node error."+"error->"+e);
					// A parse or output failure still lets the item be saved below, but marked PE
					// with the article flag NO.
					fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
					fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
				} catch (IOException e) {
					jobLog.debug(":::feedItem->"+fItem.getFeedItemUrl()+" AP XML output error."+"error->"+e);
					fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
					fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
				}
				
				// The update time is set again just before saving, so it comes after the
				// createDatetime that was taken when the run started.
				fItem.setLastUpdateDatetime(DateHelper.now());
				try{
					jobLog.info(":::feedItem->"+fItem.getFeedItemUrl()+" will be saved now.");
					dao.save(fItem);			
					
					// The map keeps the latest publish time per feed id: publish times T2 then an
					// earlier T1 leave T2 stored.
					if(fItem.getPublishDatetime() == null){
						// An item without a publish datetime does not change the feed's latest time.
					}else if(feedUpdateMap.containsKey(feedInfo.getFeedId())){
						if(feedUpdateMap.get(feedInfo.getFeedId()).before(fItem.getPublishDatetime())){
							feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
						}
					}else{
						feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
					}
					
					// parseLong cannot get an empty string here because the baseline was set from
					// the folder mtime above. The baseline only moves up.
					if(apXmlFile.lastModified()>Long.parseLong(feedInfo.getLastModified())){
						feedInfo.setLastModified(apXmlFile.lastModified()+"");
					}
						
				// The item counts as a success once it is saved. If an image save fails
				// afterwards, the same item also increments failedCount.
				successCount++;
				if(jobLog.isInfoEnabled()) {
					jobLog.info(":::[processAPFeeds]save feedItem - done, id->"+fItem.getFeedItemId());
				}	
				if(psInfo!=null && psInfo.getImageList()!=null){
					for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
						// Image rows are built with the item's id as it stands after dao.save.
						FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx),fItem.getFeedItemId()) ;
						dao.save(feedItemImage);
						if(jobLog.isInfoEnabled()) 
							jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->"+feedItemImage.getFeedItemImageId());	
						}
					}
				}catch(Exception e){
					jobLog.error(":::[processAPFeeds]msg->"+e.getMessage()); 
					failedCount++;
				}
				
				sw.stop();
				jobLog.info(":::[processAPFeeds]FeedItemId:"+fItem.getFeedItemId()+",Time Cost:"+sw.getElapsedMsS());
				if(MonitorUtility.IS_MONITOR_ENABLE)
		    		MonitorUtility.sendLogContent(null, null, null, fItem.getFeedItemId(), "AC Algorithm", "End", "Parse AP Feed From Agent Content Folder");
				
				// Uploads run only when the feed's FTP flag is YES and the source type, source URL
				// and item id are present. The remote name is the generated directory plus "/"
				// plus the id, so item 42 becomes ".../42.xml".
				if(fItem.getFeedInfo().getNeedUploadFtpFlag()!=null&&fItem.getFeedInfo().getNeedUploadFtpFlag()==CommonConsts.COMMON_FLAG.YES.v()){
					
				if(  fItem.getFeedInfo().getSourceType()!=null 
						&& fItem.getFeedInfo().getSourceUrl()!=null 
						&& fItem.getFeedItemId()!=null 
								){
					String remotePath=FtpUtil.generateFtpDir(fItem.getFeedInfo().getSourceType(), fItem.getFeedInfo().getSourceUrl())+"/"+fItem.getFeedItemId()+".xml";
					try {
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
					} catch (Exception e) {
						// An FTP failure is only logged and does not change the counters or the
						// saved item.
						e.printStackTrace();
						jobLog.error(":::[processAPFeeds] ftp error->"+e.getMessage());
					}	
				}
				}
			}
			try{
				// A single update per feed saves the new lastModified baseline after all of its
				// files. If it fails, the next run filters from the old baseline.
				dao.update(feedInfo);
			if(jobLog.isInfoEnabled()) {
				jobLog.info(":::[processAPFeeds]Feed updated, feedId:"+feedInfo.getFeedId()+",url->"+feedInfo.getSourceUrl()+",sourceType->"+feedInfo.getSourceType());
			}
			}catch(Exception ex){
				jobLog.error(":::[processAPFeeds]"+ex.getMessage(),ex);
			}
		}
		// Called once after all feeds, with the NO flag. The map holds only feeds that had at
		// least one item saved with a publish time.
		feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());

		jobLog.info(":::[processAPFeeds]successful->"+successCount+",failed->"+failedCount+
				",time->"+sw.getElapsedMsS());
		return successCount;
	}

}
