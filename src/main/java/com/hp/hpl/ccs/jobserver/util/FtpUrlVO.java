/*
 * Holds the connection and listing settings of one FTP feed URL, filled by setters, read back
 * through getters (except prefix, which only toString shows), with no logic beyond its log string.
 */
package com.hp.hpl.ccs.jobserver.util;

/**
 * The parts of an ftp[s]:// feed URL (see FtpUtil.parseFtpUrl).
 */
public class FtpUrlVO {

	private String prefix;

	private String host;

	/**
	 * As a primitive it is 0 until setPort is called, so an unset port and a URL naming no port
	 * look the same to callers.
	 */
	private int port;

	private String username;

	private String password;

	private String remoteDir;

	private String fileWildFilter;

	private String ftpPreferDateFormat;

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * 0 when the URL names no port.
	 */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public String getFileWildFilter() {
		return fileWildFilter;
	}

	public void setFileWildFilter(String fileWildFilter) {
		this.fileWildFilter = fileWildFilter;
	}

	public String getFtpPreferDateFormat() {
		return ftpPreferDateFormat;
	}

	public void setFtpPreferDateFormat(String ftpPreferDateFormat) {
		this.ftpPreferDateFormat = ftpPreferDateFormat;
	}

	/**
	 * For the log; the password is left out.
	 */
	public String toString() {
		// Fields never set print as null, e.g. a VO with only a host gives
		// "{prefix->null,host->h,port->0,...}".
		return "{prefix->" + prefix + ",host->" + host + ",port->" + port + ",username->" + username + ",remoteDir->"
				+ remoteDir + ",fileWildFilter->" + fileWildFilter + ",ftpPreferDateFormat->" + ftpPreferDateFormat
				+ "}";
	}
}
