/*
 * A persistent bean for one image of a feed item, with its url, type, caption, pixel size,
 * coloration code, aspect ratio, byte size and times. Every property except the id has only a
 * setter here. feedItemImageId has only a getter.
 */
package com.hp.hpl.ccs.model;

import java.sql.Timestamp;

/**
 * An image of a feed item: table FEED_ITEM_IMAGE, mapped in FeedItemImage.hbm.xml.
 * feedItemId is a plain column, not an association.
 */
public class FeedItemImage {

	/**
	 * Coloration codes; setColoration stores whatever Integer it is given, these two included.
	 */
	public static final int COLORATION_COLOR = 1;
	public static final int COLORATION_BLACK_WHITE = 2;

	private Long feedItemImageId;
	private Long feedItemId;
	private String imageUrl;
	private String imageType;
	private String imageCaption;
	private Integer imageWidth;
	private Integer imageHeight;
	private Integer coloration;
	/**
	 * Set on its own. Nothing here derives it from imageWidth and imageHeight, so an 800 by 600
	 * image only holds 1.333 if the caller sets it.
	 */
	private Float aspectRatio;
	private Long imageSize;
	private Timestamp createDatetime;
	private Timestamp lastUpdateDatetime;

	public Long getFeedItemImageId() {
		return feedItemImageId;
	}

	public void setFeedItemId(Long feedItemId) {
		this.feedItemId = feedItemId;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public void setImageCaption(String imageCaption) {
		this.imageCaption = imageCaption;
	}

	public void setImageWidth(Integer imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(Integer imageHeight) {
		this.imageHeight = imageHeight;
	}

	public void setColoration(Integer coloration) {
		this.coloration = coloration;
	}

	public void setAspectRatio(Float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public void setImageSize(Long imageSize) {
		this.imageSize = imageSize;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
}
