package javax.media.jai;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Stand-in for JAI 1.1's javax.media.jai.JAI (the JAI jars are on no served registry), on ImageIO
 * (with the jai-imageio plug-ins on the classpath). Only the operations the job server uses:
 * "url" with a java.net.URL and "fileload" with a file path.
 */
public class JAI {

	/**
	 * A source that cannot be read throws IllegalArgumentException; one that no reader decodes
	 * gives a RenderedOp whose image is null.
	 */
	public static RenderedOp create(String opName, Object param) {
		try {
			if ("url".equalsIgnoreCase(opName)) {
				return new RenderedOp(ImageIO.read((URL) param));
			} else if ("fileload".equalsIgnoreCase(opName)) {
				return new RenderedOp(ImageIO.read(new File((String) param)));
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(opName + ": cannot read " + param + ": " + e.getMessage(), e);
		}
		throw new IllegalArgumentException("operation not supported: " + opName);
	}
}
