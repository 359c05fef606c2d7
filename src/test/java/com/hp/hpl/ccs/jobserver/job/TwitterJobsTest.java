package com.hp.hpl.ccs.jobserver.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.jobserver.helper.ICacheHelper;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.vo.TaskCached;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;

/**
 * The Twitter jobs as the context of JobServer wires them, on a timeline the stand-in program
 * serves (services up): the links of a known id become items sent to the renderer, each with its
 * TaskCached in memcached; a feed of an unknown id is left alone.
 */
public class TwitterJobsTest {

	private static ClassPathXmlApplicationContext ctx;
	private static JdbcTemplate jdbc;

	private final String id = "j" + System.nanoTime() % 1000000000L;
	private final File timeline = new File("/tmp/jobserver/www/twitter/" + id + ".json");
	private final List<Long> feedIds = new ArrayList<Long>();

	@BeforeClass
	public static void setUpClass() {
		ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		jdbc = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));
	}

	@AfterClass
	public static void tearDownClass() {
		ctx.close();
	}

	@After
	public void tearDown() {
		for (Long feedId : feedIds) {
			for (Long itemId : jdbc.queryForList("select id from FEED_ITEM where feed_id = ?", Long.class, feedId)) {
				((ICacheHelper) ctx.getBean("cacheHelper")).remove(TaskCached.makeKey(JobResource.getInstance().getClientId(), String.valueOf(itemId)));
			}
			jdbc.update("delete from FEED_ITEM_IMAGE where feed_item_id in (select id from FEED_ITEM where feed_id = ?)", feedId);
			jdbc.update("delete from FEED_ITEM where feed_id = ?", feedId);
			jdbc.update("delete from FEED_INFO where feed_id = ?", feedId);
		}
		timeline.delete();
	}

	/** A feed of the id whose window holds the one tweet of the timeline. */
	private FeedInfo feed(String twitterId) throws Exception {
		FileUtils.writeStringToFile(timeline, "{\"user\":\"" + id + "\",\"tweets\":[{\"created_at\":\"2024-05-02T10:00:00Z\","
				+ "\"urls\":[\"http://127.0.0.1:8090/files/" + id + "/a.html\",\"http://127.0.0.1:8090/files/" + id + "/b.html\"]}]}", "UTF-8");
		String url = "http://127.0.0.1:8090/twitter/?twitterid=" + twitterId;
		jdbc.update("insert into FEED_INFO (source_type, source_url, start_datetime, end_datetime) values (?, ?, ?, ?)",
				CommonConsts.SOURCE_TYPE.TWITTER_ID.v(), url, 1714521600000L, 1714780800000L);
		Long feedId = jdbc.queryForObject("select feed_id from FEED_INFO where source_url = ?", Long.class, url);
		feedIds.add(feedId);
		return ((IFeedService) ctx.getBean("feedService")).findById(feedId);
	}

	/** the feed's items, each asserted to have its TaskCached */
	private int sentItems(FeedInfo feed) {
		List<Long> itemIds = jdbc.queryForList("select id from FEED_ITEM where feed_id = ?", Long.class, feed.getFeedId());
		for (Long itemId : itemIds) {
			assertNotNull(((ICacheHelper) ctx.getBean("cacheHelper")).get(
					TaskCached.makeKey(JobResource.getInstance().getClientId(), String.valueOf(itemId))));
		}
		return itemIds.size();
	}

	@Test
	public void twitterFeedMonitorJobSendsTheLinksOfAKnownId() throws Exception {
		FeedInfo known = feed(id);
		FeedInfo unknown = feed(id + "x");
		((TwitterFeedMonitorJob) ctx.getBean("twitterFeedMonitorJob")).execute();
		assertEquals(2, sentItems(known));
		// the unknown id is skipped: its feed is never checked
		assertNull(jdbc.queryForObject("select last_check_datetime from FEED_INFO where feed_id = ?", Object.class, unknown.getFeedId()));
	}

	@Test
	public void manualTwitterJobSendsTheLinksOfTheQueuedFeed() throws Exception {
		FeedInfo known = feed(id);
		ManualJobData.addMiscFeeds2Queue(Arrays.asList(known));
		((ManualTwitterJob) ctx.getBean("manualTwitterJob")).execute();
		assertEquals(2, sentItems(known));
	}
}
