/*
 * Holds the URL of one live clipping task, with a toString that prints it for logging.
 */
package com.hp.hpl.ccs.jobserver.vo;

public class LiveClippingTask {
	private String clippingUrl;

	public String getClippingUrl() {
		return clippingUrl;
	}

	public void setClippingUrl(String clippingUrl) {
		this.clippingUrl = clippingUrl;
	}

	@Override
	public String toString() {
		return "LiveClippingTask [clippingUrl=" + clippingUrl + "]";
	}
	
	
}
