import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3, 4, 11 and 12 as a player walks them in ProjectMain: help pages and story pictures, the
 * hero choice with its stats, "more games" and back, touch in the menus and in play. Each test
 * starts and ends on the main menu (menu 1 screen 1: "more games" is ready).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
	static final int SELECT = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', BACK = -22;
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		canvas = Emulator.toMainMenu();
	}

	static void keys(int... codes) throws Exception
	{
		for (int code : codes)
			Emulator.press(canvas, code);
	}

	/** Moves down to the row of a menu column and selects it. */
	static void pick(int row) throws Exception
	{
		for (int i = 0; i < row; i++)
			keys(DOWN);
		keys(SELECT);
	}

	static void tap(int x, int y) throws Exception
	{
		canvas.pointerPressed(x, y);
		Thread.sleep(150);
		canvas.pointerReleased(x, y);
		Thread.sleep(400);
	}

	@Test(timeout = 120000)
	public void job03HelpPagesAndStoryPictures() throws Exception
	{
		assertEquals(1, MenuScreen.screenId);
		pick(1);
		assertEquals(9, MenuScreen.screenId);
		// "how to play" (topic 0): title 78, two pages turned by keys 4/6 (onAction 1 wraps them)
		pick(0);
		assertEquals(10, MenuScreen.screenId);
		assertEquals(78, MenuScreen.vars[0]);
		keys(RIGHT);
		assertEquals(1, MenuScreen.vars[3]);
		keys(RIGHT);
		assertEquals(0, MenuScreen.vars[3]);
		keys(LEFT);
		assertEquals(1, MenuScreen.vars[3]);
		keys(BACK);
		assertEquals(9, MenuScreen.screenId);
		// the controls: four pages, onAction 126 wraps them
		pick(3);
		assertEquals(12, MenuScreen.screenId);
		keys(LEFT);
		assertEquals(3, MenuScreen.vars[3]);
		keys(RIGHT);
		assertEquals(0, MenuScreen.vars[3]);
		keys(BACK, BACK);
		assertEquals(1, MenuScreen.screenId);
		// "about": title 101 shows the MIDlet-Version; a single page, so key 6 turns nothing
		pick(4);
		assertEquals(10, MenuScreen.screenId);
		assertEquals(101, MenuScreen.vars[2]);
		Emulator.shot(canvas, "target/about.png");
		keys(RIGHT);
		assertEquals(0, MenuScreen.vars[3]);
		keys(BACK);
		assertEquals(1, MenuScreen.screenId);
		// a new game tells its story: pictures 0-2 (onAction 3), then the hero choice
		pick(0);
		pick(1);
		assertEquals(6, MenuScreen.screenId);
		keys(SELECT, SELECT);
		assertEquals(2, MenuScreen.vars[124]);
		keys(SELECT);
		assertEquals(16, MenuScreen.screenId);
		keys(BACK, BACK, BACK);
		assertEquals(1, MenuScreen.screenId);
		// the ending, as menu 3 opens it after the last level: pictures 3, 4, 0 (onAction 57), then
		// the main menu
		GameCanvas.setScreen(3);
		GameCanvas.selectedIndex = 7;
		assertTrue(Emulator.waitScreen(4, 10000));
		assertEquals(7, MenuScreen.screenId);
		keys(SELECT, SELECT);
		assertEquals(2, MenuScreen.vars[125]);
		keys(SELECT);
		assertEquals(1, MenuScreen.screenId);
	}

	@Test(timeout = 120000)
	public void job04CharacterChoiceAndStats() throws Exception
	{
		pick(0);
		pick(1);
		keys(SELECT, SELECT, SELECT);
		assertEquals(16, MenuScreen.screenId);
		// the focused card is the hero (onAction 53-56); the last one wraps to the first
		assertEquals(0, MenuScreen.settings[10]);
		keys(RIGHT);
		assertEquals(1, MenuScreen.vars[123]);
		assertEquals(1, MenuScreen.settings[10]);
		keys(RIGHT, RIGHT, RIGHT);
		assertEquals(0, MenuScreen.settings[10]);
		keys(RIGHT, RIGHT, SELECT);
		// his stats (onAction 0): stat bar frames hero * 4 + level from EnemyManager.characterStats
		assertEquals(3, MenuScreen.screenId);
		assertEquals(2, EnemyManager.worldIndex);
		assertArrayEquals(new int[] { 10, 10, 11, 9 }, java.util.Arrays.copyOfRange(MenuScreen.vars, 99, 103));
		keys(RIGHT);
		assertEquals(3, EnemyManager.worldIndex);
		assertEquals(3, MenuScreen.settings[10]);
		assertArrayEquals(new int[] { 14, 13, 14, 15 }, java.util.Arrays.copyOfRange(MenuScreen.vars, 99, 103));
		keys(BACK);
		assertEquals(16, MenuScreen.screenId);
		keys(BACK, BACK, BACK);
		assertEquals(1, MenuScreen.screenId);
	}

	@Test(timeout = 60000)
	public void job11MoreGamesAndBack() throws Exception
	{
		pick(5);
		assertEquals(8, GameCanvas.getScreen());
		assertTrue(GameCanvas.moreGames.isActive());
		keys(SELECT);
		assertTrue(Emulator.waitScreen(4, 5000));
		assertEquals(1, MenuScreen.screenId);
	}

	@Test(timeout = 120000)
	public void job12TouchInMenusAndPlay() throws Exception
	{
		// a tap selects a row ("help"); a tap on the right soft key goes back
		tap(240, 100);
		assertEquals(9, MenuScreen.screenId);
		tap(440, 310);
		assertEquals(1, MenuScreen.screenId);
		// pressed, a drag only moves the cursor; the release selects where it ends ("settings")
		canvas.pointerPressed(240, 100);
		Thread.sleep(150);
		canvas.pointerDragged(240, 130);
		Thread.sleep(300);
		assertEquals(1, MenuScreen.screenId);
		canvas.pointerReleased(240, 130);
		Thread.sleep(400);
		assertEquals(2, MenuScreen.screenId);
		tap(440, 310);
		assertEquals(1, MenuScreen.screenId);
		// in play: taps on the keypad grid (120 px cells) type the cheat's 7 1 3 9 between keys
		pick(0);
		pick(1);
		keys(SELECT, SELECT, SELECT, SELECT, SELECT);
		assertTrue(Emulator.waitScreen(6, 10000));
		boolean fps = GameCanvas.showFps;
		keys('*');
		tap(100, 250);
		tap(100, 50);
		tap(300, 50);
		tap(300, 250);
		keys('#', '0', '0');
		assertEquals(!fps, GameCanvas.showFps);
		// the touch zone at the bottom right of the middle is the right soft key: pause
		tap(280, 300);
		assertEquals(7, GameCanvas.getScreen());
	}
}
