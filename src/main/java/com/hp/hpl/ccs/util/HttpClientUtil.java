package com.hp.hpl.ccs.util;

import com.hp.hpl.ccs.helper.ConfigProperties;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP GETs of web pages and feeds.
 */
public class HttpClientUtil {
	private static Log log = LogFactory.getLog(HttpClientUtil.class);

	private static final int CHECK_CONNECT_TIMEOUT = 10 * 1000;
	private static final int CHECK_SOCKET_TIMEOUT = 30 * 1000;

	/**
	 * Conditional GET of preInfo's url, sending its ETag as If-None-Match and its Last-Modified as
	 * If-Modified-Since. The answer carries the same url and:
	 * - 304: not changed, the validators the server sent again or else the previous ones;
	 * - 2xx: changed, the ETag and Last-Modified of the response (null when it has none);
	 * - any other status or a failed request: changed, the previous validators. Without a valid
	 *   answer the page can't be shown unchanged, and the stored validators stay for the next check.
	 * The proxy is used when ConfigProperties.enableProxy is set.
	 */
	public static WebPageChangeInfo getNewWebPageChangeInfo(WebPageChangeInfo preInfo) {
		WebPageChangeInfo newInfo = new WebPageChangeInfo();
		newInfo.setUrl(preInfo.getUrl());
		newInfo.setEtag(preInfo.getEtag());
		newInfo.setLastModifed(preInfo.getLastModifed());
		newInfo.setWebPageChanged(true);

		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			HttpGet get = new HttpGet(preInfo.getUrl());
			if (StringUtils.isNotEmpty(preInfo.getEtag())) {
				get.setHeader("If-None-Match", preInfo.getEtag());
			}
			if (StringUtils.isNotEmpty(preInfo.getLastModifed())) {
				get.setHeader("If-Modified-Since", preInfo.getLastModifed());
			}
			client = newClient(get, CHECK_CONNECT_TIMEOUT, CHECK_SOCKET_TIMEOUT, proxyHost(),
					ConfigProperties.proxyPort, null, null);
			response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());
			Header etag = response.getFirstHeader("ETag");
			Header lastModified = response.getFirstHeader("Last-Modified");
			if (status == HttpStatus.SC_NOT_MODIFIED) {
				newInfo.setWebPageChanged(false);
				if (etag != null) {
					newInfo.setEtag(etag.getValue());
				}
				if (lastModified != null) {
					newInfo.setLastModifed(lastModified.getValue());
				}
			} else if (status >= 200 && status < 300) {
				newInfo.setEtag(etag != null ? etag.getValue() : null);
				newInfo.setLastModifed(lastModified != null ? lastModified.getValue() : null);
			} else {
				log.warn(":::[getNewWebPageChangeInfo]url->" + preInfo.getUrl() + ",status->" + status);
			}
		} catch (Exception e) {
			log.error(":::[getNewWebPageChangeInfo]url->" + preInfo.getUrl() + ",msg->" + e.getMessage());
		} finally {
			close(response, client);
		}
		return newInfo;
	}

	/**
	 * GET url and return its body, decoded by the response's charset (UTF-8 when it names none).
	 * Timeouts are in ms (0 or less: none). The proxy is used when proxyHost is given and
	 * ConfigProperties.enableProxy is set; the credentials, when username is given, answer the
	 * requested host's Basic challenge. A status other than 2xx throws IOException.
	 */
	public static String getPageContent(String url, int connectTimeout, int socketTimeout, String proxyHost,
			int proxyPort, String username, String password) throws IOException {
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			HttpGet get = new HttpGet(url);
			client = newClient(get, connectTimeout, socketTimeout, ConfigProperties.enableProxy ? proxyHost : null,
					proxyPort, username, password);
			log.info(":::[getPageContent]executing request " + get.getRequestLine());
			response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String body = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
			if (status < 200 || status >= 300) {
				throw new IOException("GET " + url + " answered " + response.getStatusLine());
			}
			return body;
		} finally {
			close(response, client);
		}
	}

	private static String proxyHost() {
		return ConfigProperties.enableProxy ? ConfigProperties.proxyHost : null;
	}

	private static CloseableHttpClient newClient(HttpGet get, int connectTimeout, int socketTimeout, String proxyHost,
			int proxyPort, String username, String password) {
		RequestConfig.Builder config = RequestConfig.custom();
		if (connectTimeout > 0) {
			config.setConnectTimeout(connectTimeout);
		}
		if (socketTimeout > 0) {
			config.setSocketTimeout(socketTimeout);
		}
		if (StringUtils.isNotEmpty(proxyHost)) {
			config.setProxy(new HttpHost(proxyHost, proxyPort, "http"));
		}
		HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(config.build());
		if (StringUtils.isNotEmpty(username)) {
			CredentialsProvider credentials = new BasicCredentialsProvider();
			// only the requested host gets them
			credentials.setCredentials(new AuthScope(get.getURI().getHost(), AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(username, password));
			builder.setDefaultCredentialsProvider(credentials);
		}
		return builder.build();
	}

	private static void close(CloseableHttpResponse response, CloseableHttpClient client) {
		try {
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.close();
			}
		} catch (IOException e) {
			log.warn(":::[close]msg->" + e.getMessage());
		}
	}
}
