/*
 * Builds S3 keys and uploads local files or downloaded web resources through S3StorageManager, and
 * offers thin static pass-throughs for move, copy, list and metadata. A remote upload flows from
 * uploadOtherSiteResourceToS3, which downloads to a temp file, to uploadFileToS3, which adds a
 * date/hour folder and a UUID-prefixed name, to uploadFile2S3, which reads the bytes, stores them
 * as a public-read reduced-redundancy object and returns its URL. Most failures come back as ""
 * rather than as exceptions. getImageTypeByURL and guessContentType derive an extension and a MIME
 * type from the URL text alone.
 */
package com.hp.hpl.ccs.jobserver.util.aws;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class S3Util {

	private static Log log = LogFactory.getLog(S3Util.class);

	public static String getAwsRootUrl() {
		// The configured root URL is a format string, and the default bucket name is passed as its
		// argument.
		return String.format(ConfigProperties.getInstance().getString("s3.rootUrl"), ResourceHelper.getDefaultBucket());
	}

	public static String uploadFileToS3(String fileLocalPath, String bucketName, String s3Folder,
			String contentType) {
		return uploadFileToS3(fileLocalPath, bucketName, s3Folder, 0, contentType);
	}

	/**
	 * Upload local file to S3
	 * 
	 * @param fileLocalPath
	 *            the local file absolute path
	 * @param bucketName
	 *            the target bucket
	 * @param s3Folder
	 *            the folder prefix inside the bucket
	 * @param expiredMilliseconds
	 *            the cache expired data in browser
	 * @param contentType
	 *            the content type of s3 file object
	 * @return the S3 URL,if return "",it is fail,others ok
	 */
	public static String uploadFileToS3(String fileLocalPath, String bucketName, String s3Folder, int expiredMilliseconds, String contentType) {
		StringBuffer sb = new StringBuffer();
		if (!StringHelper.isEmpty(s3Folder)) {
			// A separator is added only when missing, so "img" and "img/" both yield "img/".
			sb.append(s3Folder).append(s3Folder.endsWith("/") ? "" : "/");
		}
		// group uploads into date/hour sub folders
		sb.append(DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd/HH/"));
		String prefix = sb.toString();
		File localFile = new File(fileLocalPath);
		// The UUID keeps same-named files in the same hour from overwriting each other, and spaces
		// become underscores. For example, "my file.png" becomes "<uuid>-my_file.png".
		String fileName = UUID.randomUUID() + "-" + localFile.getName().replace(" ", "_");
		return uploadFile2S3(fileLocalPath, bucketName, prefix, fileName, expiredMilliseconds, contentType);
	}

	/**
	 * 
	 * @param fileLocalPath
	 * @param prefix
	 *            the prefix key for the key
	 * @param fileName
	 *            a file name for end s3 key
	 * @param contentType
	 *            the content type of s3 file object
	 * @return the S3 URL, or "" if reading the file failed
	 */
	public static String uploadFile2S3(String fileLocalPath, String bucketName, String prefix, String fileName,
			int expiredMilliseconds, String contentType) {
		S3StorageManager s3StoreMgr = new S3StorageManager();
		S3StorageObject obj = new S3StorageObject();
		// A null or blank content type leaves whatever S3StorageObject holds by default.
		if (contentType != null && (!"".equals(contentType.trim()))) {
			obj.setContentType(contentType);
		}
		obj.setBucketName(bucketName);
		byte[] data = null;
		try {
			File localFile = new File(fileLocalPath);
			if (!localFile.exists()) {
				// This IllegalArgumentException is not caught by the IOException handler below, so
				// a missing file reaches the caller instead of returning "".
				throw new IllegalArgumentException(":::[uploadFile2S3]invalid local file:" + fileLocalPath);
			}
			StringBuilder sb = new StringBuilder();
			sb.append(prefix);
			// A slash is inserted only for a non-empty prefix lacking one. An empty prefix makes
			// the key just fileName.
			if (!StringHelper.isEmpty(prefix) && (!prefix.endsWith("/"))) {
				sb.append("/");
			}
			obj.setStoragePath(sb.toString() + fileName);
			data = FileUtils.readFileToByteArray(localFile);
			obj.setData(data);
			// Every upload through this path is reduced redundancy and public-read; only the
			// expiry and content type vary.
			s3StoreMgr.store(obj, true, CannedAccessControlList.PublicRead, expiredMilliseconds);
			data = null;
			return obj.getAwsUrl();
		} catch (IOException e) {
			log.error(":::[uploadFile2S3]upload file to s3 occur error", e);
			return "";
		}
	}

	public static String uploadOtherSiteResourceToS3ImageFolder(String outerSiteResourceUrl, String tempLocalFolder,String imageColoration) {
		return uploadOtherSiteResourceToS3(outerSiteResourceUrl, tempLocalFolder, ResourceHelper.getS3ImageDir(),
				true, imageColoration);
	}
	
	public static String getImageTypeByURL(String imageUrl){
		if(StringHelper.isEmpty(imageUrl)){
			// A null or empty URL falls back to "tif", the same default used when no known
			// extension is found.
			return "tif";
		}else{
			imageUrl=imageUrl.trim();
		}
		
		int slashLastIndex=imageUrl.lastIndexOf("/");
		// The backslash is searched only when the string has no forward slash at all.
		if(slashLastIndex==-1){
			slashLastIndex=imageUrl.lastIndexOf("\\");
		}
		String imageExtName=".tif";
		
		if(slashLastIndex!=-1){
			// The part from the last separator on is lower-cased and tested with contains, in list
			// order, and the first hit wins. So "/a.tiff" yields "tif", because ".tif" is tested
			// before ".tiff", and "/x.png.bak" yields "png".
			String partImageName=imageUrl.substring(slashLastIndex).toLowerCase();
			List<String> imageTypeList=new ArrayList<String>();
			imageTypeList.add(".bmp");
			imageTypeList.add(".jpg");
			imageTypeList.add(".jpeg");
			imageTypeList.add(".gif");
			imageTypeList.add(".png");
			imageTypeList.add(".tif");
			imageTypeList.add(".tiff");
			Iterator iterator=imageTypeList.iterator();
			String imageType;
			while(iterator.hasNext()){
				imageType=(String)iterator.next();
				if(partImageName.contains(imageType)){
					imageExtName=imageType;
					break;
				}
			}
		}
		// Drops the leading dot, so the result is a bare extension such as "jpeg".
		return imageExtName.substring(1);
	}

	public static String generateImageName(String imageUrl) {
		return UUID.randomUUID()+"."+getImageTypeByURL(imageUrl);
	}

	/**
	 * upload the url site resource to S3 storage
	 * 
	 * @param outerSiteResourceUrl
	 * @param tempLocalFolder
	 *            the local temp folder,it is created if missing
	 * @return the s3 url
	 */
	public static String uploadOtherSiteResourceToS3(String outerSiteResourceUrl, String tempLocalFolder,
			String s3Folder, boolean isImage,String imageColoration) {
		return uploadOtherSiteResourceToS3(outerSiteResourceUrl, tempLocalFolder, s3Folder, isImage, 0, imageColoration);
	}

	/**
	 * upload the url site resource to S3 storage
	 * 
	 * @param outerSiteResourceUrl
	 * @param tempLocalFolder
	 *            the local temp folder,it is created if missing
	 * @return the s3 url
	 */
	public static String uploadOtherSiteResourceToS3(String outerSiteResourceUrl, String tempLocalFolder,
			String s3Folder, boolean isImage, int expiredMilliseconds, String imageColoration) {
		String s3URL = "";
		// Only http and https URLs are handled; anything else returns "" without touching the
		// disk.
		if (StringUtils.isNotBlank(outerSiteResourceUrl) && (outerSiteResourceUrl.trim().startsWith("http://")
				|| outerSiteResourceUrl.trim().startsWith("https://"))) {
			String tmpResourceFileName = "";
			if (isImage) {
				// Image temp names are "<coloration>-<uuid>.<ext>", starting with "-" when
				// coloration is empty. uploadFileToS3 later prefixes another UUID to this name.
				tmpResourceFileName = (StringHelper.isEmpty(imageColoration) ? "" : imageColoration)+ "-" + generateImageName(outerSiteResourceUrl);
			} else {
				// The UUID is joined directly to the URL's file name with no separator.
				tmpResourceFileName = UUID.randomUUID() + FilePathUtil.getFileNameFromURL(outerSiteResourceUrl);
			}
			File tmpFolder = new File(tempLocalFolder);
			if (!tmpFolder.exists()) {
				tmpFolder.mkdirs();
			}
			File tmpLocalResourceFile = new File(tempLocalFolder, tmpResourceFileName);
			try {
				boolean downloadFlag = false;
				if (ConfigProperties.enableProxy) {
					downloadFlag = WebServiceHelper.download(outerSiteResourceUrl,
							tmpLocalResourceFile.getAbsolutePath(), ConfigProperties.proxyHost,
							ConfigProperties.proxyPort);
				} else {
					downloadFlag = WebServiceHelper.download(outerSiteResourceUrl,
							tmpLocalResourceFile.getAbsolutePath());
				}
				// If the download reports failure, nothing is uploaded and "" is returned.
				if (downloadFlag) {
					s3URL = uploadFileToS3(tmpLocalResourceFile.getAbsolutePath(), ResourceHelper.getDefaultBucket(), s3Folder,
							expiredMilliseconds, guessContentType(outerSiteResourceUrl));
				}
			} catch (Exception e) {
				log.error(":::[uploadOtherSiteResourceToS3]msg->" + e.getMessage(), e);
			}
			// The catch above lets this cleanup run after success, failed download or any
			// exception, so temp files do not pile up.
			if (tmpLocalResourceFile.exists()) {
				tmpLocalResourceFile.delete();
			}
		}
		return s3URL;
	}

	/**
	 * guess a auto content type
	 * 
	 * @param url
	 * @return the content type derived from the url suffix
	 */
	public static String guessContentType(String url) {
		String contentType = "binary/octet-stream";
		// The suffix is everything after the last dot anywhere in the URL. So "a.JPG" gives
		// image/jpeg, while "a.png?x=1" has suffix "png?x=1" and falls to
		// application/octet-stream. Only a URL with no dot keeps binary/octet-stream.
		int pos = url.lastIndexOf('.');
		if (pos != -1) {
			String suffix = url.substring(pos + 1);
			if ("gif".equalsIgnoreCase(suffix)) {
				contentType = "image/gif";
			} else if ("jpg".equalsIgnoreCase(suffix) || "jpeg".equalsIgnoreCase(suffix)) {
				contentType = "image/jpeg";
			} else if ("tiff".equalsIgnoreCase(suffix) || "tif".equalsIgnoreCase(suffix)) {
				contentType = "image/tiff";
			} else if ("png".equalsIgnoreCase(suffix)) {
				contentType = "image/png";
			} else if ("pdf".equalsIgnoreCase(suffix)) {
				contentType = "application/pdf";
			} else if ("htm".equalsIgnoreCase(suffix) || "html".equalsIgnoreCase(suffix)) {
				contentType = "text/html";
			} else if ("txt".equalsIgnoreCase(suffix) || "csv".equalsIgnoreCase(suffix)) {
				contentType = "text/plain";
			} else if ("zip".equalsIgnoreCase(suffix)) {
				contentType = "application/zip";
			} else {
				if (log.isDebugEnabled()) {
					log.debug(":::[guessContentType]unkown contentType for :" + url + ", use ->" + contentType);
				}
				contentType = "application/octet-stream";
			}
		}
		return contentType;
	}

	public static boolean moveObject(String srcBucket, String srcKey, String dstBucket, String dstKey) {
		// A new manager per call is cheap, because the client and bucket cache are static and
		// shared.
		S3StorageManager s3StoreMgr = new S3StorageManager();
		return s3StoreMgr.moveObject(srcBucket, srcKey, dstBucket, dstKey);
	}

	public static boolean copyObject(String srcBucket, String srcKey, String dstBucket, String dstKey) {
		S3StorageManager s3StoreMgr = new S3StorageManager();
		return s3StoreMgr.copyObject(srcBucket, srcKey, dstBucket, dstKey);
	}

	public static List<S3ObjectSummary> listObjects(String bucket, String prefix) {
		S3StorageManager s3StoreMgr = new S3StorageManager();
		return s3StoreMgr.listObjects(bucket, prefix);
	}

	public static ObjectMetadata getHeadInfo(String bucketName, String key) {
		new S3StorageManager();
		return S3StorageManager.getMetadata(bucketName, key);
	}

	/**
	 * The first call prints "<uuid>.jpeg". The sample URL is trimmed, and its last segment
	 * contains no listed extension, so "tif" is printed.
	 */
	public static void main(String[] args) {
		System.out.println(generateImageName("d:/s.jpeg"));
		String url="http://assets.example/967841d0d97f0130fc10001dd8b71c47 ";
		String filename=S3Util.getImageTypeByURL(url);
		System.out.println(filename);
	}
}
