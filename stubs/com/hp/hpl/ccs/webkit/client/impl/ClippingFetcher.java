package com.hp.hpl.ccs.webkit.client.impl;

import com.hp.hpl.ccs.jobserver.service.IClippingFetcher;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Stand-in for the renderer's clipping function (not rebuilt). It fetches the page, keeps the
 * regions the token selects ({"select":[css..],"unselect":[css..]}, see ClippingConsts), draws
 * their text into a PNG under outputDir (a folder the stand-in program serves) and returns its
 * http URL (baseUrl + file name). null when the page or no region can be had.
 */
public class ClippingFetcher implements IClippingFetcher {
	private static Log log = LogFactory.getLog(ClippingFetcher.class);

	private static final int WIDTH = 800;

	private static final int MARGIN = 10;

	private String outputDir = "/tmp/jobserver/www/clipping";

	private String baseUrl = "http://127.0.0.1:8090/files/clipping/";

	static {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}

	@Override
	public List<String> fetchClippingAsImage(List<String> urls, String token) {
		List<String> images = new ArrayList<String>();
		for (String url : urls) {
			images.add(fetchClippingAsImage(url, token));
		}
		return images;
	}

	@Override
	public String fetchClippingAsImage(String url, String token) {
		try {
			Document doc = Jsoup.connect(url).timeout(30 * 1000).get();
			JSONObject regions = new JSONObject(token);
			JSONArray unselect = regions.optJSONArray("unselect");
			for (int i = 0; unselect != null && i < unselect.length(); i++) {
				doc.select(unselect.getString(i)).remove();
			}
			List<List<String>> texts = new ArrayList<List<String>>();
			JSONArray select = regions.optJSONArray("select");
			for (int i = 0; select != null && i < select.length(); i++) {
				for (Element region : doc.select(select.getString(i))) {
					List<String> lines = new ArrayList<String>();
					for (Element e : region.getAllElements()) {
						if (e.ownText().trim().length() > 0) {
							lines.add(e.ownText().trim());
						}
					}
					if (!lines.isEmpty()) {
						texts.add(lines);
					}
				}
			}
			if (texts.isEmpty()) {
				log.error("no region of " + token + " found in " + url);
				return null;
			}
			File dir = new File(outputDir);
			if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
				log.error("cannot create " + dir);
				return null;
			}
			String name = UUID.randomUUID() + ".png";
			ImageIO.write(draw(texts), "png", new File(dir, name));
			return baseUrl + URLEncoder.encode(name, "UTF-8");
		} catch (Exception e) {
			log.error("clipping of " + url + " failed: " + e.getMessage(), e);
			return null;
		}
	}

	/** Draws each region's lines, wrapped to the width, with a rule between regions. */
	private static BufferedImage draw(List<List<String>> regions) {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = probe.createGraphics();
		FontMetrics fm = pg.getFontMetrics(font);
		List<List<String>> wrapped = new ArrayList<List<String>>();
		int lineCount = 0;
		for (List<String> lines : regions) {
			List<String> out = new ArrayList<String>();
			for (String line : lines) {
				out.addAll(wrap(line, fm, WIDTH - 2 * MARGIN));
			}
			wrapped.add(out);
			lineCount += out.size();
		}
		pg.dispose();
		int lineHeight = fm.getHeight();
		int height = 2 * MARGIN + lineCount * lineHeight + (regions.size() - 1) * MARGIN;
		BufferedImage img = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, height);
		g.setFont(font);
		int y = MARGIN;
		for (int r = 0; r < wrapped.size(); r++) {
			if (r > 0) {
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(MARGIN, y + MARGIN / 2, WIDTH - MARGIN, y + MARGIN / 2);
				y += MARGIN;
			}
			g.setColor(Color.BLACK);
			for (String line : wrapped.get(r)) {
				g.drawString(line, MARGIN, y + fm.getAscent());
				y += lineHeight;
			}
		}
		g.dispose();
		return img;
	}

	private static List<String> wrap(String text, FontMetrics fm, int width) {
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split("\\s+")) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && fm.stringWidth(candidate) > width) {
				lines.add(line.toString());
				line = new StringBuilder(word);
			} else {
				line = new StringBuilder(candidate);
			}
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines;
	}
}
