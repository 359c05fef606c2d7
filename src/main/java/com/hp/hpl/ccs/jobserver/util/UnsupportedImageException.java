package com.hp.hpl.ccs.jobserver.util;

/**
 * A checked exception, so callers must catch or declare it.
 */
public class UnsupportedImageException extends Exception {
	public UnsupportedImageException(String string, Exception e) {
		// message and cause are retained
		super(string, e);
	}
}
