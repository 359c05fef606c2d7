package com.hp.hpl.ccs.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlUtil {

	/**
	 * The text form-encoded in UTF-8, for use as a query parameter value.
	 */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The link of a feed entry as a plain URL: trimmed, decoded once when the whole link arrives
	 * percent-encoded ("http%3A%2F%2F..."), and with entity-escaped ampersands restored. Any other
	 * link is returned as it is; null gives null.
	 */
	public static String decodeSourceURL(String url) {
		if (url == null) {
			return null;
		}
		String result = url.trim();
		if (result.toLowerCase().matches("^[a-z]+%3a%2f%2f.*")) {
			try {
				result = URLDecoder.decode(result, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			} catch (IllegalArgumentException e) {
				// a broken escape: keep the link as it came
			}
		}
		return result.replace("&amp;", "&");
	}
}
