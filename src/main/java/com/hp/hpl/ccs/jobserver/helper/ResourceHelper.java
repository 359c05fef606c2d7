/*
 * Builds file paths and storage names for job resources and exposes configuration lookups. Local
 * directories are split by the current date and by the half-hour slot from getHourPartIndex, and
 * they are created on demand. Relative image sub-directories are split by date and hour. It also
 * copies proxy settings from configuration into JVM system properties and returns the fixed bucket
 * and folder names.
 */
package com.hp.hpl.ccs.jobserver.helper;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceHelper
{
    private static ConfigProperties cHelper = ConfigProperties.getInstance();
    private static Log log = LogFactory.getLog(ResourceHelper.class);

    /**
     * Built once at class load from the bucket prefix followed by the server environment name.
     */
    private static String DEFAULT_BUCKET_NAME = ConfigProperties.getInstance()
            .getString("cloud.jobServer.bucketOrContainer.prefix")
            + ConfigProperties.getInstance().getString("server.environment");
	private static final String SYSTEM_HTTP_PROXY_HOST = "http_proxyHost";
	private static final String SYSTEM_HTTP_PROXY_PORT = "http_proxyPort";
	private static final String JVM_HTTP_PROXY_HOST = "http.proxyHost";
	private static final String JVM_HTTP_PROXY_PORT = "http.proxyPort";
	private static final String PROXY_SET = "proxySet";

	private static String resourceDir;

	/**
	 * Gives the hour and the half, e.g. 14:45 gives "14-1" and 14:30 gives "14-0", since only
	 * minutes above 30 count as the second half.
	 */
	public static String getHourPartIndex(Timestamp time)
    {
       int minute = DateHelper.getMinute(time);
       int hour24 = DateHelper.getHour24(time);
       return hour24 + "-" + (minute > 30 ? 1 : 0);
    }
    
    
    /**
     * The path is resource.base.dir/store/pageSemantics/yyyyMMdd/hour-half from the current time,
     * so calls on either side of a slot boundary get different directories.
     */
    public static File getPageSemanticsDir(String resourceId)
    {
       String baseDir=cHelper.getString("resource.base.dir");
       Timestamp now = DateHelper.now();
       File pageSemanticsDir =new File(baseDir,
            "store/pageSemantics/" + DateHelper.toString(now, "yyyyMMdd")
                  + "/" + getHourPartIndex(now));
	   if(!pageSemanticsDir.exists())
	   {
	      pageSemanticsDir.mkdirs();
	   }
	   // mkdirs can fail without throwing, so existence is checked again, and a failure becomes an
	   // IllegalArgumentException.
	   if(!pageSemanticsDir.exists()){
	      throw new IllegalArgumentException("create dir ->"+
               pageSemanticsDir.getAbsolutePath()+" failed, maybe disk is full or dirs is out of limit (32999)");
	   }
       return pageSemanticsDir;
    }
    
	public static String getPageSemanticsFilePath(String resourceId, int pageNo)
	{
		// The file name is id-page-ps.htm, e.g. id abc and page 2 give abc-2-ps.htm.
		return new File(getPageSemanticsDir(resourceId), resourceId + "-" + pageNo + "-ps.htm").getAbsolutePath();
	}
	
	public static File getImageDir(String resourceId, int pageNo)
    {
       String baseDir=cHelper.getString("resource.base.dir");
       Timestamp now = DateHelper.now();
       // Same date and slot layout under store/images, with the page number as the last level.
       File dir =new File(baseDir,
            "store/images/" + DateHelper.toString(now, "yyyyMMdd")+"/"+getHourPartIndex(now)+"/"+pageNo);
       if(!dir.exists()){
           dir.mkdirs();
       }
       // Unlike getPageSemanticsDir, this returns null instead of throwing when the directory
       // cannot be created.
       return dir.exists()?dir:null;
    }

	public static String getProperty(String key)
	{
		return cHelper.getString(key);
	}

	public static List<String> getProperties(String prefix)
	{
		return cHelper.getStrings(prefix);
	}

	public static boolean getBooleanProperty(String key)
	{
		return cHelper.getBoolean(key);
	}

	public static boolean getBooleanProperty(String key, boolean defaultValue)
	{
		return cHelper.getBoolean(key, defaultValue);
	}

	/**
	 * The JVM's standard HTTP handling reads http.proxyHost and http.proxyPort, so this maps the
	 * configured http_proxyHost and http_proxyPort onto those names.
	 */
	public static void setProxyProperties()
	{
		System.setProperty(PROXY_SET, cHelper.getString(PROXY_SET));
		// The switch is read from configuration, not from the system property just set.
		if (ResourceHelper.getBooleanProperty(PROXY_SET))
		{
			System.setProperty(JVM_HTTP_PROXY_HOST, cHelper.getString(SYSTEM_HTTP_PROXY_HOST));
			System.setProperty(JVM_HTTP_PROXY_PORT, cHelper.getString(SYSTEM_HTTP_PROXY_PORT));
            if(log.isDebugEnabled())
                log.debug(":::[setProxyProperties()]proxy enabled,http.proxyHost->"
                    + cHelper.getString(SYSTEM_HTTP_PROXY_HOST) + ",http.proxyPort->"
                    + cHelper.getString(SYSTEM_HTTP_PROXY_PORT));
		}
		else
		{
			// A disabled proxy is written as empty strings rather than by removing the properties.
			System.setProperty(JVM_HTTP_PROXY_HOST, "");
			System.setProperty(JVM_HTTP_PROXY_PORT, "");
            if(log.isDebugEnabled())
                log.debug(":::[setProxyProperties()]proxy disabled");
		}
	}

	public static String getBaseDir()
	{
		// Cached after the first non-null read; a missing key is looked up again on each call.
		if (resourceDir == null)
		{
			resourceDir = ConfigProperties.getInstance().getString("pdm.resource.dir");
		}
		return resourceDir;
	}

	public static String getPageSemanticsFileDir(Date date, long id)
	{
		// Gives baseDir/yyyyMMdd/ps/id/ with a trailing slash.
		return FileHelper.combinePath(getBaseDir(), DateHelper.toString(date, "yyyyMMdd") + "/"
		                + PAGE_SEMANTICS_PREFIX + "/" + id + "/");
	}

	public static String getContentXMLFileName(Date date, int seqNo)
	{
		// A random UUID in the name makes each call return a new file name, even for the same date
		// and sequence number.
		return FileHelper.combinePath(getBaseDir(), DateHelper.toString(date, "yyyyMMdd") + "/"
		                + DateHelper.toString(date, "HH") + "/" + seqNo + "/" + "content-" + UUID.randomUUID() + ".xml");
	}

	public static String getImageSubDir(String prefix)
	{
		// Relative path prefix/yyyyMMdd/HH/ from the current time; the indexed form appends the
		// index, so getPageSemanticsImageSubDir(3) gives ps/yyyyMMdd/HH/3.
		return prefix + "/" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd/HH/");
	}

	public static String getImageSubDir(String prefix, int index)
	{
		return prefix + "/" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd/HH/") + index;
	}

	public static final String PAGE_SEMANTICS_PREFIX = "ps";

	public static String getPageSemanticsImageSubDir(int index)
	{
	    return getImageSubDir(PAGE_SEMANTICS_PREFIX, index);
	}
	
	public static String getDefaultBucket(){
	  return DEFAULT_BUCKET_NAME;
	}
	
	/**
	 * Fixed folder names for images, PDFs, HTML and content XML.
	 */
	public static String getS3ImageDir(){
       return "images";
    }
	public static String getS3PDFDir(){
       return "pdf";
    }
	public static String getS3HTMLDir(){
       return "html";
    }
	public static String getS3ContentXmlDir(){
       return "contentxml";
    }
}
