/*
 * Job contract; the shown jobs wrap execute in these exclusive flag methods.
 */
package com.hp.hpl.ccs.jobserver.job;

interface IJob {
	String getJobName();
	
	boolean continueProcessing() ;

	void setExclusiveFlag() ;

	void clearExclusiveFlag() ;

	void execute();
}
