package com.tomgibara.imageio.impl.tiff;

/**
 * Stand-in for the TIFF ImageIO writer provider of com.tomgibara.imageio (published on no served
 * registry): hands on to jai-imageio-core's TIFF writer provider.
 */
public class TIFFImageWriterSpi extends com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi {
}
