/*
 * Fetches a remote feature feed over HTTP, parses it with JDOM, and turns each feature_item into a
 * SyndFeedItemInfo whose content is PageSemantics XML. ConvertToPageSemantics resolves the real
 * URL and credentials through URLAnalysis, downloads the page through the configured proxy, and
 * passes each feature element to readXMLToPageSemantics, which appends its results to a list the
 * caller supplies. Titles, dates and body paragraphs go onto a ReadingPath backbone. Asset images
 * are uploaded through CloudUtil, measured from their source and added as illustrations. Failures
 * are logged, and whatever items were already built are returned.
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
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public class FeedsserviceUtil {
	
	private static Log log = LogFactory.getLog(FeedsserviceUtil.class);
	/**
	 * Parses feed timestamps in the yyyy-MM-dd'T'HH:mm:ss form; publish_date_sdf below re-formats
	 * the parsed value with a space in place of the T.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
	/**
	 * Body child names are matched case-insensitively in readXMLToPageSemantics: hl2 and p become
	 * paragraphs, while table, media and any other element add nothing.
	 */
	public static final String NITF_TAG_HL2="hl2";
	public static final String NITF_TAG_PARAGRAPH="p";
	public static final String NITF_TAG_TABLE="table";
	public static final String NITF_TAG_TD="td";
	public static final String NITF_TAG_TR="tr";
	public static final String NITF_TAG_TH="th";
	public static final String NITF_TAG_MEDIA="media";
	public static final String NITF_TAG_BLOCK="block";
	public static final String NITF_ATT_MEDIA_TYPE="media-type";
	public static final String NITF_MEDIA_TYPE_PHOTO="image";
	public static final String NITF_MEDIA_TYPE_GRAPHIC="main-graphic";
	public static final String NITF_MEDIA_TYPE_VIDEO="Video";
	
	public static final String tmpImageFolder = "";
	/**
	 * Every occurrence of the legacy prefix in ps.toXml output is replaced with PS_IMAGE_START
	 * before the XML is stored as item content.
	 */
	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public static final String PS_IMAGE_START = "src=\"";

	/**
	 * feedsservice RSS Syndication Schema
	 * @param feedsserviceXmlFilePath
	 * @return List<SyndFeedItemInfo> 
	 */
	public static List<SyndFeedItemInfo> ConvertToPageSemantics (
			String feedsserviceXmlFilePath) {
		// Delegates with isEntryFile set to true; the list is empty when nothing could be read.
		return ConvertToPageSemantics(feedsserviceXmlFilePath, true);
	}
	
	/**
	 * feedsservice RSS Syndication Schema
	 * @param feedsserviceXmlFilePath
	 * @return List<SyndFeedItemInfo> 
	 */
	public static List<SyndFeedItemInfo> ConvertToPageSemantics (
			String feedsserviceXmlFilePath, boolean isEntryFile) {
		List<SyndFeedItemInfo> syndFeedItemInfoList = new ArrayList<SyndFeedItemInfo>();
		Map<String, String> imageMap = new HashMap<String, String>();
		String feedsserviceURL;//Real FeedsserviceUrl
		String username;//Real FeedsserviceUsername
		String password;//Real FeedsserviceUserpassword
		String proxyServer;//web proxy server
		int  proxyPort;//web proxy port
		
		try {
			// An empty path skips all work and yields an empty list. URLAnalysis splits the given
			// path into the URL that is actually fetched and the credentials sent with it.
			if (!"".equals(feedsserviceXmlFilePath)){
				URLAnalysis urlAnalysis = new URLAnalysis();
				urlAnalysis.analysis(feedsserviceXmlFilePath);
				feedsserviceURL = urlAnalysis.getRealWebURL();
				username = urlAnalysis.getTsUsername();
				password = urlAnalysis.getTsPassword();
				proxyServer = ConfigProperties.proxyHost;
				proxyPort = ConfigProperties.proxyPort;
				
				String retStr = HttpClientUtil.getPageContent(feedsserviceURL,3000,5000,proxyServer,proxyPort,username,password);
				SAXBuilder sb = new SAXBuilder();
				// do not resolve external entities or DTDs of the fetched feed
				sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = sb.build(new StringReader(retStr));
				Element root = doc.getRootElement();
				
				// A features root is only a wrapper: each child element is passed on, and
				// readXMLToPageSemantics ignores any whose name is not feature. A root named
				// feature is processed directly, and any other root produces no items.
				if (root.getName().equals("features")){
					for (Object itemChildObj : root.getChildren()) {
						if (itemChildObj instanceof Element) {
							Element itemElF = (Element) itemChildObj;
							readXMLToPageSemantics(itemElF, syndFeedItemInfoList);
						}
					}
				}
				if (root.getName().equals("feature")){
					readXMLToPageSemantics(root, syndFeedItemInfoList);
					
				}
			}
		} catch (Exception e) {
			// Any failure, parse errors included, is logged, and the list is returned with
			// whatever items were appended before the failure.
			log.error("[FeedsserviceUtil]failed to convert feed " + feedsserviceXmlFilePath, e);
		}
		return syndFeedItemInfoList;
	}
	
	/**
	 * Builds one SyndFeedItemInfo for each feature_item under a feature_items child and appends it
	 * to the given list; an element not named feature is ignored. Each item gets its own
	 * PageSemantics, so the feature's titles are repeated in every item.
	 */
	public static void readXMLToPageSemantics(Element itemElF, List<SyndFeedItemInfo> syndFeedItemInfoList){
		String copyrightString="";

		if (itemElF.getName().equals("feature")){
			for (Object itemFChildObj : itemElF.getChildren()) {
				if (itemFChildObj instanceof Element) {
					Element itemEl = (Element) itemFChildObj;
					
					if (itemEl.getName().equalsIgnoreCase("copyright")) {
						copyrightString = itemEl.getValue();
					}
					
					if (itemEl.getName().equalsIgnoreCase("feature_items")) {
						for (Object itemElChildObj : itemEl.getChildren()) {
							if (itemElChildObj instanceof Element) {
								Element itemElC = (Element) itemElChildObj;
								if (itemElC.getName().equalsIgnoreCase("feature_item")) {
									// Per-item set of image sources already illustrated, so a
									// repeated image_link within one item is added only once.
									Map<String, String> imageMap = new HashMap<String, String>();
									TextChunk para = null;
									//Create a PageSemantics
									PageSemantics ps = new PageSemantics();
									ReadingPath bb = ps.newBackbone();
									SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
									
									if (itemElF.getChild("name") != null) {
										TextChunk title = bb.addTitle();
										title.addText(itemElF.getChild("name").getValue());
									}
									
									// When present, the first creator's name is added as a second
									// title after the feature name.
									if (itemElF.getChild("creators") != null 
											&& itemElF.getChild("creators").getChild("creator") != null 
											&& itemElF.getChild("creators").getChild("creator").getChild("name") != null) {
										TextChunk title = bb.addTitle();
										title.addText(itemElF.getChild("creators").getChild("creator").getChild("name").getValue());
									}
									
									syndFeedItemInfo
											.setFeed_entry_content_nitf_head_docdata_doccopyright_holder((copyrightString));
									
									for (Object itemElCChildObj : itemElC.getChildren()) {
										if (itemElCChildObj instanceof Element) {
											Element featureItem = (Element) itemElCChildObj;
											if (featureItem.getName().equalsIgnoreCase("date")) {
												Element dateEl = featureItem;
												String dateTime = "";
												if (dateEl != null ) {
													TextChunk dateText = bb.addDate();
													try {
														// A value in the form yyyy-MM-ddTHH:mm:ss becomes
														// yyyy-MM-dd HH:mm:ss. If parsing fails, the date
														// chunk has already been added without text, and an
														// empty dateissue is set.
														dateText.addText(publish_date_sdf.format(sdf.parse(dateEl.getText())));
														dateTime=publish_date_sdf.format(sdf.parse(dateEl.getText()));
													} catch (ParseException e) {
														e.printStackTrace();
													}
												}
												syndFeedItemInfo
												.setFeed_entry_content_nitf_head_docdata_dateissue(dateTime);
												
											}
											
											if (featureItem.getName().equalsIgnoreCase("assets")) {
												// The two paths are exclusive: with a body child,
												// text nodes and hl2 or p elements become
												// paragraphs; without one, the asset children are
												// scanned for images.
												boolean isBody = false;
												if (featureItem.getChild("body") != null) {
													Element elementAll = featureItem.getChild("body");
													for (Object itemElAllhildObj : elementAll.getContent()) {
														if (itemElAllhildObj instanceof org.jdom.Text){
															org.jdom.Text text = (org.jdom.Text) itemElAllhildObj;
															// A text node made only of newlines, carriage
															// returns and spaces is skipped; any other text
															// becomes a trimmed paragraph.
															if (!text.getText().replaceAll("\\n", "").replaceAll("\\r", "").replaceAll(" ", "").equals("")) {
																para = bb.addPara();
																para.addText(text.getText().trim());
															}
														}
														if (itemElAllhildObj instanceof Element) {
															Element element = (Element) itemElAllhildObj;
															if (element.getName().equalsIgnoreCase(NITF_TAG_HL2)) {
																para = bb.addPara();
																para.addText(element.getValue().trim());
															} else if (element.getName().equalsIgnoreCase(NITF_TAG_PARAGRAPH)) {
																para = bb.addPara();
																para.addText(element.getValue().trim());
															} else if (element.getName().equalsIgnoreCase(NITF_TAG_TABLE)) {
																
															} else if (element.getName().equalsIgnoreCase(NITF_TAG_MEDIA)) {
																
															} else {
																
															}
														}
													}
													// In the body path, the item URL comes from the
													// first asset's image_link, and no illustration is
													// added.
													if (featureItem.getChild("asset") != null 
															&& featureItem.getChild("asset").getChild("image_link") != null) {
														syndFeedItemInfo.setFeed_item_url(featureItem.getChild("asset").getChild("image_link").getValue());
													}
												} else {
													if (featureItem.getChild("asset") != null) {
														boolean hasSaveImage = false;
														for (Object imageChildObj : featureItem.getChildren()) {
															if (imageChildObj instanceof Element) {
																Element imageChild = (Element) imageChildObj;
																
																if (imageChild.getName().equals("asset") 
																		&& imageChild.getChild("asset_type") != null) {
																	Element contentChild = imageChild;

																	String imageCaption = "";
																	String imageSrc = "";
																	String imageHeight = "";
																	String imageWidth = "";
																	String imageCloudUrl = "";

																	if (contentChild.getChild("image_link") != null) {
																		imageSrc = contentChild.getChild("image_link").getValue();
																		// This is set for every asset that has an
																		// image_link, so the item URL ends up as the last
																		// such link, even when that image is skipped
																		// afterwards.
																		syndFeedItemInfo.setFeed_item_url(imageSrc);
																		if (!StringHelper.isEmpty(imageSrc) 
																						&& !imageMap.containsKey(imageSrc)) {
																			imageHeight = contentChild.getChild("image_height") != null ? contentChild.getChild("image_height").getValue() : imageHeight;
																			imageWidth = contentChild.getChild("image_width") != null ? contentChild.getChild("image_width").getValue() : imageWidth;
																			// Suffix passed to the upload: color is appended for
																			// color, bw for bw and color for any other value,
																			// while nothing is appended when the element is
																			// absent.
																			String image_coloration = "image_coloration_";
																			if (contentChild.getChild("image_coloration") != null) {
																				if (contentChild.getChild("image_coloration").getValue().equalsIgnoreCase("color")) {
																					image_coloration = image_coloration + "color";
																				} else if (contentChild.getChild("image_coloration").getValue().equalsIgnoreCase("bw")) {
																					image_coloration = image_coloration + "bw";
																				} else {
																					image_coloration = image_coloration + "color";
																				}
																			}
																			// This local shadows the class constant of the same
																			// name. It combines ConfigProperties.imagesBasedir
																			// with the sub directory returned for
																			// FeedsserviceImg.
																			String tmpImageFolder = FileHelper.combinePath(
																							ConfigProperties.imagesBasedir,
																							ResourceHelper.getImageSubDir("FeedsserviceImg"));
																			
																			
																			imageCloudUrl = CloudUtil.uploadOtherSiteResourceToCloudImageFolder(
																							imageSrc, 
																							tmpImageFolder, 
																							image_coloration);
																			log.info("[FeedsserviceUtil]imageSrc->" + imageSrc + ", imageCloudUrl->" + imageCloudUrl);
																			
																			
																				// Only an upload result that starts with http leads
																				// to measuring and adding the illustration;
																				// otherwise the source is not recorded in imageMap.
																				if (!StringHelper.isEmpty(imageCloudUrl) 
																						&& imageCloudUrl.startsWith("http")) {
																					BufferedInputStream in = null;
																					byte[] buf = null;
																					try {
																						  URI uri = FeedUtil.imageUri(imageSrc);
																						  URLConnection connection = uri.toURL().openConnection();

																						  in = new BufferedInputStream(connection.getInputStream());
																						  buf = new byte[10];
																						  // Reads the first ten bytes of the original image to
																						  // look for a GIF signature.
																						  int count = in.read(buf, 0, 10);
																						  // GIF header: width and height are little-endian at bytes 6-9
																						  if (count >= 10
																								&& buf[0] == 0x47
																								&& buf[1] == 0x49
																								&& buf[2] == 0x46) {
																							// Each byte is taken as unsigned and the pair is
																							// combined little-endian: bytes 0x2C and 0x01 give
																							// 44 + (1 << 8) = 300.
																							int w1 = buf[6] & 0xff | buf[6] & 0x80;
																							int w2 = buf[7] & 0xff | buf[7] & 0x80;


																							int h1 = buf[8] & 0xff | buf[8] & 0x80;
																							int h2 = buf[9] & 0xff | buf[9] & 0x80;
																							imageWidth = (w1 + (w2 << 8)) + "";
																							imageHeight = (h1 + (h2 << 8)) + "";
																						} else {
																							// A non-GIF image is fully decoded, first by ImageIO
																							// and then by JAI when ImageIO throws CMMException
																							// or returns null. Both branches replace the width
																							// and height read from the feed.
																							BufferedImage image = null;
																							try{
																								image = ImageIO.read(uri.toURL());
																							}catch(CMMException cmme){
																								RenderedOp op = JAI.create("url", uri.toURL());
																								image = op.getAsBufferedImage();
																							}
																							if(image==null){
																								RenderedOp op = JAI.create("url", uri.toURL());
																								image = op.getAsBufferedImage();
																							}
																							
																							imageHeight = image.getHeight() + "";
																							imageWidth = image.getWidth() + "";
																						}
																						  // The illustration points at the cloud copy. Its
																						  // caption joins the cloud URL and imageCaption,
																						  // which is always empty here, with the ￥ separator.
																						  // A non-numeric dimension makes parseInt throw, and
																						  // the generic handler logs that.
																						  bb.addIllustration(imageCloudUrl,
																								  				imageCloudUrl + "￥" + imageCaption, 
																								  				Integer.parseInt(imageWidth), 
																								  				Integer.parseInt(imageHeight));
																						  // The source is recorded only after the illustration
																						  // has been added, so a failed attempt lets a later
																						  // asset with the same link try again.
																						  imageMap.put(imageSrc, imageSrc);
																					} catch (MalformedURLException e) {
																						e.printStackTrace();
																					} catch (IOException e) {
																						e.printStackTrace();
																					} catch (URISyntaxException e) {
																						e.printStackTrace();
																					}catch (Exception e) {
																						log.error("[FeedsserviceUtil]failed to add illustration for " + imageSrc, e);
																					} finally {
																						// The stream is closed on every path, and errors
																						// from close are ignored.
																						if (in != null) {
																							try {
																								in.close();
																							} catch (IOException e) {
																							}
																						}
																						buf = null;
																					}
																				}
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

									// Serializes the page, rewriting legacy image prefixes. The
									// item is appended even when no title, date, body or image was
									// found.
									syndFeedItemInfo
											.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));
									syndFeedItemInfoList.add(syndFeedItemInfo);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fetches one sample feed and prints the resulting list.
	 */
	public static void main(String[] args) throws ParseException {
		System.out.println(ConvertToPageSemantics
				("https://feedsservice.example/feeds/today.xml?username=USERNAME&password=PASSWORD", true));
		
	}
}
