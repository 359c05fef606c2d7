/*
 * Tests HttpClientUtil.getNewWebPageChangeInfo against an in-process HttpServer that is started
 * fresh before each test on a free port and stopped after it. The /page handler always sends
 * Last-Modified, sends ETag only while sendEtag is set, and answers 304 when the request's
 * validator matches; /broken always answers 500. Each test passes the validators from one check
 * into the next, changes the server's fields to make the page change, and reads isWebPageChanged
 * and the validators that come back.
 */
package com.hp.hpl.ccs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The change check the feed monitors rest on, against a local server that answers conditional
 * GETs like a web server: 304 when a validator matches, else 200 with the page's validators.
 */
public class HttpClientUtilTest {

	private HttpServer server;

	/**
	 * Written by the test thread and read by the handler, which runs on the server's own thread;
	 * volatile makes a change such as the new etag in the first test visible to the next request.
	 */
	private volatile String etag = "\"v1\"";
	private volatile String lastModified = "Mon, 07 Apr 2014 10:00:00 GMT";
	private volatile boolean sendEtag = true;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which check reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
				String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
				if (sendEtag) {
					exchange.getResponseHeaders().set("ETag", etag);
				}
				exchange.getResponseHeaders().set("Last-Modified", lastModified);
				// When If-None-Match is sent it decides alone and If-Modified-Since is ignored;
				// with sendEtag off, any If-None-Match counts as changed. Example: If-None-Match
				// "v1" after etag became "v2" gives 200.
				boolean unchanged = (ifNoneMatch != null) ? (sendEtag && ifNoneMatch.equals(etag))
						: lastModified.equals(ifModifiedSince);
				if (unchanged) {
					// A length of -1 sends the status with no body.
					exchange.sendResponseHeaders(304, -1);
				} else {
					byte[] body = "<html>page</html>".getBytes("UTF-8");
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				// The exchange must be closed for the response to finish.
				exchange.close();
			}
		});
		server.createContext("/broken", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stops at once with no delay, so the next test starts its own server on a new port.
		server.stop(0);
	}

	private WebPageChangeInfo check(String path, String etag, String lastModified) {
		WebPageChangeInfo info = new WebPageChangeInfo();
		info.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
		info.setEtag(etag);
		// The stored validators are copied into a new info object; a null for either means none is
		// stored.
		info.setLastModifed(lastModified);
		return HttpClientUtil.getNewWebPageChangeInfo(info);
	}

	@Test
	public void etagDecidesUntilThePageChanges() {
		// With no stored validators the server answers 200, so the result counts as changed and
		// carries both validators.
		WebPageChangeInfo first = check("/page", null, null);
		assertTrue(first.isWebPageChanged());
		assertEquals("\"v1\"", first.getEtag());
		assertEquals(lastModified, first.getLastModifed());

		WebPageChangeInfo second = check("/page", first.getEtag(), first.getLastModifed());
		assertFalse(second.isWebPageChanged());
		assertEquals("\"v1\"", second.getEtag());

		// Changing both values makes the stored "v1" fail If-None-Match, so the third check gets
		// 200 and the new validators.
		etag = "\"v2\"";
		lastModified = "Tue, 08 Apr 2014 10:00:00 GMT";
		WebPageChangeInfo third = check("/page", second.getEtag(), second.getLastModifed());
		assertTrue(third.isWebPageChanged());
		assertEquals("\"v2\"", third.getEtag());
		assertEquals("Tue, 08 Apr 2014 10:00:00 GMT", third.getLastModifed());
	}

	@Test
	public void lastModifiedAloneAnswersForAPageWithoutEtag() {
		sendEtag = false;
		WebPageChangeInfo first = check("/page", null, null);
		assertTrue(first.isWebPageChanged());
		assertEquals(null, first.getEtag());

		// No ETag was ever sent, so the 304 here can only come from If-Modified-Since matching.
		assertFalse(check("/page", first.getEtag(), first.getLastModifed()).isWebPageChanged());
	}

	@Test
	public void failedCheckKeepsTheStoredValidators() {
		// A 500 counts as changed, and the validators passed in come back unchanged, so the next
		// check can still use them.
		WebPageChangeInfo info = check("/broken", "\"v1\"", lastModified);
		assertTrue(info.isWebPageChanged());
		assertEquals("\"v1\"", info.getEtag());
		assertEquals(lastModified, info.getLastModifed());
	}
}
