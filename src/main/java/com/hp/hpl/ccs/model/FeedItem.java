package com.hp.hpl.ccs.model;

import java.sql.Timestamp;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.helper.HashUtil;

/**
 * An article of a feed: table FEED_ITEM, mapped in FeedItem.hbm.xml (feedInfo is a lazy
 * many-to-one). The same table is mapped read-only as entity SourceInfo (SourceInfo.hbm.xml).
 */
public class FeedItem {

	private Long feedItemId;
	private FeedInfo feedInfo;
	private byte[] feedItemData;
	private long feedItemDataLength;
	/** Unique in the table (makeItemHash). */
	private String feedItemHash;
	private String feedItemUrlHash;
	/** Hash of the url; items of other feeds with the same url share it (makeURLHash). */
	private String urlHash2;
	private String feedItemHeadline;
	private String feedItemInfo;
	private String feedItemUrl;
	private String imageNode;
	private byte[] imageNodeData;
	private String textNode;
	private String options;
	private String category;
	private String feedItemCategoryId;
	private String feedItemCategoryName;
	private String processFlag;
	private Integer nodeFlag;
	private Integer pageNo;
	private Integer tryTimes;
	private Integer articleFlag;
	private Integer contentFlag;
	private Integer feedItemStatus;
	private Integer feedItemType;
	private Integer reviewFlag;
	/** New items are not deleted; the review counts and deleteSmallFeedItems select on it. */
	private Integer deleteFlag = CommonConsts.COMMON_FLAG.NO.v();
	private Long charCount;
	private Long wordCount;
	private Timestamp publishDatetime;
	private Timestamp createDatetime;
	private Timestamp lastUpdateDatetime;
	private Timestamp lastCheckDatetime;
	private String pdfURL;
	private Timestamp pdfCreatedDatetime;
	private Integer pdfGenerateStatus;
	private String zipURL;

	/**
	 * Hash of what tells one item from another: its feed, url, headline and publish time (the
	 * ones set when it is called).
	 */
	public String makeItemHash() {
		Long feedId = feedInfo != null ? feedInfo.getFeedId() : null;
		Long publish = publishDatetime != null ? publishDatetime.getTime() : null;
		return HashUtil.hash(feedId + "|" + feedItemUrl + "|" + feedItemHeadline + "|" + publish);
	}

	/**
	 * Hash of the url. It is kept as urlHash2 too, the key under which the items of other feeds
	 * with the same url are found (findItemsByUrlHash2).
	 */
	public String makeURLHash() {
		urlHash2 = HashUtil.hash(feedItemUrl);
		return urlHash2;
	}

	/** The id under the name "id", read by property name; not a mapped property. */
	public Long getId() {
		return feedItemId;
	}

	public Long getFeedItemId() {
		return feedItemId;
	}

	public void setFeedItemId(Long feedItemId) {
		this.feedItemId = feedItemId;
	}

	public FeedInfo getFeedInfo() {
		return feedInfo;
	}

	public void setFeedInfo(FeedInfo feedInfo) {
		this.feedInfo = feedInfo;
	}

	public byte[] getFeedItemData() {
		return feedItemData;
	}

	public void setFeedItemData(byte[] feedItemData) {
		this.feedItemData = feedItemData;
	}

	public void setFeedItemDataLength(long feedItemDataLength) {
		this.feedItemDataLength = feedItemDataLength;
	}

	public String getFeedItemHash() {
		return feedItemHash;
	}

	public void setFeedItemHash(String feedItemHash) {
		this.feedItemHash = feedItemHash;
	}

	public String getFeedItemUrlHash() {
		return feedItemUrlHash;
	}

	public void setFeedItemUrlHash(String feedItemUrlHash) {
		this.feedItemUrlHash = feedItemUrlHash;
	}

	public String getUrlHash2() {
		return urlHash2;
	}

	public String getFeedItemHeadline() {
		return feedItemHeadline;
	}

	public void setFeedItemHeadline(String feedItemHeadline) {
		this.feedItemHeadline = feedItemHeadline;
	}

	public String getFeedItemInfo() {
		return feedItemInfo;
	}

	public void setFeedItemInfo(String feedItemInfo) {
		this.feedItemInfo = feedItemInfo;
	}

	public String getFeedItemUrl() {
		return feedItemUrl;
	}

	public void setFeedItemUrl(String feedItemUrl) {
		this.feedItemUrl = feedItemUrl;
	}

	public String getImageNode() {
		return imageNode;
	}

	public void setImageNode(String imageNode) {
		this.imageNode = imageNode;
	}

	public void setImageNodeData(byte[] imageNodeData) {
		this.imageNodeData = imageNodeData;
	}

	public String getTextNode() {
		return textNode;
	}

	public void setTextNode(String textNode) {
		this.textNode = textNode;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setFeedItemCategoryId(String feedItemCategoryId) {
		this.feedItemCategoryId = feedItemCategoryId;
	}

	public void setFeedItemCategoryName(String feedItemCategoryName) {
		this.feedItemCategoryName = feedItemCategoryName;
	}

	public String getProcessFlag() {
		return processFlag;
	}

	public void setProcessFlag(String processFlag) {
		this.processFlag = processFlag;
	}

	public Integer getNodeFlag() {
		return nodeFlag;
	}

	public void setNodeFlag(Integer nodeFlag) {
		this.nodeFlag = nodeFlag;
	}

	public Integer getPageNo() {
		return pageNo;
	}

	public void setPageNo(Integer pageNo) {
		this.pageNo = pageNo;
	}

	public Integer getTryTimes() {
		return tryTimes;
	}

	public void setTryTimes(Integer tryTimes) {
		this.tryTimes = tryTimes;
	}

	public void setArticleFlag(Integer articleFlag) {
		this.articleFlag = articleFlag;
	}

	public void setContentFlag(Integer contentFlag) {
		this.contentFlag = contentFlag;
	}

	public void setFeedItemStatus(Integer feedItemStatus) {
		this.feedItemStatus = feedItemStatus;
	}

	public void setFeedItemType(Integer feedItemType) {
		this.feedItemType = feedItemType;
	}

	public void setReviewFlag(Integer reviewFlag) {
		this.reviewFlag = reviewFlag;
	}

	public void setCharCount(Long charCount) {
		this.charCount = charCount;
	}

	public void setWordCount(Long wordCount) {
		this.wordCount = wordCount;
	}

	public Timestamp getPublishDatetime() {
		return publishDatetime;
	}

	public void setPublishDatetime(Timestamp publishDatetime) {
		this.publishDatetime = publishDatetime;
	}

	public Timestamp getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

	public Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	public void setLastCheckDatetime(Timestamp lastCheckDatetime) {
		this.lastCheckDatetime = lastCheckDatetime;
	}
}
