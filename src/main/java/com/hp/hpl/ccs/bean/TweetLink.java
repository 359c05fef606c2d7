package com.hp.hpl.ccs.bean;

import java.util.Date;

/**
 * A link found in a tweet, with the time of the tweet.
 */
public class TweetLink {

	private String url;
	private Date createdAt;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
