/*
 * Wraps a feed definition together with the Twitter data derived from it. The constructor takes
 * the Twitter id from the feed's source URL, fetches tweet links for the feed's start-to-end time
 * window, and then checks whether the id is valid. Links are requested before the check and
 * regardless of its result, so they are fetched even for an id that fails verification.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.bean.TweetLink;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.util.TwitterUtil;

import java.util.Date;
import java.util.List;

public class TwitterFeed {

	private FeedInfo feedInfo;
	private String twitterId;
	private List<TweetLink> tweetLinks;
	/**
	 * Stays false unless verifyTwitterID returns true in the constructor or the setter changes it
	 * later.
	 */
	private boolean isValidTwitterId = false;
	
	public TwitterFeed(FeedInfo feedInfo){
		this.feedInfo = feedInfo;
		this.setTwitterId(SnsFeedUtil.getTwitterId(feedInfo.getSourceUrl()));
		// The start and end datetimes are passed to new Date as millisecond values, and together
		// they bound the window for link extraction.
		this.setTweetLinks(TwitterUtil.extractLinks(this.getTwitterId(),new Date(feedInfo.getStartDatetime()),new Date(feedInfo.getEndDatetime())));  			
		if(TwitterUtil.verifyTwitterID(this.getTwitterId())){
			this.setValidTwitterId(true);			
		}
	}

	public String getTwitterId() {
		return twitterId;
	}

	public void setTwitterId(String twitterId) {
		this.twitterId = twitterId;
	}

	public List<TweetLink> getTweetLinks() {
		return tweetLinks;
	}

	public void setTweetLinks(List<TweetLink> tweetLinks) {
		this.tweetLinks = tweetLinks;
	}

	public FeedInfo getFeedInfo() {
		return feedInfo;
	}

	public void setFeedInfo(FeedInfo feedInfo) {
		this.feedInfo = feedInfo;
	}

	public boolean isValidTwitterId() {
		return isValidTwitterId;
	}

	public void setValidTwitterId(boolean isValidTwitterId) {
		this.isValidTwitterId = isValidTwitterId;
	}

	@Override
	public String toString() {
		return "TwitterFeed [feedInfo=" + feedInfo + ", isValidTwitterId="
				+ isValidTwitterId + ", tweetLinks=" + tweetLinks
				+ ", twitterId=" + twitterId + "]";
	}
	
	
}
