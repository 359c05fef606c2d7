/*
 * Runs an external dedup executable on two image files and returns what it writes to standard
 * output. execPhotoMatch builds the command from the OS-dependent working directory and the two
 * paths. executeProcess runs it through SystemCommandExecutor and turns a nonzero exit code into
 * an exception.
 */
package com.hp.hpl.ccs.jobserver.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DedupCommandUtil {

	private static Log Logger = LogFactory.getLog(DedupCommandUtil.class);

	/**
	 * Every failure, including a nonzero exit or a launch error, becomes UnsupportedImageException
	 * with the original cause attached.
	 */
	public String execPhotoMatch(String sourceFileFull, String targetFileFull)
			throws IOException, InterruptedException,
			UnsupportedImageException {
		
		List<String> commandLine = new ArrayList<String>();
		commandLine.add(DedupCommandUtil.getWorkingDirectory() + "/dedup");
		commandLine.add(sourceFileFull);
		commandLine.add(targetFileFull);
		
		String output;
		try {
			output = executeProcess(commandLine);
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnsupportedImageException("unsupported image type, sourceFile - " + sourceFileFull + ", targetFile - " + targetFileFull, e);
		}

		return output;
	}
	
	
	/**
	 * Copies the caller's list before handing it to the executor. On a nonzero exit, stderr is
	 * logged and a RuntimeException is thrown; otherwise stdout is returned.
	 */
	protected String executeProcess(List<String> commands)
			throws IOException, InterruptedException {
		List<String> commandLine = new ArrayList<String>();
		commandLine.addAll(commands);

		SystemCommandExecutor commandExecutor = new SystemCommandExecutor(
				commandLine);
		int result = commandExecutor.executeCommand();

		StringBuilder stdout = commandExecutor
				.getStandardOutputFromCommand();
		StringBuilder stderr = commandExecutor
				.getStandardErrorFromCommand();

		if (result != 0) {
			Logger.error("ERROR: when run " + commandLine);
			Logger.error(stderr.toString());
			throw new RuntimeException("ERROR: when run " + commandLine);
		}
		
		stderr = null;		
		return stdout.toString();
	}
	
	/**
	 * os.name is matched case-insensitively; a name containing "windows" gets the Windows path,
	 * and every other name gets /opt/install/dedup.
	 */
	public static String getWorkingDirectory(){
		String osName = System.getProperty("os.name");
		if (osName.toLowerCase().indexOf("windows") != -1){
			return "D:/04-HP/01-Project/06-CCS/dedup-win";
		}
		else if (osName.toLowerCase().indexOf("nix") != -1 || osName.toLowerCase().indexOf("nux") != -1){
			return "/opt/install/dedup";
		}
		else
			return "/opt/install/dedup";
	}
	
	

}
