package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for JAI 1.1's com.sun.media.jai.codec.ImageDecoder (the JAI codec jar is on no served
 * registry): decodes the first image of a stream with the ImageIO reader for the format name.
 */
public class ImageDecoder {

	private final String name;
	private final InputStream src;

	ImageDecoder(String name, InputStream src) {
		this.name = name;
		this.src = src;
	}

	static boolean hasReader(String name) {
		return ImageIO.getImageReadersByFormatName(name).hasNext();
	}

	public RenderedImage decodeAsRenderedImage() throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
		ImageInputStream in = ImageIO.createImageInputStream(src);
		ImageReader reader = readers.next();
		try {
			reader.setInput(in);
			return reader.read(0);
		} finally {
			reader.dispose();
			in.close();
		}
	}
}
