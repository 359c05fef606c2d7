/*
 * Parses the query part of a URL into a name-to-value map, so that named parameters can be looked
 * up, with an empty string returned for any that are missing. It also splits the stored URL at the
 * indicator name=value pair into a base URL and a trailing parameter part. analysis must be called
 * first, and each call replaces the map. The stored URL is kept from the last non-empty call.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.helper.misc.StringHelper;

import java.util.HashMap;
import java.util.Map;

public class URLAnalysis {
	private Map<String, String> paramMap = new HashMap<String, String>();
	
	public static final String TS_USERNAME = CommonConsts.FEED_URL_REQ_PARAM.USERNAME_DEF.v();
	public static final String TS_PASSWORD = CommonConsts.FEED_URL_REQ_PARAM.PASSWORD_DEF.v();
	public static final String TS_IS_FULLCONTENT = CommonConsts.FEED_URL_REQ_PARAM.FULL_CONTENT_DEF.v();
	
	public static final String PARAM_START = CommonConsts.FEED_URL_REQ_PARAM.INDICATOR_DEF.v();
	public static final String PARAM_START_VALUE = CommonConsts.FEED_URL_REQ_PARAM.INDICATOR_VAL.v();
	private String webURL = "";
	
	public void analysis(String url){
		paramMap.clear();
		// An empty url clears the map but leaves the URL from the previous call, so getRealWebURL
		// and getAddParam still work on that older URL.
		if("".equals(url)) return;
		this.webURL = url;
		// With no '?', indexOf gives -1, so +1 yields 0 and the whole string is parsed as the
		// query.
		url = url.substring(url.indexOf('?')+1);
		String[] paramaters = url.split("&");
		for (String param : paramaters) {
			// Only exact name=value pieces are kept: "a=1" is stored, while "b", "a=" (split drops
			// the trailing empty part) and "c=1=2" are all skipped.
			String[] values = param.split("=");
			if (values.length == 2) {
				// A repeated name keeps its last value.
				paramMap.put(values[0], values[1]);
			}
		}
	}
	
	public String getParam(String name) {
		String value = paramMap.get(name);
		if (StringHelper.isEmpty(value)) {
			return "";
		}
		return value;
	}
	
	public String getTsUsername() {
		return getParam(TS_USERNAME);
	}
	
	public String getTsPassword() {
		return getParam(TS_PASSWORD);
	}
	
	public boolean isFullContent() {
		String value = getParam(TS_IS_FULLCONTENT);
		// Only the exact value "1" counts as true; "100" or "true" give false.
		if (StringHelper.isEmpty(value)) {
			return false;
		} else if (value.equals("1")) {
			return true;
		}
		return false;
	}
	
	public String getRealWebURL(){
		String newURLString = this.webURL;
		if ( !"".equals(this.webURL) &&  this.webURL.indexOf(PARAM_START + "=" + PARAM_START_VALUE) >= 0){
			// The cut ends one character before the pair, dropping the '?' or '&' in front of it:
			// for "...?a=1&P&b=2", where P is the pair, the result is "...?a=1".
			newURLString = this.webURL.substring(0, this.webURL.indexOf(PARAM_START + "=" + PARAM_START_VALUE) - 1);
		}
		return newURLString;
	}
	
	public String getAddParam(){
		String addParam = "";
		if ( !"".equals(this.webURL) &&  this.webURL.indexOf(PARAM_START + "=" + PARAM_START_VALUE) >= 0){
			// Returns the pair and everything after it, so for "...?a=1&P&b=2" the result is
			// "P&b=2"; it is empty when the pair is absent.
			addParam = this.webURL.substring(this.webURL.indexOf(PARAM_START + "=" + PARAM_START_VALUE), this.webURL.length());
		}
		return addParam;
	}
	
	
	/**
	 * Demo that parses a sample URL and prints a few lookups.
	 */
	public static void main(String[] args){
		String test = "http://xxx.com?tsextraindi=t0p01c&tsisfullcontent=100&tspassword=213";
		URLAnalysis urlAnalysis = new URLAnalysis();
		urlAnalysis.analysis(test);
		urlAnalysis.getRealWebURL();
		System.out.println("tsusername = " + urlAnalysis.getParam("tsusername"));
		System.out.println("tspassword = " + urlAnalysis.getParam("tspassword"));
		System.out.println("tsusername = " + urlAnalysis.getParam("tsisfullcontent"));
		
		
		System.out.println(urlAnalysis.getTsUsername());
		System.out.println(urlAnalysis.getTsPassword());
		System.out.println(urlAnalysis.isFullContent());
	}
}
