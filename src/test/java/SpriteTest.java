import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpriteTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

	/** A PNG of w x h pixels, given row by row. */
	static byte[] png(int w, int h, int[] rgb) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, rgb, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static int[] pixels(Image img)
	{
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	@BeforeClass
	public static void files() throws Exception
	{
		// 8x4: columns 0-3 red; columns 4-7 green in row 0, blue below
		int[] rgb = new int[32];
		for (int i = 0; i < 32; i++)
			rgb[i] = (i & 7) < 4 ? RED : i < 8 ? GREEN : BLUE;
		// two frames of one piece: frame 0 is 4x4 from (0,0), frame 1 is 2x3 from (4,1)
		byte[] spr = { 0, 0, 0, 0, 'H', 'D', 5, 0, 2, 0, 0, 0, 1, 'F', 'R', 2, 0, 1, 1,
				'S', 'b', 4, 0, 0, 0, 4, 1, 'D', 'b', 4, 0, 8, 8, 4, 6 };
		// sequence 0 holds (control 0), stride 2, directions 2 {0, 1} and 5 {1, 0};
		// sequence 1 loops (control 1), stride 2, direction 0 {0, 1}
		byte[] anim = { (byte) 0xDD, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0x24, 0, 0, 0, 0, 2, 2, 0, 2, 0, 1, 5, 1, 0,
				0x01, 0, 1, 0, 0, 2, 2, 0, 0, 0, 1 };
		Emulator.files(tmp.getRoot(), new String[] { "/two.spr", "/two.png", "/two.anim" },
				new byte[][] { spr, png(8, 4, rgb), anim });
	}

	@Test
	public void framesHaveTheirSizesAndDrawTheirImageRegion()
	{
		Sprite s = Sprite.loadPalettedSprite("/two.spr", new boolean[] { true });
		assertEquals(4, s.getFrameWidth(0));
		assertEquals(4, s.getFrameHeight(0));
		assertEquals(2, s.getFrameWidth(1));
		assertEquals(3, s.getFrameHeight(1));

		Image target = Image.createImage(8, 8);
		s.paintFrame(target.getGraphics(), 1, 2, 1, 0, Graphics.TOP | Graphics.LEFT, 0);
		int[] p = pixels(target);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				assertEquals("pixel " + x + "," + y, x >= 1 && x <= 2 && y >= 2 && y <= 4 ? BLUE : WHITE, p[y * 8 + x]);
	}

	@Test
	public void animationTakesTheNearestDirectionAndHoldsOrLoops()
	{
		SpriteAnimation a = SpriteAnimation.load("/two");
		// direction 3 is missing: 2 is nearer than 5; direction 4: 5 is nearer than 2
		assertEquals(0, a.getFrameIndex(0, 0, 3));
		assertEquals(1, a.getFrameIndex(0, 0, 4));
		assertEquals(2, a.getFrameWidth(0, 0, 4));
		// tick 9 at stride 2 is step 4: held on the last frame, or looped round to frame 0
		assertEquals(1, a.getFrameIndex(0, 9, 2));
		assertEquals(0, a.getFrameIndex(1, 9, 0));
		assertEquals(1, a.getFrameIndex(1, 6, 0));
	}
}
