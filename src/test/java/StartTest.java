/*
 * Starts the game and polls its screen every 300 ms until the main menu (screen 4). On the way it
 * presses select at the startup prompt (screen 1) and requires that both the prompt and the logos
 * (screen 2) were seen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test(timeout = 60000)
	public void startupMenuAndLogosLeadToTheMainMenu() throws Exception
	{
		GameCanvas canvas = Emulator.game();
		boolean sawStartupMenu = false, sawLogos = false;
		while (GameCanvas.getScreen() != 4)
		{
			sawStartupMenu |= GameCanvas.getScreen() == 1;
			sawLogos |= GameCanvas.getScreen() == 2;
			if (GameCanvas.getScreen() == 1)
			{
				// the startup prompt (language, sound) takes the select key
				Emulator.press(canvas, '5');
			}
			Thread.sleep(300);
		}
		assertTrue(sawStartupMenu && sawLogos);
		assertEquals(1, MenuScreen.menuId);
	}
}
