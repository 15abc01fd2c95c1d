import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into src/main/resources: blank placeholder art (plain PNGs,
 * .spr/.anim sprites, palettes) for the game view, the logos and the story pictures, silent
 * sounds, the sine table, /moregames, the levels, and last /flen.txt, the index of every file
 * there (but device/). The menus, strings and fonts come from tools/MakeMenus.java, run first.
 * Run from the project root: java tools/MakeMenus.java && java tools/MakeData.java
 */
public class MakeData
{
	static final Path OUT = Paths.get("src", "main", "resources");
	// name -> contents of the files written here
	static final Map<String, byte[]> files = new TreeMap<>();

	public static void main(String[] args) throws Exception
	{
		basics();
		levels();
		viewSprites();
		write();
	}

	// ---------------------------------------------------------------- bytes

	/** A growing byte buffer; little-endian (le) and big-endian (be) writers. */
	static class B
	{
		final ByteArrayOutputStream o = new ByteArrayOutputStream();

		B u8(int... v)
		{
			for (int x : v)
				o.write(x);
			return this;
		}

		B le16(int v) { return u8(v & 255, v >> 8 & 255); }
		B be16(int v) { return u8(v >> 8 & 255, v & 255); }
		B le32(int v) { return le16(v & 0xffff).le16(v >>> 16); }
		B be32(int v) { return be16(v >>> 16).be16(v & 0xffff); }

		B add(byte[] b)
		{
			o.write(b, 0, b.length);
			return this;
		}

		// NUL-terminated, one byte a character
		B str(String s) { return add(s.getBytes(StandardCharsets.ISO_8859_1)).u8(0); }

		int size() { return o.size(); }
		byte[] get() { return o.toByteArray(); }
	}

	/** Joins ints (one byte each) and byte arrays. */
	static byte[] bytes(Object... parts)
	{
		B b = new B();
		for (Object p : parts)
			if (p instanceof byte[])
				b.add((byte[]) p);
			else
				b.u8((Integer) p);
		return b.get();
	}

	static void put(String name, byte[] data)
	{
		if (files.put(name, data) != null)
			throw new IllegalStateException("twice: " + name);
	}

	static void write() throws Exception
	{
		for (Map.Entry<String, byte[]> e : files.entrySet())
			Files.write(OUT.resolve(e.getKey().substring(1)), e.getValue());
		// /flen.txt lists every file in src/main/resources but device/ (tools/MakeMenus.java runs
		// first): "name size" lines, each ending in CRLF. The loader takes the first line whose
		// name is a prefix of the one asked for, so no listed name may start another.
		TreeMap<String, Long> index = new TreeMap<>();
		try (var walk = Files.walk(OUT))
		{
			for (Path p : (Iterable<Path>) walk::iterator)
			{
				String name = "/" + OUT.relativize(p).toString().replace('\\', '/');
				if (Files.isRegularFile(p) && !name.startsWith("/device/") && !name.equals("/flen.txt"))
					index.put(name, Files.size(p));
			}
		}
		StringBuilder flen = new StringBuilder();
		for (String a : index.keySet())
		{
			for (String b : index.keySet())
				if (!a.equals(b) && b.toLowerCase().startsWith(a.toLowerCase()))
					throw new IllegalStateException(a + " is a prefix of " + b);
			flen.append(a).append(' ').append(index.get(a)).append("\r\n");
		}
		Files.write(OUT.resolve("flen.txt"), flen.toString().getBytes(StandardCharsets.ISO_8859_1));
		System.out.println(files.size() + " files written, " + index.size() + " listed in /flen.txt");
	}

	// ---------------------------------------------------------------- images

	/** An 8-bit indexed PNG: colours are 0xAARRGGBB (PLTE + tRNS), one index byte a pixel. */
	static byte[] png(int w, int h, int[] colours, byte[] pixels)
	{
		B b = new B().u8(137, 80, 78, 71, 13, 10, 26, 10);
		chunk(b, "IHDR", new B().be32(w).be32(h).u8(8, 3, 0, 0, 0).get());
		B plte = new B(), trns = new B();
		for (int c : colours)
		{
			plte.u8(c >> 16 & 255, c >> 8 & 255, c & 255);
			trns.u8(c >>> 24);
		}
		chunk(b, "PLTE", plte.get());
		chunk(b, "tRNS", trns.get());
		B raw = new B();
		for (int y = 0; y < h; y++)
			raw.u8(0).o.write(pixels, y * w, w);
		Deflater d = new Deflater(9);
		d.setInput(raw.get());
		d.finish();
		B z = new B();
		byte[] buf = new byte[4096];
		while (!d.finished())
			z.o.write(buf, 0, d.deflate(buf));
		chunk(b, "IDAT", z.get());
		chunk(b, "IEND", new byte[0]);
		return b.get();
	}

	static void chunk(B b, String type, byte[] data)
	{
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
		crc.update(data);
		b.be32(data.length).add(type.getBytes(StandardCharsets.ISO_8859_1)).add(data).be32((int) crc.getValue());
	}

	/**
	 * A blank placeholder: one plain colour (0xRRGGBB), or fully transparent for -1. The palette
	 * always has two entries (0 transparent, 1 the colour), so a palette file of two colours a
	 * palette can replace its PLTE.
	 */
	static byte[] plain(int w, int h, int rgb)
	{
		byte[] px = new byte[w * h];
		java.util.Arrays.fill(px, (byte) (rgb < 0 ? 0 : 1));
		return png(w, h, new int[] { 0, rgb < 0 ? 0 : 0xff000000 | rgb }, px);
	}

	/** A palette file: 8-byte header, bytes per palette (LE) at 4, then two colours a palette. */
	static byte[] palettes(int... rgb)
	{
		B b = new B().u8(0, 0, 0, 0).le16(6).u8(0, 0);
		for (int c : rgb)
			b.u8(0, 0, 0, c >> 16 & 255, c >> 8 & 255, c & 255);
		return b.get();
	}

	// ---------------------------------------------------------------- sprites

	/**
	 * A .spr: 4 ignored bytes, then chunks id(2) len(LE16) data: HD (frames, aliases, image
	 * variants), FR (pieces per frame), S (source x,y), D (w<<1, h<<1), O (signed offset). One piece
	 * a frame, cut from the top-left of the one image; byte fields (Sb/Db/Ob) unless a size passes
	 * 127, then 16-bit ones (Ss/Ds/Os).
	 */
	static byte[] spr(int[][] frames, int dx, int dy)
	{
		boolean wide = Math.abs(dx) > 127 || Math.abs(dy) > 127;
		for (int[] f : frames)
			wide |= f[0] > 127 || f[1] > 127;
		B b = new B().u8(0, 0, 0, 0);
		B fr = new B(), s = new B(), d = new B(), o = new B();
		for (int[] f : frames)
		{
			fr.u8(1);
			if (wide)
			{
				s.le16(0).le16(0);
				d.le16(f[0] << 1).le16(f[1] << 1);
				o.le16(dx).le16(dy);
			}
			else
			{
				s.u8(0, 0);
				d.u8(f[0] << 1, f[1] << 1);
				o.u8(dx & 255, dy & 255);
			}
		}
		sprChunk(b, "HD", new B().le16(frames.length).le16(0).u8(1).get());
		sprChunk(b, "FR", fr.get());
		sprChunk(b, wide ? "Ss" : "Sb", s.get());
		sprChunk(b, wide ? "Ds" : "Db", d.get());
		if (dx != 0 || dy != 0)
			sprChunk(b, wide ? "Os" : "Ob", o.get());
		return b.get();
	}

	static void sprChunk(B b, String id, byte[] data)
	{
		b.add(id.getBytes(StandardCharsets.ISO_8859_1)).le16(data.length).add(data);
	}

	/**
	 * An .anim: 0xDD, 2 skipped, version 1, sequence count (LE16), 4 + 2 x count skipped; per
	 * sequence: direction mask (one block: direction 6), 1 skipped, control 1 (loop), 2 skipped,
	 * stride, frame count (LE16) 1; the block: direction 6 and the frame.
	 */
	static byte[] anim(int[] seqFrame, int stride)
	{
		B b = new B().u8(0xDD, 0, 0, 1).le16(seqFrame.length).u8(0, 0);
		for (int i = 0; i < seqFrame.length; i++)
			b.u8(0, 0);
		b.u8(0, 0);
		for (int f : seqFrame)
			b.u8(0x40, 0, 1, 0, 0, stride).le16(1).u8(6, f);
		return b.get();
	}

	static int[][] frames(int n, int w, int h)
	{
		int[][] f = new int[n][];
		for (int i = 0; i < n; i++)
			f[i] = new int[] { w, h };
		return f;
	}

	static int[] zeros(int n)
	{
		return new int[n];
	}

	/**
	 * A sprite <base>.spr + <base>.png (+ <base>.anim when seqFrame is given): the image is one
	 * plain colour, the frames' size or larger. With several palette colours it is paletted: the
	 * PNG's PLTE is replaced per palette from <base>pal.bin.
	 */
	static void sprite(String base, int[][] frames, int dx, int dy, int[] seqFrame, int stride, int... rgb)
	{
		put(base + ".spr", spr(frames, dx, dy));
		if (seqFrame != null)
			put(base + ".anim", anim(seqFrame, stride));
		image(base, frames, rgb);
	}

	static void image(String base, int[][] frames, int... rgb)
	{
		int w = 1, h = 1;
		for (int[] f : frames)
		{
			w = Math.max(w, f[0]);
			h = Math.max(h, f[1]);
		}
		put(base + ".png", plain(w, h, rgb[0]));
		if (rgb.length > 1)
			put(base + "pal.bin", palettes(rgb));
	}

	/** An animation of n sequences, all showing frame 0 for 8 ticks. */
	static void animation(String base, int n, int w, int h, int dx, int dy, int... rgb)
	{
		sprite(base, frames(1, w, h), dx, dy, zeros(n), 8, rgb);
	}

	// ---------------------------------------------------------------- sound, start-up files

	static void basics()
	{
		// KeyInput: "/"+name+".wav", read by getResourceAsStream (not indexed): 50 ms of silence
		for (String s : new String[] { "theme", "boss", "death", "fire", "jump", "lose", "pickup", "pop", "start", "unlocked", "win" })
		{
			int n = 400;
			B w = new B().add("RIFF".getBytes()).le32(36 + n).add("WAVEfmt ".getBytes()).le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8)
					.add("data".getBytes()).le32(n);
			for (int i = 0; i < n; i++)
				w.u8(0x80);
			put("/" + s + ".wav", w.get());
		}

		// quarter sine table: 128 x BE u16 of 65536 * sin(k * 90 / 128 degrees)
		B sin = new B();
		for (int k = 0; k < 128; k++)
			sin.be16((int) Math.min(65535, Math.round(65536 * Math.sin(k * Math.PI / 256))));
		put("/sintab.bin", sin.get());

		// the "more games" stand-in: one item name a line
		put("/moregames", "Puzzle Quest\nSpace Racer\n".getBytes(StandardCharsets.UTF_8));

		// logos (centred on a white screen) and story pictures (full menu area)
		int[] logo = { 0x808080, 0x606060, 0x404040, 0x202020 };
		for (int i = 0; i < 4; i++)
			put("/logo" + i + ".png", plain(160, 80, logo[i]));
		int[] story = { 0x203060, 0x206030, 0x602030, 0x605020, 0x404040 };
		for (int i = 0; i < 5; i++)
			put("/story" + i + ".png", plain(480, 320, story[i]));
	}

	// ---------------------------------------------------------------- levels

	// tile 0 air (cell 0 transparent), 1 solid, 2 one-way platform, 3 background, 26 the chase line
	static final int AIR = 0, SOLID = 1, PLATFORM = 2, BACKDROP = 3, TILES = 27;
	// object ids: 0 exit door, 1-4 doors, 8 a pickup (bonus item 52), 14 the big door of the hub
	static final int EXIT = 0, DOOR = 1, PICKUP = 8, BIGDOOR = 14;

	/** One map file pair /l<level><map>.bin (w, h, tiles) and .d (placements and objects). */
	static class Map2
	{
		final int w, h;
		final byte[] tiles;
		final TreeMap<Integer, B> at = new TreeMap<>();		// cell -> entry bytes
		final TreeMap<Integer, Integer> extra = new TreeMap<>();	// cell -> waypoint
		final byte[][] defs = new byte[32][];

		Map2(int w, int h)
		{
			this.w = w;
			this.h = h;
			tiles = new byte[w * h];
		}

		Map2 fill(int x0, int y0, int x1, int y1, int tile)
		{
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++)
					tiles[y * w + x] = (byte) tile;
			return this;
		}

		/** Floor (rows floor..h-1) and walls on both sides. */
		Map2 room(int floor)
		{
			fill(0, floor, w - 1, h - 1, SOLID);
			fill(0, 0, 0, floor - 1, SOLID);
			return fill(w - 1, 0, w - 1, floor - 1, SOLID);
		}

		Map2 entry(int x, int y, int b)
		{
			at.computeIfAbsent(y * w + x, k -> new B()).u8(b);
			return this;
		}

		// location 0 start, 9-12 minion points, 13-16 turrets, 17-20 item spawns
		Map2 loc(int x, int y, int id) { return entry(x, y, id); }
		// enemy: 0-15 walkers (type and route id & 15), 16-63 flyers of type 5/6/7, route id & 15
		Map2 enemy(int x, int y, int id) { return entry(x, y, 0x40 | id); }

		// object: size in tiles, b5 -> field 14, b6 -> field 17, flags (low 6 bits state, 64 = read b5/b6)
		Map2 object(int x, int y, int id, int w, int h, int b5, int b6, int flags)
		{
			defs[id] = bytes(w, h, 0, 0, 0, b5, b6, flags);
			return entry(x, y, 0x80 | id);
		}

		// a waypoint: route * 16 + point
		Map2 waypoint(int x, int y, int code)
		{
			extra.put(y * w + x, code);
			return this;
		}

		byte[] bin()
		{
			return bytes(w, h, tiles);
		}

		/**
		 * .d: BE16 end of the placements; placements from byte 2: a cell step (one byte under 128,
		 * else (b & 127) | next << 7) and a code: 0xF8 | (n - 1) for n entries, 0xF0 | n for an
		 * extra then n entries, or a lone extra byte; then 28 skipped bytes, one skipped byte and
		 * 8 bytes per object id.
		 */
		byte[] d()
		{
			TreeSet<Integer> cells = new TreeSet<>(at.keySet());
			cells.addAll(extra.keySet());
			B p = new B();
			int cell = 0;
			for (int c : cells)
			{
				int step = c - cell;
				cell = c;
				if (step < 128)
					p.u8(step);
				else
					p.u8(step & 127 | 128, step >> 7);
				byte[] e = at.containsKey(c) ? at.get(c).get() : new byte[0];
				if (e.length > 7)
					throw new IllegalStateException("too many entries at a cell");
				if (extra.containsKey(c))
				{
					if (e.length > 0)
						p.u8(0xF0 | e.length);
					p.u8(extra.get(c)).add(e);
				}
				else
					p.u8(0xF8 | e.length - 1).add(e);
			}
			int ids = 0;
			for (int i = 0; i < defs.length; i++)
				if (defs[i] != null)
					ids = i + 1;
			B d = new B().be16(2 + p.size()).add(p.get()).add(new byte[28]).u8(0);
			for (int i = 0; i < ids; i++)
				d.add(defs[i] != null ? defs[i] : new byte[8]);
			return d.get();
		}
	}

	/**
	 * The usual 30x20 room: floor at row 18, two low platforms three rows up and a high one three
	 * rows above them, overlapping them (a jump reaches about four rows).
	 */
	static Map2 room()
	{
		return new Map2(30, 20).room(18).fill(4, 15, 11, 15, PLATFORM).fill(18, 15, 25, 15, PLATFORM).fill(10, 11, 19, 11, PLATFORM);
	}

	/**
	 * Things stand on the row they share with the top of the floor (their y is their feet): a
	 * door placed one row above a floor with height 2 covers a player standing there.
	 */
	static Map2 playRoom(int walker)
	{
		return room().loc(3, 17, 0).loc(14, 18, 17).enemy(20, 17, walker).enemy(7, 14, (walker + 1) % 5)
				.object(22, 15, PICKUP, 1, 1, 0, 0, 0).object(26, 17, EXIT, 2, 2, 0, 0, 0);
	}

	static void levels()
	{
		// tile sets 0-3: /tiles<T>.png (16 px cells stacked), /tiles<T>.tt (tile -> collision value)
		int[][] colours = { { 0x8b5a2b, 0x3cb371, 0x202038 }, { 0x707070, 0x4682b4, 0x203020 }, { 0xa0522d, 0xdaa520, 0x301818 }, { 0x556b2f, 0xb0c4de, 0x282828 } };
		for (int t = 0; t < 4; t++)
		{
			byte[] px = new byte[16 * 16 * TILES];
			int[] c = { 0, 0xff000000 | colours[t][0], 0xff000000 | colours[t][1], 0xff000000 | colours[t][2], 0xff800000 };
			for (int i = 0; i < px.length; i++)
			{
				int tile = i / 256;
				px[i] = (byte) (tile == SOLID ? 1 : tile == PLATFORM ? 2 : tile == BACKDROP ? 3 : tile == 26 ? 4 : 0);
			}
			put("/tiles" + t + ".png", png(16, 16 * TILES, c, px));
			byte[] tt = new byte[TILES];
			tt[SOLID] = 1;
			tt[PLATFORM] = 2;
			put("/tiles" + t + ".tt", tt);
		}
		// collision value -> ground code: 0 air, 1 solid, 2 platform
		put("/ground.bin", bytes(0, 1, 2));

		// background layers /l<variant>b.bin, at least as large as every map: a checker of tile 3
		for (int v = 0; v < 4; v++)
		{
			Map2 b = new Map2(40, 24);
			for (int y = 0; y < 24; y++)
				for (int x = 0; x < 40; x++)
					if ((x / 4 + y / 4) % 2 == 0)
						b.tiles[y * 40 + x] = BACKDROP;
			put("/l" + v + "b.bin", b.bin());
		}

		// /levelinfo.bin: 6 bytes a level id: map count, tile set
		B info = new B();
		int[] count = { 11, 11, 11, 11, 1, 1, 1, 2, 2, 2, 2 };
		int[] tileset = { 0, 1, 2, 3, 0, 1, 2, 0, 1, 2, 3 };
		for (int l = 0; l < 11; l++)
			info.u8(count[l], tileset[l], 0, 0, 0, 0);
		put("/levelinfo.bin", info.get());

		// worlds 0-3: maps 0-4 mode 0 (each of 0-3 with a secret door to map 7-10), 5 a chase
		// (mode 2 in worlds 0 and 3, 1 in 1 and 2), 6 mode 3 (waves, the captive's cage), 7-10 mode 5
		for (int w = 0; w < 4; w++)
		{
			for (int m = 0; m < 5; m++)
			{
				Map2 r = playRoom(m);
				if (m < 4)
					r.object(14, 10, DOOR, 2, 2, 8 + m, 0, 64);
				map(w, m, r);
			}
			map(w, 5, w == 0 || w == 3 ? climb() : run());
			map(w, 6, new Map2(40, 20).room(18).fill(6, 14, 12, 14, PLATFORM).fill(27, 14, 33, 14, PLATFORM).loc(4, 17, 0).loc(20, 18, 17)
					.object(9, 14, PICKUP, 1, 1, 0, 0, 0).object(35, 17, EXIT, 2, 2, 0, 0, 0));
			for (int m = 7; m < 11; m++)
				map(w, m, playRoom(m - 7).enemy(15, 5, 16 + (m - 7) % 3 * 16).waypoint(6, 5, 0).waypoint(23, 5, 1));
		}
		// level 4: the tutorial (mode 8): its first enemy comes out at step 6, the second at step 8
		// (enemyCount = 2), the item spawn gives the treasure at the end
		map(4, 0, room().loc(3, 17, 0).loc(14, 18, 17).enemy(20, 17, 0).enemy(7, 14, 1).object(22, 15, PICKUP, 1, 1, 0, 0, 0).object(26, 17, EXIT, 2, 2, 0, 0, 0));
		// level 5: the boss (mode 6): turrets 13-16 on the floor, minion points 9-12, item spawns 17-20
		Map2 boss = new Map2(40, 22).room(20).fill(4, 15, 12, 15, PLATFORM).fill(27, 15, 35, 15, PLATFORM).loc(5, 19, 0);
		for (int i = 0; i < 4; i++)
			boss.loc(8 + 8 * i, 19, 13 + i).loc(6 + 9 * i, 6, 9 + i).loc(10 + 6 * i, 20, 17 + i);
		map(5, 0, boss.object(12, 20, PICKUP, 1, 1, 0, 0, 0).object(35, 19, EXIT, 2, 2, 0, 0, 0));
		// level 6: the hub (mode 7): a door per hero (field 17 = hero + 1), the exit back into the
		// hero's world and the big door to the boss
		Map2 hub = new Map2(40, 20).room(18).loc(4, 17, 0).loc(23, 18, 17).object(11, 18, PICKUP, 1, 1, 0, 0, 0);
		for (int i = 0; i < 4; i++)
			hub.object(8 + 6 * i, 17, DOOR + i, 2, 2, 1, i + 1, 64);
		map(6, 0, hub.object(32, 17, EXIT, 2, 2, 0, 0, 0).object(36, 17, BIGDOOR, 2, 2, 0, 0, 0));
		// levels 7-10: survival stages (master mode, mode 0), maps 0 and 1
		for (int l = 7; l < 11; l++)
			for (int m = 0; m < 2; m++)
				map(l, m, playRoom(l - 7 + m).enemy(15, 10, 2));
	}

	/** Mode 1: the line comes from the left; the exit is at the far right. */
	static Map2 run()
	{
		return new Map2(30, 20).room(18).fill(12, 15, 16, 15, PLATFORM).loc(3, 17, 0).loc(20, 18, 17).enemy(15, 17, 0)
				.object(10, 18, PICKUP, 1, 1, 0, 0, 0).object(26, 17, EXIT, 2, 2, 0, 0, 0);
	}

	/** Mode 2: the line rises from the bottom; platforms three rows apart lead to the exit on top. */
	static Map2 climb()
	{
		Map2 m = new Map2(30, 24).room(22);
		for (int i = 0; i < 5; i++)
			if (i % 2 == 0)
				m.fill(2, 19 - 3 * i, 13, 19 - 3 * i, PLATFORM);
			else
				m.fill(16, 19 - 3 * i, 27, 19 - 3 * i, PLATFORM);
		return m.fill(10, 4, 20, 4, PLATFORM).loc(5, 21, 0).loc(12, 4, 17).enemy(20, 21, 0).object(20, 10, PICKUP, 1, 1, 0, 0, 0)
				.object(15, 3, EXIT, 2, 2, 0, 0, 0);
	}

	static void map(int level, int map, Map2 m)
	{
		put("/l" + level + map + ".bin", m.bin());
		put("/l" + level + map + ".d", m.d());
	}

	// ---------------------------------------------------------------- game view sprites

	static final int[] HERO = { 0xd03030, 0x30b050, 0x3080e0, 0xe0c020 };

	/**
	 * The view draws the player, bubbles and enemies at (x - 16, y - 27) for a point centred on
	 * their feet, items at (x - 12, y - 24), doors centred on x + 4 with their top at y - 42: the
	 * offsets (O chunk) put each placeholder over its collision box.
	 */
	static void viewSprites()
	{
		// sequence counts cover the highest index the code draws or times (SceneRenderer, EnemyManager)
		animation("/hud", 9, 16, 16, 0, 0, 0xffe040);
		put("/strip.png", plain(480, 20, 0x400000));
		put("/strippal.bin", palettes(0x601818, 0x186018, 0x182860, 0x605818));
		animation("/items", 30, 24, 24, 0, 0, 0xffa020);
		animation("/pck", 9, 12, 12, 0, 0, 0xff60c0);
		animation("/door", 14, 32, 48, 12, 10, 0x4060c0, 0x40a040, 0xc04040, 0xc0c040, 0x808080);
		animation("/de", 14, 32, 48, 12, 10, 0x8b4513);
		for (int i = 0; i < 4; i++)
		{
			animation("/char" + i, 10, 24, 26, 4, 1, HERO[i]);
			animation("/bb" + i, 7, 30, 30, 1, -3, 0x80e0ff);
		}
		for (int i = 0; i < 9; i++)
			animation("/en0" + i, 6, 24, 24, 4, 3, 0x9040c0 + i * 0x100010);
		animation("/hd", 8, 48, 48, 0, 0, 0x206020);
		animation("/hde", 16, 16, 16, 0, 0, 0xff4000);
		animation("/b_sw", 8, 28, 28, 0, 0, 0xa0a0a0);
		animation("/cg", 5, 48, 48, 0, 0, 0x607080);
		animation("/chase", 5, 32, 32, 0, 0, 0x800000, 0x900020, 0xa00040, 0xb00060);
		animation("/ma1", 8, 16, 16, 0, 0, 0x40c0c0);
		for (int i = 0; i < 4; i++)
			animation("/rs" + i, 7, 32, 32, 0, 0, HERO[i]);
		animation("/rso", 10, 16, 16, 0, 0, 0xe0e0e0);
	}
}
