/*
 * Reads page-semantics XHTML documents, whose body holds a backbone div of h1, p, img, cite and h2
 * children, and turns them into other forms. The dom4j path starts at getBackBoneEl, which parses
 * with external entities off and returns the first div under body. Callers use it to pick images,
 * title and text for an ArticleNode, or to merge several downloaded documents into one file. The
 * Jsoup path, getHtmlElementsFromPageSemantics, walks the div whose class contains "backbone" into
 * a PageSemanticsInfo of ordered contents, images and counts, and fetches each http image to fill
 * its size and bytes. The two converters build a feed document with NITF content from that info
 * and serialize it through docToString.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.helper.MD5Util;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsContent;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.util.aws.S3Util;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jsoup.Jsoup;
import org.springframework.util.Assert;
import org.xml.sax.SAXException;

public class PagesemanticsUtil {
	
	/**Log*/
	private static Log jobLog = LogFactory.getLog(PagesemanticsUtil.class);
	/**
	 * Uses the same logger category as jobLog; downloadPageSemantics writes one short line here
	 * for each download that fails.
	 */
	private static Log failedLog = LogFactory.getLog(PagesemanticsUtil.class);
	/**
	 * Header that runs up to the opening body tag. It does not open the backbone div, yet
	 * PAGESEMANTICS_END starts by closing one, so whatever is written between the two must open
	 * exactly one div.
	 */
	public static final String PAGESEMANTICS_START = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<html>\n<head>\n<link href=\"http://styles.example/pagesem/formal.css\" rel=\"stylesheet\" type=\"text/css\"/>\n</head>\n<body xmlns=\"http://www.w3.org/1999/xhtml\">\n";
	public static final String PAGESEMANTICS_END = "</div>\n</body>\n</html>";
	/**
	 * Splits an img alt attribute into alt text, before it, and caption, after it. Readers apply
	 * the split only when the delimiter sits past position 0.
	 */
	public static final String ALT_DELIMITER = "\uffe5";
	
	/**
	 * Keeps the reader from resolving external general and parameter entities and external DTDs.
	 * @param reader
	 */
	private static void disableExternalEntities(SAXReader reader) {
		// Each feature is set on its own, so a parser that rejects one of them still gets the
		// others. A rejection is only logged, and the read that follows goes ahead with that
		// feature left at the parser's default.
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		for (String feature : features) {
			try {
				reader.setFeature(feature, false);
			} catch (SAXException e) {
				jobLog.warn(":::[PagesemanticsUtil]can not disable external entities->" + e.getMessage());
			}
		}
	}
	
	/**
	 * @param pageSemanticsLocalPath file path
	 * @return Element
	 * @throws DocumentException
	 */
	public static Element getBackBoneEl(String pageSemanticsLocalPath) throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setEncoding("UTF-8");
		disableExternalEntities(reader);
        // dom4j takes the string as a system identifier, so the caller passes a file path or URL
        // here, not XML text.
        Document originalDoc = reader.read(pageSemanticsLocalPath);
        // Goes root, then first body, then first div. A missing body throws NullPointerException
        // on the chained call. A body with no div returns null, so callers that dereference the
        // result fail there instead.
        return originalDoc.getRootElement().element("body").element("div");
	}
	
	/**
	 * Gives the location of the first direct img child of the backbone div, or "" when the div has
	 * no img child.
	 */
	public static String getFirstImageSrcInPageSemantics(String pageSemanticsLocalPath ) throws DocumentException{
		String firstImageUri="";
		
		Element backBoneEl = getBackBoneEl(pageSemanticsLocalPath);
		
		//find first image node
		Element imageEl = backBoneEl.element("img");
		if(imageEl != null) {
			firstImageUri = imageEl.attributeValue("src");
			int index = firstImageUri.indexOf("http");
			if(index > -1) {
				firstImageUri = firstImageUri.substring(index).trim();
			}
			else {
				// When src has no "http", the raw alt attribute is returned. It can be null, and
				// unlike getArticleNode it is not cut at ALT_DELIMITER.
				firstImageUri = imageEl.attributeValue("alt");
			}
		}
		
		return firstImageUri;
	}	
	
	/**
	 * 
	 * @param pageSemanticsLocalPath
	 * @return
	 * @throws DocumentException 
	 */
	public static ArticleNode getArticleNode(String pageSemanticsLocalPath) throws DocumentException {
		// Spring's Assert throws IllegalArgumentException with this message for a null path,
		// before any file access.
		Assert.notNull(pageSemanticsLocalPath, "pageSemanticsLocalPath can not be null!");
		
		return getArticleNode(getBackBoneEl(pageSemanticsLocalPath));
	}
	
	/**
	 * Works like {@link #getArticleNode(String)}, only that this method accepts the actual page semantics string
	 * @param pageSemanticsString
	 * @return
	 * @throws DocumentException 
	 */
	public static ArticleNode getArticleNodeFromString(String pageSemanticsString) throws DocumentException {
        SAXReader reader = new SAXReader();
        reader.setEncoding("UTF-8");
        disableExternalEntities(reader);
        // Same steps as getBackBoneEl, but the XML is read from the in-memory string through a
        // StringReader.
        Document originalDoc = reader.read(new StringReader(pageSemanticsString));
        return getArticleNode(originalDoc.getRootElement().element("body").element("div"));
	}
	
	/**
	 * Builds an ArticleNode from a backbone div. The image is the first img child whose URL
	 * actually downloads, the title is the first h1, and the text joins the longer text-only
	 * paragraphs. The flag records which of image and text were found.
	 */
	public static ArticleNode getArticleNode(Element backBoneEl) {
		ArticleNode articleNode = new ArticleNode();
		
		//find first downloadable image
		String firstValidImageUri = "";
        @SuppressWarnings("unchecked")
		Iterator<Element> imageIterator = backBoneEl.elementIterator("img");
        boolean isFindValidImageNode = false;
        Element imageElement;
        int index;
        //verify all image link
        while(imageIterator.hasNext()) {
        	imageElement = imageIterator.next();
			if(imageElement != null) {
				firstValidImageUri = imageElement.attributeValue("src");
				// Candidate from src: the text from the first "http" onward, as in
				// getFirstImageSrcInPageSemantics.
				index = firstValidImageUri.indexOf("http");
				if(index > -1) {
					firstValidImageUri = firstValidImageUri.substring(index).trim();
				}
				else {
					firstValidImageUri = imageElement.attributeValue("alt");
					if(!StringHelper.isEmpty(firstValidImageUri)) {
						int altIndex = firstValidImageUri.indexOf(ALT_DELIMITER);
						if(altIndex>0) {
							firstValidImageUri = firstValidImageUri.substring(0,altIndex).trim();
						}
						else {
							firstValidImageUri = firstValidImageUri.trim();
						}
					}
				}
			}
			
			//verify the image uri
			String tmpResourceFileName = UUID.randomUUID() + FilePathUtil.getFileNameFromURL(firstValidImageUri);
			File tmpLocalResourceFile = new File(tmpResourceFileName);
			try {
				boolean downloadFlag = false;
				// The proxy settings come from ConfigProperties, and downloadPageSemantics makes
				// the same choice.
				if (ConfigProperties.enableProxy) {
					downloadFlag = WebServiceHelper.download(firstValidImageUri, tmpLocalResourceFile.getAbsolutePath(),
							ConfigProperties.proxyHost, ConfigProperties.proxyPort);
				}
				else {
					downloadFlag = WebServiceHelper.download(firstValidImageUri, tmpLocalResourceFile.getAbsolutePath());
				}
				// Both the helper's result and the file's presence on disk are needed before a
				// candidate counts as valid.
				if (downloadFlag && tmpLocalResourceFile.exists()) {
					isFindValidImageNode = true;
				}
			}
			catch(Exception e) {
				// A failure on one candidate is only logged, and the loop moves on to the next
				// img.
				jobLog.error(":::[getArticleNode]msg->"+e.getMessage(),e);
			}
			finally {
				// The download only proves the URL is reachable, so the file is removed whether
				// the check passed or failed.
				if(tmpLocalResourceFile.exists())
					tmpLocalResourceFile.delete();
			}
			
			// Stops at the first image that downloads, so later img children are never fetched.
			if(isFindValidImageNode){
				break;
			}
        }
        
        //set imageNode
        if(isFindValidImageNode)
        	articleNode.setImageNode(firstValidImageUri);
        else {
        	// nextInt(max + 1) gives 0 to max inclusive. With the default of 10 there are eleven
        	// covers, 0.jpg to 10.jpg under "default/". The cover is set even though the flag
        	// below then says no image was found.
        	int imageNo = new Random().nextInt(ConfigProperties.getInstance().getInt("images.defaultCover.article.maxNumber", 10)+1);
        	articleNode.setImageNode(S3Util.getAwsRootUrl() + "default/"+ imageNo + ".jpg");
        }
		
		//article title
		Element textElement = backBoneEl.element("h1");
		if(textElement != null)
			articleNode.setTitleNode(textElement.getTextTrim());
		
		//article text
        @SuppressWarnings("unchecked")
		Iterator<Element> pIterator = backBoneEl.elementIterator("p");
        StringBuffer pStrBuf = new StringBuffer();
        int totalStrLength = 0;
        while(pIterator.hasNext()) {
        	Element pElement = pIterator.next();
        	// Only paragraphs with no child elements and more than 20 trimmed characters count.
        	// For example, "Read more here." at 15 characters is skipped. Each kept paragraph is
        	// followed by one space.
        	if(pElement.isTextOnly() && pElement.getTextTrim().length()>20) {
        		totalStrLength += pElement.getTextTrim().length();
        			
        		pStrBuf.append(pElement.getTextTrim()).append(" ");
        	}
        }
        
        articleNode.setTextNode(pStrBuf.toString());
        // The digest is the same full text, not shortened.
        articleNode.setDigest(articleNode.getTextNode());
        
        //article node flag
        if(StringHelper.isEmpty(articleNode.getTextNode())) { //no text
        	if(isFindValidImageNode)
        		articleNode.setNodeFlag(CoreConsts.NODE_FLAG.IMAGE_ONLY.v());
        	else
        		articleNode.setNodeFlag(CoreConsts.NODE_FLAG.EMPTY.v());
        }
        else {
        	if(isFindValidImageNode)
        		articleNode.setNodeFlag(CoreConsts.NODE_FLAG.IMAGE_TEXT_MIXED.v());
        	else
        		articleNode.setNodeFlag(CoreConsts.NODE_FLAG.TEXT_ONLY.v());
        }
        
		return articleNode;
	}
	
	

	/**
	 * Gives the src of the first img child, from the first "http" onward, not any paragraph text.
	 * With no "http" the raw src comes back, and with no img the result is "".
	 */
	public static String getTextNodeInPageSemantics(String pageSemanticsLocalPath) throws DocumentException {
		String firstImageUri="";
		Element backBoneEl = getBackBoneEl(pageSemanticsLocalPath);
		//find first image node
		Element imageEl = backBoneEl.element("img");
		if(imageEl != null) {
			firstImageUri = imageEl.attributeValue("src");
			int index = firstImageUri.indexOf("http");
			if(index > -1)
				firstImageUri = firstImageUri.substring(index).trim();
		}
		
		return firstImageUri;
	}
	
	
	/**
	 * nead to download and resolve
	 * @param pageSemanticsS3
	 * @param path
	 * @param title
	 * @param parentPath
	 * @throws Exception
	 * @return
	 */
	public static File concatPagesemantics(List<String> pageSemanticsS3, String path,String title, String parentPath) throws Exception {
		// The merged file is written only for two or more URLs. With a null, empty or single-item
		// list, the File for path is returned without being created.
		File resultPageF = new File(path);
		if(pageSemanticsS3 != null && pageSemanticsS3.size()>1) {
			// The first document is the base: its h1 text is replaced by title, and the later
			// pages are added to its backbone div.
			String originalPath = downloadPageSemantics(pageSemanticsS3.get(0), parentPath);
			
			SAXReader reader = new SAXReader();
			disableExternalEntities(reader);
	        Document originalDoc = reader.read(originalPath);
	        Element oriBackBoneEl = originalDoc.getRootElement().element("body").element("div");
	        Element titleEl = oriBackBoneEl != null ? oriBackBoneEl.element("h1") : null;
	        if(titleEl!=null)
	        	titleEl.setText(title);
	        
	        //append element
	        if(oriBackBoneEl!=null){
	        	// Pages are merged in list order. Each one is downloaded, loses its h1, and has
	        	// the children of its backbone div appended after the base's content. A page whose
	        	// download failed cannot be read, and the exception ends the whole merge.
	        	for(int i=1; i<pageSemanticsS3.size(); i++) {
	        		String pagePath = downloadPageSemantics(pageSemanticsS3.get(i), parentPath);
	        		Element backboneEl = getBackBoneEl(pagePath);
	        		backboneEl.remove(backboneEl.element("h1"));
	        		oriBackBoneEl.appendContent(backboneEl);
	        	}
	        }
	        
	        //write to file
	        OutputFormat opf = OutputFormat.createPrettyPrint();
	        // The output is pretty-printed in the configured charset, not fixed to UTF-8.
	        opf.setEncoding(ConfigProperties.charset);
	        XMLWriter xmlOut = new XMLWriter(new FileOutputStream(resultPageF), opf);
	        xmlOut.write(originalDoc);
	        xmlOut.flush();
	        xmlOut.close();
		}

        return resultPageF;
	}
	
	/**
	 * download file from s3
	 * @param pageSemanticsS3
	 */
	public static String downloadPageSemantics(String pageSemanticsS3,String parentPath){
		// Stays null only when the URL is empty or one character long. Otherwise the combined path
		// is returned even after a failed download, so callers must check the file themselves.
		String localPath = null;
		if (StringUtils.isNotEmpty(pageSemanticsS3) && (pageSemanticsS3.length()>1)) {
			//download s3 pagesemantics
			localPath=FileHelper.combinePath(parentPath, FileHelper.extractFullFileName(pageSemanticsS3));
			boolean flag=false;
			if(jobLog.isDebugEnabled())
				jobLog.debug(":::[AlgorithmJob.queryW...Ex]download "+localPath+" from s3 to "+pageSemanticsS3);
			
			try {
				if (ConfigProperties.enableProxy) {
					flag = WebServiceHelper.download(pageSemanticsS3, localPath,
							ConfigProperties.proxyHost, ConfigProperties.proxyPort);
				}
				else {
					flag = WebServiceHelper.download(pageSemanticsS3, localPath);	
				}
				
			} catch (Exception e) {
				// The exception is swallowed; flag stays false, so the failure branch below also
				// logs it.
				jobLog.error(":::[PagesemanticsUtil]download error occur ->"+pageSemanticsS3+" from s3 to "+localPath);
			}
			if (flag) {
				File tmpF = new File(localPath);
				// A download counts as good only if the file exists and is not empty. A
				// zero-length file is logged as failed, but its path is still returned.
				if (tmpF.exists() && (tmpF.length() > 0L)) {
					jobLog.info(":::[AlgorithmJob.queryW...Ex]downloaded pageSemanticsFile ->"+localPath);
				}
				else {
					jobLog.error(":::[AlgorithmJob.queryW...Ex]download pageSemanticsFile failed, url->"+pageSemanticsS3);
				}
			}
			else {
				jobLog.error("[AlgorithmJob.queryW...Ex] download failed for ->"+pageSemanticsS3);
				failedLog.info(":Download from s3 failed,t->"+pageSemanticsS3);
			}
		}
		
		return localPath;
	}
    
	public static String convertBackboneDivToPageSemantics(String htmlSnippet){
		// Returns its argument as is; no conversion takes place.
		return htmlSnippet;
	}
	
	/**
	 * This is the main method for retrieving PageSemanticsInfo with both content and images.
	 * @param pageSemanticsFilePath - file path
	 * @return
	 */
	public static PageSemanticsInfo getHtmlElementsFromPageSemanticsFile(String pageSemanticsFilePath) {
		
			try {
				// Reads the file as UTF-8 line by line and rejoins the lines with "\n", so CRLF
				// endings become LF and a trailing newline is always present.
				FileInputStream fstream = new FileInputStream(pageSemanticsFilePath);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
				
				StringBuilder htmlContent = new StringBuilder();
				String strLine;
				while ((strLine = br.readLine()) != null)   {
					htmlContent.append(strLine).append("\n");
					  
				}
				
				br.close();
				in.close();
				
				// Any read error is printed and an empty PageSemanticsInfo is returned instead of
				// throwing. The streams are closed only when reading completes.
				return getHtmlElementsFromPageSemantics(htmlContent.toString());
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		return new PageSemanticsInfo();
		
	}
	
	/**
	 * This is the main method for retrieving PageSemanticsInfo with both content and images.
	 * @param htmlBinaryData - byte array
	 * @return
	 */
	public static PageSemanticsInfo getHtmlElementsFromPageSemantics(byte[] htmlBinaryData) {
		
		if (htmlBinaryData != null) {
			try {
				// Null input, or a decoding failure, gives an empty PageSemanticsInfo with zero
				// counts.
				return getHtmlElementsFromPageSemantics(new String(htmlBinaryData, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return new PageSemanticsInfo();
	}
	
	/**
	 * This is the main method for retrieving PageSemanticsInfo with both content and images.
	 * @param htmlContent - str
	 * @return
	 */
	public static PageSemanticsInfo getHtmlElementsFromPageSemantics(String htmlContent) {
		PageSemanticsInfo pageSemanticsInfo = new PageSemanticsInfo();
		long totalCharCount = 0;
		long totalWordCount = 0;
		int totalImageCount = 0;
		PageSemanticsContent pageSemanticsContent;
		
		List<PageSemanticsContent> htmlElements = new ArrayList<PageSemanticsContent>();
		List<ImageInfo> imageList = new ArrayList<ImageInfo>();
	    
		org.jsoup.nodes.Document doc = Jsoup.parse(htmlContent);
		
		//find backbone div
		org.jsoup.nodes.Element backboneElement = doc.select("div[class*=backbone]").first();
		
		if (backboneElement != null) {
			
			//divide each backbone element to an image and a html with the inside attached image description
			
			int contentType = PageSemanticsContent.CONTENT_TYPE_PARA;//initiate to text
			Object pageContent = null;
			ImageInfo imageInfo = null;
			String altStr = "";
			String caption = "";
			String alt = "";
			
			// Only direct children are visited, in document order. contentType and the alt and
			// caption variables carry over between passes, so each branch sets the ones it uses.
			for (org.jsoup.nodes.Element childElement : backboneElement.children()) {
				// Branches that only set metadata (date, author, photo credit) leave this null, so
				// they add no content entry.
				pageContent = null;//reset to null
				
				// A p with class "date" is tested before plain p, so the date goes to articleDate
				// and is neither counted nor added as content.
				if (childElement.tagName().equalsIgnoreCase("p") && childElement.attr("class").equalsIgnoreCase("date")) {
					
					pageSemanticsInfo.setArticleDate(childElement.text());
					
				} else if(childElement.tagName().equalsIgnoreCase("p")) {
				
					contentType = PageSemanticsContent.CONTENT_TYPE_PARA;
					pageContent = childElement.text();
					totalCharCount += (pageContent != null)? ((String) pageContent).length() : 0;
					// Paragraphs count toward both totals. For example, "Hello big world" adds 15
					// characters and 3 words. Subtitles and the default branch add characters
					// only; titles add neither.
					totalWordCount += (pageContent != null)? getWordCount((String) pageContent) : 0;
				
				} else if (childElement.tagName().equalsIgnoreCase("h1")) {
					
					contentType = PageSemanticsContent.CONTENT_TYPE_TITLE;
					pageContent = childElement.text();
					// A later h1 overwrites the title, and every h1 is still kept as a title
					// content entry.
					pageSemanticsInfo.setTitle(childElement.text());
				
				} else if (childElement.tagName().equalsIgnoreCase("cite") && childElement.attr("class").equalsIgnoreCase("author")) {
					
					pageSemanticsInfo.setAuthor(childElement.text());
				
				} else if (childElement.tagName().equalsIgnoreCase("cite") && childElement.attr("class").equalsIgnoreCase("photocredit")) {
				
					if(imageList != null && imageList.size()> 0){
						// The credit goes to the most recent image. Both lists hold the same
						// ImageInfo object, so the second check writes the same object again, and
						// only when the credit directly follows its image in the contents.
						imageList.get(imageList.size()-1).setCredit(childElement.text());
					}
					
					if(htmlElements!= null && htmlElements.size() > 0){
						if(htmlElements.get(htmlElements.size()-1).getContentType() == PageSemanticsContent.CONTENT_TYPE_IMG){
							((ImageInfo)htmlElements.get(htmlElements.size()-1).getContent()).setCredit(childElement.text());
						}
					}
					
				} else if (childElement.tagName().equalsIgnoreCase("h2") && childElement.attr("class").equalsIgnoreCase("subtitle")) {
				
					// Only an h2 with class "subtitle" lands here; any other h2 falls through to
					// the default text branch.
					contentType = PageSemanticsContent.CONTENT_TYPE_SUB_TITLE;
					pageContent = childElement.text();
					totalCharCount += (pageContent != null)? ((String) pageContent).length() : 0;
				
				} else if (childElement.tagName().equalsIgnoreCase("img")) {
					// The image is counted before fetching, so images that fail to load still add
					// to the total.
					totalImageCount++;
					contentType = PageSemanticsContent.CONTENT_TYPE_IMG;
					// Create a new ImageInfo to wrap the image contents.
					imageInfo = new ImageInfo();
					altStr = "";
					caption = "";
					alt = childElement.attr("alt");
					if(!StringHelper.isEmpty(alt)){
						int index = alt.indexOf(ALT_DELIMITER);
						// For example, alt "Sky" + ALT_DELIMITER + "From roof" gives alt "Sky" and
						// caption "From roof". The +1 skips the single delimiter character, and a
						// delimiter at position 0 leaves the whole alt as alt text.
						if(index > 0){
							altStr = alt.substring(0, index).trim();
							caption = alt.substring(index+1).trim();
						}else {
							altStr = alt.trim();
							caption = "";
						}
					}
					
					imageInfo.setAlt(altStr);
					imageInfo.setCaption(caption);
					imageInfo.setSrc(childElement.attr("src"));
					
					// Only sources starting with "http" are fetched. A null image leaves width,
					// height, data and suffix unset, but the ImageInfo is still added.
					if (!StringHelper.isEmpty(imageInfo.getSrc()) && imageInfo.getSrc().startsWith("http")) {
						try {
							BufferedImage image = FtpFeedUtil.getImage(imageInfo.getSrc());
							if(image != null){
							imageInfo.setWidth(image.getWidth());
							imageInfo.setHeight(image.getHeight());
							String imgUrl = URLEncoder.encode(imageInfo.getSrc());
							imgUrl = imgUrl.replaceAll("%3A", ":");
					        imgUrl = imgUrl.replaceAll("%2F", "/");
					        imgUrl = imgUrl.replaceAll("\\+", "%20");
							String[] urlSplit = imgUrl.split("\\.");
							String imgTyp = urlSplit[urlSplit.length-1];
							jobLog.info("imgTyp(Orig)->"+imgTyp);
							// strip the encoded query string from the suffix
							int endIndex = imgTyp.lastIndexOf("%3F");
							if(endIndex > 0){
								imgTyp = imgTyp.substring(0,endIndex);
								
							}
							else {
								imgTyp = imgTyp.substring(0);
							}
							jobLog.info("imgTyp(real)->"+imgTyp);
							ByteArrayOutputStream bas = new ByteArrayOutputStream();
							// Re-encodes the decoded image in the format named by the suffix. If
							// ImageIO has no writer for that name, write returns false and the
							// stored data is an empty array.
							ImageIO.write(image, imgTyp, bas);
							byte[] imageData = bas.toByteArray();
							imageInfo.setData(imageData);
							imageInfo.setSuffix(imgTyp);
							// Width over height; for example, 800 by 600 gives about 1.333.
							imageInfo.setRatio((double) image.getWidth()/ (double)image.getHeight());
							imageData = null;
							// Black and white is chosen only when the encoded URL contains
							// "image_coloration_bw", in any letter case.
							if(imgUrl.toLowerCase().contains("image_coloration_bw")){
								imageInfo.setColoration(FeedItemImage.COLORATION_BLACK_WHITE);
							}else{
								imageInfo.setColoration(FeedItemImage.COLORATION_COLOR);
							}
							}
							
						} catch (MalformedURLException e) {
							// Fetch and encode errors are only printed; the image keeps its alt,
							// caption and src and is still listed.
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					pageContent = imageInfo;
					imageList.add(imageInfo);
					
				} else {//default processing - as text
					// Any other child, such as a div, a non-subtitle h2 or a cite of another
					// class, becomes plain paragraph text that counts characters but not words.
					contentType = PageSemanticsContent.CONTENT_TYPE_PARA;
					pageContent = childElement.text();
					
					totalCharCount += (pageContent != null)? ((String) pageContent).length() : 0;
				}
				
				if (pageContent != null) {
					pageSemanticsContent = new PageSemanticsContent(contentType, pageContent);
					htmlElements.add(pageSemanticsContent);
				}
			}
		}
		
		// The totals are set even when no backbone div was found, so callers always get zeros
		// rather than nulls for the counts.
		pageSemanticsInfo.setTotalWordCount(totalWordCount);
		pageSemanticsInfo.setTotalCharCount(totalCharCount);
		pageSemanticsInfo.setTotalImageCount(totalImageCount);
		pageSemanticsInfo.setContents(htmlElements);
		pageSemanticsInfo.setImageList(imageList);
		
		return pageSemanticsInfo;
		
	}
	
	/**
	 * Reads a page semantics file and converts its content to a NITF feed string.
	 * @param pageSemanticsFilePath - file path
	 * @return
	 */
	public static String convertPageSemanticsFileToNitfStr(String pageSemanticsFilePath, Timestamp publishDatetime, SyndFeedItemInfo syndFeedItemInfo, String feedItemId, Timestamp updateDatetime, Timestamp createDatetime) {
		
			try {
				// Reads the file the same way as getHtmlElementsFromPageSemanticsFile and returns
				// "" on any read error.
				FileInputStream fstream = new FileInputStream(pageSemanticsFilePath);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
				
				StringBuilder htmlContent = new StringBuilder();
				String strLine;
				while ((strLine = br.readLine()) != null)   {
					htmlContent.append(strLine).append("\n");
					  
				}
				
				br.close();
				in.close();
				
				
				return convertPageSemanticsToNitf(htmlContent.toString(),publishDatetime,syndFeedItemInfo,feedItemId,updateDatetime,createDatetime);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		return "";
		
	}
	
	/**
	 * 'T' and 'Z' are quoted literals, so the value is written as is, with no time-zone shift.
	 * Output has the form yyyyMMdd'T'HHmmss'Z'.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd'T'HHmmss'Z'" );
	/**
	 * Matches Timestamp.toString() up to the seconds. DateFormat.parse(String) may stop before the
	 * end of its input, so the trailing fraction of a second is ignored.
	 */
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Maps the text after the last dot, in any letter case, to a MIME type. With no dot the result
	 * is "binary/octet-stream"; an unknown suffix gives "application/octet-stream". For example,
	 * "a.jpg?x" has the suffix "jpg?x" and so counts as unknown.
	 */
	public static String guessContentType(String url){ 
		String contentType = "binary/octet-stream";
		int pos = url.lastIndexOf('.');
		if(pos!=-1){
			String suffix = url.substring(pos+1);
			if("gif".equalsIgnoreCase(suffix)){
				contentType="image/gif";
			}
			else if("jpg".equalsIgnoreCase(suffix)||"jpeg".equalsIgnoreCase(suffix)){
				contentType="image/jpeg";
			}
			else if("tiff".equalsIgnoreCase(suffix)){
				contentType="image/tiff";
			}
			else if("tif".equalsIgnoreCase(suffix)){
				contentType="image/tiff";
			}
			else if("png".equalsIgnoreCase(suffix)){
				contentType="image/png";
			}
			else if("pdf".equalsIgnoreCase(suffix)){
				contentType="application/pdf";
			}
			else if("htm".equalsIgnoreCase(suffix)||"html".equalsIgnoreCase(suffix)){
				contentType="text/html";
			}
			else if("txt".equalsIgnoreCase(suffix)||"csv".equalsIgnoreCase(suffix)){
				contentType="text/plain";
			}
			else if("zip".equalsIgnoreCase(suffix)){
				contentType="application/zip";
			}else{
				if(jobLog.isDebugEnabled()) jobLog.debug(":::[guessContentType]unkown contentType for :"+url+", use ->"+contentType);
				contentType="application/octet-stream";
			}
		}
		
		return contentType;
	}
	
	/**
	 * Adds four media-metadata entries, each id ending in mediaId, plus one media-reference that
	 * carries the MIME type guessed from src and the image size.
	 */
	public static void addPhotoReference(Element mediaElement, String  mediaId, String roleValue, String referenceName, ImageInfo imageInfo){
		
		String fileName =FilePathUtil.getFileNameFromURL( imageInfo.getSrc());
		String mimeType =guessContentType(imageInfo.getSrc());
		// Text after the last dot of the file name. Without a dot, lastIndexOf gives -1, so the +1
		// makes this the whole name.
		String codingValue = fileName.substring(fileName.lastIndexOf(".")+1);
		mediaElement.addElement("media-metadata").addAttribute("id","media-metadata-OriginalFileName:"+mediaId).addAttribute("name", "OriginalFileName").addAttribute("value", FilePathUtil.getFileNameFromURL( imageInfo.getSrc()));
		mediaElement.addElement("media-metadata").addAttribute("id","media-metadata-Format:"+mediaId).addAttribute("name", "Format").addAttribute("value", "JPEG Baseline");
		mediaElement.addElement("media-metadata").addAttribute("id","media-metadata-Role:"+mediaId).addAttribute("name", "Role").addAttribute("value", roleValue);
		mediaElement.addElement("media-metadata").addAttribute("id","media-metadata-IngestLink:"+mediaId).addAttribute("name", "IngestLink").addAttribute("value", "True");
		
		mediaElement.addElement("media-reference").addAttribute("id","media-reference:"+mediaId)
		.addAttribute("mime-type", mimeType)
		.addAttribute("name",  "TopicSelect Photo")
		.addAttribute("source", imageInfo.getSrc())
		.addAttribute("height",  imageInfo.getHeight()+"")
		.addAttribute("width",  imageInfo.getWidth()+"")
		.addAttribute("coding", codingValue);
	}
	
	/**
	 * Takes parallel lists indexed together, with psContentList driving the loop, so every other
	 * list must be at least as long. It writes one feed whose entries follow the same layout as
	 * convertPageSemanticsToNitf. Each syndFeedItemInfoList item is JSON loaded through jsonToMap.
	 */
	public static String convertPageSemanticsToFeedList(List<String> psContentList, List<Timestamp> publishDatetimeList, List<String> syndFeedItemInfoList, List<String> feedItemIdList, List<Timestamp> updateDatetimeList, List<Timestamp> createDatetimeList){
		Timestamp now = com.hp.hpl.helper.misc.DateHelper.now();
		String nowString = "";
		try {
			// Turns the current time into the compact form by parsing Timestamp.toString(). If
			// that parse fails, DateHelper formats the time with the same pattern.
			nowString = sdf.format(publish_date_sdf.parse (now.toString()));
		} catch (Exception e) {
			nowString = com.hp.hpl.helper.misc.DateHelper.toString(now, sdf.toPattern());
		}
		Document document  = DocumentHelper.createDocument();
		Element feedElement = document.addElement("feed");
		// Declares the "o" prefix on the root only; the elements below are added without a
		// namespace.
		Namespace feednamespace = new Namespace("o", "http://w3.org/ns/odrl/2/");
		feedElement.add(feednamespace);
		
		feedElement.addElement("updated").addText(nowString);
		feedElement.addElement("author").addElement("name").addText("TopicSelect");
		for(int i=0; i<psContentList.size(); i++)
		{
			String psContent = psContentList.get(i);
			Timestamp publishDatetime = publishDatetimeList.get(i);
			SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
			syndFeedItemInfo.jsonToMap(syndFeedItemInfoList.get(i));
			String feedItemId = feedItemIdList.get(i);
			
		// Parsing each page also fetches every http image it contains, so the loop makes network
		// calls per image.
		PageSemanticsInfo pageSemanticsInfo = getHtmlElementsFromPageSemantics(psContent);
		
			
		String dateIssue = "";
		String updateDatetimeS ="";
		String createDatetimeS  ="";
			try {
				// The issue date comes from the page's date paragraph when it parses as
				// "yyyy-MM-dd HH:mm:ss". Otherwise it comes from the given publish time in the
				// compact pattern.
				dateIssue = sdf.format(publish_date_sdf.parse (pageSemanticsInfo.getArticleDate()));
			} catch (Exception e) {
				dateIssue = com.hp.hpl.helper.misc.DateHelper.toString(publishDatetime, sdf.toPattern());
			}
			try {
				// A null list entry makes toString throw, and the catch then falls back to the
				// current time, as does any parse failure.
				updateDatetimeS = sdf.format(publish_date_sdf.parse(updateDatetimeList.get(i).toString()));
			} catch (Exception e) {
				updateDatetimeS = com.hp.hpl.helper.misc.DateHelper.toString(now, sdf.toPattern());
			}
			try {
				createDatetimeS = sdf.format(publish_date_sdf.parse (createDatetimeList.get(i).toString()));
			} catch (Exception e) {
				createDatetimeS = com.hp.hpl.helper.misc.DateHelper.toString(now, sdf.toPattern());
			}
			
			Element entryElement = feedElement.addElement("entry");
			
			entryElement.addElement("id").addText(feedItemId);
			
			// The title from the item info takes precedence over the page's h1 title.
			if(syndFeedItemInfo.getFeed_entry_title()!="")
				entryElement.addElement("title").addText(syndFeedItemInfo.getFeed_entry_title());
			else
				entryElement.addElement("title").addText(pageSemanticsInfo.getTitle());
			
			entryElement.addElement("updated").addText(updateDatetimeS);
			
			entryElement.addElement("published").addText(createDatetimeS);
			Element authorElement = entryElement.addElement("author");
			authorElement.addElement("name").addText("TopicSelect");
			if(syndFeedItemInfo.getFeed_entry_Topicselect_link()!="")
			entryElement.addElement("Topicselect").addAttribute("link", syndFeedItemInfo.getFeed_entry_Topicselect_link());
			if(syndFeedItemInfo.getFeed_entry_TopicSelectsource_value()!="")
			entryElement.addElement("TopicSelect.source").addAttribute("value", syndFeedItemInfo.getFeed_entry_TopicSelectsource_value());
			
			if(syndFeedItemInfo.getFeed_entry_provider()!="")
			entryElement.addElement("provider").addText(syndFeedItemInfo.getFeed_entry_provider());
			if(syndFeedItemInfo.getFeed_entry_language()!="")
			entryElement.addElement("language").addText(syndFeedItemInfo.getFeed_entry_language());
			if(syndFeedItemInfo.getFeed_entry_publication()!="")
				entryElement.addElement("publication").addText(syndFeedItemInfo.getFeed_entry_publication());
			
			Element contentElement = entryElement.addElement("content");
			contentElement.addAttribute("type", "text/xml");
				
			Element nitfElement = contentElement.addElement("nitf");
			nitfElement.addAttribute("version", "-//IPTC//DTD NITF 3.4//EN")
			.addAttribute("change.date", "October 18, 2006")
			.addAttribute("change.time",  "19:30")
			;
			
			//head
			Element headElement = nitfElement.addElement("head");
			//docdata
			Element docdataElement =headElement.addElement("docdata");
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docid_regsrc()!="")
				docdataElement.addElement("doc-id").addAttribute("regsrc", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docid_regsrc());
			// A date.issue given in the item info is reformatted when it matches the publish
			// pattern and written unchanged otherwise; without one, the page-derived dateIssue is
			// used.
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_dateissue()!=""){
				String dateissue="";
				try {
					dateissue = sdf.format(publish_date_sdf.parse (syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_dateissue()));
				} catch (Exception e) {
					dateissue = syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_dateissue();
				}
				docdataElement.addElement("date.issue").addAttribute("norm", dateissue);
			}
			else
				docdataElement.addElement("date.issue").addAttribute("norm", dateIssue);
			
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_edmsg()!="")
			docdataElement.addElement("ed-msg").addAttribute("info", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_edmsg());
			
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docrights_owner()!="")
				docdataElement.addElement("doc.rights")
				.addAttribute("owner", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docrights_owner())
				.addAttribute("agent", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docrights_agent())
				.addAttribute("type", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docrights_type())
				;
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_doccopyright_holder()!=""){
				String copyRight = syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_doccopyright_holder().replace("&amp;copy;","\u00a9").replace("&copy;","\u00a9");
				if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_doccopyright_year()!="")
				docdataElement.addElement("doc.copyright")
				.addAttribute("holder", copyRight)
				.addAttribute("year", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_doccopyright_year())
				;
				else
					docdataElement.addElement("doc.copyright")
					.addAttribute("holder", copyRight)
					.addAttribute("year", dateIssue.substring(0,4))
					;
			}
			//body
			Element bodyElement = nitfElement.addElement("body");
			Element bodyHeadElement = bodyElement.addElement("body.head");
			Element hedLineElement = bodyHeadElement.addElement("hedline");
			try {
			// Both headline levels get the page title. The empty catch means a failure here leaves
			// the hedline with whatever was added before it.
			hedLineElement.addElement("hl1").addAttribute("id", "headline").addText(pageSemanticsInfo.getTitle());
			hedLineElement.addElement("hl2").addAttribute("id", "originalHeadline").addText(pageSemanticsInfo.getTitle());
			} catch (Exception e) {
			}
			if(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodyhead_distributor()!="")
				hedLineElement.addElement("distributor").addText( syndFeedItemInfo.getFeed_entry_content_nitf_body_bodyhead_distributor());
			if(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodyhead_dateline_location()!="")
				hedLineElement.addElement("dateline")
					.addElement("location")
					.addText(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodyhead_dateline_location());
			
			Element bylineElement = bodyHeadElement.addElement("byline");
			
			String byline = pageSemanticsInfo.getAuthor();
			// An author that is missing or empty gives an empty byline element rather than none.
			if(StringHelper.isEmpty(byline)) byline="";
			bylineElement.addText(byline);
			
			// content
			Element bodyContentElement = bodyElement.addElement("body.content");
			
			List<ImageInfo> imageContents = pageSemanticsInfo.getImageList();
			String mediaId = "";
			// Writes one Photo media element per image in page order, whether or not its fetch
			// succeeded. The basename is the text after the last '/', and the coding is always
			// "jpg".
			for(ImageInfo imageInfo : imageContents){
				Element mediaElement = bodyContentElement.addElement("media");
				mediaId = MD5Util.MD5(imageInfo.getSrc());
				mediaElement.addAttribute("media-type", "Photo");
				if(!StringHelper.isEmpty(imageInfo.getCaption())){
					Element mediaCaption = mediaElement.addElement("media-caption");
					mediaCaption.addElement("p").addText(imageInfo.getCaption());
				}
				
				mediaElement.addElement("media-metadata").addAttribute("href", imageInfo.getSrc());
				mediaElement.addElement("media-metadata").addAttribute("basename",
						imageInfo.getSrc().substring(imageInfo.getSrc().lastIndexOf("/")+1, imageInfo.getSrc().length()));
				mediaElement.addElement("media-reference")
				.addAttribute("height", imageInfo.getHeight()+"")
				.addAttribute("width", imageInfo.getWidth()+"")
				.addAttribute("coding", "jpg");
			}
			
			// A PDF attachment gets its own media element after the photos, with the same href and
			// basename metadata.
			if(!StringHelper.isEmpty(syndFeedItemInfo.getFeed_item_pdf_url())){
				Element pdfElement = bodyContentElement.addElement("media");
				mediaId = MD5Util.MD5(syndFeedItemInfo.getFeed_item_pdf_url());
				pdfElement.addAttribute("media-type", "Pdf");
				
				pdfElement.addElement("media-metadata").addAttribute("href", syndFeedItemInfo.getFeed_item_pdf_url());
				pdfElement.addElement("media-metadata").addAttribute("basename",
						syndFeedItemInfo.getFeed_item_pdf_url().substring(syndFeedItemInfo.getFeed_item_pdf_url().lastIndexOf("/")+1, syndFeedItemInfo.getFeed_item_pdf_url().length()));
			}
			
			if(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodycontent_description()!=""){
				Element  descriptionBlockElement= bodyContentElement.addElement("block").addAttribute("id", "Description");
				descriptionBlockElement.addElement("p").addText(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodycontent_description());
			}
			
			// Only paragraph and subtitle contents become p elements in the Main block. Titles and
			// images are skipped here because they already appear in the hedline and media
			// elements.
			Element blockElement = bodyContentElement.addElement("block").addAttribute("id", "Main");
			List<PageSemanticsContent> rawContents = pageSemanticsInfo.getContents();
			for (int j= 0; j < rawContents.size(); j++) {
				switch (rawContents.get(j).getContentType()) {
				case	PageSemanticsContent.CONTENT_TYPE_TITLE: //title
					
					break;
				case	PageSemanticsContent.CONTENT_TYPE_IMG://image
					
					break;
				case	PageSemanticsContent.CONTENT_TYPE_PARA://<p> text
				case	PageSemanticsContent.CONTENT_TYPE_SUB_TITLE:
					blockElement.addElement("p").addText((String)rawContents.get(j).getContent());
				
					break;
				default:
					break;
				}
			}
			
		}
		return docToString(document);
		
	}
	
	/**
	 * Single-item form of convertPageSemanticsToFeedList: it builds the same feed layout with one
	 * entry, taking the item's times directly as arguments.
	 */
	public static String convertPageSemanticsToNitf(String psContent, Timestamp publishDatetime,SyndFeedItemInfo syndFeedItemInfo, String feedItemId, Timestamp updateDatetime, Timestamp createDatetime) {
		
		PageSemanticsInfo pageSemanticsInfo = getHtmlElementsFromPageSemantics(psContent);
		Document document  = DocumentHelper.createDocument();
		Timestamp now = com.hp.hpl.helper.misc.DateHelper.now();
		String dateIssue = "";
		String updateDatetimeS ="";
		String createDatetimeS  ="";
		String nowString = "";
			try {
				dateIssue = sdf.format(publish_date_sdf.parse (pageSemanticsInfo.getArticleDate()));
			} catch (Exception e) {
				dateIssue = com.hp.hpl.helper.misc.DateHelper.toString(publishDatetime, sdf.toPattern());
			}
			try {
				// A null updateDatetime throws inside the try and falls back to the current time,
				// the same as a parse failure; createDatetime below works the same way.
				updateDatetimeS = sdf.format(publish_date_sdf.parse (updateDatetime.toString()));
			} catch (Exception e) {
				updateDatetimeS = com.hp.hpl.helper.misc.DateHelper.toString(now, sdf.toPattern());
			}
			try {
				createDatetimeS = sdf.format(publish_date_sdf.parse (createDatetime.toString()));
			} catch (Exception e) {
				createDatetimeS = com.hp.hpl.helper.misc.DateHelper.toString(now, sdf.toPattern());
			}
			try {
				nowString = sdf.format(publish_date_sdf.parse (now.toString()));
			} catch (Exception e) {
				nowString = com.hp.hpl.helper.misc.DateHelper.toString(now, sdf.toPattern());
			}
			
			// Built only after all four date strings are ready, because the feed's updated element
			// and the entry's dates read them.
			Element feedElement = document.addElement("feed");
			Namespace feednamespace = new Namespace("o", "http://w3.org/ns/odrl/2/");
			feedElement.add(feednamespace);
			feedElement.addElement("updated").addText(nowString);
			feedElement.addElement("author").addElement("name").addText("TopicSelect");
			
			Element entryElement = feedElement.addElement("entry");
			entryElement.addElement("id").addText(feedItemId);
			
			if(syndFeedItemInfo.getFeed_entry_title()!="")
				entryElement.addElement("title").addText(syndFeedItemInfo.getFeed_entry_title());
			else
				entryElement.addElement("title").addText(pageSemanticsInfo.getTitle());

			entryElement.addElement("updated").addText(updateDatetimeS);
			
			entryElement.addElement("published").addText(createDatetimeS);
			Element authorElement = entryElement.addElement("author");
			authorElement.addElement("name").addText("TopicSelect");
			if(syndFeedItemInfo.getFeed_entry_Topicselect_link()!="")
			entryElement.addElement("Topicselect").addAttribute("link", syndFeedItemInfo.getFeed_entry_Topicselect_link());
			if(syndFeedItemInfo.getFeed_entry_TopicSelectsource_value()!="")
			entryElement.addElement("TopicSelect.source").addAttribute("value", syndFeedItemInfo.getFeed_entry_TopicSelectsource_value());
			
			if(syndFeedItemInfo.getFeed_entry_provider()!="")
			entryElement.addElement("provider").addText(syndFeedItemInfo.getFeed_entry_provider());
			if(syndFeedItemInfo.getFeed_entry_language()!="")
			entryElement.addElement("language").addText(syndFeedItemInfo.getFeed_entry_language());
			if(syndFeedItemInfo.getFeed_entry_publication()!="")
				entryElement.addElement("publication").addText(syndFeedItemInfo.getFeed_entry_publication());
			
			Element contentElement = entryElement.addElement("content");
			contentElement.addAttribute("type", "text/xml");
				
			Element nitfElement = contentElement.addElement("nitf");
			nitfElement.addAttribute("version", "-//IPTC//DTD NITF 3.4//EN")
			.addAttribute("change.date", "October 18, 2006")
			.addAttribute("change.time",  "19:30")
			;
			
			//head
			Element headElement = nitfElement.addElement("head");
			//docdata
			Element docdataElement =headElement.addElement("docdata");
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docid_regsrc()!="")
				docdataElement.addElement("doc-id").addAttribute("regsrc", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docid_regsrc());
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_dateissue()!=""){
				String dateissue="";
				try {
					dateissue = sdf.format(publish_date_sdf.parse (syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_dateissue()));
				} catch (Exception e) {
					dateissue = syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_dateissue();
				}
				docdataElement.addElement("date.issue").addAttribute("norm", dateissue);
			}
			else
				docdataElement.addElement("date.issue").addAttribute("norm", dateIssue);
			
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_edmsg()!="")
			docdataElement.addElement("ed-msg").addAttribute("info", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_edmsg());
			
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docrights_owner()!="")
				docdataElement.addElement("doc.rights")
				.addAttribute("owner", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docrights_owner())
				.addAttribute("agent", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docrights_agent())
				.addAttribute("type", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_docrights_type())
				;
			if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_doccopyright_holder()!=""){
				String copyRight = syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_doccopyright_holder().replace("&amp;copy;","\u00a9").replace("&copy;","\u00a9");
				if(syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_doccopyright_year()!="")
				docdataElement.addElement("doc.copyright")
				.addAttribute("holder", copyRight)
				.addAttribute("year", syndFeedItemInfo.getFeed_entry_content_nitf_head_docdata_doccopyright_year())
				;
				else
					docdataElement.addElement("doc.copyright")
					.addAttribute("holder", copyRight)
					.addAttribute("year", dateIssue.substring(0,4))
					;
			}
			//body
			Element bodyElement = nitfElement.addElement("body");
			Element bodyHeadElement = bodyElement.addElement("body.head");
			Element hedLineElement = bodyHeadElement.addElement("hedline");
			try {
			hedLineElement.addElement("hl1").addAttribute("id", "headline").addText(pageSemanticsInfo.getTitle());
			hedLineElement.addElement("hl2").addAttribute("id", "originalHeadline").addText(pageSemanticsInfo.getTitle());
			} catch (Exception e) {
			}
			if(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodyhead_distributor()!="")
				hedLineElement.addElement("distributor").addText( syndFeedItemInfo.getFeed_entry_content_nitf_body_bodyhead_distributor());
			if(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodyhead_dateline_location()!="")
				hedLineElement.addElement("dateline")
					.addElement("location")
					.addText(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodyhead_dateline_location());
			
			Element bylineElement = bodyHeadElement.addElement("byline");
			
			String byline = pageSemanticsInfo.getAuthor();
			if(StringHelper.isEmpty(byline)) byline="";
			bylineElement.addText(byline);
			
			// content
			Element bodyContentElement = bodyElement.addElement("body.content");
			
			List<ImageInfo> imageContents = pageSemanticsInfo.getImageList();
			String mediaId = "";
			// Same per-image media layout as in convertPageSemanticsToFeedList.
			for(ImageInfo imageInfo : imageContents){
				Element mediaElement = bodyContentElement.addElement("media");
				mediaId = MD5Util.MD5(imageInfo.getSrc());
				mediaElement.addAttribute("media-type", "Photo");
				if(!StringHelper.isEmpty(imageInfo.getCaption())){
					Element mediaCaption = mediaElement.addElement("media-caption");
					mediaCaption.addElement("p").addText(imageInfo.getCaption());
				}
				
				mediaElement.addElement("media-metadata").addAttribute("href", imageInfo.getSrc());
				mediaElement.addElement("media-metadata").addAttribute("basename",
						imageInfo.getSrc().substring(imageInfo.getSrc().lastIndexOf("/")+1, imageInfo.getSrc().length()));
				mediaElement.addElement("media-reference")
				.addAttribute("height", imageInfo.getHeight()+"")
				.addAttribute("width", imageInfo.getWidth()+"")
				.addAttribute("coding", "jpg");
			}
			
			if(!StringHelper.isEmpty(syndFeedItemInfo.getFeed_item_pdf_url())){
				Element pdfElement = bodyContentElement.addElement("media");
				mediaId = MD5Util.MD5(syndFeedItemInfo.getFeed_item_pdf_url());
				pdfElement.addAttribute("media-type", "Pdf");
				
				pdfElement.addElement("media-metadata").addAttribute("href", syndFeedItemInfo.getFeed_item_pdf_url());
				pdfElement.addElement("media-metadata").addAttribute("basename",
						syndFeedItemInfo.getFeed_item_pdf_url().substring(syndFeedItemInfo.getFeed_item_pdf_url().lastIndexOf("/")+1, syndFeedItemInfo.getFeed_item_pdf_url().length()));
			}
			
			
			if(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodycontent_description()!=""){
				Element  descriptionBlockElement= bodyContentElement.addElement("block").addAttribute("id", "Description");
				descriptionBlockElement.addElement("p").addText(syndFeedItemInfo.getFeed_entry_content_nitf_body_bodycontent_description());
			}
			
			// Main block built from the ordered contents, keeping paragraphs and subtitles as p
			// elements.
			Element blockElement = bodyContentElement.addElement("block").addAttribute("id", "Main");
			List<PageSemanticsContent> rawContents = pageSemanticsInfo.getContents();
			for (int j= 0; j < rawContents.size(); j++) {
				switch (rawContents.get(j).getContentType()) {
				case	PageSemanticsContent.CONTENT_TYPE_TITLE: //title
					
					break;
				case	PageSemanticsContent.CONTENT_TYPE_IMG://image
					
					break;
				case	PageSemanticsContent.CONTENT_TYPE_PARA://<p> text
				case	PageSemanticsContent.CONTENT_TYPE_SUB_TITLE:
					blockElement.addElement("p").addText((String)rawContents.get(j).getContent());
				
					break;
				default:
					break;
				}
			}
			
		
		// Pretty-printed UTF-8 text; it is "" if serialization fails.
		return docToString(document);
		
	}
	
	public static String docToString(Document doc) {
		// Uses UTF-8, the only encoding that decodes the writer's output correctly.
		return docToString(doc, true, "UTF-8");
	}

	/**
	 * 根据document生成字符串
	 * @param doc Document对象
	 * @param newLine 未使用
	 * @param encoding 编码
	 * @return String 对象
	 */
	public static String docToString(Document doc, boolean newLine, String encoding) {
		String str = "";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputFormat format = OutputFormat.createPrettyPrint();
			// The bytes are always written as UTF-8, with a matching declaration. encoding only
			// chooses how those bytes are decoded back, so only a UTF-8 name keeps non-ASCII text
			// intact.
			format.setEncoding("utf-8");
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			str = out.toString(encoding);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return str;
	}
	
	private static byte[] getImageData(String imageUrl){
		// Same encoding trick as in getHtmlElementsFromPageSemantics, but without cutting the
		// query. Its suffix is whatever follows the last dot of the encoded URL.
		String imgUrl = URLEncoder.encode(imageUrl);
		
		imgUrl = imgUrl.replaceAll("%3A", ":");
        imgUrl = imgUrl.replaceAll("%2F", "/");
        imgUrl = imgUrl.replaceAll("\\+", "%20");
		String[] urlSplit = imgUrl.split("\\.");
		String imgTyp = urlSplit[urlSplit.length-1];
		
		try {
			URL url = new URL(imgUrl);
			BufferedImage image = null;
			image = ImageIO.read(url);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			ImageIO.write(image, imgTyp, bas); 
	        return bas.toByteArray(); 
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returned after a malformed URL or an I/O error; the exception is only printed.
		return null;
	}
	
	private static void setSystemProxy(boolean isNeedProxy, String proxyHost, String proxyPort){
		// These are JVM-wide system properties, so once set they apply to every later HTTP
		// connection in the process, not just this class's.
		if(isNeedProxy && (proxyHost!=null||proxyPort!=null)){
			System.setProperty("http.proxyHost", proxyHost);
	        System.setProperty("http.proxyPort", proxyPort);
		}
	}

	/**
	 * @param args
	 * @throws IOException 
	 * @throws URISyntaxException 
	 * @throws DocumentException 
	 */
	public static void main(String[] args) throws DocumentException, URISyntaxException, IOException {
		
		// Traces the suffix cut used for images: lastIndexOf gives 3, so this prints "jpg".
		String imgTyp="jpg%3Fw%3D295";
		
		int endIndex = imgTyp.lastIndexOf("%3F");
		if(endIndex > 0){
			imgTyp = imgTyp.substring(0,endIndex);
			
		}
		else {
			imgTyp = imgTyp.substring(0);
			
		}
		System.out.println(imgTyp);
		
	}
	
	/**
	 * Counts runs of characters between separators. Only space, tab and newline separate words, so
	 * '\r' and punctuation count as word characters. For example, "a  b\tc\n" gives 3, and null or
	 * empty text gives 0.
	 */
	public static int getWordCount(String text) {
      if (StringHelper.isEmpty(text)) {
      	return 0;
      }
      int len = text.length();
      boolean inWord = false;
      int numChars = 0;
      int numWords = 0;
      int numLines = 0;
      char c;
      for (int i = 0; i < len; ++i) {
      	c = text.charAt(i);
      	++numChars;
      	switch (c) {
      		case '\n':
      		// Newline falls through to the space case, so it also ends a word.
      		++numLines;  // fall through
      		case ' ':
      		case '\t':
      			if (inWord) {
      				++numWords;
      				inWord = false;
      			}
      			break;
      		default:
      			inWord = true;
      	}
      }
      // Counts a final word that has no separator after it.
      if (inWord) {
      	++numWords;
      }
      return numWords;
		
	}
}
