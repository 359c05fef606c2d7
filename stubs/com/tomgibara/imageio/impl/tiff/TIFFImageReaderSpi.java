package com.tomgibara.imageio.impl.tiff;

/**
 * Stand-in for the TIFF ImageIO reader provider of com.tomgibara.imageio (published on no served
 * registry): hands on to jai-imageio-core's TIFF reader provider.
 */
public class TIFFImageReaderSpi extends com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi {
}
