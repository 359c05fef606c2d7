/*
 * Static entry points that build a TaskMetric from a batch number, task id, event code, time and
 * count. The shorter overloads chain into the full one, filling in -1 as the task id and, in the
 * shortest overload, the current clock time in milliseconds.
 */
package com.hp.hpl.ccs.jobserver.stat;

import java.util.List;

/**
 * 服务：batch webkit algorithm response 各个发送、返回任务的指标数据收集管理
 */
public class TaskMetricsManager {
	
	public static void addMetrics(String batchNo, long taskId, int metricsType, long occurTime, int count){
		new TaskMetric(batchNo, taskId, metricsType, occurTime, count);
	}
	public static void addMetrics(String batchNo, int metricsType, long occurTime,  int count){
		addMetrics(batchNo, -1L, metricsType, occurTime, count);
	}
	public static void addMetrics(String batchNo, int metricsType, int count){
		addMetrics(batchNo, -1L, metricsType, System.currentTimeMillis(), count);
	}
	public static void addMetrics(List<TaskMetric> taskMetric){
		for(TaskMetric tm: taskMetric){
			
		}
	}
	
}
