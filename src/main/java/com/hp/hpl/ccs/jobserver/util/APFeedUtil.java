/*
 * Reads one news item stored as NITF-style XML from disk and turns it into a SyndFeedItemInfo:
 * header fields are copied as plain strings, and the body becomes a PageSemantics reading path
 * serialized to XML as the item content. ConvertToPageSemantics parses the file, optionally
 * rejects items not marked usable, strips namespaces, and fills the item using the two XPath
 * helpers getValueFromNode and getValueFromProperty. Photo media are matched to image files in the
 * XML file's own folder, uploaded through CloudUtil, and added as illustrations. Block paragraphs
 * become paragraphs. Parse or I/O failures, unusable items and multi-block bodies all yield an
 * empty SyndFeedItemInfo instead of an exception.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.util.aws.S3Util;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.hp.hpl.pvplatform.pagesem.TextChunk;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class APFeedUtil {
	/**
	 * Parses the compact "norm" attribute of date.issue, with a literal T between date and time
	 * and a literal Z at the end.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	/**
	 * Output pattern for the issue date, used both in the date chunk and in the item's dateissue
	 * field.
	 */
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	 // NITF XML tag
	public static final String NITF_TAG_HL2 = "hl2";
	public static final String NITF_TAG_PARAGRAPH = "p";
	public static final String NITF_TAG_TABLE = "table";
	public static final String NITF_TAG_TD = "td";
	public static final String NITF_TAG_TR = "tr";
	public static final String NITF_TAG_TH = "th";
	public static final String NITF_TAG_MEDIA = "media";
	public static final String NITF_TAG_BLOCK = "block";
	public static final String NITF_ATT_MEDIA_TYPE = "media-type";
	
	// NITF Media type
    public static final String NITF_MEDIA_TYPE_PHOTO = "Photo";
    public static final String NITF_MEDIA_TYPE_GRAPHIC = "Graphic";
    public static final String NITF_MEDIA_TYPE_VIDEO = "Video";
    
    // Tmp folder to store downloaded image file
    public static final String tmpImageFolder = "";
    
    /**
     * Image source prefix found in the PageSemantics XML output; it is rewritten to PS_IMAGE_START
     * before the content is stored.
     */
    public final static String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
    public final static String PS_IMAGE_START = "src=\"";
	
	/**
	 * Convert NITF format XML to page semantics object(Read News Single Feed entry info)
	 * @param APXmlFilePath
	 * @return
	 */
	public static SyndFeedItemInfo ConvertToPageSemantics(String APXmlFilePath) {
	  // Defaults to entry-file mode, so the PublishingStatus check is applied.
	  return ConvertToPageSemantics(APXmlFilePath, true);
	}
	
	/**
	 * When isEntryFile is false, the usable check is skipped and every parsed file is converted.
	 */
	public static SyndFeedItemInfo ConvertToPageSemantics(String APXmlFilePath, boolean isEntryFile) {
		
		try {
			SAXBuilder saxBuilder = new SAXBuilder();  
			// do not resolve external entities
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File apXmlFile = new File(APXmlFilePath);
			Document doc = saxBuilder.build(apXmlFile);
			Element root = doc.getRootElement();
			Map<String, String> imageMap = new HashMap<String, String>();
			
			// Check if it is usable file
			if (isEntryFile) {
	            // This check runs before namespaces are cleared, so it is the only query that uses
	            // the apnm prefix. A missing status or any value other than "Usable" (case
	            // ignored) returns an empty item.
	            if (XPath.selectSingleNode(root, "//apnm:PublishingStatus/text()") == null || 
	                    !((Text) XPath.selectSingleNode(root, "//apnm:PublishingStatus/text()")).getTextNormalize().equalsIgnoreCase("Usable")) {
	                return new SyndFeedItemInfo();
	            }
			}
			
			// Clearing every element's namespace lets the later unprefixed paths such as //title
			// and //nitf/... match elements that were declared in a namespace.
			Iterator<?> elementIter = doc.getRootElement().getDescendants(new ElementFilter());
			while (elementIter.hasNext()) {
			    Element element = (Element) elementIter.next();
			    if (element.getNamespace() != null) {
                    element.setNamespace(null);  
			    }
			}
			
			TextChunk chunk;
			TextChunk para = null;
			PageSemantics ps = new PageSemantics();
			ReadingPath backbone = ps.newBackbone();
			
			// Header fields below default to an empty string when the node or attribute is absent,
			// because both helpers swallow lookups that find nothing.
			SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
			
			/*For main source XML, add below info to feed item info*/
			syndFeedItemInfo.setFeed_entry_title(getValueFromNode(root,"//title"));
			syndFeedItemInfo.setFeed_entry_updated(getValueFromNode(root,"//updated"));
			syndFeedItemInfo.setFeed_entry_published(getValueFromNode(root,"//published"));
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_docid_regsrc(getValueFromProperty(root,"//content/nitf/head/docdata/doc-id","regsrc"));
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_edmsg(getValueFromProperty(root,"//content/nitf/head/docdata/ed-msg","info"));
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_docrights_owner(getValueFromProperty(root,"//content/nitf/head/docdata/doc.rights","owner"));
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_docrights_agent(getValueFromProperty(root,"//content/nitf/head/docdata/doc.rights","agent"));
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_docrights_type(getValueFromProperty(root,"//content/nitf/head/docdata/doc.rights","type"));
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_doccopyright_holder(getValueFromProperty(root,"//content/nitf/head/docdata/doc.copyright","holder"));
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_doccopyright_year(getValueFromProperty(root,"//content/nitf/head/docdata/doc.copyright","year"));
			syndFeedItemInfo.setFeed_entry_content_nitf_body_bodyhead_distributor(getValueFromNode(root,"//content/nitf/body/body.head/distributor"));
			syndFeedItemInfo.setFeed_entry_content_nitf_body_bodyhead_dateline_location(getValueFromNode(root,"//content/nitf/body/body.head/dateline/location"));
			// The source path itself is recorded as the item URL.
			syndFeedItemInfo.setFeed_item_url(APXmlFilePath);
			
			//add title 
			XPath.selectSingleNode(root, "//nitf/body/body.head/hedline/hl1");
				
				// Only the first text node of hl1 is used, so markup inside the headline can cut
				// the title short.
				Text titleEl  = (Text)XPath.selectSingleNode(root, "//nitf/body/body.head/hedline/hl1/text()");
				
				if (titleEl != null){
					chunk = backbone.addTitle();
					chunk.addText(titleEl.getTextNormalize());
				}
				Text bylineEl = (Text)XPath.selectSingleNode(root, "//nitf/body/body.head/byline/text()");
				
		        if (bylineEl != null){
		        	TextChunk bylineText = backbone.addAuthor();
		        	bylineText.addText(bylineEl.getTextNormalize());
		        }
			
				// When date.issue exists, a date chunk is added before parsing. A ParseException
				// therefore leaves an empty date chunk and an unset dateissue field.
				Element dateEl = (Element)XPath.selectSingleNode(root, "//nitf/head/docdata/date.issue");
				if(dateEl != null)
				{
					TextChunk  dateText = backbone.addDate();
					try {
						 
						dateText.addText(publish_date_sdf.format(sdf.parse(dateEl.getAttributeValue("norm"))));
						syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_dateissue(publish_date_sdf.format(sdf.parse(dateEl.getAttributeValue("norm"))));
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
				}
				List<?> blockEls = XPath.selectNodes(root, "//nitf/body/body.content/block");
				// Bodies with more than one block are not converted: the partly filled item is
				// discarded and an empty one returned.
				if (blockEls.size() > 1)
					return new SyndFeedItemInfo();
				
				Element bodyContentEl = (Element)XPath.selectSingleNode(root, "//nitf/body/body.content");
				Element contentChild = null;
				// These values carry over between loop passes; the photo branch resets most of
				// them for each media element so that stale values from a previous photo are not
				// reused.
				String imageCaption = "", imageSrc = "", imageHeight = "", imageWidth = "", imageType = "", imageId = "", imageCloudUrl = "";
				File xmlFolder = apXmlFile.getAbsoluteFile().getParentFile();
				if (bodyContentEl != null)
				{
					// Children are walked in document order, so illustrations, credits and
					// paragraphs land in the backbone in the order they appear in body.content.
					for (Object contentChildObj : bodyContentEl.getChildren()) {
						if (!(contentChildObj instanceof Element))
								continue;
						contentChild = (Element) contentChildObj;
						if(contentChild.getName().equalsIgnoreCase(NITF_TAG_MEDIA)) { //media tag
							if(NITF_MEDIA_TYPE_PHOTO.equalsIgnoreCase(contentChild.getAttributeValue(NITF_ATT_MEDIA_TYPE))) 
							{//photo
								imageCaption = "";
								imageSrc = "";
								imageHeight = "";
								imageWidth = "";
								imageType = "";
								imageCloudUrl = "";
								//contentChild is media element
								if (contentChild.getChild("media-caption") != null) {
									// A caption is taken from the first p inside media-caption, or
									// from its plain text when it has no child elements. In any
									// other case it stays empty.
									if(contentChild.getChild("media-caption").getChildren("p").size() > 0)
										imageCaption = ((Element)contentChild.getChild("media-caption").getChildren("p").get(0)).getTextTrim();
									else if(contentChild.getChild("media-caption").getChildren().size() == 0)
										imageCaption = contentChild.getChildTextTrim("media-caption");
								}

								if (contentChild.getChildren("media-reference") == null && contentChild.getChildren("media-metadata") == null)
									continue;
								
								// The image element is chosen by priority: media-reference then
								// media-metadata named "AP Preview Image", then the same two named
								// "AP Photo". The first hit wins.
								Object imageSrcObj = XPath.selectSingleNode(contentChild, "child::media-reference[@name='AP Preview Image']");
								if (imageSrcObj == null) {
									imageSrcObj = XPath.selectSingleNode(contentChild, "child::media-metadata[@name='AP Preview Image']");
									if (imageSrcObj == null) {
									    imageSrcObj = XPath.selectSingleNode(contentChild, "child::media-reference[@name='AP Photo']");
									    if (imageSrcObj == null)
	                                        imageSrcObj = XPath.selectSingleNode(contentChild, "child::media-metadata[@name='AP Photo']");
									}	
								}
								
								if (imageSrcObj != null) {
									Element imageSrcEl = ((Element)imageSrcObj);
									imageId = imageSrcEl.getAttributeValue("id");

									//<media-reference mime-type="image/jpeg" source="d520c86ceb7a2353517d2602c5890eb9" 
                                    //                 coding="image/jpeg" width="500" height="374" id="AP.003500.02_LowRes">
                                    //                 <media-metadata mime-type="image/jpeg" original-source="NEW69955" value="69955"/>
                                    //                 <media-metadata mime-type="image/jpeg" original-source="AP.003500.02 Lowres" value="AP Preview Image"/>
                                    //              </media-reference> 
									if (!StringHelper.isEmpty(imageId)) {
									    // Only the last five characters of the id select the file.
									    // For the sample id "AP.003500.02_LowRes" this gives
									    // "owRes", and the filter becomes "*-owRes.*".
									    imageId = imageId.substring(imageId.length() - 5);
									    FileFilter fileFilter = new WildcardFileFilter("*-" + imageId + ".*");
									    File[] files = xmlFolder.listFiles(fileFilter); 
									    int i = 0;
									    // Only the first matching file is used; with no match,
									    // imageSrc stays empty and the photo is skipped.
									    if (files != null && i < files.length) {
									        // get the file name of the first match
									        imageSrc = files[i].getAbsolutePath();
									    }
									}
									
									// imageMap records files already added, so a second media
									// element pointing to the same file is not uploaded again. The
									// file is recorded only after a successful illustration add,
									// so a failed add can be retried by a later element.
									if (!StringHelper.isEmpty(imageSrc) && !imageMap.containsKey(imageSrc)) {
										imageHeight = imageSrcEl.getAttributeValue("height");
										imageWidth  = imageSrcEl.getAttributeValue("width");
										imageType   = imageSrcEl.getAttributeValue("coding");
										
										// Height, width and coding come from the chosen reference
										// element, not from the file. An empty return URL means no
										// illustration is added.
										imageCloudUrl = CloudUtil.uploadFileToCloud(imageSrc, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ImageDir(), -1702967296, S3Util.guessContentType(imageSrc));
										
										if(!StringHelper.isEmpty(imageCloudUrl)){
											    try {
											        // The illustration's second argument joins the cloud
											        // URL and the caption with a separator character. A
											        // missing or non-numeric width or height makes
											        // parseInt throw; the catch skips this illustration
											        // but keeps processing.
											        backbone.addIllustration(imageCloudUrl, imageCloudUrl + "￥" + imageCaption , Integer.parseInt(imageWidth), Integer.parseInt(imageHeight));
												    imageMap.put(imageSrc, imageSrc);
											    } catch (NumberFormatException e) {
											        e.printStackTrace();
											    }
										}
										// add photocredit
										Text imageAuthor = (Text)XPath.selectSingleNode(contentChild, ".//media-producer/text()");
										if (imageAuthor != null) {
											TextChunk photoCredit = backbone.addPhotocredit();
											photoCredit.addText(imageAuthor.getTextNormalize());
										}
									}
								}
							}
						}
						else if(contentChild.getName().equalsIgnoreCase(NITF_TAG_BLOCK)) //block tag
						{
							List<?> blockChilds = null;
							blockChilds = contentChild.getChildren();
							for (Object blockChild : blockChilds) {
								if (!(blockChild instanceof Element))
									continue;
								Element element = (Element) blockChild;
								if(element.getName().equalsIgnoreCase(NITF_TAG_HL2)) //hl2 tag
								{
									// hl2 and p are both added as ordinary paragraphs with only
									// their direct text, so text inside nested child elements is
									// dropped.
									para = backbone.addPara();
									para.addText(element.getText().trim());
								}
								else if(element.getName().equalsIgnoreCase(NITF_TAG_PARAGRAPH)) //p tag
								{
									para = backbone.addPara();
									para.addText(element.getText().trim());
								}
								else if (element.getName().equalsIgnoreCase(NITF_TAG_TABLE) || element.getName().equalsIgnoreCase(NITF_TAG_MEDIA))
								{	
									
								}
							}
						}
					}
				}
				
				// The replaceAll pattern has no regex metacharacters, so it acts as a literal
				// replacement of every legacy image prefix.
				syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));
			return syndFeedItemInfo;
			
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// Reached only after a JDOMException or IOException; the caller gets an empty item rather
		// than an exception.
		return new SyndFeedItemInfo();
	}
	
	/**
	 * Returns the normalized text of the first text child of the first node matching nodePath, or
	 * "" when nothing matches. Any exception, including a cast failure when the match is not a
	 * Text node, also yields "".
	 */
	public static String getValueFromNode(Element root, String nodePath) {
	    String value = "";
	    
	    try {
            Text nodeText  = (Text)XPath.selectSingleNode(root, nodePath + "/text()");
            if (nodeText != null)
                value = nodeText.getTextNormalize();
	    } catch (Exception e) {}
	    
        return value;
	}
	
	/**
	 * Returns the named attribute's value on the first element matching nodePath, or "" when the
	 * element or attribute is absent or the lookup throws.
	 */
	public static String getValueFromProperty(Element root, String nodePath, String property) {
        String value = "";
        
        try {
            Element nodeEl  = (Element)XPath.selectSingleNode(root, nodePath);
            if (nodeEl != null && nodeEl.getAttribute(property) != null)
                value = nodeEl.getAttribute(property).getValue();
        } catch (Exception e) {}
        return value;
    }
	
    /**
     * Command-line entry that converts one fixed local file in entry mode and prints the resulting
     * item.
     */
    public static void main(String[] args) throws ParseException
    {	
    	System.out.println(ConvertToPageSemantics("C:/Users/sampleuser/Desktop/222.xml", true));
    }

}
