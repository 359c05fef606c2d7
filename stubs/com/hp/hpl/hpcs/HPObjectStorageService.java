package com.hp.hpl.hpcs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the HP object storage client (not available). An object is stored as the file
 * {hpcs.storage.dir}/{container}/{objectName}, a folder the stand-in program serves, and its URL
 * is {hpcs.storage.url}{container}/{objectName}. Both keys are read from config.properties on
 * the classpath. Content type and expiry are not kept.
 */
public class HPObjectStorageService {
	private static Log log = LogFactory.getLog(HPObjectStorageService.class);

	private static final String DEFAULT_DIR = "/tmp/jobserver/www/hpcs";

	private static final String DEFAULT_URL = "http://127.0.0.1:8090/files/hpcs/";

	private final File storageDir;

	private final String storageUrl;

	public HPObjectStorageService() {
		Properties props = new Properties();
		InputStream in = HPObjectStorageService.class.getResourceAsStream("/config.properties");
		if (in != null) {
			try {
				props.load(in);
			} catch (IOException e) {
				log.error("reading config.properties failed: " + e.getMessage());
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		storageDir = new File(props.getProperty("hpcs.storage.dir", DEFAULT_DIR).trim());
		String url = props.getProperty("hpcs.storage.url", DEFAULT_URL).trim();
		storageUrl = url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Stores the local file as the object and returns the object's URL.
	 */
	public String uploadFile(String container, String objectName, String localFilePath, String contentType,
			int expiredMilliseconds) throws IOException {
		if (container == null || container.length() == 0 || objectName == null || objectName.length() == 0) {
			throw new IOException("container and object name are required");
		}
		StringBuilder url = new StringBuilder(storageUrl);
		String[] segs = (container + "/" + objectName).split("/");
		for (int i = 0; i < segs.length; i++) {
			if (segs[i].length() == 0 || ".".equals(segs[i]) || "..".equals(segs[i])) {
				throw new IOException("invalid object name: " + container + "/" + objectName);
			}
			if (i > 0) {
				url.append('/');
			}
			url.append(URLEncoder.encode(segs[i], "UTF-8").replace("+", "%20"));
		}
		File target = new File(storageDir, container + File.separator + objectName);
		File dir = target.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("cannot create " + dir);
		}
		Files.copy(new File(localFilePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		log.info("stored " + localFilePath + " as " + target);
		return url.toString();
	}

	public void close() {
		// nothing is held open
	}
}
