package com.hp.hpl.ccs.jobserver.helper;

/**
 * Host and port of a memcached server.
 */
public class MemcachedInfo {

	private String host;

	private int port;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
