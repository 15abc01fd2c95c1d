import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SceneRendererTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	// the map of levels 0 and 4: 50 x 30 tiles (800 x 480 pixels), cell (c, r) holding tile
	// (c + 2r) % 31, each tile one colour of its own
	static final int W = 50, H = 30, TILES = 31;
	// the HUD font: one 1x1 glyph per character, each one colour of its own
	static final String GLYPHS = "0123456789x ";

	static int tile(int c, int r)
	{
		return (c + 2 * r) % TILES;
	}

	static int tileColour(int t)
	{
		return (40 + 5 * t) << 16 | 0x80;
	}

	/** A PNG of w x h pixels, given row by row. */
	static byte[] png(int w, int h, int[] rgb) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, rgb, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	@BeforeClass
	public static void files() throws Exception
	{
		// one blank frame and one sequence (view-graphics.md section 4)
		byte[] spr = { 0, 0, 0, 0, 'H', 'D', 5, 0, 1, 0, 0, 0, 1, 'F', 'R', 1, 0, 0 };
		byte[] anim = { (byte) 0xDD, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0x40, 0, 1, 0, 0, 1, 1, 0, 6, 0 };
		byte[] dot = png(1, 1, new int[1]);
		byte[] map = new byte[2 + W * H];
		map[0] = W;
		map[1] = H;
		for (int i = 0; i < W * H; i++)
			map[2 + i] = (byte) tile(i % W, i / W);
		int[] tiles = new int[16 * 16 * TILES];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = tileColour(i / 256);
		int[] font = new int[GLYPHS.length()];
		byte[] rff = new byte[2 + 8 * font.length];
		rff[1] = (byte) font.length;
		// glyph i: character GLYPHS[i], 1x1 at (i, 0), colour (i + 1) << 12
		for (int i = 0; i < font.length; i++)
		{
			font[i] = (i + 1) << 12;
			rff[2 + 8 * i + 1] = (byte) GLYPHS.charAt(i);
			rff[2 + 8 * i + 3] = (byte) i;
			rff[2 + 8 * i + 6] = 1;
			rff[2 + 8 * i + 7] = 1;
		}
		// levels 0 and 4: one map file each, tile set 77
		byte[] levelinfo = new byte[30];
		levelinfo[0] = levelinfo[24] = 1;
		levelinfo[1] = levelinfo[25] = 77;
		// a placement stream that ends at once
		byte[] objects = { 0, 2 };
		// the HUD strip is a 1x1 image with an empty palette file; the other view sprites are not
		// drawn on this map
		String[] names = { "/hud.spr", "/hud.anim", "/hud.png", "/char0.spr", "/char0.anim", "/char0.png",
				"/strip.png", "/strippal.bin", "/scenefont.png", "/scenefont.rff", "/levelinfo.bin",
				"/l00.bin", "/l00.d", "/l40.bin", "/l40.d", "/tiles77.png", "/tiles77.tt" };
		byte[][] data = { spr, anim, dot, spr, anim, dot, dot, new byte[8], png(font.length, 1, font), rff,
				levelinfo, map, objects, map, objects, png(16, 16 * TILES, tiles), new byte[256] };
		Emulator.files(tmp.getRoot(), names, data);

		// a saved game to resume (MenuScreen.init makes settings, loadSettings fills them)
		MenuScreen.settings = new int[256];
		MenuScreen.settings[62] = 1;
		MenuScreen.settings[50] = 12;
		MenuScreen.settings[52] = 40705;
		// GameCanvas screen 5, steps 0 and 1
		EnemyManager.loadState(0);
		SceneRenderer.loadSection(0);
		SceneRenderer.loadSection(1);
		// the menu's applyStyle selects its font this way
		Sprite.loadSprite("/scenefont.png").buildFont(0);
		assertEquals(0, GameCanvas.transitionLock);
	}

	/** Loads the level's map 0 as loadState(2) does; sets tutorialActive (score shown when false) and the camera as startLevel does. */
	static void play(int level)
	{
		EnemyManager.loadLevelResources(level);
		EnemyManager.loadMap(0);
		EnemyManager.tutorialActive = EnemyManager.gameMode == 8;
		SceneRenderer.followData = EnemyManager.playerData;
		SceneRenderer.followIndex = 0;
	}

	/** Renders one frame with the player at pixel (x, y) of the map; snap jumps the camera there. */
	static int[] frame(int x, int y, boolean snap)
	{
		EnemyManager.playerData[0] = x << 4;
		EnemyManager.playerData[1] = y << 4;
		SceneRenderer.cameraSnap = snap;
		Image target = Image.createImage(480, 360);
		SceneRenderer.render(target.getGraphics());
		int[] rgb = new int[480 * 360];
		target.getRGB(rgb, 0, 480, 0, 0, 480, 360);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	/** The view below the HUD shows the map from pixel (x, y) on. */
	static void assertView(int[] p, int x, int y)
	{
		for (int sy = 16; sy < 320; sy++)
			for (int sx = 0; sx < 480; sx++)
				if (p[sy * 480 + sx] != tileColour(tile((x + sx) / 16, (y + sy) / 16)))
					fail("view from " + x + "," + y + ": pixel " + sx + "," + sy);
	}

	/** The HUD characters drawn in row y, left to right. */
	static String text(int[] p, int y)
	{
		StringBuffer s = new StringBuffer();
		for (int x = 0; x < 480; x++)
		{
			int g = p[y * 480 + x] >> 12;
			if (p[y * 480 + x] == g << 12 && g >= 1 && g <= GLYPHS.length())
				s.append(GLYPHS.charAt(g - 1));
		}
		return s.toString();
	}

	@Test
	public void tilesAreDrawnWhereTheCameraFollowsThePlayer()
	{
		play(0);
		// a snap centres the player on the 480x320 view
		assertView(frame(317, 203, true), 317 - 240, 203 - 160);
		// then the camera moves a quarter of the way to the player each frame
		assertView(frame(417, 263, false), 77 + 100 / 4, 43 + 60 / 4);
	}

	@Test
	public void cameraStopsAtTheMapEdges()
	{
		play(0);
		assertView(frame(790, 470, true), 800 - 480, 480 - 320);
		assertView(frame(5, 5, true), 0, 0);
	}

	@Test
	public void firstLevelKeepsTheCameraInsideItsBounds()
	{
		// level 4 (mode 8) bounds the camera 6 tiles in from the left and right, 4 from the top and
		// 5 from the bottom
		play(4);
		assertEquals(8, EnemyManager.gameMode);
		assertView(frame(5, 5, true), 6 * 16, 4 * 16);
		assertView(frame(790, 470, true), (W - 6) * 16 - 480, (H - 5) * 16 - 320);
		// a bottom bound holds without a top bound
		EnemyManager.boundTop = -1;
		assertView(frame(790, 470, true), (W - 6) * 16 - 480, (H - 5) * 16 - 320);
	}

	@Test
	public void hudShowsScoreAndLives()
	{
		play(0);
		int[] p = frame(300, 200, true);
		// eight right-aligned score digits at y 2; the lives below the 1-pixel strip, at y 1 + 5
		assertEquals("   40705", text(p, 2));
		assertEquals("x 12", text(p, 6));
	}
}
