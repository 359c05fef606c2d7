/*
 * Describes a PDF to image conversion task: the PDF type, a resource id and the PDF URL.
 */
package com.hp.hpl.ccs.jobserver.vo;

import com.hp.hpl.ccs.jobserver.OutputConsts;

public class Pdf2ImageTask {
	private OutputConsts.PDF_TYPE pdfType;
	/**
	 * Boxed Long, so it is null until set, and toString then prints null.
	 */
	private Long resourceId;
	private String pdfUrl;
	
	
	public OutputConsts.PDF_TYPE getPdfType() {
		return pdfType;
	}
	public void setPdfType(OutputConsts.PDF_TYPE pdfType) {
		this.pdfType = pdfType;
	}
	public Long getResourceId() {
		return resourceId;
	}
	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}
	public String getPdfUrl() {
		return pdfUrl;
	}
	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}
	@Override
	public String toString() {
		return "Pdf2ImageTask [pdfType=" + pdfType + ", pdfUrl=" + pdfUrl
				+ ", resourceId=" + resourceId + "]";
	}
	
	
}
