package com.hp.hpl.ccs.jobserver.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * One convert call for the image-processing service: input file, output file and the arguments
 * between them. Sent as JSON.
 */
public class ConvertArgVO {

	private String input;

	private String output;

	private List<String> args = new ArrayList<String>();

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public List<String> getArgs() {
		return args;
	}
}
