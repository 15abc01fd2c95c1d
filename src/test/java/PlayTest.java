import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play as a player does, from the start of ProjectMain, on the game's own data: a new game (the
 * tutorial, then the hero's first world), a map played, the in-game menu and the cheat codes.
 * The methods run in name order, each going on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SELECT = -21, BACK = -22;

	static GameCanvas canvas;

	/** Presses a key until the canvas shows the screen (at most ten times). */
	static void pressUntil(int key, int screen) throws Exception
	{
		for (int i = 0; i < 10 && GameCanvas.getScreen() != screen; i++)
			Emulator.press(canvas, key);
		assertEquals(screen, GameCanvas.getScreen());
	}

	/** Presses a key until the menu shows the screen (at most ten times). */
	static void pressUntilMenu(int key, int screen) throws Exception
	{
		for (int i = 0; i < 10 && MenuScreen.screenId != screen; i++)
			Emulator.press(canvas, key);
		assertEquals(screen, MenuScreen.screenId);
	}

	static boolean waitFor(BooleanSupplier done, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return done.getAsBoolean();
	}

	/** Holds a key down until done (or the time is up), then lets it go. */
	static boolean hold(int key, BooleanSupplier done, long millis) throws Exception
	{
		canvas.keyPressed(key);
		waitFor(done, millis);
		canvas.keyReleased(key);
		Thread.sleep(100);
		return done.getAsBoolean();
	}

	/** Types keys quickly (a cheat code is matched as each key goes down). */
	static void type(String keys) throws Exception
	{
		for (int i = 0; i < keys.length(); i++)
		{
			canvas.keyPressed(keys.charAt(i));
			Thread.sleep(30);
			canvas.keyReleased(keys.charAt(i));
			Thread.sleep(30);
		}
	}

	/** The pixels of the score strip at the top of the screen, as the player sees them. */
	static int[] hud() throws Exception
	{
		Thread.sleep(300);
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(480, 360);
		canvas.paint(img.getGraphics());
		int[] rgb = new int[480 * 20];
		img.getRGB(rgb, 0, 480, 0, 0, 480, 20);
		return rgb;
	}

	static int[] player()
	{
		return EnemyManager.playerData;
	}

	/**
	 * Holds the key until the value has moved by delta (tried again if an enemy gets the player
	 * first).
	 */
	static boolean act(int key, IntSupplier value, int delta) throws Exception
	{
		for (int i = 0; i < 5; i++)
		{
			waitFor(() -> player()[13] <= 3, 10000);
			int start = value.getAsInt();
			if (hold(key, () -> player()[13] <= 3 && (value.getAsInt() - start) * delta >= delta * delta, 3000))
				return true;
		}
		return false;
	}

	/** The player's shots in flight. */
	static int shots()
	{
		int n = 0;
		for (int i = 0; i < 10; i++)
			n += EnemyManager.shots[i * 18 + 13] & 1;
		return n;
	}

	/** The map's exit door (object type 0). */
	static int exitDoor()
	{
		int i = 0;
		while (EnemyManager.mapObjects[i + 16] != 0)
			i += 22;
		return i;
	}

	/** Waits until the camera is back on the player after a map's opening look around. */
	static void waitForPlay() throws Exception
	{
		assertTrue(waitFor(() -> !SceneRenderer.cameraSnap && SceneRenderer.followData == player()
				&& EnemyManager.currentMessage != 47 && EnemyManager.currentMessage != 28, 30000));
	}

	/** The nearest enemy still free (not caught or taken), or -1. */
	static int nearestEnemy()
	{
		int best = -1;
		for (int e = 0; e < EnemyManager.enemyCount * 21; e += 21)
			if (EnemyManager.enemies[e + 13] < 2 && (best < 0
					|| Math.abs(EnemyManager.enemies[e] - player()[0]) < Math.abs(EnemyManager.enemies[best] - player()[0])))
				best = e;
		return best;
	}

	/** Faces the enemy (walking a step its way if need be) and fires when it is on the player's row. */
	static void fireAt(int e) throws Exception
	{
		int dir = EnemyManager.enemies[e] > player()[0] ? 1 : -1;
		if (player()[12] != dir)
			hold(dir > 0 ? RIGHT : LEFT, () -> player()[12] == dir, 300);
		if (Math.abs(EnemyManager.enemies[e + 1] - player()[1]) < 256)
			hold(FIRE, () -> false, 80);
	}

	@Test(timeout = 120000)
	public void a_newGamePlaysTheTutorialThenTheHerosFirstWorld() throws Exception
	{
		canvas = Emulator.toMainMenu();
		// play, new game: the story pictures, the heroes, the hero's stats, select starts the game
		pressUntilMenu(FIRE, 4);
		Emulator.press(canvas, DOWN);
		pressUntilMenu(FIRE, 6);
		pressUntilMenu(FIRE, 16);
		Emulator.press(canvas, RIGHT);
		pressUntilMenu(FIRE, 3);
		assertEquals(1, EnemyManager.worldIndex);
		pressUntil(FIRE, 5);
		// the in-game menu and the level load while the loading screen shows, then play
		assertTrue(Emulator.waitScreen(6, 30000));
		assertEquals(3, MenuScreen.menuId);
		// no saved game yet: the tutorial (level 4, mode 8)
		assertEquals(4, EnemyManager.levelIndex);
		assertEquals(8, EnemyManager.gameMode);
		// select asks to end the tutorial; yes goes on into world 1, map 0, after its intro
		pressUntil(SELECT, 12);
		Emulator.press(canvas, SELECT);
		assertTrue(Emulator.waitScreen(10, 10000));
		assertEquals(8, MenuScreen.screenId);
		pressUntil(FIRE, 6);
		assertEquals(1, EnemyManager.levelIndex);
		assertEquals(0, EnemyManager.levelVariant);
		assertEquals(0, EnemyManager.gameMode);
	}

	@Test(timeout = 240000)
	public void b_playingAMap() throws Exception
	{
		waitForPlay();
		assertEquals("two enemies on the map", 2, EnemyManager.enemiesLeft);
		// walk, jump, fire (a shot flies)
		assertTrue(act(RIGHT, () -> player()[0], 256));
		assertTrue(act(UP, () -> player()[1], -256));
		assertTrue(act(FIRE, PlayTest::shots, 1));
		// an enemy caught in a bubble scores
		int score = player()[14];
		for (long end = System.currentTimeMillis() + 60000; player()[14] == score && System.currentTimeMillis() < end; Thread.sleep(100))
			if (nearestEnemy() >= 0 && player()[13] < 4)
				fireAt(nearestEnemy());
		assertTrue(player()[14] >= score + 100);
		// walking into a free enemy costs a life, and play goes on from the start of the map
		waitFor(() -> player()[13] == 0 && player()[22] <= 0, 10000);
		int lives = player()[17];
		for (long end = System.currentTimeMillis() + 60000; player()[17] == lives && System.currentTimeMillis() < end; )
			if (nearestEnemy() >= 0)
				hold(EnemyManager.enemies[nearestEnemy()] > player()[0] ? RIGHT : LEFT, () -> player()[17] != lives, 300);
		assertEquals(lives - 1, player()[17]);
		assertTrue(waitFor(() -> player()[0] == 3 << 8 && player()[13] == 0, 5000));
		// with the enemies taken (cheat 05), the exit opens and the map's treasure shows; the walk
		// to the exit picks the treasure up
		type("*7139#05");
		assertEquals(0, EnemyManager.enemiesLeft);
		int exit = exitDoor();
		assertTrue(waitFor(() -> EnemyManager.mapObjects[exit + 13] == 0, 10000));
		waitForPlay();
		// (typing the code jumps about: back down on the floor at the left first)
		assertTrue(hold(LEFT, () -> player()[1] == 18 << 8 && player()[0] <= 5 << 8 && player()[13] <= 1, 10000));
		score = player()[14];
		int[] hud = hud();
		assertTrue(hold(RIGHT, () -> EnemyManager.mapObjects[exit + 13] != 0, 20000));
		assertTrue(player()[14] >= score + 10000);
		assertFalse("the HUD shows the new score", java.util.Arrays.equals(hud, hud()));
		assertTrue(waitFor(() -> EnemyManager.mapObjects[exit + 13] == 4, 5000));
		// down at the open exit finishes the map; a key goes on to map 1, saved as the world's map
		assertTrue(hold(DOWN, () -> EnemyManager.playState == 3, 2000));
		Emulator.press(canvas, FIRE);
		assertTrue(Emulator.waitScreen(10, 10000));
		assertEquals(1, EnemyManager.levelVariant);
		assertEquals(1, MenuScreen.settings[58 + 1]);
		pressUntil(FIRE, 6);
		// the last life lost ends the game: results, with the name entry for a new high score
		waitForPlay();
		player()[17] = 0;
		for (long end = System.currentTimeMillis() + 60000; GameCanvas.getScreen() == 6 && System.currentTimeMillis() < end; )
			if (nearestEnemy() >= 0)
				hold(EnemyManager.enemies[nearestEnemy()] > player()[0] ? RIGHT : LEFT, () -> GameCanvas.getScreen() != 6, 300);
		assertEquals(9, GameCanvas.getScreen());
		assertEquals(-1, MenuScreen.settings[50]);
		assertTrue(MenuScreen.screenId == 13 || MenuScreen.screenId == 12);
	}

	@Test(timeout = 240000)
	public void c_inGameMenu() throws Exception
	{
		// after the results of a lost game: retry plays the map again with all lives
		pressUntilMenu(FIRE, 3);
		Emulator.press(canvas, FIRE);
		assertEquals(6, player()[17]);
		pressUntil(FIRE, 6);
		assertEquals(1, EnemyManager.levelVariant);
		waitForPlay();
		// the back key pauses (screen 7, the pause menu), resume plays on
		pressUntil(BACK, 7);
		assertEquals(1, MenuScreen.screenId);
		Emulator.press(canvas, FIRE);
		assertEquals(6, GameCanvas.getScreen());
		// hidden, the game pauses; shown again, it waits in the pause menu
		canvas.hideNotify();
		Thread.sleep(300);
		canvas.showNotify();
		assertTrue(Emulator.waitScreen(7, 2000));
		Thread.sleep(500);
		// sound and vibration toggle on the pause menu
		Emulator.press(canvas, DOWN);
		Emulator.press(canvas, DOWN);
		boolean sound = MenuScreen.soundOn;
		Emulator.press(canvas, RIGHT);
		assertEquals(!sound, MenuScreen.soundOn);
		assertEquals(!sound, KeyInput.isEnabled());
		Emulator.press(canvas, DOWN);
		boolean vibration = MenuScreen.vibrationOn;
		Emulator.press(canvas, RIGHT);
		assertEquals(!vibration, MenuScreen.vibrationOn);
		// retry: the map again from its start
		Emulator.press(canvas, UP);
		Emulator.press(canvas, UP);
		player()[17] = 2;
		pressUntil(FIRE, 10);
		assertEquals(6, player()[17]);
		pressUntil(FIRE, 6);
		// quit, yes: back to the main menu
		pressUntil(BACK, 7);
		Emulator.press(canvas, UP);
		pressUntilMenu(FIRE, 11);
		pressUntil(FIRE, 3);
		assertTrue(Emulator.waitScreen(4, 30000));
		assertEquals(1, MenuScreen.menuId);
		// a survival game: its stage intro, then a cleared stage leads on to the next one
		pressUntilMenu(FIRE, 4);
		Emulator.press(canvas, DOWN);
		Emulator.press(canvas, DOWN);
		pressUntilMenu(FIRE, 3);
		pressUntil(FIRE, 5);
		assertTrue(Emulator.waitScreen(10, 30000));
		assertEquals(5, MenuScreen.screenId);
		assertTrue(EnemyManager.hardMode);
		pressUntil(FIRE, 6);
		assertTrue(EnemyManager.levelIndex >= 7 && EnemyManager.levelIndex <= 10);
		assertEquals("the saved story game keeps its map", 1, MenuScreen.settings[58 + 1]);
		waitForPlay();
		type("*7139#05");
		int exit = exitDoor();
		assertTrue(waitFor(() -> EnemyManager.mapObjects[exit + 13] == 0, 10000));
		waitForPlay();
		assertTrue(hold(RIGHT, () -> EnemyManager.mapObjects[exit + 13] != 0, 20000));
		assertTrue(waitFor(() -> EnemyManager.mapObjects[exit + 13] == 4, 5000));
		assertTrue(hold(DOWN, () -> EnemyManager.playState == 3, 2000));
		pressUntil(FIRE, 9);
		assertEquals(4, MenuScreen.screenId);
		int score = player()[14];
		pressUntil(FIRE, 6);
		assertTrue(EnemyManager.levelIndex >= 7 && EnemyManager.levelIndex <= 10);
		assertEquals(score, player()[14]);
	}

	@Test(timeout = 240000)
	public void d_cheatCodes() throws Exception
	{
		// out of the survival game to the main menu (past its high-score screens), then the saved
		// game goes on: continue, the hero, select (onSelect 0) loads world 1 at its saved map 1
		pressUntil(BACK, 7);
		Emulator.press(canvas, UP);
		pressUntilMenu(FIRE, 11);
		pressUntil(FIRE, 11);
		assertTrue(Emulator.waitScreen(4, 30000));
		for (int i = 0; i < 10 && MenuScreen.screenId > 1; i++)
			Emulator.press(canvas, MenuScreen.screenId == 8 ? BACK : FIRE);
		pressUntilMenu(FIRE, 4);
		pressUntilMenu(FIRE, 3);
		pressUntil(FIRE, 5);
		assertTrue(Emulator.waitScreen(10, 30000));
		pressUntil(FIRE, 6);
		assertFalse(EnemyManager.hardMode);
		assertEquals(1, EnemyManager.levelIndex);
		assertEquals(1, EnemyManager.levelVariant);
		waitForPlay();
		// 00 shows the frame rate, 02 makes the player unhurt by enemies, each typed again undoes it
		boolean fps = GameCanvas.showFps;
		type("*7139#00");
		assertEquals(!fps, GameCanvas.showFps);
		type("*7139#00");
		assertEquals(fps, GameCanvas.showFps);
		type("*7139#02");
		assertTrue(EnemyManager.cheatFlag);
		type("*7139#02");
		assertFalse(EnemyManager.cheatFlag);
		// a code with a wrong last key (03 has no action; 09 is no code) changes nothing
		type("*7139#03*7139#09");
		assertEquals(1, EnemyManager.levelVariant);
		assertEquals(fps, GameCanvas.showFps);
		assertFalse(EnemyManager.cheatFlag);
		// 05 takes every enemy of the map
		type("*7139#05");
		assertEquals(0, EnemyManager.enemiesLeft);
		// 01 skips to the next map (through its intro)
		type("*7139#01");
		assertEquals(2, EnemyManager.levelVariant);
		assertEquals(2, EnemyManager.mapIndex);
		pressUntil(FIRE, 6);
		// 04 goes to map 6 (the waves, mode 3), 06 to level 6 (the hall of doors, mode 7), 07 to
		// level 5 (the boss, mode 6)
		type("*7139#04");
		assertEquals(6, EnemyManager.mapIndex);
		assertEquals(3, EnemyManager.gameMode);
		type("*7139#06");
		assertEquals(6, EnemyManager.levelIndex);
		assertEquals(7, EnemyManager.gameMode);
		type("*7139#07");
		assertEquals(5, EnemyManager.levelIndex);
		assertEquals(6, EnemyManager.gameMode);
		assertEquals(6, GameCanvas.getScreen());
	}
}
