package com.hp.hpl.ccs.jobserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.util.jsoup.HTMLParser;
import com.hp.hpl.ccs.jobserver.util.jsoup.PageSemanticsBuilder;
import com.hp.hpl.ccs.jobserver.vo.ArticleNode;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Page semantics written by the project's builders and read back by PagesemanticsUtil, and the
 * JAI image fallback. Images are served from a temporary folder by a local HTTP server.
 */
public class PageSemanticsTest {

	private static final String P1 = "The harbour opened on Monday after two years of work.";
	private static final String P2 = "Ferries will call there every hour & stay overnight.";
	private static File dir;
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("pstest").toFile();
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xff0000);
		ImageIO.write(image, "png", new File(dir, "quay.png"));
		ImageIO.write(image, "tiff", new File(dir, "quay.tif"));
		server = serve(0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static HttpServer serve(int port) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		httpServer.createContext("/", ex -> {
			byte[] body = Files.readAllBytes(new File(dir, ex.getRequestURI().getPath()).toPath());
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		httpServer.start();
		return httpServer;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop(0);
		FileUtils.deleteDirectory(dir);
	}

	@Test
	public void fallbackDocumentKeepsItsTitle() throws Exception {
		String xml = FeedUtil.constructPageSemantics("http://example.org/a?b=1&c=2", "Fish & <Chips>").toXml();
		assertEquals("Fish & <Chips>", PagesemanticsUtil.getHtmlElementsFromPageSemantics(xml).getTitle());
		assertEquals("Fish & <Chips>", PagesemanticsUtil.getArticleNodeFromString(xml).getTitleNode());
	}

	@Test
	public void articleBuiltLikeTheFeedUtilsIsReadBack() throws Exception {
		String src = base + "quay.png";
		PageSemantics ps = new PageSemantics();
		ReadingPath bb = ps.newBackbone();
		bb.addTitle().addText("Harbour opens");
		bb.addAuthor().addText("Jane Doe");
		bb.addDate().addText("2024-03-01 10:00:00");
		bb.addPara().addText(P1);
		bb.addIllustration(src, src + "\uffe5" + "The new quay", 60, 40);
		bb.addPhotocredit().addText("City archive");
		bb.addPara().addText(P2);
		String xml = ps.toXml().replaceAll(RSS2Util.PS_IMAGE_START_LEGACY, RSS2Util.PS_IMAGE_START);

		PageSemanticsInfo info = PagesemanticsUtil.getHtmlElementsFromPageSemantics(xml);
		assertEquals("Harbour opens", info.getTitle());
		assertEquals("Jane Doe", info.getAuthor());
		assertEquals("2024-03-01 10:00:00", info.getArticleDate());
		assertEquals(4, info.getContents().size());
		assertEquals(P2, info.getContents().get(3).getContent());
		assertImage(info, src, "The new quay");
		assertEquals("City archive", info.getImageList().get(0).getCredit());
		assertEquals("the words of both paragraphs, the last of each too", 19, info.getTotalWordCount());

		ArticleNode node = PagesemanticsUtil.getArticleNodeFromString(xml);
		assertEquals(P1 + " " + P2 + " ", node.getTextNode());
		assertEquals(src, node.getImageNode());
		assertEquals(CoreConsts.NODE_FLAG.IMAGE_TEXT_MIXED.v(), node.getNodeFlag());
	}

	@Test
	public void fallbackReadsAnImageByUrl() throws Exception {
		BufferedImage image = FtpFeedUtil.getImageOld(base + "quay.tif");
		assertEquals(60, image.getWidth());
		assertEquals(40, image.getHeight());
		assertEquals(0xff0000, image.getRGB(5, 5) & 0xffffff);
	}

	@Test
	public void savedPageBecomesPageSemantics() throws Exception {
		String html = "<html><head><title>Site</title></head><body><nav><p>Home | News | Contact us</p></nav>"
				+ "<article><h1>Harbour opens</h1><p class=\"byline\">By Jane Doe</p>"
				+ "<time datetime=\"2024-03-01T10:00:00Z\">1 March</time><p>" + P1 + "</p>"
				+ "<figure><img src=\"" + base + "quay.png\" width=\"60\" height=\"40\"><figcaption>The new quay</figcaption></figure>"
				+ "<p>" + P2.replace("&", "&amp;") + "</p></article><footer><p>All rights reserved.</p></footer></body></html>";
		File page = new File(dir, "page.htm");
		FileUtils.writeStringToFile(page, html, "UTF-8");
		String psPath = new File(dir, "page.ps").getPath();
		PageSemanticsBuilder.constructPageSemanticsToXmlFile(HTMLParser.parseContent(page.getPath()), psPath);

		PageSemanticsInfo info = PagesemanticsUtil.getHtmlElementsFromPageSemanticsFile(psPath);
		assertEquals("Harbour opens", info.getTitle());
		assertEquals("Jane Doe", info.getAuthor());
		assertEquals("2024-03-01 10:00:00", info.getArticleDate());
		assertEquals(4, info.getContents().size());
		assertImage(info, base + "quay.png", "The new quay");
		assertEquals(P1 + " " + P2 + " ", PagesemanticsUtil.getArticleNode(psPath).getTextNode());

		// a page without article text gives no file, which the callers take as a failed conversion
		FileUtils.writeStringToFile(page, "<html><body><h1>Only a title</h1></body></html>", "UTF-8");
		String emptyPath = new File(dir, "empty.ps").getPath();
		PageSemanticsBuilder.constructPageSemanticsToXmlFile(HTMLParser.parseContent(page.getPath()), emptyPath);
		assertFalse(new File(emptyPath).exists());
	}

	private static void assertImage(PageSemanticsInfo info, String src, String caption) {
		assertEquals(1, info.getImageList().size());
		ImageInfo image = info.getImageList().get(0);
		assertEquals(src, image.getSrc());
		assertEquals(src, image.getAlt());
		assertEquals(caption, image.getCaption());
		assertEquals(60, image.getWidth());
		assertEquals(40, image.getHeight());
	}
}
