package com.hp.hpl.ccs.util;

/**
 * The validators of a web page (ETag, Last-Modified) and whether the last check found the page
 * changed.
 */
public class WebPageChangeInfo {

	private String url;

	private String etag;

	private String lastModifed;

	private boolean webPageChanged;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getLastModifed() {
		return lastModifed;
	}

	public void setLastModifed(String lastModifed) {
		this.lastModifed = lastModifed;
	}

	public boolean isWebPageChanged() {
		return webPageChanged;
	}

	void setWebPageChanged(boolean webPageChanged) {
		this.webPageChanged = webPageChanged;
	}
}
