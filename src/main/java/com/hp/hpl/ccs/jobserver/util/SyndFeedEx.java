package com.hp.hpl.ccs.jobserver.util;

import com.sun.syndication.feed.synd.SyndFeed;

public class SyndFeedEx {
	/**
	 * RSSUtil sets available true and blocked false on a successful parse, and the reverse pair on
	 * every failure.
	 */
	private boolean available;
	private boolean blocked;
    private String feedURL;
    private SyndFeed syndFeed;
    
    /**
     * Filled from the source list, and null when that column is not an integer.
     */
    private Integer feedLang;
    private Integer feedType;
    private String feedName;
    
    private String copyright;

    public SyndFeedEx(){
    	
    }
    
    public SyndFeedEx(boolean available, boolean blocked, String feedURL, SyndFeed syndFeed){
    	this.available = available;
    	this.blocked = blocked;
    	this.feedURL = feedURL;
    	this.syndFeed = syndFeed;
    }
    
	public SyndFeedEx(Integer feedLang, Integer feedType, String feedName,
			String feedURL) {
		this.feedLang = feedLang;
		this.feedType = feedType;
		this.feedName = feedName;
		this.feedURL = feedURL;
	}

	public Integer getFeedLang() {
		return feedLang;
	}

	public void setFeedLang(Integer feedLang) {
		this.feedLang = feedLang;
	}

	public Integer getFeedType() {
		return feedType;
	}

	public void setFeedType(Integer feedType) {
		this.feedType = feedType;
	}

	public String getFeedName() {
		return feedName;
	}

	public void setFeedName(String feedName) {
		this.feedName = feedName;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public String getFeedURL() {
		return feedURL;
	}

	public void setFeedURL(String feedURL) {
		this.feedURL = feedURL;
	}
	public SyndFeed getSyndFeed() {
		return syndFeed;
	}

	public void setSyndFeed(SyndFeed syndFeed) {
		this.syndFeed = syndFeed;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}
}
