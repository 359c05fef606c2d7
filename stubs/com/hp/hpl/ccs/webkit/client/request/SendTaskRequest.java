package com.hp.hpl.ccs.webkit.client.request;

/**
 * Stand-in for a render request of the webkit client (not rebuilt): the caller's resource id,
 * the page url and the options.
 */
public class SendTaskRequest {

	private String resourceId;

	private String url;

	private Option option;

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

	public Option getOption() {
		return option;
	}

	public void setOption(Option option) {
		this.option = option;
	}
}
