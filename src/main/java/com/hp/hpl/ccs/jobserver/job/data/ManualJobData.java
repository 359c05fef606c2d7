/*
 * Holds the job server's manually requested work in static in-memory FIFO queues until scheduled
 * jobs drain them. The add methods take batches of TaskInfo or FeedInfo and route each item to one
 * queue by resource type or source type, skipping items already queued. FTP-style feeds are
 * handled differently: a repeat feed id is merged into the queued entry by widening its time
 * window. The pop methods read a queue's size once, take that many items, and return them as a
 * comma-joined id string or a list. customSourceMap is filled once at class load and decides which
 * plain feeds go to the custom-source queue; since all state is static, every caller in the JVM
 * shares the same queues.
 */
package com.hp.hpl.ccs.jobserver.job.data;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.util.URLAnalysis;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.TaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualJobData {

    private static Log jobLog        = LogFactory.getLog(ManualJobData.class);
    /**
     * Plain FEED-type feeds that are neither full-content nor listed in customSourceMap;
     * popFeedIds drains it and returns only the feed ids.
     */
    private static BlockingQueue<FeedInfo>  manualFeedQueue = new LinkedBlockingQueue<FeedInfo>();
    /**
     * Live-clipping feeds, queued only when their content flag equals COMMON_FLAG.YES; other live
     * clippings are dropped on arrival.
     */
    private static BlockingQueue<FeedInfo>  customLiveClippingQueue = new LinkedBlockingQueue<FeedInfo>();
    /**
     * Shared by two source types, CLIPPING_M and CLIPPING_C, so popClippingItems returns both
     * kinds mixed in arrival order.
     */
    private static BlockingQueue<FeedInfo>  clippingQueue   = new LinkedBlockingQueue<FeedInfo>();
    
    private static BlockingQueue<FeedInfo>  manualTwitterQueue   = new LinkedBlockingQueue<FeedInfo>();
    /**
     * Filled by the PDF branch of addMiscPdfTask2Queue and drained by popPdfTaskIds as a
     * comma-joined id string.
     */
    private static BlockingQueue<TaskInfo>  manualPdfTaskQueue   = new LinkedBlockingQueue<TaskInfo>();

    private static BlockingQueue<TaskInfo>  manualHtmlTaskQueue   = new LinkedBlockingQueue<TaskInfo>();
    private static BlockingQueue<TaskInfo>  manualMobileTaskQueue   = new LinkedBlockingQueue<TaskInfo>();

    /**
     * Fed from two entry points, the INBOUNDPDF branch of addMiscPdfTask2Queue and
     * addMiscManualInboundpdfTask2Queue, so both share one duplicate check.
     */
    private static BlockingQueue<TaskInfo>  manualInboundpdfTaskQueue   = new LinkedBlockingQueue<TaskInfo>();

    private static BlockingQueue<FeedInfo>  manualAPFeedQueue = new LinkedBlockingQueue<FeedInfo>();
    private static BlockingQueue<FeedInfo>  manualUSATodayFeedQueue = new LinkedBlockingQueue<FeedInfo>();
    /**
     * Stores bare feed ids rather than FeedInfo objects, so duplicates are found by id value
     * alone; the RSS, full-content and custom-source queues work the same way.
     */
    private static BlockingQueue<Long>  manualFeedsserviceFeedQueue = new LinkedBlockingQueue<Long>();
    private static BlockingQueue<Long>  manualRSSFeedQueue = new LinkedBlockingQueue<Long>();
    private static BlockingQueue<FeedInfo>  manualRBMAFeedQueue = new LinkedBlockingQueue<FeedInfo>();
    private static BlockingQueue<Long>  manualFeedWithFullContentQueue = new LinkedBlockingQueue<Long>();

    private static BlockingQueue<Long>  manualCustomSourceQueue = new LinkedBlockingQueue<Long>();
    /**
     * Entries here are never duplicated by feed id: a second feed with a queued id widens the
     * queued entry's start/end window instead.
     */
    private static BlockingQueue<FeedInfo>  manualFtpFeedQueue = new LinkedBlockingQueue<FeedInfo>();
    private static BlockingQueue<FeedInfo>  manualSourceLinkQueue = new LinkedBlockingQueue<FeedInfo>();    
    private static BlockingQueue<FeedInfo>  manualAbcContentQueue = new LinkedBlockingQueue<FeedInfo>();  
    private static BlockingQueue<FeedInfo>  manualFtpFullFeedQueue = new LinkedBlockingQueue<FeedInfo>();  
    private static BlockingQueue<FeedInfo>  manualBraftonFeedQueue = new LinkedBlockingQueue<FeedInfo>();  

    /**
     * Keyed by the exact source URL string, with the custom source type kept as a string value;
     * addMiscFeeds2Queue only checks for the key, so the value does not affect routing in this
     * class.
     */
    public static Map<String,String> customSourceMap = new HashMap<String,String>();
    static {
        // The fixed entries go in before the configuration loop, so a configured line with the
        // same URL replaces the fixed type, because HashMap.put overwrites.
        String url = "http://data.nbcnews.com/drone/api/query/HP/today/1.0/todaytopstories";
        String type = "2";
        customSourceMap.put(url, type);
        url = "http://data.nbcnews.com/drone/api/query/HP/nbcnews/1.0/topstories";
        type = "1";
        customSourceMap.put(url, type);
        // more routes from config: customSourceMap.<n>=<feed url> <custom source type>
        for (String entry : ConfigProperties.getInstance().getStrings("customSourceMap.")) {
            // Splits at the last space, so a URL may contain spaces but the type may not; for
            // example "abc def 3" maps "abc def" to "3". An entry with no space makes lastIndexOf
            // return -1, and substring(0, -1) then throws during class initialisation.
            customSourceMap.put(entry.substring(0, entry.lastIndexOf(' ')).trim(), entry.substring(entry.lastIndexOf(' ') + 1));
        }
    }

    /**
     * Routes each task by its resource type: INBOUNDPDF tasks go to the inbound-PDF queue and PDF
     * tasks to the PDF queue. Any other resource type is logged and ignored, and a null list does
     * nothing.
     */
    public static void addMiscPdfTask2Queue(List<TaskInfo> taskInfos){
        if(taskInfos != null){
        	int pdfTaskCount = 0;
        	int inboundPdfTaskCount = 0;
            for(int i=0;i<taskInfos.size();i++){
                TaskInfo taskInfo = taskInfos.get(i);
                jobLog.info(":::[addMiscPdfTask2Queue]task->"+taskInfo);
                if(CommonConsts.OUTPUT_FLAG.INBOUNDPDF.key() == taskInfo.getResourceType().intValue()){
                    // contains walks the whole queue and compares with TaskInfo.equals, so each
                    // add costs a linear scan, and an equal task that is already queued is not
                    // counted.
                    if(!manualInboundpdfTaskQueue.contains(taskInfo)){
                        manualInboundpdfTaskQueue.add(taskInfo);
                        jobLog.info(":::[addMiscPdfTask2Queue]taskInfo->"+taskInfo+", added to manualInboundpdfTaskQueue");
                        inboundPdfTaskCount++;
                    }
                }else if(CommonConsts.OUTPUT_FLAG.PDF.key() == taskInfo.getResourceType().intValue()){
                    if(!manualPdfTaskQueue.contains(taskInfo)){
                        manualPdfTaskQueue.add(taskInfo);
                        jobLog.info(":::[addMiscPdfTask2Queue]taskInfo->"+taskInfo+", added to manualPdfTaskQueue");
                        pdfTaskCount++;
                    }
                }
            }
            // These counts include only tasks actually added, not duplicates or tasks of other
            // types, so they can be lower than the list size.
            jobLog.info(":::[addMiscPdfTask2Queue]taskInfo:"+pdfTaskCount+" were added to manualPdfTaskQueue respectively");
            jobLog.info(":::[addMiscPdfTask2Queue]taskInfo:"+inboundPdfTaskCount+" were added to manualInboundpdfTaskQueue respectively");
        }
    } 
    /**
     * Queues every task in the list for HTML output regardless of its resource type, skipping any
     * task already present by equals.
     */
    public static void addMiscHtmlTask2Queue(List<TaskInfo> taskInfos){
        if(taskInfos != null){
            int htmlTaskCount = 0;
            for(int i=0;i<taskInfos.size();i++){
                TaskInfo taskInfo = taskInfos.get(i);
                jobLog.info(":::[addMiscHtmlTask2Queue]task->"+taskInfo);
                if(!manualHtmlTaskQueue.contains(taskInfo)){
                    manualHtmlTaskQueue.add(taskInfo);
                    jobLog.info(":::[addMiscHtmlTask2Queue]taskInfo->"+taskInfo+", added to addMiscTask2Queue");
                    htmlTaskCount++;
                }
            }
            jobLog.info(":::[addMiscHtmlTask2Queue]taskInfo:"+htmlTaskCount+" were added to queue respectively");
        }
    }   
    /**
     * Same pattern as the HTML method, feeding the mobile queue drained by popMobileTaskIds.
     */
    public static void addMiscMobileTask2Queue(List<TaskInfo> taskInfos){
        if(taskInfos != null){
            int mobileTaskCount = 0;
            for(int i=0;i<taskInfos.size();i++){
                TaskInfo taskInfo = taskInfos.get(i);
                jobLog.info(":::[addMiscMobileTask2Queue]task->"+taskInfo);
                if(!manualMobileTaskQueue.contains(taskInfo)){
                    manualMobileTaskQueue.add(taskInfo);
                    jobLog.info(":::[addMiscMobileTask2Queue]taskInfo->"+taskInfo+", added to addMiscTask2Queue");
                    mobileTaskCount++;
                }
            }
            jobLog.info(":::[addMiscMobileTask2Queue]taskInfo:"+mobileTaskCount+" were added to queue respectively");
        }
    }   
    /**
     * Adds tasks to the inbound-PDF queue without checking resource type, unlike the routing in
     * addMiscPdfTask2Queue.
     */
    public static void addMiscManualInboundpdfTask2Queue(List<TaskInfo> taskInfos){
        if(taskInfos != null){
            int inboundPdfTaskCount = 0;
            for(int i=0;i<taskInfos.size();i++){
                TaskInfo taskInfo = taskInfos.get(i);
                jobLog.info(":::[addMiscManualInboundpdfTask2Queue]task->"+taskInfo);
                if(!manualInboundpdfTaskQueue.contains(taskInfo)){
                    manualInboundpdfTaskQueue.add(taskInfo);
                    jobLog.info(":::[addMiscManualInboundpdfTask2Queue]taskInfo->"+taskInfo+", added to manualInboundpdfTaskQueue");
                    inboundPdfTaskCount++;
                }
            }
            jobLog.info(":::[addMiscManualInboundpdfTask2Queue]taskInfo:"+inboundPdfTaskCount+" were added to queue respectively");
        }
    }   
    /**
     * Drains the inbound-PDF queue into a comma-separated list of task ids; an empty queue gives
     * an empty string.
     */
    public static String popManualInboundpdfTaskIds(){
        // The size is read once, so tasks added while draining stay for the next call; if another
        // consumer empties the queue in between, take() waits for a new item.
        int size = manualInboundpdfTaskQueue.size();
        StringBuilder taskIdStr = new StringBuilder();
        for(int i=0;i<size;i++){
            try {
                taskIdStr.append(manualInboundpdfTaskQueue.take().getTaskId());
                // The comma goes after every id but the last; with three queued tasks 7, 8 and 9
                // the result is "7,8,9".
                if(i != size-1){
                    taskIdStr.append(",");
                }
            } catch (InterruptedException e) {
                jobLog.error(":::[popManualInboundpdfTaskIds]msg->"+e.getMessage(), e);
                e.printStackTrace();
                // An interrupt can only occur in take(), after the previous pass has appended both
                // an id and a comma, so dropping one character removes the trailing comma. This
                // catch does not re-set the thread's interrupt flag, unlike the list-returning
                // pops.
                if(taskIdStr.length() > 0){
                    taskIdStr.setLength(taskIdStr.length()-1);
                }
                break;
            }
        }
        jobLog.info(":::[popManualInboundpdfTaskIds]taskIds->"+taskIdStr);
        return taskIdStr.toString();
    }
    /**
     * Same drain-and-join logic as popManualInboundpdfTaskIds, applied to the PDF queue.
     */
    public static String popPdfTaskIds(){
        int size = manualPdfTaskQueue.size();
        StringBuilder taskIdStr = new StringBuilder();
        for(int i=0;i<size;i++){
            try {
                taskIdStr.append(manualPdfTaskQueue.take().getTaskId());
                if(i != size-1){
                    taskIdStr.append(",");
                }
            } catch (InterruptedException e) {
                jobLog.error(":::[popPdfTaskIds]msg->"+e.getMessage(), e);
                e.printStackTrace();
                if(taskIdStr.length() > 0){
                    taskIdStr.setLength(taskIdStr.length()-1);
                }
                break;
            }
        }
        jobLog.info(":::[popPdfTaskIds]taskIds->"+taskIdStr);
        return taskIdStr.toString();
    }
    /**
     * Same drain-and-join logic, applied to the mobile queue.
     */
    public static String popMobileTaskIds(){
        int size = manualMobileTaskQueue.size();
        StringBuilder taskIdStr = new StringBuilder();
        for(int i=0;i<size;i++){
            try {
                taskIdStr.append(manualMobileTaskQueue.take().getTaskId());
                if(i != size-1){
                    taskIdStr.append(",");
                }
            } catch (InterruptedException e) {
                jobLog.error(":::[popMobileTaskIds]msg->"+e.getMessage(), e);
                e.printStackTrace();
                if(taskIdStr.length() > 0){
                    taskIdStr.setLength(taskIdStr.length()-1);
                }
                break;
            }
        }
        jobLog.info(":::[popMobileTaskIds]taskIds->"+taskIdStr);
        return taskIdStr.toString();
    }
    /**
     * Same drain-and-join logic, applied to the HTML queue.
     */
    public static String popHtmlTaskIds(){
        int size = manualHtmlTaskQueue.size();
        StringBuilder taskIdStr = new StringBuilder();
        for(int i=0;i<size;i++){
            try {
                taskIdStr.append(manualHtmlTaskQueue.take().getTaskId());
                if(i != size-1){
                    taskIdStr.append(",");
                }
            } catch (InterruptedException e) {
                jobLog.error(":::[popHtmlTaskIds]msg->"+e.getMessage(), e);
                e.printStackTrace();
                if(taskIdStr.length() > 0){
                    taskIdStr.setLength(taskIdStr.length()-1);
                }
                break;
            }
        }
        jobLog.info(":::[popHtmlTaskIds]taskIds->"+taskIdStr);
        return taskIdStr.toString();
    }
    /**
     * Routes each feed to exactly one queue by its source type in an if/else chain, so the first
     * matching branch wins. Feeds whose type matches no branch are logged and dropped, and a null
     * list does nothing.
     */
    public static void addMiscFeeds2Queue(List<FeedInfo> feeds){
        if(feeds != null){
            int manualFeedCount = 0;
            int liveClippingCount = 0;
            int clippingCount = 0;
            int twitterCount = 0;
            int apFeedCount = 0;
            int usaTodayFeedCount = 0;
            int rssFeedCount = 0;
            int rbmaFeedCount = 0;
            int feedsserviceFeedCount = 0;
            int fullContentFeedCount = 0;
            int ftpFeedCount = 0;
            int sourceLinkCount = 0;
            int abcContentCount = 0;
            int ftpFullFeedCount = 0;
            int braftonFeedCount = 0;
            int customSourceCount = 0;
            for(int i=0;i<feeds.size();i++){
                FeedInfo feed = feeds.get(i);
                jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed);
                // getSourceType() is unboxed in each branch test, so every feed in the list needs
                // a non-null source type.
                if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.FEED.v()){
                    // A new URLAnalysis is built per feed, and its analysis of the source URL
                    // decides whether the feed needs full-content handling.
                    URLAnalysis ua = new URLAnalysis();
                    ua.analysis(feed.getSourceUrl());
                    
                    // Full content is checked before customSourceMap, so a URL that is both
                    // full-content and a custom source goes to the full-content queue only.
                    if(ua.isFullContent()){
                        if(!manualFeedWithFullContentQueue.contains(feed.getFeedId())){
                            manualFeedWithFullContentQueue.add(feed.getFeedId());
                            jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualFeedWithFullContentQueue, " +
                                    "manualFeedWithFullContentQueue size->"+manualFeedWithFullContentQueue.size());
                            fullContentFeedCount++;
                        }
                    }else if(customSourceMap.containsKey(feed.getSourceUrl())){
                        if(!manualCustomSourceQueue.contains(feed.getFeedId())){
                            manualCustomSourceQueue.add(feed.getFeedId());
                            jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualCustomSourceQueue, " +
                                    "manualCustomSourceQueue size->"+manualCustomSourceQueue.size());
                            customSourceCount++;
                        }
                    }else{
                        // The plain feed queue keeps whole FeedInfo objects and dedupes by equals,
                        // but popFeedIds later returns only their ids.
                        if(!manualFeedQueue.contains(feed)){
                            manualFeedQueue.add(feed);
                            jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualFeedQueue, " +
                                    "manualFeedQueue size->"+manualFeedQueue.size());
                            manualFeedCount++;
                        }
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.LIVE_CLIPPING.v()){
                    // The null check comes first because unboxing a null content flag would throw;
                    // live clippings without the YES flag are silently left out.
                    if(feed.getContentFlag() != null && feed.getContentFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v()){
                        if(!customLiveClippingQueue.contains(feed)){
                            customLiveClippingQueue.add(feed);
                            jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to customLiveClippingQueue");
                            liveClippingCount++;
                        }
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.CLIPPING_M.v() ||
                        feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.CLIPPING_C.v()){
                    // Both clipping source types share this queue and this duplicate check.
                    if(!clippingQueue.contains(feed)){
                        clippingQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to clippingQueue");
                        clippingCount++;
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.TWITTER_ID.v()){
                    if(!manualTwitterQueue.contains(feed)){
                        manualTwitterQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualTwitterQueue");
                        twitterCount++;
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.APFeed_ID.v()){
                    if(!manualAPFeedQueue.contains(feed)){
                        manualAPFeedQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualAPFeedQueue, " +
                                "manualAPFeedQueue size->"+manualAPFeedQueue.size());
                        apFeedCount++;
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.USAToday_ID.v()){
                    if(!manualUSATodayFeedQueue.contains(feed)){
                        manualUSATodayFeedQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualUSATodayFeedQueue, " +
                                "manualUSATodayFeedQueue size->"+manualUSATodayFeedQueue.size());
                        usaTodayFeedCount++;
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.RSS_ID.v()){
                    // RSS feeds are queued by id only, so two FeedInfo objects with the same id
                    // count as one.
                    if(!manualRSSFeedQueue.contains(feed.getFeedId())){
                        manualRSSFeedQueue.add(feed.getFeedId());
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualRSSFeedQueue, " +
                                "manualRSSFeedQueue size->"+manualRSSFeedQueue.size());
                        rssFeedCount++;
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.RBMA.v()){
                    if(!manualRBMAFeedQueue.contains(feed)){
                        manualRBMAFeedQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualRBMAFeedQueue, " +
                                "manualRBMAFeedQueue size->"+manualRBMAFeedQueue.size());
                        rbmaFeedCount++;
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.FEEDSSERVICE_ID.v()){
                    // Queued by id, like RSS, so a repeat id is skipped without touching the
                    // queued value.
                    if(!manualFeedsserviceFeedQueue.contains(feed.getFeedId())){
                        manualFeedsserviceFeedQueue.add(feed.getFeedId());
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualFeedsserviceFeedQueue, " +
                                "manualFeedsserviceFeedQueue size->"+manualFeedsserviceFeedQueue.size());
                        feedsserviceFeedCount++;
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.FTP.v()){
                    // A null result means no queued entry had this feed id, so the new feed is
                    // appended; otherwise the helper has already widened the queued entry's
                    // window.
                    if(null == checkIfFtpFeedExists(manualFtpFeedQueue, feed)){
                        manualFtpFeedQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualFtpFeedQueue, " +
                                "manualFtpFeedQueue size->"+manualFtpFeedQueue.size());
                        ftpFeedCount++;
                    }else{
                        // A merge does not increment ftpFeedCount, so the count reflects only
                        // newly queued feeds.
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" updated into manualFtpFeedQueue, " +
                        "manualFtpFeedQueue size->"+manualFtpFeedQueue.size());                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.SOURCELINK.v()){
                    if(!manualSourceLinkQueue.contains(feed)){
                        manualSourceLinkQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualSourceLinkQueue, " +
                                "manualSourceLinkQueue size->"+manualSourceLinkQueue.size());
                        sourceLinkCount++;
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.ABC_CONTENT.v()){
                    // ABC content uses the same id-based merge as FTP feeds, with its own queue.
                    if(null == checkIfFtpFeedExists(manualAbcContentQueue, feed)){
                        manualAbcContentQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualAbcContentQueue, " +
                                "manualAbcContentQueue size->"+manualAbcContentQueue.size());
                        abcContentCount++;
                    }else{
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" updated into manualAbcContentQueue, " +
                        "manualAbcContentQueue size->"+manualAbcContentQueue.size());                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.FTPFEED.v()){
                    // Full FTP feeds also merge by id into their own queue rather than being
                    // skipped.
                    if(null == checkIfFtpFeedExists(manualFtpFullFeedQueue, feed)){
                        manualFtpFullFeedQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualFtpFullFeedQueue, " +
                                "manualFtpFullFeedQueue size->"+manualFtpFullFeedQueue.size());
                        ftpFullFeedCount++;
                    }else{
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" updated into manualFtpFullFeedQueue, " +
                                "manualFtpFullFeedQueue size->"+manualFtpFullFeedQueue.size());    
                    }
                }else if(feed.getSourceType().intValue() == CommonConsts.SOURCE_TYPE.BRAFTON.v()){
                    // Brafton feeds dedupe by FeedInfo.equals, like most non-FTP types.
                    if(!manualBraftonFeedQueue.contains(feed)){
                        manualBraftonFeedQueue.add(feed);
                        jobLog.info(":::[addMiscFeeds2Queue]feed->"+feed.getFeedId()+" added to manualBraftonFeedQueue, " +
                                "manualBraftonFeedQueue size->"+manualBraftonFeedQueue.size());
                        braftonFeedCount++;
                    }
                }
            }
            // The summary reports the add counts gathered above; merged or duplicate feeds are not
            // included in these numbers.
            jobLog.info(":::[addFeeds2Queue]feeds:"+manualFeedCount+", liveClipping:"+liveClippingCount+", yahooClipping:"+clippingCount+
                    ", twitter:"+twitterCount+", apFeed:"+apFeedCount + ", ftpFeed:"+ftpFeedCount
                     + ", feed w/ full content:"+ fullContentFeedCount+" were added to queue respectively");            
        }
    }
    
    /*
     * Check whether this new Feed is for an existing feedId.
     * If yes, update the Date. 
     */
    private static FeedInfo checkIfFtpFeedExists(BlockingQueue<FeedInfo> queue, FeedInfo newFeedInfo) {
    	// An empty queue or a feed with no id returns null at once, so the caller appends the feed
    	// without merging.
    	if(!queue.isEmpty() && newFeedInfo.getFeedId()!=null){
    		Iterator<FeedInfo> it = queue.iterator();
    		while(it.hasNext()){
    			FeedInfo feedInfo = it.next();
    			// Comparing longValue() avoids comparing Long objects with ==, which would test
    			// identity rather than value.
    			if(feedInfo.getFeedId().longValue()==newFeedInfo.getFeedId().longValue()){
    				// The queued window only ever widens: queued 100 to 200 plus new 50 to 150
    				// becomes 50 to 200, and a new window inside the old one changes nothing.
    				if(feedInfo.getStartDatetime() > newFeedInfo.getStartDatetime()){
    					feedInfo.setStartDatetime(newFeedInfo.getStartDatetime());
    				}
    				if(feedInfo.getEndDatetime() < newFeedInfo.getEndDatetime()){
    					feedInfo.setEndDatetime(newFeedInfo.getEndDatetime());
    				}
    				jobLog.info(":::[addMiscFeeds2Queue]feed->"+newFeedInfo.getFeedId()
    						+" updated to ABC or manualFtpFeedQueue");
    				// Stops at the first matching id. The queued object is changed in place, so
    				// its position in the queue is kept and the new FeedInfo is discarded.
    				return feedInfo;
    			}
    		}
    	}
    	return null;
	}
    
    /**
     * Drains the source-link queue but returns only feed ids, not the FeedInfo objects.
     */
    public static List<Long> popSourceLinkFeeds() {
        List<Long> ids = new ArrayList<Long>();
        // Reading the size once bounds the loop, so items added during the drain wait for the next
        // call.
        int size = manualSourceLinkQueue.size();
        for(int i =0; i<size;i++){
            try {
                ids.add(manualSourceLinkQueue.take().getFeedId());
            } catch (InterruptedException e) {
                jobLog.error(":::[popItems]msg->"+e.getMessage(), e);
                e.printStackTrace();
                // Restoring the interrupt flag lets the calling thread still see the interrupt
                // after this method returns the partial list.
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popSourceLinkFeeds]feedContentProfileItems.size->"+(ids != null? ids.size(): 0));
        return ids;
    }
    
    /**
     * Returns whole FeedInfo objects, including any start/end window widened by merges while the
     * feed was queued.
     */
    public static List<FeedInfo> popAbcContentFeeds() {
        List<FeedInfo> feeds = new ArrayList<FeedInfo>();
        int size = manualAbcContentQueue.size();
        for(int i =0; i<size;i++){
            try {
                feeds.add(manualAbcContentQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popItems]msg->"+e.getMessage(), e);
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popAbcContentFeeds]feedContentProfileItems.size->"+(feeds != null? feeds.size(): 0));
        return feeds;
    }

    /**
     * Drains the full-FTP queue in arrival order; merged entries carry their widened windows.
     */
    public static List<FeedInfo> popFtpFullFeedFeeds() {
        List<FeedInfo> feeds = new ArrayList<FeedInfo>();
        int size = manualFtpFullFeedQueue.size();
        for(int i =0; i<size;i++){
            try {
                feeds.add(manualFtpFullFeedQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popItems]msg->"+e.getMessage(), e);
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popFtpFullFeedFeeds]feedContentProfileItems.size->"+(feeds != null? feeds.size(): 0));
        return feeds;
    }

    /**
     * Same size-bounded drain for the Brafton queue, returning whole FeedInfo objects.
     */
    public static List<FeedInfo> popBraftonFeedFeeds() {
        List<FeedInfo> feeds = new ArrayList<FeedInfo>();
        int size = manualBraftonFeedQueue.size();
        for(int i =0; i<size;i++){
            try {
                feeds.add(manualBraftonFeedQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popItems]msg->"+e.getMessage(), e);
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popBraftonFeedFeeds]feedContentProfileItems.size->"+(feeds != null? feeds.size(): 0));
        return feeds;
    }

    /**
     * Drains the plain feed queue and keeps only each feed's id; the rest of the FeedInfo is
     * dropped.
     */
    public static List<Long> popFeedIds() {
        List<Long> ids = new ArrayList<Long>();
        int size = manualFeedQueue.size();
        for(int i =0; i<size;i++){
            try {
                ids.add(manualFeedQueue.take().getFeedId());
            } catch (InterruptedException e) {
                jobLog.error(":::[popItems]msg->"+e.getMessage(), e);
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popItems]feedContentProfileItems.size->"+(ids != null? ids.size(): 0));
        return ids;
    }

    
    /**
     * Returns only the ids of the queued live clippings, all of which had the YES content flag
     * when added.
     */
    public static List<Long> popLiveClippings() {
        List<Long> liveClippings = new ArrayList<Long>();
        int size = customLiveClippingQueue.size();
        for(int i =0; i<size;i++){
            try {
                liveClippings.add(customLiveClippingQueue.take().getFeedId());
            } catch (InterruptedException e) {
                jobLog.error(":::[popLiveClippingContentProfileItem]msg->"+e.getMessage(), e);
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popLiveClippingContentProfileItem]liveClippingContentProfileItems->"+(liveClippings != null? liveClippings.size(): 0));
        return liveClippings;
    }

    /**
     * Unlike most pop methods, this one logs an interrupt without printing the stack trace. The
     * interrupt ends the drain and keeps the thread's interrupt status.
     */
    public static List<FeedInfo> popClippingItems() {
        List<FeedInfo> items = new ArrayList<FeedInfo>();
        int size = clippingQueue.size();
        for(int i =0; i<size;i++){
            try {
                items.add(clippingQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popClippingItems]msg->"+e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popClippingItems]Clipping Items->"+(items != null? items.size(): 0));
        return items;
    }
    
    /**
     * Returns the full FeedInfo objects for the Twitter queue, stopping early on interrupt with
     * the flag restored.
     */
    public static List<FeedInfo> popTwitter() {
        List<FeedInfo> twitters = new ArrayList<FeedInfo>();
        int size = manualTwitterQueue.size();
        for(int i =0; i<size;i++){
            try {
                twitters.add(manualTwitterQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popTwitter]msg->"+e.getMessage(), e);
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popTwitter]TwitterIds->"+(twitters != null? twitters.size(): 0));
        return twitters;
    }
    
    /**
     * This catch logs the error without printing a stack trace, then restores the interrupt flag
     * and returns what was taken so far.
     */
    public static List<FeedInfo> popAPFeeds() {
        List<FeedInfo> items = new ArrayList<FeedInfo>();
        int size = manualAPFeedQueue.size();
        for(int i =0; i<size;i++){
            try {
                items.add(manualAPFeedQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popAPFeeds]msg->"+e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popAPFeeds]apFeeds ->"+(items != null? items.size(): 0));
        return items;
    }
    
    
    /**
     * Same drain as popAPFeeds, applied to the USA Today queue.
     */
    public static List<FeedInfo> popUSATodayFeeds() {
        List<FeedInfo> items = new ArrayList<FeedInfo>();
        int size = manualUSATodayFeedQueue.size();
        for(int i =0; i<size;i++){
            try {
                items.add(manualUSATodayFeedQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popUSATodayFeeds]msg->"+e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popUSATodayFeeds]USATodayFeeds ->"+(items != null? items.size(): 0));
        return items;
    }
    /**
     * The queue already holds ids, so items are returned as taken with no conversion.
     */
    public static List<Long> popRSSFeedFeeds() {
        List<Long> items = new ArrayList<Long>();
        int size = manualRSSFeedQueue.size();
        for(int i =0; i<size;i++){
            try {
                items.add(manualRSSFeedQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popRSSFeeds]msg->"+e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popRSSFeeds]RSSFeedFeeds ->"+(items != null? items.size(): 0));
        return items;
    }
    /**
     * Drains the RBMA queue into a list of whole FeedInfo objects.
     */
    public static List<FeedInfo> popRBMAFeedFeeds() {
        List<FeedInfo> items = new ArrayList<FeedInfo>();
        int size = manualRBMAFeedQueue.size();
        for(int i =0; i<size;i++){
            try {
                items.add(manualRBMAFeedQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popRBMAFeeds]msg->"+e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popRBMAFeeds]RBMAFeedFeeds ->"+(items != null? items.size(): 0));
        return items;
    }
    /**
     * Returns the queued feed ids for the feeds-service queue in arrival order.
     */
    public static List<Long> popFeedsserviceFeeds() {
        List<Long> items = new ArrayList<Long>();
        int size = manualFeedsserviceFeedQueue.size();
        for(int i =0; i<size;i++){
            try {
                items.add(manualFeedsserviceFeedQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popFeedsserviceFeeds]msg->"+e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popFeedsserviceFeeds]FeedsserviceFeeds ->"+(items != null? items.size(): 0));
        return items;
    }
    /**
     * Returns the ids that addMiscFeeds2Queue sent here after URLAnalysis marked their URL as
     * full-content.
     */
    public static List<Long> popFeedsWithFullContent() {
        List<Long> items = new ArrayList<Long>();
        int size = manualFeedWithFullContentQueue.size();
        for(int i =0; i<size;i++){
            try {
                items.add(manualFeedWithFullContentQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popFeedsWithFullContent]msg->"+e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popFeedsWithFullContent]FeedsWithFullContent ->"+(items != null? items.size(): 0));
        return items;
    }
    /**
     * Drains the custom-source queue into a list of feed ids, skipping a taken id if a copy of it
     * is still waiting in the queue.
     */
    public static List<Long> popCustomSourceFeed() {
        List<Long> items = new ArrayList<Long>();
        int size = manualCustomSourceQueue.size();
        for(int i =0; i<size;i++){
            try {
                Long feedInfoId = manualCustomSourceQueue.take();
                // When a copy of this id is still queued, the copy is the one returned instead: by
                // this pass if it lies within the size read at the start, otherwise by the next
                // call.
                if(!manualCustomSourceQueue.contains(feedInfoId)){
                    items.add(feedInfoId);
                }
            } catch (InterruptedException e) {
                jobLog.error(":::[popCustomSourceFeed]msg->"+e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popCustomSourceFeed]manualCustomSourceQueue ->"+(items != null? items.size(): 0));
        return items;
    }
    
    /**
     * Returns the FTP feeds with any start/end windows widened by checkIfFtpFeedExists while they
     * were queued.
     */
    public static List<FeedInfo> popFtpFeeds() {
        List<FeedInfo> items = new ArrayList<FeedInfo>();
        int size = manualFtpFeedQueue.size();
        for(int i =0; i<size;i++){
            try {
                items.add(manualFtpFeedQueue.take());
            } catch (InterruptedException e) {
                jobLog.error(":::[popFtpFeeds]msg->"+e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        jobLog.info(":::[popFtpFeeds]ftpFeeds ->"+(items != null? items.size(): 0));
        return items;
    }
}
