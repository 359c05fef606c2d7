package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Stand-in for JAI 1.1's javax.media.jai.RenderedOp (the JAI jars are on no served registry):
 * the result of JAI.create / SubsampleAverageDescriptor.create, holding the rendered image.
 */
public class RenderedOp {

	private final BufferedImage image;

	public RenderedOp(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Returns the rendered image, or null when the source could not be decoded.
	 */
	public BufferedImage getAsBufferedImage() {
		return image;
	}
}
