package com.hp.hpl.ccs.jobserver.util;

/**
 * A title text that marks an article to leave out, and how it is matched (FilterUtil.FILTER_TYPE_*).
 */
public class ArticleFilter {

	private String title;

	private int filterType;

	public ArticleFilter(String title, int filterType) {
		this.title = title;
		this.filterType = filterType;
	}

	public String getTitle() {
		return title;
	}

	public int getFilterType() {
		return filterType;
	}
}
