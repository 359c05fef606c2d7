package com.hp.hpl.ccs.jobserver.util;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The size rule every http image of page semantics goes through (FtpFeedUtil.getImage, used by
 * PagesemanticsUtil): more than 3000 pixels on a side is shrunk by convert to fit 3000x3000.
 */
public class ImageResizeTest {

	@Test
	public void largeImageIsShrunkByConvert() throws Exception {
		File dir = Files.createTempDirectory(new File("/tmp/jobserver/www/").toPath(), "resizetest").toFile();
		try {
			ImageIO.write(new BufferedImage(3300, 60, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "wide.png"));

			BufferedImage image = FtpFeedUtil.getImage("http://127.0.0.1:8090/files/" + dir.getName() + "/wide.png");

			assertEquals(3000, image.getWidth());
			assertEquals(55, image.getHeight());
		} finally {
			FileUtils.deleteDirectory(dir);
		}
	}
}
