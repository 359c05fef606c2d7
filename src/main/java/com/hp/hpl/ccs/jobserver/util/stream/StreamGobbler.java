package com.hp.hpl.ccs.jobserver.util.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads a process stream to its end on its own thread and logs each line with the stream's type
 * (e.g. "OUT", "ERR").
 */
public class StreamGobbler extends Thread {
	private static Log log = LogFactory.getLog(StreamGobbler.class);

	private InputStream in;

	private String type;

	public StreamGobbler(InputStream in, String type) {
		this.in = in;
		this.type = type;
	}

	public void run() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				log.info(type + ">" + line);
			}
		} catch (IOException e) {
			log.error(type + ">read failed: " + e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}
}
