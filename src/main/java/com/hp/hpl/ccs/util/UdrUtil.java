package com.hp.hpl.ccs.util;

import com.hp.hpl.ccs.helper.ConfigProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UdrUtil {
	private static Log log = LogFactory.getLog(UdrUtil.class);

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int SOCKET_TIMEOUT = 60 * 1000;

	/**
	 * The body of url as text, or "" when it can't be loaded (the failure is logged), so a
	 * caller parsing it finds nothing.
	 */
	public static String loadStringFromUrl(String url) {
		try {
			return HttpClientUtil.getPageContent(url, CONNECT_TIMEOUT, SOCKET_TIMEOUT, ConfigProperties.proxyHost,
					ConfigProperties.proxyPort, null, null);
		} catch (Exception e) {
			log.error(":::[loadStringFromUrl]url->" + url + ",msg->" + e.getMessage());
			return "";
		}
	}
}
