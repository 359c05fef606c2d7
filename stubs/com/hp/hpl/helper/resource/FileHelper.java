package com.hp.hpl.helper.resource;

import java.io.File;

/**
 * Stands in for the maker's helper library (com.hp.hpl.helper), which is not served anywhere;
 * written from the job server's calls.
 */
public class FileHelper {

	/**
	 * parent and child joined by exactly one '/', e.g. ("/a/", "/b/c") gives "/a/b/c"; an empty
	 * or null side gives the other one.
	 */
	public static String combinePath(String parent, String child) {
		if (parent == null || parent.length() == 0) {
			return child;
		}
		if (child == null || child.length() == 0) {
			return parent;
		}
		int end = parent.length();
		while (end > 0 && isSeparator(parent.charAt(end - 1))) {
			end--;
		}
		int start = 0;
		while (start < child.length() && isSeparator(child.charAt(start))) {
			start++;
		}
		return parent.substring(0, end) + "/" + child.substring(start);
	}

	/**
	 * The last segment of a path or URL with its extension, without query or fragment:
	 * "http://h/x/a.html?p=1" gives "a.html".
	 */
	public static String extractFullFileName(String path) {
		String name = path;
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(slash + 1);
	}

	/**
	 * Creates the directory and its parents when missing; throws IllegalStateException when it
	 * can't be made.
	 */
	public static void makeSureDirExist(String dir) {
		File file = new File(dir);
		if (!file.isDirectory() && !file.mkdirs() && !file.isDirectory()) {
			throw new IllegalStateException("can't create directory " + dir);
		}
	}

	private static boolean isSeparator(char c) {
		return c == '/' || c == '\\';
	}
}
