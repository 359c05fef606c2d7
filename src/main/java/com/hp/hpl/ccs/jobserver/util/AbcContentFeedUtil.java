/*
 * Polls an FTP directory for news XML files, turns each new one into page-semantics XML, and saves
 * one FeedItem per file. getAbcContentFeedItems lists the remote files and keeps those matching
 * the wildcard and time window. It skips any whose item hash is already stored, downloads the rest
 * into a temp "abc" directory, and passes each to ConvertToPageSemantics. That method parses the
 * downloaded XML and builds a reading path of title, byline, date, paragraphs and one photo,
 * fetching the photo over the same open FTP session. The caller then derives headline, text, image
 * and count fields from the returned page-semantics string before saving. isInsideDir checks every
 * local write path, and getImage is a separate loader for http and https image URLs.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.IFeedItemDAO;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.util.aws.S3Util;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.util.DateUtility;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.hp.hpl.pvplatform.pagesem.TextChunk;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;
import org.dom4j.DocumentException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class AbcContentFeedUtil {
	private static Log log = LogFactory.getLog(AbcContentFeedUtil.class);
	
	/**
	 * Output pattern for the article date; it pairs with sdf, which parses DateAndTime text such
	 * as "20140305T142000GMT", and the reformatted value ("2014-03-05 14:20:00" when the JVM zone
	 * is GMT) comes out in the JVM's default time zone.
	 */
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
	/**
	 * The final page-semantics XML is rewritten so that this prefix becomes PS_IMAGE_START; it has
	 * no regex metacharacters, so replaceAll matches it literally.
	 */
	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public static final String PS_IMAGE_START = "src=\"";
	public static final String ABC_PATH = "abc";
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmssz");
	
	public static List<FeedItem> getAbcContentFeedItems(   FeedInfo feedInfo,
														    Timestamp startDatetime,
														    Timestamp endDatetime,
														    Timestamp lastCheckDatetime,
														    final DAO dao,
														    final IFeedItemDAO feedItemDAOH) {
		// Delegates with no proxy: null host, user and password, and port 0.
		return getAbcContentFeedItems( feedInfo, 
								    startDatetime, 
								    endDatetime, 
								    lastCheckDatetime,
								    null, 
									0,                                 
									null,                               
									null, 
									dao, 
									feedItemDAOH );
	}

	public static List<FeedItem> getAbcContentFeedItems(   FeedInfo feedInfo,
														    Timestamp startDatetime,
														    Timestamp endDatetime,
														    Timestamp lastCheckDatetime,
														    String proxyHost,
														    int proxyPort, 
														    String proxyUser,
														    String proxyPassword,
														    final DAO dao,
														    final IFeedItemDAO feedItemDAOH) {
		log.info("@@@ getAbcContentFeedItems ->" + FtpUtil.maskFtpUrl(feedInfo.getSourceUrl())+",lastCheckDatetime ->"+ lastCheckDatetime+",startDatetime ->"+ startDatetime+",endDatetime->"+endDatetime );
		// get property from source url
		
		String sourceUrl = "";

		
		// Without a wildcard filter in the source URL, the indicator parameter and a default
		// "*.xml" filter are appended as a query string, so FtpUtil.parseFtpUrl always has a
		// filter to return.
		if (!feedInfo.getSourceUrl().contains(
				CommonConsts.FEED_URL_REQ_PARAM.FTP_WILDCARD_FILTER.v())) {
			sourceUrl = feedInfo.getSourceUrl()
					+ "?"
					+ CommonConsts.FEED_URL_REQ_PARAM.INDICATOR_DEF.v()
					+ "="
					+ CommonConsts.FEED_URL_REQ_PARAM.INDICATOR_VAL.v()
					+ "&"
					+ CommonConsts.FEED_URL_REQ_PARAM.FTP_WILDCARD_FILTER.v()
					+ "=" + "*.xml";
		} else {
			sourceUrl = feedInfo.getSourceUrl();
		}
			
		
		FtpUrlVO urlVO = FtpUtil.parseFtpUrl(sourceUrl);
		log.info("@@@ getAbcContentFeedItems ->" + urlVO);
		List<FeedItem> itemLst = new ArrayList<FeedItem>();
		FTPClient ftp = null;
		try {
			String server = urlVO.getHost();
			int port = urlVO.getPort();

			String remoteDir = urlVO.getRemoteDir();
			String userName = urlVO.getUsername();
			String password = urlVO.getPassword();

			String localDir = null;
			if (localDir == null) {
				// localDir is the JVM temp directory plus "abc" and always ends with a separator,
				// so the first branch at 209 builds the local file path.
				localDir = new File(System.getProperty("java.io.tmpdir"), ABC_PATH).getPath() + File.separator;
			}
			FileHelper.makeSureDirExist(localDir);
			final String wildcards = urlVO.getFileWildFilter();
			// Final copies are needed because the anonymous FTPFileFilter below captures them.
			final Timestamp fLastCheckDatetime = lastCheckDatetime;

			ftp = FtpUtil.ftpConnect(server, port, proxyHost,proxyPort, proxyUser, proxyPassword);
			// A RuntimeException is not caught by the IOException handler below, so it reaches the
			// caller; ftp is still null, so the finally block does nothing.
			if (null == ftp) {
				throw new RuntimeException(
						"Create FTP connect failed. server->" + server
								+ ",port->" + port + ",usename->" + userName
								+ ",password->" + "***" +",proxyHost->"+proxyHost+",proxyPort->"+proxyPort+",proxyUser->"+proxyUser+",proxyPassword->"+"***");
			}
			// A failed login logs out and throws to the caller; the finally block then disconnects
			// if the socket is still open.
			if (!ftp.login(userName, password)) {
				ftp.logout();
				log.error(userName + " could not connect to server[" + server
						+ " " + port + "] .");
				throw new IllegalArgumentException("ftp server ->" + server
						+ "invaild username or password!");

			}
			
			int reply = ftp.getReplyCode();
			// A non-positive reply after login ends the poll with an empty list instead of an
			// exception.
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return itemLst;
			}

			// Binary mode keeps XML and image bytes unchanged during transfer; passive mode makes
			// the client open the data connections.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			log.info("Current directory is " + ftp.printWorkingDirectory());
			if (StringUtils.isNotEmpty(remoteDir)) {
				ftp.changeWorkingDirectory(remoteDir);
			}
			String curRemoteDir = ftp.printWorkingDirectory();
			 // A file is accepted only if it is a regular file, its name matches the wildcard
			 // case-insensitively, and its timestamp is strictly after both lastCheck and start
			 // and strictly before end. With lastCheck 10:00, start 09:00 and end 12:00, an 11:00
			 // file passes and a 10:00 file fails.
			 FTPFile[] ftpFiles = ftp.listFiles(remoteDir, new FTPFileFilter()
                { 
                    public boolean accept(FTPFile aFTPFile) 
                    { 
						if( aFTPFile.isFile() && 
								FilenameUtils.wildcardMatch(aFTPFile.getName(), wildcards,
										IOCase.INSENSITIVE)){
							Timestamp fileTime = new Timestamp(aFTPFile.getTimestamp().getTimeInMillis());
							if( fileTime.after(fLastCheckDatetime ) && 
								fileTime.after(startDatetime)       && 
								fileTime.before(endDatetime)     ) {
								return true;
							}
							else {
								return false;
							}
						}else{
							return false;
						}
                    } 
                });     
			String contentType      = null;
			String localFile        = null;
			String cloudPath        = null;
			File tmpFile            = null;
			String uniqueURL        = null;
			Integer feedItemType = CommonConsts.SOURCE_TYPE.ABC_CONTENT.v();	
			Timestamp now       = DateHelper.now();
			ArticleNode articleNode = null;
			PageSemanticsInfo psInfo = null;
			if( ftpFiles != null && ftpFiles.length > 0 ){
				for (FTPFile file : ftpFiles) {
					if( file.isFile()){
						log.info("File is " + file.getName());
						
						if (localDir.endsWith(File.separator)) {
							localFile = localDir + file.getName();
						} else {
							localFile = localDir + "/" + file.getName();
						}
						// A listed name that canonicalizes outside localDir, such as one
						// containing "../", is skipped before anything is written.
						if (!isInsideDir(localDir, localFile)) {
							log.warn("File " + file.getName() + " resolves outside " + localDir + ", skipped.");
							continue;
						}
						
						FeedItem fItem = new FeedItem();
						fItem.setFeedInfo(feedInfo);
						fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
						fItem.setFeedItemType(feedItemType);
						// The remote directory plus file name becomes the item URL from which the
						// URL hash is made; the item hash is what the lookup at 242 uses to skip
						// files stored earlier.
						if (curRemoteDir.endsWith(File.separator)) {
							uniqueURL = curRemoteDir + file.getName();
						} else {
							uniqueURL = curRemoteDir + File.separator + file.getName();
						}
						fItem.setFeedItemUrl( uniqueURL );
						fItem.setFeedItemUrlHash( fItem.makeURLHash() );
						fItem.setFeedItemHash(fItem.makeItemHash());
						
						fItem.setCreateDatetime(now);
						fItem.setLastUpdateDatetime(now);
						fItem.setLastCheckDatetime(now);
						
						
						
						// Feeds flagged as needing review yield NON_REVIEWED items; all others are
						// marked AUTO_REVIEWED.
						fItem.setReviewFlag(feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() ? CommonConsts.REVIEW_FLAG.NON_REVIEWED.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());					
						
						// if this item exists in database
						try{
							// Known items are skipped before any download. A failing lookup also
							// skips the file rather than risking a duplicate.
							if(feedItemDAOH.isExistFeedItemHash(fItem.getFeedItemHash())){
								log.info("File is " + file.getName()+ " item exists in DB.");
								continue;
							}
							else{
								log.info("File is " + file.getName()+ " item is new.");
							}
							
						}
						catch(Exception e){
							continue;
						}
							
						
						
						
						// The download overwrites any earlier local copy of the same name. The
						// stream closes even if retrieveFile throws, but such an IOException
						// reaches the outer handler, which stops the loop and returns the items
						// gathered so far.
						OutputStream output = new FileOutputStream(localFile);
					    try {
					        ftp.retrieveFile(file.getName(), output);
					    } finally {
					        output.close();
					    }
					    
					    // The conversion re-reads the file just written to localDir and reuses the
					    // open FTP session to fetch the article photo.
					    SyndFeedItemInfo syndFeedItemInfo = ConvertToPageSemantics(file.getName(),  ftp,  curRemoteDir, localDir);
					  	String psStr = syndFeedItemInfo.getFeed_item_content();
					  	fItem.setFeedItemInfo(syndFeedItemInfo.mapToJson());
					  	try {
					  		// The early returns in ConvertToPageSemantics set no content, so files
					  		// with no DateAndTime, several DataContent blocks or a parse error are
					  		// dropped here without being saved.
					  		if (StringHelper.isEmpty(psStr)) {
								log.info("File is " + file.getName()+ " item is deleted because psStr is empty.");
								continue;
							}
							articleNode = PagesemanticsUtil.getArticleNodeFromString( psStr );
								
							fItem.setNodeFlag(articleNode.getNodeFlag());
							fItem.setTextNode(articleNode.getTextNode());
							fItem.setPageNo(1);
							
							fItem.setFeedItemHeadline(articleNode.getTitleNode());
							if(StringHelper.isEmpty(fItem.getFeedItemHeadline())){
								fItem.setFeedItemHeadline("N/A");
							}
							fItem.setImageNode(articleNode.getImageNode());
							// The raw page-semantics XML is stored as the item data, encoded with
							// the configured charset; its byte length is recorded at 300.
							fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));
							
							// Character and word totals come from the HTML elements extracted from
							// the same page-semantics string.
							psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);
							fItem.setCharCount( psInfo.getTotalCharCount() );
							fItem.setWordCount( psInfo.getTotalWordCount() );

							try {
								fItem.setImageNodeData(JsonHelper.toJsonString(
										psInfo.getImageList(),
										ImageInfo.class,
										new String[] { "data", "imageType" }
										)
												.getBytes(ConfigProperties.charset));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							fItem.setFeedItemDataLength(
									fItem.getFeedItemData() != null ? fItem.getFeedItemData().length : 0L);
							// The article date uses the pattern the date chunk was written in; if
							// parsing fails or no date exists, the check at 311 falls back to the
							// poll time.
							if( psInfo.getArticleDate() != null ){
								try {
									fItem.setPublishDatetime(DateUtility.string2Timestamp("yyyy-MM-dd HH:mm:ss", psInfo.getArticleDate()));
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							if( fItem.getPublishDatetime() == null ){
								fItem.setPublishDatetime(now);
							}
							// Items that parsed fully are flagged AS. The catch blocks below flag
							// PE with article flag NO, but those items are still saved.
							fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
							fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
							
							
						} catch (DocumentException e) {
							log.debug( ":::feedItem->" + fItem.getFeedItemUrl() + 
											" Parse Article Node error." +
										"error->" + e );
							fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
							fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
						} catch (IOException e) {
							log.debug( ":::feedItem->" + fItem.getFeedItemUrl() + 
											" AP XML output error." +
										"error->" + e );
							fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
							fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
						}
						// Refreshed after parsing so the update time reflects when processing
						// ended, not the start of the poll.
						fItem.setLastUpdateDatetime(DateHelper.now());
			
						// A failed save leaves the item out of the returned list; the loop
						// continues with the next file.
						try {
							dao.saveOrUpdate(fItem);
						} catch (Exception e) {
							log.debug( ":::feedItem->" + fItem.getFeedItemUrl() + 
											" fail to save " +
										"error->" + e );
							continue;
						}
						itemLst.add(fItem);
					}
				}
			}
			ftpFiles = null;
			// On the normal path the session is logged out and closed here; the finally block
			// covers exits by exception.
			ftp.logout();
			ftp.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ftp != null && ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					log.warn("FTP disconnect failed. error->" + e);
				}
			}
		}		
		return itemLst;
	}

	
	public static void main(String[] args) {
		ConvertToPageSemantics("5391318.xml",null,null,"d:/");
	}
			

	/**
	 * convert the news XML into pagesemantic format
	 * @param fileName
	 * @param ftp 
	 * @param curRemoteDir
	 * @param localDir 
	 */
	public static SyndFeedItemInfo ConvertToPageSemantics(String fileName ,FTPClient ftp, String curRemoteDir, String localDir) {
		try {
			// The parser loads no external DTD, does not expand entities, and resolves entities
			// through NoOpEntityResolver, so parsing reads only the local file.
			SAXBuilder sb = new SAXBuilder();
			sb.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			sb.setExpandEntities(false);
			sb.setEntityResolver(new NoOpEntityResolver());
			String localFileName = "";
			if (localDir.endsWith(File.separator)) {
				localFileName  = localDir + fileName ;
			} else {
				localFileName  = localDir + "/" + fileName;
			}	
		
			File xmlFile = null;
			xmlFile = new File(localFileName);
			Document doc = sb.build(xmlFile);
			Element root = doc.getRootElement();
			// init image map
			Map<String, String> imageMap = new HashMap<String, String>();
			// strip namespaces from all elements
			Iterator elementIter = doc.getRootElement().getDescendants( new ElementFilter() );
			while ( elementIter.hasNext() ) {
			    Element element = (Element) elementIter.next();
			    if( element.getNamespace() != null){
			    	element.setNamespace(null);
			    }
			}
			
			
			TextChunk para = null;
			PageSemantics ps = new PageSemantics();
			ReadingPath bb = ps.newBackbone();
			SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
			
			Element dateAndTimeEl  = (Element) XPath.selectSingleNode( root, "//NewsEnvelope/DateAndTime");
			// Without a DateAndTime element, the result carries no content and the caller skips
			// the file.
			if(null==dateAndTimeEl){
				return syndFeedItemInfo;
			}
			// Feed_item_info
			
			syndFeedItemInfo.setFeed_entry_title(APFeedUtil.getValueFromNode( root, "//NewsComponent[@Duid='text']/NewsLines/HeadLine"));
			syndFeedItemInfo.setFeed_entry_published(APFeedUtil.getValueFromNode( root, "//NewsEnvelope/DateAndTime"));
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_doccopyright_holder(APFeedUtil.getValueFromNode( root, "//NewsComponent[@Duid='text']/RightsMetadata/Copyright/CopyrightHolder/Origin"));
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_doccopyright_year(APFeedUtil.getValueFromNode( root, "//NewsComponent[@Duid='text']/RightsMetadata/Copyright/CopyrightDate"));
			syndFeedItemInfo.setFeed_item_url(fileName);
			
			// 1. Title (title)
			
			Text titleEl   = (Text) XPath.selectSingleNode( root, "//NewsComponent[@Duid='text']/NewsLines/HeadLine/text()");
			if (titleEl != null ) {
				TextChunk title = bb.addTitle();
				title.addText(titleEl.getTextNormalize());
			}
			
			// 2. Byline (author)
			Text bylineEl = (Text) XPath.selectSingleNode( root, "//NewsComponent[@Duid='text']/NewsLines/ByLine/text()");
			if (bylineEl != null && !StringHelper.isEmpty(bylineEl.getTextNormalize())) {
				TextChunk bylineText = bb.addAuthor();
				bylineText.addText(bylineEl.getTextNormalize());
			}
			
			// 3. Date
			Element dateEl = (Element) XPath.selectSingleNode( root, "//NewsEnvelope/DateAndTime");
			if (dateEl != null ) {
				// The date chunk is added before parsing, so on a ParseException it stays empty
				// and dateissue is left unset.
				TextChunk dateText = bb.addDate();
				try {
					dateText.addText(publish_date_sdf.format(sdf.parse(dateEl.getTextNormalize())));
					syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_dateissue(publish_date_sdf.format(sdf.parse(dateEl.getTextNormalize())));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			// 4. Process body content (<p> or list, image, <br/> )
			List<Element> blockEls = XPath.selectNodes( root, "//NewsComponent[@Duid='text']/ContentItem/DataContent");
			// More than one text DataContent block is not handled: an empty result is returned and
			// the file is skipped.
			if(blockEls.size()>1){
				return  new SyndFeedItemInfo();
			}
			
			Element bodyContentEl = (Element) XPath.selectSingleNode( root, "//NewsComponent[@Duid='text']/ContentItem/DataContent");
			Element contentChild = null;
			if( bodyContentEl != null ){
				// Each element child of DataContent that has no children, or is a p or h4, becomes
				// one paragraph; the element children of any other child are passed on one by one.
				// For example, <div><p>a</p><p>b</p></div> yields two paragraphs. Text directly
				// under DataContent is ignored.
				for( Object contentChildObj : bodyContentEl.getChildren() ){
					// process each child of <DataContent>
					if (contentChildObj instanceof Element){
						contentChild = (Element) contentChildObj;
						List<Object> blockChilds =null;
						blockChilds = contentChild.getChildren();
						if((blockChilds==null)||(blockChilds.size() == 0)||(contentChild.getName().equalsIgnoreCase("p"))||(contentChild.getName().equalsIgnoreCase("h4"))){
							parseElement(bb, contentChild);
						}
						else{
							for(Object blockChild : blockChilds )
							{
								if(blockChild instanceof Element){
									parseElement(bb, blockChild);
								}
							}
						}
					}
				}
			}
			
			// 5. Image (img)
			Element photoContentEl  = (Element) XPath.selectSingleNode( root, "//NewsComponent[@Duid='photos']/NewsComponent/ContentItem[contains(@Href,'700x394')]");

			Element photoCaptionEl  = (Element) XPath.selectSingleNode( root, "//NewsComponent[@Duid='photos']/NewsComponent/NewsLines/NewsLine/NewsLineText");

			Element photoCreditEl  = (Element) XPath.selectSingleNode( root, "//NewsComponent[@Duid='photos']/NewsComponent/NewsLines/CreditLine");

			
			
			String imageCaption="";
			String imageSrc="";
			String imageHeight ="";
			String imageWidth = "";
			String imageCloudUrl = "";
			String imageName = "";
			String imageCredit = "";
			String localImagePath ="";
			
			if( photoContentEl != null ){
				String remoteImagePath = "";
				imageName = photoContentEl.getAttribute("Href").getValue();
				// download image from ftp
				if (curRemoteDir.endsWith(File.separator)) {
					remoteImagePath = curRemoteDir + imageName;
				} else {
					remoteImagePath = curRemoteDir + File.separator + imageName;
				}

				localImagePath = localDir+ File.separator + imageName;
				boolean isDownloaded = false;
				// The photo is fetched by its full remote path only if its local path stays within
				// localDir; if it is skipped or retrieveFile returns false, no illustration or
				// credit is added.
				if (isInsideDir(localDir, localImagePath)) {
					OutputStream output = new FileOutputStream(localImagePath);
				    try {
				        isDownloaded =  ftp.retrieveFile(remoteImagePath, output);
				    } finally {
				        output.close();
				    }
				} else {
					log.warn("Image " + imageName + " resolves outside " + localDir + ", skipped.");
				}
				
				if (isDownloaded ){
	
					if (photoCaptionEl != null) {
						imageCaption = photoCaptionEl.getTextTrim();
					}

					imageHeight = "394";
					imageWidth = "700";
					
					// The downloaded photo is uploaded to the default bucket's image directory,
					// with the content type guessed from the file name.
					imageCloudUrl = CloudUtil
							.uploadFileToCloud(localImagePath,
								ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ImageDir(),
								-1702967296,
								S3Util.guessContentType(localImagePath));
						
					// The illustration points at the cloud URL, with the caption appended after a
					// fixed separator character; an empty URL adds no illustration, but the credit
					// below is still added.
					if( !StringHelper.isEmpty(imageCloudUrl)){
						bb.addIllustration(imageCloudUrl, imageCloudUrl + "\uffe5"+imageCaption,Integer.parseInt(imageWidth),Integer.parseInt(imageHeight));
						imageMap.put(imageSrc, imageSrc);
					}
					
					
					if (photoCreditEl != null) {
						imageCredit = photoCreditEl.getTextTrim();
						if (!StringHelper.isEmpty(imageCredit)) {
							TextChunk photoCredit = bb.addPhotocredit();
							photoCredit.addText(imageCredit);
						}
					}
					
				}

			}

			// The reading path is serialized and legacy image prefixes are normalized; this string
			// is the content the caller checks for emptiness.
			syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));	
			return  syndFeedItemInfo;
			
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Parse and I/O errors yield an empty result, so the caller drops the file.
		return new SyndFeedItemInfo();
		
	}

	/**
	 * Canonical paths resolve "..", "." and symlinks before comparison. With base /tmp/abc,
	 * "/tmp/abc/../x.xml" becomes /tmp/x.xml, which neither equals the base nor starts with
	 * "/tmp/abc/", so it returns false. Appending the separator also rejects siblings such as
	 * /tmp/abcd.
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * A p, h4 or any other element becomes one paragraph holding the concatenated text of all its
	 * descendants. A blockquote becomes one paragraph per p or h4 child, and its other children
	 * are dropped. The argument must be an Element.
	 */
	private static void parseElement(ReadingPath bb, Object blockChild) {
		TextChunk para;
		Element element = (Element)blockChild;
		if((element.getName().equalsIgnoreCase("p"))||(element.getName().equalsIgnoreCase("h4"))){
	    	para = bb.addPara();
	    	para.addText( element.getValue() );	
		}
		else if(element.getName().equalsIgnoreCase("blockquote")){
		    List<Element> bqElements = element.getChildren();
		    for (Element bqElement : bqElements) {	
					if((bqElement.getName().equalsIgnoreCase("p"))||(bqElement.getName().equalsIgnoreCase("h4"))){
						para = bb.addPara();
						para.addText( bqElement.getValue() );	
					}
				}
		}
		else{
	    	para = bb.addPara();
	    	para.addText( element.getValue() );
		}
	}


	
	/**
	 * http URLs are read directly by JAI. https URLs are first downloaded, through the configured
	 * proxy if enabled, to a temp file in the working directory named with a random UUID plus the
	 * URL's file name; that file is loaded with JAI and then deleted. Other schemes and any
	 * failure yield null, and the scheme check ignores case.
	 */
	public static BufferedImage getImage(String imageUrl) {
		if (StringHelper.isEmpty(imageUrl)) {
			return null;
		}

		BufferedImage image = null;
		if (imageUrl.toLowerCase().startsWith("http://")) {
			try {
				// rebuild the URL through URI to encode special characters
				URL url = new URL(imageUrl);
				// The multi-argument URI constructor quotes illegal characters, so a space in the
				// path becomes %20 before JAI opens the URL.
				URI uri = new URI(url.getProtocol(), url.getAuthority(),
						url.getPath(), url.getQuery(), null);
				RenderedOp op = JAI.create("url", uri.toURL());
				image = op.getAsBufferedImage();
			} catch (Exception e) {
				log.warn("[getImage]imageUrl->" + imageUrl
						+ ", is not valid, cannot reach it. Error->" + e);
			}
		} else if (imageUrl.toLowerCase().startsWith("https://")) {
			String tmpResourceFileName = UUID.randomUUID()
					+ FilePathUtil.getFileNameFromURL(imageUrl);
			java.io.File tmpLocalResourceFile = new java.io.File(tmpResourceFileName);
			try {
				boolean downloadFlag = false;
				if (ConfigProperties.enableProxy) {
					downloadFlag = WebServiceHelper.download(imageUrl,
							tmpLocalResourceFile.getAbsolutePath(), ConfigProperties.proxyHost,
							ConfigProperties.proxyPort);
				} else {
					downloadFlag = WebServiceHelper.download(imageUrl,
							tmpLocalResourceFile.getAbsolutePath());
				}
				if (downloadFlag) {
					if (image == null) {
						// create an image from the downloaded file
						RenderedOp op = JAI.create("fileload",
								tmpLocalResourceFile.getAbsolutePath());
						image = op.getAsBufferedImage();
					}
				}
			} catch (Exception e) {
				log.error(":::[" + "getArticleNode" + "]msg->" + e.getMessage(),e);
			} finally {
				if (tmpLocalResourceFile.exists()) {
					tmpLocalResourceFile.delete();
				}
			}
		}

		return image;
	}
}
