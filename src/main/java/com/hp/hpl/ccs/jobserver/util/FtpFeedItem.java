package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.model.FeedItem;

import java.sql.Timestamp;

/**
 * A file fetched from a feed's FTP folder: its name, local path, URL and publish time, and the
 * feed item made from it.
 */
public class FtpFeedItem {

	private String fileName;

	private String absolutePath;

	private String url;

	private Timestamp publishDatetime;

	private FeedItem feedItem;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Timestamp getPublishDatetime() {
		return publishDatetime;
	}

	public void setPublishDatetime(Timestamp publishDatetime) {
		this.publishDatetime = publishDatetime;
	}

	public FeedItem getFeedItem() {
		return feedItem;
	}

	public void setFeedItem(FeedItem feedItem) {
		this.feedItem = feedItem;
	}
}
