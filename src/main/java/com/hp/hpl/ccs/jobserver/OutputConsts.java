package com.hp.hpl.ccs.jobserver;

public class OutputConsts {

	/**
	 * Kind of PDF a Pdf2ImageTask converts. The code names no constant of it.
	 */
	public enum PDF_TYPE {
	}
}
