/*
 * Fetches feeds with the Rome library, cuts their entry list to an index range and wraps the
 * outcome in SyndFeedEx; it also reads a pipe-separated list of feed sources. Every public
 * getFeedItemUrls overload ends in one private method. That method downloads the feed to a temp
 * file, drops any text before the XML prolog or rss tag into a second temp file, parses that file
 * and slices its entries, then deletes both files in a finally block. A failed download, a file
 * with no start tag and a parse error each give an unavailable, blocked SyndFeedEx rather than an
 * exception, while I/O errors from reading the files propagate.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RSS-related functions
 */
public class RSSUtil {    
	
    private static Log log = LogFactory.getLog(RSSUtil.class);
    
    /**
     * Get rss item urls
     * @param rssUrl
     * @param numItem
     * @param timeout
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws FeedException
     */
    public static SyndFeedEx getFeedItemUrls(String rssUrl, int numItem, int timeout) throws IOException, IllegalArgumentException, FeedException{
    	// The string is parsed as a URL first, so a malformed string throws MalformedURLException,
    	// an IOException, before anything is downloaded.
    	return getFeedItemUrls(new URL(rssUrl), numItem, timeout);
    }
    
    /**
     * Get rss item urls
     * @param rssUrl
     * @param numItem
     * @param timeout
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws FeedException
     */    
    public static SyndFeedEx getFeedItemUrls(URL rssUrl, int numItem, int timeout) throws IOException, IllegalArgumentException, FeedException{
    	// numItem becomes an exclusive upper index from 0, so numItem 10 asks for the first ten
    	// entries.
    	return getFeedItemUrls(rssUrl, 0, numItem, timeout);
    }
    
    /**
     * Get rss item urls
     * @param rssUrl
     * @param fromIndex
     * @param toIndex
     * @param timeout
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws FeedException
     */    
    public static SyndFeedEx getFeedItemUrls(String rssUrl, int fromIndex, int toIndex, int timeout) throws IOException, IllegalArgumentException, FeedException{
    	// fromIndex is inclusive and toIndex exclusive, with the same clamping as the URL-based
    	// path.
    	return getFeedItemUrls(new URL(rssUrl), fromIndex, toIndex, timeout);
    }
    
    /**
     * Get rss item urls
     * @param rssUrl
     * @param fromIndex
     * @param toIndex
     * @param timeout
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     */
    @SuppressWarnings("unchecked")
	private static SyndFeedEx getFeedItemUrls(URL rssUrl, int fromIndex, int toIndex, int timeout) throws IOException, IllegalArgumentException{
      // Steps run in a fixed order: download, drop the leading text, write the cleaned copy,
      // parse, slice; the outer finally removes both temp files on every exit, exceptions
      // included.
      InputStream is = null;
      File tmpOrigXmlFile = null;
      File tmpNewXmlFile = null;
      boolean downloadFlag = false;
      
    	tmpOrigXmlFile = File.createTempFile("originalRss.xml", ".tmp");
		tmpNewXmlFile = File.createTempFile("newRss.xml", ".tmp");
		
		SyndFeedInput input = null;
		SyndFeed feed = null;
		SyndFeedEx feedEx = null;
		int _fromIndex = fromIndex;
		int _toIndex = toIndex;
	        
	        try {
	        // A false return leaves feedEx null, which is turned into an unavailable, blocked
	        // result further down.
	        downloadFlag = WebServiceHelper.download(rssUrl.toString(), tmpOrigXmlFile.getAbsolutePath());
	        
	        if(downloadFlag){
	            // filter out the meaningless characters at the head
	            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(tmpOrigXmlFile), ConfigProperties.charset);
	            BufferedReader lineReader = new BufferedReader(inputStreamReader);
	            StringBuilder resultSb = new StringBuilder();
	            String line;
	            boolean isFindXmlStartTag = false;
	            int xmlStartIndex = -1;
	            boolean isFindRssStartTag = false;
	            int rssStartIndex = -1;
	            try {
	            while ((line = lineReader.readLine()) != null) {
	            	// Lines are dropped until a start tag is found. The line holding it is kept
	            	// from the tag onward, and every later line is kept whole. For example,
	            	// "junk", "ab<?xml version=..." and "<rss ..." keep only "<?xml version=..."
	            	// and the rss line.
	            	if(!isFindXmlStartTag && !isFindRssStartTag){	            		
		                // The prolog is tested before the rss tag, so a line holding both is kept
		                // from the prolog.
		                xmlStartIndex = line.indexOf("<?xml ");
		                if (xmlStartIndex != -1) {
		                    isFindXmlStartTag = true;
		                    resultSb.append(line.substring(xmlStartIndex)).append("\n");
		                    continue;
		                }
		                rssStartIndex = line.indexOf("<rss ");
		                if (rssStartIndex != -1) {
		                	isFindRssStartTag = true;
		                    resultSb.append(line.substring(rssStartIndex)).append("\n");
		                }
	            	}else{
	            		// Each kept line gets "\n", so the original line endings are normalized.
	            		resultSb.append(line).append("\n");
	            	}
	            }
	            } finally {
	            // Closing in finally means the temp file is not left open when it is deleted
	            // later.
	            lineReader.close();
	            inputStreamReader.close();
	            }
	            
	            // The cleaned text is written whether or not a tag was found, but it is parsed
	            // only if one was.
	            printToFile(tmpNewXmlFile.getAbsolutePath(), resultSb.toString());
	            
	            // Without a prolog or rss tag the file is not treated as a feed, and feedEx stays
	            // null.
	            if(isFindXmlStartTag || isFindRssStartTag){
	            	XmlReader reader = null;

	        		input = new SyndFeedInput();
	        		reader = new XmlReader(tmpNewXmlFile);
	                // setDefaultEncoding is static in Rome, so this UTF-8 default applies to every
	                // XmlReader in the process.
	                XmlReader.setDefaultEncoding("UTF-8");
	        		try {
	        			feed = input.build(reader);
	        			List<SyndEntry> entries = feed.getEntries();
	        			boolean changed = false;
	        			// toIndex at or past the end is clamped to the size, a negative fromIndex
	        			// becomes 0, and changed records whether slicing is needed. With 25
	        			// entries, (0, 10) keeps entries 0 to 9. (0, 50) clamps toIndex to 25 and
	        			// leaves the list untouched. (30, 40) clamps toIndex to 25, sees 30 > 25
	        			// and ends with no entries.
	        			if(_toIndex >= entries.size()){
	        				_toIndex = entries.size();
	        			}else{
	        				changed = true;
	        			}
	        			if(_fromIndex < 0){
	        				log.warn(":::[getFeedItemUrls]fromIndex->"+_fromIndex+"<0,set to 0");
	        				_fromIndex = 0;
	        			}else if(_fromIndex > 0){
	        				changed = true;
	        			}
	        			// This only logs. The copy loop then runs zero times and the feed is left
	        			// with an empty entry list.
	        			if(_fromIndex > _toIndex){
	        				log.warn(":::[getFeedItemUrls]fromIndex->"+_fromIndex+">toIndex->"+_toIndex+",no result returned");
	        			}
	        			if(changed){
	        				//copy entries in specified range to a new list then replace the old one
	        				List<SyndEntry> limitedEntries = new ArrayList<SyndEntry>();
	        				for(int i=_fromIndex;i<_toIndex;i++){
	        					limitedEntries.add(entries.get(i));
	        				}
	        				// The feed gets a new list; the parsed list itself is not trimmed in
	        				// place.
	        				feed.setEntries(limitedEntries);
	        			}
	        			// Success is marked available and not blocked; callers read these flags
	        			// instead of catching exceptions.
	        			feedEx = new SyndFeedEx(true, false, rssUrl.toString(), feed);
	        			if(!"".equals(feed.getCopyright())){
	        				feedEx.setCopyright(feed.getCopyright());
	        			}
	        		} catch (FeedException e1) {
	        			log.error(":::[getFeedItemUrls]url->"+rssUrl+",msg->"+e1.getMessage());
	            	  	// A parse failure is reported as unavailable and blocked, the same as the
	            	  	// download and no-tag failures.
	            	  	feedEx = new SyndFeedEx(false, true, rssUrl.toString(), null);
	        		} finally {
	        			reader.close();
	        		}
	            }
	        }	        
	        
      // Covers the failed-download and no-start-tag paths.
      if(feedEx == null){
    	  feedEx = new SyndFeedEx(false, true, rssUrl.toString(), null);
      }
      if(log.isDebugEnabled()){
          log.debug(":::[getFeedItemUrls]entries->"+(feed!=null&&feed.getEntries()!=null?feed.getEntries().size():0)+",fromIndex->"+_fromIndex+",toIndex->"+_toIndex);
      }
      
      } finally {
      // Runs whether or not an exception escaped above.
      if(tmpOrigXmlFile!=null){
      	tmpOrigXmlFile.delete();
      }
      if(tmpNewXmlFile!=null){
      	tmpNewXmlFile.delete();
      }
      }
      
      return feedEx;
    }
    
    /**
     * Writes content to the file as UTF-8, replacing any old content. A missing directory or
     * unknown charset only prints a stack trace and returns normally.
     */
    public static void printToFile(String outputFile, String content) {
        try {
            PrintStream out = new PrintStream(outputFile, "utf-8");
            out.print(content);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Get rss item urls
     * @param rssUrl
     * @param fromIndex
     * @param toIndex
     * @param timeout
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     */    
    @SuppressWarnings("unchecked")
    @Deprecated
	private static SyndFeedEx getFeedItemUrlsLegacy(URL rssUrl, int fromIndex, int toIndex, int timeout) throws IOException, IllegalArgumentException{
      InputStream is = null;
			URLConnection conn = rssUrl.openConnection();
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.10) Gecko/20100914 Firefox/3.6.10");
	        conn.addRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
	        conn.addRequestProperty("Accept-Charset","ISO-8859-1,utf-8;q=0.7,*;q=0.7");
	        conn.addRequestProperty("Accept-Language","en-us,en;q=0.5");
	        conn.addRequestProperty("Accept-Encoding", "gzip,deflate");
	        conn.setConnectTimeout(timeout);
	        conn.setReadTimeout(timeout);
	        is = conn.getInputStream();
	        // Only a response with gzip content encoding is unzipped; any other response is read
	        // as it is.
	        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
	            is = new BufferedInputStream(new GZIPInputStream(is));
	        } else {
	            is = new BufferedInputStream(is);
	        }
  		XmlReader reader = null;
    	// With a Content-Type header, XmlReader weighs its charset hint against the XML prolog,
    	// and the true flag makes it lenient about encodings that conflict or are unknown.
    	if (conn.getHeaderField("Content-Type") != null) {
    		reader = new XmlReader(is, conn.getHeaderField("Content-Type"), true);
    	} else {
    		reader = new XmlReader(is, true);
    	}
		SyndFeedInput input = new SyndFeedInput();
		SyndFeed feed = null;
		SyndFeedEx feedEx = null;
		int _fromIndex = fromIndex;
		int _toIndex = toIndex;
		try {
			feed = input.build(reader);
			List<SyndEntry> entries = feed.getEntries();
			boolean changed = false;
			if(_toIndex >= entries.size()){
				_toIndex = entries.size();
			}else{
				changed = true;
			}
			if(_fromIndex < 0){
				log.warn(":::[getFeedItemUrls]fromIndex->"+_fromIndex+"<0,set to 0");
				_fromIndex = 0;
			}else if(_fromIndex > 0){
				changed = true;
			}
			if(_fromIndex > _toIndex){
				log.warn(":::[getFeedItemUrls]fromIndex->"+_fromIndex+">toIndex->"+_toIndex+",no result returned");
			}
			if(changed){
				//copy entries in specified range to a new list then replace the old one
				List<SyndEntry> limitedEntries = new ArrayList<SyndEntry>();
				for(int i=_fromIndex;i<_toIndex;i++){
					limitedEntries.add(entries.get(i));
				}
				feed.setEntries(limitedEntries);
			}
			feedEx = new SyndFeedEx(true, false, rssUrl.toString(), feed);
		} catch (FeedException e1) {
			log.error(":::[getFeedItemUrls]url->"+rssUrl+",msg->"+e1.getMessage());
    	  	feedEx = new SyndFeedEx(false, true, rssUrl.toString(), null);
		} finally{
			// The reader and the raw stream are both closed whether parsing succeeds or fails.
			reader.close();
			is.close();
		}
      if(log.isDebugEnabled()){
          log.debug(":::[getFeedItemUrls]entries->"+(feed!=null&&feed.getEntries()!=null?feed.getEntries().size():0)+",fromIndex->"+_fromIndex+",toIndex->"+_toIndex);
      }
      return feedEx;
    }
    
    /**
     * Reads one source per line as lang|type|name|url and returns a SyndFeedEx for each valid
     * line, in file order; fields after the fourth are ignored.
     */
    public static List<SyndFeedEx> parseRSSSourceFile(Reader reader) throws IOException {
        List<SyndFeedEx> result = new ArrayList<SyndFeedEx>(0);
        BufferedReader bufReader = new BufferedReader(reader);
        String line = null;
        while ((line = bufReader.readLine()) != null) {
            // e.g. line = 0|0|Epoch Times (US)<Epoch-Times>|http://www.theepochtimes.com/news/feed/index.xml|20081231
        	if(line.startsWith("#") || "".equals(line.trim())){
        		continue;
        	}
            // Lines starting with # and blank lines were skipped above. An exception while
            // handling one line is logged and drops only that line.
            try {
                String[] temp = StringHelper.split(line, "|");
                // A line with fewer than four fields is logged and skipped.
                if(temp.length < 4){
                	log.error(":::[parseRSSSourceFile]invalid line->"+line+",should be lang|type|name|http://xxx/news");
                	continue;
                }
                String feedLang = temp[0];
                String feedType = temp[1];
                String name = temp[2];
                // Only the URL is trimmed; lang and type go to toInteger unchanged.
                String url = temp[3].trim();
                if("".equals(url)){
                	log.error(":::[parseRSSSourceFile]url is nulll");
                	continue;
                }
                // Uses the source-list constructor, so available, blocked and syndFeed keep their
                // defaults.
                SyndFeedEx feedEx = new SyndFeedEx(toInteger(feedLang), toInteger(feedType), name, url);
                result.add(feedEx);
            } catch (Exception e) {
            	log.error(":::[parseRSSSourceFile]err->"+e.getMessage(), e);
                continue;
            }
        }

        return result;
    }
    
    /**
     * Gives null instead of throwing for null or non-numeric input; Integer.valueOf does not trim,
     * so "12" gives 12 but " 12" gives null.
     */
    public static Integer toInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
	
    /**
     * These are JVM-wide properties, so every later HTTP connection in the process uses the proxy.
     * Nothing is set when proxying is off or both host and port are null.
     */
    private static void setSystemProxy(boolean isNeedProxy, String proxyHost, String proxyPort){
        if(isNeedProxy && (proxyHost != null || proxyPort != null)){
           System.setProperty("http.proxyHost", proxyHost);
		   System.setProperty("http.proxyPort", proxyPort);
        }          
    }  
    
	/**
	 * Manual check that fetches the first ten items of a sample feed through a proxy, with 200 as
	 * the timeout, and discards the result.
	 */
	public static void main(String[] args) {
		try {
		  setSystemProxy(true, "proxy.example", "8080");
		  getFeedItemUrls("http://rss.sina.com.cn/news/china/focus15.xml", 10, 200);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FeedException e) {
			e.printStackTrace();
		}
	}

}
