/*
 * Uploads a local file, or a file first fetched over HTTP(S), to the object store that
 * ConfigProperties.siteCloudProvider selects, and returns the remote URL or an empty string. The
 * public entry points branch on that setting and send work either to S3Util or to the private
 * object-storage path in this class. Any unrecognised provider yields "". A fetched resource is
 * saved under a generated name in a temp folder, converted to JPEG first if it is a TIFF,
 * uploaded, and then deleted. Object-storage keys combine the folder, an hour-level date path and
 * a random UUID, so two uploads of the same file name get distinct keys.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.util.aws.S3Util;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.hpcs.HPObjectStorageService;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudUtil
{
	private static Log log = LogFactory.getLog(CloudUtil.class);
	
	/**
	 * The provider is matched case-insensitively and the arguments pass through unchanged, so
	 * bucketNameOrContainer is a bucket for one branch and a container for the other. A null
	 * provider setting throws NullPointerException here.
	 */
	public static String uploadFileToCloud(String fileLocalPath, String bucketNameOrContainer, String s3Folder, int expiredMilliseconds, String contentType)
	{	
		if (ConfigProperties.siteCloudProvider.equalsIgnoreCase("HPCLOUD")){
			return uploadFile2HPObjectStorage(fileLocalPath, bucketNameOrContainer,  s3Folder,  expiredMilliseconds,  contentType);
		}else if(ConfigProperties.siteCloudProvider.equalsIgnoreCase("AMAZON"))
			return S3Util.uploadFileToS3(fileLocalPath, bucketNameOrContainer, s3Folder,  expiredMilliseconds,  contentType);
		else
			return "";
	}
	
	/**
	 * Fixes the coloration to "image_coloration_color", which becomes the prefix of the generated
	 * image file name.
	 */
	public static String uploadOtherSiteResourceToCloudImageFolder(String outerSiteResourceUrl, String tempLocalFolder)
	{	
		return uploadOtherSiteResourceToCloudImageFolder(outerSiteResourceUrl,tempLocalFolder,"image_coloration_color");
	}
	
	/**
	 * Same provider dispatch as uploadFileToCloud, but the input is a URL; on the object-storage
	 * branch the result lands in the folder from ResourceHelper.getS3ImageDir().
	 */
	public static String uploadOtherSiteResourceToCloudImageFolder(String outerSiteResourceUrl, String tempLocalFolder,String imageColoration)
	{	
		if (ConfigProperties.siteCloudProvider.equalsIgnoreCase("HPCLOUD")){
			return uploadOtherSiteResource2HPObjectStorageImageFolder(outerSiteResourceUrl, tempLocalFolder, imageColoration);
		}else if(ConfigProperties.siteCloudProvider.equalsIgnoreCase("AMAZON"))
			return S3Util.uploadOtherSiteResourceToS3ImageFolder(outerSiteResourceUrl, tempLocalFolder,imageColoration);
		else
			return "";
	}
	
	private static String uploadOtherSiteResource2HPObjectStorageImageFolder(String outerSiteResourceUrl, String tempLocalFolder,String imageColoration)
	{ 
		return uploadOtherSiteResource2HPObjectStorage(outerSiteResourceUrl,  tempLocalFolder, ResourceHelper.getS3ImageDir(), true,imageColoration);
	}
	
	private static String uploadOtherSiteResource2HPObjectStorage(String outerSiteResourceUrl, String tempLocalFolder, String folder,  boolean isImage,String imageColoration)
	{
		// Passes 0 as expiredMilliseconds; what 0 means is left to the storage client.
		return uploadOtherSiteResource2HPObjectStorage(outerSiteResourceUrl, tempLocalFolder, folder,  isImage, 0,imageColoration);
	}
	
	public static String uploadOtherSiteResource2HPObjectStorage(String outerSiteResourceUrl, String tempLocalFolder, String folder,  boolean isImage, int expiredMilliseconds,String imageColoration)
	{
		log.info(":::@@@@@@ uploadOtherSiteResource2HPObjectStorage,isImage->" + isImage + ", outerSiteResourceUrl->" + outerSiteResourceUrl);
		String remoteUrl = "";
		// Holds the tiff2jpeg result; both temp files are deleted only while it stays 0, so a
		// nonzero conversion result leaves them on disk.
		int convertTifFlg = 0; 
		if(StringUtils.isNotBlank(outerSiteResourceUrl) && (outerSiteResourceUrl.trim().startsWith("http://") || outerSiteResourceUrl.trim().startsWith("https://")))
		{
			String tmpResourceFileName = "";
			if(isImage){ 
				// Images are named "<coloration>-<generated name>", or "-<generated name>" when
				// coloration is empty. Other resources get a UUID followed directly by the URL's
				// file name, e.g. "<uuid>report.pdf" with no separator.
				tmpResourceFileName = (StringHelper.isEmpty(imageColoration)?"":imageColoration) + "-" + S3Util.generateImageName(outerSiteResourceUrl);
			}
			else
				tmpResourceFileName = UUID.randomUUID() + FilePathUtil.getFileNameFromURL(outerSiteResourceUrl);
			log.info(":::@@@@@@ uploadOtherSiteResource2HPObjectStorage, tmpResourceFileName->" + tmpResourceFileName);
			
			File tmpFolder = new File(tempLocalFolder);
			if (!tmpFolder.exists())
				tmpFolder.mkdirs();
			File tmpLocalResourceFile = new File(tempLocalFolder, tmpResourceFileName);
			try 
			{
				boolean downloadFlag = false;
				if(ConfigProperties.enableProxy)
					downloadFlag = WebServiceHelper.download(outerSiteResourceUrl, tmpLocalResourceFile.getAbsolutePath(), ConfigProperties.proxyHost, ConfigProperties.proxyPort);
				else
					downloadFlag =  WebServiceHelper.download(outerSiteResourceUrl, tmpLocalResourceFile.getAbsolutePath());
				
				log.info(":::@@@@@@ uploadOtherSiteResource2HPObjectStorage, tmpLocalResourceFile->" + tmpLocalResourceFile.getAbsolutePath());
				
				// If the download fails, nothing is uploaded and remoteUrl stays "".
				if(downloadFlag){
					boolean isUploaded = false;
					// The suffix is whatever follows the last '.' in the absolute path. A .tif or
					// .tiff suffix counts as TIFF without inspecting the file; any other suffix is
					// checked by ImageUtil.isTiff.
					int pos = tmpLocalResourceFile.getAbsolutePath().lastIndexOf('.');
					if(pos > 0 ){
						String suffix = tmpLocalResourceFile.getAbsolutePath().substring(pos+1);
						boolean isTiff = false;
						if("tiff".equalsIgnoreCase(suffix) || "tif".equalsIgnoreCase(suffix))
							isTiff = true;
						else
							isTiff = ImageUtil.isTiff(tmpLocalResourceFile.getAbsolutePath());
							
						log.info(":::@@@@@@ uploadOtherSiteResource2HPObjectStorage, isTiff->" + isTiff + ",tmpLocalResourceFile.getAbsolutePath()->" + tmpLocalResourceFile.getAbsolutePath());
						if(isTiff){
							// Swaps the suffix, e.g. "/tmp/x/a.tif" becomes "/tmp/x/a.jpg", which
							// is uploaded as image/jpeg.
							String jpgFilename = tmpLocalResourceFile.getAbsolutePath().substring(0,pos);
							jpgFilename += ".jpg";
							log.info(":::@@@@@@ [uploadOtherSiteResourceToHPObjectStorage] convert tiff["+tmpLocalResourceFile.getAbsolutePath()+"]->jpg["+jpgFilename+"]");
							// A failed conversion or upload is only printed; isUploaded stays
							// false, so the original file is uploaded below instead.
							try{
								convertTifFlg = ImageUtil.tiff2jpeg(tmpLocalResourceFile.getAbsolutePath(), jpgFilename);
								remoteUrl = CloudUtil.uploadFileToCloud(jpgFilename, ResourceHelper.getDefaultBucket(),folder,expiredMilliseconds,"image/jpeg");
								isUploaded = true;
							}catch(Exception e){
								e.printStackTrace();
							}
							File jpgFile = new File(jpgFilename);
							if(convertTifFlg == 0 && jpgFile.exists())
								jpgFile.delete();
						}
					}
					// Covers files with no dot, non-TIFF files and failed conversions; the content
					// type is guessed from the URL, not from the file.
					if(!isUploaded)
						remoteUrl = CloudUtil.uploadFileToCloud(tmpLocalResourceFile.getAbsolutePath(), ResourceHelper.getDefaultBucket(),folder,expiredMilliseconds,S3Util.guessContentType(outerSiteResourceUrl));
				}
			} 
			catch (Exception e) 
			{
				log.error(":::[uploadOtherSiteResourceToHPObjectStorage]msg->" + e.getMessage(), e);
			}
			// Cleanup runs whether or not the upload succeeded, since the try block above catches
			// every Exception.
			if(convertTifFlg == 0 && tmpLocalResourceFile.exists())
				tmpLocalResourceFile.delete();
		}
		return remoteUrl;
	}
	
	/**
	 * Returns "" when the local file is missing or the upload throws IOException. The storage
	 * client is closed after the attempt.
	 */
	private static String uploadFile2HPObjectStorage(String fileLocalPath, String containerName, String s3Folder, int expiredMilliseconds, String contentType)
	{
		String remoteFileUrl = "";
		
		File localFile = new File(fileLocalPath);
		if (!localFile.exists())
			return "";
		
		HPObjectStorageService hpos = new HPObjectStorageService();
		try 
		{
			// object key prefix: folder without leading slash, ending with slash, then yyyyMMdd/HH/
			StringBuffer sb = new StringBuffer();
			// Example: "/images" or "images" both give "images/" followed by the yyyyMMdd/HH/
			// path; a null or empty folder gives only the date path.
			if(!StringHelper.isEmpty(s3Folder))
			{
				if (s3Folder.startsWith("/"))
					sb.append(s3Folder.substring(1));
				else
					sb.append(s3Folder);
				if (!sb.toString().endsWith("/"))
					sb.append("/");
			}
			sb.append(DateHelper.toString(System.currentTimeMillis(),"yyyyMMdd/HH/"));
			String prefix =  sb.toString(); 
			// Spaces become underscores, so "my photo.jpg" is stored as "<uuid>-my_photo.jpg"
			// under the prefix.
			String fileName = UUID.randomUUID() + "-"	+ localFile.getName().replace(" ", "_");
			
			remoteFileUrl = hpos.uploadFile(containerName, prefix + fileName, fileLocalPath, contentType,expiredMilliseconds);
		} 
		catch (IOException e) 
		{
			log.error(":::[uploadOtherSiteResourceToHPObjectStorage]msg->" + e.getMessage(), e);
		}
		hpos.close();
		return remoteFileUrl;
	}
}
