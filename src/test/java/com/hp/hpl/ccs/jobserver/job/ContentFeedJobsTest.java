package com.hp.hpl.ccs.jobserver.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.hp.hpl.ccs.CommonConsts.SOURCE_TYPE;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.util.FtpUtil;
import com.hp.hpl.ccs.jobserver.util.RBMAUtil;
import com.hp.hpl.ccs.service.IFeedService;

/**
 * The content-feed jobs as the context of JobServer wires them, on the sources of
 * src/test/resources/contentfeeds that the stand-in program serves (services up). A queued feed
 * gives its articles with their text and images once, moves the feed's watermark and, with
 * needUploadFtpFlag 1, puts each article's XML on the FTP server under the path the code builds.
 */
public class ContentFeedJobsTest {

	private static final String BASE = "http://127.0.0.1:8090/files/contentfeeds/";
	private static final File WWW = new File("/tmp/jobserver/www/contentfeeds");

	private static ClassPathXmlApplicationContext ctx;
	private static JdbcTemplate jdbc;

	private final List<Long> feedIds = new ArrayList<Long>();
	private final List<File> files = new ArrayList<File>();

	@BeforeClass
	public static void setUpClass() throws Exception {
		ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		jdbc = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));
		FileUtils.copyDirectory(new File(ContentFeedJobsTest.class.getResource("/contentfeeds").toURI()), WWW);
		for (String name : new String[] { "u1.jpg", "u2.jpg", "b1.jpg", "b-small.jpg", "scan1.tif", "f1.jpg", "f2.gif",
				"r1.gif", "r2.jpg", "c1.jpg", "n1.jpg", "t1.jpg" }) {
			image(new File(WWW, "img/" + name));
		}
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
			jdbc.update("delete from FEED_UPDATE_INFO where feed_id = ?", id);
			jdbc.update("delete from FEED_INFO where feed_id = ?", id);
		}
		for (File f : files) {
			FileUtils.deleteQuietly(f);
			f.getParentFile().delete();
		}
	}

	private static void image(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), FilenameUtils.getExtension(f.getName()), f);
	}

	private Long feed(SOURCE_TYPE type, String url, Long lastArticleUpdate) {
		jdbc.update("insert into FEED_INFO (source_type, source_url, need_review_flag, need_upload_ftp_flag, last_article_update_datetime)"
				+ " values (?, ?, 0, 1, ?)", type.v(), url, lastArticleUpdate);
		Long id = jdbc.queryForObject("select max(feed_id) from FEED_INFO where source_url = ?", Long.class, url);
		feedIds.add(id);
		return id;
	}

	private String column(String column, Long feedId) {
		return jdbc.queryForObject("select " + column + " from FEED_INFO where feed_id = ?", String.class, feedId);
	}

	/**
	 * Queues the feeds as /manual/feeds does and runs the job twice; the second run must add
	 * nothing. Gives per item of the feeds: name of its url, "+text" if it has text, its images.
	 */
	private List<String> run(String job, boolean uploads, Long... ids) {
		IFeedService feedService = (IFeedService) ctx.getBean("feedService");
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			ManualJobData.addMiscFeeds2Queue(feedService.findByIds(Arrays.asList(ids)));
			((IJob) ctx.getBean(job)).execute();
			List<String> now = new ArrayList<String>();
			for (Long id : ids) {
				for (Map<String, Object> row : jdbc.queryForList("select i.id, i.feed_item_url, i.char_count, f.source_type, f.source_url,"
						+ " (select count(*) from FEED_ITEM_IMAGE m where m.feed_item_id = i.id) images"
						+ " from FEED_ITEM i join FEED_INFO f on f.feed_id = i.feed_id where i.feed_id = ? order by i.id", id)) {
					now.add(FilenameUtils.getName((String) row.get("feed_item_url"))
							+ (((Number) row.get("char_count")).longValue() > 0 ? "+text:" : ":") + row.get("images"));
					File xml = new File("/tmp/jobserver/ftp/" + FtpUtil.generateFtpDir(((Number) row.get("source_type")).intValue(),
							(String) row.get("source_url")) + "/" + row.get("id") + ".xml");
					files.add(xml);
					assertEquals(xml.getPath(), uploads, xml.isFile());
				}
			}
			if (i == 1) {
				assertEquals("the second run adds nothing", items, now);
			}
			items = now;
		}
		return items;
	}

	/** A story file older than the feed's watermark is ignored; the watermark moves to the newest. */
	@Test
	public void apFeedJobImportsStoryFilesNewerThanTheWatermark() throws Exception {
		File dir = new File(WWW, "ap-" + System.nanoTime());
		files.add(dir);
		File story = new File(dir, "storm-entry.xml");
		FileUtils.copyFile(new File(WWW, "ap/storm-entry.xml"), story, false);
		image(new File(dir, "photo-12345.jpg"));
		File old = new File(dir, "old-entry.xml");
		FileUtils.copyFile(story, old);
		old.setLastModified(System.currentTimeMillis() - 7200000L);
		Long id = feed(SOURCE_TYPE.APFeed_ID, dir.getPath(), null);
		jdbc.update("update FEED_INFO set last_modified = ? where feed_id = ?", String.valueOf(System.currentTimeMillis() - 3600000L), id);

		assertEquals("[storm-entry.xml+text:1]", run("manualAPFeedJob", true, id).toString());
		assertEquals(String.valueOf(Math.max(story.lastModified(), dir.lastModified())), column("last_modified", id));
	}

	/** Only main-graphic images are taken. */
	@Test
	public void usaTodayFeedJobStoresEachNitfOfTheFeed() {
		Long id = feed(SOURCE_TYPE.USAToday_ID, BASE + "usatoday/feed.xml", null);
		assertEquals("[bridge.html+text:1, school.html+text:0]", run("manualUSATodayFeedJob", true, id).toString());
		assertNotNull(column("etag", id));
	}

	/** An article without a byline: each article keeps its own values and the whole feed is stored. */
	@Test
	public void usaTodayFeedJobTakesAnArticleWithoutByline() throws Exception {
		File feed = new File(WWW, "usatoday/nobyline.xml");
		files.add(feed);
		FileUtils.writeStringToFile(feed, FileUtils.readFileToString(new File(WWW, "usatoday/feed.xml"), "UTF-8")
				.replace("<byline><person>Jane Roe</person></byline>", ""), "UTF-8");
		Long id = feed(SOURCE_TYPE.USAToday_ID, BASE + "usatoday/nobyline.xml", null);
		assertEquals("[bridge.html+text:1, school.html+text:0]", run("manualUSATodayFeedJob", true, id).toString());
	}

	/** Items older than the feed's last article and "Small" photo sizes are left out. */
	@Test
	public void braftonFeedJobFollowsTheNewsLinks() {
		Long id = feed(SOURCE_TYPE.BRAFTON, BASE + "brafton/news.xml?tsextraindi=t0p01c&tsusername=jobserver&tspassword=jobserver",
				1388534400000L);
		assertEquals("[item1.xml+text:1]", run("manualBraftonFeedJob", true, id).toString());
		assertEquals("Business", jdbc.queryForObject("select feed_item_category_name from FEED_ITEM where feed_id = ?", String.class, id));
		assertEquals(String.valueOf(Timestamp.valueOf("2014-03-12 15:30:00").getTime()), column("last_article_update_datetime", id));
	}

	/** An item whose text has an HTML entity is left out alone; a photo size without a type is kept. */
	@Test
	public void braftonFeedJobSkipsOnlyTheItemThatFails() throws Exception {
		brafton("news.xml", "skip.xml", "item1.xml", "bad.xml", "item2.xml", "notype.xml");
		brafton("item1.xml", "bad.xml", "Trading&nbsp;was", "Trading&rsquo;s");
		brafton("item1.xml", "notype.xml", "photos1.xml", "notype-photos.xml");
		brafton("photos1.xml", "notype-photos.xml", "<type>Large</type>", "");
		Long id = feed(SOURCE_TYPE.BRAFTON, BASE + "brafton/skip.xml?tsextraindi=t0p01c&tsusername=jobserver&tspassword=jobserver",
				1388534400000L);
		assertEquals("[notype.xml+text:1]", run("manualBraftonFeedJob", true, id).toString());
	}

	/** Writes brafton/to: brafton/from with each pair of strings replaced. */
	private void brafton(String from, String to, String... replace) throws Exception {
		String content = FileUtils.readFileToString(new File(WWW, "brafton/" + from), "UTF-8");
		for (int i = 0; i < replace.length; i += 2) {
			content = content.replace(replace[i], replace[i + 1]);
		}
		File f = new File(WWW, "brafton/" + to);
		files.add(f);
		FileUtils.writeStringToFile(f, content, "UTF-8");
	}

	/** After the forum login, the files listed in the box of the url's topic. */
	@Test
	public void rbmaFeedJobLogsInAndTakesTheTopicsFiles() {
		String url = BASE + "rbma/forum.html#1028?tsextraindi=t0p01c&tsusername=jobserver&tspassword=";
		assertTrue(RBMAUtil.ConvertToPageSemantics(url + "wrong").isEmpty());
		Long id = feed(SOURCE_TYPE.RBMA, url + "jobserver", null);
		assertEquals("[notes1.txt+text:0, scan1.tif:1]", run("manualRBMAFeedJob", true, id).toString());
	}

	@Test
	public void feedsserviceFeedJobStoresEachFeatureItem() {
		Long id = feed(SOURCE_TYPE.FEEDSSERVICE_ID,
				BASE + "feedsservice/features.xml?tsextraindi=t0p01c&tsusername=jobserver&tspassword=jobserver", null);
		assertEquals("[f1.jpg+text:1, f2.gif+text:1]", run("manualFeedsserviceFeedJob", true, id).toString());
	}

	@Test
	public void rssFeedJobStoresItemsWithTheirImages() {
		Long id = feed(SOURCE_TYPE.RSS_ID, BASE + "rss/rss.xml", null);
		assertEquals("[park.html+text:2, library.html+text:0]", run("manualRSSFeedJob", true, id).toString());
	}

	/** Both articles go up in one FTP batch, each under its own path. */
	@Test
	public void rssWithFullContentJobStoresNewArticles() {
		Long id = feed(SOURCE_TYPE.FEED, BASE + "fullcontent/rss.xml?tsextraindi=t0p01c&tsisfullcontent=1", 1388534400000L);
		assertEquals("[river.html+text:1, bus.html+text:0]", run("manualRssWithFullContentJob", true, id).toString());
	}

	/** A feed whose upload flag is 0 is stored but not put on the FTP server. */
	@Test
	public void rssWithFullContentJobUploadsOnlyWhenTheFlagIsSet() {
		Long id = feed(SOURCE_TYPE.FEED, BASE + "fullcontent/rss.xml?tsextraindi=t0p01c&tsisfullcontent=1", 1388534400000L);
		jdbc.update("update FEED_INFO set need_upload_ftp_flag = 0 where feed_id = ?", id);
		assertEquals("[river.html+text:1, bus.html+text:0]", run("manualRssWithFullContentJob", false, id).toString());
	}

	/** The sources of customSourceMap in config.properties, one of each type; a page without an article is left out. */
	@Test
	public void customSourceJobExtractsTheLinkedPages() {
		Long top = feed(SOURCE_TYPE.FEED, BASE + "custom/topstories.xml", null);
		Long today = feed(SOURCE_TYPE.FEED, BASE + "custom/today.xml", null);
		assertEquals("[harbor.html+text:1, recipes.html+text:1]", run("manualCustomSourceJob", false, top, today).toString());
		assertNotNull(column("last_article_update_datetime", top));
	}
}
