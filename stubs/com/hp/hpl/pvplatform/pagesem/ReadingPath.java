package com.hp.hpl.pvplatform.pagesem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ReadingPath of the page-semantics model library (not served by any registry): one
 * backbone, i.e. the ordered content of an article, written as a div with class "backbone".
 */
public class ReadingPath {

	private final String grouping;
	private final List<Chunk> chunks = new ArrayList<Chunk>();

	ReadingPath(String grouping) {
		this.grouping = grouping;
	}

	public TextChunk addTitle() {
		return add(new TextChunk("h1", null));
	}

	public TextChunk addPara() {
		return add(new TextChunk("p", null));
	}

	public TextChunk addDate() {
		return add(new TextChunk("p", "date"));
	}

	public TextChunk addAuthor() {
		return add(new TextChunk("cite", "author"));
	}

	public TextChunk addPhotocredit() {
		return add(new TextChunk("cite", "photocredit"));
	}

	/**
	 * Adds an img. The src is written in the legacy form "data:image, &lt;src&gt;" that callers
	 * rewrite to the plain src.
	 */
	public void addIllustration(String src, String alt, float width, int height) {
		chunks.add(new Illustration(src, alt, width, height));
	}

	private TextChunk add(TextChunk chunk) {
		chunks.add(chunk);
		return chunk;
	}

	void appendXml(StringBuilder out) {
		out.append("<div class=\"backbone\"");
		if (grouping != null) {
			out.append(" grouping=\"").append(PageSemantics.escape(grouping)).append('"');
		}
		out.append(">\n");
		for (Chunk chunk : chunks) {
			chunk.appendXml(out);
		}
		out.append("</div>\n");
	}

	private static class Illustration extends Chunk {
		private final String src;
		private final String alt;
		private final float width;
		private final int height;

		Illustration(String src, String alt, float width, int height) {
			this.src = src;
			this.alt = alt;
			this.width = width;
			this.height = height;
		}

		@Override
		void appendXml(StringBuilder out) {
			// a whole width is written without fraction: 300.0 gives "300"
			String w = width == (int) width ? String.valueOf((int) width) : String.valueOf(width);
			out.append("<img src=\"data:image, ").append(PageSemantics.escape(src == null ? "" : src))
					.append("\" alt=\"").append(PageSemantics.escape(alt == null ? "" : alt))
					.append("\" width=\"").append(w).append("\" height=\"").append(height).append("\"/>\n");
		}
	}
}
