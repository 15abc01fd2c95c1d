import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// text: the strings of /hdr, drawn in bitmap fonts; also the code page of one-byte strings
//
// /hdr (big-endian): u8 language count N, N x u8 language id; then per language a u16 string
// count and, per string id from 0, a u16 character count and the characters as u16. Strings may
// hold \0..\Z, which PackedString.substitute fills.
//
// <font>.rff, beside a font sprite <font>.png (big-endian): u16 glyph count, then per glyph the
// u16 character code, u16 x, u16 y, u8 width, u8 height of its region in the font image. A glyph
// advances by its width plus the spacing; characters the font lacks take no room. The line
// height is the tallest glyph.
//
// One-byte strings are ISO 8859-1, whose codes are the Unicode ones.
final class TextRenderer
{
	private static byte[]		texts;
	// per language, the offset of each string's character count in texts
	private static int[][]		strings;
	private static int			language;
	private static Graphics		graphics;
	private static int			spacing;
	// the font drawn with, made by build()
	private static TextRenderer	font;
	// the parts build() makes a font from
	private static TextRenderer	nextData;
	private static Image		nextImage;

	private char[]	codes;
	// x, y, width, height per glyph
	private short[]	regions;
	private int		height;
	private Image	image;

	// nothing to set up: /hdr comes in through loadTexts
	static void init(MIDlet midlet)
	{
	}

	static void loadTexts(byte[] hdr)
	{
		texts = hdr;
		strings = new int[hdr[0] & 0xFF][];
		int p = 1 + strings.length;
		for (int l = 0; l < strings.length; l++)
		{
			strings[l] = new int[ResourceLoader.readShort(hdr, p, false)];
			p += 2;
			for (int s = 0; s < strings[l].length; s++)
			{
				strings[l][s] = p;
				p += 2 + (ResourceLoader.readShort(hdr, p, false) << 1);
			}
		}
	}

	// index of the language with this id; -1 - 0 (the first language) if there is none
	static int findLanguage(int id)
	{
		for (int l = 0; l < strings.length; l++)
			if ((texts[1 + l] & 0xFF) == id)
				return l;
		return -1;
	}

	static void setLanguage(int index)
	{
		language = index;
	}

	// all of a language's strings are in memory at once: there is no group to load
	static void setStyle(int group)
	{
	}

	static void setGraphics(Graphics g)
	{
		graphics = g;
	}

	static void setSpacing(int pixels)
	{
		spacing = pixels;
	}

	static PackedString makeLabel(int id, PackedString reuse)
	{
		return makeLabelAt(language, id, reuse);
	}

	// string id of a language, shared with /hdr's bytes (two bytes per character)
	static PackedString makeLabelAt(int lang, int id, PackedString reuse)
	{
		if (reuse == null)
			reuse = new PackedString();
		int p = strings[lang][id];
		reuse.bytes = texts;
		reuse.offset = p + 2;
		reuse.length = ResourceLoader.readShort(texts, p, false);
		return reuse;
	}

	private static int advance(char c)
	{
		int g = font.find(c);
		return g < 0 ? 0 : font.regions[g * 4 + 2] + spacing;
	}

	static int textWidth(PackedString text)
	{
		return substringWidth(text, 0, text.getLength());
	}

	static int substringWidth(PackedString text, int start, int len)
	{
		int w = 0;
		for (int i = start; i < start + len; i++)
			w += advance(text.charAt(i));
		return w;
	}

	static int lineHeight()
	{
		return font.height;
	}

	// [0] = line count, then each line's start and end; a line ends before breakChar, or at its
	// last space (else its last whole character) within width
	static short[] wrapLines(PackedString text, int start, int len, short[] breaks, int width, short breakChar)
	{
		int lines = 0;
		for (int p = start, end = start + len; p < end; lines++)
		{
			int i = p, w = 0, space = -1;
			for (; i < end; i++)
			{
				char c = text.charAt(i);
				if (c == breakChar)
					break;
				if (c == ' ')
					space = i;
				if ((w += advance(c)) > width && i > p)
					break;
			}
			int next = i + 1;
			if (i < end && text.charAt(i) != breakChar)
			{
				if (space > p)
					next = (i = space) + 1;
				else
					next = i;
			}
			if (breaks.length < lines * 2 + 3)
			{
				short[] b = new short[breaks.length * 2 + 3];
				System.arraycopy(breaks, 0, b, 0, breaks.length);
				breaks = b;
			}
			breaks[lines * 2 + 1] = (short) p;
			breaks[lines * 2 + 2] = (short) i;
			p = next;
		}
		breaks[0] = (short) lines;
		return breaks;
	}

	static void drawLabel(PackedString text, int start, int len, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			x -= substringWidth(text, start, len) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= substringWidth(text, start, len);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= font.height >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= font.height;
		for (int i = start; i < start + len; i++)
		{
			int g = font.find(text.charAt(i)) * 4;
			if (g >= 0)
			{
				// transform 0 draws the region unchanged
				graphics.drawRegion(font.image, font.regions[g], font.regions[g + 1], font.regions[g + 2], font.regions[g + 3], javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
				x += font.regions[g + 2] + spacing;
			}
		}
	}

	// lines first (1-based) to first + count - 1 of wrapLines' breaks, one line height apart
	static void drawLines(PackedString text, short[] breaks, int first, int count, int x, int y, int anchor)
	{
		for (int l = first; l < first + count; l++, y += font.height)
			drawLabel(text, breaks[l * 2 - 1], breaks[l * 2] - breaks[l * 2 - 1], x, y, anchor);
	}

	private int find(char c)
	{
		for (int g = 0; g < codes.length; g++)
			if (codes[g] == c)
				return g;
		return -1;
	}

	// a font sprite's glyph table from its .rff
	static Object create(Image image, byte[] rff)
	{
		TextRenderer f = new TextRenderer();
		f.codes = new char[ResourceLoader.readShort(rff, 0, false)];
		f.regions = new short[f.codes.length * 4];
		for (int g = 0, p = 2; g < f.codes.length; g++, p += 8)
		{
			f.codes[g] = (char) ResourceLoader.readShort(rff, p, false);
			f.regions[g * 4] = ResourceLoader.readShort(rff, p + 2, false);
			f.regions[g * 4 + 1] = ResourceLoader.readShort(rff, p + 4, false);
			f.regions[g * 4 + 2] = (short) (rff[p + 6] & 0xFF);
			f.regions[g * 4 + 3] = (short) (rff[p + 7] & 0xFF);
			f.height = MathUtil.max(f.height, f.regions[g * 4 + 3]);
		}
		f.image = image;
		return f;
	}

	static void setData(Object data)
	{
		nextData = (TextRenderer) data;
	}

	static void setImage(Image image)
	{
		nextImage = image;
	}

	// a font has one image, so index 0 is the only one
	static void setIndex(int index)
	{
	}

	// the font of the given data in the given image (one palette of the font sprite); it is
	// drawn with from now on
	static Object build()
	{
		font = new TextRenderer();
		font.codes = nextData.codes;
		font.regions = nextData.regions;
		font.height = nextData.height;
		font.image = nextImage;
		return font;
	}

	static short toUnicode(short c)
	{
		return c;
	}

	static short fromUnicode(short c)
	{
		return c < 256 ? c : (short) '?';
	}
}
