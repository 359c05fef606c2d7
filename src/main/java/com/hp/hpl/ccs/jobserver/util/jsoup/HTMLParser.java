package com.hp.hpl.ccs.jobserver.util.jsoup;

import com.hp.hpl.helper.misc.StringHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads a saved HTML page (the smart-print result or a live clipping) into a PageContent, the way
 * HtmlToPageSemantics reads the NBC pages: title, author, date, then paragraphs and images in page
 * order. Images must resolve to http(s) URLs; a page whose links are relative needs a base href,
 * canonical link or og:url.
 */
public class HTMLParser {

	private static Log log = LogFactory.getLog(HTMLParser.class);

	/**
	 * Text elements read as paragraphs, and images, in page order.
	 */
	private static final String CONTENT_SELECTOR = "p,h2,h3,h4,li,blockquote,pre,img";
	private static final String TEXT_TAGS = "p,h2,h3,h4,li,blockquote,pre";
	/**
	 * Page furniture that is not part of an article.
	 */
	private static final String SKIP_CONTAINERS = "nav,header,footer,aside,form,figcaption";

	/**
	 * Reads the main article of the page. Throws IOException when the file cannot be read. A page
	 * without article text gives a PageContent without paragraphs, of which PageSemanticsBuilder
	 * writes no file.
	 */
	public static PageContent parseContent(String htmlFilePath) throws IOException {
		Document doc = load(htmlFilePath);
		Element mainArticle = findMainArticle(doc);
		PageContent pc = new PageContent();
		pc.setTitle(findTitle(doc, mainArticle));
		pc.setAuthor(findAuthor(doc, mainArticle));
		pc.setDate(findDate(doc, mainArticle));
		readBlocks(mainArticle, pc, true);
		log.info(":::[parseContent]" + htmlFilePath + "->title:" + pc.getTitle() + ", blocks:" + pc.getBlocks().size());
		return pc;
	}

	/**
	 * Reads the whole clipping: the clipped regions are the content, so every paragraph and image of
	 * the body is kept, with no author or date.
	 */
	public static PageContent parseLiveClippingContent(String htmlFilePath) throws IOException {
		Document doc = load(htmlFilePath);
		PageContent pc = new PageContent();
		pc.setTitle(findTitle(doc, doc.body()));
		readBlocks(doc.body(), pc, false);
		log.info(":::[parseLiveClippingContent]" + htmlFilePath + "->title:" + pc.getTitle() + ", blocks:" + pc.getBlocks().size());
		return pc;
	}

	private static Document load(String htmlFilePath) throws IOException {
		// the charset comes from the BOM or meta tag, UTF-8 otherwise
		Document doc = Jsoup.parse(new File(htmlFilePath), null);
		doc.select("script,style,noscript").remove();
		// a base href is applied by jsoup itself; otherwise resolve against the page's own URL
		if (doc.select("base[href]").isEmpty()) {
			String pageUrl = doc.select("link[rel=canonical]").attr("href");
			if (!pageUrl.startsWith("http")) {
				pageUrl = doc.select("meta[property=og:url]").attr("content");
			}
			if (pageUrl.startsWith("http")) {
				doc.setBaseUri(pageUrl);
			}
		}
		return doc;
	}

	/**
	 * The article container when the page marks one, else the element whose own paragraphs hold
	 * the most text, else the body.
	 */
	private static Element findMainArticle(Document doc) {
		Element mainArticle = doc.select("article,.article,[itemprop=articleBody]").first();
		if (mainArticle != null && !StringHelper.isEmpty(mainArticle.select("p").text().trim())) {
			return mainArticle;
		}
		Map<Element, Integer> scores = new HashMap<Element, Integer>();
		Element best = null;
		for (Element p : doc.body().select("p")) {
			Element parent = p.parent();
			if (parent == null) {
				continue;
			}
			Integer score = scores.get(parent);
			score = (score == null ? 0 : score) + p.text().trim().length();
			scores.put(parent, score);
			if (best == null || score > scores.get(best)) {
				best = parent;
			}
		}
		return best != null ? best : doc.body();
	}

	private static String findTitle(Document doc, Element scope) {
		Element titleElement = scope.select("h1").first();
		if (titleElement == null) {
			titleElement = doc.select("h1").first();
		}
		String title = titleElement != null ? titleElement.text().trim() : "";
		if (StringHelper.isEmpty(title)) {
			title = doc.select("meta[property=og:title]").attr("content").trim();
		}
		if (StringHelper.isEmpty(title)) {
			title = doc.title().trim();
		}
		return title;
	}

	private static String findAuthor(Document doc, Element scope) {
		String author = doc.select("meta[name=author]").attr("content");
		if (StringHelper.isEmpty(author.trim())) {
			Element authorElement = scope.select("[itemprop=author],[rel=author],.byline,.author").first();
			if (authorElement == null) {
				authorElement = doc.select("[itemprop=author],[rel=author],.byline,.author").first();
			}
			author = authorElement != null ? authorElement.text() : "";
		}
		// "By Jane Doe" and "— Jane Doe" both give "Jane Doe"
		author = author.replace("-", "").replace("—", "").trim();
		if (author.toLowerCase().startsWith("by ")) {
			author = author.substring(3).trim();
		}
		return HtmlToPageSemantics.isAuthorStr(author) ? author : "";
	}

	/**
	 * The publish date as "yyyy-MM-dd HH:mm:ss", or "" when the page gives none that parses.
	 */
	private static String findDate(Document doc, Element scope) {
		String timeStr = doc.select("meta[property=article:published_time]").attr("content").trim();
		if (StringHelper.isEmpty(timeStr)) {
			timeStr = scope.select("time[datetime]").attr("datetime").trim();
		}
		if (StringHelper.isEmpty(timeStr)) {
			timeStr = doc.select("time[datetime]").attr("datetime").trim();
		}
		if (StringHelper.isEmpty(timeStr)) {
			return "";
		}
		SimpleDateFormat publishDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// a leading match is enough, so a zone offset after the seconds is dropped
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				Date date = new SimpleDateFormat(pattern).parse(timeStr);
				return publishDateFormat.format(date);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		log.info(":::[findDate]date not parsed->" + timeStr);
		return "";
	}

	private static void readBlocks(Element scope, PageContent pc, boolean isArticle) {
		Set<String> imageSet = new HashSet<String>();
		for (Element content : scope.select(CONTENT_SELECTOR)) {
			if (isArticle && hasAncestor(content, scope, SKIP_CONTAINERS)) {
				continue;
			}
			if (content.tagName().equalsIgnoreCase("img")) {
				addImage(content, pc, imageSet);
				continue;
			}
			// a paragraph inside a list item (or the like) was read with its outer element
			if (hasAncestor(content, scope, TEXT_TAGS)) {
				continue;
			}
			String text = content.text().replace('\u00a0', ' ').trim();
			if (StringHelper.isEmpty(text) || text.equals(pc.getAuthor())
					|| content.hasClass("date") || content.hasClass("author") || content.hasClass("byline")) {
				continue;
			}
			pc.addParagraph(text);
		}
	}

	private static boolean hasAncestor(Element content, Element scope, String query) {
		for (Element parent = content.parent(); parent != null && parent != scope; parent = parent.parent()) {
			if (parent.is(query)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The caption of an image: its figure's figcaption, else its alt text.
	 */
	public static String imageCaption(Element img) {
		Element figure = img.closest("figure");
		String caption = figure != null ? figure.select("figcaption").text().trim() : "";
		return StringHelper.isEmpty(caption) ? img.attr("alt").trim() : caption;
	}

	/**
	 * Keeps http(s) images of at least MIN_IMAGE_DIMENSION on both sides, once each. The caption is
	 * the figure's figcaption, else the alt text; a caption that the caption filter rejects drops
	 * the image.
	 */
	private static void addImage(Element content, PageContent pc, Set<String> imageSet) {
		String src = content.absUrl("src");
		if (StringHelper.isEmpty(src)) {
			// lazy-loading pages keep the real address here
			src = content.absUrl("data-src");
		}
		if (!src.startsWith("http") || imageSet.contains(src)) {
			return;
		}
		int imageWidth = 0;
		int imageHeight = 0;
		try {
			imageWidth = Integer.parseInt(content.attr("width").trim());
			imageHeight = Integer.parseInt(content.attr("height").trim());
		} catch (NumberFormatException e) {
			imageWidth = 0;
		}
		if (imageWidth == 0 || imageHeight == 0) {
			ImageReader reader = HtmlToPageSemantics.getImageReader(src);
			if (reader != null) {
				try {
					imageWidth = reader.getWidth(0);
					imageHeight = reader.getHeight(0);
				} catch (IOException e) {
					log.info("image cannot load width and height->" + src);
				} finally {
					try {
						if (reader.getInput() instanceof ImageInputStream) {
							((ImageInputStream) reader.getInput()).close();
						}
					} catch (IOException e) {
						// nothing left to do
					}
					reader.dispose();
				}
			}
		}
		if (imageWidth < HtmlToPageSemantics.MIN_IMAGE_DIMENSION || imageHeight < HtmlToPageSemantics.MIN_IMAGE_DIMENSION) {
			return;
		}
		String caption = imageCaption(content);
		if (HtmlToPageSemantics.isFilterOutImageCaption(caption)) {
			log.info("because imageCaption(" + caption + ") not valid, the image is not added->" + src);
			return;
		}
		pc.addImage(src, caption, imageWidth, imageHeight);
		imageSet.add(src);
	}
}
