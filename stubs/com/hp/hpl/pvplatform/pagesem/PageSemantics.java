package com.hp.hpl.pvplatform.pagesem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PageSemantics of the page-semantics model library (not served by any registry).
 * Only building and toXml() are used. The XML is what util/PagesemanticsUtil reads:
 * &lt;html&gt;&lt;head&gt;&lt;/head&gt;&lt;body&gt; with one &lt;div class="backbone"&gt; per
 * backbone directly under body, holding h1 (title), p (paragraph), p class="date",
 * cite class="author", cite class="photocredit" and img in the order they were added.
 */
public class PageSemantics {

	private String grouping;
	private final List<ReadingPath> backbones = new ArrayList<ReadingPath>();

	/**
	 * Backbones created after this call carry the url as their grouping attribute.
	 */
	public void setGroupingForNewBackbones(String url) {
		this.grouping = url;
	}

	public ReadingPath newBackbone() {
		ReadingPath path = new ReadingPath(grouping);
		backbones.add(path);
		return path;
	}

	public String toXml() {
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html>\n<head></head>\n<body>\n");
		for (ReadingPath path : backbones) {
			path.appendXml(out);
		}
		out.append("</body>\n</html>\n");
		return out.toString();
	}

	/**
	 * Escapes text and attribute values; characters XML 1.0 does not allow are dropped.
	 */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
					sb.append(c).append(s.charAt(++i));
				} else if ((c >= 0x20 && c <= 0xD7FF) || c == '\t' || c == '\n' || c == '\r'
						|| (c >= 0xE000 && c <= 0xFFFD)) {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
