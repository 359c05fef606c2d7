package com.hp.hpl.helper.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Stands in for the maker's helper library (com.hp.hpl.helper), which is not served anywhere;
 * written from the job server's calls.
 */
public class StringHelper {

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * The elements joined by separator, e.g. [1, 2, 3] and "," give "1,2,3"; null gives null.
	 */
	public static StringBuffer join(Collection<?> values, String separator) {
		if (values == null) {
			return null;
		}
		return join(values, 0, values.size(), separator, null, null);
	}

	/**
	 * The elements from index from (inclusive) to to (exclusive) joined by separator, each
	 * between prefix and suffix when these are given.
	 */
	public static StringBuffer join(Collection<?> values, int from, int to, String separator, String prefix,
			String suffix) {
		StringBuffer buf = new StringBuffer();
		Iterator<?> it = values.iterator();
		for (int i = 0; i < to && it.hasNext(); i++) {
			Object value = it.next();
			if (i < from) {
				continue;
			}
			if (i > from && separator != null) {
				buf.append(separator);
			}
			if (prefix != null) {
				buf.append(prefix);
			}
			buf.append(value);
			if (suffix != null) {
				buf.append(suffix);
			}
		}
		return buf;
	}

	/**
	 * The text cut at each occurrence of the delimiter, taken literally (not as a regular
	 * expression); empty pieces are kept, so "a||b|" cut at "|" gives ["a", "", "b", ""]. Null
	 * gives null.
	 */
	public static String[] split(String text, String delimiter) {
		if (text == null) {
			return null;
		}
		List<String> pieces = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = text.indexOf(delimiter, start)) >= 0) {
			pieces.add(text.substring(start, index));
			start = index + delimiter.length();
		}
		pieces.add(text.substring(start));
		return pieces.toArray(new String[pieces.size()]);
	}
}
