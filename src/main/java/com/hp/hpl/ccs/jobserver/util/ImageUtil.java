/*
 * Converts TIFF images (often CMYK) to JPEG, and also scales and rotates images, as file-to-file
 * operations. Most work goes to the ImageMagickUtil wrapper while USE_IMAGE_MAGICK is set;
 * otherwise Java ImageIO, JAI and ColorConvertOp do it. The main chain is tiff2jpeg, then
 * cmyk2rgb(String, String), then cmyk2rgb(BufferedImage, String, String), which uses
 * scaleImage(BufferedImage) to decide whether ImageMagick must shrink the image. All paths share
 * the static flag and the 3300-pixel limits, and the static initializer's plugin scan must run
 * before the ImageIO reads. A helper also builds FeedItemImage records from ImageInfo.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.util.thirdpty.imagemagick.ImageMagickUtil;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.helper.misc.DateHelper;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.tomgibara.imageio.impl.tiff.TIFFImageReaderSpi;
import com.tomgibara.imageio.impl.tiff.TIFFImageWriterSpi;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.SubsampleAverageDescriptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageUtil {
	 
	private static Log log = LogFactory.getLog(ImageUtil.class);
	
	static {
		// The two SPI instances are built only to log their vendor and plugin class.
		// scanForPlugins then registers the service providers found on the class path, so the
		// later ImageIO.read calls can find a TIFF reader when one is present.
		TIFFImageReaderSpi tiffImageReaderSpi = new TIFFImageReaderSpi();
		log.info(":::@@@@@@ tiffImageReaderSpi->" + tiffImageReaderSpi.getVendorName() + "," + tiffImageReaderSpi.getPluginClassName());
		TIFFImageWriterSpi tiffImageWriterSpi = new TIFFImageWriterSpi();
		log.info(":::@@@@@@ tiffImageWriterSpi->" + tiffImageWriterSpi.getVendorName() + "," + tiffImageWriterSpi.getPluginClassName());	
		ImageIO.scanForPlugins();
		
	}

	/**
	 * Equals 3300 × 3300. scaleImage(BufferedImage) shrinks only images whose pixel area is above
	 * this value.
	 */
	static int MAX_PIXEL_AREA = 10890000;
	static double MAX_THUMB_WIDTH = 3300;
	static double MAX_THUMB_HEIGHT = 3300;

	/**
	 * Chooses ImageMagick in tiff2jpeg, both path-based cmyk2rgb overloads, the three-argument
	 * overload and rotateImage. When it is false, rotateImage does nothing and returns -1.
	 */
	static boolean USE_IMAGE_MAGICK = true;

	/**
	 * Reads the whole file into one array sized from File.length(). The stream is closed in the
	 * finally block even when a read throws.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
		// Get the size of the file
		long length = file.length();
		// A Java array is indexed by int, so a longer file cannot be held in one array.
		if (length > Integer.MAX_VALUE) {
			// File is too large
			throw new IllegalArgumentException("File is too big, can't support.");
		}
		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];
		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so offset advances by each partial count. The
		// loop stops when the array is full or read returns -1 at end of file.
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			// Reached when the file got shorter between length() and the reads.
			throw new IOException("Could not completely read file " + file.getName());
		}
		// Close the input stream and return bytes
		is.close();
		return bytes;
		} finally {
			is.close();
		}
	}
	
	
	/**
	 * Returns 0 on success, -1 when nothing succeeded, or, on the ImageMagick path, that tool's
	 * exit status. The output path comes from the caller. IOExceptions are printed, not thrown.
	 */
	public static int tiff2jpeg(String tifFileName, String jpegFileName) {
		byte[] b = null;
		int exitValue = -1;
		// With the flag set, the JAI codec path below is skipped, and the conversion goes straight
		// to ImageMagick.
		if (ImageUtil.USE_IMAGE_MAGICK) {
			try {
				exitValue = cmyk2rgb(tifFileName, jpegFileName);
			} catch (IOException e1) {
				e1.printStackTrace();
			}		
		} else {
			// Decodes the whole TIFF in memory through the JAI codec, encodes it as JPEG into a
			// byte buffer, and writes that buffer to jpegFileName only after encoding has fully
			// succeeded.
			try	{
				log.info(":::@@@@@@ tiff2jpeg, tifFileName->" + tifFileName);
				File file = new File(tifFileName);
				b = getBytesFromFile(file);
				InputStream bais = new ByteArrayInputStream(b);
				TIFFDecodeParam param = new TIFFDecodeParam();
				ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", bais, param);
				RenderedImage ri = decoder.decodeAsRenderedImage();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
							
				JPEGEncodeParam JPEGparam = new JPEGEncodeParam();
				// The quality ImageIO writes by default, as the cmyk2rgb fallback does.
				JPEGparam.setQuality(0.75F);
				
				ImageEncoder encoder = ImageCodec.createImageEncoder("jpeg", baos, JPEGparam);

				encoder.encode(ri);
				byte byteArray[] = baos.toByteArray();
				
				FileOutputStream fos = new FileOutputStream(new File(jpegFileName));
				try {
					fos.write(byteArray);
				} finally {
					fos.close();
				}
				byteArray = null;
				b = null;
				exitValue = 0;
					
			} catch (Exception e) {
				// Any failure in decoding, encoding or writing falls back to cmyk2rgb. With the
				// flag false, that overload uses ImageIO, so a TIFF the JAI codec rejects still
				// gets a second attempt.
				b = null;
				e.printStackTrace();
				// fall back to the ImageIO / ImageMagick conversion
				try {
					exitValue = cmyk2rgb(tifFileName, jpegFileName);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return exitValue;
	}
	
	
	/**
	 * Change the filename's extension 
	 * @param filename the filename that should be modified
	 * @param newExtension the new extension name
	 * @return a new filanme that use specified extension to replace original extension
	 */
	private static String changeExtension(String filename, String newExtension) {
	    // Replaces everything after the last dot. For example, "scan.tif" with "tiff" gives
	    // "scan.tiff". A name without a dot comes back unchanged. The caller passes only a bare
	    // file name, so dots in directory names never count.
	    String result = filename; // Assume no extension.
	    if (filename != null && newExtension != null && (newExtension.length() != 0)) {
	    }

	    // Locate the last dot (period).
	    int dot = filename.lastIndexOf('.');
	    if (dot != -1) // Have an extension.
	      result = filename.substring(0, dot) + '.' + newExtension;
	    return result;
	  }
	
	
	/**
	 * Returns the input path unchanged unless the decoded image is CMYK. In that case it returns
	 * the path of a new RGB TIFF written next to it.
	 */
	public static String cmyk2rgb(String filename) throws IOException {
		String format = "tiff";
		
		File imageFile = new File(filename);
		
		String rgbFilename = filename;

		// The JAI "fileload" operation reads the file from disk, and getAsBufferedImage renders it
		// into a BufferedImage whose colour space is tested below.
		RenderedOp source = JAI.create("fileload", filename);   
		
		BufferedImage image = source.getAsBufferedImage();
		
		if (image != null) {
			int colorSpaceType = image.getColorModel().getColorSpace().getType();

			if (colorSpaceType == ColorSpace.TYPE_CMYK) {
				// convert to RGB
				BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(),
						BufferedImage.TYPE_3BYTE_BGR);

				// With no explicit colour spaces, ColorConvertOp converts from the source image's
				// colour space to the destination's, here the 3-byte BGR image, which is RGB.
				ColorConvertOp op = new ColorConvertOp(null);
				op.filter(image, rgbImage);
				
				// get file name and create a new one
				rgbFilename = changeExtension(imageFile.getName(), format);
				// For example, /data/a.tif becomes /data/tiff_a.tiff. When the input has no
				// directory part, getParent is null, and File(String, String) then resolves the
				// name against the working directory.
				rgbFilename = new File(imageFile.getParent(), format + "_" + rgbFilename).getPath();
				
				// output
				ImageIO.write(rgbImage, format, new File(rgbFilename));
			}
			
		} else {
			System.out.println("image is null!");
		}

		System.out.println("rgb file name is " + rgbFilename);		
		return rgbFilename;
	}
		
	
	/**
	 * Returns -1 when the image cannot be decoded. Otherwise it returns the exit status from
	 * ImageMagick or from the three-argument overload.
	 */
	public static int cmyk2rgb(String filename, String outputFile) throws IOException {
		
		int exitValue = -1;
		
		log.info(":::@@@@@@ cmyk2rgb, tifFileName->" + filename);

		// ImageMagick converts the file format only. No colour-space option is passed, and no
		// scaling is applied on this branch.
		if (USE_IMAGE_MAGICK) {
			log.info(":::@@@@@@ cmyk2rgb, directly use ImageMagic to convert tif to jpg, don't change CMYK to RGB");
			ImageMagickUtil imageMagicKUtil = ImageMagickUtil.getInstance(null);
			exitValue = imageMagicKUtil.disposeConvert(filename, outputFile);
			if (exitValue != 0) {
				log.info(":::@@@@@@ ImageMagick failed to convert tif/tiff to jpg " + outputFile);
			} else {
				log.info(":::@@@@@@ successed call ImageMagick convert tif/tiff to jpg " + outputFile);
			}
		} else {
			// This overload calls the three-argument one only on this branch, where the flag is
			// false. The ImageMagick branch of the three-argument overload therefore serves direct
			// callers.
			File inputFile = new File(filename);
			BufferedImage image = ImageIO.read(inputFile);
			log.info(":::@@@@@@ image-> " + image);
			if (null != image) {
				exitValue = cmyk2rgb(image, filename, outputFile);	
				log.info(":::@@@@@@ successed convert tif/tiff to jpg " + outputFile);
			} else {
				// A second plugin scan and one more read are tried before giving up, in case the
				// TIFF reader was not yet registered when the first read ran.
				log.info(":::@@@@@@ manual scanForPlugins ");
				ImageIO.scanForPlugins();
				image = ImageIO.read(inputFile);
				if (null == image) {
					log.error(":::@@@@@@ ImageIO-tiff plugin is not worked.");
				} else {
					log.info(":::@@@@@@ ImageIO-tiff plugin is worked.");
					exitValue = cmyk2rgb(image, filename, outputFile);
				}
				
			}
		}
		
		log.info(":::@@@@@@ cmyk2rgb exit. exitValue ->"  + exitValue);
		return exitValue;
	}

		
			
	/**
	 * Takes the already decoded image only to measure its size. Every conversion path except the
	 * small-image Java path reads the source file again, by name.
	 */
	public static int cmyk2rgb(BufferedImage image, String filename, String outputFile) throws IOException {
		
		int exitValue = -1;
			
		if (USE_IMAGE_MAGICK) {
			
			// A ratio below 1 means the image must shrink. For 6600×4000, the area of 26.4M is
			// above the limit, ratioW is 0.5 and ratioH is 0.825, so the ratio is 0.5 and "-resize
			// 50%" is passed.
			double ratio = scaleImage(image);

			ImageMagickUtil imageMagicKUtil = ImageMagickUtil.getInstance(null);
			if (ratio < 1) {				
				
				log.info(":::@@@@@@ image is too large, scale down ->" + ratio + " for this image-> " + filename);		
				
				exitValue = imageMagicKUtil.disposeConvert(filename, outputFile, "-resize", Math.round(ratio*100) + "%");
			} else {
				exitValue = imageMagicKUtil.disposeConvert(filename, outputFile);
			}
			
			if (exitValue != 0) {
				log.info(":::@@@@@@ ImageMagick failed to convert tif/tiff to jpg " + outputFile);
			} else {
				log.info(":::@@@@@@ successed call ImageMagick convert tif/tiff to jpg " + outputFile);
			}			
			return exitValue;
		}
		
		// Even on the non-ImageMagick path, an oversized image is handed to ImageMagick, with
		// "-colorspace RGB" added so the output is RGB.
		double ratio = scaleImage(image);
		
		if (ratio < 1) {	
			
			log.info(":::@@@@@@ image is too large, scale down ->" + ratio + " for this image-> " + filename);		
			ImageMagickUtil imageMagicKUtil = ImageMagickUtil.getInstance(null);
			
			exitValue = imageMagicKUtil.disposeConvert(filename, outputFile, "-resize", Math.round(ratio*100) + "%", "-colorspace", "RGB");
			
			if (exitValue != 0) {
				log.info(":::@@@@@@ ImageMagick failed to convert tif/tiff to jpg " + outputFile);
			} else {
				log.info(":::@@@@@@ successed call ImageMagick convert tif/tiff to jpg " + outputFile);
			}
		
		} else {

			// Drawing onto a TYPE_INT_RGB image converts the pixels into the RGB colour model,
			// which gives the JPEG writer an RGB image.
			BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			convertedImage.createGraphics().drawRenderedImage(image, null);
			
			ImageIO.write(convertedImage, "jpg", new File(outputFile));
		
			exitValue = 0;
			
			log.info(":::@@@@@@ successed convert tif/tiff to jpg " + outputFile);
			
		}
		
		return exitValue;
	}


	/**
	 * Resolves the class-path root through a URI, so percent-escapes such as %20 are decoded, and
	 * appends a separator. A URISyntaxException is rethrown as an IOException. File(URI) accepts
	 * only file: URIs, so a root inside a jar fails.
	 */
	static String classpathRoot() throws IOException {
		try {
			return new File(ImageUtil.class.getResource("/").toURI()).getPath() + File.separator;
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Loads an ICC profile from a file path and closes the stream whether or not parsing succeeds.
	 */
	static ICC_Profile loadProfile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return ICC_Profile.getInstance(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Converts the source pixels into the Adobe RGB profile loaded from the class path and writes
	 * them as JPEG. It returns outputFile even when the image could not be decoded and nothing was
	 * written.
	 */
	public static String cmyk2rgb3(String filename, String outputFile) throws IOException {
		
		log.info(":::@@@@@@ cmyk2rgb, tifFileName->" + filename);

		File inputFile = new File(filename);
		BufferedImage image = ImageIO.read(inputFile);
		log.info(":::@@@@@@ image-> " + image);		
        // The classpath root, as a decoded file path ending in a separator, is the directory
        // under which the ICC profiles are resolved.
        String rootPath = classpathRoot();
        log.info(":::@@@@@@ rootpath-> " + rootPath);

		if (null != image) {
			
			ICC_Profile iccProfileCMYK = null;
			ColorSpace sCMYKColorSpace = null;
			
			if (null == image.getColorModel()) {
				iccProfileCMYK = ICC_Profile.getInstance(new FileInputStream(rootPath + "icc/CMYK_Profiles/USWebCoatedSWOP.icc"));
				sCMYKColorSpace = new ICC_ColorSpace(iccProfileCMYK);
				
			} else {
				sCMYKColorSpace = image.getColorModel().getColorSpace();	
			}
			
			
			ICC_Profile iccProfileRGB = loadProfile(rootPath + "icc/RGB_Profiles/AdobeRGB1998.icc");
			ColorSpace sRGBColorSpace = new ICC_ColorSpace(iccProfileRGB);		

			// The destination has 3 bands to match the RGB profile. ColorConvertOp.filter on
			// rasters throws IllegalArgumentException when a raster's band count does not match
			// its colour space, so a source carrying an extra alpha band fails here.
			BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			WritableRaster srcRaster = image.getRaster();
			WritableRaster resultRaster = convertedImage.getRaster();
			
			ColorConvertOp cmykToRgb = new ColorConvertOp(sCMYKColorSpace, sRGBColorSpace, null);
			
			long starttime = System.currentTimeMillis();	
			cmykToRgb.filter(srcRaster, resultRaster);
			// Integer division by 1000 reports whole seconds, so conversions shorter than one
			// second log 0.
			long elapsedtime = (System.currentTimeMillis() - starttime)/1000;
			
			log.info(":::@@@@@@ convert image's elapsed time is :" + elapsedtime);
						
			ImageIO.write(convertedImage, "jpg", new File(outputFile));
			
			log.info(":::@@@@@@ successed convert tif/tiff to jpg " + outputFile);
			
		} else {
			log.error(":::@@@@@@ ImageIO-tiff plugin is not worked.");
		}
		
		log.info(":::@@@@@@ cmyk2rgb exist");
		
		return outputFile;
	}
	
	
	/**
	 * Same conversion as cmyk2rgb3, but the caller names the CMYK profile file, which is used only
	 * when the image has no colour model.
	 */
	public static String cmyk2rgb4(String filename, String outputFile, String cmykICCFile) throws IOException {
		
		log.info(":::@@@@@@ cmyk2rgb, tifFileName->" + filename);

		File inputFile = new File(filename);
		BufferedImage image = ImageIO.read(inputFile);
		log.info(":::@@@@@@ image-> " + image);		
        String rootPath = classpathRoot();
        log.info(":::@@@@@@ rootpath-> " + rootPath);

		if (null != image) {
			
			ICC_Profile iccProfileCMYK = null;
			ColorSpace sCMYKColorSpace = null;
			
			if (null == image.getColorModel()) {
				iccProfileCMYK = ICC_Profile.getInstance(new FileInputStream(rootPath + "icc/CMYK_Profiles/" + cmykICCFile));
				sCMYKColorSpace = new ICC_ColorSpace(iccProfileCMYK);
				
			} else {
				sCMYKColorSpace = image.getColorModel().getColorSpace();	
			}
			
			
			ICC_Profile iccProfileRGB = loadProfile(rootPath + "icc/RGB_Profiles/AdobeRGB1998.icc");
			ColorSpace sRGBColorSpace = new ICC_ColorSpace(iccProfileRGB);		

			BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			WritableRaster srcRaster = image.getRaster();
			WritableRaster resultRaster = convertedImage.getRaster();
			
			ColorConvertOp cmykToRgb = new ColorConvertOp(sCMYKColorSpace, sRGBColorSpace, null);
			
			long starttime = System.currentTimeMillis();	
			cmykToRgb.filter(srcRaster, resultRaster);
			long elapsedtime = (System.currentTimeMillis() - starttime)/1000;
			
			log.info(":::@@@@@@ convert image's elapsed time is :" + elapsedtime);
						
			// The written name differs from the returned value. For example, "out" with
			// "USWebCoatedSWOP.icc" writes "out_USWebCoatedSWOP.icc.jpg", yet the method returns
			// "out".
			ImageIO.write(convertedImage, "jpg", new File(outputFile + "_" + cmykICCFile + ".jpg"));
			
			log.info(":::@@@@@@ successed convert tif/tiff to jpg " + outputFile);
			
		} else {
			log.error(":::@@@@@@ ImageIO-tiff plugin is not worked.");
		}
		
		log.info(":::@@@@@@ cmyk2rgb exist");
		
		return outputFile;
	}
	
	
	/**
	 * Gives two lowercase hex digits per byte. For example, {0x4D, 0x0A} gives "4d0a". A null or
	 * empty array gives null, not an empty string.
	 */
	public static String bytesToHexString(byte[] src) {

	    StringBuilder stringBuilder = new StringBuilder();
	    if (src == null || src.length <= 0) {
	        return null;
	    }
	    for (int i = 0; i < src.length; i++) {
	        // Masking with 0xFF turns the signed byte into 0–255, so a negative byte such as -1
	        // prints as "ff", not as a sign-extended int.
	        int v = src[i] & 0xFF;
	        String hv = Integer.toHexString(v);

	        // toHexString drops leading zeros, so a value below 16 gets a '0' in front. For
	        // example, 0x0A becomes "0a".
	        if (hv.length() < 2) {
	            stringBuilder.append(0);
	        }
	        stringBuilder.append(hv);
	    }
	    return stringBuilder.toString();

	}
	
			
	/**
	 * Checks only the two leading bytes, which hold the TIFF byte-order mark. A missing or
	 * unreadable file leaves fileType null, and the method returns false instead of throwing.
	 */
	public static boolean isTiff(String fileName){
		
        File image = new File(fileName);
        InputStream is = null;
        String fileType = null;

        try {
            is = new FileInputStream(image);
            byte[] b = new byte[2];    
            is.read(b);   
            fileType = bytesToHexString(b);   
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

       // TIFF byte-order marks: 4d4d "MM" (big-endian), 4949 "II" (little-endian)
       return fileType != null && (fileType.equals("4d4d") || fileType.equals("4949"));
	}


	/**
	 * Returns 1 unless the pixel area is above MAX_PIXEL_AREA. A wide but small image is left
	 * alone: 5000×2000 is 10M pixels, at or under the limit, so the ratio is 1 even though the
	 * width is above 3300. w and h are computed only for the log line.
	 */
	public static double scaleImage(BufferedImage source) {
		
		int w = 0;
		int h = 0;
		double ratio = 1;
		
		int originW = source.getWidth();
		int originH = source.getHeight();
		
		if (originW * originH > MAX_PIXEL_AREA) {
			if (originW <= MAX_THUMB_WIDTH && originH <= MAX_THUMB_HEIGHT) {
				w = originW;
				h = originH;
			} else {
				double ratioW = MAX_THUMB_WIDTH / originW;
				double ratioH = MAX_THUMB_HEIGHT / originH;
				// The smaller ratio makes both sides fit. For 4000×9900, ratioW is 0.825 and
				// ratioH is 0.333, so 0.333 is used.
				ratio = Math.min(ratioW, ratioH);
				w = (int) (originW * ratio);
				h = (int) (originH * ratio);
			}		
					
			System.out.println(" w : " + w + " h : " + h + " ratio : " + ratio);
			
		}
		
		return ratio;
		
	}
	
	/**
	 * Writes the thumbnail next to the input, with "_scaled" before the extension, so /x/a.tif
	 * becomes /x/a_scaled.tif. The name must contain a dot, since an index of -1 makes substring
	 * throw. Writing the "tif" format depends on a TIFF writer being registered.
	 */
	public static String scaleImage(String filename) throws IOException {
		
		File inputFile = new File(filename);
		BufferedImage originImage = ImageIO.read(inputFile);
		BufferedImage scaledImage = scaleThumbnail(originImage);
		
		int index = filename.lastIndexOf(".");
		String postfix = filename.substring(index);
		String scaledFilename = filename.substring(0, index) + "_scaled" + postfix;
			
		ImageIO.write(scaledImage, "tif", new File(scaledFilename));
		
		return scaledFilename;
		
	}

	
	/**
	 * Fits the image inside 3300×3300 and keeps the aspect ratio. Unlike
	 * scaleImage(BufferedImage), it ignores the pixel area, so images within bounds are copied at
	 * full size.
	 */
	public static BufferedImage scaleThumbnail(BufferedImage source) {
		
		int w = 0;
		int h = 0;
		
		int originW = source.getWidth();
		int originH = source.getHeight();
		
		if (originW <= MAX_THUMB_WIDTH && originH <= MAX_THUMB_HEIGHT) {
			w = originW;
			h = originH;
		} else {
			double ratioW = MAX_THUMB_WIDTH / originW;
			double ratioH = MAX_THUMB_HEIGHT / originH;
			double ratio = Math.min(ratioW, ratioH);
			// Casting truncates. For example, 6600×3301 gives a ratio of 0.5, so the result is
			// 3300×1650 (1650.5 truncated).
			w = (int) (originW * ratio);
			h = (int) (originH * ratio);
		}		
		
		System.out.println(" w : " + w + " h : " + h);
		
		// The thumbnail uses the default screen's pixel format. In a headless JVM,
		// getDefaultScreenDevice throws HeadlessException.
		BufferedImage bi = getCompatibleImage(w,h);
		Graphics2D g2d = bi.createGraphics();
		double xScale = (double) w / source.getWidth();
		double yScale = (double) h / source.getHeight();
		AffineTransform at = AffineTransform.getScaleInstance(xScale,yScale);
		g2d.drawRenderedImage(source,at);
		g2d.dispose();
	
		return bi;
	}

	/**
	 * Stretches to exactly the requested size. The x and y scales are independent, so the aspect
	 * ratio is kept only if the caller keeps it.
	 */
	public static BufferedImage scaleThumbnail(BufferedImage source, int resizeWidth, int resizeHeight) {

		BufferedImage bi = getCompatibleImage(resizeWidth,resizeHeight);
		Graphics2D g2d = bi.createGraphics();

		double xScale = (double) resizeWidth / source.getWidth();
		double yScale = (double) resizeHeight / source.getHeight();
		AffineTransform at = AffineTransform.getScaleInstance(xScale,yScale);
		g2d.drawRenderedImage(source,at);
		g2d.dispose();
		
		return bi;
	}
	
	/**
	 * Creates an image in the default screen device's native pixel layout. Like any screen query,
	 * this fails in a headless environment.
	 */
	public static BufferedImage getCompatibleImage(int width, int height) {
	
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();

		GraphicsConfiguration gc = gd.getDefaultConfiguration();
		return gc.createCompatibleImage(width,height);
	
	}
	
	/**
	 * transparency takes java.awt.Transparency constants (OPAQUE, BITMASK or TRANSLUCENT) and is
	 * passed to createCompatibleImage.
	 */
	public static BufferedImage getCompatibleImage(int width, int height, int transparency) {
	
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();

		GraphicsConfiguration gc = gd.getDefaultConfiguration();
		return gc.createCompatibleImage(width,height, transparency);
	
	}
	
	public static String resizeImage(String filename) throws IOException {
		
		File inputFile = new File(filename);
		BufferedImage originImage = ImageIO.read(inputFile);
		
		System.out.println(originImage);
		// Since this ratio is fixed below 1, the scaled branch always runs. The 0.25 factors
		// passed to SubsampleAverage set the output size: 4000×2000 becomes about 1000×500.
		double ratio = 0.1;
		
		String scaledFilename = null;
		
		if (ratio < 1) {

	        RenderingHints hints =
	                new RenderingHints(RenderingHints.KEY_RENDERING,
	                        RenderingHints.VALUE_RENDER_QUALITY);

	        // SubsampleAverage averages the source pixels under each output pixel. The quality
	        // rendering hint asks JAI for its higher-quality path.
	        RenderedOp resizeOp = SubsampleAverageDescriptor.create(originImage, 0.25, 0.25, hints);
	
	        BufferedImage bufferedResizedImage = resizeOp.getAsBufferedImage();
	        
			int index = filename.lastIndexOf(".");
			String postfix = filename.substring(index);
			scaledFilename = filename.substring(0, index) + "_scaled" + postfix;        
						
			ImageIO.write(bufferedResizedImage, "tif", new File(scaledFilename));
				
			log.info(":::@@@@@@ resize image's is done, scaledFilename->" + scaledFilename);
		} else {
			scaledFilename = filename;
		}
		
		return scaledFilename;
		
	}
	
	
	/**
	 * Copies the ImageInfo fields onto a new FeedItemImage and stamps the creation and update
	 * times with two separate DateHelper.now() calls.
	 */
	public static FeedItemImage genFeedItemImageWithImageInfo(ImageInfo imageInfo, Long feedItemId) {
		FeedItemImage feedItemImage = new FeedItemImage();
		feedItemImage.setFeedItemId(feedItemId);
		feedItemImage.setImageUrl(imageInfo.getSrc());
		feedItemImage.setImageWidth(imageInfo.getWidth());
		feedItemImage.setImageHeight(imageInfo.getHeight());
		feedItemImage.setColoration(imageInfo.getColoration());
		// For example, 1200 wide and 800 high gives 1.5. A zero height gives a float division
		// result that is not stored, so the aspect-ratio field keeps FeedItemImage's default.
		float aspectRatio = (float)imageInfo.getWidth()/imageInfo.getHeight();
		if (aspectRatio != Float.NaN && imageInfo.getHeight() != 0 ) {
			feedItemImage.setAspectRatio(aspectRatio);
		}
		
		feedItemImage.setImageSize(imageInfo.getSize());
		feedItemImage.setImageType(imageInfo.getSuffix());
		feedItemImage.setCreateDatetime(DateHelper.now());
		feedItemImage.setImageCaption(imageInfo.getCaption());
		
		feedItemImage.setLastUpdateDatetime(DateHelper.now());
		
		return feedItemImage;
		
	}
	
	
	/**
	 * degree goes to ImageMagick's -rotate as given. With the flag false, no work is done and -1
	 * is returned.
	 */
	public static int rotateImage(String filename, String outputFile, String degree) throws IOException {
		
		int exitValue = -1;
		log.info(":::@@@@@@ rotateImage, tifFileName->" + filename);
		
		if (USE_IMAGE_MAGICK) {
			log.info(":::@@@@@@ rotateImage, directly use ImageMagic to convert tif to jpg, don't change CMYK to RGB");
			ImageMagickUtil imageMagicKUtil = ImageMagickUtil.getInstance(null);
			exitValue = imageMagicKUtil.disposeConvert(filename, outputFile, "-rotate", degree);
			if (exitValue != 0) {
				log.info(":::@@@@@@ ImageMagick failed to convert tif/tiff to jpg " + outputFile);
			} else {
				log.info(":::@@@@@@ successed call ImageMagick convert tif/tiff to jpg " + outputFile);
			}			
		}
		
		log.info(":::@@@@@@ rotateImage exit. exitValue ->"  + exitValue);
		return exitValue;
	}
	
	/**
	 * Manual check: prints the class-path root as the raw URL path, then again as the decoded URI
	 * path, then runs isTiff and tiff2jpeg on a local sample file.
	 */
	public static void main(String[] args) {
		
        String path = ImageUtil.class.getResource("/").getPath();
        System.out.println(path);
        URL classpathUrl = ImageUtil.class.getResource("/");
        try {
			URI pathURI = classpathUrl.toURI();
			path = pathURI.getPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
        System.out.println(path);
        
		String tifFileName = "d:/tmp/bfae1.tif";
		boolean isTiff = ImageUtil.isTiff(tifFileName);
		System.out.println(isTiff);
		
		String jpegFileName = tifFileName + ".k.jpg";
		ImageUtil.tiff2jpeg(tifFileName, jpegFileName);
		System.out.println("tiff2jpeg ...");
		
	    System.out.println("...... End");
		    

	}

}
