package com.hp.hpl.ccs.jobserver.util.jsoup;

import java.util.ArrayList;
import java.util.List;

/**
 * What HTMLParser reads from a page: title, author, date ("yyyy-MM-dd HH:mm:ss") and the body as
 * paragraphs and images in page order. PageSemanticsBuilder writes it as page semantics.
 */
public class PageContent {

	/**
	 * One paragraph (src null) or one image (src set, text is its caption).
	 */
	public static class Block {
		private final String text;
		private final String src;
		private final int width;
		private final int height;

		public Block(String text, String src, int width, int height) {
			this.text = text;
			this.src = src;
			this.width = width;
			this.height = height;
		}

		public String getText() {
			return text;
		}

		public String getSrc() {
			return src;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public boolean isImage() {
			return src != null;
		}
	}

	private String title = "";
	private String author = "";
	private String date = "";
	private List<Block> blocks = new ArrayList<Block>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<Block> getBlocks() {
		return blocks;
	}

	public void addParagraph(String text) {
		blocks.add(new Block(text, null, 0, 0));
	}

	public void addImage(String src, String caption, int width, int height) {
		blocks.add(new Block(caption, src, width, height));
	}

	/**
	 * True when at least one paragraph was found; a page without text is not an article.
	 */
	public boolean hasText() {
		for (Block block : blocks) {
			if (!block.isImage()) {
				return true;
			}
		}
		return false;
	}
}
