/*
 * Declares image fetching of clippings for a URL list or for one URL, each with a token.
 */
package com.hp.hpl.ccs.jobserver.service;

import java.util.List;

public interface IClippingFetcher {
	
	List<String> fetchClippingAsImage(List<String> urls, String token);
	
	String fetchClippingAsImage(String url, String token);
}
