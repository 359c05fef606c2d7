/*
 * Declares one conversion of a PDF file to an image at a given dpi.
 */
package com.hp.hpl.ccs.jobserver.helper;

import java.io.IOException;

public interface IPdfHelper {
		
		public String pdf2JPG(String inFilePath, String outFilePath, String outFileName, String fileExtension, int dpi) throws IOException;
		
}
