/*
 * Eagerly created singleton that returns a fixed client id string.
 */
package com.hp.hpl.ccs.jobserver.job;

public class JobResource {
	private static JobResource jobResource =  new JobResource();
	
	public static JobResource getInstance(){
		return jobResource;
	}
	
	public String getClientId(){
		return "JobServerEx";
	}

}
