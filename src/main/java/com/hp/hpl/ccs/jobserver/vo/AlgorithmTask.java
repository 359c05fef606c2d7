package com.hp.hpl.ccs.jobserver.vo;

/**
 * A rendered page sent to the algorithm server: the feed item (resourceId) and page, the JSON the
 * rendering produced, and the batch, url and options it was sent with. Exchanged as JSON, so
 * every property has a getter and a setter.
 */
public class AlgorithmTask {

	private String clientId;

	private long resourceId;

	private int pageNo;

	private String batchNo;

	private String url;

	private String title;

	private String jsonFilePath;

	private String options;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getJsonFilePath() {
		return jsonFilePath;
	}

	public void setJsonFilePath(String jsonFilePath) {
		this.jsonFilePath = jsonFilePath;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}
}
