/*
 * Stand-in for JAI's javax.media.jai.JAI (Java Advanced Imaging, not served by Maven Central or
 * Debian): only JAI.create with the operations "fileload", "scale" (nearest neighbour) and
 * "filestore", done with javax.imageio and java.awt.image.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class JAI {

	private JAI() {
	}

	/** "fileload": reads the image file at the given path. */
	public static RenderedImage create(String opName, Object param) {
		// Decodes at once into a BufferedImage, whereas JAI returns a deferred RenderedOp.
		check(opName, "fileload");
		try {
			BufferedImage img = ImageIO.read(new File(String.valueOf(param)));
			if (img == null) {
				throw new IllegalArgumentException("fileload: no decoder for " + param);
			}
			return img;
		} catch (IOException e) {
			throw new RuntimeException("fileload: " + param, e);
		}
	}

	/** "scale": source 0, then x scale, y scale, x translate, y translate, interpolation. */
	public static RenderedImage create(String opName, ParameterBlock pb, RenderingHints hints) {
		check(opName, "scale");
		// Needs a BufferedImage source and ignores the interpolation and hints, whereas JAI takes
		// any RenderedImage and uses the given Interpolation.
		BufferedImage src = (BufferedImage) pb.getRenderedSource(0);
		float sx = pb.getFloatParameter(0), sy = pb.getFloatParameter(1);
		float tx = pb.getFloatParameter(2), ty = pb.getFloatParameter(3);
		int w = (int) Math.ceil(src.getWidth() * sx - 0.5), h = (int) Math.ceil(src.getHeight() * sy - 0.5);
		ColorModel cm = src.getColorModel();
		WritableRaster out = cm.createCompatibleWritableRaster(Math.max(w, 1), Math.max(h, 1));
		Raster in = src.getRaster();
		Object pixel = null;
		for (int y = 0; y < out.getHeight(); y++) {
			int srcY = (int) Math.floor((y + 0.5 - ty) / sy);
			for (int x = 0; x < out.getWidth(); x++) {
				int srcX = (int) Math.floor((x + 0.5 - tx) / sx);
				if (srcX >= 0 && srcY >= 0 && srcX < src.getWidth() && srcY < src.getHeight()) {
					pixel = in.getDataElements(srcX, srcY, pixel);
					out.setDataElements(x, y, pixel);
				}
			}
		}
		return new BufferedImage(cm, out, cm.isAlphaPremultiplied(), null);
	}

	/** "filestore": writes the image to the file in the format ("JPEG", "PNG", ...). */
	public static RenderedImage create(String opName, RenderedImage image, Object file, Object format,
			Object encodeParam) {
		check(opName, "filestore");
		BufferedImage img = (BufferedImage) image;
		String fmt = format == null ? "TIFF" : String.valueOf(format);
		ColorModel cm = img.getColorModel();
		if (fmt.equalsIgnoreCase("JPEG") && (cm.hasAlpha() || cm instanceof IndexColorModel)) {
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(img, 0, 0, null);
			img = rgb;
		}
		try {
			if (!ImageIO.write(img, fmt, new File(String.valueOf(file)))) {
				throw new IllegalArgumentException("filestore: no encoder for " + fmt);
			}
		} catch (IOException e) {
			throw new RuntimeException("filestore: " + file, e);
		}
		return image;
	}

	private static void check(String opName, String expected) {
		if (!expected.equalsIgnoreCase(opName)) {
			throw new IllegalArgumentException("Operation not in this stand-in: " + opName);
		}
	}
}
