package com.hp.hpl.helper.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Stands in for the maker's helper library (com.hp.hpl.helper), which is not served anywhere;
 * written from the job server's calls. HTTP over HttpClient 4; timeouts in ms; a proxy is used
 * when proxyHost is given.
 */
public class WebServiceHelper {
	private static Log log = LogFactory.getLog(WebServiceHelper.class);

	private static final int DOWNLOAD_CONNECT_TIMEOUT = 30 * 1000;
	private static final int DOWNLOAD_SOCKET_TIMEOUT = 120 * 1000;

	public static boolean download(String url, String localPath) {
		return download(url, localPath, null, 0);
	}

	/**
	 * GET url into the file localPath, making its folder when missing. True when a 2xx answer was
	 * saved; any failure is logged, leaves no file and gives false.
	 */
	public static boolean download(String url, String localPath, String proxyHost, int proxyPort) {
		File file = new File(localPath);
		CloseableHttpClient client = newClient(DOWNLOAD_CONNECT_TIMEOUT, DOWNLOAD_SOCKET_TIMEOUT, proxyHost, proxyPort);
		CloseableHttpResponse response = null;
		try {
			response = client.execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status < 200 || status >= 300) {
				EntityUtils.consume(entity);
				log.error(":::[download]url->" + url + ",status->" + status);
				return false;
			}
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				if (entity != null) {
					entity.writeTo(out);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			log.error(":::[download]url->" + url + ",localPath->" + localPath + ",msg->" + e.getMessage());
			file.delete();
			return false;
		} finally {
			close(response, client);
		}
	}

	public static String postJsonRequest(String url, Map<String, String> parameters, int connectTimeout,
			int socketTimeout) {
		return postJsonRequest(url, parameters, connectTimeout, socketTimeout, null, 0);
	}

	/**
	 * POST the parameters as form fields (UTF-8) and return the answer's body. A failed request
	 * or a status other than 2xx throws UncheckedIOException.
	 */
	public static String postJsonRequest(String url, Map<String, String> parameters, int connectTimeout,
			int socketTimeout, String proxyHost, int proxyPort) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(toPairs(parameters), StandardCharsets.UTF_8));
		return execute(post, connectTimeout, socketTimeout, proxyHost, proxyPort);
	}

	public static String getJsonResponse(String url, Map<String, String> parameters, int connectTimeout,
			int socketTimeout) {
		return getJsonResponse(url, parameters, connectTimeout, socketTimeout, null, 0);
	}

	/**
	 * GET url with the parameters added to its query (UTF-8) and return the answer's body. A
	 * failed request or a status other than 2xx throws UncheckedIOException.
	 */
	public static String getJsonResponse(String url, Map<String, String> parameters, int connectTimeout,
			int socketTimeout, String proxyHost, int proxyPort) {
		String fullUrl = url;
		List<NameValuePair> pairs = toPairs(parameters);
		if (!pairs.isEmpty()) {
			fullUrl += (url.indexOf('?') >= 0 ? "&" : "?") + URLEncodedUtils.format(pairs, StandardCharsets.UTF_8);
		}
		return execute(new HttpGet(fullUrl), connectTimeout, socketTimeout, proxyHost, proxyPort);
	}

	private static String execute(HttpUriRequest request, int connectTimeout, int socketTimeout, String proxyHost,
			int proxyPort) {
		CloseableHttpClient client = newClient(connectTimeout, socketTimeout, proxyHost, proxyPort);
		CloseableHttpResponse response = null;
		try {
			response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String body = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
			if (status < 200 || status >= 300) {
				throw new IOException(request.getMethod() + " " + request.getURI() + " answered "
						+ response.getStatusLine());
			}
			return body;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			close(response, client);
		}
	}

	private static List<NameValuePair> toPairs(Map<String, String> parameters) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (parameters != null) {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		return pairs;
	}

	private static CloseableHttpClient newClient(int connectTimeout, int socketTimeout, String proxyHost,
			int proxyPort) {
		RequestConfig.Builder config = RequestConfig.custom();
		if (connectTimeout > 0) {
			config.setConnectTimeout(connectTimeout);
		}
		if (socketTimeout > 0) {
			config.setSocketTimeout(socketTimeout);
		}
		if (proxyHost != null && proxyHost.length() > 0) {
			config.setProxy(new HttpHost(proxyHost, proxyPort, "http"));
		}
		return HttpClients.custom().setDefaultRequestConfig(config.build()).build();
	}

	private static void close(CloseableHttpResponse response, CloseableHttpClient client) {
		try {
			if (response != null) {
				response.close();
			}
			client.close();
		} catch (IOException e) {
			log.warn(":::[close]msg->" + e.getMessage());
		}
	}
}
