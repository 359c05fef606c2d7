/*
 * Starts the Spring context and JobServer once for the class, then calls its HTTP endpoints and
 * checks both the text replies and what the ManualJobData queues and /tasks/pdf hand back. Each
 * test inserts its own rows with JdbcTemplate and deletes them in a finally block.
 */
package com.hp.hpl.ccs.jobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.model.FeedInfo;
import com.sun.net.httpserver.HttpServer;

/**
 * The manual requests of JobServer, through its running handler.
 */
public class JobServerTest {

	private static ClassPathXmlApplicationContext ctx;
	private static HttpServer server;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUpClass() throws Exception {
		ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		// Port 0 lets the OS choose a free port, and get reads the actual port back from the
		// server address.
		server = JobServer.start(ctx, 0);
		jdbc = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));
	}

	@AfterClass
	public static void tearDownClass() {
		server.stop(0);
		ctx.close();
	}

	private static String get(String path) throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openStream();
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static Long feed(int sourceType, String url) {
		jdbc.update("insert into FEED_INFO (source_type, source_url) values (?, ?)", sourceType, url);
		// nanoTime in the URL keeps source_url unique per run, so this lookup returns the single
		// row just inserted.
		return jdbc.queryForObject("select feed_id from FEED_INFO where source_url = ?", Long.class, url);
	}

	@Test
	public void feedsAreRoutedBySourceTypeAndQueuedOnce() throws Exception {
		String url = "http://127.0.0.1:8090/files/jobservertest/" + System.nanoTime();
		Long rss = feed(CommonConsts.SOURCE_TYPE.FEED.v(), url + "/rss.xml");
		Long twitter = feed(CommonConsts.SOURCE_TYPE.TWITTER_ID.v(), url + "?twitterid=nobody");
		try {
			// Three ids are sent but the reply counts two: -1 matches no feed.
			assertEquals("queued 2", get("/manual/feeds?ids=" + rss + "," + twitter + ",-1"));
			// The reply reports one queued feed, yet the check below expects rss to appear only
			// once in the popped list.
			assertEquals("queued 1", get("/manual/feeds?ids=" + rss));

			// Popping drains the queue, which is why the second pop at the end no longer contains
			// rss.
			List<Long> feedIds = ManualJobData.popFeedIds();
			assertTrue(feedIds.contains(rss));
			assertEquals(feedIds.indexOf(rss), feedIds.lastIndexOf(rss));
			List<Long> twitterIds = new ArrayList<Long>();
			// The twitter-type feed comes back from popTwitter as a FeedInfo, not from popFeedIds.
			for (FeedInfo feed : ManualJobData.popTwitter()) {
				twitterIds.add(feed.getFeedId());
			}
			assertTrue(twitterIds.contains(twitter));
			assertFalse(ManualJobData.popFeedIds().contains(rss));
		} finally {
			jdbc.update("delete from FEED_INFO where feed_id in (?, ?)", rss, twitter);
		}
	}

	@Test
	public void taskIdsArePoppedOnce() throws Exception {
		// The remainder modulo 10^12 keeps the id under 13 digits while still varying from run to
		// run.
		Long task = System.nanoTime() % 1000000000000L;
		jdbc.update("insert into TASK_INFO (task_id, resource_type) values (?, ?)", task, CommonConsts.OUTPUT_FLAG.PDF.key());
		try {
			assertEquals("queued 1", get("/manual/tasks/pdf?ids=" + task + ",-1"));
			// The queued id is handed out once, and the next call answers with an empty string.
			assertEquals(String.valueOf(task), get("/tasks/pdf"));
			assertEquals("", get("/tasks/pdf"));
		} finally {
			jdbc.update("delete from TASK_INFO where task_id = ?", task);
		}
	}
}
