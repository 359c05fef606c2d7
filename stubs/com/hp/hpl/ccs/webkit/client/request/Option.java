package com.hp.hpl.ccs.webkit.client.request;

/**
 * Stand-in for the rendering options of the webkit client (not rebuilt). The public fields are
 * named like their JSON keys (util/OptionUtil sets them by reflection). servetype 1 asks for a
 * JSON file with the page's url and HTML, 2 for the saved HTML.
 */
public class Option {

	public int servetype;

	public int allowJavaScriptDialog;

	public int savehtml;

	public int getServetype() {
		return servetype;
	}

	public void setServetype(int servetype) {
		this.servetype = servetype;
	}

	public int getAllowJavaScriptDialog() {
		return allowJavaScriptDialog;
	}

	public void setAllowJavaScriptDialog(int allowJavaScriptDialog) {
		this.allowJavaScriptDialog = allowJavaScriptDialog;
	}

	public int getSavehtml() {
		return savehtml;
	}

	public void setSavehtml(int savehtml) {
		this.savehtml = savehtml;
	}

	@Override
	public String toString() {
		return "Option [servetype=" + servetype + ", allowJavaScriptDialog=" + allowJavaScriptDialog
				+ ", savehtml=" + savehtml + "]";
	}
}
