/*
 * Worker thread that walks a list of feed URLs in order, parses each one through RSSUtil and
 * appends one result per URL to a Vector handed in by its creator. A URL that fails to parse still
 * adds a SyndFeedEx marked unsuccessful with no feed, so the number of results matches the number
 * of URLs. Because Vector's methods are synchronized, several such threads can append to the same
 * collection, with their entries interleaved.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.util.RSSUtil;
import com.hp.hpl.ccs.jobserver.util.SyndFeedEx;
import com.sun.syndication.feed.synd.SyndFeed;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * FeedParser, parses each feed URL and collects the results
 * </pre>
 * 
 */
class FeedParserThread extends Thread {

	/** jobLog */
	protected static Log jobLog = LogFactory.getLog("acw.job");

	private List<String> feedList;

	private Vector<SyndFeedEx> syndFeeds;

	/**
	 * Constructor
	 * 
	 * @param feedList
	 */
	public FeedParserThread(List<String> feedList, Vector<SyndFeedEx> syndFeeds) {
		// Both references are kept as given. The list is only read, and the Vector is only
		// appended to.
		this.feedList = feedList;
		this.syndFeeds = syndFeeds;
	}

	/**
	 * Overwrite run()
	 */
	@Override
	public void run() {
		String feedUrl;

		int i = 0;
		Iterator<String> feedIter = feedList.iterator();
		while (feedIter.hasNext()) {
			feedUrl = feedIter.next();

			if (jobLog.isDebugEnabled()) {
				jobLog.debug("Processing RSS " + i + "/" + feedList.size()
						+ " " + this.getId() + " : " + feedUrl);
			}

			boolean isBlocked = false;
			String hostUrl = null;
			try {
				// A malformed URL only logs a warning, and parsing is still attempted below.
				URL feedURL = new URL(feedUrl);
				hostUrl = feedURL.getProtocol() + "://" + feedURL.getHost();
			} catch (Throwable e) {
			    jobLog.warn(":::[FeedParserThread.run()]Load load robots failed, directly parse RSS. url :  " + feedUrl);
			}

			SyndFeedEx feedEx = null;
			try {
				feedEx = RSSUtil.getFeedItemUrls(feedUrl, 1000, ConfigProperties.rssThreadTimeout);
			} catch (Throwable e) {
				jobLog.error(":::[FeedParserThread.run]feedURL->"
						+ feedUrl + ",msg->" + e.getMessage());
				feedEx = new SyndFeedEx(false, isBlocked, feedUrl, null);
			}
			syndFeeds.add(feedEx);

			if (jobLog.isInfoEnabled()) {
			    int entrySize = 0;
			    // The failure placeholder carries no feed, so its entry count is logged as zero.
			    SyndFeed feed = feedEx.getSyndFeed();
			    if(feed != null) {
			        @SuppressWarnings("unchecked")
                    List<SyndFeed> entries = feed.getEntries();
			        entrySize = entries.size();
			    }
				jobLog.info(":::[FeedParserThread.run()]uri->"
						+ feedEx.getFeedURL() + ",entries->" + entrySize);
				System.out.println(":::[FeedParserThread.run()]uri->"
						+ feedEx.getFeedURL() + ",entries->" + entrySize);
			}

			// Used only for the progress counter in the debug message.
			i++;
		}
	}

}
