package com.hp.hpl.ccs.webkit.client.impl;

import com.hp.hpl.ccs.webkit.client.OrderService;
import com.hp.hpl.ccs.webkit.client.request.SendTaskRequest;
import com.hp.hpl.ccs.webkit.client.response.QueryFinishedTasksResult;
import com.hp.hpl.ccs.webkit.client.response.Task;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the webkit rendering service client (not rebuilt), plain JSON over HTTP to the
 * stand-in program:
 * POST {serviceUrl}tasks {"clientId","resourceId","url","option":{..}} answers {"id"};
 * GET {serviceUrl}tasks/finished?clientId=&count=&lease= answers {"results":[{id,clientId,
 * resourceId,url,json,html,message}]};
 * DELETE {serviceUrl}tasks/{id}.
 */
public class OrderServiceImpl implements OrderService {
	private static Log log = LogFactory.getLog(OrderServiceImpl.class);

	private static final int CONNECT_TIMEOUT_MS = 10 * 1000;

	// rendering is done while the send waits, so the read timeout covers a page fetch
	private static final int SOCKET_TIMEOUT_MS = 120 * 1000;

	private final ClientConfiguration config;

	private String serviceUrl;

	public OrderServiceImpl(ClientConfiguration config) {
		this.config = config;
	}

	@Override
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	@Override
	public String sendTask(SendTaskRequest request) {
		JSONObject body = new JSONObject();
		body.put("clientId", nvl(config.getClientId()));
		body.put("resourceId", nvl(request.getResourceId()));
		body.put("url", nvl(request.getUrl()));
		body.put("option", OrderServiceUtil.toJson(request.getOption()));
		HttpPost post = new HttpPost(url("tasks"));
		post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		return new JSONObject(execute(post)).getString("id");
	}

	@Override
	public QueryFinishedTasksResult queryFinishedTasks(int maxCount, int leaseSeconds) {
		String query = "tasks/finished?clientId=" + encode(nvl(config.getClientId())) + "&count=" + maxCount
				+ "&lease=" + leaseSeconds;
		JSONArray arr = new JSONObject(execute(new HttpGet(url(query)))).getJSONArray("results");
		QueryFinishedTasksResult result = new QueryFinishedTasksResult();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Task task = new Task();
			task.setId(o.optString("id", null));
			task.setClientId(o.optString("clientId", null));
			task.setResourceId(o.optString("resourceId", null));
			task.setUrl(o.optString("url", null));
			task.setJson(o.optString("json", null));
			task.setHtml(o.optString("html", null));
			task.setMessage(o.optString("message", null));
			result.getResults().add(task);
		}
		return result;
	}

	@Override
	public void deleteFinishedTasks(String taskId) {
		execute(new HttpDelete(url("tasks/" + encode(nvl(taskId)))));
	}

	private String execute(HttpRequestBase request) {
		RequestConfig.Builder rc = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS)
				.setSocketTimeout(SOCKET_TIMEOUT_MS);
		if (config.isUseProxy() && config.getProxyHost() != null) {
			rc.setProxy(new HttpHost(config.getProxyHost(), config.getProxyPort()));
		}
		request.setConfig(rc.build());
		request.setHeader("Accept", "application/json");
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				int status = response.getStatusLine().getStatusCode();
				String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
				if (status != 200) {
					throw new IllegalStateException("webkit service " + request.getMethod() + " " + request.getURI()
							+ " answered " + status + ": " + body);
				}
				return body;
			} finally {
				response.close();
			}
		} catch (IOException e) {
			log.error("webkit service " + request.getMethod() + " " + request.getURI() + " failed: " + e.getMessage());
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}

	private String url(String path) {
		if (serviceUrl == null) {
			throw new IllegalStateException("serviceUrl is not set");
		}
		return serviceUrl.endsWith("/") ? serviceUrl + path : serviceUrl + "/" + path;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
