package javax.media.jai.operator;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import javax.media.jai.RenderedOp;

/**
 * Stand-in for JAI 1.1's javax.media.jai.operator.SubsampleAverageDescriptor (the JAI jars are on
 * no served registry): downscales an image by averaging the source pixels each target pixel covers.
 */
public class SubsampleAverageDescriptor {

	/**
	 * scaleX and scaleY are factors in (0, 1]; 0.25 on 4000x3000 gives 1000x750.
	 */
	public static RenderedOp create(RenderedImage source0, Double scaleX, Double scaleY, RenderingHints hints) {
		BufferedImage src = toBufferedImage(source0);
		int w = Math.max(1, (int) Math.round(src.getWidth() * scaleX.doubleValue()));
		int h = Math.max(1, (int) Math.round(src.getHeight() * scaleY.doubleValue()));
		Image scaled = src.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING);
		BufferedImage out = new BufferedImage(w, h,
				src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		if (hints != null) {
			g.setRenderingHints(hints);
		}
		g.drawImage(scaled, 0, 0, null);
		g.dispose();
		return new RenderedOp(out);
	}

	private static BufferedImage toBufferedImage(RenderedImage image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		ColorModel cm = image.getColorModel();
		WritableRaster raster = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		image.copyData(raster);
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}
}
