package com.hp.hpl.ccs.webkit.client.impl;

/**
 * Stand-in for the settings of the webkit rendering service client (not rebuilt): the client id
 * sent with every call and an optional HTTP proxy.
 */
public class ClientConfiguration {

	private String clientId;

	private boolean useProxy = false;

	private String proxyHost;

	private int proxyPort;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
}
