package com.hp.hpl.ccs.jobserver.job.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.ccs.model.FeedItem;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * When MultiplePageTask asks for a next page and when it ends a resource. Without the context
 * the pages are not joined, and a finished resource points at its first page.
 */
public class MultiplePageTaskTest {

	private final MultiplePageTask mpt = MultiplePageTask.getInstance();
	private final long id = System.nanoTime();

	@Before
	public void drain() {
		mpt.getNClearWebkitTasks();
		mpt.getNClearFinishedTasks();
		mpt.getNClearFinishedTaskMap();
		CleanJobData.popItems();
	}

	private AlgorithmTaskResponse page(long resourceId, int pageNo, String path) {
		AlgorithmTaskResponse t = new AlgorithmTaskResponse();
		t.setResourceId(resourceId);
		t.setPageNo(pageNo);
		t.setUrl("http://127.0.0.1/" + resourceId);
		t.setPageSemanticsFilePath(path);
		return t;
	}

	@Test
	public void successfulPageAsksForTheNextOne() {
		mpt.updateTaskStatus(Arrays.asList(page(id, 1, "/p1.xml"), page(id + 1, 2, "/q2.xml")));
		List<FeedItem> next = mpt.getNClearWebkitTasks();
		assertEquals(2, next.size());
		assertEquals(Integer.valueOf(2), next.get(0).getPageNo());
		assertEquals(Integer.valueOf(3), next.get(1).getPageNo());
		assertNull(mpt.getNClearFinishedTasks());
	}

	@Test
	public void resourceEndsOnLastPageFailureOrPageTen() {
		// id: page 1, then page 2 is the last (-2); id+1: page 1, then page 2 fails;
		// id+2: page 1, then page 10
		mpt.updateTaskStatus(Arrays.asList(page(id, 1, "/a1.xml"), page(id + 1, 1, "/b1.xml"), page(id + 2, 1, "/c1.xml")));
		mpt.getNClearWebkitTasks();
		mpt.updateTaskStatus(Arrays.asList(page(id, -2, "/a2.xml"), page(id + 1, 2, "E"), page(id + 2, 10, "/c10.xml")));

		assertNull(mpt.getNClearWebkitTasks());
		List<AlgorithmTaskResponse> finished = mpt.getNClearFinishedTasks();
		assertEquals(3, finished.size());
		assertEquals(-2, finished.get(0).getPageNo());
		assertEquals("/a1.xml", finished.get(0).getPageSemanticsFilePath());
		assertEquals("/b1.xml", finished.get(1).getPageSemanticsFilePath());
		assertEquals("/c1.xml", finished.get(2).getPageSemanticsFilePath());

		Map<Long, List<AlgorithmTaskResponse>> pages = mpt.getNClearFinishedTaskMap();
		assertEquals(2, pages.get(id).size());
		assertEquals(1, pages.get(id + 1).size());
		assertEquals(1, pages.get(id + 2).size());
		// the failed page and the pages of the ended resources go to CleanJob
		assertEquals(6, CleanJobData.popItems().size());
	}
}
