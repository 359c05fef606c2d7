package com.hp.hpl.ccs.jobserver.util;

public class StringUtil {

	/**
	 * The text as one file or folder name: every character other than a letter, a digit, '.',
	 * '-' or '_' becomes '_', e.g. "http://h/a b?x=1" gives "http___h_a_b_x_1".
	 */
	public static String replaceSpecialChar(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-'
					|| c == '_') {
				sb.append(c);
			} else {
				sb.append('_');
			}
		}
		return sb.toString();
	}
}
