/*
 * Writes an HTML page into the directory served on port 8090, registers it as a CLIPPING_M feed,
 * then twice queues the feed and runs the clippingJob bean. It expects one FEED_ITEM per run, each
 * with process flag CS and an image_node URL. The finally block removes the rows, the directory
 * and the context.
 */
package com.hp.hpl.ccs.jobserver.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;

/**
 * ClippingJob as the context of JobServer wires it (services up): each queued clipping of a page
 * the stand-in program serves gives an item with the image of the selected region.
 */
public class ClippingJobTest {

	@Test
	public void everyQueuedClippingGivesAnItemWithAnImage() throws Exception {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));
		// nanoTime makes both the directory and the URL unique, so the lookup by source_url finds
		// only this row.
		File dir = new File("/tmp/jobserver/www/test-clip" + System.nanoTime());
		String url = "http://127.0.0.1:8090/files/" + dir.getName() + "/market.html";
		Long feedId = null;
		try {
			FileUtils.writeStringToFile(new File(dir, "market.html"),
					"<html><body><div id=\"ms-tab1\"><p>Index A 1234.5 +0.4%</p></div></body></html>", "UTF-8");
			jdbc.update("insert into FEED_INFO (source_type, source_url) values (?, ?)", CommonConsts.SOURCE_TYPE.CLIPPING_M.v(), url);
			feedId = jdbc.queryForObject("select feed_id from FEED_INFO where source_url = ?", Long.class, url);
			FeedInfo feed = ((IFeedService) ctx.getBean("feedService")).findById(feedId);
			ClippingJob job = (ClippingJob) ctx.getBean("clippingJob");
			// Two queue-and-run rounds on an unchanged page must give two items, so each run adds
			// one item.
			for (int i = 0; i < 2; i++) {
				ManualJobData.addMiscFeeds2Queue(Arrays.asList(feed));
				job.execute();
			}

			List<Map<String, Object>> items = jdbc.queryForList("select process_flag, image_node from FEED_ITEM where feed_id = ?", feedId);
			assertEquals(2, items.size());
			for (Map<String, Object> item : items) {
				assertEquals(CoreConsts.PROCESS_FLAG.CS.v(), item.get("process_flag"));
				assertTrue(String.valueOf(item.get("image_node")).startsWith("http"));
			}
		} finally {
			// If the insert failed, feedId is still null, and "feed_id = null" matches no rows, so
			// cleanup still goes on to delete the directory.
			jdbc.update("delete from FEED_ITEM where feed_id = ?", feedId);
			jdbc.update("delete from FEED_INFO where feed_id = ?", feedId);
			FileUtils.deleteDirectory(dir);
			ctx.close();
		}
	}
}
