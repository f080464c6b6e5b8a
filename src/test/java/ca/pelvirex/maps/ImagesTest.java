/*
 * Tests MapStitcher and PictureUtil.resize on small images written to a temporary folder. tile
 * writes a solid-colour image, either as a one-entry palette PNG or as an RGB JPEG. near compares
 * colours with a tolerance of under 24 per channel, because JPEG compression shifts the values.
 */
package ca.pelvirex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.util.PictureUtil;

public class ImagesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File tile(String name, Color c, String fmt, int w, int h) throws Exception {
		// For PNG the IndexColorModel has 8 bits and a single entry holding c, so the filled
		// colour maps exactly to palette index 0.
		byte[] r = { (byte) c.getRed() }, g = { (byte) c.getGreen() }, b = { (byte) c.getBlue() };
		BufferedImage img = fmt.equals("png")
				? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 1, r, g, b))
				: new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = img.createGraphics();
		gr.setColor(c);
		gr.fillRect(0, 0, w, h);
		File f = new File(tmp.getRoot(), name);
		ImageIO.write(img, fmt, f);
		return f;
	}

	private static void near(Color want, int rgb) {
		Color got = new Color(rgb);
		assertTrue(want + " vs " + got, Math.abs(want.getRed() - got.getRed()) < 24
				&& Math.abs(want.getGreen() - got.getGreen()) < 24 && Math.abs(want.getBlue() - got.getBlue()) < 24);
	}

	@Test
	public void stitchesPaletteAndJpegTilesInPlace() throws Exception {
		Color[] cs = { new Color(200, 30, 40), new Color(20, 150, 90), new Color(60, 70, 220) };
		for (String fmt : new String[] { "png", "jpg" }) {
			for (int i = 0; i < 3; i++) {
				tile("t" + i + "." + fmt, cs[i], fmt, 20, 10);
			}
			File out = new File(tmp.getRoot(), "out." + fmt);
			// The first row is t0, a gap, t1; the second row is a gap, then t2. With 20x10 tiles
			// the result is 3 x 20 = 60 wide and 2 x 10 = 20 high. Null cells and cells past the
			// end of a shorter row are expected to come out black. The samples at (10,5), (30,5),
			// (50,5), (10,15), (30,15) and (50,15) are the centres of those six cells.
			new MapStitcher(new String[][] { { "t0." + fmt, null, "t1." + fmt }, { null, "t2." + fmt } }, tmp.getRoot())
					.stitch(out);
			BufferedImage img = ImageIO.read(out);
			assertEquals(60, img.getWidth());
			assertEquals(20, img.getHeight());
			near(cs[0], img.getRGB(10, 5));
			near(Color.BLACK, img.getRGB(30, 5));
			near(cs[1], img.getRGB(50, 5));
			near(Color.BLACK, img.getRGB(10, 15));
			near(cs[2], img.getRGB(30, 15));
			near(Color.BLACK, img.getRGB(50, 15));
			if (fmt.equals("png")) {
				// An exact colour match is checked only for PNG, because that format is lossless.
				assertEquals(cs[2].getRGB(), img.getRGB(30, 15));
			}
		}
	}

	@Test
	public void resizeScalesLongerSideToItsMaximumAsJpeg() throws Exception {
		BufferedImage img = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 40);
		g.setColor(Color.BLUE);
		g.fillRect(40, 0, 40, 40);
		File in = new File(tmp.getRoot(), "in.png");
		ImageIO.write(img, "png", in);
		File out = new File(tmp.getRoot(), "thumb.png");
		// The 80x40 image comes out 20x10: a factor of 1/4 brings the width down to 20. The
		// portrait 30x40 case below comes out 15x20: a factor of 1/2 brings the height to 20.
		PictureUtil.resize(in.getPath(), 100, 20, out.getPath());
		BufferedImage thumb = ImageIO.read(out);
		// The format is read from the file's content, so the output is expected to be JPEG even
		// though its name ends in .png.
		assertEquals("jpeg", ImageIO.getImageReaders(ImageIO.createImageInputStream(out)).next().getFormatName().toLowerCase());
		assertEquals(20, thumb.getWidth());
		assertEquals(10, thumb.getHeight());
		// In the 20-pixel-wide thumbnail, x = 3 lies in the red left half (0 to 9) and x = 16 in
		// the blue right half.
		near(Color.RED, thumb.getRGB(3, 5));
		near(Color.BLUE, thumb.getRGB(16, 5));
		// a portrait image is bounded by the height
		ImageIO.write(img.getSubimage(0, 0, 30, 40), "png", in);
		PictureUtil.resize(in.getPath(), 20, 100, out.getPath());
		thumb = ImageIO.read(out);
		assertEquals(15, thumb.getWidth());
		assertEquals(20, thumb.getHeight());
	}
}
