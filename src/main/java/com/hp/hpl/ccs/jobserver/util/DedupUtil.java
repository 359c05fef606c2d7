/*
 * Finds duplicate images by running an external photo-match command on pairs of files and
 * comparing its confidence score with a threshold. GetUniqueImage first collapses the source list
 * into one representative per group through UpdataSourceImage, then checks each representative
 * against every destination image. Results go into int arrays supplied by the caller. Each array
 * holds a list of indices that ends with END, and groups inside it are separated by DELIMITER. The
 * caller must size these arrays, since no bounds are checked.
 */
package com.hp.hpl.ccs.jobserver.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DedupUtil {
	
	private static Log Logger = LogFactory.getLog(DedupUtil.class);
	/**
	 * END closes each output list and DELIMITER (999999) separates groups, so real image indices
	 * must stay below DELIMITER to be read correctly.
	 */
	public static int END = 1000000;
	public static int DELIMITER = END - 1;
	
	
	/**
	 * Fills uniqueImage with representative source indices that match no destination. It fills
	 * duplicateSrcImage with groups of duplicate sources, and duplicateDstImage with triples of
	 * source index, destination index and DELIMITER.
	 */
	public static void GetUniqueImage(String srcImagePath[],int numSrc, String dstImagePath[], int numDst, 
			double Threshold, int uniqueImage[], int duplicateSrcImage[],int duplicateDstImage[]){
		long  start = System.currentTimeMillis();
		// Any empty output array makes the method return without writing anything.
		if(uniqueImage.length < 1){
			return;
		}
		if(duplicateSrcImage.length < 1){
			return;
		}

		if(duplicateDstImage.length < 1){
			return;
		}
		if((numSrc == 0) && (numDst == 0)){
			uniqueImage[0] = END;
			duplicateSrcImage[0] = END;
			duplicateDstImage[0] = END;
		}
		
		
		// Holds the representative source indices chosen by UpdataSourceImage.
		int newSrcImagePath[] = new int[numSrc +2];
		int numNew, numUnique = 0, duplicateSrcDstIndex = 0;
		
		
		// UpdataSourceImage walks srcImagePath.length entries, not numSrc.
		numNew = UpdataSourceImage(srcImagePath,Threshold,newSrcImagePath,duplicateSrcImage);
		
		// With no destinations, every representative counts as unique.
		if(numDst == 0){
			for(int i =0; i< numNew;i++){
				uniqueImage[i] = newSrcImagePath[i];
			}
			uniqueImage[numNew] = END;
			duplicateDstImage[0] = END;
		}
		else{
			for(int i =0; i< numNew;i++){
				boolean duplicated = false;
				for(int j = 0; j < numDst; j++){
					// Only the first destination scoring above the threshold is recorded, so each
					// representative appears at most once in duplicateDstImage. For example, if
					// representative 1 matches destination 1, the triple is 1, 1, 999999.
					boolean ret = CheckSameImage(srcImagePath[newSrcImagePath[i]], dstImagePath[j],Threshold);
					if(ret){
						duplicated = true;
						duplicateDstImage[duplicateSrcDstIndex++]=newSrcImagePath[i];
						duplicateDstImage[duplicateSrcDstIndex++]=j;
						duplicateDstImage[duplicateSrcDstIndex++] = DELIMITER;
						break;
					}
				}
				if(!duplicated){
					
					uniqueImage[numUnique] = newSrcImagePath[i];
					++numUnique;
				}
			}
			
			uniqueImage[numUnique] = END;
			duplicateDstImage[duplicateSrcDstIndex] = END;
			
		
		}
		Logger.info("@@@  CheckSameImage: uniqued image ->");
		// Logs every slot of uniqueImage, including slots past END.
		for(int i=0; i < uniqueImage.length; i++){
			Logger.info("@@@ CheckSameImage: uniqued image ->" + uniqueImage[i]);
		}
		long takes = System.currentTimeMillis() - start;
		// Integer division, so the elapsed time is truncated to whole seconds.
		Logger.info("StartGetUniqueImage, srcSize ->"+ numSrc +", dstSize->"+numDst+", takes " + takes/1000 + "s");
		
		return;
		
	}
	
	/**
	 * Greedy grouping: each unflagged index becomes a representative, and later indices scoring
	 * above the threshold are flagged and listed. The representative comes next, then DELIMITER.
	 * With main's paths, if identical files score above 0.8 and different ones do not, the list
	 * reads 2,4,6,8,0,D,3,5,7,1,D,END and the method returns 2.
	 */
	public static int UpdataSourceImage(String[] srcPath, double threshold,int newindex[],int duplicateImage[]){
		int srcSize = srcPath.length;
		int flag[] = new int[srcSize];
		for(int i = 0; i < srcSize; i++){
			flag[i] = 0;
		}
		int j, numNew = 0, numDupSrcImage = 0;
		for(int i = 0; i < srcSize; i++){
			if(flag[i] != 0){
				continue;
			}
			newindex[numNew++] = i;
			for(j = i+1; j < srcSize; j++){
				if(CheckSameImage(srcPath[i], srcPath[j],threshold)){
					// Marking the representative makes the group close at the check after the
					// inner loop.
					if(flag[i] == 0 ){
						flag[i] =1;
					}
					if(flag[j] == 0){
						flag[j] = 1;
					}
					duplicateImage[numDupSrcImage++] = j;		
				}
			}
			if(flag[i] == 1){
				duplicateImage[numDupSrcImage++] = i;
				duplicateImage[numDupSrcImage++] = DELIMITER;
			}
		}
		
		duplicateImage[numDupSrcImage] = END;
		
		return numNew;
		
	}
	
	/**
	 * Strictly greater, so a score equal to the threshold is not a duplicate.
	 */
	public static boolean CheckSameImage(String src, String dst,double threshold){
		double ret = CheckSameImage(src,dst);
		Logger.info("@@@  CheckSameImage: src->"+ src +",dst->"+ dst +",threshold-->"+threshold+",score->"+ret);
		if(ret > threshold){
			return true;
		}
		return false;
	}
	
	/**
	 * The initial 1.0 is replaced either by the parsed score or by 0.0 on any failure.
	 */
	public static float CheckSameImage(String localFilePathA, String localFilePathB) {
		   Float similarity = 1.0f;
	        try {
	        	DedupCommandUtil util = new DedupCommandUtil();
	            String content = util.execPhotoMatch(
	            		localFilePathA, localFilePathB);
	            Map metadata =  getMetadataFromOutput(content);
	            content = null;
	            Logger.info("@@@  CheckSameImage: metadata->"+ metadata);
	            // Only the "Confidence" entry is read from the parsed map.
	            similarity = (Float)metadata.get("Confidence"); 
	            Logger.info("@@@  CheckSameImage: src->"+ localFilePathA +",dst->"+ localFilePathB +",similarity-->"+similarity);
	        }  catch (IOException e) {
	            Logger.error("error when matching by feature, "
	                    + localFilePathA + ", " + localFilePathB, e);
	           	// A failed comparison scores 0.0, so the pair does not count as
	           	// duplicate.
	           	similarity = 0.0f;
	        } catch (InterruptedException e) {
	            Logger.error("error when matching by feature, "
	                    + localFilePathA + ", " + localFilePathB, e);
	            similarity = 0.0f;
	        } catch (UnsupportedImageException e) {
	            Logger.error("error when matching by feature, "
	                    + localFilePathA + ", " + localFilePathB, e);
	            similarity = 0.0f;
	        } catch (FeatureExtractException e) {
	            // Parse failures in getMetadataFromOutput arrive here as FeatureExtractException
	            // and also score 0.0.
	            Logger.error("error when matching by feature, "
	                    + localFilePathA + ", " + localFilePathB, e);
	            similarity = 0.0f;
	        }
	        return similarity;
	}
	
	
	
	/**
	 * Only the first line of the command output is parsed. Number and read errors are both
	 * rethrown as FeatureExtractException.
	 */
	private static Map getMetadataFromOutput(String content) throws FeatureExtractException {
        Map metaDataMap = new HashMap();
        InputStream is = new ByteArrayInputStream(content.getBytes());
        try {
            String ConfidenceLine;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            ConfidenceLine = reader.readLine();
            metaDataMap.put("Confidence", getConfidenceFromLine(ConfidenceLine));
            reader.close();
            
        } catch (NumberFormatException e) {
            throw new FeatureExtractException("error when parse matching result", e);
        } catch (IOException e) {
            throw new FeatureExtractException("error when parse matching result", e);
        }
        return metaDataMap;
    }
	
	private static float getConfidenceFromLine(String confidenceLine) throws FeatureExtractException {
        // Takes the first run of digits, with an optional fractional part. For example,
        // "Confidence: 0.93" yields 0.93.
        Pattern pattern = Pattern.compile("[0-9]+(.[0-9]+)?");
        Matcher matcher = pattern.matcher(confidenceLine);
        if (matcher.find()) {
            return Float.parseFloat(matcher.group());
        }
        // A line with no digits ends in an exception, which CheckSameImage turns into a score of
        // 0.0.
        throw new FeatureExtractException("error when parse matching result");
    }
	
	/**
	 * Demo run that compares nine source paths against three destinations.
	 */
	public static void main(String[] args){
		   // fill in the source images
		   
		String srcImagePath[] ={"d:/1.png","d:/2.png","d:/1.png","d:/2.png","d:/1.png","d:/2.png","d:/1.png","d:/2.png","d:/1.png"};
		int numSrc = srcImagePath.length;
		   // fill in the destination images, here we compare with 3 images
		String dstImagePath[] = { "d:/4.png","d:/2.png","d:/5.png" };
		int numDst = dstImagePath.length;
		   // caculate the array size
		int dstSize = dstImagePath.length;
		   

		   //create the return arrays
		   int uniqueImage[]=new int[numSrc*3];
		   // The buffers are sized from the source count.
		   int duplicateSrcImage[] = new int[numSrc*4];
		   int duplicateDstImage[] = new int[numSrc*4];
		   float Threshold = 0.8f;
		   GetUniqueImage(srcImagePath,numSrc,dstImagePath,numDst,Threshold,uniqueImage,duplicateSrcImage,duplicateDstImage);
		   
		   // Prints the whole array, including the zeros left after END.
		   System.out.println(Arrays.toString(uniqueImage));
	}

}
