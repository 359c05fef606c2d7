/*
 * Fetches a news index over HTTP, follows each listed item link to its XML document and turns each
 * item into a PageSemantics reading path of title, publish date, images and paragraphs. That path
 * is stored as XML in a SyndFeedItemInfo. Credentials taken from the index path are sent only to
 * links on the index host, and a last-update time in milliseconds filters out older items. Images
 * are uploaded through CloudUtil and then measured by addImage. A per-item imageMap keeps one
 * illustration per original address. getContentType is a separate helper that issues a single GET
 * and returns the Content-Type header.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.util.HttpClientUtil;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.hp.hpl.pvplatform.pagesem.TextChunk;

import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class BraftonUtil {
	private static Log log = LogFactory.getLog(BraftonUtil.class);

	/**
	 * publishDate values in item documents are parsed with this pattern and then reformatted with
	 * publish_date_sdf; both instances are static and shared by every call in this class.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final String NITF_TAG_HL2 = "hl2";
	public static final String NITF_TAG_PARAGRAPH = "p";
	public static final String NITF_TAG_ADRESSS = "a";
	public static final String NITF_TAG_TABLE = "table";
	public static final String NITF_TAG_TD = "td";
	public static final String NITF_TAG_TR = "tr";
	public static final String NITF_TAG_TH = "th";
	public static final String NITF_TAG_MEDIA = "media";
	public static final String NITF_TAG_BLOCK = "block";
	public static final String NITF_ATT_MEDIA_TYPE = "media-type";
	public static final String NITF_MEDIA_TYPE_PHOTO = "image";
	public static final String NITF_MEDIA_TYPE_GRAPHIC = "main-graphic";
	public static final String NITF_MEDIA_TYPE_VIDEO = "Video";

	public static final String tmpImageFolder = "";

	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public static final String PS_IMAGE_START = "src=\"";

	/**
	 * A null lastUpdateDatetime skips the age check, so every item with a publishDate is kept.
	 */
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(String braftonXmlFilePath, Long lastUpdateDatetime) {

		return ConvertToPageSemantics(braftonXmlFilePath, true, lastUpdateDatetime);
	}

	/**
	 * Fetches the news index at braftonXmlFilePath, then each newsListItem document with its
	 * photos and categories. Returns one SyndFeedItemInfo per item whose publish date is not older
	 * than lastUpdateDatetime. An item that throws is left out; an exception on the index ends the
	 * run, and the items gathered so far are still returned.
	 */
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(String braftonXmlFilePath, boolean isEntryFile,
			Long lastUpdateDatetime) {
		// Reset after each kept item, so each timing log shows the time since the previous kept
		// item or since the start of the call.
		long functionStartTime = System.currentTimeMillis();
		List<SyndFeedItemInfo> syndFeedItemInfoList = new ArrayList<SyndFeedItemInfo>();
		String copyrightString = "";
		String titleString = "";
		String linkString = "";
		String descriptionString = "";
		String languageString = "";
		// keeps track of which original image addresses were already added
		Map<String, String> imageMap = new HashMap<String, String>();
		boolean isDeepLevelNeedStop = false;

		try {
			// The index path is split into a fetch URL and a username/password pair; later fetches
			// pass these credentials only when the link is on the same host as this URL.
			URLAnalysis urlAnalysis = new URLAnalysis();
			urlAnalysis.analysis(braftonXmlFilePath);
			String braftonURL = urlAnalysis.getRealWebURL();
			String username = urlAnalysis.getTsUsername();
			String password = urlAnalysis.getTsPassword();
			String proxyServer = ConfigProperties.proxyHost;
			int proxyPort = ConfigProperties.proxyPort;
			// The same timeouts and proxy are used for every fetch in this method: index, item,
			// photos and categories.
			String retStr = HttpClientUtil.getPageContent(braftonURL, 3000, 5000, proxyServer, proxyPort, username,
					password);
			SAXBuilder sb = newSaxBuilder();
			Document doc = sb.build(new StringReader(retStr));

			Element root = doc.getRootElement();
			// Any root name other than news yields an empty list.
			if (root.getName().equals("news")) {

				for (Object itemChildObj : root.getChildren()) {
					// One item that fails to fetch or parse is logged and skipped; the others go on.
					try {
					if (!(itemChildObj instanceof Element))
						continue;
					Element itemNewElF = (Element) itemChildObj;
					// Children other than newsListItem elements with an http or https href are
					// skipped without a log.
					if (itemNewElF.getName().equals("newsListItem") && itemNewElF.getAttribute("href") != null
							&& isHttpUrl(itemNewElF.getAttribute("href").getValue())) {

						linkString = itemNewElF.getAttribute("href").getValue();
						// Hosts are compared case-insensitively; for any other host, null
						// credentials are passed.
						boolean linkOnFeedHost = isSameHost(linkString, braftonURL);
						String newsStr = HttpClientUtil.getPageContent(linkString, 3000, 5000, proxyServer, proxyPort,
								linkOnFeedHost ? username : null, linkOnFeedHost ? password : null);
						SAXBuilder sbNew = newSaxBuilder();
						Document docNew = sbNew.build(new StringReader(newsStr));
						Element rootNew = docNew.getRootElement();

						// A document whose root is not newsItem is dropped without a log entry.
						if (rootNew.getName().equals("newsItem")) {

							// The meta description is stored in the provider field of the result.
							descriptionString = (rootNew.getChildTextTrim("htmlMetaDescription") != null) ? rootNew
									.getChildTextTrim("htmlMetaDescription") : "";
							titleString = (rootNew.getChildTextTrim("headline") != null) ? rootNew
									.getChildTextTrim("headline") : "";

							// The map is reset for each item, so the same image in two items is
							// uploaded and measured once for each item.
							imageMap = new HashMap<String, String>();
							TextChunk para = null;
							PageSemantics ps = new PageSemantics();
							ReadingPath bb = ps.newBackbone();

							SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
							syndFeedItemInfo.setFeed_entry_title(titleString);
							syndFeedItemInfo.setFeed_item_url(linkString);
							syndFeedItemInfo.setFeed_entry_provider(descriptionString);

							// An empty headline adds no title chunk, but the item is still kept.
							if (!titleString.equals("")) {
								TextChunk title = bb.addTitle();
								title.addText(titleString);
							}

							// With no publishDate child, the item stays new and the dateissue
							// field is never set.
							boolean isNewItem = true;
							if (rootNew.getChild("publishDate") != null) {
								Element dateEl = rootNew.getChild("publishDate");
								String dateTime = "";
								if (dateEl != null) {
									// The date chunk is added before parsing, so on a
									// ParseException it stays in the backbone with no text.
									TextChunk dateText = bb.addDate();
									try {
										// publishDate is read as yyyy-MM-dd'T'HH:mm:ss and
										// rewritten in the layout Timestamp.valueOf accepts. For
										// example, 2020-01-02T03:04:05 becomes 2020-01-02
										// 03:04:05. On a ParseException dateTime stays empty and
										// the item counts as new.
										dateText.addText(publish_date_sdf.format(sdf.parse(dateEl.getText())));
										dateTime = publish_date_sdf.format(sdf.parse(dateEl.getText()));
										
										log.info(":::isFullContent braftonUtil - feedInfo URL - " + braftonXmlFilePath);
										log.info(":::isFullContent braftonUtil - feedItem URL - " + syndFeedItemInfo.getFeed_item_url());
										log.info(":::isFullContent braftonUtil dateissue" + Timestamp.valueOf(dateTime).getTime());
										log.info(":::isFullContent braftonUtil lastUpdateDatetime" + lastUpdateDatetime);
										// Timestamp.valueOf reads the string in the JVM's default
										// time zone. An item is dropped only when strictly older;
										// for example, lastUpdateDatetime 1000 against an item
										// time of 999 drops it, and 1000 against 1000 keeps it.
										if (lastUpdateDatetime != null
												&& lastUpdateDatetime > Timestamp.valueOf(dateTime).getTime()) {
											log.info("<<<<<<<<>>>>>>>>>:::[processFullContentFeeds] lastUpdateDatetime:" + lastUpdateDatetime);
											isNewItem = false;
										}
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
								// Holds the yyyy-MM-dd HH:mm:ss string, or an empty string when
								// parsing failed.
								syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_dateissue(dateTime);
							}
							// Items that are not new are not added, and their photos and
							// categories are never fetched.
							if (isNewItem) {
								if (rootNew.getChild("photos") != null
										&& rootNew.getChild("photos").getAttribute("href") != null
										&& isHttpUrl(rootNew.getChild("photos").getAttribute("href").getValue())) {
									String photosLinkString = rootNew.getChild("photos").getAttribute("href")
											.getValue();
									boolean photosOnFeedHost = isSameHost(photosLinkString, braftonURL);
									String photosStr = HttpClientUtil.getPageContent(photosLinkString, 3000, 5000,
											proxyServer, proxyPort, photosOnFeedHost ? username : null,
											photosOnFeedHost ? password : null);
									SAXBuilder photosNew = newSaxBuilder();
									Document docPhotosNew = photosNew.build(new StringReader(photosStr));
									Element rootPhotos = docPhotosNew.getRootElement();
									// getChild returns only the first photo element, so any
									// further photos in the document are ignored; that photo's
									// caption applies to all of its instances.
									if (rootPhotos.getChild("photo") != null) {
										boolean hasSaveImage = false;
										String caption = "";
										for (Object imageChildObj : rootPhotos.getChild("photo").getChildren()) {
											if (imageChildObj instanceof Element) {
												Element imageChild = (Element) imageChildObj;
												if (imageChild.getName().equals("caption")) {
													caption = imageChild.getTextTrim();
												}
												if (imageChild.getName().equals("instances")) {
													for (Object imageObj : imageChild.getChildren()) {
														if (imageChildObj instanceof Element) {
															Element imageC = (Element) imageObj;
															if (imageC.getName().equals("instance")) {
																Element contentChild = imageC;
																// Instances whose type is Small are skipped;
																// instances with no type child are used.
																if (contentChild.getChild("type") == null
																		|| !contentChild.getChild("type").getValue()
																		.equals("Small")) {
																	String imageCaption = "";
																	String imageSrc = "";
																	String imageHeight = "";
																	String imageWidth = "";
																	String imageCloudUrl = "";
																	if (contentChild.getChild("url") != null) {
																		imageSrc = contentChild.getChild("url")
																				.getValue();
																		// Duplicates are found by the original URL. addImage
																		// records a URL only after it succeeds, so a failed
																		// URL can be tried again by a later instance.
																		if (!StringHelper.isEmpty(imageSrc)
																				&& !imageMap.containsKey(imageSrc)) {
																			bb = addImage(imageMap, bb, imageSrc,
																					caption);
																		}
																	}
																	hasSaveImage = true;
																}
															}
														}
													}
												}
											}
										}
									}
								}

								// parse text
								if (rootNew.getChild("text") != null) {
									// The text body is an HTML fragment, so it is wrapped in a
									// single root element to parse as XML. &nbsp; is not an XML
									// entity and is replaced before parsing. Any other non-XML
									// entity or unbalanced tag throws, which leaves this item
									// out.
									String xmlStr = "<elements>"
											+ rootNew.getChild("text").getTextTrim().replace("&nbsp;", " ")
											+ "</elements>";
									StringReader sr = new StringReader(xmlStr);
									InputSource is = new InputSource(sr);
									Document doc1 = newSaxBuilder().build(is);
									Element root1 = doc1.getRootElement();
									if (root1 != null) {
										int itemindex1 = 0;
										// Only direct p children with non-empty text become
										// paragraphs, and getValue joins all descendant text, so
										// inline markup such as a links is flattened. Other
										// top-level tags, such as headings or lists, are dropped.
										for (Object itemChildObj1 : root1.getChildren()) {
											if (itemChildObj1 instanceof Element) {
												Element itemEl1 = (Element) itemChildObj1;
												if (itemEl1.getName().equalsIgnoreCase("p")
														&& !itemEl1.getValue().isEmpty()) {
													para = bb.addPara();
													para.addText(itemEl1.getValue().trim());
												}
											}
										}
									}

								}
								// parse category
								if (rootNew.getChild("categories") != null
										&& rootNew.getChild("categories").getAttribute("href") != null
										&& isHttpUrl(rootNew.getChild("categories").getAttribute("href").getValue())) {
									String categoriesLinkString = rootNew.getChild("categories").getAttribute("href")
											.getValue();
									boolean categoriesOnFeedHost = isSameHost(categoriesLinkString, braftonURL);
									String categoriesStr = HttpClientUtil.getPageContent(categoriesLinkString, 3000,
											5000, proxyServer, proxyPort, categoriesOnFeedHost ? username : null,
											categoriesOnFeedHost ? password : null);
									SAXBuilder categoriesNew = newSaxBuilder();
									Document docCategoriesNew = categoriesNew.build(new StringReader(categoriesStr));
									Element rootCategories = docCategoriesNew.getRootElement();
									if (rootCategories.getChild("category") != null) {
										if (rootCategories.getChild("category").getChild("id") != null) {
											syndFeedItemInfo.setFeed_item_category_id(rootCategories
													.getChild("category").getChild("id").getTextTrim());
										}
										if (rootCategories.getChild("category").getChild("name") != null) {
											syndFeedItemInfo.setFeed_item_category_name(rootCategories
													.getChild("category").getChild("name").getTextTrim());
										}
									}
								}

								// The backbone order is title, date, then images, then paragraphs,
								// because chunks are appended in the order they were added above.
								syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY,
										PS_IMAGE_START));
								syndFeedItemInfoList.add(syndFeedItemInfo);
								log.info(":::isFullContent braftonUtil each item convert to PageSemantics time: "
										+ (System.currentTimeMillis() - functionStartTime) + "ms");
								functionStartTime = System.currentTimeMillis();
							}
						}

					}
					} catch (Exception e) {
						// linkString holds the last href assigned, which is the failing item's
						// link once it has been read.
						log.error(":::isFullContent braftonUtil item " + linkString + " skipped, error->" + e);
					}
				}

			}

		} catch (Exception e) {
			// Only the exception's toString is logged; items already added to the list are still
			// returned.
			log.error(":::isFullContent braftonUtil feed failed, error->" + e);
		}

		return syndFeedItemInfoList;
	}

	private static boolean isHttpUrl(String link) {
		try {
			String protocol = new URL(link).getProtocol();
			return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
		} catch (MalformedURLException e) {
			return false;
		}
	}

	private static boolean isSameHost(String link, String baseUrl) {
		try {
			return new URL(link).getHost().equalsIgnoreCase(new URL(baseUrl).getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	// SAX builder that does not resolve external entities
	private static SAXBuilder newSaxBuilder() {
		// Every XML parse in this class goes through a fresh builder from here.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	/**
	 * Looks for an unprefixed child first, then under each additional namespace declared on root
	 * (not on itemEl); when several namespaces match, the last one wins. Returns null when none
	 * match.
	 */
	private static Element getChildByTagName(final Element root, final Element itemEl, final String tagName) {
		Element el = null;
		if (itemEl.getChild(tagName) != null) {
			el = itemEl.getChild(tagName);
		} else {
			for (Namespace ns : (List<Namespace>) root.getAdditionalNamespaces()) {
				if (itemEl.getChild(tagName, ns) != null) {
					el = itemEl.getChild(tagName, ns);
				}
			}
		}
		return el;
	}

	/**
	 * Never returns null: with no matches the empty list is returned. As with getChildByTagName,
	 * the last namespace that has matches wins.
	 */
	private static List<Element> getChildsByTagName(final Element root, final Element itemEl, final String tagName) {
		List<Element> els = new ArrayList<Element>();
		if (itemEl.getChildren(tagName) != null && itemEl.getChildren(tagName).size() > 0) {
			els = itemEl.getChildren(tagName);
		} else {
			for (Namespace ns : (List<Namespace>) root.getAdditionalNamespaces()) {
				if (itemEl.getChildren(tagName, ns) != null && itemEl.getChildren(tagName, ns).size() > 0) {
					els = itemEl.getChildren(tagName, ns);
				}
			}
		}
		return els;
	}

	/**
	 * blockChild must be an Element, or the cast throws ClassCastException. p, h4 and any unlisted
	 * tag each become one paragraph of their full text. For blockquote only direct p or h4
	 * children become paragraphs, and its other children are dropped.
	 */
	private static void parseElement(ReadingPath bb, Object blockChild) {
		Element element = (Element) blockChild;
		if (element.getName().equalsIgnoreCase("p") || element.getName().equalsIgnoreCase("h4")) {
			TextChunk para = bb.addPara();
			para.addText(element.getValue());
		} else if (element.getName().equalsIgnoreCase("blockquote")) {
			List<Element> bqElements = element.getChildren();
			for (Element bqElement : bqElements) {
				if (bqElement.getName().equalsIgnoreCase("p") || bqElement.getName().equalsIgnoreCase("h4")) {
					TextChunk para = bb.addPara();
					para.addText(bqElement.getValue());
				}
			}
		} else {
			TextChunk para = bb.addPara();
			para.addText(element.getValue());
		}
	}

	/**
	 * Returns the same bb it was given. A non-http src or a failed upload adds nothing. Any
	 * exception while measuring is caught, so the image is left out and not recorded in imageMap.
	 */
	private static ReadingPath addImage(Map<String, String> imageMap, ReadingPath bb, String imageSrc,
			String imageCaption) {
		if (!isHttpUrl(imageSrc)) {
			return bb;
		}
		String imageHeight = "";
		String imageWidth = "";
		// This local folder shadows the static tmpImageFolder constant; it is the configured
		// images base directory combined with the subdirectory for this source.
		String tmpImageFolder = FileHelper.combinePath(ConfigProperties.imagesBasedir,
				ResourceHelper.getImageSubDir("BRAFTONImg"));
		String imageCloudUrl = CloudUtil.uploadOtherSiteResourceToCloudImageFolder(imageSrc, tmpImageFolder);
		log.info("[RSS2Util]imageSrc->" + imageSrc + ", imageCloudUrl->" + imageCloudUrl);

		// The original image is fetched for measuring only when the upload returns an address
		// starting with http.
		if (!StringHelper.isEmpty(imageCloudUrl) && imageCloudUrl.startsWith("http")) {
			BufferedInputStream in = null;
			try {
				URI uri = FeedUtil.imageUri(imageSrc);

				URLConnection connection = uri.toURL().openConnection();
				in = new BufferedInputStream(connection.getInputStream());

				byte[] buf = new byte[10];
				// A single read may return fewer than 10 bytes; that sends even a GIF to the
				// ImageIO branch.
				int count = in.read(buf, 0, 10);

				// GIF width and height are little-endian 16-bit values at bytes 6-7 and 8-9; for
				// example, bytes 0x20 and 0x01 give 32 + (1 << 8) = 288. The OR with 0x80 & b sets
				// no bit that b & 0xff has not already set.
				if (count >= 10 && buf[0] == 'G' && buf[1] == 'I' && buf[2] == 'F') {

					int w1 = buf[6] & 0xff | (0x80 & buf[6]);
					int w2 = buf[7] & 0xff | (0x80 & buf[7]);
					int h1 = buf[8] & 0xff | (0x80 & buf[8]);
					int h2 = buf[9] & 0xff | (0x80 & buf[9]);

					imageWidth = (w1 + (w2 << 8)) + "";
					imageHeight = (h1 + (h2 << 8)) + "";
				} else {
					BufferedImage image = null;

					try {
						// ImageIO.read returns null when no reader handles the format, and a
						// CMMException from colour conversion also triggers the JAI loader.
						image = ImageIO.read(uri.toURL());

					} catch (CMMException cmme) {

						RenderedOp op = JAI.create("url", uri.toURL());
						image = op.getAsBufferedImage();
					}

					if (image == null) {
						RenderedOp op = JAI.create("url", uri.toURL());
						image = op.getAsBufferedImage();
					}

					// If JAI also gives no image, the exception here is caught by the general
					// catch below and the image is left out.
					imageHeight = image.getHeight() + "";
					imageWidth = image.getWidth() + "";
				}

				bb.addIllustration(imageCloudUrl, (imageCloudUrl + "￥" + imageCaption), Integer.parseInt(imageWidth),
						Integer.parseInt(imageHeight));

				// The image is recorded only after addIllustration succeeds, so later occurrences
				// of the same URL are skipped.
				imageMap.put(imageSrc, imageSrc);
				log.info(":::isFullContent braftonUtil, add image->" + imageSrc);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return bb;

	}

	/**
	 * Removes &copy; and center tags, then wraps the value in one root to parse it as XML. Each
	 * non-empty p becomes a paragraph, and img elements directly inside a p are added as images.
	 */
	private static void parseDescription(Map<String, String> imageMap, ReadingPath bb, Element el) throws JDOMException,
			IOException {
		TextChunk para = null;

		// A value with an entity that XML does not define, or with unbalanced tags, makes build
		// throw JDOMException to the caller.
		String xmlStr = "<elements>"
				+ el.getValue().replace("&copy;", "").replace("<center>", "").replace("</center>", "").trim()
				+ "</elements>";
		StringReader sr = new StringReader(xmlStr);
		InputSource is = new InputSource(sr);
		Document doc1 = newSaxBuilder().build(is);
		Element root1 = doc1.getRootElement();
		if (root1 != null) {
			for (Object itemChildObj1 : root1.getChildren()) {
				if (itemChildObj1 instanceof Element) {
					Element itemEl1 = (Element) itemChildObj1;
					if (itemEl1.getName().equalsIgnoreCase("p")) {
						if (!itemEl1.getValue().isEmpty()) {
							para = bb.addPara();
							para.addText(itemEl1.getValue());
						}
						// Only img elements directly inside a p are found; images nested deeper
						// are ignored. Images are added after that paragraph's text.
						for (Object itemChildObj2 : itemEl1.getChildren()) {
							if (itemChildObj2 instanceof Element) {
								Element imgEl = (Element) itemChildObj2;
								if (imgEl.getName().equalsIgnoreCase("img")) {
									String imageSrc = imgEl.getAttributeValue("src");
									if (!StringHelper.isEmpty(imageSrc) && !imageMap.containsKey(imageSrc)) {
										bb = addImage(imageMap, bb, imageSrc, "");
									}
								}
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Get the http content type of the response to the given URL.
	 * 
	 * @return the Content-Type header value, or "error:..." on failure
	 */
	public static String getContentType(String url, int connectionTimeout, int socketTimeout, String proxyServer,
			int proxyPort, String username, String password) {
		// A new client is built for each call and shut down in the finally block, so no
		// connections outlive the call.
		DefaultHttpClient client = new DefaultHttpClient();
		BasicHttpContext ctx = new BasicHttpContext();

		client.getParams()
				.setParameter("http.useragent",
						"Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:12.0) Gecko/20100101 Firefox/12.0");
		client.getParams().setParameter("http.protocol.handle-redirects", true);
		// Redirects are followed, at most one hop.
		client.getParams().setParameter("http.protocol.max-redirects", 1);

		HttpParams params = client.getParams();
		if (connectionTimeout > 0) {
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		}
		if (socketTimeout > 0) {
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
		}

		// The proxy always uses the http scheme; an empty proxyServer means a direct connection.
		if (StringUtils.isNotEmpty(proxyServer)) {
			HttpHost proxy = new HttpHost(proxyServer, proxyPort, "http");
			client.getParams().setParameter("http.route.default-proxy", proxy);
		}
		String entityStr = "";
		try {
			// Parsing the URI first makes a malformed url fail into the error string before any
			// request is sent.
			URI uri = new URI(url);
			if (StringUtils.isNotEmpty(username)) {
				// Credentials are scoped to the URL's host on any port and are set only when
				// username is non-empty.
				client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(username, password));
			}

			HttpGet httpget = new HttpGet(url);

			log.info(":::getPageContent:executing request " + httpget.getRequestLine());
			HttpResponse response = client.execute(httpget);
			log.info(response.getStatusLine().getStatusCode() + "," + response.getStatusLine());
			// When the response has no Content-Type header, the exception raised here leads to a
			// return of "error:" followed by that exception's message.
			entityStr = response.getFirstHeader("Content-Type").getValue();

			return entityStr;
		} catch (Exception e) {
			entityStr = "error:" + e.getMessage();
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return entityStr;
	}

	/**
	 * Runs one conversion with a null last-update time, so every dated item is kept; the returned
	 * list is discarded.
	 */
	public static void main(String args[]) throws ParseException {
		ConvertToPageSemantics("http://api.brafton.com/YOUR_API_KEY/news", null);
	}
}
