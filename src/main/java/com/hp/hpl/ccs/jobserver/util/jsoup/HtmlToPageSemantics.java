/*
 * Scrapes a news article page with jsoup and rebuilds it as a PageSemantics reading path of title,
 * author, date, paragraph and illustration chunks. Each public extractor fetches one URL and picks
 * a main-article element. It then walks a CSS-selected list of that element's descendants in
 * document order, adding a chunk for each paragraph it keeps and for each image that is at least
 * 40 pixels each way and has an acceptable caption. Image sizes come from width and height
 * attributes or, failing that, from getImageReader, which opens the image over the network.
 * isAuthorStr decides whether a line reads as a byline, and isFilterOutImageCaption drops images
 * whose caption contains a listed word; the date formats and that word list are static state
 * shared by every call.
 */
package com.hp.hpl.ccs.jobserver.util.jsoup;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.hp.hpl.pvplatform.pagesem.Chunk;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.hp.hpl.pvplatform.pagesem.TextChunk;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every method is static, and the date formats declared below are shared by all of them.
 */
public class HtmlToPageSemantics {

	/**
	 * Output format for every date chunk; extractNbcExternalContent also uses it as its second
	 * parse attempt.
	 */
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Input format for datetime attributes. DateFormat.parse stops after the seconds field, so
	 * text such as "2014-08-24T15:16:00-04:00" still parses, with the trailing zone ignored and
	 * the default time zone applied.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Parses visible times in extractNbcTodayContent after " ET" has been rewritten to " EST" so
	 * that the zzz field recognises the zone; the period after the month abbreviation is matched
	 * as a literal.
	 */
	public static final SimpleDateFormat sdf_NBC_TODAY_FORMAT = new SimpleDateFormat("MMM. dd, yyyy 'at' H:m a zzz", Locale.ENGLISH);
	public static Log log = LogFactory.getLog(HtmlToPageSemantics.class);
	/**
	 * Third and last parse attempt for external article dates, used only after sdf and
	 * publish_date_sdf have both failed.
	 */
	public static final SimpleDateFormat EDT_FORMAT = new SimpleDateFormat("MMM dd, yyyy, H:m a zzz", Locale.ENGLISH);
	/**
	 * Images narrower or shorter than this many pixels are never added as body illustrations; both
	 * sides must reach the value.
	 */
	public static final int MIN_IMAGE_DIMENSION = 40;
	public static final boolean isDebug = false;
	public static Map<String, String> IMAGE_CAPTION_FILTER_MAP = new HashMap<String, String>();
	/**
	 * Words checked by isFilterOutImageCaption, compared case-insensitively as whole
	 * space-delimited words.
	 */
	public static String [] IMAGE_CAPTION_FILTER_STR = {"Getty", "AP"};

	/**
	 * Extract the content from nbc top story website 
	 */
	public static PageSemantics extractNbcTopStoryContent(String url, ImageInfo imageInfo) {
		// Records image URLs already added so the same picture is not illustrated twice; keys and
		// values are the same URL. The method returns null when no article element is found, and
		// the result of extractNbcExternalContent when the headline only redirects elsewhere.
		// Otherwise it returns ps, which is empty if the fetch failed.
		Map<String, String> imageMap = new HashMap<String, String>();
		log.info("extractNbcTopStoryContent->" + url);
		
		// newBackbone gives the reading path that every chunk below is appended to, so chunk order
		// is the order of the add calls.
		PageSemantics ps = new PageSemantics();
		ReadingPath readingPath = ps.newBackbone();
		Document doc = null;
		
		try {
			// Every fetch in this class sends the same no-cache headers and desktop browser
			// User-Agent, with a 50-second timeout. On IOException doc stays null, and the method
			// returns an empty PageSemantics rather than null.
			doc = Jsoup.connect(url)
					   .header("Cache-Control", "no-cache")				  
					   .header("Pragma", "no-cache")
					   .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:2.0b9pre) Gecko/20101228 Firefox/4.0b9pre")
					   .timeout(50000).get();	
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(doc != null){
			// Takes the first element that matches either .article or an article tag, in document
			// order; everything below is searched only inside it.
			Element mainArticle = doc.select(".article,article").first();			
			if(mainArticle == null){		
				log.info("cannot parse this URL->" + url);
				return null;
			}
			// If neither headline class matches, no title chunk is added, and the page is then
			// checked for a redirect headline.
			Element titleElement = mainArticle.select("h1.stack-heading, h1.headline").first();
			if(titleElement != null){				
				String title = titleElement.text().trim();
				Chunk chunk = readingPath.addTitle();
				chunk.addText(title);
			}else{
				// A headline of this class wraps a link to another site. When that link exists,
				// the whole result comes from the linked page instead of this one.
				titleElement = mainArticle.select("h1.stack-heading-externallink").first();
				if(titleElement != null){
					Element externalLink = titleElement.select("a.stack-external-redirect").first();
					if(externalLink != null){					
						String linkText = externalLink.attr("href");
						log.info("the original url->" + url +", forward to an external url(" + linkText +")."); 
						return extractNbcExternalContent(linkText);
					}
				}
			}
			
			Element authorElement = null;
			// First pass: take the first h5 or h6 whose text is not the "IN-DEPTH" label and is
			// still non-empty once dashes are removed; for example "— Staff Writer" becomes "Staff
			// Writer".
			Elements authorElements = mainArticle.select("h5, h6");
			String author = "";
			boolean isFoundAuthor = false; 
			if(authorElements != null){
				for (int i = 0; i < authorElements.size(); i++) {
					authorElement = authorElements.get(i);
					author = authorElement.text().trim();
					if(!author.equalsIgnoreCase("IN-DEPTH")){						
						author = author.replace("-", "").replace("—", "").trim();	
						if(!StringHelper.isEmpty(author)){
							isFoundAuthor = true;
							break;
						}
					}
				}
			}	
			// Fallback passes, tried in order: a schema name inside the byline block, then a
			// spread byline element, then the trailing paragraphs.
			if(!isFoundAuthor){
				authorElement = mainArticle.select(".address").select(".stack-byline").select("span[itemprop=name]").first();
				if( authorElement == null){
					authorElement = mainArticle.select(".stack-byline-spread,.stack-byline-spread-l").first();
				}
				if( authorElement == null){					
					// look for a byline among the last few paragraphs
					authorElements = mainArticle.select("p:not([class*=-bio-])");
					if(authorElements != null){
						// Scans at most the last five non-bio paragraphs, from the end backwards;
						// with 12 paragraphs, i runs from 11 down to 7. The first paragraph that
						// isAuthorStr accepts wins.
						for (int i = authorElements.size() -1; i >= 0 && i >= authorElements.size() - 5 ; i--) {
							authorElement = authorElements.get(i);
							author = authorElement.text().trim();
							author = author.replace("-", "").replace("—", "").trim();	
							if(!StringHelper.isEmpty(author) && isAuthorStr(author)){
								isFoundAuthor = true;
								break;
							}
						}
					}	
					// No candidate survived, so both are cleared; otherwise the block below would
					// read author from the last paragraph tried.
					if(!isFoundAuthor){
						author = "";
						authorElement = null;
					}
					
				}
				// Re-reads the element's text with dashes stripped; for the backward scan this
				// gives the same string that was already found.
				if(authorElement != null){					
					author = authorElement.text().trim();
					author = author.replace("-", "").replace("—", "").trim();
				}
			}
			
			// Whichever pass produced the author, the text must still look like a byline.
			// Otherwise author is reset to "", so the paragraph filter below does not compare
			// against rejected text.
			if(!StringHelper.isEmpty(author) && isAuthorStr(author)){
				TextChunk bylineText = readingPath.addAuthor();
				bylineText.addText(author);
			}else{
				author = "";
			}
			
			// Only the datetime attribute of the first time element is used; its visible text is
			// ignored.
			Element timeElement = mainArticle.select("time").first();
			if(timeElement != null){
				String timeStr = timeElement.attr("datetime").trim();	
				if(!StringHelper.isEmpty(timeStr)){
					// The date chunk is created before parsing, so a ParseException leaves it in
					// the path with no text.
					TextChunk dateText = readingPath.addDate();
					try {
						// Example: "2014-08-24T15:16:00" is written out as "2014-08-24 15:16:00".
						dateText.addText(publish_date_sdf.format(sdf.parse(timeStr)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			
			// A lead image supplied by the caller is copied to the cloud image folder and placed
			// before the body. It is added with an empty caption and the size given in imageInfo,
			// so it skips the caption and minimum-size checks that body images must pass.
			if(imageInfo != null){
				String imageCaption = "";
				// Local working folder under the configured image base directory, handed to the
				// upload helper.
				String tmpImageFolder = FileHelper.combinePath(ConfigProperties.imagesBasedir, ResourceHelper.getImageSubDir("RSSImg"));
				String imageCloudUrl =	CloudUtil.uploadOtherSiteResourceToCloudImageFolder(imageInfo.getSrc(), tmpImageFolder, null);
				
				if(!StringHelper.isEmpty(imageCloudUrl)){
					// The second argument joins the URL and the caption with a full-width yen
					// sign; with an empty caption it is the URL followed by the separator alone.
					readingPath.addIllustration(imageCloudUrl, imageCloudUrl + "￥" + imageCaption, imageInfo.getWidth(), imageInfo.getHeight());
				}
			}
			
			// Body candidates in document order: non-bio paragraphs and images, thumbnail URL
			// metadata and video summaries. The order matters because an image's caption is taken
			// from the element that comes right after it.
			Elements contentElements = mainArticle.select("p:not([class*=-bio-]),img:not([class*=-bio-]),[itemprop=thumbnailUrl],.stack-video-summary");
			if(contentElements != null){
				for (int i = 0; i < contentElements.size(); i++) {				
					Element content = contentElements.get(i);
					// Paragraphs and video summaries share this text path. Besides the cases named
					// below, text directly after an h5, or two siblings after an h2 mentioning
					// "IN-DEPTH", is dropped.
					if(content.tagName().equalsIgnoreCase("p") || content.hasClass("stack-video-summary")){
						// skip empty lines, follow links, video overlays and the byline
						if(StringHelper.isEmpty(content.text().trim()) || content.text().trim().startsWith("follow @") || content.text().trim().startsWith("follow@")
								 ||(content.parent() != null && content.parent().hasClass("stack-video-nojs-overlay") )
								 || author.equalsIgnoreCase(content.text().replace("-", "").replace("—", "").trim()) 
								 || (content.previousElementSibling() != null && content.previousElementSibling().tagName().equalsIgnoreCase("h5")
								 ) || (content.previousElementSibling() != null && content.previousElementSibling().previousElementSibling() != null && content.previousElementSibling().previousElementSibling().tagName().equalsIgnoreCase("h2") && content.previousElementSibling().previousElementSibling().text().contains("IN-DEPTH") )
								){							
							
						}else{
							TextChunk textChunk = readingPath.addPara();
							textChunk.addText(content.text().trim());
						}
					}else if(content.tagName().equalsIgnoreCase("img") || content.attr("itemprop").contains("thumbnailUrl")){
						
						String imageCaption = "";
						String imageCloudUrl = "";
						// img elements resolve src against the page's base URL, while thumbnail
						// metadata carries its URL in the content attribute.
						if(content.tagName().equalsIgnoreCase("img")){							
							// Images inside the no-script video overlay are skipped before any
							// network access.
							if(content.parent().hasClass("stack-video-nojs-overlay")){
								continue;
							}
							imageCloudUrl = content.absUrl("src");							
						}else if(content.attr("itemprop").contains("thumbnailUrl")){
							imageCloudUrl = content.attr("content");
						}
						// URLs that were already illustrated are skipped, so a picture repeated in
						// the body is added only once.
						if(!StringHelper.isEmpty(imageCloudUrl) && !imageMap.containsKey(imageCloudUrl)){
							
							int imageWidth = 0;
							int imageHeight = 0;
							// Sizes from the markup are used only when both attributes parse as
							// integers. A value such as "100%" throws, the exception is swallowed,
							// and the image is measured instead.
							if(!StringHelper.isEmpty(content.attr("width")) && !StringHelper.isEmpty(content.attr("height")) ){
								try{
									imageWidth = Integer.parseInt(content.attr("width"));
									imageHeight = Integer.parseInt(content.attr("height"));
								}catch(Exception e){
								}
							}
							// If either side is still zero, the markup gave no usable size, so the
							// image header is fetched through getImageReader. A null reader leaves
							// both sides at zero, and the size check below then drops the image.
							if(imageWidth == 0 || imageHeight == 0){									
								ImageReader reader = getImageReader(imageCloudUrl);
								if(reader != null){
									try {
										imageWidth = reader.getWidth(0);
										imageHeight = reader.getHeight(0);									
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							
							// Example: a 600x30 image fails because 30 < 40, so it is not added
							// and does not take the caption that follows it.
							if(imageWidth >= MIN_IMAGE_DIMENSION && imageHeight >= MIN_IMAGE_DIMENSION){
								
								// When the very next selected element is a photo-caption
								// paragraph, its text becomes the caption, and i is advanced so
								// that paragraph is not also added as body text.
								if(i + 1 < contentElements.size() 
										&& contentElements.get(i + 1).tagName().equalsIgnoreCase("p")
											&& contentElements.get(i + 1).hasClass("photo-caption-text") ){
									imageCaption = contentElements.get(i + 1).text().trim();
									i++;
								}
								// An image is added only with a non-empty caption that passes
								// isFilterOutImageCaption. Only added images enter imageMap, so a
								// rejected URL is evaluated again if it appears later in the list.
								if(!StringHelper.isEmpty(imageCaption) && !isFilterOutImageCaption(imageCaption)){
									readingPath.addIllustration(imageCloudUrl, imageCloudUrl + "￥" + imageCaption, imageWidth, imageHeight);
									imageMap.put(imageCloudUrl, imageCloudUrl);
								}else{
									log.info("because imageCaption(" + imageCaption +") not valid, the image is not added into the pageSemantics->" +imageCloudUrl);
								}
							}
						}
						
					}else if(content.tagName().equalsIgnoreCase("iframe")){
						String iframeSrc = content.absUrl("src");
						if(iframeSrc != null){
							try {
								Document iframeContentDoc = Jsoup.connect(iframeSrc).header("Cache-Control", "no-cache")				  
											   .header("Pragma", "no-cache")
											   .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:2.0b9pre) Gecko/20101228 Firefox/4.0b9pre")
											   .timeout(50000).get();	
								iframeContentDoc.select("#TPVideoPlayerRestState img").first();
								iframeContentDoc.select("#TPVideoPlayerTitle").first();
								
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						
					}else{
						TextChunk textChunk = readingPath.addPara();
						textChunk.addText(content.text().trim());
					}
				}
			}
		}
		
		return ps;
	}
	
	

	/**
	 * Handles pages reached through a redirect headline, following the same fetch, title, author,
	 * date, paragraph and image steps as extractNbcTopStoryContent. Its selectors cover several
	 * site layouts, it tries three date formats and more caption layouts, and it does not track
	 * repeated image URLs. Returns null when no article container matches, and an empty
	 * PageSemantics when the fetch fails.
	 */
	private static PageSemantics extractNbcExternalContent(String url) {
		log.info("extractNbcExternalContent->" + url);
		PageSemantics ps = new PageSemantics();
		ReadingPath readingPath = ps.newBackbone();
		Document doc = null;
		
		try {
			doc = Jsoup.connect(url).header("Cache-Control", "no-cache")				  
					   .header("Pragma", "no-cache")
					   .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:2.0b9pre) Gecko/20101228 Firefox/4.0b9pre")
					   .timeout(50000).get();	
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(doc != null){
			
			// The candidates form one selector group, so the match that comes first in the
			// document wins, not the first selector listed.
			Element mainArticle = doc.select(".article,article,section[id=main-content],section[id=content]").first();
			if(mainArticle == null){		
				System.err.println("cannot parse this URL->" + url);
				return null;
			}
			Element titleElement = mainArticle.select("h1.entry_title, h1.headline, h1.entry-title, .article-title, .pane-node-title").first();
			if(titleElement != null){				
				String title = titleElement.text().trim();
				Chunk chunk = readingPath.addTitle();
				chunk.addText(title);				
			}
			// Only the first matching byline element is read, and no isAuthorStr check is applied
			// here.
			Element authorElement = mainArticle.select("p.image_item_author,.byline, p.author").first();
			String author = "";
			if(authorElement != null){
				author = authorElement.text().trim();
				// Removes dashes and every "by" or "By" substring before trimming.
				author = author.replace("-", "").replace("—", "").replace("by", "").replace("By", "").trim();
			}
			if(!StringHelper.isEmpty(author)){
				TextChunk bylineText = readingPath.addAuthor();
				bylineText.addText(author);
			}
			
			// The first matching element supplies the date: its datetime attribute takes priority,
			// then a content attribute, and otherwise its visible text is used.
			Element timeElement = mainArticle.select("p.image_item_date, p.date, .publish-date, .date-display-single").first();
			if(timeElement != null){
				String timeStr = timeElement.text().trim();	
				if(timeElement.hasAttr("datetime")){
					timeStr = timeElement.attr("datetime").trim();
				}else if(timeElement.hasAttr("content")){
					timeStr = timeElement.attr("content").trim();
				}
				
				if(!StringHelper.isEmpty(timeStr)){
					// Added before any parse attempt, so when all three formats fail the date
					// chunk remains empty.
					TextChunk dateText = readingPath.addDate();
				//MMM dd, yyyy, H:m a zzz
				//Aug. 24, 2014, 3:16 PM EDT
					Date publishDatetime = null;
					// Formats are tried in order, and the first success wins; each failure only
					// prints a stack trace.
					try {								
						publishDatetime = sdf.parse(timeStr);
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
						if(publishDatetime == null){
							try {
								publishDatetime = publish_date_sdf.parse(timeStr);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						}
						if(publishDatetime == null){
							try {
								publishDatetime = EDT_FORMAT.parse(timeStr);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						if(publishDatetime != null){
							dateText.addText(publish_date_sdf.format(publishDatetime));
						}
					  }
			}
			// One grouped selector spans several page layouts. jsoup returns each matching element
			// once, in document order, even when it matches more than one part of the group.
			Elements contentElements = mainArticle.select(".article_contents img,.article_contents p, .articleText p, img:not([class*=share]),.row h2, .row li, .row p,li h3, .article-body h2, .article-body p, .pane-content .field-items p, .pane-content .field-items img");
			if(contentElements != null){
				for (int i = 0; i < contentElements.size(); i++) {				 						
					Element content = contentElements.get(i);
					// Headings and list items are kept as ordinary paragraphs, under the same skip
					// rules.
					if(content.tagName().equalsIgnoreCase("p") || content.tagName().equalsIgnoreCase("h2") || content.tagName().equalsIgnoreCase("li") || content.tagName().equalsIgnoreCase("h3")){
						
							// Skipped: text that is blank or only non-breaking spaces, follow
							// lines in any letter case, comment-widget entries, elements with the
							// class date or author, items in a small-8 parent, and a credit line
							// one or two siblings after an image.
							if(StringHelper.isEmpty(content.text().trim()) || StringHelper.isEmpty(content.text().replace("\u00a0", "").trim())
								|| content.text().toLowerCase().trim().startsWith("follow @") || content.text().toLowerCase().trim().startsWith("follow@")
								|| content.text().startsWith("Follow ")								
								|| (content.parent() != null && content.parent().hasClass("fyre-box-list"))
								|| (content.parent() != null && content.parent().hasClass("fyre-comment"))
								|| content.hasClass("date") || content.hasClass("author")
								|| (content.parent() != null &&  content.parent().hasClass("small-8")) 
								|| (content.hasClass("credit") && ((content.previousElementSibling() != null && content.previousElementSibling().tagName().equalsIgnoreCase("img")) 
																		|| (content.previousElementSibling() != null && content.previousElementSibling().previousElementSibling() != null && content.previousElementSibling().previousElementSibling().tagName().equalsIgnoreCase("img"))) )
								){							
								
							}else{
								TextChunk textChunk = readingPath.addPara();
								textChunk.addText(content.text().trim());
							}
						
					}else if(content.tagName().equalsIgnoreCase("img") && !content.hasClass("aligncenter") && !content.hasClass("attachment-recode-event-landscape") && !(content.attr("src") != null && content.attr("src").contains("code-mobile-")) && !(content.attr("src") != null && content.attr("class").contains("avatar") ) && !(content.parents() != null && content.parents().attr("class") != null && content.parents().attr("class").contains("author")) ){
							
						String imageCaption = "";
						String imageCloudUrl = "";
						if(content.tagName().equalsIgnoreCase("img")){							
							imageCloudUrl = content.absUrl("src");														
						}
						if(!StringHelper.isEmpty(imageCloudUrl) ){
							
							int imageWidth = 0;
							int imageHeight = 0;
							if(!StringHelper.isEmpty(content.attr("width")) && !StringHelper.isEmpty(content.attr("height")) ){
								try{
									imageWidth = Integer.parseInt(content.attr("width"));
									imageHeight = Integer.parseInt(content.attr("height"));
								}catch(Exception e){
								}
							}
							// Missing or unparsable sizes in the markup fall back to reading the
							// image header; if that fails, the URL is logged and both sizes stay
							// at zero.
							if(imageWidth == 0 || imageHeight == 0){									
								ImageReader reader = getImageReader(imageCloudUrl);
								if(reader != null){
									try {
										imageWidth = reader.getWidth(0);
										imageHeight = reader.getHeight(0);									
									} catch (IOException e) {
										log.info("image cannot load width and height->" + imageCloudUrl);
										e.printStackTrace();
									}
								}
							}
							
							if(imageWidth >= MIN_IMAGE_DIMENSION && imageHeight >= MIN_IMAGE_DIMENSION){
								boolean isFoundImageCaption = false;
								// Caption sources are tried in order, and the first hit wins.
								// First comes a photo-caption paragraph next in the list, consumed
								// through i++. Then the parent's next sibling with a MediaCaption
								// class, then the grandparent's next sibling with MediaCaption or
								// marker, and last a following image-caption sibling whose first
								// child has the class caption.
								if(i + 1 < contentElements.size() 
										&& contentElements.get(i + 1).tagName().equalsIgnoreCase("p")
											&& contentElements.get(i + 1).hasClass("photo-caption-text") ){
									imageCaption = contentElements.get(i + 1).text().trim();
									isFoundImageCaption = true;
									i++;
								}								
								if(!isFoundImageCaption){
									if(content.parent() != null && content.parent().nextElementSibling() != null && content.parent().
											nextElementSibling().attr("class") != null && content.parent().nextElementSibling().attr("class").contains("MediaCaption")){
										imageCaption = content.parent().nextElementSibling().text().trim();
										isFoundImageCaption = true;
									}else if(content.parent() != null && content.parent().parent()  != null
											&& content.parent().parent().nextElementSibling() != null 
											&& content.parent().parent().nextElementSibling().attr("class") != null 
											&& (content.parent().parent().nextElementSibling().attr("class").contains("MediaCaption") 
													|| content.parent().parent().nextElementSibling().attr("class").contains("marker") ) ){
										imageCaption = content.parent().parent().nextElementSibling().text().trim();
										isFoundImageCaption = true;
									}else if(content.nextElementSibling() != null && content.nextElementSibling().attr("class") != null && content.nextElementSibling().
											attr("class").contains("image-caption") 
											&& content.nextElementSibling().children() != null && content.nextElementSibling().children().size() > 0
											&& content.nextElementSibling().child(0) != null	
											&& content.nextElementSibling().child(0).hasAttr("class") 
											&& content.nextElementSibling().child(0).hasClass("caption") ){
										imageCaption = content.nextElementSibling().child(0).text().trim();
										isFoundImageCaption = true;
									}
								}
								// An image without a valid caption is only logged. Because no URLs
								// are recorded here, a repeated image is added again.
								if(!StringHelper.isEmpty(imageCaption) && !isFilterOutImageCaption(imageCaption)){
									readingPath.addIllustration(imageCloudUrl, imageCloudUrl + "￥" + imageCaption, imageWidth, imageHeight);
								}else{
									log.info("because imageCaption(" + imageCaption +") not valid, the image is not added into the pageSemantics->" +imageCloudUrl);
								}
							}
						}
						
					}
				}
			}
		}
		
		return ps;
	}
	


	/**
	 * Opens the image at url and returns an ImageIO reader already attached to its stream. It
	 * returns null when the URL has no dot or an empty suffix, when no reader matches the suffix,
	 * or when the stream cannot be opened or decoded.
	 */
	public static ImageReader getImageReader(String url) {
		ImageReader reader = null;
		if(url.lastIndexOf(".") <= -1){
			return reader;
		}
		// The format is guessed from the text after the last dot, cut at a question mark or
		// exclamation mark; ".../pic.jpg?w=300" gives "jpg". If the last dot sits in the host
		// name, the suffix becomes something like "com/img", which no reader matches.
		String suffix = url.substring(url.lastIndexOf(".") + 1);
		if(suffix.indexOf("?") > 0){
			suffix  = suffix.substring(0, suffix.indexOf("?"));
		}
		if(suffix.indexOf("!") > 0){
			suffix  = suffix.substring(0, suffix.indexOf("!"));
		}
		if(!StringHelper.isEmpty(suffix)){
			try {
				// Only the first registered reader for the suffix is used. next() throws
				// NoSuchElementException when there is none, before reader is assigned, so the
				// method still returns null.
				Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(suffix);
				reader = readers.next();
				ImageInputStream input = null;
				input = ImageIO.createImageInputStream(new URL(url).openStream());
				// With seekForwardOnly set to true, the reader may discard earlier stream data,
				// but image 0 can still be read again.
				reader.setInput(input, true);
				
				// Reading the size here forces the header to be fetched and decoded. A broken or
				// non-image stream therefore fails inside this method and yields null; callers
				// then read the same values again.
				reader.getWidth(0);
				reader.getHeight(0);
			} catch (MalformedURLException e) {
				reader = null;
				e.printStackTrace();
			} catch (IOException e) {
				reader = null;
				e.printStackTrace();
			} catch ( NoSuchElementException e ){
				log.info("ImageUrl->" + url);
				e.printStackTrace();
			}
		}
		return reader;
	}		
	
	/**
	 * Builds the reading path for pages whose body sits in an .entry element, with a .cell2
	 * fallback that keeps only the title and h2 lines. Returns null when neither container exists
	 * or when the byline affiliation names an excluded publisher, and an empty PageSemantics when
	 * the fetch fails. Images are deduplicated through imageMap and take a caption, or failing
	 * that a credit line, from the elements around them.
	 */
	public static PageSemantics extractNbcTodayContent(String feedItemUrl, ImageInfo imageInfo) {
		log.info("extractNbcTodayContent->" + feedItemUrl);
		// the same image is saved only once
		Map<String, String> imageMap = new HashMap<String, String>();
		PageSemantics ps = new PageSemantics();
		ReadingPath readingPath = ps.newBackbone();
		Document doc = null;
		
		try {
			doc = Jsoup.connect(feedItemUrl).header("Cache-Control", "no-cache")				  
					   .header("Pragma", "no-cache")
					   .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:2.0b9pre) Gecko/20101228 Firefox/4.0b9pre")
					   .timeout(50000).get();	
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(doc != null){
			Element mainArticle = doc.select(".entry").first();			
			if(mainArticle == null){
				// In the fallback layout, only the first h1 and every non-blank h2 are kept, and
				// the method returns at once, without author, date or images.
				mainArticle = doc.select(".cell2").first();	
				if(mainArticle == null){
					System.err.println("[extractNbcTodayContent]cannot parse this URL->" + feedItemUrl);
					return null;
				}																
				Element titleElement = mainArticle.select("h1").first();
				if(titleElement != null){				
					String title = titleElement.text().trim();
					Chunk chunk = readingPath.addTitle();
					chunk.addText(title);
				}			
				Elements h2Elements = mainArticle.select("h2");
				for (Element h2Elem : h2Elements) {
					if(!StringHelper.isEmpty(h2Elem.text().trim())){
						TextChunk textChunk = readingPath.addPara();
						textChunk.addText(h2Elem.text().trim());
					}
				}
				return ps;
			}
			
			// A page whose affiliation text contains the excluded publisher name, compared
			// case-insensitively, is rejected with null.
			Element publisherElement = mainArticle.select(".byline-affiliation").first();	
			if( publisherElement != null ){
				String publisher = publisherElement.text().trim();
				if(publisher.toLowerCase().contains("E! News".toLowerCase())){
					System.err.println("[extractNbcTodayContent]It is \"E! News\" and should skip, this URL->" + feedItemUrl );
					return null;
				}
			}
			Element titleElement = mainArticle.select("h1").first();
			if(titleElement != null){				
				String title = titleElement.text().trim();
				Chunk chunk = readingPath.addTitle();
				chunk.addText(title);
			}
			Element authorElement = mainArticle.select(".byline-name").first();
			String author = "";
			if(authorElement != null){
				author = authorElement.text().trim();
				author = author.replace("-", "").replace("—", "").trim();
			}
			if(!StringHelper.isEmpty(author)){
				TextChunk bylineText = readingPath.addAuthor();
				bylineText.addText(author);
			}
			
			// Uses the first element that is a time tag or has the class time; its datetime
			// attribute is preferred, with the visible text as fallback.
			Element timeElement = mainArticle.select("time,.time").first();
			if(timeElement != null){
				String timeStr = timeElement.attr("datetime").trim();	
				if(StringHelper.isEmpty(timeStr)){
					//Aug. 29, 2014 at 8:13 AM ET 
					timeStr = timeElement.text().trim();
				}
				if(!StringHelper.isEmpty(timeStr)){
					TextChunk dateText = readingPath.addDate();
					try {
						// Rewriting " ET" to " EST" lets zzz parse the zone; replaceAll rewrites
						// every occurrence in the string. As in the other extractors, a failed
						// parse leaves the date chunk empty.
						dateText.addText(publish_date_sdf.format(sdf_NBC_TODAY_FORMAT.parse(timeStr.replaceAll(" ET", " EST"))));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				  }
			}
			
			// Same lead-image handling as in extractNbcTopStoryContent: the image is uploaded and
			// added first, with an empty caption and the caller's size.
			if(imageInfo != null){
				String imageCaption = "";
				String tmpImageFolder = FileHelper.combinePath(ConfigProperties.imagesBasedir, ResourceHelper.getImageSubDir("RSSImg"));
				String imageCloudUrl =	CloudUtil.uploadOtherSiteResourceToCloudImageFolder(imageInfo.getSrc(), tmpImageFolder, null);
				
				if(!StringHelper.isEmpty(imageCloudUrl)){
					readingPath.addIllustration(imageCloudUrl, imageCloudUrl + "￥" + imageCaption, imageInfo.getWidth(), imageInfo.getHeight());
				}
			}
			
			// Avatar images, paragraphs whose class is exactly time, and list items with a share
			// class are excluded up front; the remaining elements arrive in document order.
			Elements contentElements = mainArticle.select("img:not([class=avatar]),p:not([class=time]),li:not([class*=share])");
			if(contentElements != null){
				for (int i = 0; i < contentElements.size(); i++) {				
					Element content = contentElements.get(i);
					if(content.tagName().equalsIgnoreCase("p") || content.tagName().equalsIgnoreCase("li")){
							// Any class attribute on a paragraph or list item disqualifies it, so
							// only unstyled text is kept. Lines that start with VIDEO:, PHOTOS:,
							// WATCH: or "Follow ", or with "watch the video" in any case, are
							// dropped too.
							if(StringHelper.isEmpty(content.text().trim()) || !content.attr("class").isEmpty() || content.text().startsWith("VIDEO:") || content.text().startsWith("PHOTOS:") 
									|| content.text().startsWith("WATCH:") 
									|| content.text().toLowerCase().trim().startsWith("watch the video") || content.text().startsWith("Follow ")
							){							
								
							}else{
								TextChunk textChunk = readingPath.addPara();
								textChunk.addText(content.text().trim());
							}						
						
					}else if(content.tagName().equalsIgnoreCase("img") && !content.attr("src").contains("comment-count-nib.png")){
						String imageCaption = "";
						String imageCloudUrl = "";
						if(content.tagName().equalsIgnoreCase("img")){							
							imageCloudUrl = content.absUrl("src");							
						}else if(content.attr("itemprop").contains("thumbnailUrl")){
							imageCloudUrl = content.attr("content");
						}
						if(!StringHelper.isEmpty(imageCloudUrl) && !imageMap.containsKey(imageCloudUrl)){
							
							int imageWidth = 0;
							int imageHeight = 0;
							if(!StringHelper.isEmpty(content.attr("width")) && !StringHelper.isEmpty(content.attr("height")) ){
								try{
									imageWidth = Integer.parseInt(content.attr("width"));
									imageHeight = Integer.parseInt(content.attr("height"));
								}catch(Exception e){
								}
							}
							if(imageWidth == 0 || imageHeight == 0){									
								ImageReader reader = getImageReader(imageCloudUrl);
								if(reader != null){
									try {
										imageWidth = reader.getWidth(0);
										imageHeight = reader.getHeight(0);									
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							
							// Same minimum-size rule as the other extractors; smaller images are
							// ignored without logging.
							if(imageWidth >= MIN_IMAGE_DIMENSION && imageHeight >= MIN_IMAGE_DIMENSION){
								
								// Three layouts are tried in order: credit and caption as the
								// image's own next siblings, the same pair after the image's
								// parent, and a video player whose headline element elsewhere in
								// the article serves as the caption.
								String imageCredit = "";
								// a "credit" element may be followed by a "caption" element
								if( content.nextElementSibling() != null && content.nextElementSibling().hasClass("credit")){
									imageCredit = content.nextElementSibling().text().trim();
									if(content.nextElementSibling().nextElementSibling() != null && content.nextElementSibling().nextElementSibling().hasClass("caption")){
										imageCaption = content.nextElementSibling().nextElementSibling().text().trim();
									}
								}else if(content.parent() != null && content.parent().nextElementSibling() != null && content.parent().nextElementSibling().hasClass("credit")){
									imageCredit = content.parent().nextElementSibling().text().trim();
									if(content.parent().nextElementSibling().nextElementSibling() != null && content.parent().nextElementSibling().nextElementSibling().hasClass("caption")){
										imageCaption = content.parent().nextElementSibling().nextElementSibling().text().trim();
									}
								}else if(content.parent().attr("id").equalsIgnoreCase("ovPlayer") && mainArticle.select("#ovHeadBack").first() != null){
									imageCaption = mainArticle.select("#ovHeadBack").first().text().trim();
								}
								
								log.info("imageCaption->" + imageCaption + ", imageCredit->" + imageCredit);
								// A caption is preferred, and a credit is used only when the
								// caption is empty. Either is rejected when it contains a filter
								// word, so an image with no caption and a filtered credit is only
								// logged.
								if(!StringHelper.isEmpty(imageCaption)  && !isFilterOutImageCaption(imageCaption)){
									readingPath.addIllustration(imageCloudUrl, imageCloudUrl + "￥" + imageCaption, imageWidth, imageHeight);
									imageMap.put(imageCloudUrl, imageCloudUrl);
								}else if(!StringHelper.isEmpty(imageCredit) && StringHelper.isEmpty(imageCaption)  && !isFilterOutImageCaption(imageCredit)){
									//If the caption is not available, then the credit info be used as the caption. 
									imageCaption = imageCredit;
									readingPath.addIllustration(imageCloudUrl, imageCloudUrl + "￥" + imageCaption, imageWidth, imageHeight);
									imageMap.put(imageCloudUrl, imageCloudUrl);
								}else{
									log.info("because neither imageCaption(" + imageCaption +") nor imageCredit(" + imageCredit + ") are not valid, the image is not added into the pageSemantics->" +imageCloudUrl);
								}
							}
						}
						
					}else if(content.tagName().equalsIgnoreCase("iframe")){
						String iframeSrc = content.absUrl("src");
						if(iframeSrc != null){
							try {
								Document iframeContentDoc = Jsoup.connect(iframeSrc).header("Cache-Control", "no-cache")				  
											   .header("Pragma", "no-cache")
											   .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:2.0b9pre) Gecko/20101228 Firefox/4.0b9pre")
											   .timeout(50000).get();	
								iframeContentDoc.select("#TPVideoPlayerRestState img").first();
								iframeContentDoc.select("#TPVideoPlayerTitle").first();
								
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						
					}
				}
			}
		}
		return ps;
	}			

	/**
	 * Manual check that fetches one sample article and prints its XML. Only the last feedItemUrl
	 * assignment takes effect, and the "data:image, " text is stripped from the output before
	 * printing.
	 */
	public static void main(String[] args) {
		String timeStr = "Aug. 29, 2014 at 8:13 AM ET";
		timeStr = "Sunday, January 13, 2013";

		String feedItemUrl="http://www.today.com/news/duchess-kate-prince-william-commonwealth-games-their-5-best-faces-1D79987747";
		feedItemUrl="http://www.today.com/health/burn-fat-100-calories-10-minutes-1D79990767";
		feedItemUrl="http://www.today.com/video/today/55747264";
		feedItemUrl="http://www.today.com/style/kids-steal-teen-choice-awards-blue-carpet-their-style-1D80042378";
		feedItemUrl="http://www.today.com/parents/mom-births-hurricane-baby-after-being-stranded-hurricane-arthur-1D80116258";
		feedItemUrl = "http://www.today.com/travel/samurai-swords-nun-chucks-craziest-items-tsa-confiscated-instagramed-1D80117506";
		feedItemUrl = "http://www.today.com/video/today/55959249";
		feedItemUrl = "http://www.today.com/money/some-labor-day-sales-arent-such-bargains-1D80116130";
		feedItemUrl = "http://www.today.com/video/today/55959013";
		feedItemUrl = "http://www.today.com/food/fakin-bacon-delicious-ways-mimic-bacons-intense-smoky-flavor-1D80112930";
		feedItemUrl = "http://www.today.com/parents/orange-room-viewers-share-kids-back-school-pics-1D80116131";
		feedItemUrl = "http://www.today.com/video/today/55959035";
		feedItemUrl = "http://www.today.com/parents/sandy-hook-mom-shootings-changed-how-we-feel-about-going-1D80113380";
		feedItemUrl = "http://www.today.com/entertainment/joan-rivers-rushed-hospital-after-surgical-complication-1D80112197";
		feedItemUrl = "http://www.today.com/entertainment/bill-murray-plays-ticket-collector-minnesota-baseball-game-1D80115336";
		feedItemUrl = "http://www.today.com/travel/are-we-there-yet-new-responses-age-old-question-1D80115364";
		feedItemUrl = "http://www.today.com/toyotaconcertseries/ariana-grande-reveals-her-most-embarrassing-moment-stage-1D80115365";
		feedItemUrl = "http://www.today.com/travel/are-we-there-yet-new-responses-age-old-question-1D80115364";
		feedItemUrl = "http://www.today.com/slideshow/todayphoto/wildlife-photographer-of-the-year-55852290";
		feedItemUrl = "http://www.today.com/food/need-easy-labor-day-potluck-dish-try-these-5-quick-1D80112166";
		feedItemUrl = "http://www.today.com/parents/former-apple-employees-baby-announcement-goes-viral-1D80112771";
		feedItemUrl = "http://www.today.com/toyotaconcertseries/ariana-grande-brings-big-talent-crowds-today-plaza-1D80115170";
		feedItemUrl = "http://www.today.com/health/new-smartphone-or-vacation-which-makes-us-happier-1D80107940";
		feedItemUrl = "http://www.today.com/food/nach-munch-al-roker-tamron-halls-yummy-nacho-recipes-1D80115330";
		feedItemUrl = "http://www.today.com/video/today/55953736";
		feedItemUrl = "http://www.today.com/news/slain-gun-instructors-kids-we-want-comfort-girl-who-killed-1D80115171";
		feedItemUrl = "http://www.today.com/food/cooking-summer-fall-seared-steak-sandwich-butternut-squash-soup-1D80113222";
		feedItemUrl = "http://www.today.com/parents/little-boy-doesnt-want-mom-have-new-baby-exasperating-1D80112100";
		feedItemUrl = "http://www.today.com/health/bald-so-hard-cancer-patient-channels-jay-z-funny-rap-1D80127056";
		feedItemUrl = "http://www.today.com/entertainment/happy-birthday-beyonce-lets-be-part-family-instagram-1D80126982";
		feedItemUrl = "http://www.today.com/pets/paris-hilton-buys-pomeranian-dog-13-000-1D80149260";
		
		System.out.println(extractNbcTodayContent(feedItemUrl, null).toXml().replaceAll("data:image, ", ""));
		
	}
	/**
	 * Counts occurrences of target in string, including overlapping ones, because each search
	 * restarts one character after the previous match. For example, occurTimes("a..b", ".") is 2
	 * and occurTimes("...", "..") is 2. The -2 sentinel becomes -1 on the first pass, so the first
	 * search starts at index 0.
	 */
	public static int occurTimes(String string, String target) {
		int pos = -2;
		int n = 0;
		while (pos != -1) {
			if (pos == -2)
				pos = -1;
			pos = string.indexOf(target, pos + 1);
			if (pos != -1)
				n++;
		}
		return n;
	}
	// a line counts as a byline when it holds at most one sentence terminator
	public static boolean isAuthorStr(String eachLineStr){
		// Dashes are removed, and a space is appended so that a period ending the line counts as
		// ". ". Sentence marks, quote marks and period-plus-nbsp endings are summed: zero marks
		// means a byline, and two or more means prose.
		boolean isAuthor = false;
		eachLineStr = eachLineStr.trim();
		eachLineStr = eachLineStr.replace("-", "").replace("—", "").trim();
		if(StringHelper.isEmpty(eachLineStr)){
			return false;
		}
		eachLineStr = eachLineStr + " ";
		int endCount = occurTimes(eachLineStr, "?") + occurTimes(eachLineStr, ". ") + occurTimes(eachLineStr, "!") 
				+ occurTimes(eachLineStr, "？")  + occurTimes(eachLineStr, "。") + occurTimes(eachLineStr, "！") 
				 + occurTimes(eachLineStr, "\"") + occurTimes(eachLineStr, "“") + occurTimes(eachLineStr, ".\" ") 
				 + occurTimes(eachLineStr, ".\u00a0") + occurTimes(eachLineStr, ".\u201d\u00a0");
		if(endCount < 1){
			isAuthor = true;
		}else if(endCount == 1){
			int dotIndex = eachLineStr.indexOf(".");
			if(dotIndex > 2){
				if(eachLineStr.substring(0, dotIndex - 1).endsWith(" ")){
					isAuthor = true;
				}else if(eachLineStr.substring(0, dotIndex - 2).endsWith(" ")){
					isAuthor = true;
				}						
			}else{
				isAuthor = true;
			}					
		}else{
			isAuthor = false;
		}
		return isAuthor;
	}
	

	/**
	 * Returns true when any filter word appears as a whole word. Both strings are padded with
	 * spaces and lower-cased, so "Photo by AP" matches " ap " while "Apple" does not; an empty
	 * caption returns false.
	 */
	public static boolean isFilterOutImageCaption(String imageCaption) {
		boolean isSkipImage = false;
		if(!StringHelper.isEmpty(imageCaption)){
			for (int i = 0; i < IMAGE_CAPTION_FILTER_STR.length; i++) {
				if((" " + imageCaption.trim() + " ").toLowerCase().contains((" " + IMAGE_CAPTION_FILTER_STR[i] + " ").toLowerCase())){
					isSkipImage = true;
					break;
				}
			}
			
		}
		
		return isSkipImage;
	}



}
