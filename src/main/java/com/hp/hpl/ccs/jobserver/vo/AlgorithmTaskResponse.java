/*
 * Extends an algorithm task with its result: a page semantics file path, an article flag and a
 * process flag. The setters for the path and the article flag also recompute processFlag and
 * isArticle, so those derived values reflect only the last setter call made.
 */
package com.hp.hpl.ccs.jobserver.vo;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;

public class AlgorithmTaskResponse extends AlgorithmTask{
	
	private String pageSemanticsFilePath;
	
	private String articleFlag;
	
	private boolean isArticle;
	
	private String processFlag;
	
	public AlgorithmTaskResponse() {}
	/**
	 * Assigns the path field directly instead of calling setPageSemanticsFilePath, so processFlag
	 * stays null after this constructor until a setter runs.
	 */
	public AlgorithmTaskResponse(long resourceId, String pageSemanticsFilePath,
			 String title) {
		setResourceId(resourceId);
		this.pageSemanticsFilePath = pageSemanticsFilePath;
		setTitle(title);
	}
	
	public String getPageSemanticsFilePath() {
		return pageSemanticsFilePath;
	}

	public void setPageSemanticsFilePath(String pageSemanticsPath) {
		this.pageSemanticsFilePath = pageSemanticsPath;
		// A null path gives the PE flag, a one-character value is taken as the flag itself, and
		// any longer string, such as a file path, gives AS.
		if(this.pageSemanticsFilePath != null){
			if(this.pageSemanticsFilePath.length() == 1){
				this.setProcessFlag(this.pageSemanticsFilePath);
			} else {
				this.setProcessFlag(CoreConsts.PROCESS_FLAG.AS.v());
			}
		} else {
			this.setProcessFlag(CoreConsts.PROCESS_FLAG.PE.v());
		}
	}
	
	public boolean isArticle() {
		return isArticle;
	}

	public void setArticle(boolean isArticle) {
		this.isArticle = isArticle;
	}

	public String getArticleFlag() {
		return articleFlag;
	}
	public void setArticleFlag(String articleFlag) {
		this.articleFlag = articleFlag;
		// Compares case-insensitively with the YES value turned into a string; null or any other
		// value sets isArticle to false.
		if(this.articleFlag != null && this.articleFlag.equalsIgnoreCase(CommonConsts.COMMON_FLAG.YES.v() + "")){
			this.setArticle(true);
		} else {
			this.setArticle(false);
		}
	}
	
	public String getProcessFlag() {
		return processFlag;
	}
	public void setProcessFlag(String processFlag) {
		this.processFlag = processFlag;
	}
	
	

	/**
	 * Prints the inherited task fields plus the path and isArticle, but not articleFlag or
	 * processFlag.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer("{");
		sb.append("clientId->").append(this.getClientId())
		  .append(",resourceId->").append(this.getResourceId())
		  .append(",url->").append(this.getUrl())
		  .append(",pageNo->").append(this.getPageNo())
		  .append(",jsonFilePath->").append(this.getJsonFilePath())
		  .append(",pageSemanticsFilePath->").append(this.getPageSemanticsFilePath())
		  .append(",isArticle->").append(this.isArticle())
		  .append(",title->").append(this.getTitle()).append("}");
		return sb.toString();
	}

}
