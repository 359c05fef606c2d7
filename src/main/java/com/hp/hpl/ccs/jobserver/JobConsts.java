/*
 * Holds the key string "clientId" as a shared constant.
 */
package com.hp.hpl.ccs.jobserver;

public class JobConsts {
	
	public static final String CLIENT_ID = "clientId";

}
