import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextRendererTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final int RED = SpriteTest.RED, GREEN = SpriteTest.GREEN, WHITE = SpriteTest.WHITE;

	/** /hdr bytes: the language ids, then each language's strings. */
	static byte[] hdr(int[] ids, String[][] texts) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(ids.length);
		for (int i = 0; i < ids.length; i++)
			out.writeByte(ids[i]);
		for (int l = 0; l < texts.length; l++)
		{
			out.writeShort(texts[l].length);
			for (int t = 0; t < texts[l].length; t++)
			{
				out.writeShort(texts[l][t].length());
				out.writeChars(texts[l][t]);
			}
		}
		return bytes.toByteArray();
	}

	@BeforeClass
	public static void font() throws Exception
	{
		// 8x5 font image: 'A' 3x5 red at (0,0), 'B' 2x5 green at (3,0), ' ' 2x5 white at (5,0)
		int[] rgb = new int[40];
		for (int i = 0; i < 40; i++)
			rgb[i] = (i & 7) < 3 ? RED : (i & 7) < 5 ? GREEN : WHITE;
		byte[] rff = { 0, 3, 0, 'A', 0, 0, 0, 0, 3, 5, 0, 'B', 0, 3, 0, 0, 2, 5, 0, ' ', 0, 5, 0, 0, 2, 5 };
		Emulator.files(tmp.getRoot(), new String[] { "/tfont.png", "/tfont.rff" },
				new byte[][] { SpriteTest.png(8, 5, rgb), rff });
		Sprite s = Sprite.loadSprite("/tfont.png");
		assertNotNull(s.buildFont(0));
		TextRenderer.loadTexts(hdr(new int[] { 0, 3 }, new String[][] { { "Eng", "AB AB|A" }, { "Deu", "B" } }));
	}

	@Test
	public void languagesAreFoundByIdAndStringsById()
	{
		assertEquals(1, TextRenderer.findLanguage(3));
		assertEquals(-1, TextRenderer.findLanguage(7));
		assertEquals("Deu", TextRenderer.makeLabelAt(1, 0, null).toString());
		TextRenderer.setLanguage(0);
		PackedString reuse = new PackedString();
		assertSame(reuse, TextRenderer.makeLabel(1, reuse));
		assertEquals("AB AB|A", reuse.toString());
	}

	@Test
	public void widthAndWrappingAtWidthAndBar()
	{
		assertEquals(10, TextRenderer.textWidth(new PackedString("AB A")));
		assertEquals(5, TextRenderer.lineHeight());
		// at width 6 "AB AB" breaks at the space, '|' forces a break; the array grows
		short[] b = TextRenderer.wrapLines(TextRenderer.makeLabel(1, null), 0, 7, new short[2], 6, (short) 124);
		assertArrayEquals(new short[] { 3, 0, 2, 3, 5, 6, 7 }, Arrays.copyOf(b, 7));
		// a word wider than the width breaks between letters
		b = TextRenderer.wrapLines(new PackedString("AAA"), 0, 3, b, 5, (short) 124);
		assertArrayEquals(new short[] { 3, 0, 1, 1, 2, 2, 3 }, Arrays.copyOf(b, 7));
	}

	@Test
	public void labelIsDrawnAtItsAnchor()
	{
		Image target = Image.createImage(20, 10);
		TextRenderer.setGraphics(target.getGraphics());
		// "AB" is 5 wide: centred on x 10 it starts at 8; its bottom on y 9 puts its top at 4
		TextRenderer.drawLabel(new PackedString("xAB"), 1, 2, 10, 9, Graphics.HCENTER | Graphics.BOTTOM);
		int[] p = SpriteTest.pixels(target);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 20; x++)
				assertEquals("pixel " + x + "," + y, y < 4 || y > 8 || x < 8 || x > 12 ? WHITE : x < 11 ? RED : GREEN, p[y * 20 + x]);
	}
}
