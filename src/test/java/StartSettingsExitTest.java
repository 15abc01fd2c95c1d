import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Jobs 1, 2 and 14 (start-up with its sound answer, settings kept in "BBF", exit, the next start)
 * and job 13 (interruptions), from the start as a player meets them. The methods run in name
 * order: the second plays from the main menu the first leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartSettingsExitTest
{
	@Test(timeout = 120000)
	public void a_settingsAreSavedOnExitAndReadBackAtTheNextStart() throws Exception
	{
		// first start: no record, so the startup menu opens on the language screen
		GameCanvas canvas = Emulator.game();
		assertTrue(Emulator.waitScreen(1, 20000));
		assertEquals(2, MenuScreen.menuId);
		assertEquals(0, MenuScreen.screenId);
		canvas = Emulator.toMainMenu();
		// "Yes" to sound: the theme is on in the main menu
		assertTrue(KeyInput.isEnabled());

		// settings (menu 1 screen 2): select on a toggle does nothing, left/right toggles
		press(canvas, '8', '8', '5');
		assertEquals(2, MenuScreen.screenId);
		press(canvas, '5');
		assertTrue(MenuScreen.soundOn);
		press(canvas, '6');
		assertFalse(MenuScreen.soundOn);
		assertFalse(KeyInput.isEnabled());
		press(canvas, '8', '6');
		assertFalse(MenuScreen.vibrationOn);
		press(canvas, '8', '6');
		// leaving the settings applies the language and saves: language 1, sound and vibration off
		press(canvas, -22);
		assertTrue(MenuScreen.screenId <= 1);
		assertEquals(1, MenuScreen.language);
		byte[] saved = ResourceLoader.loadRecord("BBF");
		assertEquals(1144, saved.length);
		assertArrayEquals(new byte[] { 1, 0, 0 }, java.util.Arrays.copyOf(saved, 3));

		// "exit" (up from "Play" wraps to it), "yes": saves again and quits; the MIDlet is gone, the
		// loop ticks no more
		RecordStore.deleteRecordStore("BBF");
		press(canvas, '2', '5');
		assertEquals(5, MenuScreen.screenId);
		press(canvas, '5');
		Thread.sleep(500);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ProjectMain);
		assertNotNull(ResourceLoader.loadRecord("BBF"));
		GameCanvas.musicPending = true;
		GameCanvas.musicDelay = 100;
		Thread.sleep(500);
		assertEquals(100, GameCanvas.musicDelay);

		// the next start reads the record: menu 2 opens its screen 1 (sound), the language and
		// vibration are kept; "No" keeps the theme off in the main menu
		java.lang.reflect.Field common = Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((Common) common.get(null)).initMIDlet(true);
		canvas = Emulator.game();
		assertTrue(Emulator.waitScreen(1, 20000));
		assertEquals(2, MenuScreen.menuId);
		assertEquals(1, MenuScreen.screenId);
		assertFalse(MenuScreen.vibrationOn);
		assertEquals(1, MenuScreen.language);
		press(canvas, '8', '5');
		assertTrue(Emulator.waitScreen(4, 30000));
		assertFalse(KeyInput.isEnabled());
	}

	@Test(timeout = 120000)
	public void b_interruptionsPauseThePlayAndResumeIntoTheInGameMenu() throws Exception
	{
		GameCanvas canvas = Emulator.game();
		if (GameCanvas.getScreen() != 4)
			canvas = Emulator.toMainMenu();
		ProjectMain midlet = (ProjectMain) MIDletBridge.getCurrentMIDlet();
		// play the tutorial (help, fifth item)
		press(canvas, '8', '5', '8', '8', '8', '8', '5');
		assertTrue(Emulator.waitScreen(6, 20000));
		Thread.sleep(1000);
		assertEquals(6, GameCanvas.getScreen());
		assertTrue(shown(canvas) != 0);

		// pauseApp: the game stops (the canvas paints black) until startApp, which opens the
		// in-game menu (menu 3)
		midlet.pauseApp();
		Thread.sleep(500);
		assertEquals(6, GameCanvas.getScreen());
		assertEquals(0, shown(canvas));
		midlet.startApp();
		assertTrue(Emulator.waitScreen(7, 2000));
		assertEquals(3, MenuScreen.menuId);

		// resume (once the menu is painted: it takes keys from then on), then hidden and shown
		// again: the in-game menu once more
		Thread.sleep(300);
		press(canvas, '5');
		assertEquals(6, GameCanvas.getScreen());
		canvas.hideNotify();
		Thread.sleep(300);
		assertEquals(0, shown(canvas));
		canvas.showNotify();
		assertTrue(Emulator.waitScreen(7, 2000));
	}

	static void press(GameCanvas canvas, int... keys) throws Exception
	{
		for (int k : keys)
			Emulator.press(canvas, k);
	}

	/** The colour the canvas paints in the middle of the play area. */
	static int shown(GameCanvas canvas)
	{
		Image img = Image.createImage(480, 360);
		canvas.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, 240, 300, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
