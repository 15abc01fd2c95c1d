import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The game's own data files (src/main/resources, written by tools/MakeMenus.java and
 * tools/MakeData.java): the resource index, the menus, the levels.
 */
public class DataFilesTest
{
	@Test
	public void everyFileInTheIndexExistsWithItsSize() throws Exception
	{
		String index = new String(Emulator.read(DataFilesTest.class.getResourceAsStream("/flen.txt")), "ISO-8859-1");
		// the loader drops the character before each '\n', so every line ends in CRLF
		assertTrue(index.endsWith("\r\n"));
		String[] lines = index.split("\n");
		assertTrue(lines.length > 100);
		for (String line : lines)
		{
			String[] f = line.substring(0, line.length() - 1).split(" ");
			InputStream in = DataFilesTest.class.getResourceAsStream(f[0]);
			assertNotNull(f[0], in);
			assertEquals(f[0], Integer.parseInt(f[1]), Emulator.read(in).length);
		}
	}

	@Test(timeout = 120000)
	public void eachMenuLoadsAndPaintsEachOfItsScreensAndEachMapLoads() throws Exception
	{
		// the game itself starts (resources, settings, text), then its loop is stopped so this
		// thread alone drives the menus and the game logic
		GameCanvas canvas = Emulator.game();
		canvas.stopGame();
		Thread.sleep(1000);
		Image image = Image.createImage(480, 360);
		for (int menu = 1; menu <= 3; menu++)
		{
			MenuScreen.unload();
			GameCanvas.transitionLock = 0;
			MenuScreen.load(menu, 0, -1);
			MenuScreen.load(menu, 1, -1);
			assertEquals("menu " + menu, 0, GameCanvas.transitionLock);
			byte[] data = Emulator.read(DataFilesTest.class.getResourceAsStream("/menu0" + menu + ".bin"));
			int screens = data[(data[2] & 0xff) | (data[3] & 0xff) << 8] & 0xff;
			assertTrue(screens >= 2);
			for (int screen = 0; screen < screens; screen++)
			{
				MenuScreen.showScreen(screen);
				MenuScreen.redrawCount = 1;
				MenuScreen.paint(image.getGraphics());
			}
		}

		// every map of levels 0-10 (7-10 are master mode's) loads with its start on the map and an
		// exit door
		EnemyManager.loadState(0);
		int[] maps = { 11, 11, 11, 11, 1, 1, 1, 2, 2, 2, 2 };
		for (int level = 0; level < 11; level++)
		{
			EnemyManager.hardMode = level >= 7;
			EnemyManager.loadLevelResources(level);
			for (int map = 0; map < maps[level]; map++)
			{
				EnemyManager.startX = -1;
				EnemyManager.loadMap(map);
				String at = "level " + level + " map " + map;
				assertTrue(at, EnemyManager.startX >= 0 && EnemyManager.startX < EnemyManager.mapWidth2);
				assertTrue(at, EnemyManager.startY >= 0 && EnemyManager.startY < EnemyManager.mapHeight2);
				boolean exit = false;
				for (int i = 0; i < EnemyManager.objectCount; i++)
					exit |= EnemyManager.mapObjects[i * 22 + 16] == 0;
				assertTrue(at, exit);
			}
		}
		EnemyManager.hardMode = false;
	}
}
