package com.hp.hpl.pvplatform.pagesem;

/**
 * Stand-in for Chunk of the page-semantics model library (not served by any registry): one
 * element of a reading path whose text is built up by addText. Only what the job server calls.
 */
public abstract class Chunk {

	private final StringBuilder text = new StringBuilder();

	/**
	 * Appends text; null adds nothing.
	 */
	public void addText(String s) {
		if (s != null) {
			text.append(s);
		}
	}

	String getText() {
		return text.toString();
	}

	/**
	 * Writes this chunk as one XHTML element.
	 */
	abstract void appendXml(StringBuilder out);
}
