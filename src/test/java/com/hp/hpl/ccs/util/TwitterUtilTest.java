/*
 * Tests TwitterUtil.extractLinks and verifyTwitterID for a user whose timeline the test writes
 * before each test as a JSON file named after a per-instance id in TIMELINES, and deletes after
 * it. The four tweets sit one second before the window, at its start, inside it with two links and
 * a +02:00 offset, and one second past its end. The asserts therefore pin down the window edges,
 * the link order and the handling of time zones.
 */
package com.hp.hpl.ccs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.bean.TweetLink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tweet window of the Twitter feeds, against the stand-in program (services up), which
 * serves timelines from its folder.
 */
public class TwitterUtilTest {

	private static final File TIMELINES = new File("/tmp/jobserver/www/twitter");

	private final String id = "t" + System.nanoTime() % 1000000000L;

	private File timeline;

	@Before
	public void writeTimeline() throws IOException {
		TIMELINES.mkdirs();
		timeline = new File(TIMELINES, id + ".json");
		String json = "{\"user\":\"" + id + "\",\"tweets\":["
				+ "{\"created_at\":\"2024-05-01T09:59:59Z\",\"urls\":[\"http://a.test/before\"]},"
				+ "{\"created_at\":\"2024-05-01T10:00:00Z\",\"urls\":[\"http://a.test/start\"]},"
				+ "{\"created_at\":\"2024-05-02T12:00:00+02:00\",\"urls\":[\"http://a.test/in1\",\"http://a.test/in2\"]},"
				+ "{\"created_at\":\"2024-05-03T10:00:01Z\",\"urls\":[\"http://a.test/after\"]}]}";
		FileOutputStream os = new FileOutputStream(timeline);
		os.write(json.getBytes("UTF-8"));
		os.close();
	}

	@After
	public void removeTimeline() {
		timeline.delete();
	}

	@Test
	public void keepsTheLinksOfTweetsInTheWindow() {
		// from equals the second tweet's instant, so a tweet exactly at the start is kept, while
		// the one a second earlier is not.
		Date from = new Date(1714557600000L); // 2024-05-01T10:00:00Z
		Date to = new Date(1714730400000L); // 2024-05-03T10:00:00Z
		List<TweetLink> links = TwitterUtil.extractLinks(id, from, to);
		List<String> urls = new ArrayList<String>();
		for (TweetLink link : links) {
			urls.add(link.getUrl());
		}
		assertEquals("[http://a.test/start, http://a.test/in1, http://a.test/in2]", urls.toString());
		// links.get(1) is in1; its +02:00 time converts to exactly 86400000 ms, one day, after
		// from, and each link of a tweet carries that tweet's time.
		assertEquals(1714644000000L, links.get(1).getCreatedAt().getTime()); // 2024-05-02T10:00:00Z
	}

	@Test
	public void unknownUserIsNotValidAndHasNoLinks() {
		// verifyTwitterID follows the file: true while it exists and false once it is deleted,
		// after which extractLinks gives an empty list rather than an error; the later delete in
		// removeTimeline just returns false.
		assertTrue(TwitterUtil.verifyTwitterID(id));
		timeline.delete();
		assertFalse(TwitterUtil.verifyTwitterID(id));
		assertTrue(TwitterUtil.extractLinks(id, new Date(0), new Date()).isEmpty());
	}
}
