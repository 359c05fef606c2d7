/*
 * Moves files between the job server and FTP servers in both directions. For uploads,
 * page-semantics content is turned into NITF text and stored under a remote path, creating each
 * folder on the way; batchFtpStoreFile sends many files over one login. For downloads,
 * retrieveFeedItem parses an ftp URL with optional query parameters, lists matching files, skips
 * those whose item hash is already stored, copies each new file to a temp folder, uploads it to
 * cloud storage and returns FtpFeedItem records. Every transfer opens with ftpConnect, which
 * returns a connected client or null, then logs in and switches to passive mode before any
 * transfer.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.dao.IFeedItemDAO;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.util.aws.S3Util;
import com.hp.hpl.ccs.jobserver.vo.FtpUploadFileVo;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtil {

	private static final Log log = LogFactory.getLog(FtpUtil.class);
	
	/**
	 * Days added to endDatetime in date-format listing when the end is before tomorrow's start, so
	 * file names dated up to a week ahead still match.
	 */
	private static int UP_DAY_PRIOR_NUM=7;
	/**
	 * Builds a relative folder of the form "<source type description>/<sourceUrl after
	 * replaceSpecialChar>"; a null sourceType throws NullPointerException at intValue().
	 */
	public static String generateFtpDir(Integer sourceType, String sourceUrl){
		return CommonConsts.SOURCE_TYPE.findDesc(sourceType.intValue())+"/"
				+ StringUtil.replaceSpecialChar(sourceUrl);
	}
	
	/**
	 * Uploads only when isUpdateFile is set; otherwise returns -1 without connecting. The page
	 * semantics content is first turned into NITF text, which the other overload sends.
	 */
	public static int ftpStoreFile(String server, int port, String userName,
			String password, String content, String remoteFile,
			boolean isBinaryTransfer, boolean isUpdateFile,Timestamp publishDatetime,SyndFeedItemInfo syndFeedItemInfo,String feedItemId,Timestamp updateDatetime,Timestamp createDatetime) {
		int success=-1;
		if(isUpdateFile){
			String nitfStr = PagesemanticsUtil.convertPageSemanticsToNitf(content,publishDatetime,syndFeedItemInfo,feedItemId,updateDatetime,createDatetime);
			// Null proxy host and port 0 make ftpConnect build a plain FTPClient with no proxy.
			success=ftpStoreFile(server, port,null,0,null,null,userName, password,
					nitfStr, remoteFile,
					isBinaryTransfer);
		}
		return success;
	}

	/**
	 * The content is sent as UTF-8 bytes. Returns 1 on success and -1 on failure.
	 */
	public static int ftpStoreFile(String server, int port, String proxyHost,
			int proxyPort, String proxyUser, String proxyPassword,
			String userName, String password, String content,
			String remoteFile, boolean isBinaryTransfer) {
		int success = -1;

		// declare client
		FTPClient ftp = null;
		// create a connect to ftp
		ftp = ftpConnect(server, port, proxyHost, proxyPort, proxyUser,
				proxyPassword);
		// Null means the connect failed or the server's greeting was not a 2xx reply, so there is
		// nothing to close.
		if (ftp == null) {
			return success;
		}

		// use InputStream to support transfer nitf content, rather than a
		// extract nitf file.
		InputStream input = null;

		try {
			if (!ftp.login(userName, password)) {
				// The finally block below still runs on this return and disconnects the client.
				ftp.logout();
				// failed to connect with userName and password
				log.error(userName + " could not connect to server[" + server
						+ " " + port + "] .");
				return -1;
			}

			// enter the passive transfer mode.
			ftp.enterLocalPassiveMode();
			
			// When false the client keeps the Commons Net default ASCII type, which may rewrite
			// line endings.
			if (isBinaryTransfer) {
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
			}
			input =StringTOInputStream(content);
			// File is only used to split the path; getParent() returns null for a bare name, so
			// remoteFile must contain a folder part. Backslashes become "/" so "a\\b\\c.xml" and
			// "a/b/c.xml" both give the folders "a" and "b", entered in that order.
			File remote = new File(remoteFile);
			for(String eachFolder : remote.getParent().replaceAll("\\\\", "/").split("/")){
				log.info("eachFolder->:::"+eachFolder); 
				log.info("remote.getParent()->:::"+remote.getParent());
				changeDirectory(eachFolder,ftp);
			}
			log.info("remoteFile-->"+remoteFile+" @"+server+":"+port);
			// Only the base name is sent, because the loop above has already made the target
			// folder the working directory.
			if (!ftp.storeFile(remote.getName(), input)) {
				log.error("Could not put -->"+remoteFile+" @"+server+":"+port);
				return -1;
			}
			log.info("Successed put -->"+remoteFile+" @"+server+":"+port);
			success = 1;

		} catch (FileNotFoundException e) {
			log.error(" is not found.");
			e.printStackTrace();
		} catch (FTPConnectionClosedException e) {
			log.error("Server closed connection.");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// any other exception is reported as failure.
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// do nothing
					e.printStackTrace();
				}
			}
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}
		}

		return success;
	}

	/**
	 * Downloads every regular file in remoteDir whose name matches the wildcard into localDir. A
	 * failed connect throws RuntimeException and bad credentials throw IllegalArgumentException;
	 * IOExceptions are printed and the connection closed, so callers get no signal of partial
	 * results.
	 */
	public static void retrieveFiles(String server, int port, String remoteDir,
			String proxyHost, int proxyPort, String proxyUser,
			String proxyPassword, String userName, String password,
			String localDir, final String wildcards) {
		// declare client
		FTPClient ftp = null;
		try {

			// create a connect to ftp
			ftp = ftpConnect(server, port, proxyHost, proxyPort, proxyUser,
					proxyPassword);
			if (null == ftp) {
				throw new RuntimeException("Create FTP connect failed."
						+ " server->" + server + ",port->" + port + ",usename->"
						+ userName + ",password->******,proxyHost->"
						+ proxyHost + ",proxyPort->" + proxyPort
						+ ",proxyUser->" + proxyUser + ",proxyPassword->******");
			}
			
			if (!ftp.login(userName, password)) {
				ftp.logout();
				// failed to connect with userName and password
				log.error(userName + " could not connect to server[" + server
						+ " " + port + "] .");
				ftp.disconnect();
				throw new IllegalArgumentException("ftp server ->" + server +"invaild username or password!");
			}

			// after connect, check the reply code.
			int reply = ftp.getReplyCode();
			
			// Checks the reply left by login; a non-2xx code ends the call quietly with nothing
			// downloaded.
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return;
			}

			// Binary type keeps downloaded bytes identical to the server copy.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			
			// enter the passive transfer mode.
			ftp.enterLocalPassiveMode();
			log.info("Current directory is " + ftp.printWorkingDirectory()); 
			if (StringUtils.isNotEmpty(remoteDir)) {
				ftp.changeWorkingDirectory(remoteDir);
			}

			ftp.printWorkingDirectory();

			FTPFile[] ftpFiles = ftp.listFiles(remoteDir,
					new FTPFileFilter() {		
						@Override
						public boolean accept(FTPFile aFTPFile) {
							
							log.info("@FTPFileFilter remote file name->"
									+ aFTPFile.getName());

							// Wildcard matching ignores case, so "*.pdf" accepts "REPORT.PDF";
							// folders and links are never accepted.
							if (aFTPFile.isFile()) {
								if(FilenameUtils.wildcardMatch(aFTPFile.getName(), wildcards , IOCase.INSENSITIVE)){
									return true;
								}
								return false;
							}
							return false;
						}
					});

			OutputStream output = null;
			if (ftpFiles != null && ftpFiles.length > 0) {
				for (FTPFile file : ftpFiles) {
					if (file.isFile()) {
						log.info("File is " + file.getName());
						// Names with "/" or "\\", or equal to "." or "..", would place the local
						// file outside localDir, so they are skipped.
						if (!isPlainFileName(file.getName())) {
							log.warn("File name " + file.getName() + " is not a plain file name, skipped.");
							continue;
						}
						
						output = new FileOutputStream(localDir +"/"+ file.getName());
						// The local stream is closed even if retrieveFile throws, before the next
						// file is opened.
						try {
							ftp.retrieveFile(file.getName(), output);
						} finally {
							output.close();
						}
					}
				}

			}
			
			ftp.logout();
			ftp.disconnect();

		} catch (IOException e) {
			e.printStackTrace();
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Returns one FtpFeedItem per new file fetched and uploaded; the list is empty when nothing
	 * matches or the login reply is not 2xx, and holds the items gathered so far if an IOException
	 * stops the loop. Connect and login failures throw instead of returning.
	 */
	public static List<FtpFeedItem> retrieveFeedItem(String ftpUrl,Timestamp startDatetime,Timestamp endDatetime,
			Timestamp lastCheckDatetime, String proxyHost,
			int proxyPort, String proxyUser, String proxyPassword,DAO dao,FeedInfo feedInfo,IFeedItemDAO feedItemDAOH) {
		// The URL is masked so credentials in it never reach the log.
		log.info("@@@ retrieveFeedItem ->"+maskFtpUrl(ftpUrl)+",lastCheckDatetime ->"+lastCheckDatetime+",startDatetime ->"+startDatetime+",endDatetime->"+endDatetime);
		FtpUrlVO urlVO = parseFtpUrl(ftpUrl);
		log.info("@@@ retrieveFeedItem ->"+urlVO);
		List<FtpFeedItem> itemLst = new ArrayList<FtpFeedItem>();
		// declare client
		FTPClient ftp = null;
		try {
			String server = urlVO.getHost();
			int port = urlVO.getPort();
			String remoteDir = urlVO.getRemoteDir();
			String userName = urlVO.getUsername();
			String password = urlVO.getPassword();
			String localDir = null;
			if(localDir ==null){
				// Resolves to "<java.io.tmpdir>/ftp/" with a trailing separator, which the local
				// file name join below relies on.
				localDir=new File(System.getProperty("java.io.tmpdir"),"ftp").getPath()+File.separator;
			}
			FileHelper.makeSureDirExist(localDir);
			final String wildcards = urlVO.getFileWildFilter();

			// create a connect to ftp
			ftp = ftpConnect(server, port, proxyHost, proxyPort, proxyUser,
					proxyPassword);
			if (null == ftp) {
				throw new RuntimeException("Create FTP connect failed."
						+ " server->" + server + ",port->" + port + ",usename->"
						+ userName + ",password->******,proxyHost->"
						+ proxyHost + ",proxyPort->" + proxyPort
						+ ",proxyUser->" + proxyUser + ",proxyPassword->******");
			}
			
			if (!ftp.login(userName, password)) {
				ftp.logout();
				// failed to connect with userName and password
				log.error(userName + " could not connect to server[" + server
						+ " " + port + "] .");
				ftp.disconnect();
				throw new IllegalArgumentException("ftp server ->" + server +"invaild username or password!");
			}

			// after connect, check the reply code.
			int reply = ftp.getReplyCode();
			
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return itemLst;
			}

			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			
			// enter the passive transfer mode.
			ftp.enterLocalPassiveMode();
			log.info("Current directory is " + ftp.printWorkingDirectory()); 
			if (StringUtils.isNotEmpty(remoteDir)) {
				ftp.changeWorkingDirectory(remoteDir);
			}

			String curRemoteDir = ftp.printWorkingDirectory();

			FTPFile[] ftpFiles = null;
			// Two listing modes: with no preferred date format, files are chosen by server
			// modification time; with one, by a date string inside the file name.
			if(StringUtils.isEmpty(urlVO.getFtpPreferDateFormat())){
				ftpFiles = ftp.listFiles(remoteDir,
					new FTPFileFilter() {		
						@Override
						public boolean accept(FTPFile aFTPFile) {
							
							log.info("@FTPFileFilter remote file name->"
									+ aFTPFile.getName());

							if (aFTPFile.isFile()) {
								if(FilenameUtils.wildcardMatch(aFTPFile.getName(), wildcards , IOCase.INSENSITIVE)){
									Timestamp fileTime = new Timestamp(aFTPFile.getTimestamp().getTimeInMillis());
									log.info("aFTPFIle.getTimestamp()="+ fileTime + ",lastCheckDatetime="+lastCheckDatetime+",startDatetime="+startDatetime+",endDatetime="+endDatetime);
									// Both bounds are strict and the lower one is
									// lastCheckDatetime, not startDatetime: with last check 10:00
									// and end 12:00, a file stamped 11:00 is selected and one
									// stamped exactly 10:00 is not.
									if (fileTime.after(lastCheckDatetime) && fileTime.before(endDatetime)) {
										log.info("aFTPFile->" + aFTPFile.getName() +" is selected.");
										return true;
									}
									log.info("aFTPFile->" + aFTPFile.getName() +" is NOT selected.");
									return false;
								}
								return false;
							}
							return false;
						}
					});
			}else{
				
				log.info("=======ftputil=================ftpUrl---"+maskFtpUrl(ftpUrl)+ ", lastCheckDatetime---"+ lastCheckDatetime+"====== end date time -->"+endDatetime+"=========================================");
				// An end before tomorrow's start (today or earlier) is pushed UP_DAY_PRIOR_NUM
				// days ahead; an end already at or past tomorrow's start is kept as is.
				Timestamp priorEndtime = endDatetime;
				Timestamp tomorrow = DateHelper.add(DateHelper.todayStart(),
						Calendar.DAY_OF_YEAR, 1);
				if(priorEndtime.before(tomorrow)){
					priorEndtime = DateHelper.add(endDatetime,Calendar.DAY_OF_YEAR, UP_DAY_PRIOR_NUM);
				}
				
				log.info("=======ftputil=================ftpUrl---"+maskFtpUrl(ftpUrl)+ ", lastCheckDatetime---"+ lastCheckDatetime+"====== prior end date time -->"+priorEndtime+"=========================================");
				
				// One formatted string per day from lastCheckDatetime (clamped to a month before
				// priorEndtime) through priorEndtime; the filter below reads this list.
				List<String> dateFormatLst = getMultiWildcard(lastCheckDatetime, priorEndtime, urlVO.getFtpPreferDateFormat());
				for(String dateFormat:dateFormatLst){
					log.info("=======ftputil=================dateFormat->"+dateFormat+"=========================================");
				}
				log.info("@@@ dateFormatLst ->"+dateFormatLst);

				final String dateFormat =urlVO.getFtpPreferDateFormat();
				ftpFiles = ftp.listFiles(remoteDir, new FTPFileFilter() {
					@Override
					public boolean accept(FTPFile aFTPFile) {
						log.info("@FTPFileFilter remote file name->"
								+ aFTPFile.getName());

						if (aFTPFile.isFile()) {
							if (FilenameUtils.wildcardMatch(
									aFTPFile.getName(), wildcards,
									IOCase.INSENSITIVE)) {
								
								boolean isMatched = false;
								// The first date string found in the name wins, and the file's
								// timestamp is replaced by that string parsed with the same
								// format, so publishDatetime later comes from the name rather than
								// the server clock.
								for (String dateStr : dateFormatLst) {
									if (aFTPFile.getName().contains(dateStr)) {
										isMatched = true;
										Calendar calendar = Calendar.getInstance();
										calendar.setTimeInMillis(DateHelper.toTimestamp(dateStr, dateFormat).getTime());
										aFTPFile.setTimestamp(calendar);
										
										log.info("====ftputil=========timestamp"+ aFTPFile.getName()+","+aFTPFile.getTimestamp());
										break;
									}
								}
								return isMatched;

							}
							return false;
						}
						return false;
					}
				});
			}
			
			OutputStream output = null;
			String contentType = null;
			String localFile = null;
			String cloudPath = null;
			File tmpFile = null;
			if (ftpFiles != null && ftpFiles.length > 0) {
				for (FTPFile file : ftpFiles) {
					// A fresh item is made per listed file; items for skipped files are simply
					// dropped.
					FtpFeedItem  item =  new FtpFeedItem();
					if (file.isFile()) {
						log.info("====ftputil=========File is " + file.getName()+", is found.");
						if (!isPlainFileName(file.getName())) {
							log.warn("File name " + file.getName() + " is not a plain file name, skipped.");
							continue;
						}
						if(localDir.endsWith(File.separator)){
							localFile =localDir+file.getName();
						}else{
							localFile  =localDir +"/"+ file.getName();
						}
						
						// The remote absolute path from the working directory becomes the feed
						// item URL, so its form decides the hashes below.
						if(curRemoteDir.endsWith(File.separator)){
							item.setAbsolutePath(curRemoteDir + file.getName());	
						}else{
							item.setAbsolutePath(curRemoteDir +File.separator+ file.getName());
						}
						
						// The hashes are computed only after feedInfo and the URL are set; the
						// item hash is the key checked against the database.
						FeedItem fItem = new FeedItem();
						fItem.setFeedInfo(feedInfo);
						fItem.setContentFlag(CommonConsts.COMMON_FLAG.YES.v());
						fItem.setFeedItemUrl(item.getAbsolutePath());
						fItem.setFeedItemUrlHash(fItem.makeURLHash());
						fItem.setFeedItemHash(fItem.makeItemHash());
						try{
							// A known hash means the file was fetched in an earlier run, so it is
							// not downloaded again; a database error also skips the file instead
							// of ending the run.
							if(feedItemDAOH.isExistFeedItemHash(fItem.getFeedItemHash())){
								log.info("File is " + file.getName()+" item exists in DB.");
								continue;
								}else{
									log.info("File is " + file.getName()+" item is new.");
								}
						}catch(Exception e){
							continue;
						}
						
						
						
				
						output = new FileOutputStream(localFile);
						boolean retrieved;
						try {
							retrieved = ftp.retrieveFile(file.getName(), output);
						} finally {
							output.close();
						}
						// A failed transfer removes the partly written local file so it is not
						// uploaded or left behind.
						if (!retrieved) {
							log.error("Could not retrieve " + file.getName() + ".");
							new File(localFile).delete();
							continue;
						}
						contentType = S3Util.guessContentType(file.getName());
						// indexOf must be greater than 0, so a type such as "application/pdf"
						// (index 12) goes to the PDF folder and every other type to the image
						// folder.
						if(contentType.indexOf("pdf")>0){
							cloudPath = CloudUtil.uploadFileToCloud(localFile,
								ResourceHelper.getDefaultBucket(), ResourceHelper.getS3PDFDir(), -1702967296,contentType);
						}else{
							cloudPath = CloudUtil.uploadFileToCloud(localFile,
									ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ImageDir(), -1702967296,contentType);
						}
						
						item.setFileName(file.getName());
						
						// This is the server modification time in the first listing mode and the
						// name-derived time in the date-format mode.
						item.setPublishDatetime(new Timestamp(file.getTimestamp()
								.getTimeInMillis()));    
						item.setUrl(cloudPath);
						item.setFeedItem(fItem);
						itemLst.add(item);
						// The local copy is removed once uploaded so the shared temp folder does
						// not grow between runs.
						tmpFile = new File(localFile);
						if(tmpFile.exists()){
							tmpFile.delete();
						}
						log.info("@@@ retrieveFeedItem,  cloudPath->"+cloudPath);
					}
				}

			}

			ftp.logout();
			ftp.disconnect();

		} catch (IOException e) {
			e.printStackTrace();
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}
		}
		return itemLst;

	}
	
	
	/**
	 * Accepts a non-empty single path segment: "a.xml" passes, while null, "", ".", "..", "../x"
	 * and "x\\y" fail.
	 */
	private static boolean isPlainFileName(String name) {
		return StringUtils.isNotEmpty(name) && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && !".".equals(name)
				&& !"..".equals(name);
	}
	
	public static String maskFtpUrl(String ftpUrl) {
		return ftpUrl == null ? null : ftpUrl.replaceFirst("^(ftps?://)[^@]*@", "$1******@");
	}
	
	/**
	 * Returns one dateFormat string per day from startTime to endTime inclusive, with startTime
	 * moved up to one month before endTime when it is earlier or null. A start one day before the
	 * end gives two strings; a start after the end gives an empty list.
	 */
	private static List<String> getMultiWildcard(Timestamp startTime,Timestamp endTime,String dateFormat ){
		List<String> wildcardLst = new ArrayList<String>();
		
		Timestamp minStartTime =  DateHelper.add(endTime, Calendar.MONTH, -1);
		
		if(startTime ==null){
			startTime =minStartTime;
		}
		
		if(startTime.before(minStartTime)){
			startTime =minStartTime;
		}else{
			if(startTime ==null){
				startTime =minStartTime;
			}
		}
		Timestamp widcardDay = startTime;
		while(!widcardDay.after(endTime)){
			wildcardLst.add(DateHelper.toString(widcardDay, dateFormat));
			widcardDay = DateHelper.add(widcardDay, Calendar.DAY_OF_MONTH, 1);
		}
		
		return wildcardLst;
	}
	
	/**
	 * A non-null proxyHost makes an FTPHTTPClient that tunnels through that HTTP proxy; a port of
	 * 0 or less uses the client's default port. Returns null, after disconnecting, when the
	 * connect throws or the greeting is not 2xx; otherwise the caller still has to log in.
	 */
	public static FTPClient ftpConnect(String server, int port,
			String proxyHost, int proxyPort, String proxyUser,
			String proxyPassword) {
		FTPClient client;
		// support http proxy
		if (proxyHost != null) {
			log.info("Using HTTP proxy server: " + proxyHost);
			client = new FTPHTTPClient(proxyHost, proxyPort, proxyUser,
					proxyPassword);
		} else {
			client = new FTPClient();
		}
		try {
			// connect to FTP server
			if (port > 0) {
				client.connect(server, port);
			} else {
				client.connect(server);
			}
			log.info("Connected to " + server + " on "
					+ (port > 0 ? port : client.getDefaultPort()));

			// After connection attempt, you should check the reply code to
			// verify success.
			int reply = client.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {
				client.disconnect();
				log.error("FTP server[" + server + " " + port
						+ "] refused connection.");
				return null;
			}
		} catch (IOException e) {
			if (client.isConnected()) {
				try {
					client.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}
			log.error("Could not connect to server[" + server + " " + port
					+ "] .");
			e.printStackTrace();
			return null;
		}

		if (client.isConnected()) {
			log.info("Connected to "
					+ server
					+ " on "
					+ (port > 0 ? port : client
							.getDefaultPort()));
		}
		return client;
	}
	
	/**
	 * Steps into one folder relative to the current one, creating it first if the first change
	 * fails, so calling it for each path segment in order builds and enters the whole path. A null
	 * name does nothing.
	 */
	public static void changeDirectory(String remoteFoldPath,FTPClient ftp) throws Exception{
		if(null!=remoteFoldPath){
			boolean flag=ftp.changeWorkingDirectory(remoteFoldPath);
			if(!flag){
				ftp.makeDirectory(remoteFoldPath);
				ftp.changeWorkingDirectory(remoteFoldPath);
			}
		}
	}
	/**
	 * Encodes the whole string as UTF-8 bytes in memory; a null string throws
	 * NullPointerException.
	 */
	public static InputStream StringTOInputStream(String in) throws Exception{  
	        return new ByteArrayInputStream(in.getBytes("UTF-8"));
	}
		
	public static String getFtpUrl(String server,String port,String remoteDir,String username,String password){
		String ftpUrl="ftp://";
		if(StringUtils.isNotEmpty(username)){
			ftpUrl+=username;
		}
		if(StringUtils.isNotEmpty(password)){
			ftpUrl+=(":"+password);
		}
		ftpUrl+=("@"+server);
		if(StringUtils.isNotEmpty(port)){
			ftpUrl+=(":"+port);
		}
		if(StringUtils.isNotEmpty(remoteDir)){
			if(remoteDir.substring(0,1).equals("/")){
				ftpUrl+=remoteDir;
			}else{
				ftpUrl+=("/"+remoteDir);
			}
		}
		
		return ftpUrl;
	}
	
	public static FtpUrlVO parseFtpUrl(String ftpUrl){
		if ((!ftpUrl.startsWith("ftp://")) && (!ftpUrl.startsWith("ftps://"))) {
			throw new IllegalArgumentException(
					"ftpUrl should be start with ftp:// or ftps://");
		}
		
		// parse ftp host, port, username, password, e.g.
		// ftp[s]://[username[:password]@]host[:port]/remote/dir
		
		int index = ftpUrl.indexOf(CommonConsts.FEED_URL_REQ_PARAM.INDICATOR_DEF.v());
		String acFtpUrl=null;
		FtpUrlVO vo = new FtpUrlVO();
		if (index > 0) {
			// The base URL ends one character before the indicator, and tmp holds the text from
			// the indicator on, where the parameters are searched.
			acFtpUrl = ftpUrl.substring(0, index- 1);
			
			String tmp = ftpUrl.substring(index);
			
			int index2 = tmp.indexOf(CommonConsts.FEED_URL_REQ_PARAM.FTP_WILDCARD_FILTER.v());
		
			if(index2>0){
				// Equals index2 plus the parameter name's length plus one, the position just past
				// "name=": a one-letter name at index 5 gives 5 + 3 - 1 = 7. The value runs to the
				// next "&" or to the end.
				int offset=index2+("&"+CommonConsts.FEED_URL_REQ_PARAM.FTP_WILDCARD_FILTER.v()+"=").length()-1;
				int endIndex=tmp.indexOf("&", offset);
				if(endIndex<0){
					String fileWildCardFilter = tmp.substring(offset);
					vo.setFileWildFilter(fileWildCardFilter);
				}else{
					String fileWildCardFilter = tmp.substring(offset,endIndex);
					vo.setFileWildFilter(fileWildCardFilter);
				}
				
				
			}
			
			int index3 = tmp.indexOf(CommonConsts.FEED_URL_REQ_PARAM.FTP_PREFER_DATE_FORMAT.v());

			if(index3>0){
				int offset=index3+("&"+CommonConsts.FEED_URL_REQ_PARAM.FTP_PREFER_DATE_FORMAT.v()+"=").length()-1;
				// This value runs to the end of the string, so the date format must be the last
				// parameter or it will absorb the ones after it.
				String ftpPreferDateFormat = tmp.substring(offset);
				vo.setFtpPreferDateFormat(ftpPreferDateFormat);
				
			}
			
			
		} else {
			
			// With no parameters every file name matches "*.*" and no date format is set, so
			// retrieveFeedItem uses time-based listing.
			vo.setFileWildFilter("*.*");
			acFtpUrl = ftpUrl;
		}
		
		// prefix
		index = acFtpUrl.indexOf("//");

		if (index > 0) {
			vo.setPrefix(acFtpUrl.substring(0, index + 2));
			acFtpUrl = acFtpUrl.substring(index + 2);
		}
		// username password
		index = acFtpUrl.indexOf("@");

		// Credentials split at the first ":", so "u:p:q@" gives user "u" and password "p:q"; with
		// no "@" both are empty strings.
		if (index < 0) {
			vo.setUsername("");
			vo.setPassword("");
		} else {
			String tmp = acFtpUrl.substring(0, index);
			acFtpUrl = acFtpUrl.substring(index + 1);
			index = tmp.indexOf(":");
			if (index > 0) {
				vo.setUsername(tmp.substring(0, index));
				vo.setPassword(tmp.substring(index + 1));
			} else {
				vo.setUsername(tmp);
				vo.setPassword("");
			}
		}

		// physical name
		index = acFtpUrl.indexOf("/");
		// The remote directory starts at the first "/" after the host; without one it is the root
		// "/".
		if (index > 0) {
			vo.setRemoteDir(acFtpUrl.substring(index));
			acFtpUrl = acFtpUrl.substring(0, index);
		} else {
			vo.setRemoteDir("/");
		}

		// host and port
		index = acFtpUrl.indexOf(":");
		// A non-numeric port is logged with the URL masked and becomes 0, which ftpConnect treats
		// as the default port.
		if (index > 0) {

			vo.setHost(acFtpUrl.substring(0, index));

			int port = 0;
			try {
				port = Integer.parseInt(acFtpUrl.substring(index + 1));
			} catch (NumberFormatException e) {
				log.error(maskFtpUrl(ftpUrl) + "'s port ["
						+ acFtpUrl.substring(index)
						+ "] is wrong, set to 0");
			}
			vo.setPort(port);
		} else {
			vo.setHost(acFtpUrl);
			vo.setPort(0);
		}

		return vo;
	}
	
	/**
	 * Prints the day strings for a sample one-day range and the end of the current day.
	 */
	public static void main(String[] args) {
		Timestamp startTime = new Timestamp(114, 3, 4, 6, 0, 0, 0);
		Timestamp endTime = new Timestamp(114, 3, 5, 6, 0, 0, 0);
		
		List<String> names = getMultiWildcard(startTime, endTime, "yyyyMMdd");
		for(String name:names){
			System.out.println(name);
		}
		
		System.out.println(DateHelper.dayEnd(ConverterHelper.getSomeday(System.currentTimeMillis(), 0)));
		
		
	}
	
	/**
	 * Converts each entry flagged for update to NITF, storing the text on that entry, then uploads
	 * all of them over one connection. Returns how many were stored; 0 when none are flagged or
	 * the connect or login fails.
	 */
	public static int batchFtpStoreFile(String ftpServerUrl, int ftpServerPort, String userName,
			String password, List<FtpUploadFileVo> ftpUploadFileVoList) {
		int successCount = 0;
		List<FtpUploadFileVo> newFtpUploadFileVoList = new ArrayList<FtpUploadFileVo>();
		//generate Datas to upload
		for(int i=0; i<ftpUploadFileVoList.size(); i++){
			if(ftpUploadFileVoList.get(i).isUpdateFile()){
				String nitfStr = PagesemanticsUtil.convertPageSemanticsToNitf(ftpUploadFileVoList.get(i).getContent(),
						 ftpUploadFileVoList.get(i).getPublishDatetime(),ftpUploadFileVoList.get(i).getSyndFeedItemInfo(),
							 ftpUploadFileVoList.get(i).getFeedItemId(),ftpUploadFileVoList.get(i).getUpdateDatetime(), ftpUploadFileVoList.get(i).getCreateDatetime() );
				ftpUploadFileVoList.get(i).setNitfStr(nitfStr);
				newFtpUploadFileVoList.add(ftpUploadFileVoList.get(i));
			}
		}
		//upload file
		if(newFtpUploadFileVoList!=null && newFtpUploadFileVoList.size()>0){
			// declare client
			FTPClient ftp = null;
			// create a connect to ftp
			ftp = ftpConnect(ftpServerUrl, ftpServerPort, null, 0, null, null);
			if (ftp == null) {
				log.error("Could not connect to server[" + ftpServerUrl
						+ " " +  ftpServerPort + "] .");
				return successCount; 
			}else{
				try {
					if (!ftp.login(userName, password)) {
						ftp.logout();
						ftp.disconnect();
						log.error(userName + " could not connect to server[" + ftpServerUrl
										+ " " + ftpServerPort + "] .");
						return successCount;
					}
				}catch (IOException e) {
					// failed to connect with userName and password
					e.printStackTrace();
					log.error(userName + " could not connect to server[" + ftpServerUrl
									+ " " + ftpServerPort + "] .");
					if (ftp.isConnected()) {
						try {
							ftp.disconnect();
						} catch (IOException f) {
							// do nothing
						}
					}
					return successCount; 
				}
			}
			// File type is not set here, so uploads use the client's default ASCII type.
			ftp.enterLocalPassiveMode();
			// use InputStream to support transfer nitf content, rather than a
			// extract nitf file.
			InputStream input = null;
			String homeDir = null;
			for(int i=0; i<newFtpUploadFileVoList.size(); i++){
				try {
					if(newFtpUploadFileVoList.get(i).getNitfStr()==null){
						continue;
					}
					// each file's folders start from the login folder, not from the previous file's
					if(homeDir==null) homeDir = ftp.printWorkingDirectory(); else ftp.changeWorkingDirectory(homeDir);
					input =StringTOInputStream(newFtpUploadFileVoList.get(i).getNitfStr());
					File remote = new File(newFtpUploadFileVoList.get(i).getRemoteFile());
					for(String eachFolder : remote.getParent().replaceAll("\\\\", "/").split("/")){
						log.info("eachFolder->:::"+eachFolder); 
						log.info("remote.getParent()->:::"+remote.getParent());
						changeDirectory(eachFolder,ftp);
					}
					log.info("remoteFile-->"+newFtpUploadFileVoList.get(i).getRemoteFile()+" @"+ftpServerUrl + ":" + ftpServerPort);
					// A refused store skips to the next entry without counting it.
					if (!ftp.storeFile(remote.getName(), input)) {
						log.error("Could not put -->"+newFtpUploadFileVoList.get(i).getRemoteFile()+" @"+ftpServerUrl + ":" + ftpServerPort);
						continue;
					}
					log.info("Successed put -->"+newFtpUploadFileVoList.get(i).getRemoteFile()+" @"+ftpServerUrl + ":" + ftpServerPort);
					successCount = successCount + 1;	
				} catch (FileNotFoundException e) {
					log.error(" is not found.");
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// ignore any exception.
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							// do nothing
							e.printStackTrace();
						}
					}
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// do nothing
					e.printStackTrace();
				}
			}
			// The client is disconnected without a logout once every entry has been tried.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}	
		}
		
		return successCount;
	}
}
