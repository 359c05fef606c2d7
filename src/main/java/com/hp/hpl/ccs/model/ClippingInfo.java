/*
 * A plain persistent bean for one clipping. It holds the owning feed, the raw content bytes with a
 * type code, the latest marker, and the check, create and update times. Only clippingId and
 * contentData can be read back here. clippingId has no setter, and every other field has a setter
 * only.
 */
package com.hp.hpl.ccs.model;

import java.sql.Timestamp;

/**
 * A clipping of a live-clipping feed: table CLIPPING_INFO, mapped in ClippingInfo.hbm.xml.
 * The newest clipping of a feed has latestFlag 1.
 */
public class ClippingInfo {

	private Long clippingId;
	private FeedInfo feedInfo;
	private byte[] contentData;
	private Integer contentType;
	private Integer latestFlag;
	private Timestamp checkDatetime;
	private Timestamp createDatetime;
	private Timestamp lastUpdateDatetime;

	public Long getClippingId() {
		return clippingId;
	}

	public void setFeedInfo(FeedInfo feedInfo) {
		this.feedInfo = feedInfo;
	}

	/**
	 * Returns the stored array itself. setContentData keeps the reference it is given, so edits to
	 * either array change the entity.
	 */
	public byte[] getContentData() {
		return contentData;
	}

	public void setContentData(byte[] contentData) {
		this.contentData = contentData;
	}

	public void setContentType(Integer contentType) {
		this.contentType = contentType;
	}

	public void setLatestFlag(Integer latestFlag) {
		this.latestFlag = latestFlag;
	}

	public void setCheckDatetime(Timestamp checkDatetime) {
		this.checkDatetime = checkDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
}
