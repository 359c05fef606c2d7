package com.hp.hpl.ccs.jobserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.hp.hpl.ccs.dao.IFeedItemDAO;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.DateHelper;

/**
 * How FtpUtil reads a feed URL and which files of the local FTP server it takes (services up):
 * the wildcard, the date window (server time or the date in the name) and the stored-item check.
 */
public class FtpUtilTest {

	private static final long DAY = 86400000L;
	private final long now = System.currentTimeMillis();
	private File dir;
	private FeedInfo feed = new FeedInfo();

	@Before
	public void setUp() {
		dir = new File("/tmp/jobserver/ftp", "ftputiltest-" + System.nanoTime());
		dir.mkdirs();
		feed.setFeedId(-1L);
	}

	@After
	public void tearDown() throws Exception {
		FileUtils.deleteDirectory(dir);
	}

	@Test
	public void parsesFeedUrl() {
		FtpUrlVO vo = FtpUtil.parseFtpUrl("ftp://user:pa:ss@ftp.example:2121/in/news?tsextraindi=t0p01c"
				+ "&tsftpfilter=*.jpg&tsftpdateformat=yyyyMMdd");
		assertEquals("ftp.example", vo.getHost());
		assertEquals(2121, vo.getPort());
		assertEquals("user", vo.getUsername());
		assertEquals("pa:ss", vo.getPassword());
		assertEquals("/in/news", vo.getRemoteDir());
		assertEquals("*.jpg", vo.getFileWildFilter());
		assertEquals("yyyyMMdd", vo.getFtpPreferDateFormat());

		vo = FtpUtil.parseFtpUrl("ftp://ftp.example");
		assertEquals("ftp.example", vo.getHost());
		assertEquals(0, vo.getPort());
		assertEquals("", vo.getUsername());
		assertEquals("/", vo.getRemoteDir());
		assertEquals("*.*", vo.getFileWildFilter());
		assertNull(vo.getFtpPreferDateFormat());
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsOtherSchemes() {
		FtpUtil.parseFtpUrl("http://ftp.example/in");
	}

	@Test
	public void takesFilesStampedInsideTheWindowOnce() throws Exception {
		put("in.jpg", now - 2 * DAY);
		put("known.jpg", now - 2 * DAY);
		put("in.txt", now - 2 * DAY);
		put("early.jpg", now - 5 * DAY);
		put("late.jpg", now);
		FeedItem known = new FeedItem();
		known.setFeedInfo(feed);
		known.setFeedItemUrl("/" + dir.getName() + "/known.jpg");
		final String knownHash = known.makeItemHash();

		// window: after the last check (4 days back), before the end (1 day back)
		List<FtpFeedItem> items = retrieve("?tsextraindi=t0p01c&tsftpfilter=*.jpg", now - 4 * DAY, now - DAY,
				hash -> hash.equals(knownHash));

		assertEquals(Collections.singletonList("in.jpg"), names(items));
		assertEquals((now - 2 * DAY) / 60000, items.get(0).getPublishDatetime().getTime() / 60000);
		assertTrue(items.get(0).getUrl().startsWith("http"));
	}

	@Test
	public void takesFilesDatedInTheirNameFromLastCheckToAWeekPastTheEnd() throws Exception {
		for (int d : new int[] { -5, -2, 5, 10 }) {
			put("p_" + DateHelper.toString(now + d * DAY, "yyyyMMdd") + ".jpg", now);
		}

		List<FtpFeedItem> items = retrieve("?tsextraindi=t0p01c&tsftpfilter=p_*.jpg&tsftpdateformat=yyyyMMdd",
				now - 3 * DAY, now - DAY, hash -> false);

		List<String> names = names(items);
		Collections.sort(names);
		assertEquals(2, names.size());
		assertEquals("p_" + DateHelper.toString(now - 2 * DAY, "yyyyMMdd") + ".jpg", names.get(0));
		assertEquals("p_" + DateHelper.toString(now + 5 * DAY, "yyyyMMdd") + ".jpg", names.get(1));
		for (FtpFeedItem item : items) {
			assertEquals(DateHelper.toTimestamp(item.getFileName().substring(2, 10), "yyyyMMdd"), item.getPublishDatetime());
		}
	}

	/** A file that is gone when it is fetched gives no item. */
	@Test
	public void skipsAFileThatCannotBeFetched() throws Exception {
		put("gone.jpg", now - 2 * DAY);
		// removed from the server after the listing, when its item is looked up
		List<FtpFeedItem> items = retrieve("?tsextraindi=t0p01c&tsftpfilter=*.jpg", now - 4 * DAY, now - DAY,
				hash -> !new File(dir, "gone.jpg").delete());
		assertEquals(Collections.emptyList(), names(items));
	}

	private void put(String name, long mtime) throws Exception {
		File f = new File(dir, name);
		FileUtils.writeStringToFile(f, name, "UTF-8");
		f.setLastModified(mtime);
	}

	private List<FtpFeedItem> retrieve(String params, long lastCheck, long end, IFeedItemDAO stored) {
		String url = "ftp://jobserver:jobserver@127.0.0.1:2121/" + dir.getName() + params;
		return FtpUtil.retrieveFeedItem(url, new Timestamp(now - 10 * DAY), new Timestamp(end), new Timestamp(lastCheck),
				null, 0, null, null, null, feed, stored);
	}

	private static List<String> names(List<FtpFeedItem> items) {
		List<String> names = new ArrayList<String>();
		for (FtpFeedItem item : items) {
			names.add(item.getFileName());
		}
		return names;
	}
}
