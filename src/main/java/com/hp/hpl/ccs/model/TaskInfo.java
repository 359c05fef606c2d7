package com.hp.hpl.ccs.model;

/**
 * A manual output task: table TASK_INFO, mapped in TaskInfo.hbm.xml.
 * Two objects are equal when they have the same taskId (the task queues de-duplicate with contains).
 */
public class TaskInfo {

	private Long taskId;
	private Integer resourceType;

	public Long getTaskId() {
		return taskId;
	}

	public Integer getResourceType() {
		return resourceType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TaskInfo) || taskId == null) {
			return false;
		}
		return taskId.equals(((TaskInfo) obj).getTaskId());
	}

	@Override
	public int hashCode() {
		return taskId == null ? System.identityHashCode(this) : taskId.hashCode();
	}

	@Override
	public String toString() {
		return "TaskInfo[taskId=" + taskId + ",resourceType=" + resourceType + "]";
	}
}
