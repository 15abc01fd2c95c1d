/*
 * Stand-in for the vendor's "more games" component, which no package registry serves. It has only
 * the members GameCanvas calls. /moregames holds one item name a line (UTF-8); the stand-in lists
 * them and closes on any key.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class MoreGamesScreen
{
	private int width;
	private int height;
	private Vector items = new Vector();
	private boolean active;
	private boolean keyed;

	public MoreGamesScreen(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	// The vendor component draws with these font handles; the stand-in uses the system font.
	public void setItems(Object[] fonts)
	{
	}

	public void load(byte[] data)
	{
		String text;
		try
		{
			text = new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			return;
		}
		int start = 0;
		for (int i = 0; i <= text.length(); i++)
		{
			if (i == text.length() || text.charAt(i) == '\n')
			{
				String line = text.substring(start, i).trim();
				if (line.length() > 0)
					items.addElement(line);
				start = i + 1;
			}
		}
	}

	public boolean isReady()
	{
		return items.size() > 0;
	}

	public void open()
	{
		active = true;
		keyed = false;
	}

	public boolean isActive()
	{
		return active;
	}

	public void onKey(int keyCode)
	{
		keyed = true;
	}

	// Called every tick while active: closes once a key has come.
	public void dismiss()
	{
		if (keyed)
			active = false;
	}

	public void draw(Graphics g)
	{
		int h = g.getFont().getHeight() * 3 / 2;
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		for (int i = 0; i < items.size(); i++)
			g.drawString((String) items.elementAt(i), width / 2, h + i * h, Graphics.TOP | Graphics.HCENTER);
	}
}
