package com.hp.hpl.ccs.helper;

public class FilePathUtil {

	/**
	 * The last segment of the URL's path, without query or fragment, e.g.
	 * "http://h/a/b.jpg?w=1" gives "b.jpg". A URL without a file name gives "".
	 */
	public static String getFileNameFromURL(String url) {
		if (url == null) {
			return "";
		}
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		int schemeEnd = path.indexOf("://");
		if (schemeEnd >= 0) {
			// skip the host part, so "http://host" has no file name
			int pathStart = path.indexOf('/', schemeEnd + 3);
			path = pathStart >= 0 ? path.substring(pathStart) : "";
		}
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(slash + 1);
	}

	/**
	 * The path with "-" + suffix put before its extension: ("/d/a.htm", "ps") gives
	 * "/d/a-ps.htm", ("/d/a", "ps") gives "/d/a-ps".
	 */
	public static String ComposeFileName(String path, String suffix) {
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		int dot = path.lastIndexOf('.');
		if (dot > slash + 1) {
			return path.substring(0, dot) + "-" + suffix + path.substring(dot);
		}
		return path + "-" + suffix;
	}
}
