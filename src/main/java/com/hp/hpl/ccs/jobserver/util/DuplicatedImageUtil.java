/*
 * Finds near-duplicate images by comparing grayscale histograms, and also offers helpers that read
 * images, convert CMYK to RGB, detect TIFF files and shrink images. GetUnigueImage first calls
 * UpdataSourceImage to group duplicates among the source paths, then compares each kept source
 * image with every history path. Both use CheckSameImage, which reads each file with readImage,
 * builds per-window histograms through getImageFeatures, CalculateHistogram and GetWindwosBin, and
 * scores them with GetSimilarity. Results go into caller-supplied int arrays ended by 1000000,
 * with 999999 closing each group. When the class loads, the static block creates TIFF reader and
 * writer providers, logs them and rescans ImageIO plugins.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.tomgibara.imageio.impl.tiff.TIFFImageReaderSpi;
import com.tomgibara.imageio.impl.tiff.TIFFImageWriterSpi;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.SubsampleAverageDescriptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DuplicatedImageUtil {
	private static Log log = LogFactory.getLog(DuplicatedImageUtil.class);
	static{
		// Constructing the providers only lets their vendor and class be logged;
		// ImageIO.scanForPlugins below is the call that looks up service providers on the class
		// path.
		TIFFImageReaderSpi tiffImageReaderSpi = new TIFFImageReaderSpi();
		log.info(":::@@@@@@ tiffImageReaderSpi->"+tiffImageReaderSpi.getVendorName()+","+tiffImageReaderSpi.getPluginClassName());
		
		TIFFImageWriterSpi tiffImageWriterSpi = new TIFFImageWriterSpi();
		log.info(":::@@@@@@ tiffImageWriterSpi->"+tiffImageWriterSpi.getVendorName()+","+tiffImageWriterSpi.getPluginClassName());
		
		ImageIO.scanForPlugins();
	}
	/*****GetUnigueImage********
	 * @param srcImagePath  image paths from current simulation
	 * @param numSrc  image number of srcImagePath
	 * @param dstImagePath image paths from history
	 * @param numDst
	 * @param Threshold
	 * @param uniqueImage   output of unique image indices
	 * @param duplicateSrc  
	 * @param duplicateSrcDst  reundant source and dst
	 */
	public static void GetUnigueImage(String[] srcImagePath, int numSrc,String[] dstImagePath, int numDst,
			double Threshold,int[] uniqueImage,int[] duplicateSrc,int[] duplicateSrcDst){
		// With no source and no history images, index 0 of each output array gets the end marker,
		// but the method then carries on, so every output array still needs at least one slot.
		if(numSrc==0&&numDst==0)
		{
			uniqueImage[0]=1000000;
			duplicateSrc[0]=1000000;
			duplicateSrcDst[0]=1000000;
		}
		int numUnique = 0;      //unique image number
		// UpdataSourceImage fills this per entry of srcImagePath, not per numSrc, so numSrc should
		// equal srcImagePath.length.
		int[] newSrcImagePath = new int[numSrc+2];   //index of srcImagePath
		int numDupSrcDst = 0;   //index of duplicateSrcDst
		int newSrcNum = UpdataSourceImage(srcImagePath,Threshold,newSrcImagePath,duplicateSrc);
		// Without history, the unique list is just the kept source indices; the loop below writes
		// the same values again because it has nothing to compare against, and both terminators
		// are rewritten at the end.
		if(numDst==0)   //if there are no history images
		{
			for(int i=0;i<newSrcNum;i++)    //copy all images to uniqueImage array
			{
				uniqueImage[i]=newSrcImagePath[i];
			}
			uniqueImage[newSrcNum]=1000000;
			duplicateSrcDst[0]=1000000;
		}
		// Each kept source image is checked against the history images in order; the first match
		// records the triple source index, history index, 999999 and stops, so a source appears at
		// most once in duplicateSrcDst. Example: kept sources 0,1,3 with source 1 matching history
		// 2 give uniqueImage 0,3,1000000 and duplicateSrcDst 1,2,999999,1000000.
		for(int i=0;i<newSrcNum;i++)
		{
			boolean duplicated = false;    //unique flag
			for(int j=0;j<numDst;j++)
			{
				// CheckSameImage decodes both files on every call, so each source/history pair
				// costs two full image reads.
				boolean ret = CheckSameImage(srcImagePath[newSrcImagePath[i]],dstImagePath[j],Threshold);
					if(ret)
					{
						duplicated = true;
						duplicateSrcDst[numDupSrcDst++] = newSrcImagePath[i];
						duplicateSrcDst[numDupSrcDst++] = j;
						duplicateSrcDst[numDupSrcDst++] = 999999;
						break;
					}
			}
			if(!duplicated)
			{
				uniqueImage[numUnique] = newSrcImagePath[i];
				numUnique++;
			}
		}
		// Callers must size uniqueImage to the unique count plus one and duplicateSrcDst to three
		// slots per match plus one.
		uniqueImage[numUnique] = 1000000;
		duplicateSrcDst[numDupSrcDst] = 1000000;
	}
	
	/** UpdateSourceImage
	 * 
	 * @param srcPath
	 * @param threshold
	 * @param updateIndex
	 * @param duplicateImage
	 * @return   the number of unique source images
	 */
	public static int UpdataSourceImage(String[] srcPath,double threshold, int[] updateIndex, int[] duplicateImage)
	{
		int numSrc = srcPath.length;
		int[] flag =  new int[numSrc];
		for(int i=0;i<numSrc;i++)
			flag[i]=0;
		int numUnique = 0;    //index of updateIndex
		int numDup = 0;       //index of duplicateImage
		// Each image not yet matched to an earlier one is kept in updateIndex and compared with
		// all later images.
		for(int i=0;i<numSrc;i++)
		{
			if(flag[i]==0)
			{
				updateIndex[numUnique++] = i;
				// The inner loop also compares images already flagged by an earlier group, so such
				// an image can be listed in more than one group.
				for(int j=i+1;j<numSrc;j++)
				{
					if(CheckSameImage(srcPath[i],srcPath[j],threshold))
					{
						if(flag[i]==0)
							flag[i] = 1;
						if(flag[j]==0)
							flag[j] = 1;
						duplicateImage[numDup++] = j;
					}
				}
				// A group is written as its matches, then its first image, then 999999; an image
				// matching nothing writes nothing here. Example: if image 0 matches image 2 among
				// four, duplicateImage becomes 2,0,999999,1000000, updateIndex 0,1,3 and the
				// method returns 3.
				if(flag[i]==1)
				{
					duplicateImage[numDup++] = i;
					duplicateImage[numDup++] = 999999;
				}
			}
		}
		duplicateImage[numDup] = 1000000;
		return numUnique;
	}
	
	
	/**************CheckSameImage*******************************
	 * 
	 * @param src
	 * @param dst
	 * @param threshold
	 * @return
	 */
	public static boolean CheckSameImage(String src,String dst,double threshold)
	{
		BufferedImage srcImg = readImage(src);
		BufferedImage dstImg = readImage(dst);	
		
		//-------------caculate histogram bins----
		int resizeHeight = 100;
		int resizeWidth = 100;
		int windowSize = 10;
		int histogramBin =10;
		int numWindows = resizeHeight*resizeWidth/windowSize/windowSize;
		int[][] srcFeatures = getImageFeatures(srcImg, resizeHeight, resizeWidth, windowSize, histogramBin);
		int[][] dstFeatures = getImageFeatures(dstImg, resizeHeight, resizeWidth, windowSize, histogramBin);
		//------------------------------------------
		srcImg=null;
		dstImg=null;
		double score = GetSimilarity(srcFeatures,dstFeatures);
		// The score must be strictly greater than threshold; a score equal to it counts as
		// different.
		if(score>threshold)
		{
			return true;
		}
		else
			return false;
	}
	/*********************getImageFeatures********************/
	public static int[][] getImageFeatures(BufferedImage image, int resizeHeigth, int resizeWidth, int windowSize, int histogramBin)
	{
		// The scaled image replaces the parameter, and all sizes below come from it rather than
		// from the requested values.
		image = ImageUtil.scaleThumbnail(image, resizeWidth, resizeHeigth);
		int width = image.getWidth();
		int height = image.getHeight();
		int minx = image.getMinX();
		int miny = image.getMinY();
		int[] gray = new int[width*height];
		// x runs over columns and y over rows, and gray values are stored column by column at
		// x*height+y; CalculateHistogram receives width as its height and height as its width,
		// which matches this layout.
		for(int i=minx; i<width; i++)
		{
			for(int j=miny; j<height; j++)
			{
				int pixel = image.getRGB(i, j);
				int r = (pixel & 0xff0000) >> 16;
				int g = (pixel & 0xff00) >> 8;
				int b = pixel & 0xff;
				// Weighted sum of red, green and blue truncated to an int, from 0 for black to at
				// most 255 for white, the range GetWindwosBin's bins cover.
				gray[i*height+j] = (int)(r*0.3+g*0.59+b*0.11);
			}
		}
		return CalculateHistogram(gray,width,height,windowSize,histogramBin);	    
	}
	
	
	/**
	 * Histogram intersection: sums the smaller count of each bin over all windows and divides by
	 * windows times bins times bins; dst must have at least src's shape and src at least one
	 * window. With 100 windows of 100 pixels and 10 bins the divisor is 10000, equal to the total
	 * count, so identical histograms score 1.0 and disjoint ones 0.
	 */
	public static double GetSimilarity(int[][] src, int[][] dst)   //src is two dimension int 
	{
		double score = 0.0;
		int row = src.length;
		int col = src[0].length;
		for(int i=0; i<row; i++)
		{
			for(int j=0; j<col; j++)
			{
				score += Math.min(src[i][j], dst[i][j]);
			}
		}
		return score/(row*col*col);
	}
	/**
	 * Counts the gray values of one windowSize by windowSize block that starts at data[0], with
	 * lines widthStep apart, into histogramBin bins.
	 */
	public static int[] GetWindwosBin(int[] data, int widthStep, int windowSize, int histogramBin)
	{
		// Integer bin width; with 10 bins it is 255/9 = 28, so 255 lands in bin 9, the last.
		// histogramBin must be at least 2, or this divides by zero.
		int binStep = 255/(histogramBin-1);
		int[] results = new int[histogramBin];
		for(int i=0; i<windowSize; i++)
		{
			for(int j=0; j<windowSize; j++)
			{
				int binindex = data[i*widthStep+j]/binStep;
				results[binindex]++;
			}
		}
		return results;
	}
	
	/**
	 * Only whole windows are used, so pixels left over when a side is not a multiple of windowSize
	 * are ignored; window (i,j) is stored at bins[i*numColWindows+j].
	 */
	public static int[][] CalculateHistogram(int[] imageData,int imageHeight,int imageWidth,int windowSize,int histogramBin){
	    int numRowWindows=imageHeight/windowSize;  //get number of window
	    int numColWindows=imageWidth/windowSize;
	    int[][] bins = new int[numRowWindows*numColWindows][histogramBin];
	    for(int i=0; i<numRowWindows; i++)
	    {
	    	for(int j=0; j<numColWindows; j++)
	    	{
	    		// Copies from the window's first value to the end so GetWindwosBin can index from
	    		// 0; the offset skips i bands of windowSize lines plus j windows along a line.
	    		// Example with 100 by 100 and windowSize 10: window (2,3) starts at 2*100*10+3*10
	    		// = 2030.
	    		int[] currentData = Arrays.copyOfRange(imageData, i*imageWidth*windowSize+j*windowSize, imageData.length);
	    		bins[i*numColWindows+j] = GetWindwosBin(currentData, imageWidth, windowSize, histogramBin);
	    	}
	    }
		
	    return bins;
	}
	/**
	 * from is inclusive and to exclusive; per Arrays.copyOfRange, a to past the end pads with
	 * zeros and from greater than to throws IllegalArgumentException.
	 */
	public static int[] getSubArray(int[] a, int from, int to)   //get sub array from a
	{
		return Arrays.copyOfRange(a, from, to);
	}
	
	/**
	 * Tries ImageIO first and falls back to secondReadCMYKJpg when that yields no image or fails;
	 * exceptions are printed, not thrown.
	 */
	public static BufferedImage readImage(String filename){
		File file = new File(filename);
		BufferedImage img = null;
		try {
			// ImageIO.read returns null, not an exception, when no registered reader accepts the
			// file.
			img = ImageIO.read(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			if(null==img){
				img = secondReadCMYKJpg(filename);
			}
		}
		
		// If the color model or its space is absent, or the space is CMYK, the decoded image is
		// replaced by a new blank TYPE_INT_RGB image of the same size, so its pixels are not kept;
		// any other image is returned as decoded.
		if(	   null!=img.getColorModel() &&
			null!=img.getColorModel().getColorSpace() ){
			int colorSpaceType = img.getColorModel().getColorSpace().getType();
			
			if(colorSpaceType==ColorSpace.TYPE_CMYK){
				img = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			}
		}else{
			img = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		}
		
		
		return img;
	}
	
	/**
	 * Tries each ImageIO reader that claims the file, in order, until one returns an image;
	 * returns null if the file is missing or unreadable or no reader succeeds.
	 */
	public static BufferedImage secondReadCMYKJpg(String filename){
		log.info(":::[secondReadCMYKJpg] read file ---->"+filename);
    	File file = new File(filename);
    	BufferedImage img = null;
    	int k=0;
    	try
    	{
    	   ImageInputStream iis = new FileImageInputStream(file);
    	   try
    	   {
    	      Iterator<ImageReader> i = ImageIO.getImageReaders(iis);
    	      while (img == null && i.hasNext())
    	      {
    	    	  System.out.println(k+" ---->");
    	         ImageReader r = i.next();

    	         try
    	         {
    	            // Rewinds before each reader, since an earlier failed attempt may have moved
    	            // the stream position.
    	            iis.seek(0);
    	            r.setInput(iis);
    	            img = r.read(0);
    	            if(img!=null)
    	            	System.out.println("w:"+img.getWidth()+",h:"+img.getHeight());
    	            else
    	            	System.out.println(img);
    	         }
    	         catch(IOException e)
    	         {
    	            e.printStackTrace();
    	         }
    	      }

    	   }
    	   finally
    	   {
    	      // The stream is closed once, after the readers are tried, whether or not one
    	      // succeeded.
    	      iis.close();
    	   }
    	}
    	catch(FileNotFoundException e)
    	{
    	   e.printStackTrace();
    	}
    	catch(IOException e)
    	{
    	   e.printStackTrace();
    	}
        
        if(img!=null){
        	log.info(":::[secondReadCMYKJpg] succeed read file ---->"+filename);
        }
		return img;
	}
	
	/**
	 * Loads the file through JAI and, only when it is CMYK, converts it to a three-byte BGR image
	 * written as TIFF; otherwise the input path is returned unchanged.
	 */
	public static String cmyk2rgb(String filename) throws IOException{
		String format = "tiff";
		File imageFile = new File(filename);
		
		String rgbFilename = filename;
		
		ImageIO.read(imageFile);
		BufferedImage image= null;
		RenderedOp source = JAI.create("fileload",filename);
		image = source.getAsBufferedImage();
		
		if( image!=null){
			int colorSpaceType = image.getColorModel().getColorSpace().getType();
			if(colorSpaceType==ColorSpace.TYPE_CMYK){
				BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				// With only a hints argument the op converts from the source image's color space
				// to the destination's, here the default RGB space of TYPE_3BYTE_BGR.
				ColorConvertOp op = new ColorConvertOp(null); 
				op.filter(image, rgbImage);
				
				// Because the name is emptied first, the output path is the parent directory
				// joined with "tiff_", whatever the input was called, and that path is returned.
				rgbFilename = "";
				rgbFilename = new File(imageFile.getParent(),format+"_"+rgbFilename).getPath();
				
				ImageIO.write(rgbImage,format,new File(rgbFilename));
			}
		}else{
			System.out.println("image is null!");
		}
		System.out.println("rgb file name is "+rgbFilename);		
		
		return rgbFilename;
	}
	/***
	 * 
	 * @param filename
	 * @param outputFile
	 * @return
	 * @throws IOException
	 */
	public static String cmyk2rgb3(String filename, String outputFile) throws IOException{
		log.info(":::@@@@@@ cmyk2rgb, tifFileName->"+filename);
		File inputFile = new File(filename);
		
		BufferedImage image= ImageIO.read(inputFile);
		log.info(":::@@@@@@ image-> "+image);
		// the class path root as a decoded file path ending in a separator
		String rootPath = ImageUtil.classpathRoot();
		log.info(":::@@@@@@ rootpath-> "+rootPath);
		if(null!=image){
			
			ICC_Profile iccProfileCMYK = null;
			ColorSpace sCMYKColorSpace = null;
			//without a color model, fall back to the default CMYK profile
			if(null==image.getColorModel()){
				// A missing profile file makes FileInputStream throw FileNotFoundException out of
				// the method.
				iccProfileCMYK = ICC_Profile.getInstance(new FileInputStream(rootPath+"icc/CMYK_Profiles/USWebCoatedSWOP.icc"));
				sCMYKColorSpace = new ICC_ColorSpace(iccProfileCMYK);
			}else{
				sCMYKColorSpace = image.getColorModel().getColorSpace();
			}
			
			ICC_Profile iccProfileRGB = ImageUtil.loadProfile(rootPath+"icc/RGB_Profiles/AdobeRGB1998.icc");
			ColorSpace sRGBColorSpace = new ICC_ColorSpace(iccProfileRGB);
			
			// Raster-to-raster filtering converts sample by sample, so the source raster's band
			// count must match the source color space's components.
			BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			WritableRaster srcRaster = image.getRaster();
			WritableRaster resultRaster = convertedImage.getRaster();

			// create the color convert op using the specified profiles
			ColorConvertOp cmykToRgb = 
			    new ColorConvertOp(sCMYKColorSpace, sRGBColorSpace, null);

			//perform the conversion
			long starttime = System.currentTimeMillis();
			cmykToRgb.filter(srcRaster, resultRaster);
			// Integer division by 1000 logs whole seconds, so a conversion under one second logs
			// 0.
			long elapsedtime = (System.currentTimeMillis()-starttime)/1000;
			log.info(":::@@@@@@ convert image's elapsed time is :"+elapsedtime);

			ImageIO.write(convertedImage,"jpg",new File(outputFile));
			log.info(":::@@@@@@ successed convert tif/tiff to jpg "+outputFile);
		}else{
			log.error(":::@@@@@@ ImageIO-tiff plugin is not worked.");
		}
		log.info(":::@@@@@@ cmyk2rgb exist");
		return outputFile;
	}
	
	/***
	 * 
	 * @param filename
	 * @param outputFile
	 * @param cmykICCFile  name of the CMYK ICC profile file, e.g. USWebCoatedSWOP.icc
	 * @return
	 * @throws IOException
	 */
	public static String cmyk2rgb4(String filename, String outputFile,String cmykICCFile) throws IOException{
		log.info(":::@@@@@@ cmyk2rgb, tifFileName->"+filename);
		File inputFile = new File(filename);
		
		BufferedImage image= ImageIO.read(inputFile);
		log.info(":::@@@@@@ image-> "+image);
		String rootPath = ImageUtil.classpathRoot();
		log.info(":::@@@@@@ rootpath-> "+rootPath);
		if(null!=image){
			
			ICC_Profile iccProfileCMYK = null;
			ColorSpace sCMYKColorSpace = null;
			//without a color model, fall back to the given CMYK profile
			if(null==image.getColorModel()){
				iccProfileCMYK = ICC_Profile.getInstance(new FileInputStream(rootPath+"icc/CMYK_Profiles/"+cmykICCFile));
				sCMYKColorSpace = new ICC_ColorSpace(iccProfileCMYK);
			}else{
				sCMYKColorSpace = image.getColorModel().getColorSpace();
			}
			
			ICC_Profile iccProfileRGB = ImageUtil.loadProfile(rootPath+"icc/RGB_Profiles/AdobeRGB1998.icc");
			ColorSpace sRGBColorSpace = new ICC_ColorSpace(iccProfileRGB);
			
			BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			WritableRaster srcRaster = image.getRaster();
			WritableRaster resultRaster = convertedImage.getRaster();

			// create the color convert op using the specified profiles
			ColorConvertOp cmykToRgb = 
			    new ColorConvertOp(sCMYKColorSpace, sRGBColorSpace, null);

			//perform the conversion
			long starttime = System.currentTimeMillis();
			cmykToRgb.filter(srcRaster, resultRaster);
			long elapsedtime = (System.currentTimeMillis()-starttime)/1000;
			log.info(":::@@@@@@ convert image's elapsed time is :"+elapsedtime);

			// The file written is outputFile plus "_", the profile name and ".jpg", so "out" with
			// "p.icc" gives "out_p.icc.jpg", while the bare outputFile is returned.
			ImageIO.write(convertedImage,"jpg",new File(outputFile+"_"+cmykICCFile+".jpg"));
			log.info(":::@@@@@@ successed convert tif/tiff to jpg "+outputFile);
		}else{
			log.error(":::@@@@@@ ImageIO-tiff plugin is not worked.");
		}
		log.info(":::@@@@@@ cmyk2rgb exist");
		return outputFile;
	}
	
	/**
	 * Turns bytes into a lowercase hex string
	 * @param src
	 * @return
	 */
	public static String bytesToHexString(byte[] src){
		StringBuilder stringBuilder = new StringBuilder();
		// Null or empty input gives null rather than an empty string.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xFF turns negative bytes into 0 to 255; one-digit results get a
			// leading zero so every byte takes two characters, e.g. -1 gives "ff" and 10 gives
			// "0a".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
	
	/***
    * Checks the TIFF byte order mark ("MM" = 4d4d, "II" = 4949) at the start of the file.
    */
	public static boolean isTiff(String fileName){
		File image = new File(fileName);;
	    InputStream is = null;
	    String fileType = null;
	    byte[] bt = null;  
	    
	    try {  
	        is = new FileInputStream(image);   
	        bt = new byte[2];  
	        // One read may fill fewer than two bytes; unfilled bytes stay zero, so a file shorter
	        // than two bytes cannot match.
	        is.read(bt);

	        //turn the first 2 bytes of file to a hex string
	        fileType = bytesToHexString(bt);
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
	        bt = null;  
	    }  
	    // A missing or unreadable file leaves fileType null and returns false.
	    if (fileType != null && (fileType.equals("4d4d") || fileType.equals("4949"))) {  
	        return true;  
	    } else {  
	        return false;  
	    }
	}
	
	
	/**
	 * Creates a compatible image for the default screen device.
	 * 
	 * @param width
	 *            the width of the image
	 * @param height
	 *            the height of the image
	 * @return image the compatible image
	 */
	public static BufferedImage getCompatibleImage(int width, int height) {
	    // Uses the default screen's configuration, so in a headless environment
	    // getDefaultScreenDevice throws HeadlessException.
	    GraphicsEnvironment ge = GraphicsEnvironment
	            .getLocalGraphicsEnvironment();
	    GraphicsDevice gd = ge.getDefaultScreenDevice();
	    GraphicsConfiguration gc = gd.getDefaultConfiguration();
	    return gc.createCompatibleImage(width, height);
	}

	/**
	 * Creates a compatible image for the default screen device.
	 * 
	 * @param width
	 *            the width of the image
	 * @param height
	 *            the height of the image
	 * @param transparency
	 *            the transparency mode
	 * @return image the compatible image
	 */ 
	public static BufferedImage getCompatibleImage(int width, int height,
	        int transparency) {
	    // Same lookup as the two-argument overload; transparency takes one of the
	    // java.awt.Transparency constants.
	    GraphicsEnvironment ge = GraphicsEnvironment
	            .getLocalGraphicsEnvironment();
	    GraphicsDevice gd = ge.getDefaultScreenDevice();
	    GraphicsConfiguration gc = gd.getDefaultConfiguration();
	    return gc.createCompatibleImage(width, height,
	            transparency);
	}
	
	/***********
	 * Writes a subsampled copy of the image next to the original
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public static String resizeImage(String filename) throws IOException{
		File inputFile = new File(filename);
		BufferedImage originImage = ImageIO.read(inputFile);
		System.out.println(originImage);
		// ratio is fixed at 0.1, so the subsample branch is always taken; the scale actually
		// applied is the 0.25 passed below for both axes.
		double ratio = 0.1;//1 means no change
		String scaledFilename = null;
		if(ratio<1.0){
			RenderingHints hints = new RenderingHints(
					          RenderingHints.KEY_RENDERING,
					          RenderingHints.VALUE_RENDER_QUALITY);
			RenderedOp resizeOp = SubsampleAverageDescriptor.create(originImage, 0.25, 0.25, hints);
			BufferedImage bufferedResizedImage = resizeOp.getAsBufferedImage();
			
			// filename must contain a dot, or lastIndexOf returns -1 and substring throws.
			// Example: "a/b.jpg" becomes "a/b_scaled.jpg", though the content is written as TIFF.
			int index = filename.lastIndexOf(".");
			String postfix = filename.substring(index);
			
			scaledFilename = filename.substring(0, index) + "_scaled"+postfix;
			ImageIO.write(bufferedResizedImage,"tif",new File(scaledFilename));
			log.info(":::@@@@@@ resize image's is done, scaledFilename->"+ scaledFilename);
		}else{
			scaledFilename = filename;
		}
		return scaledFilename;
	}
	/**
	 * Runs the deduplication on six sample paths with no history and prints the three output
	 * arrays, each sized four times the source count so markers and terminators fit.
	 */
	public static void main(String[] args){
		String[] srcImagePath = new String[]{"d:/tmp/1/1.jpg","d:/tmp/1/2.jpg","d:/tmp/1/3.jpg","d:/tmp/1/4.jpg","d:/tmp/1/5.jpg", "d:/tmp/1/6.jpg"};
		int numSrc = srcImagePath.length;
		String[] dstImagePath = new String[]{};
		int numDst = dstImagePath.length;
		double Threshold = 0.8;
		int[] uniqueImage = new int[numSrc*4];
		int[] duplicateSrc = new int[numSrc*4];
		int[] duplicateSrcDst = new int[numSrc*4];
		GetUnigueImage(srcImagePath,numSrc,dstImagePath,numDst,Threshold,uniqueImage,duplicateSrc,duplicateSrcDst);
		for(int x:uniqueImage)
			System.out.print(x+"\t");
		System.out.println("...... 1");
		for(int x:duplicateSrc)
			System.out.print(x+"\t");
		System.out.println("...... 2");
		for(int x:duplicateSrcDst)
			System.out.print(x+"\t");
		System.out.println("...... End");
	
	}
}
