/*
 * Runs AbstractWebkitJob with an anonymous subclass that supplies 7 feeds, records the size of
 * each batch it receives and throws on the second batch. The expected sizes show both the
 * splitting by monitorJobBatchSize and that processing continues after a failed batch.
 */
package com.hp.hpl.ccs.jobserver.job;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The template of the feed jobs splits the feeds into batches of monitorJobBatchSize; a batch
 * that fails does not stop the next ones.
 */
public class AbstractWebkitJobTest {

	@Test
	public void feedsAreHandledInBatchesOfTheConfiguredSize() throws Exception {
		final List<Integer> batches = new ArrayList<Integer>();
		AbstractWebkitJob job = new AbstractWebkitJob() {
			public List<FeedInfo> getFeedInfosNeedCheck() {
				List<FeedInfo> feeds = new ArrayList<FeedInfo>();
				for (int i = 0; i < 7; i++) {
					feeds.add(new FeedInfo());
				}
				return feeds;
			}

			public void getFeedItemsNeedProcess(List<FeedInfo> feeds, List<FeedItem> items) throws ServiceException {
				batches.add(feeds.size());
				// Only the second batch fails, so a recorded third entry proves that the failure
				// did not stop the loop.
				if (batches.size() == 2) {
					throw new ServiceException("batch 2 fails");
				}
			}

			public String getJobName() {
				return "TestJob";
			}

			public boolean continueProcessing() {
				return true;
			}

			public void setExclusiveFlag() {
			}

			public void clearExclusiveFlag() {
			}

			public String getBatchNo() {
				return "T";
			}
		};
		// setting returns the previous value, which the finally block restores so other tests are
		// unaffected.
		String old = JobTestSupport.setting("monitorJobBatchSize", "3");
		try {
			job.execute();
		} finally {
			JobTestSupport.setting("monitorJobBatchSize", old);
		}
		// 7 feeds in batches of 3 give 3, 3 and 1.
		assertEquals(Arrays.asList(3, 3, 1), batches);
	}
}
