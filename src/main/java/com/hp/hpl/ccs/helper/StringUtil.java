package com.hp.hpl.ccs.helper;

public class StringUtil {

	/**
	 * The text without the characters XML 1.0 does not allow: control characters other than tab,
	 * line feed and carriage return, unpaired surrogates, U+FFFE and U+FFFF.
	 */
	public static String filterErrorChars(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isHighSurrogate(c)) {
				if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
					sb.append(c).append(text.charAt(i + 1));
					i++;
				}
				continue;
			}
			if (Character.isLowSurrogate(c)) {
				continue;
			}
			if (c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c != 0xFFFE && c != 0xFFFF)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
