package com.hp.hpl.ccs.jobserver.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.ccs.CommonConsts.SOURCE_TYPE;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.jobserver.WebkitServiceConsts;
import com.hp.hpl.ccs.jobserver.job.data.MultiplePageTask;
import com.hp.hpl.ccs.jobserver.job.data.WebkitJobData;
import com.hp.hpl.ccs.jobserver.job.data.WebkitSmartPrintAlgorithmJobData;
import com.hp.hpl.ccs.jobserver.service.IAlgorithmService;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.jobserver.util.OptionUtil;
import com.hp.hpl.ccs.jobserver.util.aws.S3Util;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.webkit.client.OrderService;
import com.hp.hpl.ccs.webkit.client.impl.ClientConfiguration;
import com.hp.hpl.ccs.webkit.client.impl.OrderServiceImpl;
import com.hp.hpl.ccs.webkit.client.request.Option;
import com.hp.hpl.ccs.webkit.client.request.SendTaskRequest;
import com.hp.hpl.ccs.webkit.client.response.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * From rendered pages to stored articles, each job run as JobServer wires it against the
 * stand-in renderer and algorithm server.
 */
public class ResultJobsTest {

	/**
	 * Source of the beans, the jdbc template and the page, feed and item factories every test
	 * uses; replaced in setUp and closed in tearDown.
	 */
	private JobTestSupport s;
	private FeedInfo feed;
	private IWebkitJobService webkitJobService;
	private WebkitForwardJob forward;

	@Before
	public void setUp() throws Exception {
		s = new JobTestSupport();
		// The feed only owns the test items; its source is an empty page named feed.rss, and no
		// test here reads it as a feed.
		feed = s.feed(SOURCE_TYPE.FEED.v(), s.page("feed.rss", ""));
		webkitJobService = s.bean("webkitJobService");
		// The forward job is passed to every s.until call in this class, so each wait includes it.
		forward = s.bean("webkitForwardJob");
	}

	@After
	public void tearDown() throws Exception {
		// Closing here runs even when a test fails, so leftovers of one test do not reach the
		// next.
		s.close();
	}

	/**
	 * The client uses JobResource's client id, the same id used for the TaskCached keys, so its
	 * task queries match the ones the job server makes.
	 */
	private OrderService renderer() {
		ClientConfiguration config = new ClientConfiguration();
		config.setClientId(JobResource.getInstance().getClientId());
		OrderService client = new OrderServiceImpl(config);
		client.setServiceUrl("http://127.0.0.1:8090/webkit/");
		return client;
	}

	/**
	 * A condition for s.until that reloads the item on every call, so it sees flags the jobs
	 * write. It is true once the flag equals any of the given ones; for example flag(bad, "HE",
	 * "SS") is satisfied by either.
	 */
	private Callable<Boolean> flag(final FeedItem item, final String... flags) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Arrays.asList(flags).contains(s.reload(item).getProcessFlag());
			}
		};
	}

	/**
	 * "T" is passed as the second argument for every item here; the assertion fails unless
	 * sendJobs reports exactly one job for the single item.
	 */
	private void send(FeedItem item, int algorithmType) throws Exception {
		assertEquals(1, webkitJobService.sendJobs(Collections.singletonList(item), "T", algorithmType));
	}

	/** No rendered JSON of the item is left. */
	private void assertJsonGone(FeedItem item) {
		// listFiles gives null when the json folder does not exist, which is treated as no files.
		// Names are matched on the id plus a dash, so for item 12 a file "12-x" fails the check
		// but "123-x" does not.
		File[] left = new File(JobTestSupport.WWW + "json").listFiles();
		for (File day : left != null ? left : new File[0]) {
			for (String name : day.list()) {
				assertFalse(name, name.startsWith(item.getFeedItemId() + "-"));
			}
		}
	}

	@Test
	public void resultCheckerJobStoresArticlesAndQueuesFailures() throws Exception {
		// The null third argument of s.article means the page has no second page; the two-page
		// test passes a URL there instead.
		FeedItem good = s.item(feed, s.article("a.html", "Harbour", null), "N", null);
		// A page with only a heading and no body text, so the algorithm finds no article in it.
		FeedItem bad = s.item(feed, s.page("b.html", "<html><body><h1>Only a title</h1></body></html>"), "N", null);
		send(good, CoreConsts.ALGORITHM_TYPE.ARTICLECLIPPER.v());
		send(bad, CoreConsts.ALGORITHM_TYPE.ARTICLECLIPPER.v());

		// The result checker runs next to the forward job until the good item reaches AS; the bad
		// item is checked only afterwards.
		s.until(flag(good, "AS"), forward, s.<IJob> bean("resultCheckerJob"));
		FeedItem done = s.reload(good);
		assertEquals("Harbour", done.getFeedItemHeadline());
		assertTrue(done.getTextNode().contains("new bus line"));
		assertTrue(new String(done.getFeedItemData(), "UTF-8").contains("<p>Buses will run"));
		// The stored text must exceed 100 characters, which a page holding only its headline would
		// not.
		assertTrue(s.charCount(done) > 100);
		// Exactly one image row is expected for the article's single picture.
		assertEquals(Integer.valueOf(1), s.jdbc.queryForObject(
				"select count(*) from FEED_ITEM_IMAGE where feed_item_id = ?", Integer.class, done.getFeedItemId()));
		// the first picture is put into the cloud
		assertTrue(done.getImageNode(), done.getImageNode().startsWith(S3Util.getAwsRootUrl()));
		// The stored HTML must also be in memcached, keyed by the item hash, with the same bytes
		// as the database copy.
		MemcachedClient memcached = s.bean("memcachedClient");
		assertArrayEquals(done.getFeedItemData(), (byte[]) memcached.get(done.makeItemHash()));
		// Once the result is stored, the rendered JSON of the item must be gone from disk.
		assertJsonGone(good);

		// a page the algorithm finds no article in keeps its flag and goes to smart print
		s.until(flag(bad, "E"), s.<IJob> bean("resultCheckerJob"));
		// Other items may also be queued, so |= keeps the flag true once any queued item has the
		// bad item's id.
		boolean queued = false;
		for (FeedItem item : WebkitSmartPrintAlgorithmJobData.getJobs()) {
			queued |= item.getFeedItemId().equals(bad.getFeedItemId());
		}
		assertTrue(queued);
	}

	@Test
	public void duplicatedFeedItemsJobCopiesToItemsOfTheSameUrl() throws Exception {
		// Both items below use this URL, so the job can find the unprocessed one by URL.
		String url = s.article("c.html", "Copy", null);
		// Starts at AS and gets explicit HTML, which the job should copy to the other item.
		FeedItem processed = s.item(feed, url, "AS", null);
		processed.setFeedItemData(("<html><body><div class=\"backbone\"><h1>Copy</h1>"
				+ "<p>Text of the processed item.</p></div></body></html>").getBytes("UTF-8"));
		s.feedItemService.update(processed);
		// A separate feed whose source URL has "#other" appended, so it is a new feed row while
		// its item keeps the same article URL and no flag.
		FeedItem other = s.item(s.feed(SOURCE_TYPE.FEED.v(), url + "#other"), url, null, null);

		// The processed item is put on the changed-items queue by hand, and the job is then run
		// once directly instead of through s.until.
		WebkitJobData.addChangedItems(Collections.singletonList(processed));
		((DuplicatedFeedItemsJob) s.bean("duplicatedFeedItemsJob")).execute();

		FeedItem copied = s.reload(other);
		// D marks the copied item, and its data must be byte-for-byte the processed item's.
		assertEquals("D", copied.getProcessFlag());
		assertArrayEquals(processed.getFeedItemData(), copied.getFeedItemData());
		assertTrue(s.charCount(copied) > 0);
	}

	@Test
	public void smartPrintStoresThePageOrEndsWithHE() throws Exception {
		// Both items start at E, the flag the first test shows for a page with no article.
		FeedItem good = s.item(feed, s.article("d.html", "Printed", null), "E", null);
		FeedItem bad = s.item(feed, s.page("e.html", "<html><body><h1>Only a title</h1></body></html>"), "E", null);
		// The smart print job reads this queue, so both items are added before it runs once.
		WebkitSmartPrintAlgorithmJobData.addJobs(Arrays.asList(good, bad));
		((WebkitSmartPrintAlgorithmJob) s.bean("webkitSmartPrintAlgorithmJob")).execute();
		// The options kept in the cached task record show the request went out as smart print with
		// savehtml set to yes.
		Option option = OptionUtil.JsonStr2OptionObj(s.cached(good).getOptions());
		assertEquals(WebkitServiceConsts.SERVICE_TYPE.SMART_PRINT_ALGORITHM.v(), option.getServetype());
		assertEquals(WebkitServiceConsts.SERVICE_OPTION.YES.value(), option.getSavehtml());

		// Waiting for HE or SS lets the loop end whichever flag the bad item gets, so the HE
		// assertion below fails with a message instead of the wait never ending.
		s.until(flag(bad, "HE", "SS"), forward);
		s.until(flag(good, "SS"), forward);
		assertEquals("HE", s.reload(bad).getProcessFlag());
		FeedItem done = s.reload(good);
		assertTrue(done.getTextNode().contains("new bus line"));
		// The stored smart print result carries page number 1.
		assertEquals(Integer.valueOf(1), done.getPageNo());
	}

	@Test
	public void twoPagesAreJoinedThroughAlgorithmMResponseJobAndWebkitMJob() throws Exception {
		String second = s.article("f2.html", "Second half", null);
		// The article links to the second page; unlike the single-page items, this one passes 1
		// instead of null as the last argument.
		FeedItem item = s.item(feed, s.article("f.html", "First half", second), "N", 1);
		send(item, CoreConsts.ALGORITHM_TYPE.ARTICLECLIPPER.v());

		// The multi-page jobs and the clean job run with the forward job until the item reaches
		// AS.
		s.until(flag(item, "AS"), forward, s.<IJob> bean("algorithmMResponseJob"), s.<IJob> bean("webkitMJob"),
				s.<IJob> bean("cleanJob"));
		FeedItem done = s.reload(item);
		// -2 is the page number a resource's last page carries, as MultiplePageTaskTest also
		// shows, so the item ends as a finished multi-page result.
		assertEquals(Integer.valueOf(-2), done.getPageNo());
		String text = new String(done.getFeedItemData(), "UTF-8");
		// Text from both pages must be in the stored data, and the headline comes from the first
		// page.
		assertTrue(text.contains("council of First half") && text.contains("council of Second half"));
		assertEquals("First half", done.getFeedItemHeadline());
		((CleanJob) s.bean("cleanJob")).execute();
		assertJsonGone(item);
		// the job took the finished pages to remove their files
		assertNull(MultiplePageTask.getInstance().getNClearFinishedTaskMap());
	}

	@Test
	public void oldRestPathRendersAndForwards() throws Exception {
		final FeedItem item = s.item(feed, s.article("h.html", "Old path", null), "N", null);
		final List<AlgorithmTaskResponse> results = new ArrayList<AlgorithmTaskResponse>();
		final IAlgorithmService algorithmService = s.bean("algorithmService");
		// setting returns the previous value, which finally restores so that later tests use the
		// webkit service again.
		String old = JobTestSupport.setting("useWebkitService", "false");
		try {
			send(item, CoreConsts.ALGORITHM_TYPE.ARTICLECLIPPER.v());
			s.until(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// Finished tasks are polled under the job server's client id. A null answer
					// iterates the results list, which is still empty until a match is found, so
					// it adds nothing.
					List<AlgorithmTaskResponse> got = algorithmService.queryForFinishedTasks(JobResource.getInstance().getClientId());
					for (AlgorithmTaskResponse r : got != null ? got : results) {
						if (r.getResourceId() == item.getFeedItemId()) {
							results.add(r);
						}
					}
					// True as soon as one finished task belongs to the item, which ends the wait.
					return !results.isEmpty();
				}
			}, forward);
		} finally {
			JobTestSupport.setting("useWebkitService", old);
		}
		// The old path must carry the page headline as the task title.
		assertEquals("Old path", results.get(0).getTitle());
		// The files the old path leaves behind are deleted so they do not build up between runs.
		new File(results.get(0).getJsonFilePath()).delete();
		new File(results.get(0).getPageSemanticsFilePath()).delete();
	}

	@Test
	public void blankRenderResultMarksJsonError() throws Exception {
		// No file named gone.html is written to the test folder, so rendering yields a blank
		// result.
		FeedItem item = s.item(feed, "http://127.0.0.1:8090/files/" + s.dir + "/gone.html", "N", null);
		send(item, CoreConsts.ALGORITHM_TYPE.ARTICLECLIPPER.v());
		// JE is the flag the forward job sets for a blank render result.
		s.until(flag(item, "JE"), forward);
		// deleted by the job: once the lease of 10 s is over, the renderer does not list it again
		Thread.sleep(11000);
		// After the lease runs out the renderer would list the task again if it still existed, so
		// none of the finished tasks may carry the item's id as resource id.
		for (Task task : renderer().queryFinishedTasks(1000, 0).getResults()) {
			assertFalse("the blank result was left at the renderer", String.valueOf(item.getFeedItemId()).equals(task.getResourceId()));
		}
	}

	@Test
	public void taskNotInCacheIsDeleted() throws Exception {
		final OrderService client = renderer();
		SendTaskRequest request = new SendTaskRequest();
		// A negative nanoTime resource id matches no feed item and has no TaskCached entry, so the
		// forward job finds no cached task for it.
		request.setResourceId(String.valueOf(-System.nanoTime()));
		request.setUrl(s.article("g.html", "Nobody", null));
		request.setOption(new Option());
		// The task goes to the renderer directly, not through sendJobs, so nothing in the job
		// server knows of it.
		final String id = client.sendTask(request);

		// The wait ends once the renderer no longer lists the task among its finished ones.
		s.until(new Callable<Boolean>() {
			public Boolean call() {
				for (Task task : client.queryFinishedTasks(1000, 0).getResults()) {
					if (task.getId().equals(id)) {
						return false;
					}
				}
				return true;
			}
		}, forward);
		// the renderer hides a leased task from the list; deleting it again tells whether the job did
		try {
			// A task already deleted makes the client throw IllegalStateException with "answered
			// 404"; reaching fail means the task was still there.
			client.deleteFinishedTasks(id);
			fail("the task not in cache was left at the renderer");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("answered 404"));
		}
	}
}
