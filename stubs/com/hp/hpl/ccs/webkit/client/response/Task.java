package com.hp.hpl.ccs.webkit.client.response;

/**
 * Stand-in for a finished task of the webkit client (not rebuilt). json is the local path of
 * the rendered JSON file (servetype 1), html the http URL of the saved page (servetype 2);
 * message tells why a result is blank.
 */
public class Task {

	private String id;

	private String clientId;

	private String resourceId;

	private String url;

	private String json;

	private String html;

	private String message;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "Task [id=" + id + ", clientId=" + clientId + ", resourceId=" + resourceId + ", url=" + url
				+ ", json=" + json + ", html=" + html + ", message=" + message + "]";
	}
}
