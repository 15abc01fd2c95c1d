import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The game logic on a small level of its own: level 0, two maps of 30 x 20 tiles. Tile 0 is air,
 * 1 solid, 2 a platform. Rows 18-19 are floor, columns 0 and 29 border walls, column 2 rows 15-17
 * a wall, row 15 columns 4-6 a platform. Map 0's .d file places the spawn point (10,16), the
 * player (5,17), a walker (20,17) and the exit door (27,17); map 1's the player and a flyer at
 * (15,3) on route 0, whose two points are at (27,3) and (27,4).
 */
public class EnemyManagerTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final int LEFT = 1, RIGHT = 2, JUMP = 4, DOWN = 8, FIRE = 16;

	/** A blank .anim of n sequences, each one frame (frame 0, direction 6) held for one tick. */
	static byte[] anim(int n)
	{
		byte[] a = new byte[10 + 2 * n + 10 * n];
		a[0] = (byte) 0xDD;
		a[3] = 1;
		a[4] = (byte) n;
		for (int s = 0, i = 10 + 2 * n; s < n; s++, i += 10)
		{
			a[i] = 0x40;
			a[i + 2] = 1;
			a[i + 5] = 1;
			a[i + 6] = 1;
			a[i + 8] = 6;
		}
		return a;
	}

	static byte[] map()
	{
		byte[] m = new byte[2 + 30 * 20];
		m[0] = 30;
		m[1] = 20;
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 30; x++)
				m[2 + y * 30 + x] = (byte) (y >= 18 || x == 0 || x == 29 || x == 2 && y >= 15 ? 1
						: y == 15 && x >= 4 && x <= 6 ? 2 : 0);
		return m;
	}

	@BeforeClass
	public static void files() throws Exception
	{
		byte[] d = new byte[52];
		byte[] placements = {
				0, 15,                                 // placements end at 15
				(byte) 0xEA, 3, (byte) 0xF8, 0x11,     // cell 490 (10,16): location 17, spawn point
				25, (byte) 0xF8, 0x00,                 // cell 515 (5,17): location 0, player start
				15, (byte) 0xF8, 0x40,                 // cell 530 (20,17): enemy 0, a walker
				7, (byte) 0xF8, (byte) 0x80 };         // cell 537 (27,17): object 0, the exit
		System.arraycopy(placements, 0, d, 0, placements.length);
		d[44] = 2;                                     // object 0 is 2 x 2 tiles
		d[45] = 2;
		byte[] d1 = new byte[52];
		byte[] placements1 = {
				0, 13,                                 // placements end at 13
				105, (byte) 0xF8, 0x50,                // cell 105 (15,3): enemy 16, a flyer on route 0
				12, 0x00,                              // cell 117 (27,3): route 0 point 0
				30, 0x01,                              // cell 147 (27,4): route 0 point 1
				(byte) 0xF0, 2, (byte) 0xF8, 0x00 };   // cell 515 (5,17): location 0, player start
		System.arraycopy(placements1, 0, d1, 0, placements1.length);
		// Blank art where the logic needs it: it times the player's death, the door and the shots
		// by their animations (/char0, /door, /bb0), MenuScreen.init measures /m_sft, and the
		// events it shows need a menu loaded (/menu03.bin: no screens).
		byte[] spr = { 0, 0, 0, 0, 'H', 'D', 5, 0, 1, 0, 0, 0, 1, 'F', 'R', 1, 0, 0 };
		String[] names = { "/levelinfo.bin", "/l00.bin", "/l00.d", "/l01.bin", "/l01.d", "/tiles0.tt",
				"/ground.bin", "/menu03.bin", "/char0.spr", "/char0.anim", "/door.spr", "/door.anim",
				"/doorpal.bin", "/m_sft.spr", "/m_sft.anim", "/bb0.spr", "/bb0.anim" };
		// level 0: two maps, tile set 0; tile n has collision value n, value n ground code n
		byte[][] data = { { 2, 0, 0, 0, 0, 0 }, map(), d, map(), d1, { 0, 1, 2 }, { 0, 1, 2 },
				new byte[17], spr, anim(10), spr, anim(2), { 0, 0, 0, 0, 3, 0, 0, 0 }, spr, anim(11), spr, anim(5) };
		File dir = tmp.getRoot();
		Emulator.files(dir, names, data);
		KeyInput.init(Emulator.start(Emulator.Host.class.getName()), null);
		MenuScreen.init(null);
	}

	@Before
	public void play()
	{
		play(0);
	}

	/** Loads a saved game at map n of world 0 as canvas screen 5 does, then goes on past the intro. */
	static void play(int map)
	{
		EnemyManager.hardMode = false;
		MenuScreen.settings[62] = 1;   // a saved game: world 0 (not the tutorial), map settings[58]
		MenuScreen.settings[58] = map;
		MenuScreen.settings[50] = 3;   // lives
		EnemyManager.firstRun = false;
		GameCanvas.setScreen(5);
		SceneRenderer.unloadSprites();
		EnemyManager.unloadLevel();
		GameCanvas.transitionLock = 0;
		for (int step = 0; step < 4; step++)
		{
			MenuScreen.load(3, step, -1);
			EnemyManager.loadState(step);
			SceneRenderer.loadSection(step);
		}
		assertEquals(0, GameCanvas.transitionLock);
		// "continue" on the level intro (menu 3 action 4), then fire skips the look at the exit
		GameCanvas.setScreen(6);
		EnemyManager.showMessage(47, 120);
		tick(1, 0);
		tick(1, FIRE);
	}

	/** Runs n game ticks with the given keys held. */
	static void tick(int n, int keys)
	{
		for (int i = 0; i < n; i++)
		{
			KeyInput.flags = keys;
			EnemyManager.updateGame(false, true);
		}
		KeyInput.flags = 0;
	}

	/** Keys as GameCanvas.keyPressed hands them to the cheat check. */
	static void type(String keys)
	{
		for (int i = 0; i < keys.length(); i++)
			EnemyManager.checkCheatCode(keys.charAt(i));
	}

	static int[] player()
	{
		return EnemyManager.playerData;
	}

	@Test
	public void loadingAMapSetsItsSizeStartAndObjects()
	{
		assertEquals(30, EnemyManager.mapWidth2);
		assertEquals(20, EnemyManager.mapHeight2);
		assertEquals(5 << 8, player()[0]);
		assertEquals(17 << 8, player()[1]);
		assertEquals(1, EnemyManager.enemyCount);
		assertEquals(20 << 8, EnemyManager.enemies[0]);
		// the exit: object 0, locked (state 32), its size from the object table
		assertEquals(1, EnemyManager.objectCount);
		assertEquals(27 << 8, EnemyManager.mapObjects[0]);
		assertEquals(17 << 8, EnemyManager.mapObjects[1]);
		assertEquals(2 << 8, EnemyManager.mapObjects[2]);
		assertEquals(2 << 8, EnemyManager.mapObjects[3]);
		assertEquals(32, EnemyManager.mapObjects[13]);
	}

	@Test
	public void jumpLandsOnThePlatformAndTheWallStopsTheWalk()
	{
		tick(5, 0);
		assertEquals(18 << 8, player()[1]);
		tick(1, JUMP);
		tick(8, 0);
		assertEquals(15 << 8, player()[1]);
		assertEquals(0, player()[13]);
		// left off the platform: the wall (column 2) stops the player as it falls to the floor
		tick(30, LEFT);
		assertEquals(3 << 8, player()[0] - player()[2] / 2);
		assertEquals(18 << 8, player()[1]);
	}

	@Test
	public void anOpenDoorDoesNotWidenAnEnemysReach()
	{
		// the player in the exit (object 0) standing open (state 4), the walker on his left a
		// little beyond touching reach
		tick(5, 0);
		player()[0] = EnemyManager.mapObjects[0];
		EnemyManager.mapObjects[13] = 4;
		EnemyManager.enemies[0] = player()[0] - 377;
		EnemyManager.enemies[1] = player()[1];
		tick(1, 0);
		assertEquals(4, EnemyManager.mapObjects[13]);
		assertNotEquals("dying", 5, player()[13]);
	}

	@Test
	public void touchingAnEnemyCostsALife() throws Exception
	{
		tick(5, 0);
		for (int i = 0; i < 100 && player()[13] != 5; i++)
			tick(1, RIGHT);
		assertEquals("dying", 5, player()[13]);
		// the death pose, two seconds, then one life less and back at the start
		long end = System.currentTimeMillis() + 5000;
		while (player()[17] == 3 && System.currentTimeMillis() < end)
		{
			tick(1, 0);
			Thread.sleep(20);
		}
		assertEquals(2, player()[17]);
		assertEquals(5 << 8, player()[0]);
	}

	@Test
	public void easyFlyerKeepsItsRouteSpeed()
	{
		play(1);
		assertEquals(5, EnemyManager.enemies[14]);
		assertEquals(15 << 8, EnemyManager.enemies[0]);
		// at 14 a tick it is at its route's end in under 300 ticks, whenever the first point is
		// picked (40..150 ticks)
		tick(450, 0);
		assertTrue(EnemyManager.enemies[0] > 24 << 8);
	}

	@Test
	public void survivalRuleOfCountedShotsSpendsOneOnEachShotFired()
	{
		// rule 0 of a survival stage: 5 shots; walk and fire again while the fire pose still plays
		EnemyManager.hardMode = true;
		EnemyManager.mode = 0;
		EnemyManager.shotsLeft = 5;
		tick(5, 0);
		tick(1, RIGHT);
		tick(2, RIGHT | FIRE);
		int shots = 0;
		for (int s = 0; s < 10; s++)
			shots += EnemyManager.shots[s * 18 + 13] & 1;
		assertEquals(1, shots);
		assertEquals(4, EnemyManager.shotsLeft);
	}

	@Test
	public void cheatCodeTypedKeyByKeyTakesEffectAndAWrongKeyResetsIt()
	{
		// *7139#05 takes every enemy; a wrong key in between starts the code over
		type("*7139#905");
		assertEquals("enemies left", 1, EnemyManager.enemiesLeft);
		type("*7139#05");
		assertEquals(3, EnemyManager.enemies[13]);
		assertEquals(0, EnemyManager.enemiesLeft);
	}

	@Test
	public void exitOpensOnceTheEnemiesAreGoneAndFinishesTheMap()
	{
		type("*7139#05");
		// the exit unlocks; the camera shows the reward and comes back
		tick(60, 0);
		assertEquals(0, EnemyManager.mapObjects[13]);
		for (int i = 0; i < 100 && EnemyManager.mapObjects[13] != 4; i++)
			tick(1, RIGHT);
		tick(1, 0);
		int score = player()[14];
		tick(1, DOWN);
		assertEquals(3, EnemyManager.playState);
		assertEquals(score + 20000, player()[14]);
		// a key goes on to map 1 and saves it as this world's map
		tick(1, FIRE);
		assertEquals(1, EnemyManager.mapIndex);
		assertEquals(1, MenuScreen.settings[58]);
	}
}
