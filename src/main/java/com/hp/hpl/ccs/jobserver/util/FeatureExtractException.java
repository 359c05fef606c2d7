/*
 * Checked exception for feature extraction failures, carrying a message and optionally the
 * NumberFormatException or IOException that caused it.
 */
package com.hp.hpl.ccs.jobserver.util;

import java.io.IOException;

public class FeatureExtractException extends Exception
{
	public FeatureExtractException(String s)
	{
		super(s);
	}
	
	public FeatureExtractException(String s, NumberFormatException numberformatexception)
	{
		super(s, numberformatexception);
	}
	
	public FeatureExtractException(String s, IOException ioexception)
	{
		super(s, ioexception);
	}
}
