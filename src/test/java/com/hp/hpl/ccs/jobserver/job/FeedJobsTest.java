package com.hp.hpl.ccs.jobserver.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.CommonConsts.SOURCE_TYPE;
import com.hp.hpl.ccs.jobserver.job.data.ACStatus;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.vo.TaskCached;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs that turn feeds (or stored items) into items sent to the renderer, each run as
 * JobServer wires it: rows appear and every item's task is in memcached.
 */
public class FeedJobsTest {

	private JobTestSupport s;

	@Before
	public void setUp() {
		s = new JobTestSupport();
	}

	@After
	public void tearDown() throws Exception {
		s.close();
	}

	/** The feed's items, each sent to the renderer in a batch of the job's prefix. */
	private List<FeedItem> assertSent(FeedInfo feed, int count, String batchPrefix) throws Exception {
		List<FeedItem> items = s.items(feed);
		assertEquals(count, items.size());
		for (FeedItem item : items) {
			TaskCached cached = s.cached(item);
			assertNotNull("no task for " + item.getFeedItemUrl(), cached);
			assertEquals(item.getFeedItemUrl(), cached.getUrl());
			assertTrue(cached.getBatchNo(), cached.getBatchNo().startsWith(batchPrefix));
		}
		return items;
	}

	@Test
	public void feedMonitorJobSendsNewItemsOnce() throws Exception {
		FeedInfo feed = s.feed(SOURCE_TYPE.FEED.v(),
				s.rss("feed.rss", s.article("a.html", "Alpha", null), s.article("b.html", "Beta", null)));
		// a feed that answers 404 is skipped, the others go on
		FeedInfo missing = s.feed(SOURCE_TYPE.FEED.v(), "http://127.0.0.1:8090/files/" + s.dir + "/missing.rss");
		FeedMonitorJob job = s.bean("feedMonitorJob");

		job.execute();
		assertSent(feed, 2, "FEED");
		assertTrue(s.items(missing).isEmpty());

		job.execute();
		assertEquals(2, s.items(feed).size());
	}

	@Test
	public void monitorCustomFeedJobSendsTheListedFeeds() throws Exception {
		FeedInfo feed = s.feed(SOURCE_TYPE.RSS_ID.v(), s.rss("custom.rss", s.article("c.html", "Gamma", null)));
		String old = JobTestSupport.setting("monitorCustomFeedJob.feedIdList", " " + feed.getFeedId() + ",");
		try {
			((MonitorCustomFeedJob) s.bean("monitorCustomFeedJob")).execute();
		} finally {
			JobTestSupport.setting("monitorCustomFeedJob.feedIdList", old);
		}
		assertSent(feed, 1, "YCF");
	}

	@Test
	public void manualFeedJobSendsTheQueuedFeeds() throws Exception {
		FeedInfo feed = s.feed(SOURCE_TYPE.FEED.v(), s.rss("manual.rss", s.article("d.html", "Delta", null)));
		ManualJobData.addMiscFeeds2Queue(Collections.singletonList(feed));
		((ManualFeedJob) s.bean("manualFeedJob")).execute();
		assertSent(feed, 1, "CF");
	}

	@Test
	public void manualSourceLinkJobSendsTheLinkItself() throws Exception {
		String url = s.article("e.html", "Epsilon", null);
		FeedInfo feed = s.feed(SOURCE_TYPE.SOURCELINK.v(), url);
		ManualJobData.addMiscFeeds2Queue(Collections.singletonList(feed));
		((ManualSourceLinkJob) s.bean("manualSourceLinkJob")).execute();
		assertEquals(url, assertSent(feed, 1, "CF").get(0).getFeedItemUrl());
	}

	@Test
	public void manualFeedItemJobSendsStoredItemsAgain() throws Exception {
		FeedInfo feed = s.feed(SOURCE_TYPE.FEED.v(), s.page("f.rss", ""));
		FeedItem item = s.item(feed, s.article("f.html", "Zeta", null), "AS", null);
		ACStatus.getInstance().addPendingCustomFeedItem(String.valueOf(item.getFeedItemId()));
		((ManualFeedItemJob) s.bean("manualFeedItemJob")).execute();
		assertSent(feed, 1, "MF");
	}
}
