/*
 * Converts FTP feed items into feed item records, building for each a PageSemantics document
 * holding a title, a publish date and, for non-PDF URLs, an illustration sized from the downloaded
 * image. getFtpFeedItems hands fetching to FtpUtil, and ConvertToPageSemantics turns one fetched
 * item into a SyndFeedItemInfo. That conversion calls getImage, which downloads into a temporary
 * file under the ImageMagick work path, may shrink the file with ImageMagick, then reads it with
 * ImageIO. If reading throws, getImage falls back to secondReadCMYKJpg and then to an ImageMagick
 * RGB conversion. The static block loads ImageIO plugins once, before any of these methods run.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.dao.IFeedItemDAO;
import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.helper.ImageHelper;
import com.hp.hpl.ccs.jobserver.util.thirdpty.imagemagick.ImageMagickUtil;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.hp.hpl.pvplatform.pagesem.TextChunk;
import com.tomgibara.imageio.impl.tiff.TIFFImageReaderSpi;
import com.tomgibara.imageio.impl.tiff.TIFFImageWriterSpi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FtpFeedUtil {
	private static Log jobLog = LogFactory.getLog(FtpFeedUtil.class);
	/**
	 * Shared by every conversion; the pattern gives the year, month and day, then 24-hour time
	 * down to seconds.
	 */
	public static final SimpleDateFormat publish_date_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * ConvertToPageSemantics replaces this prefix with PS_IMAGE_START in the generated XML, so
	 * image sources come out as a plain src=" attribute.
	 */
	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public static final String PS_IMAGE_START = "src=\"";
	
	// Make the TIFF reader/writer plugins known to ImageIO
	static
	{
		jobLog.info("******************* FtpFeedUtil static statement start******************"  );
        	try {
        		 // The provider instances are only used for logging their vendor and class names;
        		 // ImageIO.scanForPlugins is the call that makes readers and writers declared on
        		 // the classpath available. Any failure is printed and class initialization still
        		 // completes.
        		 TIFFImageReaderSpi tiffImageReaderSpi = new TIFFImageReaderSpi();
        		 jobLog.info(":::FtpFeedUtil tiffImageReaderSpi->"+tiffImageReaderSpi.getVendorName()+","+tiffImageReaderSpi.getPluginClassName());
        		 TIFFImageWriterSpi tiffImageWriterSpi = new TIFFImageWriterSpi();
        		 jobLog.info(":::FtpFeedUtil tiffImageWriterSpi->"+tiffImageWriterSpi.getVendorName()+","+tiffImageWriterSpi.getPluginClassName());
        		 ImageIO.scanForPlugins();
        		 
        	} catch (Exception e) {
			 e.printStackTrace();
        	}
        	jobLog.info("******************* FtpFeedUtil static statement end******************");
	}
	

	public static List<FtpFeedItem> getFtpFeedItems(String ftpFeedSourceUrl,  Timestamp startDatetime, Timestamp endDatetime,
			Timestamp lastCheckDatetime, DAO dao, FeedInfo feedInfo, IFeedItemDAO feedItemDAOH) {
		// The four arguments after lastCheckDatetime are fixed to null, 0, null and null for FTP
		// sources.
		return FtpUtil.retrieveFeedItem(ftpFeedSourceUrl, startDatetime, endDatetime, lastCheckDatetime, null, 0, null, null,dao, feedInfo, feedItemDAOH);
	}
        
	public static void init() {
	}


	/**
	 * Most fields get fixed empty values and the title is always "N/A". With an empty URL,
	 * feed_item_content is never set. With a URL ending in .pdf, both content and PDF URL are set
	 * to that URL. For any other URL the content is the PageSemantics XML, with or without an
	 * illustration.
	 */
	public static SyndFeedItemInfo ConvertToPageSemantics(FtpFeedItem ftpFeedItem) {
	
		jobLog.info("[ConvertToPageSemantics]ftpFeedItemRemoteUrl-> "
				+ ftpFeedItem.getAbsolutePath() + ", Start Parsing.");
		
		String copyrightString ="";
		String titleString = "N/A";
		String linkString = "";
		String descriptionString = "";
		String languageString = "";
		String dateTime = "";

		PageSemantics ps = new PageSemantics();
		ReadingPath backbone = ps.newBackbone();
		SyndFeedItemInfo syndFeedItemInfo = new SyndFeedItemInfo();
		
		syndFeedItemInfo
				.setFeed_entry_content_nitf_head_docdata_doccopyright_holder(copyrightString);
		syndFeedItemInfo.setFeed_entry_Topicselect_link(linkString);
		syndFeedItemInfo.setFeed_entry_provider(descriptionString);
		syndFeedItemInfo.setFeed_entry_language(languageString);
                syndFeedItemInfo.setFeed_entry_publication("");
                syndFeedItemInfo.setFeed_entry_TopicSelectsource_value("");
                syndFeedItemInfo.setFeed_item_url(ftpFeedItem.getAbsolutePath());
                syndFeedItemInfo.setFeed_entry_content_nitf_body_bodycontent_description("");


		TextChunk title = backbone.addTitle();
		title.addText(titleString);
		syndFeedItemInfo.setFeed_entry_title(titleString);

		// The publish datetime is formatted twice with the same pattern: once for the date chunk
		// and once for the dateissue field.
		TextChunk dateText = backbone.addDate();
		dateText.addText(publish_date_sdf.format(ftpFeedItem.getPublishDatetime()));
		dateTime = publish_date_sdf.format(ftpFeedItem.getPublishDatetime());
		syndFeedItemInfo.setFeed_entry_content_nitf_head_docdata_dateissue(dateTime);
		

		if(!StringHelper.isEmpty(ftpFeedItem.getUrl()))
		{
			// The check ignores case, so a URL ending in ".PDF" also takes the PDF branch.
			if(!ftpFeedItem.getUrl().toLowerCase().endsWith(".pdf"))
			{
				BufferedImage image = FtpFeedUtil.getImage(ftpFeedItem.getUrl());
				// The illustration is added only when the image could be downloaded and decoded;
				// otherwise the XML still holds the title and date.
				if ( image != null )
					backbone.addIllustration(ftpFeedItem.getUrl(), ftpFeedItem.getUrl()+"\uffe5", image.getWidth(), image.getHeight());
				// replaceAll takes a regular expression, but the legacy prefix contains no regex
				// metacharacters, so it is matched literally.
				syndFeedItemInfo.setFeed_item_content(ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START));
			}else
			{
				syndFeedItemInfo.setFeed_item_content(ftpFeedItem.getUrl());
				syndFeedItemInfo.setFeed_item_pdf_url(ftpFeedItem.getUrl());
			}
			
			jobLog.info( "[ConvertToPageSemantics]ftpFeedItem url is -> " + ftpFeedItem.getUrl()+ ", feed_item_content ->"+syndFeedItemInfo.getFeed_item_content());
		}else
			jobLog.info("[ConvertToPageSemantics]ftpFeedItem url is empty.");
		
		jobLog.info("[ConvertToPageSemantics]End Parsing-> " + ftpFeedItem.getAbsolutePath());
		return syndFeedItemInfo;
	}
	
	
	/**
	 * Only http and https URLs are handled; any other scheme returns null. http images are loaded
	 * by JAI straight from the URL. https images are first downloaded to a temporary file, loaded
	 * with JAI, and the file is deleted afterwards.
	 */
	public static BufferedImage getImageOld(String imageUrl) {
		if ( StringHelper.isEmpty(imageUrl) )
			return null;
		BufferedImage image = null;
		if ( imageUrl.toLowerCase().startsWith("http://")) {
			try {
				URL url = new URL(imageUrl);
				// Rebuilding through the multi-argument URI constructor quotes characters that are
				// illegal in a URI, such as spaces in the path, and drops any fragment.
				URI uri = new URI(url.getProtocol(), url.getAuthority(),url.getPath(), url.getQuery(), null);
				RenderedOp op = JAI.create("url", uri.toURL());
				image = op.getAsBufferedImage();
			} catch (Exception e) {
				jobLog.warn("[getImage]imageUrl->" + imageUrl +", is not valid, cannot reach it. Error->" + e );
			}
			
		} else if ( imageUrl.toLowerCase().startsWith("https://")) {
			// The name is relative, so the file is created in the process's working directory; the
			// random UUID prefix keeps concurrent downloads of the same file name apart.
			String tmpResourceFileName = UUID.randomUUID()+ FilePathUtil.getFileNameFromURL(imageUrl);
			File tmpLocalResourceFile = new File(tmpResourceFileName);
			try {
				boolean downloadFlag = false;
	             if ( ConfigProperties.enableProxy )
						downloadFlag = WebServiceHelper.download(
							imageUrl, tmpLocalResourceFile
									.getAbsolutePath(),
								ConfigProperties.proxyHost,
								ConfigProperties.proxyPort);
				else 
					downloadFlag = WebServiceHelper.download(
							imageUrl, tmpLocalResourceFile
									.getAbsolutePath());
				if (downloadFlag && image == null) {
					RenderedOp op = JAI.create("fileload",tmpLocalResourceFile.getAbsolutePath());
					image = op.getAsBufferedImage();
				}
				
				} catch (Exception e) {
					jobLog.error(":::[getArticleNode]msg->"
										+ e.getMessage(), e);
				}finally {
					if ( tmpLocalResourceFile.exists())
						tmpLocalResourceFile.delete();
				}
				
			}
		return image;
	}
	
	/**
	 * Returns null for an empty URL, a failed download or an undecodable file; exceptions are
	 * logged, not thrown.
	 */
	public static BufferedImage getImage(String imageUrl) {
		if ( StringHelper.isEmpty(imageUrl) )
			return null;
		BufferedImage image = null;
		String tmpResourceFileName = UUID.randomUUID()+ FilePathUtil.getFileNameFromURL(imageUrl);
		// Unlike getImageOld, the temporary file goes into the ImageMagick work directory, so the
		// same path can be passed to the converter.
		tmpResourceFileName = ImageMagickUtil.IMAGE_PROCESSER_PATH+File.separator+tmpResourceFileName;
		File tmpLocalResourceFile = new File(tmpResourceFileName);
		try {
			boolean downloadFlag = false;
             // When the proxy is enabled, the configured host and port are used for the download.
             if ( ConfigProperties.enableProxy )
					downloadFlag = WebServiceHelper.download(
						imageUrl, tmpLocalResourceFile
								.getAbsolutePath(),
							ConfigProperties.proxyHost,
							ConfigProperties.proxyPort);
			else 
				downloadFlag = WebServiceHelper.download(
						imageUrl, tmpLocalResourceFile
								.getAbsolutePath());
			if (downloadFlag && image == null) {
				boolean need2Convert = false;
				// The file is marked for shrinking when either side exceeds 3000 or its size
				// cannot be determined. For example, 4000x2000 converts, while 3000x3000 does not.
				ImageHelper.Rectangle rec = ImageHelper.getRectangle(tmpLocalResourceFile.getAbsolutePath());
				if ( null != rec)
				{
					if ( rec.height > 3000.0F || rec.width > 3000.0F )
						need2Convert = true;
					else
						need2Convert = false;
				}else
				{
					 need2Convert = true;
				}
				
				if ( need2Convert && ImageUtil.USE_IMAGE_MAGICK )
				{
					jobLog.info(":::@@@@@@ getImage, directly use ImageMagic to convert big image to small" );
					ImageMagickUtil imageMagicKUtil = ImageMagickUtil.getInstance(null); 	
					// The file is converted in place. The geometry's ">" flag shrinks only images
					// larger than the box and keeps the aspect ratio, so 6000x2000 becomes
					// 3000x1000. A nonzero exit is only logged, and the unconverted file is still
					// read.
					int exitValue = imageMagicKUtil.disposeConvert(tmpLocalResourceFile.getAbsolutePath(), tmpLocalResourceFile.getAbsolutePath(),"-resize","3000x3000>");
					if ( exitValue != 0 )
						jobLog.info( ":::@@@@@@ ImageMagick failed to convert convert big image to small "+ tmpLocalResourceFile.getAbsolutePath() );
					else
						jobLog.info( ":::@@@@@@ successed call ImageMagick convert big image to small "+tmpLocalResourceFile.getAbsolutePath() );
				}
					
				// ImageIO.read returns null when no registered reader accepts the file, which is
				// why plugins are rescanned and the read retried once.
				image = ImageIO.read(tmpLocalResourceFile);
				jobLog.info( ":::[getArticleNode] image-> "+image);
				if ( null != image )
					jobLog.info(":::[getArticleNode] successed read "+ tmpLocalResourceFile.getAbsolutePath());
				else
				{
					
					jobLog.info( ":::[getArticleNode] manual scanForPlugins ");
					ImageIO.scanForPlugins();
					 image = ImageIO.read(tmpLocalResourceFile);
					if(null != image )
						jobLog.info(":::[getArticleNode] successed read "+ tmpLocalResourceFile.getAbsolutePath());
					else
					{
						jobLog.error( ":::[getArticleNode] ImageIO-tiff plugin is not worked.");
					}
				}
			}
			
			} catch (Exception e) {
				// Any exception from the download, size probe, conversion or read ends up here;
				// the same path is then tried with every available ImageIO reader.
				jobLog.error(":::[getArticleNode] image->"+tmpLocalResourceFile.getAbsolutePath() + ",msg->" + e.getMessage(), e);	
				try {
					// secondReadCMYKJpg catches its own I/O errors and returns null. A null
					// result is turned into an exception so the ImageMagick fallback below runs.
					image = secondReadCMYKJpg(tmpResourceFileName );
					if ( image == null )
						throw new IOException("secondReadCMYKJpg could not read " + tmpResourceFileName);
				} catch (Exception e1) {
					jobLog.error(":::[getArticleNode] image->"+tmpLocalResourceFile.getAbsolutePath() + ",msg->" + e1.getMessage(), e1);
					// Without ImageMagick this last fallback is skipped and the method returns
					// null.
					if ( ImageUtil.USE_IMAGE_MAGICK )
					{
						jobLog.info(":::@@@@@@ getImage, directly use ImageMagic to convert big image to small" );
						ImageMagickUtil imageMagicKUtil = ImageMagickUtil.getInstance(null); 	
						// This attempt converts the colour space to RGB as well as resizing, then
						// rereads the file; an I/O error is printed and leaves image null.
						int exitValue = imageMagicKUtil.disposeConvert(tmpLocalResourceFile.getAbsolutePath(), tmpLocalResourceFile.getAbsolutePath(),"-resize","3000x3000>",  "-colorspace" ,"RGB"  );
						if ( exitValue != 0 )
							jobLog.info( ":::@@@@@@ ImageMagick failed to convert convert to RGB "+ tmpLocalResourceFile.getAbsolutePath() );
						else
							jobLog.info( ":::@@@@@@ successed call ImageMagick convert convert to RGB "+ tmpLocalResourceFile.getAbsolutePath() );
					
						try {
							image = ImageIO.read(tmpLocalResourceFile);
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						jobLog.info( ":::[getArticleNode] image-> "+image);
					}
				} 
			} finally {
				// The temporary file is deleted only after a successful read; files that could not
				// be read stay in the work directory.
				if ( tmpLocalResourceFile.exists()) {
						if( image == null  )
							jobLog.error(":::[getArticleNode] failed to read image ->"+ tmpLocalResourceFile.getAbsolutePath());
						else
							tmpLocalResourceFile.delete();
					}
			}
		return image;
	}
   

    /**
     * Tries each ImageReader ImageIO offers for the stream, in order, and stops at the first one
     * that returns an image. IOExceptions, including a missing file, are printed and yield null.
     * Unchecked exceptions from a reader are not caught here and reach the caller.
     */
    public static  BufferedImage secondReadCMYKJpg(String filename) {
		 jobLog.info(":::[secondReadCMYKJpg] read file ---->" +filename );
                File file = new File(filename );
                BufferedImage img = null;
                int index = 0;
                try {
                        ImageInputStream iis = new FileImageInputStream(file);
                        try {
								Iterator<ImageReader> i = ImageIO.getImageReaders(iis);
								while ( img == null && i.hasNext()) {
										System.out.println(index + " ---->");
										ImageReader reader = i.next();
										try {

										// Rewinding is required because a previous reader may have
										// advanced the shared stream before failing.
										iis.seek(0);
										reader.setInput(iis);
										img = reader.read(0);
										if ( img != null) {
												System.out.println("w:"+img.getWidth() + ",h:"	 + img.getHeight());
										}else
										{
												System.out.println(img);
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} finally {
							  // The stream is closed whether or not any reader succeeded.
							  iis.close();
							}
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						
						 if ( img != null) {
							jobLog.info(":::[secondReadCMYKJpg] succeed read file ---->" +filename );					
                                 }
                return img;
        }

}
