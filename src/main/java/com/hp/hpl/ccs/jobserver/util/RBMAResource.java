/*
 * Logs into a web site by scraping its login form and posting it back, then fetches pages with the
 * resulting session. One DefaultHttpClient and HttpContext serve every call, so cookies set during
 * login carry into later getPage calls. The expected order is getPage for the login page, login
 * with that HTML, further getPage calls, then close. verifyUrlWithAuthorization runs the first two
 * steps and reports the outcome as a JSON status string.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.ConfigProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RBMAResource {
	
	private  DefaultHttpClient client ;
	private  HttpContext localContext ;
	private  CookieStore cookiestore ;
	
	private static Log log = LogFactory.getLog(RBMAResource.class);
	
	/**
	 * Sets a desktop browser user agent and follows at most one redirect. It routes requests
	 * through an HTTP proxy when ConfigProperties enables one.
	 */
	public RBMAResource(){

		this.client = new DefaultHttpClient();
		this.localContext = new BasicHttpContext();
		this.cookiestore = new BasicCookieStore();
		client.getParams().setParameter("http.useragent","Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:12.0) Gecko/20100101 Firefox/12.0");
		client.getParams().setParameter("http.protocol.handle-redirects",true);
		client.getParams().setParameter("http.protocol.max-redirects",1);
		if(ConfigProperties.getInstance().enableProxy){
			
			HttpHost proxy = new HttpHost(ConfigProperties.getInstance().proxyHost, ConfigProperties.getInstance().proxyPort, "http");
			client.getParams().setParameter("http.route.default-proxy",proxy);
		}
	
	}
	
	
	/**
	 * Returns the body as a string, or an empty string on a 404 status or any exception, so
	 * callers cannot tell a failed fetch from an empty page.
	 */
	public String getPage(String url){
		String content = "";
		try {
			HttpGet request = new HttpGet(url);

			log.info("::: RBMAResource: Fetching " + url);

			HttpResponse response = this.client
					.execute(request, this.localContext);
			if (response.getStatusLine().getStatusCode() == 404) {
				request.abort();
				log.info("::: RBMAResource:" + url + "not found.");
				return "";
			}
			HttpEntity entity = response.getEntity();
			log.info("::: entity.getContentLength:"
					+ entity.getContentLength());
			// A known length is read in one EntityUtils call. A negative length, which HttpClient
			// reports when the size is unknown, falls to the line-by-line read, which ends every
			// line with CRLF.
			if (response.getEntity().getContentLength() >= 0) {
				return EntityUtils.toString(response.getEntity());
			}else if(response.getEntity().getContentLength() ==0) {
				return "";
			}else{
				// unknown length: read the body line by line
				BufferedWriter out = null;
				InputStream instream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						instream));
				String line = null;
				StringBuffer pageContent = new StringBuffer();

				try {
					while ((line = reader.readLine()) != null) {
						pageContent.append(line + "\r\n");
					}
				} finally {
					reader.close();
					instream.close();
				}
				
				return  pageContent.toString();
			}
		}catch(Exception e){
			e.printStackTrace();
			
			return "";
		}

		
	}

	/**
	 * Posts the form fields taken from html to the rbma.login.url setting, or to the built-in
	 * address when that setting is empty. It returns the response body as the sign of success.
	 */
	public  String login(String html, String username, String password) {

		HttpPost httpost = new HttpPost(StringUtils.defaultIfEmpty(ConfigProperties.getInstance().getString("rbma.login.url"), "http://bbs.forum.example/#1028"));
	
		String content = "";
		try {
			List nvps = getFormElements(html, username, password);

			httpost.setEntity(new UrlEncodedFormEntity(nvps,
					"UTF-8"));

			HttpResponse response = this.client.execute(httpost, this.localContext);

			HttpEntity entity = response.getEntity();

			// Cookie names are only logged; the session cookies stay in the client's store for
			// later requests.
			List cookies = client.getCookieStore().getCookies();

			cookies = client.getCookieStore().getCookies();
			if (cookies.isEmpty()) {
				log.info(":::None");
			} else {
				for (int i = 0; i < cookies.size(); i++) {
					log.info(":::- " + ((Cookie) cookies.get(i)).getName());
				}
			}

			String entityStr = EntityUtils.toString(response.getEntity());
			
			//This method will return empty when login is not successful. Or will return the login page content.
			log.info("::: RBMAResource.login return string[0,100):"+ entityStr.substring(0, Math.min(100, entityStr.length())));
			// A body with "alert(" after its first character counts as a failed login and becomes
			// an empty string. Any exception, such as a page without a login form, also gives an
			// empty string.
			int index = entityStr.indexOf("alert(");
			if(index <= 0){
				return entityStr;
			}else{
				return "";
			}
			
		} catch (Exception e) {
			log.info("::: Login failed , please re-try.");
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Builds name/value pairs from every input of the first form named login, keeping each default
	 * value. The exceptions are uid, pwd and PersistentCookie, which get the username, the
	 * password and "no". With no such form, get(0) throws IndexOutOfBoundsException.
	 */
	public  List getFormElements(String html, String username, String password) {
				
		Document doc = Jsoup.parse(html);

		Element loginform = doc.select("form[name=login]").get(0);
		Elements inputElements = loginform.getElementsByTag("input");
		List nvps = new ArrayList();
		
		for (Element inputElement : inputElements) {

			String key = inputElement.attr("name");
			String value = inputElement.attr("value");

			if (key.equals("uid")) {
				value = username;
			} else if (key.equals("pwd")) {
				value = password;
			} else if (key.equals("PersistentCookie")) {
				value = "no";
			}
			nvps.add(new BasicNameValuePair(key, value));
		}

		return nvps;
	}


	/**
	 * Shuts down the connection manager, so this instance cannot send further requests.
	 */
	public  void close() {
		this.client.getConnectionManager().shutdown();
	}

	/**
	 * 
	 * @param url
	 * @param username
	 * @param password
	 * @return
	 * status:1 success,
	 *     -1 URL is not vaild, 
	 *     -5 username or password is incorrect
	 */
	public String verifyUrlWithAuthorization(String url , String username , String password){
		
		String retStr = "";
		
		// An empty page is reported as status -1, before login is tried and without closing the
		// client.
		String html = this.getPage(url);
		if(StringUtils.isEmpty(html)){
			retStr = "{\"status\":\"-1\",\"message\":\"maybe url is not vaild.\",\"url\":\""+url+"\"}";
			return retStr;
		}
		String result = login(html, username, password);
		
		// The client is closed whatever the login result, so the object is single use after this
		// call.
		close();
		if(StringUtils.isEmpty(result)){
			retStr = "{\"status\":\"-5\",\"message\":\"username or password is incorrect.\",\"url\":\""+url+"\"}";
		}else{
			
			retStr = "{\"status\":\"1\",\"message\":\"ok\",\"url\":\""+url+"\"}";
		}
		return retStr;
		 
	}
	
	public static void main(String[] args) {
		RBMAResource resourceClient = new RBMAResource();
		String ret = resourceClient.verifyUrlWithAuthorization("http://bbs.forum1.example/#1028", "USERNAME", "PASSWORD");
		resourceClient.close();
		System.out.println(ret);
		
		
		
	}


	
}
