package com.hp.hpl.ccs.bean.review;

/**
 * The answer for one ArticleInfo: how many of its articles wait for review.
 */
public class ArticleReviewInfo {

	private Long resourceId;
	private Long subResourceId;
	private String url;
	private Integer sourceType;
	private Integer newCount;
	private int totalCount;

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public void setSubResourceId(Long subResourceId) {
		this.subResourceId = subResourceId;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSourceType(Integer sourceType) {
		this.sourceType = sourceType;
	}

	public void setNewCount(Integer newCount) {
		this.newCount = newCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
