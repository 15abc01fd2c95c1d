import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MenuScreenTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

	/** Little-endian menu bytes; offsets not known yet are patched in with set16. */
	static class Bytes extends ByteArrayOutputStream
	{
		Bytes b(int... v)
		{
			for (int x : v)
				write(x);
			return this;
		}

		Bytes s16(int... v)
		{
			for (int x : v)
				b(x, x >> 8);
			return this;
		}

		Bytes s32(int v)
		{
			return s16(v, v >> 16);
		}

		Bytes str(String s)
		{
			for (char c : s.toCharArray())
				write(c);
			return b(0);
		}

		void set16(int at, int v)
		{
			buf[at] = (byte) v;
			buf[at + 1] = (byte) (v >> 8);
		}
	}

	/** Screen record up to the root node: soft keys 27 (none), type 2 (cursor), no lists. */
	static void screen(Bytes m, int... varBlock)
	{
		m.b(0, 0, 0, 27, 0, 27, 0, 0, 2, varBlock.length).b(varBlock).b(0, 0, 0, 0);
	}

	/** A 40x20 item drawn by submenu 0, with its move word and action entries. */
	static void item(Bytes m, int x, int y, int move, int... actions)
	{
		m.b(0x83).s16(x, y, 40, 20).b(0, 0).s32(move).b(actions.length).b(actions);
	}

	/**
	 * /menu03.bin. Screen 0: item 0 at (100,50) (key 8 moves down, select opens screen 1) and
	 * item 1 at (100,80) (key 4 moves up, select runs onSelect 1: quit to canvas screen 3).
	 * Screen 0 also shows element 2 at (300,100), 40x60: a column of a number, a blue and a red
	 * box (the blue one repeated to fill). Screen 1: var 5 bound to settings[200], limit 3,
	 * wrapping; its item steps it up on key 2, down on key 1, and on select stores it and opens
	 * screen 0. Screen 2: 33 items, all at (10,200). Submenu 0 draws a blue box, green while
	 * focused, with the label "A" (string 1) at +2,+2.
	 */
	static byte[] menu()
	{
		Bytes m = new Bytes();
		m.write(new byte[17], 0, 17);
		m.set16(12, m.size());
		m.b(1).str("/mfont.png").str("").str("");
		m.set16(6, m.size());
		// element 0: box, fill and border blue; element 1: text id 1 + 0, style 0; element 2: a
		// column (type 11) of a number (type 12, 1 digit, value 7) and two 40x20 boxes
		m.s16(6, 21, 30).b(5, 1, 40, 20, 0, 0, 255, 0, 0, 255, 0, 0, 0, 0, 255).b(7, 1, 20, 10, 0, 1, 0, 0, 0);
		m.b(11, 1).b(12, 1, 1, 0, 0, 0, 0, 0, 0, 7).b(5, 1, 40, 20, 0, 0, 255, 0, 0, 255, 0, 0, 0, 0, 255)
				.b(5, 1, 40, 20, 255, 0, 0, 255, 0, 0, 0, 0, 0, 0, 255);
		m.set16(8, m.size());
		m.b(0, 4, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0);
		m.set16(2, m.size());
		int screens = m.b(3).size();
		m.s16(0, 0, 0);
		m.set16(4, m.size());
		int subs = m.size();
		m.s16(0);

		m.set16(screens, m.size());
		screen(m);
		m.b(0).s16(0, 0, 480, 320).b(3);
		item(m, 100, 50, 0xFF000040, 0x61, 1);
		item(m, 100, 80, 0xFF00003F, 0x66, 1);
		m.b(2).s16(300, 100, 40, 60).b(2, 0);

		m.set16(screens + 2, m.size());
		screen(m, 5, 0xC3, 200, 0, 0, 0);
		m.b(0).s16(0, 0, 480, 320).b(1);
		item(m, 100, 50, 0xFF000000, 0x14, 5, 0x05, 5, 0x60, 0);

		m.set16(screens + 4, m.size());
		screen(m);
		m.b(0).s16(0, 0, 480, 320).b(33);
		for (int i = 0; i < 33; i++)
			item(m, 10, 200, 0);

		m.set16(subs, m.size());
		// patch B: element 0, bytes 4-6 (fill) = green; then the box with the label as its child
		m.b(0).b(1, 0, 3, 3, 0, 255, 0);
		m.b(0x80).s16(0, 0, 40, 20).b(1, 0);
		m.b(2).s16(2, 2, 20, 10).b(1, 0);
		return m.toByteArray();
	}

	static byte[] png(int w, int h, int rgb) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	@BeforeClass
	public static void files() throws Exception
	{
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(hdr);
		out.write(new byte[] { 1, 0, 0, 2, 0, 3 });
		out.writeChars("Eng");
		out.writeShort(1);
		out.writeChars("A");
		String[] names = { "/hdr", "/mfont.png", "/mfont.rff", "/m_sft.spr", "/m_sft.png", "/m_sft.anim", "/menu03.bin" };
		byte[][] data = { hdr.toByteArray(), png(4, 4, RED), new byte[] { 0, 1, 0, 'A', 0, 0, 0, 0, 4, 4 },
				// soft keys: SpriteTest's two frames and two sequences
				{ 0, 0, 0, 0, 'H', 'D', 5, 0, 2, 0, 0, 0, 1, 'F', 'R', 2, 0, 1, 1,
					'S', 'b', 4, 0, 0, 0, 4, 1, 'D', 'b', 4, 0, 8, 8, 4, 6 }, png(8, 4, GREEN),
				{ (byte) 0xDD, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x24, 0, 0, 0, 0, 2, 2, 0, 2, 0, 1, 5, 1, 0,
					0x01, 0, 1, 0, 0, 2, 2, 0, 0, 0, 1 }, menu() };
		Emulator.files(tmp.getRoot(), names, data);
		MenuScreen.init(null);
	}

	@Before
	public void loadMenu()
	{
		for (int step = 0; step < 4; step++)
			MenuScreen.load(3, step, 0);
		assertEquals(0, GameCanvas.transitionLock);
		assertEquals(0, MenuScreen.screenId);
	}

	static int pixel(Image img, int x, int y)
	{
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The three letters of a score table entry (table 0 main, 1 alternate) in the record. */
	static String name(byte[] record, int table, int rank)
	{
		int p = 1027 + table * 50 + rank * 10;
		return "" + (char) ResourceLoader.readShort(record, p, false) + (char) ResourceLoader.readShort(record, p + 2, false)
				+ (char) ResourceLoader.readShort(record, p + 4, false);
	}

	@Test
	public void cursorMovesFocusAndSelectSwitchesTheCanvasScreen()
	{
		Image img = Image.createImage(480, 320);
		MenuScreen.paint(img.getGraphics());
		assertEquals(GREEN, pixel(img, 130, 60));
		assertEquals(BLUE, pixel(img, 130, 90));
		assertEquals(RED, pixel(img, 103, 53));
		// the column: its cells follow the number, the red box ends it
		assertEquals(BLUE, pixel(img, 310, 110));
		assertEquals(RED, pixel(img, 310, 150));

		MenuScreen.update(8, false);
		MenuScreen.paint(img.getGraphics());
		assertEquals(BLUE, pixel(img, 130, 60));
		assertEquals(GREEN, pixel(img, 130, 90));

		MenuScreen.update(0x40, false);
		assertEquals(3, GameCanvas.getScreen());
	}

	@Test
	public void boundVariableStepsWithWrapAndIsStoredOnLeaving()
	{
		MenuScreen.settings[200] = 2;
		Image img = Image.createImage(480, 320);
		MenuScreen.paint(img.getGraphics());
		MenuScreen.update(0x40, false);
		assertEquals(1, MenuScreen.screenId);
		assertEquals(2, MenuScreen.vars[5]);

		MenuScreen.paint(img.getGraphics());
		MenuScreen.update(2, false);
		assertEquals(0, MenuScreen.vars[5]);
		MenuScreen.update(1, false);
		assertEquals(2, MenuScreen.vars[5]);
		MenuScreen.update(1, false);
		assertEquals(2, MenuScreen.settings[200]);

		MenuScreen.update(0x40, false);
		assertEquals(0, MenuScreen.screenId);
		assertEquals(1, MenuScreen.settings[200]);
	}

	@Test
	public void settingsRecordIsWrittenAndReadBackAtInit()
	{
		MenuScreen.settings[100] = 0x12345678;
		MenuScreen.settings[53] = 0x205;
		MenuScreen.settings[70] = 9999;
		EnemyManager.difficulty = 2;
		MenuScreen.soundOn = false;
		MenuScreen.vibrationOn = true;
		assertFalse(MenuScreen.saveSettings());
		byte[] saved = ResourceLoader.loadRecord("BBF");
		assertEquals(1144, saved.length);
		assertEquals(0, saved[1]);
		assertEquals(1, saved[2]);
		assertEquals(0x12345678, ResourceLoader.readInt(saved, 3 + 100 * 4));
		assertEquals(9999, ResourceLoader.readInt(saved, 1027 + 6));

		MenuScreen.soundOn = true;
		EnemyManager.difficulty = 0;
		MenuScreen.init(null);
		assertEquals(2, EnemyManager.difficulty);
		assertEquals(0x12345678, MenuScreen.settings[100]);
		assertEquals(0x205, MenuScreen.settings[53]);
		assertEquals(9999, MenuScreen.settings[70]);
		assertFalse(MenuScreen.soundOn);
		assertTrue(MenuScreen.vibrationOn);
		MenuScreen.saveSettings();
		assertArrayEquals(saved, ResourceLoader.loadRecord("BBF"));
	}

	@Test
	public void highScoreTakesItsRankAndPushesTheRestDown()
	{
		System.arraycopy(new int[] { 600, 500, 400, 300, 200 }, 0, MenuScreen.settings, 75, 5);
		MenuScreen.saveSettings();
		byte[] before = ResourceLoader.loadRecord("BBF");
		MenuScreen.insertScore(450, true);
		assertEquals(2, MenuScreen.newScoreRank);
		assertArrayEquals(new int[] { 600, 500, 450, 400, 300 }, Arrays.copyOfRange(MenuScreen.settings, 75, 80));
		MenuScreen.saveSettings();
		byte[] after = ResourceLoader.loadRecord("BBF");
		assertEquals("AAA", name(after, 1, 2));
		assertEquals(name(before, 1, 2), name(after, 1, 3));
		assertEquals(name(before, 1, 3), name(after, 1, 4));

		// a score only equal to the last one gets no rank
		MenuScreen.insertScore(300, true);
		assertEquals(-1, MenuScreen.newScoreRank);
		assertEquals(300, MenuScreen.settings[79]);
	}

	@Test
	public void tapOnAScreenOfMoreItemsThanTheHitTableHolds()
	{
		MenuScreen.showScreen(2);
		MenuScreen.setPointer(20, 210);
		MenuScreen.update(0, false);
		assertEquals(2, MenuScreen.screenId);
	}

	@Test
	public void unknownScreenShowsAndHandlesNothing()
	{
		Image img = Image.createImage(480, 320);
		MenuScreen.paint(img.getGraphics());
		MenuScreen.showScreen(7);
		img = Image.createImage(480, 320);
		MenuScreen.paint(img.getGraphics());
		int[] rgb = new int[480 * 320];
		img.getRGB(rgb, 0, 480, 0, 0, 480, 320);
		for (int i = 0; i < rgb.length; i++)
			assertEquals(WHITE, rgb[i] & 0xFFFFFF);

		// item 0's select (open screen 1), by key and by a tap on it
		MenuScreen.update(0x40, false);
		MenuScreen.setPointer(130, 60);
		MenuScreen.update(0, false);
		assertEquals(7, MenuScreen.screenId);
	}
}
