/*
 * Pulls new items for each abcContent feed through AbcContentFeedUtil, limited by the feed's start
 * and end datetimes and its stored lastModified baseline. It saves or updates each item, then
 * stores image rows parsed from the item's page-semantics data and optionally uploads that data
 * over FTP. Here the baseline is the newest item publish time in epoch milliseconds, and it is
 * written back with the last check time by one feed update per feed. The latest publish time per
 * feed goes to the update-info service once, after all feeds.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.dao.IFeedItemDAO;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IAbcContentFeedService;
import com.hp.hpl.ccs.jobserver.util.AbcContentFeedUtil;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.service.IFeedUpdateInfoService;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;
import com.hp.hpl.helper.misc.StringHelper;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbcContentFeedServiceImpl implements IAbcContentFeedService {

	private static Log jobLog= LogFactory.getLog(AbcContentFeedServiceImpl.class);

	@Resource(name="dao")
	private DAO dao;
	
	@Resource(name="feedItemDAOH")
	private IFeedItemDAO feedItemDAOH;
	
	@Resource(name="feedUpdateInfoService")
	private IFeedUpdateInfoService feedUpdateInfoService;

	/**
	 * Returns the count of items saved or updated. A feed with a null sourceType is skipped and
	 * never updated.
	 */
	@Override
	public int processFeeds(List<FeedInfo> items) {
		int successCount = 0;
		int failedCount = 0;
		StopWatch15 sw=new StopWatch15();
		
		Map<Long,Timestamp> feedUpdateMap=new HashMap<Long,Timestamp>();  ///只记录当前成功的最后时间
		
		for(FeedInfo feedInfo:items) {
			sw.start();
			// Source URLs are passed through FtpUtil.maskFtpUrl before every log line in this
			// class.
			jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds] URL:"+FtpUtil.maskFtpUrl(feedInfo.getSourceUrl()));
			if(feedInfo.getSourceType()==null) {
				jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds] sourceType is null for URL:"+FtpUtil.maskFtpUrl(feedInfo.getSourceUrl()));
				continue;
			}
	
			// The check time is set before the lookup, so it is persisted by the feed update even
			// when no items are found.
			feedInfo.setLastCheckDatetime(DateHelper.now());
			
			// An empty baseline becomes epoch 0, which places no lower bound from lastModified.
			Timestamp lastModifiedDatetime = new Timestamp(StringHelper.isEmpty(feedInfo.getLastModified())?0:Long.parseLong(feedInfo.getLastModified()));

			List<FeedItem> feedItems = AbcContentFeedUtil.getAbcContentFeedItems(feedInfo,
																	new Timestamp(feedInfo.getStartDatetime()),
																	new Timestamp(feedInfo.getEndDatetime()),
																	lastModifiedDatetime, dao, feedItemDAOH);

			// An empty result is only reported at debug level; processing carries on to the feed
			// update.
			if((feedItems == null || feedItems.size() == 0) && jobLog.isDebugEnabled()) {
					jobLog.debug(":::[" + this.getClass().getSimpleName() + ".processFeeds] abcContent Feed - "
							+FtpUtil.maskFtpUrl(feedInfo.getSourceUrl())+", Not found any valid files.");
			}
	
			jobLog.debug(":::[" + this.getClass().getSimpleName() + ".processFeeds]  feedInfo Id->"+feedInfo.getFeedId()+", new files Count->"+(feedItems==null?0:feedItems.size()));
		
			for(FeedItem fItem: feedItems) {
				try{
					jobLog.info(":::feedItem->"+fItem.getFeedItemUrl()+" will be updated now.");
					// saveOrUpdate lets an item that is already stored be updated rather than
					// inserted twice.
					dao.saveOrUpdate(fItem);
					// Normalising an empty baseline to "0" keeps the parseLong below from failing.
					if(StringHelper.isEmpty(feedInfo.getLastModified())){
						feedInfo.setLastModified("0");
					}
					// The baseline advances only to a newer publish time: with a baseline of 1000
					// and an item published at 1500 ms, it becomes "1500", and publishedDatetime
					// follows it.
					if(fItem.getPublishDatetime()!=null&&fItem.getPublishDatetime().getTime()>Long.parseLong(feedInfo.getLastModified())){
						feedInfo.setLastModified(fItem.getPublishDatetime().getTime()+"");
						feedInfo.setPublishedDatetime(fItem.getPublishDatetime());
					}
					
					// Keeps the maximum publish time per feed id for the update-info call at the
					// end.
					if(fItem.getPublishDatetime() == null){
						// An item without a publish datetime does not change the feed's latest time.
					}else if(feedUpdateMap.containsKey(feedInfo.getFeedId())){
						if(feedUpdateMap.get(feedInfo.getFeedId()).before(fItem.getPublishDatetime())){
							feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
						}
					}else{
						feedUpdateMap.put(feedInfo.getFeedId(), fItem.getPublishDatetime());
					}
					successCount++;
					if(jobLog.isInfoEnabled()) {
						jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds] save feedItem - done, id->"+fItem.getFeedItemId());
					}
					// Images are taken by reparsing the stored item data after the save, so they
					// are linked to the saved item id.
					PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(fItem.getFeedItemData());

					if(psInfo!=null && psInfo.getImageList()!=null){
						for(int imIdx=0;imIdx<psInfo.getImageList().size();imIdx++){
							FeedItemImage feedItemImage = ImageUtil.genFeedItemImageWithImageInfo(psInfo.getImageList().get(imIdx),fItem.getFeedItemId()) ;
							dao.save(feedItemImage);
							if(jobLog.isInfoEnabled()) 
								jobLog.info(":::>>>[processSavefeedItemImage]save feedItemImage - done, id->"+feedItemImage.getFeedItemImageId());	
							}
						}
				   }catch(Exception e){
					   jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds] msg->"+e.getMessage()); 
					   failedCount++;
				   }
				   sw.stop();
				   jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds] FeedItemId:"+fItem.getFeedItemId()+",Time Cost:"+sw.getElapsedMsS());
				   if(MonitorUtility.IS_MONITOR_ENABLE)
					   MonitorUtility.sendLogContent(null, null, null, fItem.getFeedItemId(), "AC Algorithm", "End", "Parse AbcContent Feed");
					// Unlike the AP path, the upload also needs non-empty item data. The data is
					// decoded as UTF-8 and the metadata is rebuilt from the item's stored JSON
					// info.
					if(fItem.getFeedInfo().getNeedUploadFtpFlag()!=null&&fItem.getFeedInfo().getNeedUploadFtpFlag()==CommonConsts.COMMON_FLAG.YES.v()){						
						if(  fItem.getFeedInfo().getSourceType()!=null && fItem.getFeedInfo().getSourceUrl()!=null && fItem.getFeedItemId()!=null && fItem.getFeedItemData()!=null && fItem.getFeedItemData().length>0){
							String remotePath=FtpUtil.generateFtpDir(fItem.getFeedInfo().getSourceType(), fItem.getFeedInfo().getSourceUrl())+"/"+fItem.getFeedItemId()+".xml";
							try {
								SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
								syndFeedItemInfo.jsonToMap(fItem.getFeedItemInfo());
								FtpUtil.ftpStoreFile(ConfigProperties.ftpServerUrl, ConfigProperties.ftpServerPort,
										ConfigProperties.ftpTopicselectUser, ConfigProperties.ftpTopicselectUserPassword, 
										new String(fItem.getFeedItemData(),"UTF-8"), 
										remotePath, 
										false, 
										true,
										fItem.getPublishDatetime(),
										syndFeedItemInfo,
										fItem.getFeedItemId().toString(),
										fItem.getLastUpdateDatetime(),
										fItem.getCreateDatetime());
								} catch (Exception e) {
									e.printStackTrace();
									jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds]  ftp error->"+e.getMessage());
								}	
							}		
					}	
			}
			try{
				// One update per feed saves the last check time, the baseline and the published
				// datetime. A failure is only logged.
				dao.update(feedInfo);
				if(jobLog.isInfoEnabled()) 
					jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds] Feed updated, feedId:"+feedInfo.getFeedId()+",url->"+FtpUtil.maskFtpUrl(feedInfo.getSourceUrl())+",sourceType->"+feedInfo.getSourceType());
			}catch(Exception ex){
				jobLog.error(":::[" + this.getClass().getSimpleName() + ".processFeeds] "+ex.getMessage(),ex);
			}
		}
		// Called once after every feed, with the NO flag.
		feedUpdateInfoService.updateFeedUpdateInfo(feedUpdateMap, CommonConsts.COMMON_FLAG.NO.v());
		jobLog.info(":::[" + this.getClass().getSimpleName() + ".processFeeds] successful->"+successCount+",failed->"+failedCount+
				",time->"+sw.getElapsedMsS());
		return successCount;
	}
}
