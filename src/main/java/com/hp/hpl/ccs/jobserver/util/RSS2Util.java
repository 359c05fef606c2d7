package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.hp.hpl.pvplatform.pagesem.TextChunk;

import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

public class RSS2Util {

	private static Log log = LogFactory.getLog(RSS2Util.class);
	/**
	 * Pattern for compact UTC-style timestamps; the quoted T and Z are literal characters, not
	 * time-zone parsing.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyyMMdd'T'HHmmss'Z'");
	
	/**
	 * Output format for item publication dates; ConvertToPageSemantics writes every successfully
	 * parsed pubDate through it.
	 */
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static final String NITF_TAG_HL2 = "hl2";

	public static final String NITF_TAG_PARAGRAPH = "p";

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
	
	/**
	 * Prefix that the converter rewrites to PS_IMAGE_START in the final XML. It contains no regex
	 * metacharacters, so replaceAll treats it literally.
	 */
	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public static final String PS_IMAGE_START = "src=\"";
	
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(String RSSXmlFilePath) {
		// Delegates with the flag set to true; the two-argument form does not read the flag.
		return ConvertToPageSemantics(RSSXmlFilePath, true);
	}
	
	/**
	 * Returns the items gathered so far when the feed fails to load or parse. A failure in build
	 * yields an empty list. Runtime exceptions from item processing are not caught here and reach
	 * the caller.
	 */
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(String RSSXmlFilePath, boolean isEntryFile) {
		log.info("[ConvertToPageSemantics]RSSXmlFilePath-> " + RSSXmlFilePath + ", Start Parsing.");
		
		List<SyndFeedItemInfo> syndFeedItemInfoList = new ArrayList<SyndFeedItemInfo>();
		
		String copyrightString = "";
		String titleString = "";
		String linkString = "";
		String descriptionString = "";
		String languageString = "";
		
		try {			
			// External general and parameter entities are switched off on this builder and on the
			// one that parses description markup.
			SAXBuilder sb = new SAXBuilder();
			// Do not resolve external entities
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The argument is opened as a URL, not as a file path.
			Document doc=sb.build(new java.net.URL( RSSXmlFilePath ) );
			Element root = doc.getRootElement();  
			
			// Only the first channel anywhere in the document is read; with none, the result is an
			// empty list.
			Element channelEl = (Element)XPath.selectSingleNode(root, "//channel");		
			   
			if (channelEl != null) {
				int itemindex = 0;
				for (Object itemChildObj : channelEl.getChildren()) {
					if (itemChildObj instanceof Element) {
						Element itemEl = (Element) itemChildObj;
						
						// These channel-level values are overwritten each time a matching element
						// appears. An item therefore inherits the latest value seen before it, or
						// an empty string if none has appeared yet.
						if(itemEl.getName().equalsIgnoreCase("title")) {
							titleString = itemEl.getValue();
						}
						if(itemEl.getName().equalsIgnoreCase("copyright")) {
							copyrightString = itemEl.getValue();
						}
						if(itemEl.getName().equalsIgnoreCase("link")) {
							linkString = itemEl.getValue();
						}
						if(itemEl.getName().equalsIgnoreCase("description")) {
							descriptionString = itemEl.getValue();
						}
						if(itemEl.getName().equalsIgnoreCase("language")) {
							languageString = itemEl.getValue();
						}
										
						if(itemEl.getName().equalsIgnoreCase("item")) {
							// Maps each image source already illustrated for this item, so a
							// repeated URL in the description and the content element is uploaded
							// and added only once. It is recreated for every item, so duplicates
							// across items are still processed.
							Map<String,String> imageMap=new HashMap<String,String>();
							// Strips the namespace from every element in the whole document, not
							// just this item, and repeats this for each item.
							Iterator elementIter = doc.getRootElement().getDescendants(
									new ElementFilter());
							while (elementIter.hasNext()) {
								Element element = (Element) elementIter.next();
								if (element.getNamespace() != null)
									element.setNamespace(null);
							}
							TextChunk para = null;
							PageSemantics ps = new PageSemantics();
							// Every chunk for this item is appended to this one backbone, so chunk
							// order follows the order of the item's child elements.
							ReadingPath bb = ps.newBackbone();
							
							SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
							syndFeedItemInfo.setFeed_entry_title(titleString);
							syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_doccopyright_holder(copyrightString);
							syndFeedItemInfo.setFeed_entry_Topicselect_link(linkString);
							syndFeedItemInfo.setFeed_entry_provider(descriptionString);
							syndFeedItemInfo.setFeed_entry_language(languageString);
							
							
							Element contentChild = null;
							//adding image element
							String imageCaption = "";
							String imageSrc = "";
							String imageHeight = "";
							String imageWidth = "";
							String imageType = "";
							String imageId = "";
							String imageCloudUrl = "";
							for (Object elChildObj : itemEl.getChildren()) {
								if (elChildObj instanceof Element) {
									Element el = (Element) elChildObj;
									// Names below are compared case-sensitively, except content
									// and encoded. Namespace prefixes are not part of getName, so
									// an element such as dc:creator matches "creator".
									if (el.getName().equals("title")) {
										String	title = el.getValue();
										Text titleEl = new Text(el.getValue());
										if (titleEl != null) {
											TextChunk titleText = bb.addTitle();
											titleText.addText(titleEl.getTextNormalize());
										}
									}
									if (el.getName().equals("dc")) { 
										syndFeedItemInfo.setFeed_entry_publication(el.getValue());
									}
									if (el.getName().equals("link")) { 
										syndFeedItemInfo.setFeed_entry_TopicSelectsource_value(el.getValue());
										syndFeedItemInfo.setFeed_item_url(el.getValue());
									}
									if (el.getName().equals("description")) {
										// Only a description containing a closing p tag is treated
										// as markup. Anything else is stored verbatim as the body
										// description.
										if (el.getValue().trim().contains("</p>")) {
											//content identify node
											String xmlStr= "<elements>"+el.getValue().trim()+"</elements>";  
								            StringReader sr = new StringReader(xmlStr);  
								            InputSource is = new InputSource(sr);  								           
								            SAXBuilder descBuilder = new SAXBuilder();
								            descBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
								            descBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								            Document doc1 = null;
								            try {
								            	doc1 = descBuilder.build(is);
								            } catch (JDOMException e) {
								            	e.printStackTrace();
								            }
								            Element root1 = doc1 != null ? doc1.getRootElement() : null;  
											if (root1 != null) {
												int itemindex1 = 0;												
												for (Object itemChildObj1 : root1.getChildren()) {
													if (itemChildObj1 instanceof Element) {
														Element itemEl1 = (Element) itemChildObj1;														
														if(itemEl1.getName().equalsIgnoreCase("p")) {
															// A p element's full text value, including text of
															// nested children, becomes one paragraph; an empty p
															// is skipped, but its img children are still
															// examined.
															if (!itemEl1.getValue().isEmpty()) {
																para = bb.addPara();
																para.addText(itemEl1.getValue());
															}														
															for (Object itemChildObj2 : itemEl1.getChildren()) {															
																if (itemChildObj2 instanceof Element) {
																	Element imgEl=(Element) itemChildObj2;
																	if(imgEl.getName().equalsIgnoreCase("img") ) {
																		contentChild = el;
																		imageCaption = "";
																		imageSrc = "";
																		imageHeight = "";
																		imageWidth = "";
																		imageType = "";
																		imageCloudUrl = "";
																		
																		imageSrc = imgEl.getAttributeValue("src");
																		// Skips images with no src or a src already
																		// illustrated for this item. An image is recorded in
																		// imageMap only after it has been added, so one that
																		// failed to measure is retried if it appears again.
																		if (!StringHelper.isEmpty(imageSrc) && !imageMap.containsKey(imageSrc)) {
																			// Upload image to cloud
																			String tmpImageFolder = FileHelper.combinePath(ConfigProperties.imagesBasedir, ResourceHelper.getImageSubDir("RSSImg"));														
																			// Upload happens before measurement. Measuring and
																			// adding the illustration happen only if the
																			// returned URL starts with "http".
																			imageCloudUrl = CloudUtil.uploadOtherSiteResourceToCloudImageFolder(imageSrc, tmpImageFolder);
																			
																			log.info("[RSS2Util]imageSrc->" + imageSrc + ", imageCloudUrl->" + imageCloudUrl);
																			
																			if (!StringHelper.isEmpty(imageCloudUrl) && imageCloudUrl.startsWith("http")) {
																				BufferedInputStream in = null;
																				byte[] buf = null;
																				// Get image size
																				try {
																					URI uri = FeedUtil.imageUri(imageSrc);
																					BufferedImage image = null;
																					try {
																						// In this branch the image is decoded before the GIF
																						// check, so a GIF is downloaded twice: once for
																						// decoding and once for the header bytes.
																						image = ImageIO.read(uri.toURL());																			
																					} catch(CMMException cmme) {
																						RenderedOp op = JAI.create("url", uri.toURL());
																						image = op.getAsBufferedImage(); 
																					}
																					URLConnection connection = uri.toURL().openConnection();
																					in = new BufferedInputStream(connection.getInputStream());
																					buf = new byte[10];
																					int count = in.read(buf,0,10);											
																					// For GIF, the logical screen width and height are
																					// 16-bit little-endian values at header bytes 6 to
																					// 9. For example, bytes 6 and 7 of 0x2C and 0x01
																					// give 44 + (1 << 8) = 300. Masking with 0xff makes
																					// each signed byte unsigned; the 0x80 term adds no
																					// bits beyond that.
																					if (count >= 10 && buf[0]=='G' && buf[1]=='I' && buf[2]=='F') {
																						int w1 = (buf[6] & 0xff) | (buf[6] & 0x80);
																						int w2 = (buf[7] & 0xff) | (buf[7] & 0x80);
																						int h1 = (buf[8] & 0xff) | (buf[8] & 0x80);
																						int h2 = (buf[9] & 0xff) | (buf[9] & 0x80);
																						int width = w1 + (w2 << 8);
																						int height = h1 + (h2 << 8);	
																						imageWidth = width+"";
																						imageHeight = height+"";	
																					} else {																				
																						// Falls back to JAI when ImageIO found no reader and
																						// returned null.
																						if(image==null) {
																							RenderedOp op = JAI.create("url", uri.toURL());
																							image = op.getAsBufferedImage(); 
																						}
																						imageHeight = image.getHeight()+"";
																						imageWidth = image.getWidth()+"";
																					}
																					// The illustration points at the cloud copy, not the
																					// source. Its caption text is the cloud URL and the
																					// caption joined by the ￥ character; the caption is
																					// always empty here, so the text ends with that
																					// separator.
																					bb.addIllustration(imageCloudUrl, imageCloudUrl+"￥"+imageCaption, Integer.parseInt(imageWidth),Integer.parseInt(imageHeight));
																					imageMap.put(imageSrc, imageSrc);
																				} catch (MalformedURLException e) {
																					e.printStackTrace();
																				} catch (IOException e) {
																					e.printStackTrace();
																				} catch (URISyntaxException e) {
																					e.printStackTrace();
																				} catch (Exception e) {
																					// Images that cannot be read are skipped
																				} finally {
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
																}
															}
														}
														
													}
												}
											}
										} else {
											// Non-markup descriptions become item metadata only
											// and add no chunk to the backbone.
											syndFeedItemInfo.setFeed_entry_content_nitf_body_bodycontent_description(el.getValue());
										}
									}							
									if (el.getName().equals("author")) {			
										Text bylineEl = new Text(el.getValue());
										if (bylineEl != null) {
											TextChunk byline = bb.addAuthor(); 
											byline.addText(bylineEl.getTextNormalize());
										}
									}
									// Author and creator each add a separate author chunk, so an
									// item carrying both gets two bylines.
									if (el.getName().equals("creator")) {			
										Text bylineEl = new Text(el.getValue());
										if (bylineEl != null) {
											TextChunk byline = bb.addAuthor(); 
											byline.addText(bylineEl.getTextNormalize());
										}
									}
									if (el.getName().equals("pubDate")) {
										Element dateEl= el;
										String dateTime = "";
										if (dateEl != null) {
											// The date chunk is added before parsing, so an
											// unparsable pubDate leaves an empty date chunk in the
											// backbone and no dateissue value.
											TextChunk dateText = bb.addDate(); 
											try {
												String odata = dateEl.getText();
												// Drops everything up to the first ", ", removing a
												// leading weekday. For example, "Tue, 05 Mar 2019
												// 14:30:00 +0000" becomes "05 Mar 2019 14:30:00
												// +0000", which then matches the English-locale
												// pattern. The output is rendered in the JVM's
												// default time zone.
												if(odata.contains(", ")) {
													odata = odata.substring(odata.indexOf(", ")+2, odata.length());
												}	
												SimpleDateFormat formatter = new SimpleDateFormat ("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
												dateText.addText(publish_date_sdf.format(formatter.parse(odata)));
												dateTime= publish_date_sdf.format(formatter.parse(odata));
												syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_dateissue(dateTime);
											} catch (ParseException e) {
												e.printStackTrace();
											}
										}
									}
									if(el.getName().equalsIgnoreCase("content")) {
										contentChild = el;
										imageCaption = "";
										imageSrc = "";
										imageHeight = "";
										imageWidth = "";
										imageType = "";
										imageCloudUrl = "";
										
										// The url attribute defaults to empty, so a content
										// element without one is skipped by the check that
										// follows. The fixed provider parameter is removed before
										// the URL is used as the de-duplication key and as the
										// upload source.
										imageSrc = el.getAttributeValue("url", "").replace("&provider=TMS_____", "");
										if (!StringHelper.isEmpty(imageSrc) && !imageMap.containsKey(imageSrc)) {
											// Upload image to cloud
											String tmpImageFolder = FileHelper.combinePath(ConfigProperties.imagesBasedir, ResourceHelper.getImageSubDir("RSSImg"));														
											imageCloudUrl = CloudUtil.uploadOtherSiteResourceToCloudImageFolder(imageSrc, tmpImageFolder);
											log.info("[RSS2Util]imageSrc->" + imageSrc + ", imageCloudUrl->" + imageCloudUrl);
											if (!StringHelper.isEmpty(imageCloudUrl) && imageCloudUrl.startsWith("http")) {
												BufferedInputStream in = null;
												byte[] buf = null;
												// Get image size
												try {
													// Unlike the description path, this path reads only
													// the 10 header bytes for GIFs and decodes the full
													// image only for other formats.
													URI uri = FeedUtil.imageUri(imageSrc);
													URLConnection connection = uri.toURL().openConnection();
													in = new BufferedInputStream(connection.getInputStream());
													buf = new byte[10];
													int count = in.read(buf,0,10);											
													if (count >= 10 && buf[0]=='G' && buf[1]=='I' && buf[2]=='F') {
														int w1 = (buf[6] & 0xff) | (buf[6] & 0x80);
														int w2 = (buf[7] & 0xff) | (buf[7] & 0x80);
														int h1 = (buf[8] & 0xff) | (buf[8] & 0x80);
														int h2 = (buf[9] & 0xff) | (buf[9] & 0x80);
														int width = w1 + (w2 << 8);
														int height = h1 + (h2 << 8);	
														imageWidth = width+"";
														imageHeight = height+"";	
													} else {																						
														BufferedImage image = null;
														try {
															image = ImageIO.read(uri.toURL());																			
														} catch(CMMException cmme) {
															RenderedOp op = JAI.create("url", uri.toURL());
															image = op.getAsBufferedImage(); 
														}
														// Handles ImageIO returning null for an unsupported
														// format. A JAI failure here falls into the
														// catch-all and skips the image.
														if(image==null) {
															RenderedOp op = JAI.create("url", uri.toURL());
															image = op.getAsBufferedImage(); 
														}
														imageHeight = image.getHeight()+"";
														imageWidth = image.getWidth()+"";
													}
													bb.addIllustration(imageCloudUrl, imageCloudUrl+"￥"+imageCaption, Integer.parseInt(imageWidth),Integer.parseInt(imageHeight));
													imageMap.put(imageSrc, imageSrc);
												} catch (MalformedURLException e) {
													e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
												} catch (URISyntaxException e) {
													e.printStackTrace();
												} catch (Exception e) {
													// Images that cannot be read are skipped
												} finally {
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
									if(el.getName().equalsIgnoreCase("encoded")) {
										// Only Text nodes with non-blank content are used; CDATA
										// is a Text subclass, so both plain text and CDATA
										// sections qualify.
										List CDATAData = el.getContent();
										if (CDATAData.size() > 0) {
											for (int ci = 0; ci < CDATAData.size(); ci++) {
												Object cd = CDATAData.get(ci);
												if (!(cd instanceof Text) || ((Text) cd).getTextTrim().isEmpty()) {
													continue;
												}
												Text cdata = (Text) cd;
												// Splitting on the opening tag makes the text before
												// the first p its own paragraph, which may be empty.
												// Closing tags are removed, but other markup stays
												// in the paragraph text.
												for (String pText : cdata.getValue().split("<p>")) {
													para = bb.addPara();
													para.addText(pText.replace("</p>", ""));
												}
											}
										}
									}
								}
							}	
							// The whole item's PageSemantics XML is stored as content, with legacy
							// data-image source prefixes rewritten to plain src attributes.
							syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));
							syndFeedItemInfoList.add(syndFeedItemInfo);
			                itemindex++;
						}
					}
				}
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		log.info("[ConvertToPageSemantics]End Parsing-> " + RSSXmlFilePath);
		return syndFeedItemInfoList;
	}

	/**
	 * Manual check: prints the width and height of a local GIF from its header, then runs a string
	 * replacement and a feed conversion, printing the resulting list.
	 */
	public static void main(String[] args) throws ParseException {
		File file = new File("C:/Users/someuser/Pictures/Work-Photo/ku-xlarge.gif");
		BufferedInputStream in = null;
		byte[] buf = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			buf = new byte[10];
			int count = in.read(buf,0,10);	
			// Fewer than 10 bytes, or a file without the GIF signature, ends the run with a
			// RuntimeException before the conversion is attempted.
			if (count < 10) { 
				throw new RuntimeException("Not a valid Gif file!");
			}
			if ( buf[0]=='G' && buf[1]=='I' && buf[2]=='F') {
				int w1 = (buf[6] & 0xff) | (buf[6] & 0x80);
				int w2 = (buf[7] & 0xff) | (buf[7] & 0x80);
				int h1 = (buf[8] & 0xff) | (buf[8] & 0x80);
				int h2 = (buf[9] & 0xff) | (buf[9] & 0x80);
				// Same little-endian combination as in the converter: the low byte plus the high
				// byte shifted left by eight.
				int width = w1 + (w2 << 8);
				int height = h1 + (h2 << 8);		
				System.out.println("width =" + width + ",height=" + height);
			} else {
				throw new RuntimeException("Not a valid Gif file!");
			}		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			buf = null;
		}
		// The return value is discarded, so this call has no visible effect on the output of this
		// method.
		StringUtil.replaceSpecialChar("/opt/nfs/WFA/content/US Politics & Government Online");
		System.out.println(ConvertToPageSemantics("C:/Users/someuser/Downloads/rss.xml", true));
	}
}
