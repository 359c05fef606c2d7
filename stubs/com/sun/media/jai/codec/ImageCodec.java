package com.sun.media.jai.codec;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for JAI 1.1's com.sun.media.jai.codec.ImageCodec (the JAI codec jar is on no served
 * registry): decoders and encoders by format name ("tiff", "jpeg", ...) on ImageIO readers and
 * writers. Returns null when ImageIO has no reader or writer for the name.
 */
public class ImageCodec {

	public static ImageDecoder createImageDecoder(String name, InputStream src, TIFFDecodeParam param) {
		return ImageDecoder.hasReader(name) ? new ImageDecoder(name, src) : null;
	}

	public static ImageEncoder createImageEncoder(String name, OutputStream dst, JPEGEncodeParam param) {
		return ImageEncoder.hasWriter(name) ? new ImageEncoder(name, dst, param) : null;
	}
}
