/*
 * Holds one piece of page content, tagged by a type code: a paragraph, title, subtitle or image.
 * It also carries a size that is set once in the constructor.
 */
package com.hp.hpl.ccs.jobserver.helper;

public class PageSemanticsContent {
	public static final int CONTENT_TYPE_PARA = 1;
	public static final int CONTENT_TYPE_IMG = 2;
	public static final int CONTENT_TYPE_TITLE = 3;
	public static final int CONTENT_TYPE_SUB_TITLE = 4;

	private int contentType;

	private Object content;

	public PageSemanticsContent(int contentType, Object content) {
		this.contentType = contentType;
		this.content = content;
		
		// Text types must carry a String and images an ImageInfo, or the cast throws
		// ClassCastException. Size is the string length, such as 5 for "Hello", or the image's own
		// size, and 0 for null content or any other type code.
		switch (contentType) {
			case CONTENT_TYPE_PARA:
			case CONTENT_TYPE_TITLE:
			case CONTENT_TYPE_SUB_TITLE:
				setSize(content != null ? ((String)content).length() : 0);
				break;
			case CONTENT_TYPE_IMG:
				setSize(content != null ? ((ImageInfo)content).getSize() : 0);
				break;
		}
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public Object getContent() {
		return content;
	}

	/**
	 * Changing content or type later does not recompute size.
	 */
	public void setContent(Object content) {
		this.content = content;
	}

	private long size;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return "PageSemanticsContent [content=" + content + ", contentType="
				+ contentType + ", size=" + size + "]";
	}
}
