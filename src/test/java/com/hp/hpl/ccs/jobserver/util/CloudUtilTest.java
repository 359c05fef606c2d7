/*
 * Uploads an image served from a temp folder under WWW through CloudUtil for two provider settings
 * and checks where it ends up. setUp saves ConfigProperties.siteCloudProvider and tearDown
 * restores it and deletes the folder, so the static setting does not leak into other tests. The
 * AMAZON case reads the object back by its URL and then deletes it. The HPCLOUD case reads the
 * stored file and checks it was turned into a JPEG.
 */
package com.hp.hpl.ccs.jobserver.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.util.aws.S3Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Images of other sites put into the cloud by CloudUtil, for each provider (s3rver and the HP object
 * storage stand-in, both started by scripts/services.sh). Inputs are served by the stand-in program.
 */
public class CloudUtilTest {

	/**
	 * Files under WWW are served at FILES, so a path below WWW maps to a URL below FILES.
	 */
	private static final String WWW = "/tmp/jobserver/www/";
	private static final String FILES = "http://127.0.0.1:8090/files/";
	private File dir;
	private String provider;

	@Before
	public void setUp() throws Exception {
		// The temp folder sits under WWW, so an image written here can be reached at FILES plus
		// the folder name.
		dir = Files.createTempDirectory(new File(WWW).toPath(), "cloudtest").toFile();
		provider = ConfigProperties.siteCloudProvider;
	}

	@After
	public void tearDown() throws Exception {
		ConfigProperties.siteCloudProvider = provider;
		FileUtils.deleteDirectory(dir);
	}

	@Test
	public void amazonStoresTheImageInS3() throws Exception {
		ConfigProperties.siteCloudProvider = "AMAZON";
		File png = new File(dir, "quay.png");
		// A blank 60 by 40 image is enough, since only the bytes and the width are checked.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);

		String url = CloudUtil.uploadOtherSiteResourceToCloudImageFolder(FILES + dir.getName() + "/quay.png", dir.getPath());

		assertTrue(url, url.startsWith(S3Util.getAwsRootUrl() + "images/"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertArrayEquals(FileUtils.readFileToByteArray(png), IOUtils.toByteArray(c.getInputStream()));
		// A new connection is needed for the DELETE, which must answer 204 and leaves nothing
		// behind in the bucket.
		c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("DELETE");
		assertEquals(204, c.getResponseCode());
	}

	@Test
	public void hpCloudStoresATiffAsJpeg() throws Exception {
		ConfigProperties.siteCloudProvider = "HPCLOUD";
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "tiff", new File(dir, "quay.tif"));

		String url = CloudUtil.uploadOtherSiteResourceToCloudImageFolder(FILES + dir.getName() + "/quay.tif", dir.getPath());

		// The stored copy sits under hpcs/ and takes the .jpg extension even though the input was
		// a TIFF.
		assertTrue(url, url.startsWith(FILES + "hpcs/") && url.endsWith(".jpg"));
		// The part of the URL after FILES is the file's path under WWW, so the file can be deleted
		// once it has been read.
		File stored = new File(WWW + url.substring(FILES.length()));
		byte[] data = IOUtils.toByteArray(new URL(url));
		stored.delete();
		// 0xff 0xd8 is the JPEG start-of-image marker, so the bytes really were converted.
		assertEquals((byte) 0xff, data[0]);
		assertEquals((byte) 0xd8, data[1]);
		// The conversion keeps the 60-pixel width of the original.
		assertEquals(60, ImageIO.read(new ByteArrayInputStream(data)).getWidth());
	}
}
