/*
 * Checks the feed queries of the Spring-wired feedService against rows the test inserts itself
 * with plain JDBC through the same dataSource bean. Each test makes feeds of a source type picked
 * per test instance, so rows left by other runs seldom fall into the results. It records every new
 * feed_id in created, and tearDown deletes those rows after each test, whether the test passed or
 * failed. Results are compared as sets of ids, so the order the service returns them in is never
 * asserted.
 */
package com.hp.hpl.ccs.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;

/**
 * feedService against MariaDB, as the context wires it.
 */
public class FeedServiceImplTest {

	/**
	 * Built once per class in setUpClass and closed in tearDownClass; feedService and jdbc come
	 * from it and are shared by every test.
	 */
	private static ClassPathXmlApplicationContext ctx;
	private static IFeedService feedService;
	private static JdbcTemplate jdbc;

	/** A source type of this run only, so the feeds of the type are known. */
	private final int type = 900000 + (int) (System.nanoTime() % 90000);
	/**
	 * JUnit makes a new instance for each test, so type and this list are fresh per test; type
	 * lies between 810001 and 989999, because nanoTime may be negative and % keeps its sign.
	 */
	private final List<Long> created = new ArrayList<Long>();

	@BeforeClass
	public static void setUpClass() {
		ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		feedService = (IFeedService) ctx.getBean("feedService");
		jdbc = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));
	}

	@AfterClass
	public static void tearDownClass() {
		ctx.close();
	}

	@After
	public void tearDown() {
		for (Long id : created) {
			// Deletes only the rows this test made, by their ids, so other data in FEED_INFO
			// stays.
			jdbc.update("delete from FEED_INFO where feed_id = ?", id);
		}
	}

	private Long feed(int sourceType, Integer contentFlag) {
		// created.size() is the number of feeds made so far, so each url is unique within the
		// test: with type 912345 the third feed gets a path ending in 912345/2.
		String url = "http://127.0.0.1/feed/" + type + "/" + created.size();
		jdbc.update("insert into FEED_INFO (source_type, source_url, content_flag) values (?, ?, ?)", sourceType, url,
				contentFlag);
		// The id is read back by that unique url; queryForObject throws unless exactly one row
		// matches, so a duplicate url already in the table fails the test here.
		Long id = jdbc.queryForObject("select feed_id from FEED_INFO where source_url = ?", Long.class, url);
		created.add(id);
		return id;
	}

	private static Set<Long> ids(List<FeedInfo> feeds) {
		Set<Long> ids = new HashSet<Long>();
		for (FeedInfo feed : feeds) {
			ids.add(feed.getFeedId());
		}
		return ids;
	}

	@Test
	public void findAllValidFeedsSelectsTypeAndContentFlag() {
		// Two feeds of type that differ only in content_flag, plus one of type + 1 to show the
		// type filter.
		Long withContent = feed(type, 1);
		Long noContent = feed(type, 0);
		Long otherType = feed(type + 1, 1);

		// A null content flag applies no flag filter, so both feeds of type come back and the feed
		// of type + 1 does not.
		assertEquals(new HashSet<Long>(Arrays.asList(withContent, noContent)), ids(feedService.findAllValidFeeds(type, null)));
		assertEquals(new HashSet<Long>(Arrays.asList(withContent)), ids(feedService.findAllValidFeeds(type, 1)));
		assertEquals(new HashSet<Long>(Arrays.asList(otherType)), ids(feedService.findAllValidFeeds(type + 1, null)));
	}

	@Test
	public void findByIdsInBothForms() {
		Long a = feed(type, 1);
		Long b = feed(type, 1);
		// A third feed that is never asked for; it must not show up in either result.
		feed(type, 1);

		List<FeedInfo> feeds = feedService.findByIds(Arrays.asList(a, b));
		assertEquals(new HashSet<Long>(Arrays.asList(a, b)), ids(feeds));
		// Both requested feeds share this url prefix, so the check holds whichever of them comes
		// first.
		assertTrue(feeds.get(0).getSourceUrl().startsWith("http://127.0.0.1/feed/" + type + "/"));
		assertEquals(new HashSet<Long>(Arrays.asList(b)), ids(feedService.findByIds(Arrays.asList(b), "FeedInfo", "feedId")));
		// An empty id list must give an empty list rather than an error.
		assertTrue(feedService.findByIds(new ArrayList<Long>()).isEmpty());
	}
}
