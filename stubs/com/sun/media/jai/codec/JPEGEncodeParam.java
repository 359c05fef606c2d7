package com.sun.media.jai.codec;

/**
 * Stand-in for JAI 1.1's com.sun.media.jai.codec.JPEGEncodeParam (the JAI codec jar is on no served
 * registry): the JPEG quality, 0 (smallest) to 1 (best), 0.75 by default.
 */
public class JPEGEncodeParam {

	private float quality = 0.75F;

	public void setQuality(float quality) {
		this.quality = quality;
	}

	float getQuality() {
		return quality;
	}
}
