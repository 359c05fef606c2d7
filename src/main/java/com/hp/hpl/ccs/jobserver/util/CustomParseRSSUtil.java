/*
 * Fetches an RSS feed, parses it as XML with jsoup, and turns each item whose linked page can be
 * extracted into a FeedItem. The extractor for the linked page is chosen by customSourceType. The
 * PageSemantics it returns is serialised to XML, then mined for article nodes, character and word
 * counts, and image metadata. The FeedInfo argument is shared state: every item points to it, its
 * review flag sets the item's review flag, and its last-article-update time is raised to the
 * newest publish time seen.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.util.jsoup.HtmlToPageSemantics;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.util.UdrUtil;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class CustomParseRSSUtil  
{ 
	/**
	 * Serialised image attributes that begin with this legacy prefix are rewritten to the plain
	 * src=" form. The rewrite uses replaceAll, which is safe here because the prefix holds no
	 * regex metacharacters.
	 */
	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
    public static final String PS_IMAGE_START = "src=\"";
	private static Log log = LogFactory.getLog(CustomParseRSSUtil.class);
	
	/**
	 * Accepted customSourceType values; any other value selects no extractor, so that item yields
	 * no FeedItem.
	 */
	public static final int  CUSTOM_SOURCE_TYPE_NBC_TOPSTORY = 1;
	public static final int  CUSTOM_SOURCE_TYPE_NBC_TODAY = 2;
	
	public static final SimpleDateFormat GMT_DATEFORMAT = new SimpleDateFormat("MMM dd, yyyy, H:m a zzz",Locale.ENGLISH);
	
	
	/**
	 * Runs both source types against fixed feed URLs and discards the results.
	 */
	public static void main(String[] args) 
	{
		
		parseNBCRss("http://data.nbcnews.com/drone/api/query/HP/today/1.0/todaytopstories", new FeedInfo(), 2);
		parseNBCRss("http://data.nbcnews.com/drone/api/query/HP/nbcnews/1.0/topstories", new FeedInfo(), 1);
		 
	}
	
	public static List<FeedItem> parseNBCRss(String rssUrl, FeedInfo feedInfo, int customSourceType)
	{
		List<FeedItem> results = new ArrayList<FeedItem>(); 
		// Whatever the loader returns is encoded as UTF-8; a null return throws
		// NullPointerException, because only encoding and I/O exceptions are caught below.
		String xmlContent = UdrUtil.loadStringFromUrl(rssUrl);
		// Taken once, so all items in a run share the same create and check times, and it replaces
		// missing publish dates.
		Timestamp now = DateHelper.now();
		//parse xml
		Document doc = null;
		// A parse failure is only printed and leaves doc null, which makes the method return an
		// empty list.
		try {
			InputStream inputStream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
			doc = Jsoup.parse(inputStream,"utf-8","",Parser.xmlParser());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(doc != null)
		{ 
			for(Element itemElement : doc.select("item"))
			{
				String pubDate="";
				Timestamp pubDateStamp = null;
				if(itemElement.getElementsByTag("pubDate") != null)
				{
					// text() joins the text of every matching pubDate element. A date that does
					// not fit the pattern leaves pubDateStamp null, and now is used later.
					pubDate = itemElement.getElementsByTag("pubDate").text();
					try{
						pubDateStamp= DateHelper.toTimestamp(pubDate, "EEE, d MMM yyyy HH:mm:ss zzz");
					}catch(java.lang.IllegalArgumentException e){
						
					}
				}
					
				String feedItemUrl = "";
				String imageSrc = "";
				String imageWidth = "";
				String imageHeight = "";
				String imageCaption = "";
				String imageCredit = "";
				ImageInfo imageInfo=null;
				
				
				if(itemElement.getElementsByTag("link") != null){
					feedItemUrl = itemElement.getElementsByTag("link").text();
				}
				
				// The image block runs only when isNeedImage is true; otherwise the extractor
				// receives a null imageInfo.
				boolean isNeedImage=false; 
				if(itemElement.getElementsByTag("media:content") != null  && isNeedImage){
					imageInfo = new ImageInfo();
					Element imageContentElelment = itemElement.getElementsByTag("media:content").get(0);
					imageSrc = imageContentElelment.attr("url");
					imageInfo.setSrc(imageSrc);
					
					imageWidth = imageContentElelment.attr("width");
					
					// Width and height share one try, so a non-numeric width skips reading the
					// height as well.
					try{
						if (!StringHelper.isEmpty(imageWidth))
							imageInfo.setWidth(Integer.parseInt(imageWidth));
					
						imageHeight = imageContentElelment.attr("height");
						if (!StringHelper.isEmpty(imageHeight))
							imageInfo.setHeight(Integer.parseInt(imageHeight));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if(imageContentElelment.getElementsByTag("media:credit") != null){
						imageInfo.setCredit( imageContentElelment.getElementsByTag("media:credit").get(0).text());
					}
					
					if(imageContentElelment.getElementsByTag("media:text") != null){
						imageInfo.setCaption( imageContentElelment.getElementsByTag("media:text").get(0).text());
					}
				}
							
				// Items without a link are skipped entirely.
				if(!StringHelper.isEmpty(feedItemUrl))
				{ 
					PageSemantics ps  = null;
					switch(customSourceType){
					case CUSTOM_SOURCE_TYPE_NBC_TOPSTORY:
						ps = HtmlToPageSemantics.extractNbcTopStoryContent(feedItemUrl, imageInfo);
						break;
					case CUSTOM_SOURCE_TYPE_NBC_TODAY:
						ps = HtmlToPageSemantics.extractNbcTodayContent(feedItemUrl, imageInfo);
						break;
					}
					
					if(ps != null )
					{
						FeedItem fItem = new FeedItem();
						fItem = new FeedItem();
						fItem.setPublishDatetime(pubDateStamp);
						fItem.setFeedInfo(feedInfo);
						fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
						fItem.setFeedItemType(CommonConsts.SOURCE_TYPE.RSS_ID.v());
						fItem.setFeedItemUrl(feedItemUrl);
						fItem.setFeedItemUrlHash(fItem.makeURLHash());
						fItem.setFeedItemHash(fItem.makeItemHash());
						fItem.setCreateDatetime(now);
						fItem.setLastUpdateDatetime(now);
						fItem.setLastCheckDatetime(now);
						// A feed that needs review gives NON_REVIEWED, any other gives
						// AUTO_REVIEWED. getNeedReviewFlag() must be non-null, or intValue()
						// throws.
						fItem.setReviewFlag(feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() ? CommonConsts.REVIEW_FLAG.NON_REVIEWED.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
						
						// This single string feeds the article nodes, the stored data and the
						// counts below.
						String psStr = ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START);
						
						// If psStr cannot be parsed, the item is still kept, but without nodes or
						// data, so its data length becomes 0.
						try{
							ArticleNode articleNode = PagesemanticsUtil.getArticleNodeFromString(psStr);
							fItem.setNodeFlag(articleNode.getNodeFlag());
							fItem.setTextNode(articleNode.getTextNode());
							fItem.setPageNo(1);
							// The title node replaces the headline only when it is blank or "N/A";
							// if it is still blank afterwards it becomes "N/A" below.
							if(StringHelper.isEmpty(fItem.getFeedItemHeadline()) || fItem.getFeedItemHeadline().equals("N/A"))
								fItem.setFeedItemHeadline(articleNode.getTitleNode());
							fItem.setImageNode(articleNode.getImageNode());
							fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));
						}catch (DocumentException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						if(StringHelper.isEmpty(fItem.getFeedItemHeadline() )  )
							fItem.setFeedItemHeadline("N/A");
						
						PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);
		         		
		         		fItem.setCharCount( psInfo.getTotalCharCount());
		         		fItem.setWordCount( psInfo.getTotalWordCount());
		         		try {
		         			// EXCLUDE IMAGE DATA
		         			fItem.setImageNodeData(JsonHelper.toJsonString(psInfo.getImageList(),ImageInfo.class,new String[]{"data","imageType"}).getBytes(ConfigProperties.charset));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
		         		
		         		fItem.setFeedItemDataLength( fItem.getFeedItemData() != null ? (long) fItem.getFeedItemData().length : 0L);
						if(fItem.getPublishDatetime() == null)
							fItem.setPublishDatetime(now); 
						
						// The FeedInfo time is epoch milliseconds and only ever rises. Example:
						// stored 1000 and item 2000 gives 2000; a later item at 500 leaves it at
						// 2000.
						if(feedInfo.getLastArticleUpdateDatetime() != null)
						{
							if(feedInfo.getLastArticleUpdateDatetime() < fItem.getPublishDatetime().getTime())
								feedInfo.setLastArticleUpdateDatetime(fItem.getPublishDatetime().getTime());
						}
						else
							feedInfo.setLastArticleUpdateDatetime(fItem.getPublishDatetime().getTime());
						
						
						fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
						fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
						// Overwrites the shared now with a fresh timestamp, so the last-update
						// time can be later than the create time.
						fItem.setLastUpdateDatetime(DateHelper.now());
						results.add(fItem);
					}
				}
			}
		}
				
		return results;
	}
}
