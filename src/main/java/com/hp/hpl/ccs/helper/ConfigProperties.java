package com.hp.hpl.ccs.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings of the job server, read once from the classpath file config.properties. Each static
 * field takes the key of the same name; other keys are read by name through getInstance().
 */
public class ConfigProperties {
	private static Log log = LogFactory.getLog(ConfigProperties.class);

	public static final String CONFIG_FILE = "config.properties";

	// Created before the fields below, which read from it.
	private static final ConfigProperties instance = new ConfigProperties();

	// hosts
	public static String alServerURL = instance.getString("alServerURL");
	public static int alServerMaxSize = instance.getInt("alServerMaxSize", 10);
	public static String wkServerURL = instance.getString("wkServerURL");
	public static int wkServerMaxSize = instance.getInt("wkServerMaxSize", 10);
	public static String imageProcesserApiUrl = instance.getString("imageProcesserApiUrl");
	public static boolean useImageProcesser = instance.getBoolean("useImageProcesser", false);
	public static String imageProcesserPath = instance.getString("imageProcesserPath");

	// FTP server the content XML is stored on
	public static String ftpServerUrl = instance.getString("ftpServerUrl");
	public static int ftpServerPort = instance.getInt("ftpServerPort", 21);
	public static String ftpTopicselectUser = instance.getString("ftpTopicselectUser");
	public static String ftpTopicselectUserPassword = instance.getString("ftpTopicselectUserPassword");

	// HTTP proxy
	public static boolean enableProxy = instance.getBoolean("enableProxy", false);
	public static String proxyHost = instance.getString("proxyHost");
	public static int proxyPort = instance.getInt("proxyPort", 0);

	// folders
	public static String jsonBasedir = instance.getString("jsonBasedir");
	public static String pageSemanticsBasedir = instance.getString("pageSemanticsBasedir");
	public static String imagesBasedir = instance.getString("imagesBasedir");

	// behaviour
	public static String charset = instance.getString("charset", "UTF-8");
	public static String siteCloudProvider = instance.getString("siteCloudProvider");
	public static boolean isRemoveJSON = instance.getBoolean("isRemoveJSON", false);
	public static boolean isRemovePageSemantics = instance.getBoolean("isRemovePageSemantics", false);
	public static boolean isTestMode = instance.getBoolean("isTestMode", false);
	public static boolean isTrackMode = instance.getBoolean("isTrackMode", false);
	public static int rssThreadCount = instance.getInt("rssThreadCount", 4);
	public static int rssThreadTimeout = instance.getInt("rssThreadTimeout", 30000);

	private Properties properties = new Properties();

	private ConfigProperties() {
		InputStream in = ConfigProperties.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		if (in == null) {
			log.error(":::[ConfigProperties]" + CONFIG_FILE + " not found on the classpath");
			return;
		}
		try {
			properties.load(in);
		} catch (IOException e) {
			log.error(":::[ConfigProperties]reading " + CONFIG_FILE + " failed", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static ConfigProperties getInstance() {
		return instance;
	}

	/**
	 * Feeds (or items) handled per batch by the monitor and manual jobs.
	 */
	public static int getMonitorJobBatchSize() {
		return instance.getInt("monitorJobBatchSize", 10);
	}

	/**
	 * True: pages are rendered by the webkit service (webkitService.url); false: by the old
	 * webkit server (wkServerURL).
	 */
	public boolean useWebkitService() {
		return getBoolean("useWebkitService", true);
	}

	/**
	 * The trimmed value, or null when the key is missing.
	 */
	public String getString(String key) {
		String value = properties.getProperty(key);
		return value != null ? value.trim() : null;
	}

	private String getString(String key, String defaultValue) {
		String value = getString(key);
		return (value == null || value.length() == 0) ? defaultValue : value;
	}

	/**
	 * The default when the key is missing, empty or not a number.
	 */
	public int getInt(String key, int defaultValue) {
		String value = getString(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			log.warn(":::[getInt]" + key + "->" + value + " is not a number, using " + defaultValue);
			return defaultValue;
		}
	}

	public long getLong(String key, long defaultValue) {
		String value = getString(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			log.warn(":::[getLong]" + key + "->" + value + " is not a number, using " + defaultValue);
			return defaultValue;
		}
	}

	/**
	 * True only for "true" (any case); a missing key gives false.
	 */
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * The values of all keys that start with prefix, in the order of their keys.
	 */
	public List<String> getStrings(String prefix) {
		List<String> values = new ArrayList<String>();
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			if (key.startsWith(prefix)) {
				values.add(getString(key));
			}
		}
		return values;
	}
}
