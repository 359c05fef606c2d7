/*
 * Runs the job server in test mode against a local HTTP server that records every body posted to
 * it. A new item must be stored with the classpath sample ps.html as its data, and in memcached
 * under the hash of its URL. Storing an algorithm result must post exactly one finishedTasks
 * message naming the item. The notify URL and ConfigProperties.isTestMode are set before
 * JobTestSupport is built; finally resets both, closes the helper and stops the server last.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.CommonConsts.SOURCE_TYPE;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.HashUtil;
import com.hp.hpl.ccs.jobserver.job.JobResource;
import com.hp.hpl.ccs.jobserver.job.JobTestSupport;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.ccs.jobserver.vo.TaskCached;
import com.hp.hpl.ccs.model.FeedItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * isTestMode: new items get the classpath page ps.html, and each stored result is posted to
 * test.notify.webservice.url.
 */
public class TestModeTest {

	@Test
	public void testModeStoresTheSamplePageAndNotifies() throws Exception {
		final List<String> posted = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back when the notify URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/notify", new HttpHandler() {
			// Each body is URL-decoded and recorded; 200 with length -1 sends no body. An
			// exception is recorded as text, so it shows up in the failure message below.
			public void handle(HttpExchange ex) {
				try {
					posted.add(URLDecoder.decode(IOUtils.toString(ex.getRequestBody(), "UTF-8"), "UTF-8"));
					ex.sendResponseHeaders(200, -1);
				} catch (Exception e) {
					posted.add(e.toString());
				}
				ex.close();
			}
		});
		server.start();
		JobTestSupport.setting("test.notify.webservice.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/notify");
		// The flag is set before JobTestSupport is created, so the item saved next already gets
		// the sample page.
		ConfigProperties.isTestMode = true;
		JobTestSupport s = new JobTestSupport();
		try {
			String url = s.article("a.html", "Alpha", null);
			FeedItem item = s.item(s.feed(SOURCE_TYPE.FEED.v(), url + "#feed"), url, "N", null);
			byte[] sample = IOUtils.toByteArray(getClass().getClassLoader().getResourceAsStream("ps.html"));
			// The stored data is the sample, not the Alpha article the URL serves.
			assertArrayEquals(sample, s.reload(item).getFeedItemData());
			assertTrue(s.charCount(item) > 0);
			assertArrayEquals(sample, (byte[]) s.<MemcachedClient> bean("memcachedClient").get(HashUtil.hash(url)));

			String clientId = JobResource.getInstance().getClientId();
			String id = String.valueOf(item.getFeedItemId());
			// A TaskCached entry for the item is put in first, because the result update looks the
			// task up by this key; it is removed right after.
			s.cacheHelper.put(TaskCached.makeKey(clientId, id), new TaskCached(clientId, id, 0, "T", url, null, "/tmp"));
			AlgorithmTaskResponse task = new AlgorithmTaskResponse();
			task.setClientId(clientId);
			task.setResourceId(item.getFeedItemId());
			task.setUrl(url);
			// The page URL is turned back into its file path under WWW, so the result points at a
			// local file.
			task.setPageSemanticsFilePath(new File(s.page("a-ps.xml", new String(sample, "UTF-8")).replace(
					"http://127.0.0.1:8090/files/", JobTestSupport.WWW)).getPath());
			s.feedItemService.updateByAlgorithmTaskResponse(Collections.singletonList(task), new ArrayList<FeedItem>());
			s.cacheHelper.remove(TaskCached.makeKey(clientId, id));

			// Exactly one post is allowed, and it must start with the finishedTasks prefix and
			// contain the item id.
			assertTrue(posted.toString(), posted.size() == 1 && posted.get(0).startsWith("finishedTasks={tasks:[")
					&& posted.get(0).contains(id));
		} finally {
			ConfigProperties.isTestMode = false;
			JobTestSupport.setting("test.notify.webservice.url", "");
			s.close();
			server.stop(0);
		}
	}
}
