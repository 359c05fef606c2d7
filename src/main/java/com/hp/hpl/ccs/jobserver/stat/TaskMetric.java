/*
 * Records one event from the batch, webkit, algorithm or response stage: the batch number, the
 * task ids it covers, an integer event code, the time it occurred and a count. The event code is
 * stored as a raw int, so callers pass METRICS_TYPE.value() rather than the enum, and nothing here
 * checks that the int matches a constant. Both full constructors start a fresh ArrayList for
 * taskIds; one adds a single id and the other copies a whole list.
 */
package com.hp.hpl.ccs.jobserver.stat;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务：batch webkit algorithm response
 * 指标：各阶段任务的事件类型、发生时间与数量
 */
public class TaskMetric {
	 
	private String batchNo;
	private List<Long> taskIds;//一个发送任务，可能由多个返回构成，所以taskId会有多个
	private int metricsType;
	private long occurTime;
	private int count;
	
	/**
	 * Event codes are grouped by range: 1 to 219 webkit job, 301 to 310 algorithm job, 401 to 413
	 * response job, 501 processed items, 5220 to 5260 per-task webkit stages and 5320 to 5375
	 * per-task ALJob stages. The webkit job failure codes are the negatives of their success
	 * codes, for example 21 and -21 for available feeds.
	 */
	public static enum METRICS_TYPE {
		
		WEBKITJOB_START_EVENT(1,""),
		
		WEBKITJOB_AVAILABLE_FEEDS_EVENT(21,""),
		WEBKITJOB_AVAILABLE_FEEDS_FAILED_EVENT(-21,""),
		
		WEBKITJOB_FETCHED_ITEMS_EVENT(25,""),
		
		WEBKITJOB_NEED_PROCESSED_ITEMS_EVENT(28,""),
		WEBKITJOB_NEED_PROCESSED_ITEMS_FAILED_EVENT(-28,""),
		
		WEBKITJOB_NEED_BLOCKED_ITEMS_EVENT(30,""),
		WEBKITJOB_NEED_BLOCKED_ITEMS_FAILED_EVENT(-30,""),
		
		WEBKITJOB_SEND_EVENT(210,""),
		WEBKITJOB_SEND_FAILED_EVENT(-210,""),
		
		WEBKITJOB_END_EVENT(219,""),
		
		ALGORITHMJOB_START_EVENT(301,""),		
		ALGORITHMJOB_SEND_EVENT(303,""),
		ALGORITHMJOB_SEND_FAILED_EVENT(305,""),
		ALGORITHMJOB_END_EVENT(310,""),
		
		ALRESPONSE_JOB_START_EVENT(401,""),
		ALRESPONSE_JOB_END_EVENT(403,""),
		ALRESPONSE_MJOB_START_EVENT(411,""),
		ALRESPONSE_MJOB_END_EVENT(413,""),
		PROCESSED_ITEMS(501,""),
		
		WEBKIT_TASK_RECEIVE_EVENT(5220,""),
		WEBKIT_TASK_START_EVENT(5230,""),
		WEBKIT_TASK_END_EVENT(5250,""),
		WEBKIT_TASK_RETURNED_EVENT(5260,""),
		
		
		ALJob_TASK_RECEIVE_EVENT(5320,""),
		ALJob_TASK_START_EVENT(5330,""),
		ALJob_TASK_ALGORITHM_START_EVENT(5340,""),
		ALJob_TASK_ALGORITHM_END_EVENT(5342,""),
		ALJob_TASK_END_EVENT(5350,""),
		ALJob_TASK_RETURNED_EVENT(5370,""),
		ALJob_TASK_MRETURNED_EVENT(5375,""),
		
		;

		/**
		 * value is the int a caller stores in TaskMetric.metricsType. desc is returned exactly as
		 * it was given to the constructor.
		 */
		private int value;
		private String desc;
		
		private METRICS_TYPE(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}

		public int value() {
			return value;
		}
		public String desc() {
			return desc;
		}
	}
	
	/**
	 * The no-arg constructor leaves taskIds null until setTaskIds is called, so getTaskIds can
	 * return null.
	 */
	public TaskMetric(){
		
	}
	public TaskMetric(String batchNo, long taskId, int metricsType, long occurTime, int count){
		this.batchNo = batchNo;
		// The field is always null at this point in a constructor, so a new list is always
		// created. The single id, for example -1 from TaskMetricsManager, becomes its only
		// element.
		if(this.taskIds == null)
			this.taskIds = new ArrayList<Long>();
		this.taskIds.add(taskId);
		this.occurTime = occurTime;
		this.count = count;
		this.metricsType = metricsType;
	}
	public TaskMetric(String batchNo,  List<Long> taskIds, int metricsType, long occurTime, int count){
		this.batchNo = batchNo;
		if(this.taskIds == null)
			this.taskIds = new ArrayList<Long>();
		// Copies the caller's ids into the new list, so later changes to the argument list do not
		// show here. A null argument makes addAll throw NullPointerException.
		this.taskIds.addAll(taskIds);
		this.occurTime = occurTime;
		this.count = count;
		this.metricsType = metricsType;
	}
	public List<Long> getTaskIds() {
		return taskIds;
	}
	/**
	 * Stores the given list reference itself, unlike the list constructor, which copies the ids.
	 */
	public void setTaskIds(List<Long> taskIds) {
		this.taskIds = taskIds;
	}
	
	public String getBatchNo() {
		return batchNo;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public long getOccurTime() {
		return occurTime;
	}
	public void setOccurTime(long occurTime) {
		this.occurTime = occurTime;
	}
	
	public int getMetricsType() {
		return metricsType;
	}
	public void setMetricsType(int metricsType) {
		this.metricsType = metricsType;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	@Override
	public String toString() {
		// The output starts with a newline and puts each field on its own line. taskIds prints in
		// List form, for example [7].
		return "\nTaskMetrics\n"+
				"batchNo:" + batchNo+
				"\ntaskId:" + taskIds+
				"\noccurTime:" + occurTime+
				"\nmetricsType:" + metricsType+
				"\ncount:" + count;
	}
	
}
