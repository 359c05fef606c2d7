/*
 * Downloads XML news files from an FTP server and turns each news component in them into a
 * FeedItem whose content is a PageSemantics XML document. getFtpFullFeedItems connects and logs
 * in, then lists the files that match a wildcard and fall in a time window. It downloads each one
 * into a temporary directory and hands its name to ConvertToPageSemantics, which reads the copy
 * back from that same directory. ConvertToPageSemantics returns one SyndFeedItemInfo per
 * component, and each is then enriched into a FeedItem. parseElement turns the HTML-like body
 * blocks into paragraphs, and getImage loads a picture from an http or https URL. The two static
 * SimpleDateFormat fields are shared by every call.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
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
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;
import org.dom4j.DocumentException;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

public class FtpFullFeedUtil {
	private static Log log = LogFactory.getLog(FtpFullFeedUtil.class);
	/**
	 * Output pattern for dates in the page content and item info, and the pattern the publish date
	 * is read back with later.
	 */
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Image source prefix found in generated page XML; each occurrence is rewritten to
	 * PS_IMAGE_START before the content is stored.
	 */
	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public static final String PS_IMAGE_START = "src=\"";
	/**
	 * Name of the subdirectory under the JVM temp directory where downloaded files are placed.
	 */
	public static final String FTPFEED_PATH = "ftpfeed";
	/**
	 * Input pattern for the envelope DateAndTime value: compact date, literal T, time, then a
	 * zone, e.g. "20130903T032305-0600".
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmssz");

	/**
	 * Convenience overload that connects without a proxy by passing null host, user and password
	 * and port 0.
	 */
	public static List<FeedItem> getFtpFullFeedItems(final FeedInfo feedInfo, final Timestamp startDatetime,
			final Timestamp endDatetime, final Timestamp lastCheckDatetime) {
		return getFtpFullFeedItems(feedInfo, startDatetime, endDatetime, lastCheckDatetime, null, 0, null, null);
	}

	/**
	 * Returns one FeedItem per news component of every selected file. A connection or login
	 * failure throws, but an IOException during the transfer is caught below, and the items built
	 * so far are returned.
	 */
	public static List<FeedItem> getFtpFullFeedItems(final FeedInfo feedInfo, final Timestamp startDatetime,
			final Timestamp endDatetime, final Timestamp lastCheckDatetime, final String proxyHost,
			final int proxyPort, final String proxyUser, final String proxyPassword) {
		log.info("@@@ getFtpFullFeedItems ->" + FtpUtil.maskFtpUrl(feedInfo.getSourceUrl()) + ",lastCheckDatetime ->" + lastCheckDatetime
				+ ",startDatetime ->" + startDatetime + ",endDatetime->" + endDatetime);

		String sourceUrl = "";
		// When the URL has no wildcard parameter, the indicator parameter and a default "*.xml"
		// filter are appended, so only XML files are listed.
		if (!feedInfo.getSourceUrl().contains(CommonConsts.FEED_URL_REQ_PARAM.FTP_WILDCARD_FILTER.v())) {
			sourceUrl = feedInfo.getSourceUrl() + "?" + CommonConsts.FEED_URL_REQ_PARAM.INDICATOR_DEF.v() + "="
					+ CommonConsts.FEED_URL_REQ_PARAM.INDICATOR_VAL.v() + "&"
					+ CommonConsts.FEED_URL_REQ_PARAM.FTP_WILDCARD_FILTER.v() + "=" + "*.xml";
		} else {
			sourceUrl = feedInfo.getSourceUrl();
		}

		final FtpUrlVO urlVO = FtpUtil.parseFtpUrl(sourceUrl);
		log.info("@@@ getFtpFullFeedItems ->" + urlVO);

		final List<FeedItem> itemLst = new ArrayList<FeedItem>();
		String localFile;
		String cloudPath;
		File tmpFile;
		String localDir;


		try {

			String server = urlVO.getHost();
			int port = urlVO.getPort();

			final String remoteDir = urlVO.getRemoteDir();
			String userName = urlVO.getUsername();
			String password = urlVO.getPassword();
			localDir = null;


			// localDir is always null here, so the files always go to <java.io.tmpdir>/ftpfeed/
			// with a trailing separator, e.g. "/tmp/ftpfeed/".
			if (localDir == null) {
				localDir = new File(System.getProperty("java.io.tmpdir"), FTPFEED_PATH).getPath() + File.separator;
			}
			FileHelper.makeSureDirExist(localDir);

			final String wildcards = urlVO.getFileWildFilter();

			FTPClient ftp = FtpUtil.ftpConnect(server, port, proxyHost, proxyPort, proxyUser, proxyPassword);

			// The message masks both passwords with asterisks so credentials do not reach logs or
			// callers.
			if (null == ftp) {
				throw new RuntimeException("Create FTP connect failed. server->" + server + ",port->" + port
						+ ",usename->" + userName + ",password->" + "******" + ",proxyHost->" + proxyHost
						+ ",proxyPort->" + proxyPort + ",proxyUser->" + proxyUser + ",proxyPassword->"
						+ "******");
			}

			// On a rejected login the session is closed before throwing, so no connection stays
			// open.
			if (!ftp.login(userName, password)) {
				ftp.logout();
				ftp.disconnect();
				log.error(userName + " could not connect to server[" + server + " " + port + "] .");
				throw new IllegalArgumentException("ftp server ->" + server + "invaild username or password!");
			}

			int reply = ftp.getReplyCode();
			// A non-positive reply after login ends the run quietly with an empty list instead of
			// an exception.
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return itemLst;
			}

			// Binary mode keeps the file bytes unchanged on transfer, and passive mode lets the
			// client open the data connection.
			ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			log.info("Current directory is " + ftp.printWorkingDirectory());

			if (StringUtils.isNotEmpty(remoteDir)) {
				ftp.changeWorkingDirectory(remoteDir);
			}

			// Working directory after the optional change; ConvertToPageSemantics receives it
			// along with the file name.
			String curRemoteDir = ftp.printWorkingDirectory();

			log.info("=================FtpFullFeedUtil===========================");
			FTPFile[] ftpFiles = ftp.listFiles(remoteDir, new FTPFileFilter() {

				@Override
				public boolean accept(FTPFile aFTPFile) {
					log.info("FtpFullFeedUtil==========@FTPFileFilter remote file name->" + aFTPFile.getName());
					if (aFTPFile.isFile() && FilenameUtils.wildcardMatch(aFTPFile.getName(), wildcards, IOCase.INSENSITIVE)) {
						Timestamp fileTime = new Timestamp(aFTPFile.getTimestamp().getTimeInMillis());
						log.info("FtpFullFeedUtil==========aFTPFIle.getTimestamp()=" + fileTime
								+ ",lastCheckDatetime=" + lastCheckDatetime + ",startDatetime=" + startDatetime
								+ ",endDatetime=" + endDatetime);
						// Both bounds are strict and startDatetime is only logged. With lastCheck
						// 10:00 and end 12:00, a file stamped 10:00 or 12:00 is rejected and one
						// stamped 11:59 is kept.
						if (fileTime.after(lastCheckDatetime) && fileTime.before(endDatetime)) {
							log.info("FtpFullFeedUtil==========" + aFTPFile.getName() + ", is selected");
							return true;
						} else {
							log.info("FtpFullFeedUtil==========" + aFTPFile.getName() + ", is NOT selected");
							return false;
						}
					} else {
						// not a file, or the name does not match the wildcard
						return false;
					}
				}
			});

			String contentType = null;
			OutputStream output = null;
			localFile = null;

			cloudPath = null;
			tmpFile = null;
			String uniqueURL = null;
			Integer feedItemType = CommonConsts.SOURCE_TYPE.FTPFEED.v();
			Timestamp now = DateHelper.now();
			ArticleNode articleNode = null;
			PageSemanticsInfo psInfo = null;

			if (ftpFiles != null && ftpFiles.length > 0) {
				for (FTPFile file : ftpFiles) {
					if (file.isFile()) {
						log.info("File is " + file.getName());
						// localDir normally ends with the separator, so the name is appended
						// directly; otherwise "/" is inserted.
						if (localDir.endsWith(File.separator)) {
							localFile = localDir + file.getName();
						} else {
							localFile = localDir + "/" + file.getName();
						}

						// Canonical paths are compared so that a remote name such as "../x.xml"
						// cannot write outside the download directory; such files are skipped, not
						// downloaded.
						if (!isInsideDir(localDir, localFile)) {
							log.warn("FtpFullFeedUtil==========" + file.getName() + ", is skipped, it does not resolve inside " + localDir);
							continue;
						}

						// The stream is closed in finally even when the transfer fails. An
						// IOException disconnects first and is then rethrown to the outer catch,
						// which ends the whole run.
						output = new FileOutputStream(localFile);

						try {
							ftp.retrieveFile(file.getName(), output);
						} catch (IOException e) {
							ftp.disconnect();
							throw e;
						} finally {
							output.close();
						}

						// Parsing reads the local copy just written, so this must follow
						// retrieveFile; a file that fails to parse yields an empty list and so no
						// items.
						List<SyndFeedItemInfo> syndFeedItemInfos = ConvertToPageSemantics(file.getName(),
								ftp, curRemoteDir, localDir);
						
						// Each component of the file becomes its own FeedItem, all sharing the
						// same creation timestamp "now".
						for (int synFeedInd = 0; synFeedInd < syndFeedItemInfos.size(); synFeedInd++) {
						
							FeedItem fItem = new FeedItem();
							SyndFeedItemInfo syndFeedItemInfo = syndFeedItemInfos.get(synFeedInd);
							String psStr = syndFeedItemInfo.getFeed_item_content();
							fItem.setFeedItemInfo(syndFeedItemInfo.mapToJson());
							fItem.setFeedInfo(feedInfo);
							fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
							fItem.setFeedItemType(feedItemType);
	
							if (curRemoteDir.endsWith(File.separator)) {
								uniqueURL = curRemoteDir + file.getName();
							} else {
								uniqueURL = curRemoteDir + File.separator + file.getName();
							}
	
							// The item URL is the file name plus its identifier suffix, and both
							// hashes are computed only after it is set.
							fItem.setFeedItemUrl(syndFeedItemInfo.getFeed_item_url());
							fItem.setFeedItemUrlHash(fItem.makeURLHash());
							fItem.setFeedItemHash(fItem.makeItemHash());
							fItem.setCreateDatetime(now);
							fItem.setLastUpdateDatetime(now);
							fItem.setLastCheckDatetime(now);
							// Feeds that need review start as non-reviewed, while all others are
							// marked auto-reviewed.
							fItem.setReviewFlag((feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v()) ? CommonConsts.REVIEW_FLAG.NON_REVIEWED
									.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
							try {
								// items without content are skipped
								if (StringHelper.isEmpty(psStr)) {
									// continue also skips the add below, so a component without
									// content produces no FeedItem.
									continue;
								}
								articleNode = PagesemanticsUtil.getArticleNodeFromString(psStr);
								fItem.setNodeFlag(articleNode.getNodeFlag());
								fItem.setTextNode(articleNode.getTextNode());
								fItem.setPageNo(1);
								fItem.setFeedItemHeadline(articleNode.getTitleNode());
								if (StringHelper.isEmpty(fItem.getFeedItemHeadline())) {
									fItem.setFeedItemHeadline("N/A");
								}
								fItem.setImageNode(articleNode.getImageNode());

								// The raw page XML is stored as bytes in the configured charset;
								// its length is recorded further down, or 0 when there is no data.
								fItem.setFeedItemData(psStr.getBytes(ConfigProperties.charset));
								psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(psStr);
								fItem.setCharCount(psInfo.getTotalCharCount());
								fItem.setWordCount(psInfo.getTotalWordCount());
								try {
									// An encoding failure only loses the image data; the item is
									// still built and added.
									fItem.setImageNodeData(JsonHelper.toJsonString(psInfo.getImageList(), ImageInfo.class,
											new String[] { "data", "imageType" }).getBytes(ConfigProperties.charset));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								fItem.setFeedItemDataLength(fItem.getFeedItemData() != null ? fItem.getFeedItemData().length
										: 0L);
								// The article date is parsed with the same pattern as
								// publish_date_sdf. A missing or unparsable date leaves the
								// publish time null, and it falls back to the batch time "now".
								if (psInfo.getArticleDate() != null) {
									try {
										fItem.setPublishDatetime(DateUtility.string2Timestamp("yyyy-MM-dd HH:mm:ss",
												psInfo.getArticleDate()));
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
								if (fItem.getPublishDatetime() == null) {
									fItem.setPublishDatetime(now);
								}

								// AS marks a fully parsed article. On a parse or output error the
								// item is still added, but with PE and no article flag.
								fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
								fItem.setArticleFlag(CommonConsts.COMMON_FLAG.YES.v());
							} catch (DocumentException e) {
								log.debug(":::feedItem->" + fItem.getFeedItemUrl() + " Parse Article Node error."
										+ "error->" + e);
								fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
								fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
							} catch (IOException e) {
								log.debug(":::feedItem->" + fItem.getFeedItemUrl() + " AP XML output error." + "error->" + e);
								fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
								fItem.setArticleFlag(CommonConsts.COMMON_FLAG.NO.v());
							}
							fItem.setLastUpdateDatetime(DateHelper.now());
							itemLst.add(fItem);
	
							// The local copy is deleted once an item is added. Every component was
							// already parsed into syndFeedItemInfos, so later items do not need
							// the file.
							tmpFile = new File(localFile);
							if (tmpFile.exists()) {
								tmpFile.delete();
							}
						}
					}
				}
			}
			ftp.logout();
			ftp.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return itemLst;
	}

	/**
	 * Parses the local copy of fileName and builds one SyndFeedItemInfo per
	 * NewsItem/NewsComponent/NewsComponent element. A JDOMException or IOException ends the loop
	 * and returns the items finished so far.
	 */
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(String fileName, FTPClient ftp, String curRemoteDir, String localDir) {
		
		List<SyndFeedItemInfo> feedItemInfos = new ArrayList<SyndFeedItemInfo>();
		try {
			// External DTD loading and entity expansion are turned off and entities resolve to
			// nothing, so parsing reads only the file itself.
			SAXBuilder sb = new SAXBuilder();
			sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			sb.setExpandEntities(false);
			sb.setEntityResolver(new NoOpEntityResolver());

			String localFileName = "";
			if (localDir.endsWith(File.separator)) {
				localFileName = localDir + fileName;
			} else {
				localFileName = localDir + "/" + fileName;
			}
			File xmlFile = new File(localFileName);

			Document doc = sb.build(xmlFile);
			Element root = doc.getRootElement();
			// Selects the inner components, i.e. components nested in a NewsItem's top-level
			// component. Each one becomes a separate item.
			List<Element> newsItem = (List<Element>) XPath.selectNodes(root, "//NewsItem/NewsComponent/NewsComponent");
			for (int itemInd = 0; itemInd < newsItem.size(); itemInd++) {
				// strip namespaces so the XPath lookups match plain element names
				Iterator elementIter = doc.getRootElement().getDescendants(new ElementFilter());
				while (elementIter.hasNext()) {
					Element el = (Element) elementIter.next();
					if (el.getNamespace() != null) {
						el.setNamespace(null);
					}
				}

				TextChunk para = null;
				PageSemantics ps = new PageSemantics();
				ReadingPath backbone = ps.newBackbone();
				SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
				Element itemEl = newsItem.get(itemInd);
				Element validateFlag = (Element) XPath.selectSingleNode(root, "//NewsEnvelope/DateAndTime");
				if (itemEl.getChild("NewsLines") != null && itemEl.getChild("NewsLines").getChild("HeadLine") != null) {
					syndFeedItemInfo.setFeed_entry_title(itemEl.getChild("NewsLines").getChild("HeadLine")
							.getTextNormalize());
				}
				// The published value comes from the file's single envelope, so every item of one
				// file gets the same value.
				syndFeedItemInfo.setFeed_entry_published(APFeedUtil.getValueFromNode(root,
						"//NewsEnvelope/DateAndTime"));
				if (itemEl.getChild("NewsLines") != null
						&& itemEl.getChild("NewsLines").getChild("CopyrightLine") != null) {
					syndFeedItemInfo
							.setFeed_entry_content_nitf_head_docdata_doccopyright_holder(itemEl.getChild("NewsLines")
									.getChild("CopyrightLine").getTextNormalize());
				}
				if (itemEl.getChild("NewsLines") != null && itemEl.getChild("NewsLines").getChild("DateLine") != null) {
					syndFeedItemInfo
							.setFeed_entry_content_nitf_head_docdata_doccopyright_year(itemEl.getChild("NewsLines")
									.getChild("DateLine").getTextNormalize());
				}
				String fileInd = "";
				// Each item takes the identifier of its own NewsItem, and a later component of the
				// same NewsItem adds its position there. If the NewsItem has no identifier, fileInd
				// stays empty and the item URL is the bare file name. Example: "a.xml" with
				// identifier "42" gives "a.xml_42", its second component "a.xml_42_1".
				try {
					int componentInd = itemEl.getParentElement().getChildren("NewsComponent").indexOf(itemEl);
					if (XPath.selectNodes(root, "//NewsItem/NewsComponent/Identification/NewsIdentifier/NewsItemId") != null)
						fileInd = "_"
								+ ((Element) (XPath.selectNodes(itemEl.getParentElement().getParentElement(),
										"Identification/NewsIdentifier/NewsItemId").get(0)))
										.getTextNormalize() + (componentInd > 0 ? "_" + componentInd : "");
				} catch (Exception e) {

				}

				syndFeedItemInfo.setFeed_item_url(fileName + fileInd);
				// The headline is added as the page title, then the byline as author, then the
				// date. This order sets the order of chunks in the backbone.
				if (itemEl.getChild("NewsLines") != null && itemEl.getChild("NewsLines").getChild("HeadLine") != null) {
					TextChunk title = backbone.addTitle();
					title.addText(itemEl.getChild("NewsLines").getChild("HeadLine").getTextNormalize());
				}

				// add the ByLine
				if (itemEl.getChild("NewsLines") != null && itemEl.getChild("NewsLines").getChild("ByLine") != null) {
					TextChunk bylineText = backbone.addAuthor();
					bylineText.addText(itemEl.getChild("NewsLines").getChild("ByLine").getTextNormalize());
				}

				Element dateEl = (Element) XPath.selectSingleNode(root, "//NewsEnvelope/DateAndTime");
				if (dateEl != null) {
					// The date chunk is created before parsing, so on a ParseException it stays
					// empty and the date-issue field is not set. Example: "20130903T032305-0600"
					// becomes "2013-09-03 09:23:05" when the JVM zone is UTC.
					TextChunk dateText = backbone.addDate();
					try {
						dateText.addText(publish_date_sdf.format(sdf.parse(dateEl.getTextNormalize())));
						syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_dateissue(publish_date_sdf.format(sdf
								.parse(dateEl.getTextNormalize())));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// get the content element and extract text from paragraphs
				if (itemEl.getChild("ContentItem") != null
						&& itemEl.getChild("ContentItem").getChild("DataContent") != null) {
					Element bodyContentEl = itemEl.getChild("ContentItem").getChild("DataContent");
					Element contentChild = null;
					try {
						if (bodyContentEl != null) {
							for (Object contentChildObj : bodyContentEl.getContent()) {
								// Only CDATA children are read; their text is itself parsed as an
								// XML fragment, and plain text or element children of DataContent
								// are ignored.
								if (contentChildObj instanceof CDATA) {
									String xmlStr = ((CDATA) contentChildObj).getTextTrim();
									StringReader sr = new StringReader(xmlStr);

									InputSource is = new InputSource(sr);
									SAXBuilder innerBuilder = new SAXBuilder();
									innerBuilder.setEntityResolver(new NoOpEntityResolver());
									Document innerDoc = innerBuilder.build(is);
									contentChild = innerDoc.getRootElement();

									List<Object> blockChilds = null;
									blockChilds = contentChild.getChildren();
									// A fragment whose root has no children, or is itself a p or
									// h4, becomes one block. Otherwise each child element is
									// handled separately, e.g. <div><p>a</p><p>b</p></div> gives
									// two paragraphs.
									if (blockChilds == null || blockChilds.size() == 0
											|| contentChild.getName().equalsIgnoreCase("p")
											|| contentChild.getName().equalsIgnoreCase("h4")) {
										parseElement(backbone, contentChild);
									} else {
										for (Object blockChild : blockChilds) {
											if (blockChild instanceof Element) {
												parseElement(backbone, blockChild);
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// retry with bare ampersands escaped
						if (bodyContentEl != null) {
							for (Object contentChildObj : bodyContentEl.getContent()) {
								if (contentChildObj instanceof CDATA) {
									String xmlStr = ((CDATA) contentChildObj).getTextTrim()
											.replace("&", "&amp;");
									StringReader sr = new StringReader(xmlStr);

									InputSource is = new InputSource(sr);
									SAXBuilder innerBuilder = new SAXBuilder();
									innerBuilder.setEntityResolver(new NoOpEntityResolver());
									Document innerDoc = innerBuilder.build(is);
									contentChild = innerDoc.getRootElement();

									List<Object> blockChilds = null;
									blockChilds = contentChild.getChildren();
									if (blockChilds == null || blockChilds.size() == 0
											|| contentChild.getName().equalsIgnoreCase("p")
											|| contentChild.getName().equalsIgnoreCase("h4")) {
										parseElement(backbone, contentChild);
									} else {
										for (Object blockChild : blockChilds) {
											if (blockChild instanceof Element) {
												parseElement(backbone, blockChild);
											}
										}
									}
								}
							}
						}
					}
				}

				// replaceAll treats the prefix as a regular expression; it holds no special
				// characters, so it matches literally.
				syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));
				feedItemInfos.add(syndFeedItemInfo);
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return feedItemInfos;
	}

	/**
	 * Compares canonical paths after adding a trailing separator, so a sibling such as
	 * "/tmp/ftpfeed2/a" is not taken as inside "/tmp/ftpfeed". Throws IOException if a path cannot
	 * be resolved.
	 */
	private static boolean isInsideDir(String dir, String path) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Adds paragraphs to the backbone for one block element; getValue joins all descendant text,
	 * so nested markup is flattened into one paragraph.
	 */
	private static void parseElement(ReadingPath bb, Object blockChild) {
		TextChunk para;
		Element element = (Element) blockChild;
		if (element.getName().equalsIgnoreCase("p") || element.getName().equalsIgnoreCase("h4")) {
			para = bb.addPara();
			para.addText(element.getValue());
		} else if (element.getName().equalsIgnoreCase("blockquote")) {
			List<Element> bqElements = element.getChildren();
			for (Element bqElement : bqElements) {
				if (bqElement.getName().equalsIgnoreCase("p") || bqElement.getName().equalsIgnoreCase("h4")) {
					para = bb.addPara();
					para.addText(bqElement.getValue());
				}
			}
		} else if (element.getName().equalsIgnoreCase("body")) {
			List<Element> bqElements = element.getChildren();
			for (Element bqElement : bqElements) {
				if (bqElement.getName().equalsIgnoreCase("pre")) {
					for (Object beElement : bqElement.getContent()) {
						if (beElement instanceof Element) {

						}
						if (beElement instanceof Text) {
							Text elText = (Text) beElement;
							para = bb.addPara();
							para.addText(elText.getTextTrim());
						}
					}

				}
			}

		} else {
			// Any other element name becomes one paragraph of its full text.
			para = bb.addPara();
			para.addText(element.getValue());
		}
	}

	/**
	 * Returns null for an empty URL, for schemes other than http and https, and when loading
	 * fails; failures are logged, not thrown.
	 */
	public static BufferedImage getImage(String imageUrl) {
		if (StringHelper.isEmpty(imageUrl)) {
			return null;
		}

		BufferedImage image = null;

		if (imageUrl.toLowerCase().startsWith("http://")) {
			try {
				URL url = new URL(imageUrl);

				// Rebuilding through the multi-argument URI constructor quotes characters that are
				// illegal in a URI, e.g. a space in the path becomes %20, and drops any fragment.
				URI uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
				RenderedOp op = JAI.create("url", uri.toURL());
				image = op.getAsBufferedImage();

			} catch (Exception e) {
				log.warn("[getImage]imageUrl->" + imageUrl + ", is not valid, cannot reach it. Error->" + e);
			}

		} else if (imageUrl.toLowerCase().startsWith("https://")) {
			// The https image is first downloaded to a file in the working directory, named with a
			// random UUID in front of the URL's file name so that concurrent calls do not clash.
			String tmpResourceFileName = UUID.randomUUID() + FilePathUtil.getFileNameFromURL(imageUrl);
			File tmpLocalResourceFile = new File(tmpResourceFileName);
			try {
				boolean downloadFlag = false;
				// The proxy settings from configuration are used only when the proxy is enabled.
				if (ConfigProperties.enableProxy) {
					downloadFlag = WebServiceHelper.download(imageUrl, tmpLocalResourceFile.getAbsolutePath(),
							ConfigProperties.proxyHost, ConfigProperties.proxyPort);
				} else {
					downloadFlag = WebServiceHelper.download(imageUrl, tmpLocalResourceFile.getAbsolutePath());
				}

				if (downloadFlag) {
					if (image == null) {
						RenderedOp op = JAI.create("fileload", tmpLocalResourceFile.getAbsolutePath());
						image = op.getAsBufferedImage();
					}
				}
			} catch (Exception e) {
				log.error(":::[getArticleNode]msg->" + e.getMessage(), e);
			} finally {
				// The downloaded file is removed whether loading worked or not.
				if (tmpLocalResourceFile.exists()) {
					tmpLocalResourceFile.delete();
				}
			}
		}
		return image;
	}

	/**
	 * Runs the conversion on a local file alone; the client and remote directory can be null
	 * because the conversion reads only localDir and the file name.
	 */
	public static void main(String[] args) {
		FtpFullFeedUtil.ConvertToPageSemantics("sportsxchange_nfl_tr_dal_20130903T032305_0600_000961227_1.xml", null, null, "C:/Users/sampleuser/Documents/ABC_Template/1-column/staging");
		
	}
}
