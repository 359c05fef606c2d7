/*
 * Carries the results of analysing one page: the ordered content pieces, the images found, article
 * date, author and title. It also holds the raw content bytes, a pageSemantics byte array, and
 * character, word and image totals. All values are set through setters, and the totals are stored
 * as given, not derived from the lists.
 */
package com.hp.hpl.ccs.jobserver.helper;

import com.hp.hpl.helper.misc.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class PageSemanticsInfo {
	private long totalCharCount = 0;
	private int totalImageCount = 0;
	private long totalWordCount = 0;
	/**
	 * Both lists start empty, so their getters return a non-null list until a setter replaces it.
	 */
	private List<PageSemanticsContent> contents = new ArrayList<PageSemanticsContent>();
	private List<ImageInfo> imageList = new ArrayList<ImageInfo>();
	private String articleDate;
	private String author;
	private String title;
	/**
	 * toString leaves out this array and pageSemantics.
	 */
	private byte[] content;

	public long getTotalCharCount() {
		return totalCharCount;
	}

	public void setTotalCharCount(long totalCharCount) {
		this.totalCharCount = totalCharCount;
	}

	public int getTotalImageCount() {
		return totalImageCount;
	}

	public void setTotalImageCount(int totalImageCount) {
		this.totalImageCount = totalImageCount;
	}

	public List<PageSemanticsContent> getContents() {
		return contents;
	}

	public void setContents(List<PageSemanticsContent> contents) {
		this.contents = contents;
	}

	public String getArticleDate() {
		return articleDate;
	}

	public void setArticleDate(String articleDate) {
		this.articleDate = articleDate;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

    public List<ImageInfo> getImageList() {
        return imageList;
    }

    public void setImageList(List<ImageInfo> imageList) {
        this.imageList = imageList;
    }

    public String getTitle() {
        // An empty title, as judged by StringHelper.isEmpty, reads back as "N/A", while toString
        // shows the stored value.
        return StringHelper.isEmpty(title)?"N/A":title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTotalWordCount()
    {
        return totalWordCount;
    }

    public void setTotalWordCount(long totalWordCount)
    {
        this.totalWordCount = totalWordCount;
    }

	@Override
	public String toString() {
		return "PageSemanticsInfo [articleDate=" + articleDate + ", author="
				+ author + ", contents=" + contents + ", imageList="
				+ imageList + ", title=" + title + ", totalCharCount="
				+ totalCharCount + ", totalImageCount=" + totalImageCount
				+ ", totalWordCount=" + totalWordCount + "]";
	}

	private byte[] pageSemantics;

	public byte[] getPageSemantics() {
        return pageSemantics;
    }

    public void setPageSemantics(byte[] semantics) {
        this.pageSemantics = semantics;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
