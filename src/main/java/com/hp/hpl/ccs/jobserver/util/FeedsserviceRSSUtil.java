package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.util.jsoup.HTMLParser;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.util.HttpClientUtil;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.hp.hpl.pvplatform.pagesem.TextChunk;
import com.sun.syndication.feed.synd.SyndCategory;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;

import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Full-content RSS (or Atom) feeds: each entry carries the whole article as HTML
 * (content:encoded, else the description). The feed URL may carry the feed's user and password as
 * URL parameters (URLAnalysis). Every new entry becomes page semantics and a saved FeedItem.
 */
public class FeedsserviceRSSUtil {

	private static Log log = LogFactory.getLog(FeedsserviceRSSUtil.class);
	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public static final String PS_IMAGE_START = "src=\"";

	/**
	 * Returns one SyndFeedItemInfo per new entry, each with its FeedItem already saved (so it has an
	 * id) and its page semantics in feed_item_content. Entries older than lastUpdateDatetime, entries
	 * whose item hash is already stored and entries without a title or whose title the article
	 * filter rejects are left out. Any failure of the feed itself is logged and gives the entries
	 * read so far.
	 */
	public static List<SyndFeedItemInfo> ConvertToPageSemantics(String rssUrl, Long lastUpdateDatetime, DAO dao,
			FeedInfo feedInfo, Integer feedItemType) {
		long functionStartTime = System.currentTimeMillis();
		List<SyndFeedItemInfo> syndFeedItemInfoList = new ArrayList<SyndFeedItemInfo>();
		SimpleDateFormat publish_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			URLAnalysis urlAnalysis = new URLAnalysis();
			urlAnalysis.analysis(rssUrl);
			String feedUrl = urlAnalysis.getRealWebURL();
			String retStr = HttpClientUtil.getPageContent(feedUrl, 3000, 5000, ConfigProperties.proxyHost,
					ConfigProperties.proxyPort, urlAnalysis.getTsUsername(), urlAnalysis.getTsPassword());
			if (StringHelper.isEmpty(retStr)) {
				log.error(":::[ConvertToPageSemantics]nothing fetched from->" + feedUrl);
				return syndFeedItemInfoList;
			}
			SAXBuilder sb = new SAXBuilder();
			// do not resolve external entities or DTDs of the fetched feed
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = sb.build(new StringReader(retStr.trim()));
			SyndFeed syndFeed = new SyndFeedInput().build(doc);

			Timestamp now = DateHelper.now();
			for (Object entryObj : syndFeed.getEntries()) {
				SyndEntry entry = (SyndEntry) entryObj;
				if (StringHelper.isEmpty(entry.getLink()) || StringHelper.isEmpty(entry.getLink().trim())) {
					continue;
				}
				String link = entry.getLink().trim();
				String title = FeedUtil.normalizeTitle(entry.getTitle());
				// ignore entry which title includes the keyword; an entry needs a title, as the caller
				// takes the headline from the title of its page semantics
				if (StringHelper.isEmpty(title) || FilterUtil.isFind(title)) {
					continue;
				}
				Date publishedDate = entry.getPublishedDate() != null ? entry.getPublishedDate() : entry.getUpdatedDate();
				// only an entry strictly older than the feed's last article is skipped
				if (lastUpdateDatetime != null && publishedDate != null && lastUpdateDatetime > publishedDate.getTime()) {
					continue;
				}

				FeedItem fItem = new FeedItem();
				fItem.setFeedInfo(feedInfo);
				fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
				fItem.setFeedItemType(feedItemType);
				fItem.setFeedItemUrl(link);
				fItem.setFeedItemHeadline(title);
				// without a date the hash stays the same from run to run; the caller then sets the time
				if (publishedDate != null) {
					fItem.setPublishDatetime(new Timestamp(publishedDate.getTime()));
				}
				fItem.setFeedItemUrlHash(fItem.makeURLHash());
				fItem.setFeedItemHash(fItem.makeItemHash());
				// known items are skipped before their images are fetched
				Criterion[] c = { Expression.eq("feedItemHash", fItem.getFeedItemHash()) };
				List<?> existItems = dao.getList(FeedItem.class, c);
				if (existItems != null && existItems.size() > 0) {
					log.info(":::[ConvertToPageSemantics]item exists in DB->" + link);
					continue;
				}

				SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
				syndFeedItemInfo.setFeed_entry_title(title);
				syndFeedItemInfo.setFeed_item_url(link);
				syndFeedItemInfo.setFeed_entry_TopicSelectsource_value(link);
				syndFeedItemInfo.setFeed_entry_Topicselect_link(syndFeed.getLink());
				syndFeedItemInfo.setFeed_entry_provider(syndFeed.getTitle());
				syndFeedItemInfo.setFeed_entry_language(syndFeed.getLanguage());
				syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_doccopyright_holder(syndFeed.getCopyright());
				if (entry.getCategories() != null && entry.getCategories().size() > 0) {
					syndFeedItemInfo.setFeed_item_category_name(((SyndCategory) entry.getCategories().get(0)).getName());
				}

				PageSemantics ps = new PageSemantics();
				ReadingPath bb = ps.newBackbone();
				TextChunk titleText = bb.addTitle();
				titleText.addText(title);
				if (!StringHelper.isEmpty(entry.getAuthor())) {
					TextChunk bylineText = bb.addAuthor();
					bylineText.addText(entry.getAuthor().trim());
				}
				if (publishedDate != null) {
					String dateTime = publish_date_sdf.format(publishedDate);
					TextChunk dateText = bb.addDate();
					dateText.addText(dateTime);
					syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_dateissue(dateTime);
				}

				// the full article is in content:encoded; without it the description is the article
				StringBuilder html = new StringBuilder();
				if (entry.getContents() != null) {
					for (Object contentObj : entry.getContents()) {
						SyndContent content = (SyndContent) contentObj;
						if (content.getValue() != null) {
							html.append(content.getValue());
						}
					}
				}
				String description = entry.getDescription() != null ? entry.getDescription().getValue() : null;
				if (html.length() == 0 && description != null) {
					html.append(description);
				} else if (description != null) {
					syndFeedItemInfo.setFeed_entry_content_nitf_body_bodycontent_description(FeedUtil.extractText(description));
				}

				Map<String, String> imageMap = new HashMap<String, String>();
				if (entry.getEnclosures() != null) {
					for (Object enclosureObj : entry.getEnclosures()) {
						SyndEnclosure enclosure = (SyndEnclosure) enclosureObj;
						if (enclosure.getType() != null && enclosure.getType().toLowerCase().startsWith("image")) {
							addImage(imageMap, bb, enclosure.getUrl(), "");
						}
					}
				}
				addContent(imageMap, bb, html.toString(), link);

				syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));

				fItem.setReviewFlag(feedInfo.getNeedReviewFlag() != null
						&& feedInfo.getNeedReviewFlag().intValue() == CommonConsts.COMMON_FLAG.YES.v() ? CommonConsts.REVIEW_FLAG.NON_REVIEWED
						.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
				fItem.setFeedItemInfo(syndFeedItemInfo.mapToJson());
				fItem.setProcessFlag(CoreConsts.PROCESS_FLAG.NEW.v());
				fItem.setOptions(feedInfo.getOptions());
				fItem.setTryTimes(1);
				fItem.setCreateDatetime(now);
				fItem.setLastUpdateDatetime(now);
				fItem.setLastCheckDatetime(now);
				try {
					dao.save(fItem);
				} catch (Exception e) {
					// a duplicate saved meanwhile, or a database failure: the entry is left out
					log.error(":::[ConvertToPageSemantics]fail to save->" + link + ", error->" + e.getMessage());
					continue;
				}
				syndFeedItemInfo.setFeedItem(fItem);
				syndFeedItemInfoList.add(syndFeedItemInfo);
				log.info(":::isFullContent FeedsserviceRSSUtil each item convert to PageSemantics time: "
						+ (System.currentTimeMillis() - functionStartTime) + "ms");
				functionStartTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			log.error(":::[ConvertToPageSemantics]" + rssUrl + "->" + e.getMessage(), e);
		}
		return syndFeedItemInfoList;
	}

	/**
	 * Paragraphs (p, h2, li, blockquote) and images of the article HTML in order; HTML without such
	 * elements is one paragraph of its text.
	 */
	private static void addContent(Map<String, String> imageMap, ReadingPath bb, String html, String link) {
		if (StringHelper.isEmpty(html)) {
			return;
		}
		Element body = Jsoup.parseBodyFragment(html, link).body();
		boolean hasBlock = false;
		for (Element content : body.select("p,h2,h3,li,blockquote,img")) {
			if (content.tagName().equalsIgnoreCase("img")) {
				addImage(imageMap, bb, content.absUrl("src"), HTMLParser.imageCaption(content));
				continue;
			}
			hasBlock = true;
			// a paragraph inside a list item was read with the list item
			if (content.parent() != null && content.parent().closest("p,h2,h3,li,blockquote") != null) {
				continue;
			}
			String text = content.text().replace('\u00a0', ' ').trim();
			if (!StringHelper.isEmpty(text)) {
				TextChunk para = bb.addPara();
				para.addText(text);
			}
		}
		if (!hasBlock && !StringHelper.isEmpty(body.text().trim())) {
			TextChunk para = bb.addPara();
			para.addText(body.text().trim());
		}
	}

	/**
	 * Uploads the image to the cloud image folder and adds it with its size. An image that cannot be
	 * uploaded or read is left out; each source is added once.
	 */
	private static void addImage(Map<String, String> imageMap, ReadingPath bb, String imageSrc, String imageCaption) {
		if (StringHelper.isEmpty(imageSrc) || !imageSrc.toLowerCase().startsWith("http") || imageMap.containsKey(imageSrc)) {
			return;
		}
		String tmpImageFolder = FileHelper.combinePath(ConfigProperties.imagesBasedir, ResourceHelper.getImageSubDir("RSSImg"));
		String imageCloudUrl = CloudUtil.uploadOtherSiteResourceToCloudImageFolder(imageSrc, tmpImageFolder);
		log.info("[FeedsserviceRSSUtil]imageSrc->" + imageSrc + ", imageCloudUrl->" + imageCloudUrl);
		if (StringHelper.isEmpty(imageCloudUrl) || !imageCloudUrl.startsWith("http")) {
			return;
		}
		try {
			URI uri = FeedUtil.imageUri(imageSrc);
			BufferedImage image = null;
			try {
				image = ImageIO.read(uri.toURL());
			} catch (CMMException cmme) {
				RenderedOp op = JAI.create("url", uri.toURL());
				image = op.getAsBufferedImage();
			}
			if (image == null) {
				RenderedOp op = JAI.create("url", uri.toURL());
				image = op.getAsBufferedImage();
			}
			bb.addIllustration(imageCloudUrl, imageCloudUrl + PagesemanticsUtil.ALT_DELIMITER + imageCaption, image.getWidth(),
					image.getHeight());
			imageMap.put(imageSrc, imageSrc);
		} catch (Exception e) {
			// images that cannot be read are skipped
			log.warn("[FeedsserviceRSSUtil]image skipped->" + imageSrc + ", error->" + e);
		}
	}
}
