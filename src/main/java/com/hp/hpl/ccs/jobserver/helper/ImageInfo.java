package com.hp.hpl.ccs.jobserver.helper;

/**
 * An image of an article. Stored as JSON in FeedItem.imageNodeData (without the data), so the
 * properties the readers set have getters too.
 */
public class ImageInfo {

	private String src;

	private String alt;

	private String caption;

	private String credit;

	private String suffix;

	private int width;

	private int height;

	private double ratio;

	private int coloration;

	private byte[] data;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	/**
	 * FeedItemImage.COLORATION_COLOR or COLORATION_BLACK_WHITE.
	 */
	public int getColoration() {
		return coloration;
	}

	public void setColoration(int coloration) {
		this.coloration = coloration;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Size of the image data in bytes, 0 when there is none.
	 */
	public long getSize() {
		return data != null ? data.length : 0;
	}
}
