/*
 * Aggregates one batch's progress from feed selection through webkit sending and algorithm jobs to
 * processed output. It holds int counts of feeds and items at each step, plus long start and end
 * times for the webkit and algorithm phases. The counter names mirror the batch-level event types
 * in TaskMetric.METRICS_TYPE, such as available feeds, fetched items and webkit send. The class
 * only holds values; no code here derives one field from another, so totals such as processed plus
 * unprocessed are not checked against any count.
 */
package com.hp.hpl.ccs.jobserver.stat;

/**
 * 服务：algorithm任务
 * 指标：按Transaction（feedjob落库->alresponse）
 */
public class TransactionMetric {
	
	
	private String batchNo;
	/**
	 * All counters are primitive ints that start at 0 and accept any value a setter passes,
	 * including negatives.
	 */
	private int availableFeed;
	private int availableFeedFailed;
	private int fetchedItems;
	private int needProcessedItems;
	private int needProcessedFailedItems;
	private int needBlockItems;
	private int needBlockFailedItems;
	/**
	 * The webkit phase times bracket the send and return counts that follow. Like the other long
	 * fields, they read 0 until set.
	 */
	private long webkitStartTime;
	private long webkitEndTime;
	private int webkitSendItems;
	private int webkitSendFailedItems;
	private int webkitReturnedItems;
	/**
	 * Unknown counts are stored separately from the sent, failed and returned counts, and nothing
	 * here relates them.
	 */
	private int webkitUnknownItems;
	
	/**
	 * The algorithm job phase has the same shape as the webkit phase: a start time, send,
	 * returned, failed and unknown counts, and an end time.
	 */
	private long alJobStartTime;
	private int alJobSendItems;
	private int alJobReturnedItems;
	private int alJobFailedItems;
	private int alJobUnknownItems;
	private long alJobEndTime;
	
	/**
	 * The final outcome for the batch, set by callers independently of the counts above.
	 */
	private int processedItems;
	private int unprocessedItems;

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public int getNeedBlockItems() {
		return needBlockItems;
	}

	public void setNeedBlockItems(int needBlockItems) {
		this.needBlockItems = needBlockItems;
	}

	public int getNeedBlockFailedItems() {
		return needBlockFailedItems;
	}

	public void setNeedBlockFailedItems(int needBlockFailedItems) {
		this.needBlockFailedItems = needBlockFailedItems;
	}

	public int getNeedProcessedFailedItems() {
		return needProcessedFailedItems;
	}

	/**
	 * The parameter name differs from the field, but the setter writes needProcessedFailedItems.
	 * setWebkitSendFailedItems likewise writes webkitSendFailedItems from a parameter named
	 * webkitFailedItems.
	 */
	public void setNeedProcessedFailedItems(int needProcessedItemsFailed) {
		this.needProcessedFailedItems = needProcessedItemsFailed;
	}

	public int getAvailableFeedFailed() {
		return availableFeedFailed;
	}

	public void setAvailableFeedFailed(int availableFeedFailed) {
		this.availableFeedFailed = availableFeedFailed;
	}

	public int getAvailableFeed() {
		return availableFeed;
	}

	public void setAvailableFeed(int availableFeed) {
		this.availableFeed = availableFeed;
	}

	public int getFetchedItems() {
		return fetchedItems;
	}

	public void setFetchedItems(int fetchedItems) {
		this.fetchedItems = fetchedItems;
	}

	public int getNeedProcessedItems() {
		return needProcessedItems;
	}

	public void setNeedProcessedItems(int needProcessedItems) {
		this.needProcessedItems = needProcessedItems;
	}

	public int getWebkitSendItems() {
		return webkitSendItems;
	}

	public void setWebkitSendItems(int webkitSendItems) {
		this.webkitSendItems = webkitSendItems;
	}

	public int getWebkitReturnedItems() {
		return webkitReturnedItems;
	}

	public void setWebkitReturnedItems(int webkitReturnedItems) {
		this.webkitReturnedItems = webkitReturnedItems;
	}

	public int getWebkitSendFailedItems() {
		return webkitSendFailedItems;
	}

	public void setWebkitSendFailedItems(int webkitFailedItems) {
		this.webkitSendFailedItems = webkitFailedItems;
	}

	public int getWebkitUnknownItems() {
		return webkitUnknownItems;
	}

	public void setWebkitUnknownItems(int webkitUnknownItems) {
		this.webkitUnknownItems = webkitUnknownItems;
	}

	public int getAlJobSendItems() {
		return alJobSendItems;
	}

	public void setAlJobSendItems(int alJobSendItems) {
		this.alJobSendItems = alJobSendItems;
	}

	public int getAlJobReturnedItems() {
		return alJobReturnedItems;
	}

	public void setAlJobReturnedItems(int alJobReturnedItems) {
		this.alJobReturnedItems = alJobReturnedItems;
	}

	public int getAlJobFailedItems() {
		return alJobFailedItems;
	}

	public void setAlJobFailedItems(int alJobFailedItems) {
		this.alJobFailedItems = alJobFailedItems;
	}

	public int getAlJobUnknownItems() {
		return alJobUnknownItems;
	}

	public void setAlJobUnknownItems(int alJobUnknownItems) {
		this.alJobUnknownItems = alJobUnknownItems;
	}

	public int getProcessedItems() {
		return processedItems;
	}

	public void setProcessedItems(int processedItems) {
		this.processedItems = processedItems;
	}

	public int getUnprocessedItems() {
		return unprocessedItems;
	}

	public void setUnprocessedItems(int unprocessedItems) {
		this.unprocessedItems = unprocessedItems;
	}

	/**
	 * The time accessors come after all the count accessors, in a different order from the field
	 * declarations.
	 */
	public long getWebkitStartTime() {
		return webkitStartTime;
	}

	public void setWebkitStartTime(long webkitStartTime) {
		this.webkitStartTime = webkitStartTime;
	}

	public long getWebkitEndTime() {
		return webkitEndTime;
	}

	public void setWebkitEndTime(long webkitEndTime) {
		this.webkitEndTime = webkitEndTime;
	}

	public long getAlJobStartTime() {
		return alJobStartTime;
	}

	public void setAlJobStartTime(long alJobStartTime) {
		this.alJobStartTime = alJobStartTime;
	}

	public long getAlJobEndTime() {
		return alJobEndTime;
	}

	public void setAlJobEndTime(long alJobEndTime) {
		this.alJobEndTime = alJobEndTime;
	}

	
}
