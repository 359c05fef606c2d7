package com.hp.hpl.ccs.bean.review;

import java.util.List;

/**
 * A review request of a project's job for some sources.
 */
public class ReviewArticlesRequest {

	private String projectId;
	private String jobId;
	private List<ArticleInfo> articles;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public List<ArticleInfo> getArticles() {
		return articles;
	}

	public void setArticles(List<ArticleInfo> articles) {
		this.articles = articles;
	}
}
