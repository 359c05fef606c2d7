package com.hp.hpl.pvplatform.pagesem;

/**
 * Stand-in for TextChunk of the page-semantics model library (not served by any registry): a
 * text element (h1, p, cite) of a reading path, written with an optional class.
 */
public class TextChunk extends Chunk {

	private final String tag;
	private final String cssClass;

	TextChunk(String tag, String cssClass) {
		this.tag = tag;
		this.cssClass = cssClass;
	}

	@Override
	void appendXml(StringBuilder out) {
		out.append('<').append(tag);
		if (cssClass != null) {
			out.append(" class=\"").append(cssClass).append('"');
		}
		// always an explicit end tag: HTML readers do not take <p/> as empty
		out.append('>').append(PageSemantics.escape(getText())).append("</").append(tag).append(">\n");
	}
}
