/*
 * Checks processChangedFeedItems on a local RSS feed that lists one article. setUp saves that one
 * item, and the tests then check two cases. A feed with the same etag, last-modified and published
 * time as the checked one gives nothing, and clearing etag and last-modified makes it read again.
 * An item already stored is not saved a second time.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.CommonConsts.SOURCE_TYPE;
import com.hp.hpl.ccs.jobserver.job.JobTestSupport;
import com.hp.hpl.ccs.jobserver.service.IRSSService;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.service.IFeedService;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the feed jobs rest on: a feed is read only when it changed, and an item seen
 * before is not saved again.
 */
public class WebkitJobServiceImplTest {

	private JobTestSupport s;
	private String url;
	private FeedInfo feed;

	@Before
	public void setUp() throws Exception {
		s = new JobTestSupport();
		// The RSS file lists a single article, so one item per feed read is the most the tests can
		// expect.
		url = s.rss("feed.rss", s.article("a.html", "Alpha", null));
		feed = s.feed(SOURCE_TYPE.FEED.v(), url);
		// The first run saves the article's item, which the tests below build on.
		assertEquals(1, process(feed).size());
	}

	@After
	public void tearDown() throws Exception {
		s.close();
	}

	/**
	 * The URL is fetched into a feed map and the first element of the returned array is used.
	 */
	private List<FeedItem> process(FeedInfo f) throws Exception {
		IRSSService rss = s.bean("rssService");
		return s.<IWebkitJobService> bean("webkitJobService").processChangedFeedItems(Collections.singletonList(f),
				rss.findSyndFeedMap(Collections.singletonList(url)))[0];
	}

	@Test
	public void unchangedFeedIsSkipped() throws Exception {
		FeedInfo checked = s.<IFeedService> bean("feedService").findById(feed.getFeedId());
		// a second feed of the same url, as if checked when the first one was
		FeedInfo other = s.feed(SOURCE_TYPE.FEED.v(), url);
		// The three values copied from the checked feed make the second feed look unchanged.
		other.setEtag(checked.getEtag());
		other.setLastModified(checked.getLastModified());
		other.setPublishedDatetime(checked.getPublishedDatetime());
		assertTrue(process(other).isEmpty());

		// Only etag and last-modified are cleared and the published time is kept; that is enough
		// for one item to come back.
		other.setEtag(null);
		other.setLastModified(null);
		assertEquals(1, process(other).size());
	}

	@Test
	public void itemSeenBeforeIsNotSavedAgain() throws Exception {
		FeedInfo again = s.<IFeedService> bean("feedService").findById(feed.getFeedId());
		again.setEtag(null);
		again.setLastModified(null);
		again.setPublishedDatetime(null);
		assertTrue(process(again).isEmpty());
		// The feed still has exactly one stored item after the second run.
		assertEquals(1, s.items(feed).size());
	}
}
