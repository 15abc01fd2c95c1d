/*
 * MIDlet entry point: builds the one game canvas, then on start shows it and starts its loop
 * thread; on destroy it stops the loop and releases music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ProjectMain extends MIDlet
{
	private static GameCanvas  game;
	private static Display display;

	public ProjectMain()
	{
		System.gc();
		game = new GameCanvas(this);
	}

	public void startApp()
	{
		display = Display.getDisplay(this);
		if (game != null)
		{
			// (already current after a pause: MicroEmulator would hide it once more, pausing again)
			if (display.getCurrent() != game)
				display.setCurrent(game);
			game.startGame();
			game.onInterruptEnd(1);
		}
	}

	public void pauseApp()
	{
		if (game != null)
			game.onInterruptStart(1);
	}

	public final void quit()
	{
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	protected void destroyApp(boolean unconditional)
	{
		if (game != null)
		{
			game.stopGame();
		}
		KeyInput.closeAll();
		// Once cleared, later startApp calls skip the canvas.
		game = null;
	}
}
