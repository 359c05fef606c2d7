package com.sun.media.jai.codec;

import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for JAI 1.1's com.sun.media.jai.codec.ImageEncoder (the JAI codec jar is on no served
 * registry): encodes with the ImageIO writer for the format name. For JPEG the quality of the
 * JPEGEncodeParam is applied, and images with alpha or a non-RGB/grey colour space (e.g. CMYK
 * TIFFs) are first drawn onto an RGB image, since the JPEG writer takes neither.
 */
public class ImageEncoder {

	private final String name;
	private final OutputStream dst;
	private final JPEGEncodeParam param;

	ImageEncoder(String name, OutputStream dst, JPEGEncodeParam param) {
		this.name = name;
		this.dst = dst;
		this.param = param;
	}

	static boolean hasWriter(String name) {
		return ImageIO.getImageWritersByFormatName(name).hasNext();
	}

	public void encode(RenderedImage im) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName(name).next();
		ImageWriteParam wp = writer.getDefaultWriteParam();
		boolean jpeg = "jpeg".equalsIgnoreCase(name) || "jpg".equalsIgnoreCase(name);
		if (jpeg) {
			im = toRgb(im);
			if (param != null) {
				wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				wp.setCompressionQuality(Math.max(0F, Math.min(1F, param.getQuality())));
			}
		}
		ImageOutputStream out = ImageIO.createImageOutputStream(dst);
		try {
			writer.setOutput(out);
			writer.write(null, new IIOImage(im, null, null), wp);
		} finally {
			writer.dispose();
			out.close();
		}
	}

	private static RenderedImage toRgb(RenderedImage im) {
		ColorModel cm = im.getColorModel();
		int type = cm.getColorSpace().getType();
		if (!cm.hasAlpha() && (type == ColorSpace.TYPE_RGB || type == ColorSpace.TYPE_GRAY)) {
			return im;
		}
		BufferedImage src;
		if (im instanceof BufferedImage) {
			src = (BufferedImage) im;
		} else {
			WritableRaster raster = cm.createCompatibleWritableRaster(im.getWidth(), im.getHeight());
			im.copyData(raster);
			src = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
		}
		BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(src, 0, 0, java.awt.Color.WHITE, null);
		g.dispose();
		return rgb;
	}
}
