/*
 * Turns syndicated feed data (SyndFeed and SyndEntry objects) into FeedInfo and FeedItem records,
 * and strips HTML from feed descriptions and titles. syndEntries2SourceInfo walks the entries one
 * by one. It skips entries with no link or with a title caught by FilterUtil, fills in missing
 * dates, sets the review flag, URL, info JSON and hashes, and keys each item by its item hash.
 * syndEntries2SourceInfo4SourceLink builds one item from the feed's own source URL instead. The
 * regex constants are shared by extractText, extractImg and the title cleaners, and the logger is
 * the only static state.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.UrlUtil;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.pvplatform.pagesem.Chunk;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedUtil {

	private static Log log = LogFactory.getLog(FeedUtil.class);

	public static final String REGEX_IMG = "<img.*src=(.*?)[^>]*?>";

	/**
	 * Matches a whole anchor element with its inner text, up to the first closing a tag; [\s\S]
	 * lets it span line breaks.
	 */
	public static final String REGEX_A = "<[\\s]*?a[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?a[\\s]*?>";
	public static final String REGEX_HTML = "<[^>]+>";
	/**
	 * A closing tag plus the whitespace character after it, which is consumed.
	 */
	public static final String REGEX_HTML_WITHOUT_SPACE = "</[^>]+>[^\\S]";
	/**
	 * A closing tag followed by a non-space, checked by lookahead and not consumed; with the
	 * pattern above, each closing tag in a title becomes exactly one space.
	 */
	public static final String REGEX_HTML_WITH_SPACE = "</[^>]+>(?=\\S)";

	/**
	 * Captures an attribute value after an optional double quote, up to a quote, '>' or
	 * whitespace: height="80" gives 80, but height='80' gives '80' with its single quotes.
	 */
	public static final String REGEX_HEIGHT = "height=\"?(.*?)(\"|>|\\s+)";
	public static final String REGEX_SRC = "src=\"?(.*?)(\"|>|\\s+)";

	/**
	 * Entities that extractText deletes outright.
	 */
	public static final String[] SPECLIST = { "&amp;", "&quot;", "&ensp;", "&emsp;", "&nbsp;", "&#39;" };

	/**
	 * Item status codes; new items get DEFAULT, stored as -1.
	 */
	enum FEED_ITEM_STATUS {
		DEFAULT(-1, "default");

		private int value;
		private String desc;

		private FEED_ITEM_STATUS(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}

		public int getValue() {
			return this.value;
		}

		public String getDesc() {
			return this.desc;
		}

		public static List<FEED_ITEM_STATUS> getAll() {
			// getAll builds a new list on each call.
			List<FEED_ITEM_STATUS> ret = new ArrayList<FEED_ITEM_STATUS>();
			ret.add(DEFAULT);

			return ret;
		}
	}

	/**
	 * Strips markup from a description in a fixed order: anchors are removed with their text,
	 * every other tag becomes a space, listed entities are deleted, text after the first "..." is
	 * cut, and the result is trimmed and capped at 500 chars. Example: "<p>Hi <a>x</a>
	 * there...y</p>" becomes "Hi   there...". A null input throws inside the try, so the method
	 * logs it and returns null.
	 */
	public static String extractText(String desc) {
		String descText = null;
		String htmlStr = desc;
		try {
			Pattern p_anchor = Pattern.compile(REGEX_A, Pattern.CASE_INSENSITIVE);
			Matcher m_anchor = p_anchor.matcher(htmlStr);
			htmlStr = m_anchor.replaceAll("");

			Pattern p_html = Pattern.compile(REGEX_HTML, Pattern.CASE_INSENSITIVE);
			Matcher m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(" ");

			// Entities in SPECLIST are dropped, not decoded, so "&amp;" disappears instead of
			// becoming "&".
			for (String specStr : SPECLIST) {
				htmlStr = htmlStr.replace(specStr, "");
			}
			
			// The test is > 0, so a "..." at position 0 does not truncate.
			if (htmlStr.indexOf("...") > 0) {
				htmlStr = htmlStr.substring(0, htmlStr.indexOf("...") + 3);
			}

			descText = htmlStr.trim();
			if (descText.length() > 500) {
				descText = descText.substring(0, 500);
			}
		} catch (Exception e) {
			log.error(":::[extractText]Html2Text: " + e.getMessage());
		}
		return descText;
	}

	/**
	 * Returns the src of the first img tag judged large enough, or null. Example: '<img
	 * height="80" src="a.png">' gives a.png, while height="20" gives null.
	 */
	public static String extractImg(String desc) {
		String imgUrl = null;
		try {
			String img = "";
			Pattern p_image;
			Matcher m_image;
			String htmlStr = desc;

			p_image = Pattern.compile(REGEX_IMG, Pattern.CASE_INSENSITIVE);
			m_image = p_image.matcher(htmlStr);

			while (m_image.find()) {
				// img accumulates every tag matched so far, so the height scan below covers all of
				// them, and the last height found decides isImg.
				img = img + "," + m_image.group();
				boolean isImg = false;
				Pattern p1 = Pattern.compile(REGEX_HEIGHT);
				Matcher m1 = p1.matcher(img);

				while (m1.find()) {

					// A height quoted with single quotes, or under 50, rejects the image. A
					// non-numeric height throws NumberFormatException, which the catch below
					// swallows, leaving imgUrl null.
					if (m1.group(1).startsWith("'") || Integer.parseInt(m1.group(1)) < 50) {
						isImg = false;
					} else {
						isImg = true;
					}
				}

				if (isImg) {
					Pattern p = Pattern.compile(REGEX_SRC);
					Matcher m = p.matcher(m_image.group());
					if (m.find()) {
						imgUrl = m.group(1);
						break;
					}

				}

			}
		} catch (Exception e) {
			// ignore
		}
		return imgUrl;
	}

	/**
	 * The URI of an image URL: taken as it stands when it is a valid URI, so percent-escapes are
	 * kept; otherwise built from its parts, which quotes characters that are illegal in path and
	 * query, such as spaces.
	 */
	public static URI imageUri(String imageSrc) throws MalformedURLException, URISyntaxException {
		// Building the URL first makes a string with an unknown protocol fail with
		// MalformedURLException before any URI is tried.
		URL url = new URL(imageSrc);
		try {
			return new URI(imageSrc);
		} catch (URISyntaxException use) {
			return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
		}
	}

	/**
	 * Turns each closing tag into a space, then deletes all tags: "<b>A</b>B" becomes "A B". A
	 * null title gives "".
	 */
	public static String removeHTMLTagFromTitle(String title) {
		if (title == null)
			return "";
		String _title = title.trim();
		_title = _title.replaceAll(REGEX_HTML_WITHOUT_SPACE, " ");
		_title = _title.replaceAll(REGEX_HTML_WITH_SPACE, " ");
		_title = _title.replaceAll(REGEX_HTML, "");
		return _title;
	}

	/**
	 * Makes one backbone grouped under url, and adds a title chunk only when the title is
	 * non-empty.
	 */
	public static PageSemantics constructPageSemantics(String url, String title) {
		PageSemantics psem = new PageSemantics();
		psem.setGroupingForNewBackbones(url);

		ReadingPath flow = psem.newBackbone();
		if (!StringHelper.isEmpty(title)) {
			Chunk chunk = flow.addTitle();
			chunk.addText(title);
		}

		return psem;
	}

	public static void syndFeed2DFeed(FeedInfo feed, SyndFeed syndFeed) {
		// A missing or non-positive published date falls back to the current time. Only the
		// published datetime is copied onto the FeedInfo.
		long publishedDate = syndFeed.getPublishedDate() == null ? System.currentTimeMillis()
				: syndFeed.getPublishedDate().getTime();
		if (publishedDate <= 0) {
			publishedDate = System.currentTimeMillis();
		}
		feed.setPublishedDatetime(new Timestamp(publishedDate));
	}

	@SuppressWarnings("unchecked")
	public static Map<String, FeedItem> syndEntries2SourceInfo(List<SyndEntry> entries, FeedInfo parentFeed,
			String copyright) {

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());

		Iterator<SyndEntry> entryIter = entries.iterator();

		Map<String, FeedItem> result = new HashMap<String, FeedItem>(0);
		while (entryIter.hasNext()) {

			SyndEntry entry = entryIter.next();

			// Blank-link entries are skipped first; the later entry.getLink().trim() relies on
			// this check.
			if (entry.getLink() == null || entry.getLink().trim().length() == 0) {
				continue;
			}

			// These two steps guarantee a published date. With neither date set it becomes now;
			// with only an updated date it becomes a cloned copy, so the two Date objects are not
			// shared.
			if (entry.getPublishedDate() == null && entry.getUpdatedDate() == null) {
				entry.setPublishedDate(new Date());
			}

			if (entry.getPublishedDate() == null) {
				entry.setPublishedDate((Date) entry.getUpdatedDate().clone());
			}

			// ignore entry which title includes the keyword
			if (FilterUtil.isFind(entry.getTitle())) {
				continue;
			}

			FeedItem feedItem = new FeedItem();
			feedItem.setPublishDatetime(new Timestamp(entry.getPublishedDate().getTime()));
			// NON_REVIEWED only when the parent's flag equals YES; a null flag or any other value
			// gives AUTO_REVIEWED.
			feedItem.setReviewFlag(parentFeed.getNeedReviewFlag() != null
					&& parentFeed.getNeedReviewFlag() == CommonConsts.COMMON_FLAG.YES.v() ? CommonConsts.REVIEW_FLAG.NON_REVIEWED
					.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
			SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
			syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_doccopyright_holder(copyright);

			if (entry.getDescription() != null) {
				// get type icon
				boolean hasImg = false;
				normalizeFeedDesc(entry.getDescription());
				if (entry.getEnclosures() != null) {
					List<SyndEnclosure> enclosures = entry.getEnclosures();
					if (enclosures.size() > 0) {
						hasImg = true;
					}
				}

				if (!hasImg) {
					String imgUrl = extractImg(entry.getDescription().getValue());
					if (imgUrl != null) {
						hasImg = true;
					}
				}
			}

			// Items start with empty data, so the data length is 0 and both counts are zero.
			feedItem.setFeedItemData(new byte[] {});
			feedItem.setCharCount(0L);
			feedItem.setWordCount(0L);
			feedItem.setFeedItemDataLength(feedItem.getFeedItemData() != null ? (long) feedItem.getFeedItemData().length : 0L);
			feedItem.setFeedInfo(parentFeed);

			if (entry.getPublishedDate() != null) {
				feedItem.setPublishDatetime(new Timestamp(entry.getPublishedDate().getTime()));
				// The info JSON keeps the published date as dateissue, even when the updated date
				// below overrides the item's publish datetime.
				syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_dateissue(new Timestamp(entry
						.getPublishedDate().getTime()).toString());
			}

			String headLineFromPage = normalizeTitle(entry.getTitle());
			if (!StringHelper.isEmpty(headLineFromPage)) {
				feedItem.setFeedItemHeadline(headLineFromPage);
			} else {
				// "N/A" is used when the normalized title is null or empty and no headline is set
				// yet.
				if (StringHelper.isEmpty(feedItem.getFeedItemHeadline())) {
					feedItem.setFeedItemHeadline("N/A");
				}
			}

			// Publish datetime ends as the updated date when one exists, else the published date.
			if (entry.getUpdatedDate() != null) {
				feedItem.setPublishDatetime(new Timestamp(entry.getUpdatedDate().getTime()));
			}

			String link = entry.getLink().trim();
			feedItem.setFeedItemUrl(UrlUtil.decodeSourceURL(link));

			syndFeedItemInfo.setFeed_entry_TopicSelectsource_value(UrlUtil.decodeSourceURL(link));
			syndFeedItemInfo.setFeed_item_url(UrlUtil.decodeSourceURL(link));

			// The info JSON and both hashes are computed only after the URL, headline, dates and
			// info fields are set.
			feedItem.setFeedItemInfo(syndFeedItemInfo.mapToJson());
			feedItem.setFeedItemUrlHash(feedItem.makeURLHash());
			feedItem.setFeedItemHash(feedItem.makeItemHash());
			feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.NEW.v());
			feedItem.setFeedItemStatus(FEED_ITEM_STATUS.DEFAULT.getValue());
			feedItem.setFeedItemType(CommonConsts.SOURCE_TYPE.FEED.v());
			Timestamp now = DateHelper.now();
			feedItem.setCreateDatetime(now);
			feedItem.setLastUpdateDatetime(now);
			feedItem.setLastCheckDatetime(now);
			feedItem.setOptions(parentFeed.getOptions());
			feedItem.setTryTimes(1);

			// Keyed by item hash; a later entry with the same hash replaces the earlier one in the
			// map.
			result.put(feedItem.getFeedItemHash(), feedItem);
		}
		return result;
	}

	public static Map<String, FeedItem> syndEntries2SourceInfo4SourceLink(FeedInfo parentFeed) {

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());

		Map<String, FeedItem> result = new HashMap<String, FeedItem>(0);

		if (parentFeed == null || parentFeed.getSourceUrl() == null
				|| parentFeed.getSourceUrl().isEmpty()) {
			return result;
		}

		FeedItem feedItem = new FeedItem();
		feedItem.setReviewFlag(parentFeed.getNeedReviewFlag() != null
				&& parentFeed.getNeedReviewFlag() == CommonConsts.COMMON_FLAG.YES.v() ? CommonConsts.REVIEW_FLAG.NON_REVIEWED
				.v() : CommonConsts.REVIEW_FLAG.AUTO_REVIEWED.v());
		SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();

		feedItem.setFeedItemData(new byte[] {});
		feedItem.setCharCount(0L);
		feedItem.setWordCount(0L);
		feedItem.setFeedItemDataLength(feedItem.getFeedItemData() != null ? (long) feedItem.getFeedItemData().length
				: 0L);
		feedItem.setFeedInfo(parentFeed);

		if (StringHelper.isEmpty(feedItem.getFeedItemHeadline())) {
			feedItem.setFeedItemHeadline("N/A");
		}

		feedItem.setPublishDatetime(new Timestamp(new Date().getTime()));

		String link = parentFeed.getSourceUrl();
		feedItem.setFeedItemUrl(UrlUtil.decodeSourceURL(link));

		syndFeedItemInfo.setFeed_entry_TopicSelectsource_value(UrlUtil.decodeSourceURL(link));
		syndFeedItemInfo.setFeed_item_url(UrlUtil.decodeSourceURL(link));

		feedItem.setFeedItemInfo(syndFeedItemInfo.mapToJson());
		feedItem.setFeedItemUrlHash(feedItem.makeURLHash());
		feedItem.setFeedItemHash(feedItem.makeItemHash());
		feedItem.setProcessFlag(CoreConsts.PROCESS_FLAG.NEW.v());
		feedItem.setFeedItemStatus(FEED_ITEM_STATUS.DEFAULT.getValue());
		feedItem.setFeedItemType(CommonConsts.SOURCE_TYPE.SOURCELINK.v());
		Timestamp now = DateHelper.now();
		feedItem.setCreateDatetime(now);
		feedItem.setLastUpdateDatetime(now);
		feedItem.setLastCheckDatetime(now);
		feedItem.setOptions(parentFeed.getOptions());
		feedItem.setTryTimes(1);

		result.put(feedItem.getFeedItemHash(), feedItem);

		return result;
	}

	public static String normalizeTitle(String title) {
		String _title = title;
		if (_title != null) {
			// Entities are decoded before tags are stripped, one after the other, so "&amp;nbsp;"
			// ends as a space. A null title stays null here, while removeHTMLTagFromTitle alone
			// would give "".
			_title = title.replaceAll("&amp;", "&").replaceAll("&nbsp;", " ");
			return removeHTMLTagFromTitle(_title);
		}
		return null;
	}

	public static String normalizeFeedDesc(SyndContent description) {
		// The text is encoded with the platform's default charset and decoded again as UTF-8,
		// which leaves it unchanged when that default is UTF-8. After that,
		// StringUtil.filterErrorChars runs and the result is trimmed. Null from extractText stays
		// null.
		String desc = extractText(description.getValue().trim());
		try {
			if (desc != null && desc.getBytes().length > 0) {
				desc = new String(desc.getBytes(), "UTF-8").trim();
			}
		} catch (UnsupportedEncodingException e) {
			// ignore encoding exception
		}
		if (desc != null) {
			desc = com.hp.hpl.ccs.helper.StringUtil.filterErrorChars(desc).trim();
			return desc;
		}
		return null;
	}

	/**
	 * Sorts the feed items with SourceInfoDescComparator.
	 */
	public static void sortFeedItem(List<FeedItem> sourceFeedItem) {
		// Sorts the caller's list in place.
		Collections.sort(sourceFeedItem, new SourceInfoDescComparator());
	}
}
