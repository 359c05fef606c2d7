package com.hp.hpl.ccs.jobserver.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.service.IFeedService;
import com.hp.hpl.helper.misc.DateHelper;

/**
 * The FTP drop jobs as JobServer wires them, against the local FTP server (services up): each
 * stores the articles and images of the files inside the feed's window once, and leaves files
 * outside the window or the wildcard alone.
 */
public class FtpDropJobsTest {

	private static final long DAY = 86400000L;
	private static ClassPathXmlApplicationContext ctx;
	private static JdbcTemplate jdbc;

	private final long now = System.currentTimeMillis();
	private File dir;
	private Long feedId;

	@BeforeClass
	public static void setUpClass() {
		ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		jdbc = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));
	}

	@AfterClass
	public static void tearDownClass() {
		ctx.close();
	}

	@Before
	public void setUp() {
		dir = new File("/tmp/jobserver/ftp", "ftpdropjobstest-" + System.nanoTime());
		dir.mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		FileUtils.deleteDirectory(dir);
		if (feedId != null) {
			jdbc.update("delete from FEED_ITEM_IMAGE where feed_item_id in (select id from FEED_ITEM where feed_id = ?)", feedId);
			jdbc.update("delete from FEED_ITEM where feed_id = ?", feedId);
			jdbc.update("delete from FEED_UPDATE_INFO where feed_id = ?", feedId);
			jdbc.update("delete from FEED_INFO where feed_id = ?", feedId);
		}
	}

	@Test
	public void ftpFeedJobStoresEachImageOnce() throws Exception {
		image("a_img.jpg", 40, now - 2 * DAY);
		image("big_img.jpg", 3200, now - 2 * DAY);
		image("late_img.jpg", 40, now);
		text("notes.txt", "notes", now - 2 * DAY);
		queue(CommonConsts.SOURCE_TYPE.FTP, "?tsextraindi=t0p01c&tsftpfilter=*_img.*");

		run("manualFtpFeedJob");

		List<Map<String, Object>> items = items();
		assertEquals(Arrays.asList(path("a_img.jpg"), path("big_img.jpg")), column(items, "feed_item_url"));
		assertEquals(Arrays.asList(40, 3000), column(images(), "image_width"));
	}

	@Test
	public void ftpFullFeedJobStoresEachNewsItemOnce() throws Exception {
		text("story.xml", newsMl("Harbour bridge reopens"), now - 2 * DAY);
		text("late.xml", newsMl("Late story"), now);
		text("story.txt", newsMl("Not xml"), now - 2 * DAY);
		// one NewsItem with two stories: each keeps the NewsItem's identifier and its own URL
		text("two.xml", newsMl("First story").replace("</NewsComponent></NewsComponent></NewsItem>", "</NewsComponent>"
				+ "<NewsComponent><NewsLines><HeadLine>Second story</HeadLine></NewsLines><ContentItem><DataContent>"
				+ "<![CDATA[<body><p>The second story.</p></body>]]></DataContent></ContentItem></NewsComponent></NewsComponent></NewsItem>"),
				now - 2 * DAY);
		queue(CommonConsts.SOURCE_TYPE.FTPFEED, "");

		run("manualFtpFullFeedJob");

		List<Map<String, Object>> items = items();
		assertEquals(Arrays.asList("story.xml_1001", "two.xml_1001", "two.xml_1001_1"), column(items, "feed_item_url"));
		assertEquals("Harbour bridge reopens", items.get(0).get("feed_item_headline"));
		assertTrue(((String) items.get(0).get("text_node")).contains("three weeks of repair work"));
	}

	@Test
	public void abcFeedJobStoresStoryAndPhotoOnce() throws Exception {
		image("photo_700x394.jpg", 70, now - 2 * DAY);
		text("abc.xml", abcNewsMl("City library extends opening hours"), now - 2 * DAY);
		text("old.xml", abcNewsMl("Old story"), now - 20 * DAY);
		text("late.xml", abcNewsMl("Late story"), now);
		queue(CommonConsts.SOURCE_TYPE.ABC_CONTENT, "");

		run("manualAbcFeedJob");

		List<Map<String, Object>> items = items();
		assertEquals(Arrays.asList(path("abc.xml")), column(items, "feed_item_url"));
		assertEquals("City library extends opening hours", items.get(0).get("feed_item_headline"));
		assertEquals(Arrays.asList("The library reading room"), column(images(), "image_caption"));
	}

	/** A feed of this test over its folder, window 10 days back to 1 day back, queued as JobServer does. */
	private void queue(CommonConsts.SOURCE_TYPE type, String params) {
		String url = "ftp://jobserver:jobserver@127.0.0.1:2121/" + dir.getName() + params;
		jdbc.update("insert into FEED_INFO (source_type, source_url, need_review_flag, need_upload_ftp_flag, content_flag,"
				+ " start_datetime, end_datetime) values (?, ?, 0, 0, 1, ?, ?)", type.v(), url, now - 10 * DAY, now - DAY);
		feedId = jdbc.queryForObject("select feed_id from FEED_INFO where source_url = ?", Long.class, url);
	}

	/** Runs the job twice, queueing the feed before each run; the second run must store nothing new. */
	private void run(String job) {
		for (int i = 0; i < 2; i++) {
			ManualJobData.addMiscFeeds2Queue(((IFeedService) ctx.getBean("feedService")).findByIds(Arrays.asList(feedId)));
			((IJob) ctx.getBean(job)).execute();
		}
	}

	private List<Map<String, Object>> items() {
		return jdbc.queryForList("select * from FEED_ITEM where feed_id = ? order by feed_item_url", feedId);
	}

	private List<Map<String, Object>> images() {
		return jdbc.queryForList("select i.* from FEED_ITEM_IMAGE i join FEED_ITEM f on f.id = i.feed_item_id"
				+ " where f.feed_id = ? order by i.image_width", feedId);
	}

	private static List<Object> column(List<Map<String, Object>> rows, String name) {
		List<Object> values = new ArrayList<Object>();
		for (Map<String, Object> row : rows) {
			values.add(row.get(name));
		}
		return values;
	}

	private String path(String name) {
		return "/" + dir.getName() + "/" + name;
	}

	private void image(String name, int width, long mtime) throws Exception {
		File f = new File(dir, name);
		ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "jpg", f);
		f.setLastModified(mtime);
	}

	private void text(String name, String content, long mtime) throws Exception {
		File f = new File(dir, name);
		FileUtils.writeStringToFile(f, content, "UTF-8");
		f.setLastModified(mtime);
	}

	private String envelope() {
		return "<NewsEnvelope><DateAndTime>" + DateHelper.toString(now - 3 * DAY, "yyyyMMdd'T'HHmmss") + "+0000"
				+ "</DateAndTime></NewsEnvelope>";
	}

	/** NewsML as FtpFullFeedUtil reads it: the story in a NewsComponent, its body as CDATA. */
	private String newsMl(String headline) {
		return "<NewsML>" + envelope() + "<NewsItem><Identification><NewsIdentifier><NewsItemId>1001</NewsItemId>"
				+ "</NewsIdentifier></Identification><NewsComponent><NewsComponent><NewsLines><HeadLine>" + headline
				+ "</HeadLine><ByLine>By A. Writer</ByLine></NewsLines><ContentItem><DataContent><![CDATA[<body>"
				+ "<p>The harbour bridge reopened on Tuesday after three weeks of repair work.</p></body>]]>"
				+ "</DataContent></ContentItem></NewsComponent></NewsComponent></NewsItem></NewsML>";
	}

	/** NewsML as AbcContentFeedUtil reads it: a text component and a photos component naming the image. */
	private String abcNewsMl(String headline) {
		return "<NewsML>" + envelope() + "<NewsItem><NewsComponent><NewsComponent Duid=\"text\"><NewsLines><HeadLine>"
				+ headline + "</HeadLine></NewsLines><ContentItem><DataContent><p>The city library will stay open"
				+ " until nine in the evening from next month.</p></DataContent></ContentItem></NewsComponent>"
				+ "<NewsComponent Duid=\"photos\"><NewsComponent><NewsLines><NewsLine><NewsLineText>The library reading"
				+ " room</NewsLineText></NewsLine><CreditLine>Photo: C. Camera</CreditLine></NewsLines>"
				+ "<ContentItem Href=\"photo_700x394.jpg\"/></NewsComponent></NewsComponent></NewsComponent></NewsItem>"
				+ "</NewsML>";
	}
}
