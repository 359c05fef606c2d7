package com.hp.hpl.ccs.jobserver.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command (program and arguments, no shell) and collects its standard output and error.
 */
public class SystemCommandExecutor {

	private List<String> commands;

	private StringBuilder standardOutput = new StringBuilder();

	private StringBuilder standardError = new StringBuilder();

	public SystemCommandExecutor(List<String> commands) {
		this.commands = new ArrayList<String>(commands);
	}

	/**
	 * Runs the command to its end and returns its exit code. Both streams are read while it runs,
	 * so a full pipe can't stall it.
	 */
	public int executeCommand() throws IOException, InterruptedException {
		Process process = new ProcessBuilder(commands).start();
		process.getOutputStream().close();
		Thread out = collect(process.getInputStream(), standardOutput);
		Thread err = collect(process.getErrorStream(), standardError);
		int exitCode = process.waitFor();
		out.join();
		err.join();
		return exitCode;
	}

	public StringBuilder getStandardOutputFromCommand() {
		return standardOutput;
	}

	public StringBuilder getStandardErrorFromCommand() {
		return standardError;
	}

	private static Thread collect(final InputStream in, final StringBuilder target) {
		Thread thread = new Thread() {
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						synchronized (target) {
							target.append(line).append('\n');
						}
					}
				} catch (IOException e) {
					// the stream ends with the process
				} finally {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		};
		thread.start();
		return thread;
	}
}
