/*
 * Finds the pixel width and height of images, either from bytes held in memory or from a file on
 * disk. getWH decodes the whole image with ImageIO, and adjustWidthNHeight copies its result onto
 * an ImageInfo. getRectangle instead picks an ImageReader from the file extension and reads only
 * the size of the first image.
 */
package com.hp.hpl.ccs.jobserver.helper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageHelper {
	/**
	 * Mutable pair of integer dimensions that getWH returns.
	 */
	static class WH {
		private int width;

		private int height;

		public WH() {
			super();
		}

		public WH(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}
	}

	public static void adjustWidthNHeight(ImageInfo image) {
		try {
			// If no reader can decode the bytes, getWH throws, and the image keeps whatever width
			// and height it already had.
			WH wh = getWH(image.getData());
			image.setWidth(wh.getWidth());
			image.setHeight(wh.getHeight());
		} catch (IOException e) {
			// ignore exception
		}
	}

	public static WH getWH(byte[] data) throws IOException {
		InputStream is = new ByteArrayInputStream(data);
		// ImageIO.read returns null rather than throwing when no registered reader recognises the
		// data, hence the check below.
		BufferedImage image = ImageIO.read(is);
		if (image == null) {
			throw new IOException("No reader for the image data");
		}

		return new WH(image.getWidth(), image.getHeight());
	}

	public static class Rectangle {
		public float width;

		public float height;
	}

	/**
	 * Returns null for a null name, a name without a dot, an extension no reader handles, an I/O
	 * error or running out of memory.
	 */
	@SuppressWarnings({ "resource", "null" })
	public static Rectangle getRectangle(String filename) {
		if (filename == null) {
			return null;
		}
		String ext = null;
		ImageReader reader = null;
		ImageInputStream iis = null;
		try {
			int pos = filename.lastIndexOf(".");
			if (pos != -1) {
				// Text after the last dot is the format name, so "photo.jpg" gives "jpg" and
				// "a.tar.gz" gives "gz".
				ext = filename.substring(pos + 1);
			}
			if (ext == null) {
				return null;
			}
			Iterator readers = ImageIO.getImageReadersByFormatName(ext);
			if (!readers.hasNext()) {
				return null;
			}
			reader = (ImageReader) readers.next();
			iis = ImageIO.createImageInputStream(new RandomAccessFile(filename, "r"));
			// Seek-forward-only input is enough because only the header of image index 0 is read.
			reader.setInput(iis, true);
			Rectangle r = new Rectangle();
			r.width = reader.getWidth(0);
			r.height = reader.getHeight(0);
			return r;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			reader = null;
			// The stream is closed on every path, including the early returns inside the try.
			if (null != iis) {
				try {
					iis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
