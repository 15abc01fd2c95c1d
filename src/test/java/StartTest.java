import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest
{
	@Test(timeout = 60000)
	public void startupMenuAndLogosLeadToTheMainMenu() throws Exception
	{
		Display display = Display.getDisplay(Emulator.start("ProjectMain"));
		while (display.getCurrent() == null)
			Thread.sleep(50);
		GameCanvas canvas = (GameCanvas) display.getCurrent();
		boolean sawStartupMenu = false, sawLogos = false;
		while (GameCanvas.getScreen() != 4)
		{
			sawStartupMenu |= GameCanvas.getScreen() == 1;
			sawLogos |= GameCanvas.getScreen() == 2;
			if (GameCanvas.getScreen() == 1)
			{
				// the startup prompt (language, sound) takes the select key
				canvas.keyPressed('5');
				canvas.keyReleased('5');
			}
			Thread.sleep(300);
		}
		assertTrue(sawStartupMenu && sawLogos);
		assertEquals(1, MenuScreen.menuId);
	}
}
