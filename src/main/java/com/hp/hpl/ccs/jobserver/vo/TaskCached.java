package com.hp.hpl.ccs.jobserver.vo;

import java.io.Serializable;

/**
 * What is kept in memcached for a page sent to the webkit service, under makeKey(clientId,
 * resourceId), until its result comes back.
 */
public class TaskCached implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clientId;

	private String resourceId;

	private Integer pageNo;

	private String batchNo;

	private String url;

	private String options;

	private String filePath;

	public TaskCached(String clientId, String resourceId, Integer pageNo, String batchNo, String url, String options,
			String filePath) {
		this.clientId = clientId;
		this.resourceId = resourceId;
		this.pageNo = pageNo;
		this.batchNo = batchNo;
		this.url = url;
		this.options = options;
		this.filePath = filePath;
	}

	/**
	 * The cache key: "task_" + clientId + "_" + resourceId.
	 */
	public static String makeKey(String clientId, String resourceId) {
		return "task_" + clientId + "_" + resourceId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public Integer getPageNo() {
		return pageNo;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public String getUrl() {
		return url;
	}

	public String getOptions() {
		return options;
	}

	/**
	 * The per-day JSON folder the page was sent from.
	 */
	public String getFilePath() {
		return filePath;
	}

	public String toString() {
		return "{clientId->" + clientId + ",resourceId->" + resourceId + ",pageNo->" + pageNo + ",batchNo->" + batchNo
				+ ",url->" + url + ",options->" + options + ",filePath->" + filePath + "}";
	}
}
