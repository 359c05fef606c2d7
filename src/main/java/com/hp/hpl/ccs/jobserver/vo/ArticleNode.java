/*
 * Holds the title, image, digest and text parts of an article node plus an integer flag, with
 * plain accessors and a toString for logging.
 */
package com.hp.hpl.ccs.jobserver.vo;

public class ArticleNode {
	private String titleNode;
	private String imageNode;
	private String digest;
	private String textNode;
	/**
	 * Defaults to 0 until setNodeFlag is called.
	 */
	private int nodeFlag;
	
	public String getTitleNode() {
		return titleNode;
	}
	public void setTitleNode(String titleNode) {
		this.titleNode = titleNode;
	}
	public String getImageNode() {
		return imageNode;
	}
	public void setImageNode(String imageNode) {
		this.imageNode = imageNode;
	}
	public String getDigest() {
		return digest;
	}
	public void setDigest(String digest) {
		this.digest = digest;
	}
	public String getTextNode() {
		return textNode;
	}
	public void setTextNode(String textNode) {
		this.textNode = textNode;
	}
	public int getNodeFlag() {
		return nodeFlag;
	}
	public void setNodeFlag(int nodeFlag) {
		this.nodeFlag = nodeFlag;
	}
	/**
	 * Lists every field, and a null field prints as the text null.
	 */
	@Override
	public String toString() {
		return "ArticleNode [digest=" + digest + ", imageNode=" + imageNode
				+ ", nodeFlag=" + nodeFlag + ", textNode=" + textNode
				+ ", titleNode=" + titleNode + "]";
	}

	 
	
}
