/*
 * Checks the saves, lookups and bulk updates of FeedItemServiceImpl against the database wired by
 * applicationContext.xml. The context, the service and a JdbcTemplate are built once for the
 * class. Each test gets a new FEED_INFO row with a nanoTime URL, and its items and the feed row
 * are deleted by JDBC afterwards. Every item comes from item(), which gives it this feed, the same
 * URL and the same timestamps, so building two items from equal arguments gives equal hashes.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.bean.review.ArticleInfo;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.service.IFeedService;

/**
 * The queries of FeedItemServiceImpl against MariaDB, as the context wires it.
 */
public class FeedItemServiceImplTest {

	/**
	 * Static so the context is started only once for all tests; closed in tearDownClass.
	 */
	private static ClassPathXmlApplicationContext ctx;
	private static IFeedItemService feedItemService;
	private static JdbcTemplate jdbc;

	/**
	 * nanoTime keeps the URL unique per test, so the select by source_url finds only the row
	 * inserted in setUp.
	 */
	private final String url = "http://127.0.0.1/items/" + System.nanoTime();
	/**
	 * The milliseconds are dropped: 1234567 ms becomes 1234000 ms, so the value still compares
	 * equal after a round trip through a column that keeps only whole seconds.
	 */
	private final Timestamp now = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
	private FeedInfo feed;

	@BeforeClass
	public static void setUpClass() {
		ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		feedItemService = (IFeedItemService) ctx.getBean("feedItemService");
		jdbc = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));
	}

	@AfterClass
	public static void tearDownClass() {
		ctx.close();
	}

	@Before
	public void setUp() {
		// need_review_flag 1 puts the feed among those whose articles need review, which the
		// findNeedReviewArticles check relies on.
		jdbc.update("insert into FEED_INFO (source_type, source_url, need_review_flag, need_upload_ftp_flag) values (?, ?, 1, 0)",
				CommonConsts.SOURCE_TYPE.FEED.v(), url);
		// The id comes from the database, so it is read back by the unique URL and the full
		// FeedInfo is loaded through feedService.
		Long feedId = jdbc.queryForObject("select feed_id from FEED_INFO where source_url = ?", Long.class, url);
		feed = ((IFeedService) ctx.getBean("feedService")).findById(feedId);
	}

	@After
	public void tearDown() {
		// The items go first, then the feed row they point to.
		jdbc.update("delete from FEED_ITEM where feed_id = ?", feed.getFeedId());
		jdbc.update("delete from FEED_INFO where feed_id = ?", feed.getFeedId());
	}

	private FeedItem item(String headline, String processFlag, long charCount) {
		FeedItem item = new FeedItem();
		item.setFeedInfo(feed);
		item.setFeedItemUrl(url);
		item.setFeedItemHeadline(headline);
		item.setPublishDatetime(now);
		item.setCreateDatetime(now);
		item.setFeedItemData(new byte[0]);
		item.setProcessFlag(processFlag);
		item.setReviewFlag(CommonConsts.REVIEW_FLAG.NON_REVIEWED.v());
		item.setNodeFlag(CoreConsts.NODE_FLAG.TEXT_ONLY.v());
		item.setCharCount(charCount);
		// The hashes are set last, after every field on the item is filled in.
		item.setFeedItemUrlHash(item.makeURLHash());
		item.setFeedItemHash(item.makeItemHash());
		return item;
	}

	@Test
	public void duplicateItemIsNotSavedAgain() {
		// Two equal items in one call give one saved item, which gets its id.
		List<FeedItem> saved = feedItemService.saveAllItems(Arrays.asList(item("a", "N", 0), item("a", "N", 0)));
		assertEquals(1, saved.size());
		assertNotNull(saved.get(0).getFeedItemId());
		try {
			// A single save of the same item again goes straight to the UNIQUE key and throws.
			feedItemService.save(item("a", "N", 0));
			fail("a duplicate item hash was saved");
		} catch (DataIntegrityViolationException e) {
			// the UNIQUE key on the item hash
		}
	}

	@Test
	public void queriesRunAsWritten() throws Exception {
		String as = CoreConsts.PROCESS_FLAG.AS.v();
		FeedItem processed = feedItemService.saveAllItems(Arrays.asList(item("processed", as, 10))).get(0);
		// Same URL as the processed item but no flag, so the flag filter and the URL-hash lookup
		// below can tell the two apart.
		FeedItem sameUrl = feedItemService.saveAllItems(Arrays.asList(item("unprocessed", null, 10))).get(0);
		List<Long> feedIds = Collections.singletonList(feed.getFeedId());

		assertEquals(feed, feedItemService.findFeedInfoByFeedItemIds(Arrays.asList(processed.getFeedItemId())).get(0));

		ArticleInfo article = new ArticleInfo();
		article.setUrl(url);
		article.setSourceType(CommonConsts.SOURCE_TYPE.FEED.v());
		// The article is matched by URL and source type and must report a total count of 1.
		assertEquals(1, feedItemService.findNeedReviewArticles(Arrays.asList(article)).get(0).getTotalCount());

		// A window of one hour on each side of now (3600000 ms) holds both items.
		long from = now.getTime() - 3600000L, to = now.getTime() + 3600000L;
		assertEquals(2, feedItemService.findFeedItemPartInfo(feedIds, from, to, 0, 10).size());
		// Adding the AS flag narrows the same window down to the processed item.
		assertEquals(1, feedItemService.findFeedItemPartInfo(feedIds, from, to, 0, 10, as).size());
		assertTrue(feedItemService.findFeedItemACDetailInfo(feedIds, from, to).containsKey(feed.getFeedId()));

		// The processed item's id is passed as the second list, and the item found under the
		// shared hash must be the unprocessed one.
		Map<String, List<FeedItem>> byUrl = feedItemService.findItemsByUrlHash2(Arrays.asList(processed.getUrlHash2()),
				Arrays.asList(processed.getFeedItemId()));
		assertEquals(sameUrl.getFeedItemId(), byUrl.get(processed.getUrlHash2()).get(0).getFeedItemId());
	}

	@Test
	public void bulkUpdatesRunAsWritten() {
		// charCount -1 makes this the item that deleteSmallFeedItems(-1) matches.
		FeedItem small = feedItemService.saveAllItems(Arrays.asList(item("small", CoreConsts.PROCESS_FLAG.AS.v(), -1))).get(0);
		Long id = small.getFeedItemId();

		assertTrue(feedItemService.updatePDFURLByFeedItemId(id, "http://127.0.0.1/a.pdf"));
		assertTrue(feedItemService.updateZipURLByFeedItemId(id, "http://127.0.0.1/a.zip"));
		// charCount <= -1 matches this item only
		assertEquals(1, feedItemService.deleteSmallFeedItems(-1));
		// The delete sets delete_flag to YES, and the row is still there to be read afterwards.
		assertEquals(Integer.valueOf(CommonConsts.COMMON_FLAG.YES.v()),
				jdbc.queryForObject("select delete_flag from FEED_ITEM where id = ?", Integer.class, id));
		// Passing null as the last argument leaves the item without image node data.
		assertTrue(feedItemService.updateCharCountByFeedItemId(id, 5L, 6L, null));
		// without image node data the item is still to be calculated
		List<Long> uncalculated = new ArrayList<Long>();
		for (FeedItem item : feedItemService.findUncalculateItems(10)) {
			uncalculated.add(item.getFeedItemId());
		}
		assertTrue(uncalculated.contains(id));
	}
}
