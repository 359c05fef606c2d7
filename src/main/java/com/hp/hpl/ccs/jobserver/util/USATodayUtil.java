package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.hp.hpl.pvplatform.pagesem.TextChunk;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class USATodayUtil {
	private static Log log = LogFactory.getLog(USATodayUtil.class);
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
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
	public final static String tmpImageFolder = "";
	public final static String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public final static String PS_IMAGE_START = "src=\"";
	
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(String USATodayXmlFilePath) {
		// Delegates with isEntryFile set to true.
		return ConvertToPageSemantics(USATodayXmlFilePath,true);
	}
	
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(String USATodayXmlFilePath,boolean isEntryFile) {
		List<SyndFeedItemInfo> syndFeedItemInfoList = new ArrayList<SyndFeedItemInfo>();
		try {
			SAXBuilder sb = new SAXBuilder();
			// External entities and external DTD loading are turned off, so parsing does not fetch
			// or expand outside resources.
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The argument is opened as a URL, so a string without a known scheme throws
			// MalformedURLException, an IOException, and the method returns an empty list.
			Document doc = sb.build(new URL(USATodayXmlFilePath));
			/*** get all roots ***/
			// 需异常处理
			Element root = doc.getRootElement();
			// Each direct child of the root yields one item, so a root with no children returns an
			// empty list.
			List<Element> listNitfChildNode = root.getChildren();
			for(int nitfLength = 0; nitfLength < listNitfChildNode.size();nitfLength++){
			    //去除所有命名空间
				Map<String,String> imageMap = new HashMap<String,String>();
				// Strips namespaces from every element under the root, so that the unprefixed
				// XPath expressions below match the element names.
				Iterator elementIter = doc.getRootElement().getDescendants(new ElementFilter());
				while(elementIter.hasNext()) {
					Element element  = (Element)elementIter.next();
					
					if(element.getNamespace() != null) {
						element.setNamespace(null);
					}
				}
				TextChunk para = null;
				// next page semantics.
				PageSemantics ps = new PageSemantics();
				ReadingPath bb = ps.newBackbone();
				SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
				XPath.selectSingleNode(listNitfChildNode.get(nitfLength), "descendant-or-self::nitf/body/body.head/hedline/hl1/text()");
				// The paths are relative to the current child through descendant-or-self, so they
				// match when the child is itself the nitf element or contains one; the title is
				// added only when present.
				Text titleEl = (Text)XPath.selectSingleNode(listNitfChildNode.get(nitfLength), "descendant-or-self::nitf/body/body.head/hedline/hl1/text()");
				// title sometimes is null.
				if(titleEl != null) {
					TextChunk title = bb.addTitle();
					title.addText(titleEl.getTextNormalize());
				}
				Text bylineEl = (Text)XPath.selectSingleNode(listNitfChildNode.get(nitfLength), "descendant-or-self::nitf/body/body.head/byline/person/text()");
				if(bylineEl != null) {
					TextChunk bylineText = bb.addAuthor();
					bylineText.addText(bylineEl.getTextNormalize());
				}
				Text copyrightEl = (Text)XPath.selectSingleNode(listNitfChildNode.get(nitfLength), "descendant-or-self::nitf/head/docdata/doc-copyright/text()");
				if(copyrightEl != null) {
					syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_doccopyright_holder(copyrightEl.getTextNormalize());
				}
				
				Element dateEl = (Element)XPath.selectSingleNode(listNitfChildNode.get(nitfLength), "descendant-or-self::nitf/head/date.release");
				String dateTime = "";
				if(dateEl != null) {
					TextChunk dateText = bb.addDate();
					try {
						String odata = dateEl.getAttributeValue("norm");
						// Only the first 15 characters of the norm attribute, the yyyyMMddTHHmmss
						// part, are kept and a literal 'Z' is appended to fit sdf, then the result
						// is reformatted as "yyyy-MM-dd HH:mm:ss". On a parse failure the date
						// chunk stays empty and dateTime stays "".
						dateText.addText(publish_date_sdf.format(sdf.parse(odata.substring(0,15) + "Z")));
						dateTime = publish_date_sdf.format(sdf.parse(odata.substring(0,15) + "Z"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// Always set, as an empty string when the date is missing or unparsable.
				syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_dateissue(dateTime);
				List<Element> blockEls = XPath.selectNodes(root, "//nitf/body/body.content/block");
				if(blockEls.size() > 1) {
				}
				Element metaEL = (Element)XPath.selectSingleNode(listNitfChildNode.get(nitfLength), "descendant-or-self::nitf/head/meta");
				String souceURL;
				// The source URL is the http-equiv attribute of the first head/meta, or null when
				// there is no meta.
				souceURL = metaEL != null ? metaEL.getAttributeValue("http-equiv") : null;
				
				syndFeedItemInfo.setFeed_item_url(souceURL);
				Element bodyContentEl = (Element)XPath.selectSingleNode(listNitfChildNode.get(nitfLength), "descendant-or-self::nitf/body/body.content");
				Element contentChild = null;
				
				String imageCaption = "";
				String imageSrc = "";
				String imageHeight = "";
				String imageWidth = "";
				String imageType = "";
				String imageId = "";
				String imageCloudUrl = "";
				
				if(bodyContentEl != null) {
					for(Object contentChildObj : bodyContentEl.getChildren()){
						if(contentChildObj instanceof Element){	
							contentChild = (Element) contentChildObj;
							if(contentChild.getName().equalsIgnoreCase(NITF_TAG_MEDIA)){
								// A missing attribute means the media element is not used. Only
								// media-type "image" (any case) with image-specification exactly
								// "main-graphic" is used.
								if (NITF_MEDIA_TYPE_PHOTO.equalsIgnoreCase(
										contentChild.getAttributeValue(NITF_ATT_MEDIA_TYPE)) &&
										NITF_MEDIA_TYPE_GRAPHIC.equals(
										contentChild.getAttributeValue("image-specification"))) {
									// The image fields are reset for each qualifying media
									// element, so values never carry over from an earlier image.
									imageCaption = "";
									imageSrc = "";
									imageHeight = "";
									imageWidth = "";
									imageType = "";
									imageCloudUrl = "";
									if(contentChild.getChild("media-caption") != null){//image_caption
										if (contentChild.getChild("media-caption")
												.getChildren("p").size() > 0) {
											// The caption is the trimmed text of the first p under
											// media-caption. Without a p, it is media-caption's
											// own trimmed text only when that element has no child
											// elements; otherwise it stays empty.
											imageCaption = ((Element)contentChild.getChild("media-caption")
													.getChildren("p").get(0)).getTextTrim();
										} else if (contentChild.getChild("media-caption").getChildren().size() == 0) {
											imageCaption = contentChild.getChildTextTrim("media-caption");
										}	
									}
									//Feed_entry_content_image_location media-reference
									//Feed_item_presentation_thumb_url  media-metadata 
									if( !(contentChild.getChildren("media-reference") == null &&
											contentChild.getChildren("media-metadata") == null) ) {
										// Sources are tried in this order, and the first match
										// wins: any media-reference, then media-metadata named "AP
										// Preview Image", then media-reference and media-metadata
										// named "AP Photo".
										Object imageSrcObj = XPath.selectSingleNode(
												contentChild, "child::media-reference");
										if(imageSrcObj == null) {
											imageSrcObj = XPath.selectSingleNode(
													contentChild, "child::media-metadata[@name='AP Preview Image']");
										}
										if(imageSrcObj == null) {
											imageSrcObj = XPath.selectSingleNode(
													contentChild, "child::media-reference[@name='AP Photo']");
										}
										if(imageSrcObj == null) {
											imageSrcObj = XPath.selectSingleNode(
													contentChild, "child::media-metadata[@name='AP Photo']");
										}
										if(imageSrcObj != null) {
											Element imageSrcEl = (Element)imageSrcObj;
											imageSrc = imageSrcEl.getAttributeValue("source");

											// An empty source is skipped, and so is one already
											// added as an illustration in this item, because
											// imageMap is rebuilt for each item.
											if(!StringHelper.isEmpty(imageSrc) &&
													!imageMap.containsKey(imageSrc)){
												imageHeight = imageSrcEl.getAttributeValue("height");
												imageWidth = imageSrcEl.getAttributeValue("width");
												imageType = imageSrcEl.getAttributeValue("coding");
												String tmpImageFolder = FileHelper.combinePath(
														ConfigProperties.imagesBasedir,
														ResourceHelper.getImageSubDir("USATodayImg"));
												// The image is uploaded to a folder under the
												// configured images base directory. An empty result
												// means no illustration is added.
												imageCloudUrl = CloudUtil.uploadOtherSiteResourceToCloudImageFolder(imageSrc, tmpImageFolder);
							
												
												if (!StringHelper.isEmpty(imageCloudUrl)) {
													// The caption follows the cloud URL after a
													// separator character. Width and height must be
													// integer strings, or the illustration is skipped.
													try {
														bb.addIllustration(imageCloudUrl, imageCloudUrl + "￥" + imageCaption, Integer.parseInt(imageWidth),
																Integer.parseInt(imageHeight));
														// The source is recorded only after a successful
														// add, so a source whose size failed to parse can
														// still be added by a later media element of the
														// same item.
														imageMap.put(imageSrc, imageSrc);
													} catch (NumberFormatException e) {
														log.warn("Image size is not a number: " + imageSrc, e);
													}
												}
												// img author
												Text imageAuthor = (Text) XPath.selectSingleNode(
														contentChild,"descendant::media-producer/text()");
												// The photo credit is added even when the upload or
												// the size parsing failed.
												if (imageAuthor != null) {
													TextChunk photoCredit = bb.addPhotocredit();
													photoCredit.addText(imageAuthor.getTextNormalize());
												}
											}
										}
									}
								}
							} else {
								List<Object> blockChilds = null;
								Object blockChild = contentChild;
								if(blockChild instanceof Element) {
									Element element = (Element)blockChild;
									if(element.getName().equalsIgnoreCase(NITF_TAG_HL2)) {
										para = bb.addPara();
										// getText returns only the element's direct text, so text
										// inside nested child elements is dropped; each hl2 or p
										// starts a new paragraph.
										para.addText(element.getText().trim());
									} else if(element.getName().equalsIgnoreCase(
											NITF_TAG_PARAGRAPH)) {
										para = bb.addPara();
										para.addText(element.getText().trim());
									} else if(element.getName().equalsIgnoreCase(NITF_TAG_TABLE) ||
											element.getName().equalsIgnoreCase(NITF_TAG_MEDIA)) {
	
									}
								}//instance of
							}// media content
						}// instance of Element;
					}// for content children
				}// if(bodyContentEl != null)
				// replace image tag.
				syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));
				syndFeedItemInfoList.add(syndFeedItemInfo);
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// After a JDOMException partway through, the items completed before it are returned.
		return syndFeedItemInfoList;
	}
	/**
	 * Demo that converts a local sample file and prints the resulting list.
	 */
	public static void main(String[] args) throws ParseException {
		System.out.println(ConvertToPageSemantics("C:/Users/sampleuser/workspace2/ccs/JobServerEx/core/job/com/hp/hpl/ccs/jobserver/util/USAToday.xml" ,true));
	}
}
