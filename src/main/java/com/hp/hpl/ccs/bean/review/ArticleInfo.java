package com.hp.hpl.ccs.bean.review;

/**
 * A source asked about in a review request: its url and source type.
 */
public class ArticleInfo {

	private Long resourceId;
	private Long subResourceId;
	private String url;
	private Integer sourceType;

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public Long getSubResourceId() {
		return subResourceId;
	}

	public void setSubResourceId(Long subResourceId) {
		this.subResourceId = subResourceId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getSourceType() {
		return sourceType;
	}

	public void setSourceType(Integer sourceType) {
		this.sourceType = sourceType;
	}
}
