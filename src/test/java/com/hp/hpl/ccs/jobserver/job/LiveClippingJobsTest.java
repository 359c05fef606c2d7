package com.hp.hpl.ccs.jobserver.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.service.ILiveClippingJobService;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;

/**
 * The live-clipping jobs as the context of JobServer wires them, on pages the stand-in program
 * serves (services up): a new or changed page gives a ClippingInfo and a FeedItem.
 */
public class LiveClippingJobsTest {

	private static ClassPathXmlApplicationContext ctx;
	private static JdbcTemplate jdbc;

	private final File dir = new File("/tmp/jobserver/www/test-lc" + System.nanoTime());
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
	public void tearDown() throws Exception {
		for (Long id : feedIds) {
			jdbc.update("delete from FEED_ITEM_IMAGE where feed_item_id in (select id from FEED_ITEM where feed_id = ?)", id);
			jdbc.update("delete from FEED_ITEM where feed_id = ?", id);
			jdbc.update("delete from CLIPPING_INFO where feed_id = ?", id);
			jdbc.update("delete from FEED_INFO where feed_id = ?", id);
		}
		FileUtils.deleteDirectory(dir);
	}

	private File page(String name, String text) throws Exception {
		File f = new File(dir, name);
		FileUtils.writeStringToFile(f, "<html><body><h1>Report</h1><p>" + text + "</p></body></html>", "UTF-8");
		return f;
	}

	private FeedInfo feed(int sourceType, Integer contentFlag, File page) {
		String url = "http://127.0.0.1:8090/files/" + dir.getName() + "/" + page.getName();
		jdbc.update("insert into FEED_INFO (source_type, source_url, content_flag) values (?, ?, ?)", sourceType, url, contentFlag);
		Long id = jdbc.queryForObject("select feed_id from FEED_INFO where source_url = ?", Long.class, url);
		feedIds.add(id);
		return ((IFeedService) ctx.getBean("feedService")).findById(id);
	}

	/** latest_flag of the feed's clippings, oldest first, then the count of its items */
	private String stored(FeedInfo feed) {
		return jdbc.queryForList("select latest_flag from CLIPPING_INFO where feed_id = ? order by clipping_id", Integer.class,
				feed.getFeedId()) + " "
				+ jdbc.queryForObject("select count(*) from FEED_ITEM where feed_id = ?", Integer.class, feed.getFeedId());
	}

	@Test
	public void liveClippingMonitorJobStoresTheClipping() throws Exception {
		FeedInfo feed = feed(CommonConsts.SOURCE_TYPE.LIVE_CLIPPING.v(), 1, page("a.html", "The level is 3.2 metres."));
		((LiveClippingMonitorJob) ctx.getBean("liveClippingMonitorJob")).execute();
		assertEquals("[1] 1", stored(feed));
	}

	@Test
	public void customLiveClippingJobStoresTheQueuedFeed() throws Exception {
		FeedInfo feed = feed(CommonConsts.SOURCE_TYPE.LIVE_CLIPPING.v(), 1, page("b.html", "Boats keep to the east."));
		ManualJobData.addMiscFeeds2Queue(Arrays.asList(feed));
		((CustomLiveClippingJob) ctx.getBean("customLiveClippingJob")).execute();
		assertEquals("[1] 1", stored(feed));
	}

	@Test
	public void webPageMonitorJobStoresTheClipping() throws Exception {
		FeedInfo feed = feed(CommonConsts.SOURCE_TYPE.WEB_PAGE.v(), null, page("c.html", "Open from nine to six."));
		((WebPageMonitorJob) ctx.getBean("webPageMonitorJob")).execute();
		assertEquals("[1] 1", stored(feed));
	}

	/** The MD5 of the clipping decides: the same content stores nothing, a change demotes the last. */
	@Test
	public void onlyAChangedClippingIsStored() throws Exception {
		File page = page("d.html", "First text.");
		FeedInfo feed = feed(CommonConsts.SOURCE_TYPE.LIVE_CLIPPING.v(), 1, page);
		ILiveClippingJobService service = (ILiveClippingJobService) ctx.getBean("liveClippingJobService");
		assertTrue(service.sendOneJob(feed));
		assertFalse(service.sendOneJob(feed));
		assertEquals("[1] 1", stored(feed));
		page("d.html", "Second text.");
		assertTrue(service.sendOneJob(feed));
		assertEquals("[-1, 1] 2", stored(feed));
	}
}
