/*
 * Turns the files listed on a login-protected page into page-semantics XML items.
 * ConvertToPageSemantics gets the page URL and credentials from URLAnalysis, logs in with
 * RBMAResource and refetches the page. For each .txt or .tif file in the box tied to the URL
 * fragment, it calls createPageSemanticsOnlyText or createPageSemanticsOnlyImage, each filling one
 * SyndFeedItemInfo. Text becomes one paragraph per line, and an image is copied to cloud storage,
 * measured and added as one illustration.
 */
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
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RBMAUtil {
	private static Log log = LogFactory.getLog(RBMAUtil.class);
	public static final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// nitf tags
	public static final String NITF_TAG_HL2 = "hl2";
	public static final String NITF_TAG_PARAGRAPH = "p";
	public static final String NITF_TAG_TABLE = "table";
	public static final String NITF_TAG_TD = "td";
	public static final String NITF_TAG_TR = "tr";
	public static final String NITF_TAG_TH = "th";
	public static final String NITF_TAG_MEDIA = "media";
	public static final String NITF_TAG_BLOCK = "block";
	// nitf attributes
	public static final String NITF_ATT_MEDIA_TYPE = "media-type";
	public static final String NITF_MEDIA_TYPE_PHOTO = "image";
	public static final String NITF_MEDIA_TYPE_GRAPHIC = "main-graphic";
	public static final String NITF_MEDIA_TYPE_VIDEO = "Video";
	public static final String tmpImageFolder = "";
	/**
	 * Both builders replace this prefix in the generated XML with PS_IMAGE_START, so
	 * src="data:image, X becomes src="X.
	 */
	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public static final String PS_IMAGE_START = "src=\"";

	
	
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(
			String RBMAXmlFilePath) {

		return ConvertToPageSemantics(RBMAXmlFilePath,true);
	}

	/**
	 * Returns an empty list for an empty path, a failed login or an address without a # fragment.
	 * An exception is logged and the items gathered so far are returned. Once created, the
	 * RBMAResource is closed in the finally block on every path.
	 */
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(
			String RBMAXmlFilePath ,boolean isEntryFile) {

		List<SyndFeedItemInfo> syndFeedItemInfoList = new ArrayList<SyndFeedItemInfo>();

		HashMap<String, Object> nitf_root_content_map = new HashMap<String, Object>();

		try {
			if("".equals(RBMAXmlFilePath)){
				
				return syndFeedItemInfoList;
			}
			
			
			URLAnalysis  urlAnalysis = new URLAnalysis();
			urlAnalysis.analysis(RBMAXmlFilePath);
			String rbmaURL = urlAnalysis.getRealWebURL();
			String username = urlAnalysis.getTsUsername();
			String password = urlAnalysis.getTsPassword();
			
			RBMAResource resourceClient = new RBMAResource();
			try {
			
			String html = resourceClient.getPage(rbmaURL);
			
			// The first fetch only supplies the login form, so the page is fetched again to parse
			// HTML from a request that carries the session cookies.
			String result = resourceClient.login(html, username, password);
			if(StringUtils.isEmpty(result)){
				return syndFeedItemInfoList;
			}
			
			// fetch the page again, now logged in
			html = resourceClient.getPage(rbmaURL);
			
			
			Document doc = Jsoup.parse(html);
			Element shadowbox ;
			
			
			// Only the text after the first # is used: for an address ending in #1057, the
			// selector finds the first div.shadowbox containing a link with href #1057.
			if(rbmaURL.split("\\#").length > 1){
				
				// the box linked by the URL fragment lists the files
				shadowbox = doc.select("div.shadowbox:has(a[href=#"+rbmaURL.split("\\#")[1]+"])").first();
				if(shadowbox != null){
					Elements inputFiles = shadowbox.select("input[name=filename]");
					for(Element inputFile : inputFiles){
						
						// The two checks are independent and match the extension anywhere after
						// the first character, so a value containing both .txt and .tif produces
						// two items.
						if(inputFile.attr("value").toLowerCase().indexOf(".txt") > 0){
							SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
							String page = resourceClient.getPage(inputFile.attr("value"));
							createPageSemanticsOnlyText(page,syndFeedItemInfo);
							syndFeedItemInfo.setFeed_item_url(inputFile.attr("value"));
							syndFeedItemInfoList.add(syndFeedItemInfo);
						}
						if(inputFile.attr("value").toLowerCase().indexOf(".tif") > 0){
							SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
							String urlString = inputFile.attr("value");
							createPageSemanticsOnlyImage(urlString,syndFeedItemInfo);
							syndFeedItemInfo.setFeed_item_url(inputFile.attr("value"));
							syndFeedItemInfoList.add(syndFeedItemInfo);
						}
					}
				}
				
			}
			} finally {
				resourceClient.close();
			}
			

		} catch (Exception e) {
			// on failure the items collected so far are returned
			log.error("[RBMAUtil]failed to convert RBMA resource", e);
		}
		return syndFeedItemInfoList;
	}
	 
	
/**
 * Splits on CRLF only, matching the line endings getPage writes for bodies of unknown length. Each
 * trimmed line, empty ones included, becomes its own paragraph on one reading path.
 */
public static void createPageSemanticsOnlyText(String textContent ,SyndFeedItemInfo syndFeedItemInfo){
		
		HashMap<String, Object> nitfPageSemanticsForRurrentData = new HashMap<String, Object>();
		String data = "";
		String content = "";
		TextChunk para = null;
		

		PageSemantics ps = new PageSemantics();
		ReadingPath bb = ps.newBackbone();

		String titleEl = "";
		String bylineEl = "";
		String dateEl = "";
		String eachLineTrim ; 
		for (String eachLine : textContent.split("\\r\\n")){
			eachLineTrim = eachLine.trim();
				
				para = bb.addPara();
				para.addText(eachLineTrim);
		}
		syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));
	
	}


	
/**
 * Adds an illustration only when imgURL is http or https and the CloudUtil upload returns a URL
 * starting with http. Otherwise, or if measuring fails, the item gets the XML of the empty
 * PageSemantics.
 */
public static void createPageSemanticsOnlyImage(String imgURL ,SyndFeedItemInfo syndFeedItemInfo){
	
	HashMap<String, Object> nitfPageSemanticsForRurrentData = new HashMap<String, Object>();
	String data = "";
	String URL1 = "";
	String content = "";
	TextChunk para = null;
	

	PageSemantics ps = new PageSemantics();
	ReadingPath bb = ps.newBackbone();

	Element contentChild = null;
	String imageCaption = "";
	String imageSrc = "";
	String imageHeight = "";
	String imageWidth = "";
	String imageType = "";
	String imageId = "";
	String imageCloudUrl = "";
 

		  imageSrc = imgURL;
		Map<String, String> imageMap = new HashMap<String, String>();

		if (!StringHelper.isEmpty(imageSrc) && isHttpUrl(imageSrc)
				&& !imageMap.containsKey(imageSrc)) {
			// The upload folder is the configured images base directory combined with
			// ResourceHelper's sub-directory for RBMAImg. This local shadows the class constant of
			// the same name.
			String tmpImageFolder = FileHelper.combinePath(
					ConfigProperties.imagesBasedir,
					ResourceHelper.getImageSubDir("RBMAImg"));
			imageCloudUrl = CloudUtil
					.uploadOtherSiteResourceToCloudImageFolder(imageSrc,
							tmpImageFolder);
			log.info("[RBMAUtil]imageSrc->" + imageSrc + ", imageCloudUrl->"
					+ imageCloudUrl);
			if (StringHelper.isEmpty(imageCloudUrl)
					|| !imageCloudUrl.startsWith("http"))
				;
			else {
				// get the image size
				BufferedInputStream in = null;
				byte buf[] = null;
				try {
					URI uri = FeedUtil.imageUri(imageSrc);
					URLConnection connection = uri.toURL()
							.openConnection();
					in = new BufferedInputStream(
							connection.getInputStream());

					// Only the first ten bytes are read, enough for a GIF signature and its size
					// fields. A shorter read falls through to full decoding.
					buf = new byte[10];

					int count = in.read(buf, 0, 10);

					// GIF: width and height are in the header
					if (count >= 10 && buf[0] == 'G' && buf[1] == 'I'
							&& buf[2] == 'F') {
						// GIF keeps width in bytes 6-7 and height in bytes 8-9, low byte first,
						// and & 0xff makes each signed byte unsigned. Bytes 0x40 0x01 give 64 + (1
						// << 8) = 320.
						int w1 = buf[6] & 0xff | buf[6] & 0x80;
						int w2 = buf[7] & 0xff | buf[7] & 0x80;
						int h1 = buf[8] & 0xff | buf[8] & 0x80;
						int h2 = buf[9] & 0xff | buf[9] & 0x80;
						imageWidth = (w1 + (w2 << 8)) + "";
						imageHeight = (h1 + (h2 << 8)) + "";

					} else {

						// Other formats are decoded fully from the URL. JAI is used when ImageIO
						// throws CMMException or returns null, as it does when no registered
						// reader accepts the data.
						BufferedImage image = null;
						try { // ImageIO.read may throw CMMException; fall back to JAI
							image = ImageIO.read(uri.toURL());
						} catch (CMMException cmme) {
							RenderedOp op = JAI.create("url",
									uri.toURL());
							image = op.getAsBufferedImage();
						}
						if (image == null) {
							RenderedOp op = JAI.create("url",
									uri.toURL());
							image = op.getAsBufferedImage();
						}
						imageHeight = image.getHeight() + "";
						imageWidth = image.getWidth() + "";

					}
					// The illustration points at the cloud copy, has the measured size, and has a
					// caption made of the cloud URL and the empty imageCaption joined by ￥.
					bb.addIllustration(imageCloudUrl, imageCloudUrl + "￥"
							+ imageCaption,
							Integer.parseInt(imageWidth),
							Integer.parseInt(imageHeight));
					imageMap.put(imageSrc, imageSrc);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null)
						try {
							in.close();
						} catch (IOException e) {
						}

					buf = null;
				}

			}
		}
	
	syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));

}

	/**
	 * Returns false for text that is not a valid URL and for protocols other than http and https.
	 */
	private static boolean isHttpUrl(String address) {
		try {
			String protocol = new URL(address).getProtocol();
			return "http".equalsIgnoreCase(protocol)
					|| "https".equalsIgnoreCase(protocol);
		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	/**
	 * Sets JVM proxy properties and decodes one remote GIF to test image reading. It then converts
	 * a sample address and prints the resulting items.
	 */
	public static void main(String[] args) throws ParseException {
		System.setProperty("http.proxyHost", "proxy.example");
		System.setProperty("http.proxyPort", "8080");
	
		
	URL url;
	try {
		url = new URL("http://www.baidu.com/img/shouye_b5486898c692066bd2cbaeda86d74448.gif");
		URI uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);
	
		BufferedImage image = null;
		
		image = ImageIO.read(uri.toURL());
		String imageHeight = image.getHeight() + "";
		String imageWidth = image.getWidth() + "";
	} catch (Exception e) {
	} 
	
		System.out.println(ConvertToPageSemantics("http://bbs.forum.example/#1057?tsextraindi=t0p01c&tsusername=USERNAME&tspassword=PASSWORD", true));
		
	} 
	
}
