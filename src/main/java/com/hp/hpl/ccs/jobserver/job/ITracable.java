package com.hp.hpl.ccs.jobserver.job;

/**
 * implements this interface for run job rightly.
 */
public interface ITracable {
	/**
	 * get job batch no
	 */
	String getBatchNo();
}
