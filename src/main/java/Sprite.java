/*
 * Loads a sprite sheet described by a chunked .spr table plus one or more PNG pages, and draws its
 * frames piece by piece with MIDP drawRegion. The static loaders pass through parseSprite, which
 * picks font, .spr or plain-image handling by path suffix, fills the chunk offset tables and then
 * calls loadFrames to load the PNG pages, optionally recolouring each page per palette by
 * rewriting its PLTE chunk. Each frame is a run of pieces whose source positions, packed sizes and
 * signed offsets sit in parallel tables indexed through entryOffsets. getFrameWidth and
 * getFrameHeight scan the same tables for bounds, and paintFrame uses those bounds for alignment.
 * File names are built in one shared static StringBuffer, so two loads running at once would
 * overwrite each other's names.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
	/**
	 * Indexed [palette][variant]; a piece picks its variant from the low bits of its packed width
	 * and height.
	 */
	private Image	 images[ ][ ]		= null;
	/**
	 * Raw .spr bytes, or the .rff bytes for a font sprite; null for a plain image, which sends
	 * drawing and sizing to the whole of images[0][0].
	 */
	private byte	 data[ ]			= null;
	/**
	 * Per frame, the index of its first piece in the source, size and offset tables; an aliased
	 * frame shares another frame's value.
	 */
	private short	 entryOffsets[ ]	= null;
	/**
	 * Start of each chunk's data in chunkKeys order, or -1 when the chunk is absent; presence is
	 * tested with > 0.
	 */
	private int		 chunkOffsets[ ]	= null;
	/**
	 * Bytes per entry for each chunk: 2 for a byte-form 'b' chunk, 4 for its short-form 's'
	 * counterpart.
	 */
	private byte	 chunkSizes[ ]		= null;
	/**
	 * Per-frame widths, computed once at load only when the fH chunk exists.
	 */
	private short	 cachedExtents[ ]	= null;
	private int		 variantCount		= 0;
	private int		 frameCount			= 0;
	private int		 paletteCount		= 0;

	/**
	 * Non-null only for font sprites; it also makes the frame methods treat the sprite as one
	 * whole image.
	 */
	private Object	 fontData			= null;

	private Sprite( )
	{
	}

	/**
	 * Drops every array and image reference so they can be collected; the three counts keep their
	 * values.
	 */
	public final void clear( )
	{
		if (images != null)
		{
			for (int i = 0; i < paletteCount; ++i)
			{
				for (int j = 0; j < variantCount; ++j)
					if (images[ i ][ j ] != null)
						images[ i ][ j ] = null;

				images[ i ] = null;
			}
		}

		images			= null;
		data			= null;
		entryOffsets	= null;
		chunkOffsets	= null;
		chunkSizes		= null;
		cachedExtents	= null;
		fontData		= null;
	}


	/**
	 * Position in this table fixes the chunkOffsets and chunkSizes index used elsewhere: 0 header,
	 * 1 per-frame piece count and flags, 2 aliases, 3 origins, 4 sources, 5 sizes, 6 offsets, 7
	 * turns on cached widths. A missing id ending in 'b' is retried with 's'.
	 */
	private static final char chunkKeys[ ][ ] =
	{
		{'H', 'D'}, {'F', 'R'}, {'F', 'M'}, {'F', 'b'}, {'S', 'b'}, {'D', 'b'}, {'O', 'b'}, {'f', 'H'}, {'f', 'A'}, {'f', 'U'}
	};

	/**
	 * Loads a single palette and uses the PNG pages unchanged; returns null when parsing or image
	 * loading fails.
	 */
	public static Sprite loadSprite(String path)
	{
		Sprite s = new Sprite();
		
		if (!parseSprite(path, s, null, 0, 0, new boolean[] { true }, false))
			s = null;
		
		return s;
	}
	
	/**
	 * Extracts all paletteCount palettes from palette; when palette is null the sprite still gets
	 * exactly one palette slot.
	 */
	public static Sprite loadSpriteFromBytes(String path, byte palette[], int paletteStart, int paletteSize, int paletteCount, boolean usePaletteData)
	{
		Sprite s = new Sprite();
		
		boolean extract[] = new boolean[paletteCount];
		for (int i = 0; i < paletteCount; ++i)
			extract[i] = true;
		
		if (!parseSprite(path, s , palette, paletteStart, paletteSize, extract, usePaletteData))
			s = null;
		
		return s;
	}
	
	/**
	 * Scratch buffer shared by all loaders; each user resets its length before writing.
	 */
	private static StringBuffer s_buffer = new StringBuffer(32);

	public static Sprite loadPalettedSprite(String path, boolean[] load)
	{
		s_buffer.setLength(0);
		s_buffer.append(path);
		
		// Strips a four-character .spr or .png suffix, so hero.spr reads its palettes from
		// heropal.bin.
		String name = path.endsWith(".spr") || path.endsWith(".png") ? path.substring(0, path.length() - 4).toString() : path;

		byte[] data = ResourceLoader.loadBytes(name + "pal.bin");
		
		Sprite sprite = new Sprite();

		// Without a palette file, only a single-flag request falls back to a plain .spr load, and
		// asking for several palettes yields null. With the file, colours start at byte 8 and the
		// colour count is the short at byte 4 divided by 3, so 48 gives 16 colours.
		if (data == null)
		{
			if (load.length == 1)
				sprite = loadSpriteFromBytes(name + ".spr", null, 0, 0, 0, false);
			else
				sprite = null;
		}
		else if (!parseSprite(path, sprite, data, 8, ResourceLoader.readShort(data, 4, true) / 3, load, true))
			sprite = null;

		return sprite;
	}

	/**
	 * Returns the horizontal span from the leftmost piece edge to the rightmost, or -1 for an
	 * out-of-range frame or a sprite with no variants.
	 */
	public final int getFrameWidth(int frame)
	{
		if (frame < 0 || frame >= frameCount || variantCount <= 0)
			return -1;

		// Font and plain-image sprites have one whole image, so its width stands for every frame.
		if (data == null || fontData != null)
			return images[ 0 ][ 0 ].getWidth();

		// During the load-time fill this is still null, so the tables below are scanned.
		if (cachedExtents != null)
			return cachedExtents[ frame ];

		// The low five bits of the frame's flag byte count its pieces, so a frame has at most 31.
		final int numPieces = data[ chunkOffsets[ 1 ] + frame ] & 0x1F;

		// Each table holds one entry per piece, so a frame's entries begin at its entryOffsets
		// value times the entry size.
		int sizeAd		= chunkOffsets[ 5 ] + entryOffsets[ frame ] * chunkSizes[ 5 ];
		int offsetAd		= chunkOffsets[ 6 ] + entryOffsets[ frame ] * chunkSizes[ 6 ];

		int maxRight	= 0;
		int minLeft		= 0;
		int left		= 0;

		for (int i = 0; i < numPieces; ++i)
		{
			int width;

			// A size entry stores the width shifted left by one with a variant bit below, so a
			// packed 0x15 is width 10; the four-byte form reads it as two bytes, low first.
			if (chunkSizes[ 5 ] == 4)
			{
				width = (( ( (int) data[ sizeAd + 0 ] & 0x000000FF) | ( ( (int) data[ sizeAd + 1 ] & 0x000000FF) << 8)) >> 1 & 0xFFFFFFFF);
				// Offsets are signed because the high byte is not masked, so bytes 0xFD 0xFF read
				// as -3; without an offset chunk every piece sits at 0.
				if (chunkOffsets[ 6 ] > 0)
					left = ( ( (int) data[ offsetAd + 0 ] & 0x000000FF) | ( ( (int) data[ offsetAd + 1 ]) << 8 & 0xFFFFFFFF));
			}
			else
			{
				width = ( ( (int) data[ sizeAd ] & 0xFF) >> 1 & 0xFFFFFFFF) ;
				if (chunkOffsets[ 6 ] > 0)
					left = data[ offsetAd ];
			}

			// The first piece seeds both bounds, so frames lying wholly left or right of 0 are
			// still measured from their real edges.
			if ( (i == 0) || (left < minLeft) )
				minLeft = left;

			if ( (i == 0) || (left + width > maxRight) )
				maxRight = left + width;

			sizeAd += chunkSizes[ 5 ];
			offsetAd += chunkSizes[ 6 ];
		}

		// Example: a piece at -3 of width 10 and one at 5 of width 8 give 13 - (-3) = 16; a frame
		// with no pieces gives 0.
		return maxRight - minLeft;
	}

	/**
	 * Same scan as getFrameWidth on the second half of each size and offset entry, giving the span
	 * from the topmost to the bottommost piece edge; heights are never cached.
	 */
	public final int getFrameHeight(int frame)
	{
		if (frame < 0 || frame >= frameCount || variantCount <= 0)
			return -1;

		if (data == null || fontData != null)
			return images[ 0 ][ 0 ].getHeight();

		final int numPieces = data[ chunkOffsets[ 1 ] + frame ] & 0x1F;
		int sizeAd		= chunkOffsets[ 5 ] + entryOffsets[ frame ] * chunkSizes[ 5 ];
		int offsetAd		= chunkOffsets[ 6 ] + entryOffsets[ frame ] * chunkSizes[ 6 ];

		int maxBottom	= 0;
		int minTop		= 0;
		int top			= 0;

		for (int i = 0; i < numPieces; ++i)
		{
			int height;
			if (chunkSizes[ 4 ] == 4)
			{
				height = (( ( (int) data[ sizeAd + 2 ] & 0x000000FF) | ( ( (int) data[ sizeAd + 3 ] & 0x000000FF) << 8)) >> 1 & 0xFFFFFFFF);
				if (chunkOffsets[ 6 ] > 0)
					top = ( (int) data[ offsetAd + 2 ] & 0x000000FF) | ( ( (int) data[ offsetAd + 3 ]) << 8 & 0xFFFFFFFF);
			}
			else
			{
				height = ( ( (int) data[ sizeAd + 1 ] & 0xFF) >> 1 & 0xFFFFFFFF);
				if (chunkOffsets[ 6 ] > 0)
					top = data[ offsetAd + 1 ];
			}

			if ( (i == 0) || (top < minTop) )
				minTop = top;

			if ( (i == 0) || (top + height > maxBottom) )
				maxBottom = top + height;

			sizeAd += chunkSizes[ 5 ];
			offsetAd += chunkSizes[ 6 ];
		}

		return maxBottom - minTop;
	}

	public final void paintFrame(Graphics graphics, int x, int y, int frame, int palette, int alignment, int transform)
	{
		// Font and plain-image sprites draw the palette's whole image with its top-left at x, y,
		// ignoring frame and alignment.
		if (data == null || fontData != null)
		{
			if (images != null && images[ 0 ] != null)
				graphics.drawImage(images[ palette ][ 0 ], x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (frame < 0 || frame >= frameCount || palette < 0 || palette >= paletteCount)
			return;

		// HCENTER and RIGHT move x left by half or all of the frame width, so a width of 17 moves
		// it by 8 when centred; VCENTER and BOTTOM do the same for y.
		if ( (alignment & Graphics.HCENTER) != 0)
			x -= getFrameWidth(frame) >> 1;
		else if ( (alignment & Graphics.RIGHT) != 0)
			x -= getFrameWidth(frame);

		if ( (alignment & Graphics.VCENTER) != 0)
			y -= getFrameHeight(frame) >> 1;
		else if ( (alignment & Graphics.BOTTOM) != 0)
			y -= getFrameHeight(frame);

		final int numPieces = data[ chunkOffsets[ 1 ] + frame ] & 0x1F;
		int sourceAd		= chunkOffsets[ 4 ] + entryOffsets[ frame ] * chunkSizes[ 4 ];
		// Origins are stored once per frame, so this index uses frame rather than entryOffsets.
		int originAd		= chunkOffsets[ 3 ] + frame * chunkSizes[ 3 ];
		int sizeAd	= chunkOffsets[ 5 ] + entryOffsets[ frame ] * chunkSizes[ 5 ];
		int offsetAd	= chunkOffsets[ 6 ] + entryOffsets[ frame ] * chunkSizes[ 6 ];

		int dx		= 0;
		int dy		= 0;

		// Bit 7 of the frame's flag byte mirrors the whole frame horizontally.
		boolean mirrored		 = ( ( (int) data[ chunkOffsets[ 1 ] + frame ] >> 7 & 1) == 1);
		// 2 is the mirror transform of drawRegion, 0 draws the region unchanged
		int mirrorFlag		= mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;

		int originX			= 0;
		int originY			= 0;

		// Origin values are unsigned; without an origin chunk they stay 0.
		if (chunkOffsets[ 3 ] > 0)
		{
			if (chunkSizes[ 3 ] == 4)
			{
				originX = ( (int) data[ originAd + 0 ] & 0x000000FF) | ( ( (int) data[ originAd + 1 ] & 0x000000FF) << 8);
				originY = ( (int) data[ originAd + 2 ] & 0x000000FF) | ( ( (int) data[ originAd + 3 ] & 0x000000FF) << 8);
			}
			else
			{
				originX = (int) data[ originAd + 0 ] & 0xFF;
				originY = (int) data[ originAd + 1 ] & 0xFF;
			}
		}

		// The source table's entry size decides whether all three piece tables are read in the
		// four-byte or the two-byte form.
		if (chunkSizes[ 4 ] == 4)
		{
			for (int i = 0; i < numPieces; ++i)
			{
				int sourceX		= ( (int) data[ sourceAd + 0 ] & 0x000000FF) | ( ( (int) data[ sourceAd + 1 ] & 0x000000FF) << 8);
				int sourceY		= ( (int) data[ sourceAd + 2 ] & 0x000000FF) | ( ( (int) data[ sourceAd + 3 ] & 0x000000FF) << 8);

				int packedWidth = ( (int) data[ sizeAd + 0 ] & 0x000000FF) | ( ( (int) data[ sizeAd + 1 ] & 0x000000FF) << 8);
				int packedHeight = ( (int) data[ sizeAd + 2 ] & 0x000000FF) | ( ( (int) data[ sizeAd + 3 ] & 0x000000FF) << 8);

				if (chunkOffsets[ 6 ] > 0)
				{
					dx = ( (int) data[ offsetAd + 0 ] & 0x000000FF) | ( ( (int) data[ offsetAd + 1 ]) << 8 & 0xFFFFFFFF);
					dy = ( (int) data[ offsetAd + 2 ] & 0x000000FF) | ( ( (int) data[ offsetAd + 3 ]) << 8 & 0xFFFFFFFF);
				}

				// The width bit is the high bit and the height bit the low bit of the variant, so
				// an odd packed width with an even packed height draws from images[palette][2].
				int variant = ( packedWidth & 0x00000001) << 1 | packedHeight & 0x00000001;

				int w = packedWidth >> 1 & 0xFFFFFFFF;
				int h = packedHeight >> 1 & 0xFFFFFFFF;

				int offX, offY;

				// A mirrored piece is reflected about x, so its right edge lands at x - dx +
				// originX: x 100, dx 4, originX 6 and width 10 give offX 92. Its vertical position
				// does not subtract originY.
				if (mirrored)
				{
					offX = x - w - dx + originX;
					offY = y + dy;
				}
				else
				{
					offX = x + dx - originX;
					offY = y + dy - originY;
				}

				graphics.drawRegion(images[ palette ][ variant ], sourceX, sourceY, w, h, mirrorFlag, offX, offY, Graphics.TOP | Graphics.LEFT);

				sourceAd += chunkSizes[ 4 ];
				sizeAd += chunkSizes[ 5 ];
				offsetAd += chunkSizes[ 6 ];
			}
		}
		else
		{
			for (int i = 0; i < numPieces; ++i)
			{
				// In the two-byte form, source and size are unsigned bytes but offsets are signed,
				// so dx ranges from -128 to 127.
				int sourceX		= (int) data[ sourceAd + 0 ] & 0xFF;
				int sourceY		= (int) data[ sourceAd + 1 ] & 0xFF;

				int packedWidth = (int) data[ sizeAd + 0 ] & 0xFF;
				int packedHeight = (int) data[ sizeAd + 1 ] & 0xFF;

				if (chunkOffsets[ 6 ] > 0)
				{
					dx	= data[ offsetAd + 0 ];
					dy	= data[ offsetAd + 1 ];
				}

				int variant		= ( packedWidth & 0xFF & 0x00000001) << 1 | packedHeight & 0xFF & 0x00000001;

				int w = ( ( packedWidth & 0xFF) >> 1 & 0xFFFFFFFF) ;
				int h = ( ( packedHeight & 0xFF) >> 1 & 0xFFFFFFFF);


				int offX, offY;

				if (mirrored)
				{
					offX = x - w - dx + originX;
					offY = y + dy;
				}
				else
				{
					offX = x + dx - originX;
					offY = y + dy - originY;
				}

				graphics.drawRegion(images[ palette ][ variant ], sourceX, sourceY, w, h, mirrorFlag, offX, offY, Graphics.TOP | Graphics.LEFT);

				sourceAd += chunkSizes[ 4 ];
				sizeAd += chunkSizes[ 5 ];
				offsetAd += chunkSizes[ 6 ];
			}
		}
	}

	/**
	 * Clamps palette into 0 to paletteCount - 1, then feeds the font data and that palette's page
	 * to TextRenderer's static setters in turn before calling build; non-font sprites return null.
	 */
	public final Object buildFont(int palette)
	{
		if (palette >= paletteCount)
			palette = paletteCount - 1;

		if (palette < 0)
			palette = 0;

		if (fontData != null)
		{
			TextRenderer.setData(fontData);
			TextRenderer.setImage(images[ palette ][ 0 ]);
			TextRenderer.setIndex(0);
			return TextRenderer.build();
		}
		else
			return null;
	}

	// chunks are two id bytes and a little-endian length; returns the start of the chunk data
	private static int findChunk(byte[ ] data, char first, char second)
	{
		// Scanning starts past the first four bytes, and each step skips the four header bytes
		// plus the stored length, so a chunk at 4 of length 10 is followed by one at 18.
		for (int i = 4; i < data.length;)
		{
			if (data[ i + 0 ] == (byte) first && data[ i + 1 ] == (byte) second)
				return i + 8 - 4;

			i += ( ( (int) data[ i + 2 ] & 0x000000FF) | ( ( (int) data[ i + 3 ] & 0x000000FF) << 8)) + 4;
		}

		return -1;
	}

	/**
	 * Reads the short at offset in the sprite's data, as used for the header counts and the alias
	 * pairs.
	 */
	private static int readChunkInt(Sprite s, int offset)
	{
		return ResourceLoader.readShort(s.data, offset, true);
	}

	/**
	 * Fills s from path, choosing by suffix, then loads its PNG pages; returns false when the .spr
	 * bytes are missing or a page fails to load.
	 */
	private static boolean parseSprite(String path, Sprite s, byte[] palette, int paletteStart, int paletteSize, boolean[] extractPalette, boolean usePaletteData)
	{
		boolean res = false;
		
		// Font sprites read glyph data from the .rff file of the same base name, so font.spr uses
		// font.rff, and loadFrames still loads font.png as their single page.
		if (path.endsWith("font.png") || path.endsWith("font.spr"))
		{
			s_buffer.setLength(0);
			s_buffer.append(path);

			s_buffer.setLength(path.length() - 4);
			s_buffer.append(".rff");

			s.data = ResourceLoader.loadBytes(s_buffer.toString());

			s.fontData = TextRenderer.create(null, s.data);

			s.variantCount = 1;
			s.frameCount = 1;
			
			res = true;
		}
		else if (path.endsWith(".spr"))
		{
			s.data = ResourceLoader.loadBytes(path);

			if (s.data != null)
			{
				s.chunkOffsets = new int[chunkKeys.length];
				s.chunkSizes = new byte[chunkKeys.length];
				
				for (int i = 0; i < chunkKeys.length; ++i)
				{
					s.chunkOffsets[ i ] = findChunk(s.data, chunkKeys[ i ][ 0 ], chunkKeys[ i ][ 1 ]);
					// Chunks found under their first id keep two-byte entries; only the 's' retry
					// switches the entry size to 4.
					s.chunkSizes[ i ] = 2;

					if (chunkKeys[ i ][ 1 ] == 'b' && s.chunkOffsets[ i ] == -1)
					{
						s.chunkOffsets[ i ] = findChunk(s.data, chunkKeys[ i ][ 0 ], 's');
						s.chunkSizes[ i ] = 4;
					}
				}

				res = true;

				// Header layout: frame count at 0, alias count at 2, variant count byte at 4.
				// Without a header the variant count stays 0, and the size methods then return -1.
				if ( (s.chunkOffsets[ 0 ]) > 0)
					s.variantCount = (int) s.data[ s.chunkOffsets[ 0 ] + 4 ] & 0x000000FF;

				final int numFrames		= readChunkInt(s, s.chunkOffsets[ 0 ]);
				final int numAliases	= readChunkInt(s, s.chunkOffsets[ 0 ] + 2);

				s.frameCount = numFrames;
				s.entryOffsets = new short[ numFrames ];

				// frames listed as aliases take their entry from another frame afterwards
				int entry		= 0;
				// Alias entries are four bytes, alias frame then source frame, and must be in
				// ascending frame order because this loop only checks the next pending one.
				int countAd		= s.chunkOffsets[ 1 ];
				int aliasAd		= s.chunkOffsets[ 2 ];

				// Frames that are not aliases take consecutive piece ranges: with counts 3, 2, 4
				// and frame 1 aliased, frames 0 and 2 start at 0 and 3.
				for (int i = 0; i < numFrames; ++i, ++countAd)
				{
					if (numAliases > 0 && readChunkInt(s, aliasAd) == i)
						aliasAd += 4;
					else
					{
						s.entryOffsets[ i ] = (short) entry;
						entry += s.data[ countAd ] & 0x1F;
					}
				}

				// The second pass copies the source frame's start to each alias, so frame 1
				// aliased to 0 also starts at 0; the alias keeps its own count byte.
				aliasAd = s.chunkOffsets[ 2 ];
				for (int i = 0; i < numAliases; ++i, aliasAd += 4)
					s.entryOffsets[ readChunkInt(s, aliasAd) ] = s.entryOffsets[ readChunkInt(s, aliasAd + 2) ];

				// cachedExtents is assigned only after the loop, because getFrameWidth returns the
				// cached array as soon as it is set.
				if (s.chunkOffsets[ 7 ] > 0)
				{
					short[] extents = new short[ numFrames ];
					for (int i = 0; i < numFrames; ++i)
						extents[ i ] = (short) s.getFrameWidth(i);
					s.cachedExtents = extents;
				}
			}
		}
		else
		{
			// Any other path is a plain image with one frame, one variant and no table data.
			s.variantCount = 1;
			s.frameCount = 1;
			
			res = true;
		}

		// One palette unless palette bytes were given, in which case there is one slot per extract
		// flag.
		s.paletteCount = 1;

		if (palette != null)
			s.paletteCount = extractPalette.length;

		if (res)
		{
			res &= loadFrames(path, s, null, palette, paletteStart, paletteSize, extractPalette, usePaletteData);
		}
		
		return res;
	}

	/**
	 * Loads one PNG page per variant; with palette bytes, each page is copied once per requested
	 * palette with its PLTE colours replaced. An exception makes it return false and leaves the
	 * pages loaded so far in place.
	 */
	private static boolean loadFrames(String path, Sprite s, byte in[], byte palette[], int paletteStart, int paletteSize, boolean[] extractPalette, boolean usePaletteData)
	{
		boolean ok = true;
		
		int digitIndex = 0;
		
		s_buffer.setLength(0);
		s_buffer.append(path);
		
		s_buffer.setLength(path.length() - 4);

		// With several variants the names are numbered, so a two-variant hero.spr loads hero_0.png
		// and hero_1.png; the number is a single character, covering variants 0 to 9.
		if (s.variantCount > 1)
		{
			s_buffer.append("_0");
			digitIndex = s_buffer.length() - 1;
		}

		s_buffer.append(".png");

		s.images = new Image[ s.paletteCount ][ s.variantCount ];

		try
		{
			for (int i = 0; i < s.variantCount; ++i)
			{
				if (s.variantCount > 1)
					s_buffer.setCharAt(digitIndex, (char) (48 + i));
					
				// Without palette bytes only palette row 0 is filled.
				if (palette == null)
				{
					s.images[ 0 ][ i ] = ResourceLoader.loadImage(s_buffer.toString());
				}
				else
				{
					// pngSize bounds the chunk scan and is the length passed to createImage.
					int pngSize = ResourceLoader.lookupInt(s_buffer.toString());
					byte[] png = ResourceLoader.loadBytes(s_buffer.toString());
					
					if (png != null)
					{
						// locate the PLTE chunk data, -1 if it is not found
						int plteStart = 8;
						// Walks PNG chunks starting after the eight-byte signature; each chunk is
						// a big-endian length, a four-byte type, the data and a four-byte CRC.
						// Finding PLTE leaves plteStart at its data, any other chunk is skipped by
						// its length plus 12 (33 bytes for a 13-byte IHDR), and reaching pngSize
						// gives -1.
						for (;;) {
							if (plteStart >= pngSize)
							{
								plteStart = -1;
								break;
							}
							
							if (png[plteStart+4] == 80 /*P*/ && png[plteStart+5] == 76 /*L*/ && png[plteStart+6] == 84 /*T*/ && png[plteStart+7] == 69 /*E*/)
							{
								plteStart+=8;
								break;
							}

							int chunkSize = ( (png[plteStart] & 0xFF) << 24 | (png[plteStart+1] & 0xFF) << 16 | (png[plteStart+2] & 0xFF) << 8 | png[plteStart+3] & 0xFF) + 8;
							plteStart+=chunkSize+4;
							
						}
						
						byte[] newimg = new byte[png.length];
						
						System.arraycopy(png, 0, newimg, 0, png.length);
						
						int paletteOffset = 0;
								
						// Stride between consecutive palettes in palette: the low-first short at
						// bytes 4 and 5 of the palette file when usePaletteData is set, otherwise
						// three bytes per colour.
						int paletteIterSize = usePaletteData ? ( (palette[ 4 ] & 0xFF) | ( (palette[ 5 ] & 0xFF) << 8)) : (paletteSize * 3);
						
						// each of the images have their
						// animations in ascending order
						for (int j = 0; j < extractPalette.length; ++j, paletteOffset += paletteIterSize)
						{
							// Each requested palette edits its own copy, so one recolouring never
							// carries into the next; slots for unrequested palettes stay null.
							if (extractPalette[ j ])
							{
								byte[] png2 = new byte[newimg.length];
								System.arraycopy(newimg, 0, png2, 0, newimg.length);
								
								if (plteStart > 0)
								{
									// Only the first paletteSize colours are replaced and the
									// chunk length is unchanged, so any later entries keep their
									// original colours.
									for (int q = 0; q < paletteSize * 3; ++q)
									{
										png2[plteStart+q] = palette[paletteOffset + q + paletteStart];
									}
									
									// Read chunk size of our newly modified PLTE
									int chunkSize = (png2[plteStart-8] & 0xFF) << 24 | (png2[plteStart-7] & 0xFF) << 16 | (png2[plteStart-6] & 0xFF) << 8 | png2[plteStart-5] & 0xFF;
									
									// compute CRC based on PLTE chunk (chunkSize + typing)
									int crc	= 0xFFFFFFFF;
									// Bitwise CRC-32 with the reflected polynomial over the chunk
									// type and data, seeded with all ones and inverted at the end
									// as PNG requires; the result is written big-endian over the
									// old CRC.
									for (int z = 0; z < 4+chunkSize; ++z)
									{
										int curByte = ((crc ^ (int)png2[z + plteStart-4]) & 0xFF);
										for (int k = 0; k < 8; ++k)
										{
											if ((curByte & 1) != 0)
											{
												curByte = 0xEDB88320 ^ (curByte >>> 1);
											}
											else
											{
												curByte = curByte >>> 1;
											}
										}
										crc = (crc >>> 8) ^ curByte;
									}
									
									crc = ~crc;
									png2[plteStart+chunkSize] = (byte)(crc >> 24);
									png2[plteStart+chunkSize+1] = (byte)(crc >> 16);
									png2[plteStart+chunkSize+2] = (byte)(crc >> 8);
									png2[plteStart+chunkSize+3] = (byte)(crc);
								}
								
								// A PNG without a PLTE chunk is decoded unchanged for every
								// palette.
								s.images[ j ][ i ] = Image.createImage(png2, 0, pngSize);

								s.images[ j ][ i ].getWidth();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, from a missing page to a decode error, makes the whole load report
			// failure.
			ok = false;
		}

		return ok;
	}
}
