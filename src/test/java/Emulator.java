import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs MicroEmulator's headless host (480x360 device, in-memory record stores) in
 * this JVM, and gives MIDlets whose class reads resources from a test's own folder first.
 * Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
public final class Emulator
{
	/** The MIDlet the host starts when a test needs only the runtime. */
	public static class Host extends MIDlet
	{
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	/** Starts the host with the named MIDlet class and returns the running MIDlet. */
	public static MIDlet start(String midletClass) throws Exception
	{
		if (MIDletBridge.getCurrentMIDlet() == null)
			Headless.main(new String[] { "--appclassloader", "system", "--device",
					"device/device480x360.xml", midletClass, "--propertiesjad", "src/main/resources/device/ProjectMain.jad" });
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++)
			Thread.sleep(50);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game as a player does and returns its canvas once it is shown. */
	public static GameCanvas game() throws Exception
	{
		start("ProjectMain");
		while (!(javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas))
			Thread.sleep(50);
		return (GameCanvas) javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Presses and releases a key, then lets the game run a few frames. */
	public static void press(GameCanvas canvas, int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** Waits until the canvas shows the screen; false after the timeout. */
	public static boolean waitScreen(int screen, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (GameCanvas.getScreen() != screen && System.currentTimeMillis() < end)
			Thread.sleep(50);
		return GameCanvas.getScreen() == screen;
	}

	/** From the start, past the startup prompt (select) and the logos to the main menu. */
	public static GameCanvas toMainMenu() throws Exception
	{
		GameCanvas canvas = game();
		waitScreen(1, 20000);
		while (GameCanvas.getScreen() == 1)
			press(canvas, '5');
		waitScreen(4, 30000);
		return canvas;
	}

	/** Paints the canvas into a PNG file, to look at what a player sees. */
	public static void shot(GameCanvas canvas, String file) throws Exception
	{
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(480, 360);
		canvas.paint(img.getGraphics());
		int[] rgb = new int[480 * 360];
		img.getRGB(rgb, 0, 480, 0, 0, 480, 360);
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(480, 360,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, 480, 360, rgb, 0, 480);
		javax.imageio.ImageIO.write(out, "png", new File(file));
	}

	/** A MIDlet whose getClass().getResourceAsStream looks in dir before the class path. */
	public static MIDlet reading(final File dir) throws Exception
	{
		MIDlet host = start(Host.class.getName());
		ClassLoader loader = new ClassLoader(Emulator.class.getClassLoader())
		{
			public URL getResource(String name)
			{
				File f = new File(dir, name);
				try
				{
					return f.exists() ? f.toURI().toURL() : super.getResource(name);
				}
				catch (Exception e)
				{
					return null;
				}
			}

			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if (!name.equals(Host.class.getName()))
					return super.loadClass(name, resolve);
				byte[] b = read(getParent().getResourceAsStream(name.replace('.', '/') + ".class"));
				return defineClass(name, b, 0, b.length);
			}
		};
		MIDlet m = (MIDlet) loader.loadClass(Host.class.getName()).newInstance();
		MIDletBridge.setCurrentMIDlet(host);
		return m;
	}

	/** Writes the files and a /flen.txt listing them, and points ResourceLoader at dir. */
	public static void files(File dir, String[] names, byte[][] data) throws Exception
	{
		StringBuffer flen = new StringBuffer();
		for (int i = 0; i < names.length; i++)
		{
			write(dir, names[i], data[i]);
			flen.append(names[i]).append(' ').append(data[i].length).append("\r\n");
		}
		write(dir, "flen.txt", flen.toString().getBytes("ISO-8859-1"));
		ResourceLoader.init(reading(dir));
	}

	/** Writes a file under dir, making its folders. */
	public static void write(File dir, String name, byte[] data) throws Exception
	{
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	static byte[] read(InputStream in)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
