package com.hp.hpl.ccs.model;

import java.sql.Timestamp;

/**
 * A feed (source) the jobs read: table FEED_INFO, mapped in FeedInfo.hbm.xml.
 * Two objects are equal when they have the same feedId (the job queues de-duplicate with contains).
 */
public class FeedInfo {

	private Long feedId;
	private Integer sourceType;
	private String sourceUrl;
	private Integer needReviewFlag;
	private Integer needUploadFtpFlag;
	private Integer contentFlag;
	/** Window of a manual run, epoch ms. */
	private Long startDatetime;
	private Long endDatetime;
	private String etag;
	/** Epoch ms as a string. */
	private String lastModified;
	/** Epoch ms. */
	private Long lastArticleUpdateDatetime;
	private Timestamp publishedDatetime;
	private Timestamp lastCheckDatetime;
	private String options;

	public Long getFeedId() {
		return feedId;
	}

	public void setFeedId(Long feedId) {
		this.feedId = feedId;
	}

	public Integer getSourceType() {
		return sourceType;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public Integer getNeedReviewFlag() {
		return needReviewFlag;
	}

	public Integer getNeedUploadFtpFlag() {
		return needUploadFtpFlag;
	}

	public Integer getContentFlag() {
		return contentFlag;
	}

	public Long getStartDatetime() {
		return startDatetime;
	}

	public void setStartDatetime(Long startDatetime) {
		this.startDatetime = startDatetime;
	}

	public Long getEndDatetime() {
		return endDatetime;
	}

	public void setEndDatetime(Long endDatetime) {
		this.endDatetime = endDatetime;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public Long getLastArticleUpdateDatetime() {
		return lastArticleUpdateDatetime;
	}

	public void setLastArticleUpdateDatetime(Long lastArticleUpdateDatetime) {
		this.lastArticleUpdateDatetime = lastArticleUpdateDatetime;
	}

	public Timestamp getPublishedDatetime() {
		return publishedDatetime;
	}

	public void setPublishedDatetime(Timestamp publishedDatetime) {
		this.publishedDatetime = publishedDatetime;
	}

	public void setLastCheckDatetime(Timestamp lastCheckDatetime) {
		this.lastCheckDatetime = lastCheckDatetime;
	}

	public String getOptions() {
		return options;
	}

	// getFeedId(), not the field: the object may be a lazy proxy
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FeedInfo) || getFeedId() == null) {
			return false;
		}
		return getFeedId().equals(((FeedInfo) obj).getFeedId());
	}

	@Override
	public int hashCode() {
		return getFeedId() == null ? System.identityHashCode(this) : getFeedId().hashCode();
	}

	@Override
	public String toString() {
		return "FeedInfo[feedId=" + getFeedId() + "]";
	}
}
