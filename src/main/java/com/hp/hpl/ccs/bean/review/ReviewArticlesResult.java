package com.hp.hpl.ccs.bean.review;

import java.util.List;

/**
 * The answer to a ReviewArticlesRequest.
 */
public class ReviewArticlesResult {

	private String projectId;
	private String jobId;
	private List<ArticleReviewInfo> articles;
	private Integer totalCount;

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setArticles(List<ArticleReviewInfo> articles) {
		this.articles = articles;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}
}
