/*
 * Holds one item's timeline as it passes through a webkit task and then an ALJob task: identity
 * fields (batch number, parent id, item id, URL, page number) plus one long timestamp per stage.
 * The class only stores and returns values through plain getters and setters. It checks no order
 * among the timestamps and computes nothing from them. The stage fields match, by name, the
 * WEBKIT_TASK_* and ALJob_TASK_* event types in TaskMetric.METRICS_TYPE.
 */
package com.hp.hpl.ccs.jobserver.stat;

/**
 * 服务：webkit任务 aljob任务
 * 指标：按任务情况
 */
public class FeedItemTaskMetric {
	 
	private String batchNo;
	/**
	 * Boxed Long, so parentId and itemId read as null until set, unlike the primitive fields
	 * below, which start at 0.
	 */
	private Long parentId;
	private Long itemId;
	private String url;
	/**
	 * Primitive int, so an unset page number reads as 0.
	 */
	private int pageNo;
	/**
	 * Webkit task stages in field order are receive, start, end and returned. Each holds whatever
	 * long the caller passes, and a stage that is never set reads 0.
	 */
	private long webkitTaskReceiveTime;
	private long webkitTaskStartTime;
	private long webkitTaskEndTime;
	private long webkitTaskReturnedTime;
	/**
	 * ALJob task stages are receive, start, algorithm start, algorithm end, end and returned. The
	 * algorithm pair has its accessors at the end of the class rather than in field order.
	 */
	private long alJobTaskReceiveTime;
	private long alJobTaskStartTime;
	private long alJobTaskAlgorithmStartTime;
	private long alJobTaskAlgorithmEndTime;
	private long alJobTaskEndTime;
	private long alJobTaskReturnedTime;
	
	
	public String getBatchNo() {
		return batchNo;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public Long getParentId() {
		return parentId;
	}
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}
	public Long getItemId() {
		return itemId;
	}
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public long getWebkitTaskReceiveTime() {
		return webkitTaskReceiveTime;
	}
	/**
	 * The parameter name drops the word Task, but the setter writes webkitTaskReceiveTime. The
	 * other stage setters name their parameters the same way.
	 */
	public void setWebkitTaskReceiveTime(long webkitReceiveTime) {
		this.webkitTaskReceiveTime = webkitReceiveTime;
	}
	public long getWebkitTaskStartTime() {
		return webkitTaskStartTime;
	}
	public void setWebkitTaskStartTime(long webkitStartTime) {
		this.webkitTaskStartTime = webkitStartTime;
	}
	public long getWebkitTaskEndTime() {
		return webkitTaskEndTime;
	}
	public void setWebkitTaskEndTime(long webkitEndTime) {
		this.webkitTaskEndTime = webkitEndTime;
	}
	public long getWebkitTaskReturnedTime() {
		return webkitTaskReturnedTime;
	}
	public void setWebkitTaskReturnedTime(long webkitReturnedTime) {
		this.webkitTaskReturnedTime = webkitReturnedTime;
	}
	public long getAlJobTaskReceiveTime() {
		return alJobTaskReceiveTime;
	}
	public void setAlJobTaskReceiveTime(long alJobReceiveTime) {
		this.alJobTaskReceiveTime = alJobReceiveTime;
	}
	public long getAlJobTaskStartTime() {
		return alJobTaskStartTime;
	}
	public void setAlJobTaskStartTime(long alJobStartTime) {
		this.alJobTaskStartTime = alJobStartTime;
	}
	public long getAlJobTaskEndTime() {
		return alJobTaskEndTime;
	}
	public void setAlJobTaskEndTime(long alJobEndTime) {
		this.alJobTaskEndTime = alJobEndTime;
	}
	public long getAlJobTaskReturnedTime() {
		return alJobTaskReturnedTime;
	}
	public void setAlJobTaskReturnedTime(long alJobReturnedTime) {
		this.alJobTaskReturnedTime = alJobReturnedTime;
	}
	public long getAlJobTaskAlgorithmStartTime() {
		return alJobTaskAlgorithmStartTime;
	}
	public void setAlJobTaskAlgorithmStartTime(long alJobTaskAlgorithmStartTime) {
		this.alJobTaskAlgorithmStartTime = alJobTaskAlgorithmStartTime;
	}
	public long getAlJobTaskAlgorithmEndTime() {
		return alJobTaskAlgorithmEndTime;
	}
	public void setAlJobTaskAlgorithmEndTime(long alJobTaskAlgorithmEndTime) {
		this.alJobTaskAlgorithmEndTime = alJobTaskAlgorithmEndTime;
	}
	
}
