import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 7 and 9, played from the start: every game mode the level data selects, and the end of a
 * game (results, name entry in both tables, the high-score lists).
 */
public class ModesScoresTest
{
	/** A menu key: held until a tick has taken it (menu screens clear the flags after use). */
	static void key(GameCanvas c, int code) throws Exception
	{
		c.keyPressed(code);
		for (int i = 0; i < 60 && KeyInput.flags != 0; i++)
			Thread.sleep(50);
		c.keyReleased(code);
		Thread.sleep(150);
	}

	/** Moves the menu cursor down to the item and selects it. */
	static void pick(GameCanvas c, int item) throws Exception
	{
		for (int i = 0; i < item; i++)
			key(c, '8');
		key(c, '5');
	}

	/** Holds a key during play. */
	static void hold(GameCanvas c, int code, int millis) throws Exception
	{
		c.keyPressed(code);
		Thread.sleep(millis);
		c.keyReleased(code);
		Thread.sleep(100);
	}

	static void waitMenu(int screen) throws Exception
	{
		for (int i = 0; i < 100 && MenuScreen.screenId != screen; i++)
			Thread.sleep(50);
		assertEquals(screen, MenuScreen.screenId);
	}

	/** The player walks: the game loop runs this mode. */
	static void walks(GameCanvas c, String mode) throws Exception
	{
		int x = EnemyManager.playerData[0];
		hold(c, '6', 600);
		if (EnemyManager.playerData[0] == x)
			hold(c, '4', 600);
		assertTrue(mode + ": the player walks", EnemyManager.playerData[0] != x);
		assertEquals(mode, 6, GameCanvas.getScreen());
	}

	/** Main menu -> play -> continue a saved game (world, map) with the hero of that world. */
	static void playSaved(GameCanvas c, int world, int map) throws Exception
	{
		MenuScreen.settings[62] = 1;
		MenuScreen.settings[10] = world;
		MenuScreen.settings[58 + world] = map;
		pick(c, 0);
		waitMenu(4);
		pick(c, 0);
		waitMenu(3);
		key(c, '5');
		for (int i = 0; i < 300 && GameCanvas.getScreen() != 6 && GameCanvas.getScreen() != 10; i++)
			Thread.sleep(50);
	}

	/** Main menu -> play -> survival -> a hero: up to the stage intro (canvas 10). */
	static void survival(GameCanvas c) throws Exception
	{
		pick(c, 0);
		waitMenu(4);
		pick(c, 2);
		waitMenu(3);
		key(c, '5');
		assertTrue(Emulator.waitScreen(10, 15000));
	}

	/** The main menu's screen: 1 with "more games", else 0. */
	static void waitMain() throws Exception
	{
		for (int i = 0; i < 100 && MenuScreen.screenId > 1; i++)
			Thread.sleep(50);
		assertTrue(MenuScreen.menuId == 1 && MenuScreen.screenId <= 1);
	}

	/** Screen 10 (the level intro) goes on to play with select. */
	static void startPlay(GameCanvas c) throws Exception
	{
		if (GameCanvas.getScreen() == 10)
			key(c, '5');
		assertTrue(Emulator.waitScreen(6, 5000));
	}

	/**
	 * Pause, quit, yes: back to the main menu. A press that falls between a tick's key latch and
	 * the game's key check is also seen by the pause menu as "back" and resumes at once: press again.
	 */
	static void quit(GameCanvas c) throws Exception
	{
		for (int i = 0; i < 5 && GameCanvas.getScreen() != 7; i++)
		{
			key(c, -22);
			Thread.sleep(200);
		}
		waitMenu(1);
		pick(c, 4);
		waitMenu(11);
		pick(c, 0);
	}

	/** The main menu: from the start, or where the other test of this class left the game. */
	static GameCanvas mainMenu() throws Exception
	{
		if (GameCanvas.getScreen() == 4 && MenuScreen.menuId == 1)
			return Emulator.game();
		return Emulator.toMainMenu();
	}

	@Test(timeout = 300000)
	public void everyModeTheLevelDataSelects() throws Exception
	{
		GameCanvas c = mainMenu();

		// continue without a saved game stays on the play screen
		MenuScreen.settings[62] = 0;
		pick(c, 0);
		waitMenu(4);
		pick(c, 0);
		assertEquals(4, MenuScreen.screenId);
		key(c, -22);
		waitMain();

		// the tutorial (help, tutorial): level 4, mode 8; fire goes on from the welcome step
		pick(c, 1);
		waitMenu(9);
		pick(c, 4);
		assertTrue(Emulator.waitScreen(6, 15000));
		assertEquals(4, EnemyManager.levelIndex);
		assertEquals(8, EnemyManager.gameMode);
		assertEquals(0, EnemyManager.phase);
		hold(c, '5', 300);
		assertTrue(EnemyManager.phase >= 1);
		walks(c, "tutorial");
		// the left soft key asks to end the tutorial; yes leads back to the help menu
		key(c, -21);
		assertEquals(12, GameCanvas.getScreen());
		assertEquals(0, MenuScreen.screenId);
		key(c, -21);
		assertTrue(Emulator.waitScreen(4, 20000));
		waitMenu(9);
		key(c, -22);
		waitMain();

		// the worlds' maps (saved games): 0-4 mode 0, 5 the chase (2 in world 0, 1 in world 1),
		// 6 mode 3, 7-10 mode 5; a saved map above 20 is the hall of doors (level 6, mode 7)
		int[][] games = { { 0, 0, 0 }, { 0, 5, 2 }, { 1, 5, 1 }, { 0, 6, 3 }, { 2, 7, 5 }, { 0, 30, 7 } };
		for (int[] g : games)
		{
			String name = "world " + g[0] + " map " + g[1];
			playSaved(c, g[0], g[1]);
			assertEquals(name, g[2], EnemyManager.gameMode);
			assertEquals(name, g[1] > 20 ? 6 : g[0], EnemyManager.levelIndex);
			// the map intro: the level (8) or the chase (10)
			if (g[2] == 0 || g[2] == 5)
				assertEquals(8, MenuScreen.screenId);
			if (g[2] == 1 || g[2] == 2)
				assertEquals(10, MenuScreen.screenId);
			startPlay(c);
			// modes 3 and 7 open with a wait that fire cuts short
			hold(c, '5', 300);
			walks(c, name);
			if (g[2] == 7)
				break;
			quit(c);
			assertTrue(Emulator.waitScreen(4, 20000));
			waitMain();
		}
		// from the hall of doors, *7139#07 opens level 5 (the boss, mode 6)
		for (char k : "*7139#07".toCharArray())
			hold(c, k, 100);
		assertEquals(5, EnemyManager.levelIndex);
		assertEquals(6, EnemyManager.gameMode);
		hold(c, '5', 300);
		walks(c, "level 5");
		quit(c);
		assertTrue(Emulator.waitScreen(4, 20000));
		waitMain();

		// survival (play, survival, a hero): a random stage of levels 7-10 in mode 0, its rule
		// (EnemyManager.mode) shown first
		survival(c);
		assertTrue(EnemyManager.hardMode);
		assertTrue(EnemyManager.levelIndex >= 7 && EnemyManager.levelIndex <= 10);
		assertEquals(0, EnemyManager.gameMode);
		assertEquals(5, MenuScreen.screenId);
		assertEquals(EnemyManager.mode, MenuScreen.vars[15]);
		startPlay(c);
		walks(c, "survival");
		// quit: no new score, so the survival table (menu 1, 13), then back to the main menu
		quit(c);
		assertTrue(Emulator.waitScreen(4, 20000));
		waitMenu(13);
		key(c, -22);
		waitMenu(8);
		key(c, -22);
		waitMain();
	}

	/** Letters and score of a score table entry in the "BBF" record (table 0 main, 1 alternate). */
	static String entry(int table, int rank) throws Exception
	{
		byte[] r = ResourceLoader.loadRecord("BBF");
		int at = 1027 + table * 50 + rank * 10;
		return "" + (char) ResourceLoader.readShort(r, at, false) + (char) ResourceLoader.readShort(r, at + 2, false)
				+ (char) ResourceLoader.readShort(r, at + 4, false) + " " + ResourceLoader.readInt(r, at + 6);
	}

	@Test(timeout = 300000)
	public void endOfGameResultsNameEntryAndHighScores() throws Exception
	{
		GameCanvas c = mainMenu();

		// a saved story game on its last life with 1234 points; walking into the monsters ends it
		MenuScreen.settings[50] = 0;
		MenuScreen.settings[52] = 1234;
		playSaved(c, 0, 0);
		startPlay(c);
		for (int i = 0; i < 120 && GameCanvas.getScreen() == 6; i++)
			hold(c, i / 4 % 2 == 0 ? '6' : '4', 400);
		// results (canvas 9): a new score of the story table, so its name entry (menu 3, 13)
		assertEquals(9, GameCanvas.getScreen());
		waitMenu(13);
		assertEquals(0, MenuScreen.newScoreRank);
		// 2: B in the first place; 6: the next place; 2 2: C; 5 confirms and shows the results
		key(c, '2');
		key(c, '6');
		key(c, '2');
		key(c, '2');
		key(c, '5');
		waitMenu(12);
		assertEquals("BCA 1234", entry(1, 0));
		// no lives left: the results lead to game over (3); quit goes to the main menu
		key(c, '5');
		waitMenu(3);
		pick(c, 1);
		assertTrue(Emulator.waitScreen(4, 20000));
		waitMain();
		// high scores, the story table (menu 1, 11)
		pick(c, 3);
		waitMenu(8);
		pick(c, 0);
		waitMenu(11);
		key(c, -22);
		waitMenu(8);
		key(c, -22);
		waitMain();

		// survival, with a cleared main table in the record: any points make a new score. Bubbles
		// trap monsters, popped ones leave fruit; the rule of EnemyManager.mode 1 allows no bubbles,
		// so such a stage is left for another
		for (int i = 70; i < 75; i++)
			MenuScreen.settings[i] = 0;
		int score = 0;
		for (int tries = 0; score == 0 && tries < 6; tries++)
		{
			survival(c);
			startPlay(c);
			for (int i = 0; i < 150 && EnemyManager.mode != 1 && GameCanvas.getScreen() == 6 && EnemyManager.playerData[14] == 0; i++)
				hold(c, i % 4 == 0 ? '6' : '5', 200);
			score = EnemyManager.playerData[14];
			// the stage ends (9: time up, or quit from the pause menu): canvas 11 loads menu 1 at
			// the main table's name entry (15), or at the table (13) without a new score
			if (GameCanvas.getScreen() == 9)
				key(c, '5');
			else if (GameCanvas.getScreen() == 6)
				quit(c);
			assertTrue(Emulator.waitScreen(4, 20000));
			if (score == 0)
			{
				waitMenu(13);
				key(c, -22);
				waitMenu(8);
				key(c, -22);
				waitMain();
			}
		}
		waitMenu(15);
		assertEquals(0, MenuScreen.newScoreRank);
		key(c, '2');
		key(c, '5');
		waitMenu(13);
		assertEquals("BAA " + MenuScreen.settings[70], entry(0, 0));
		assertTrue(MenuScreen.settings[70] >= score);
		// continue: on to the high scores (8)
		key(c, '5');
		waitMenu(8);
		key(c, -22);
		waitMain();
	}
}
