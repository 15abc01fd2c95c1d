import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the menu data into src/main/resources (or the folder given as the argument): the menus
 * /menu01.bin (main), /menu02.bin (start-up) and /menu03.bin (in game), the strings /hdr, the
 * fonts and every sprite the menus load, in the formats MenuScreen, TextRenderer, Sprite and
 * SpriteAnimation read. The art is placeholder: flat boxes. Run from the project root, before
 * MakeData (which lists every file in /flen.txt): java tools/MakeMenus.java
 */
public class MakeMenus
{
	static File out;

	public static void main(String[] args) throws IOException
	{
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		strings();
		fonts();
		sprites();
		write("/menu01.bin", mainMenu().file());
		write("/menu02.bin", startupMenu().file());
		write("/menu03.bin", gameMenu().file());
	}

	static void write(String name, byte[] data) throws IOException
	{
		FileOutputStream o = new FileOutputStream(new File(out, name.substring(1)));
		o.write(data);
		o.close();
	}

	static void write(String name, BufferedImage img) throws IOException
	{
		ImageIO.write(img, "png", new File(out, name.substring(1)));
	}

	// ---------------------------------------------------------------- bytes

	/** A growing byte buffer with little-endian (le) and big-endian (be) writers. */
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

		B add(byte[]... bs)
		{
			for (byte[] b : bs)
				o.write(b, 0, b.length);
			return this;
		}

		// NUL-terminated, one byte a character
		B str(String s)
		{
			for (char c : s.toCharArray())
				o.write(c);
			return u8(0);
		}

		int size() { return o.size(); }
		byte[] get() { return o.toByteArray(); }
	}

	static byte[] u8(int... v)
	{
		return new B().u8(v).get();
	}

	// ---------------------------------------------------------------- strings (/hdr)

	// language ids 0 and 1 (strings 0 and 1 name them in every language)
	static final int LANGUAGES = 2;
	static final TreeMap<Integer, String[]> T = new TreeMap<>();

	static void s(int id, String en, String de)
	{
		if (T.put(id, new String[] { en, de }) != null)
			throw new IllegalStateException("string twice: " + id);
	}

	// string ids; those MenuScreen, GameCanvas and EnemyManager fix are marked "code"
	static final int PLAY = 6, HELP = 7, SETTINGS = 8, SCORES = 9, ABOUT = 10, EXIT = 11, MORE = 12, BACKTEXT = 13, SOUND = 14, VIBRA = 16,
			YES = 18, NO = 19, ASKEXIT = 20, CONTINUEGAME = 21, NEWGAME = 23, SURVIVAL = 24, TUTORIAL = 25, HEROTITLE = 30, STORYSCORES = 31,
			SURVSCORES = 32, CONTROLS = 34, LANGUAGE = 35, MAINMENU = 37, GOON = 38, NEWHIGH = 40, ENTERNAME = 41, CONTINUE = 43, PAUSED = 44,
			SCORE = 45, NAME = 50, LETTER = 55, RESUME = 58, RESTART = 59, QUIT = 60, ASKQUIT = 61, SECRETS = 62, GAMEOVER = 63, RETRY = 64,
			TIMEUP = 65, CLEARED = 66, NEXTSTAGE = 67, READY = 68, START = 69, RESULTS = 70, HERONAME = 72, STATJUMP = 76, STATSPEED = 77,
			STATPOWER = 83, STATRANGE = 85, CONTROLPAGE = 92, LEVELNAME = 103, RULE = 114, RUN = 118, STORY = 122, ENDING = 129, NEWHERO = 132,
			CHASE = 133, ASKSKIP = 134, CHOOSELANG = 136, ASKSOUND = 137, NAMEHELP = 139, LEVEL = 169, SECRETLEVEL = 170;

	static void strings() throws IOException
	{
		// code: 0..N-1 the language names, 5 the loading title (MenuScreen.renderTitle)
		s(0, "English", "English");
		s(1, "Deutsch", "Deutsch");
		s(5, "Loading", "Laden");
		s(PLAY, "Play", "Spielen");
		s(HELP, "Help", "Hilfe");
		s(SETTINGS, "Settings", "Einstellungen");
		s(SCORES, "High scores", "Bestenliste");
		s(ABOUT, "About", "Info");
		s(EXIT, "Exit", "Beenden");
		s(MORE, "More games", "Mehr Spiele");
		s(BACKTEXT, "Back", "Zurück");
		// + vars[0] / vars[1]: 0 on, 1 off
		s(SOUND, "Sound: on", "Ton: an");
		s(SOUND + 1, "Sound: off", "Ton: aus");
		s(VIBRA, "Vibration: on", "Vibration: an");
		s(VIBRA + 1, "Vibration: off", "Vibration: aus");
		s(YES, "Yes", "Ja");
		s(NO, "No", "Nein");
		s(ASKEXIT, "Exit the game?", "Spiel beenden?");
		// + vars[120]: 1 when a game is saved
		s(CONTINUEGAME, "No saved game", "Kein Spielstand");
		s(CONTINUEGAME + 1, "Continue", "Weiterspielen");
		s(NEWGAME, "New game", "Neues Spiel");
		s(SURVIVAL, "Survival", "Überleben");
		s(TUTORIAL, "Tutorial", "Übungslevel");
		// code: the soft key ids (/m_sft frames) are strings too; 27 is "no key"
		s(26, "Select", "Wählen");
		s(27, "", "");
		s(28, "Back", "Zurück");
		s(29, "No", "Nein");
		s(33, "Yes", "Ja");
		s(42, "Skip", "Überspringen");
		s(CONTINUE, "Continue", "Weiter");
		s(102, "OK", "OK");
		s(135, "Pause", "Pause");
		s(HEROTITLE, "Choose your hero", "Wähle deinen Helden");
		s(STORYSCORES, "Story mode", "Geschichte");
		s(SURVSCORES, "Survival mode", "Überleben");
		s(CONTROLS, "Controls", "Steuerung");
		// code: 35 + language index, \0 = that language's name
		for (int i = 0; i < LANGUAGES; i++)
			s(LANGUAGE + i, "Language: \\0", "Sprache: \\0");
		s(MAINMENU, "Main menu", "Hauptmenü");
		s(GOON, "5: go on", "5: weiter");
		s(NEWHIGH, "New high score!", "Neuer Rekord!");
		s(ENTERNAME, "Enter your name", "Gib deinen Namen ein");
		s(PAUSED, "Paused", "Pause");
		// code: 45 + rank \0 = score, 50 + rank \rank = name, 55 + place \0 = letter of the new entry
		for (int i = 0; i < 5; i++)
		{
			s(SCORE + i, "\\0", "\\0");
			s(NAME + i, "\\" + i, "\\" + i);
		}
		for (int i = 0; i < 3; i++)
			s(LETTER + i, "\\0", "\\0");
		s(RESUME, "Resume", "Weiter");
		s(RESTART, "Restart level", "Level neu starten");
		s(QUIT, "Quit", "Aufgeben");
		s(ASKQUIT, "Quit this game?", "Dieses Spiel aufgeben?");
		// code: \1 = secrets found (achievements) of the hero or level
		s(SECRETS, "Secrets found: \\1 of 10", "Geheimnisse: \\1 von 10");
		s(GAMEOVER, "Game over", "Spiel vorbei");
		s(RETRY, "Try again", "Nochmal");
		s(TIMEUP, "Time is up!", "Die Zeit ist um!");
		s(CLEARED, "Stage cleared!", "Stufe geschafft!");
		s(NEXTSTAGE, "Next stage", "Nächste Stufe");
		s(READY, "Get ready!", "Mach dich bereit!");
		s(START, "Start", "Los");
		s(RESULTS, "Results", "Ergebnis");
		String[] heroes = { "Ash", "Bea", "Cy", "Dee" };
		for (int i = 0; i < 4; i++)
			s(HERONAME + i, heroes[i], heroes[i]);
		s(STATJUMP, "Jump", "Sprung");
		s(STATSPEED, "Speed", "Tempo");
		s(STATPOWER, "Power", "Kraft");
		s(STATRANGE, "Range", "Reichweite");
		// code (onEnter 10): help titles 78, 79, 80, 71 and pages 81-82, 88-91, 100, 101 (\0 = version)
		s(78, "How to play", "Spielanleitung");
		s(79, "Items", "Gegenstände");
		s(80, "Game modes", "Spielarten");
		s(71, "About", "Info");
		s(81, "Run and jump through each map, fire at the monsters and reach the exit. Every map hides a secret.|Touching a monster costs a life; with no lives left the game is over.",
				"Lauf und spring durch jede Karte, schieß auf die Monster und erreiche den Ausgang. Jede Karte hat ein Geheimnis.|Wer ein Monster berührt, verliert ein Leben; ohne Leben ist das Spiel vorbei.");
		s(82, "Each of the four heroes has a world of his own. Finish every world to open the last door.|Your progress is saved after each map.",
				"Jeder der vier Helden hat eine eigene Welt. Schaffe alle Welten, um die letzte Tür zu öffnen.|Der Spielstand wird nach jeder Karte gespeichert.");
		s(88, "Fruit and gems give points. Collect as many as you can.", "Früchte und Edelsteine geben Punkte. Sammle so viele du kannst.");
		s(89, "A key opens a locked door somewhere in the map.", "Ein Schlüssel öffnet irgendwo auf der Karte eine verschlossene Tür.");
		s(90, "The treasure of a map is worth 5000 points.", "Der Schatz einer Karte ist 5000 Punkte wert.");
		s(91, "Finish a map without losing a life for a bonus of 20000 points.", "Schaffe eine Karte ohne Lebensverlust für 20000 Bonuspunkte.");
		s(100, "Story: the heroes' worlds in turn, then the last battle.|Survival: random stages with a rule each: few shots, no weapon, a clock or double speed.|Tutorial: learn the moves.",
				"Geschichte: die Welten der Helden nacheinander, dann der letzte Kampf.|Überleben: zufällige Stufen mit je einer Regel: wenig Schüsse, keine Waffe, eine Uhr oder doppeltes Tempo.|Übungslevel: lerne die Bewegungen.");
		s(101, "A platform game for 480x360 screens.|Version \\0", "Ein Jump-and-Run für 480x360 Bildschirme.|Version \\0");
		// code: 84, 92, 96 get the key names \1..\6 = 1..6, \7 = 8, \8 and \9 = strings 127 and 128
		s(84, "", "");
		s(CONTROLPAGE, "\\4 \\6: walk|\\2: jump|\\1 \\3: jump to the side|\\5: fire|\\7: enter a door|\\9: pause",
				"\\4 \\6: gehen|\\2: springen|\\1 \\3: seitlich springen|\\5: schießen|\\7: durch eine Tür|\\9: Pause");
		s(CONTROLPAGE + 1, "In the menus the arrow keys move, \\5 or the \\8 selects and the \\9 goes back.",
				"In den Menüs bewegen die Pfeiltasten, \\5 oder die \\8 wählt, die \\9 geht zurück.");
		s(CONTROLPAGE + 2, "During play the \\9 opens the pause menu: resume, restart the level, sound, vibration or quit.",
				"Im Spiel öffnet die \\9 das Pausemenü: weiter, Level neu starten, Ton, Vibration oder aufgeben.");
		s(CONTROLPAGE + 3, "On a touch screen tap a menu item to choose it; during play the edges of the screen are the keys.",
				"Auf einem Touchscreen tippe einen Menüpunkt an; im Spiel sind die Ränder des Bildschirms die Tasten.");
		s(96, "", "");
		s(127, "left soft key", "linke Softtaste");
		s(128, "right soft key", "rechte Softtaste");
		// + vars[19] (level 0..10)
		String[][] levels = { { "World of Ash", "Welt von Ash" }, { "World of Bea", "Welt von Bea" }, { "World of Cy", "Welt von Cy" },
				{ "World of Dee", "Welt von Dee" }, { "Training ground", "Übungsplatz" }, { "Hall of doors", "Halle der Türen" },
				{ "The last battle", "Der letzte Kampf" }, { "Survival 1", "Überleben 1" }, { "Survival 2", "Überleben 2" },
				{ "Survival 3", "Überleben 3" }, { "Survival 4", "Überleben 4" } };
		for (int i = 0; i < levels.length; i++)
			s(LEVELNAME + i, levels[i][0], levels[i][1]);
		// + vars[15] (survival rule, EnemyManager.mode)
		s(RULE, "Only a few shots!", "Nur wenige Schüsse!");
		s(RULE + 1, "No weapon this time!", "Diesmal ohne Waffe!");
		s(RULE + 2, "Beat the clock!", "Schlag die Uhr!");
		s(RULE + 3, "Everything is faster!", "Alles ist schneller!");
		for (int i = 0; i < 4; i++)
			s(RUN + i, "Run, " + heroes[i] + ", run!", "Lauf, " + heroes[i] + ", lauf!");
		s(STORY, "Long ago four friends lived in peace, each in a world of his own.", "Vor langer Zeit lebten vier Freunde in Frieden, jeder in seiner Welt.");
		s(STORY + 1, "Then the monsters came and carried off their treasures.", "Dann kamen die Monster und raubten ihre Schätze.");
		s(STORY + 2, "Now the friends set out to win them back.", "Nun ziehen die Freunde los, um sie zurückzuholen.");
		s(ENDING, "The last monster is beaten.", "Das letzte Monster ist besiegt.");
		s(ENDING + 1, "The treasures are home again.", "Die Schätze sind wieder zu Hause.");
		s(ENDING + 2, "And the four friends rest at last. The end.", "Und die vier Freunde ruhen sich endlich aus. Ende.");
		s(NEWHERO, "Now playing", "Jetzt spielt");
		s(CHASE, "Chase!", "Flucht!");
		s(ASKSKIP, "End the tutorial?", "Übungslevel beenden?");
		s(CHOOSELANG, "Choose a language", "Sprache wählen");
		s(ASKSOUND, "Play with sound?", "Mit Ton spielen?");
		s(NAMEHELP, "Up and down: letter. Left and right: place.", "Hoch und runter: Buchstabe. Links und rechts: Stelle.");
		s(LEVEL, "Level \\0", "Level \\0");
		s(SECRETLEVEL, "Secret level \\0", "Geheimlevel \\0");
		// code: the messages of EnemyManager's eventTable (text id + index), shown by menu 3
		// screens 6 and 7 while they last
		s(143, "The boss is beaten!", "Der Boss ist besiegt!");
		s(144, "The boss falls!", "Der Boss stürzt!");
		for (int w = 0; w < 4; w++)
		{
			s(150 + w, "A friend is free!", "Ein Freund ist frei!");
			s(154 + 3 * w, "Here they come!", "Da kommen sie!");
			s(155 + 3 * w, "That was your last life!", "Das war dein letztes Leben!");
			s(156 + 3 * w, "Wave beaten!", "Welle geschafft!");
			s(207 + w, "Survive the waves!", "Überstehe die Wellen!");
			s(212 + w, "Watch out!", "Vorsicht!");
		}
		s(166, "Find the way out!", "Finde den Ausweg!");
		s(167, "That was your last life!", "Das war dein letztes Leben!");
		s(168, "One more hit!", "Noch ein Treffer!");
		String[][] tutorial = { { "Welcome to the training ground!", "Willkommen auf dem Übungsplatz!" },
				{ "Walk with 4 and 6.", "Geh mit 4 und 6." }, { "Jump with 2.", "Spring mit 2." },
				{ "1 and 3 jump to the side.", "1 und 3 springen zur Seite." }, { "Fire with 5.", "Schieß mit 5." },
				{ "Climb up there!", "Kletter da hinauf!" }, { "A monster! Fire at it.", "Ein Monster! Schieß darauf." },
				{ "Well done!", "Gut gemacht!" }, { "Take the item.", "Nimm den Gegenstand." },
				{ "That is the exit.", "Das ist der Ausgang." }, { "Step into the exit to finish.", "Geh in den Ausgang, um fertig zu werden." } };
		for (int i = 0; i < tutorial.length; i++)
			s(187 + i, tutorial[i][0], tutorial[i][1]);
		s(198, "All clear!", "Alles frei!");
		s(199, "A big one!", "Ein Großer!");
		s(200, "Level complete!", "Level geschafft!");
		s(201, "Choose a world door.", "Wähle eine Weltentür.");
		s(206, "Find the exit!", "Finde den Ausgang!");
		s(211, "The last battle!", "Der letzte Kampf!");
		s(216, "A door has opened!", "Eine Tür ist offen!");
		// code: \0 = the time left (EnemyManager.shotsLeft)
		s(217, "Time: \\0", "Zeit: \\0");
		s(218, "Time left: \\0", "Restzeit: \\0");
		s(219, "Perfect! 20000 bonus", "Perfekt! 20000 Bonus");
		s(220, "Perfect!", "Perfekt!");
		s(221, "2000 bonus!", "2000 Bonus!");
		s(222, "All worlds done! The last door is open.", "Alle Welten geschafft! Die letzte Tür ist offen.");

		// /hdr (big-endian): language count, ids 0..N-1; per language a string count, then per
		// string id a character count and the UTF-16 characters
		int n = T.lastKey() + 1;
		B h = new B().u8(LANGUAGES);
		for (int l = 0; l < LANGUAGES; l++)
			h.u8(l);
		for (int l = 0; l < LANGUAGES; l++)
		{
			h.be16(n);
			for (int id = 0; id < n; id++)
			{
				String t = T.containsKey(id) ? T.get(id)[l] : "";
				h.be16(t.length());
				for (char c : t.toCharArray())
				{
					if (!inFont(c))
						throw new IllegalStateException("no glyph for " + c + " in string " + id);
					h.be16(c);
				}
			}
		}
		write("/hdr", h.get());
	}

	// ---------------------------------------------------------------- fonts

	// the fonts hold ' '..'~' and the Latin-1 letters 0xA0..0xFF
	static boolean inFont(char c)
	{
		return c >= 32 && c < 127 || c >= 160 && c < 256;
	}

	static void fonts() throws IOException
	{
		font("/m_font", 9, 14, 0xffffffff);		// style 0, text
		font("/m_hfont", 9, 14, 0xffffe040);	// style 1, focused text
		font("/m_tfont", 14, 22, 0xff80c0ff);	// style 2, titles
	}

	/**
	 * A font sprite: <name>.png holds a placeholder glyph a cell (a box: capitals and digits tall,
	 * small letters short, other signs small), <name>.rff (big-endian) the glyph count and per
	 * glyph the character, x, y, width, height of its cell.
	 */
	static void font(String name, int cw, int ch, int argb) throws IOException
	{
		List<Character> chars = new ArrayList<>();
		for (char c = 0; c < 256; c++)
			if (inFont(c))
				chars.add(c);
		int cols = 16, rows = (chars.size() + cols - 1) / cols;
		BufferedImage img = new BufferedImage(cols * cw, rows * ch, BufferedImage.TYPE_INT_ARGB);
		B rff = new B().be16(chars.size());
		int cap = ch / 7, base = ch - ch / 7 - 1, small = ch * 3 / 7;
		for (int g = 0; g < chars.size(); g++)
		{
			char c = chars.get(g);
			int gx = g % cols * cw, gy = g / cols * ch;
			if (Character.isUpperCase(c) || Character.isDigit(c))
				rect(img, gx + 1, gy + cap, cw - 3, base - cap + 1, argb, Character.isDigit(c));
			else if (Character.isLowerCase(c))
				rect(img, gx + 1, gy + small, cw - 3, base - small + 1, argb, false);
			else if (c != ' ' && c != 160)
				rect(img, gx + cw / 2 - 1, gy + base - 2, 2, 3, argb, true);
			rff.be16(c).be16(gx).be16(gy).u8(cw, ch);
		}
		write(name + ".png", img);
		write(name + ".rff", rff.get());
	}

	static void rect(BufferedImage img, int x, int y, int w, int h, int argb, boolean filled)
	{
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				if (filled || i == 0 || j == 0 || i == w - 1 || j == h - 1)
					img.setRGB(x + i, y + j, argb);
	}

	// ---------------------------------------------------------------- sprites

	/**
	 * .spr: 4 ignored bytes, then chunks (2 ASCII id, u16 length, data; little-endian): HD frame
	 * count, alias count, image count; FR the piece count of each frame; Ss, Ds, Os each piece's
	 * source x, y in <name>.png, width, height (each shifted left by one) and offset x, y. Each
	 * frame is one piece {x, y, w, h} of the image, or none when null.
	 */
	static byte[] spr(int[][] frames, int dx, int dy)
	{
		B fr = new B(), ss = new B(), ds = new B(), os = new B();
		for (int[] f : frames)
		{
			fr.u8(f == null ? 0 : 1);
			if (f != null)
			{
				ss.le16(f[0]).le16(f[1]);
				ds.le16(f[2] << 1).le16(f[3] << 1);
				os.le16(dx).le16(dy);
			}
		}
		B b = new B().u8(0, 0, 0, 0);
		chunk(b, "HD", new B().le16(frames.length).le16(0).u8(1).get());
		chunk(b, "FR", fr.get());
		chunk(b, "Ss", ss.get());
		chunk(b, "Ds", ds.get());
		chunk(b, "Os", os.get());
		return b.get();
	}

	static void chunk(B b, String id, byte[] data)
	{
		b.u8(id.charAt(0), id.charAt(1)).le16(data.length).add(data);
	}

	/**
	 * .anim: 0xDD, 2 skipped bytes, version 1, the sequence count (u16), 4 + 2 x count skipped
	 * bytes; per sequence a direction mask (one direction), a skipped byte, the control (0 play
	 * once, 1 loop), 2 skipped bytes, the stride (ticks a frame), the frame count (u16), then
	 * direction 6 (the one SpriteAnimation.draw asks for) and the frame numbers.
	 */
	static byte[] anim(int stride, int[]... seqs)
	{
		B b = new B().u8(0xDD, 0, 0, 1).le16(seqs.length).add(new byte[4 + 2 * seqs.length]);
		for (int[] s : seqs)
		{
			b.u8(0x40, 0, s.length > 1 ? 1 : 0, 0, 0, stride).le16(s.length).u8(6);
			for (int f : s)
				b.u8(f);
		}
		return b.get();
	}

	/** n frames of w x h side by side in one image. */
	static int[][] row(int n, int w, int h)
	{
		int[][] f = new int[n][];
		for (int i = 0; i < n; i++)
			f[i] = new int[] { i * w, 0, w, h };
		return f;
	}

	/** The image of a sprite: each frame's piece a flat box with a lighter border. */
	static BufferedImage boxes(int[][] frames, int w, int h, int argb)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int light = argb | 0x606060;
		for (int[] f : frames)
			if (f != null)
			{
				rect(img, f[0], f[1], f[2], f[3], argb, true);
				rect(img, f[0], f[1], f[2], f[3], light, false);
			}
		return img;
	}

	static void sprite(String name, int[][] frames, int w, int h, int dx, int dy, int argb) throws IOException
	{
		write(name + ".spr", spr(frames, dx, dy));
		write(name + ".png", boxes(frames, w, h, argb));
	}

	static void sprites() throws IOException
	{
		// /m_sft (MenuScreen.init, drawSoftKeys, drawArrow): frames 0 yes (id 33), 1 no (29), 2
		// select (26, 102), 3 skip (42), 4 back (28), 5 continue (43), 6 pause (135), 7-10 the
		// up, down, left and right arrows; sequence n shows frame n
		int[][] sft = new int[11][];
		for (int i = 0; i < 7; i++)
			sft[i] = new int[] { i * 44, 0, 44, 16 };
		for (int i = 7; i < 11; i++)
			sft[i] = new int[] { 308 + (i - 7) * 14, 0, 14, 14 };
		sprite("/m_sft", sft, 364, 16, 0, 0, 0xffa0a0a0);
		int[][] seqs = new int[11][];
		for (int i = 0; i < 11; i++)
			seqs[i] = new int[] { i };
		write("/m_sft.anim", anim(1, seqs));
		// /m_ch0../m_ch3 (menu 1 tags 30-33): sequence 0 still (frame 0), 1 the chosen hero (frames
		// 1, 2); drawn centred on the point given
		int[] hero = { 0xffc04040, 0xff4060c0, 0xff40a040, 0xffc0a020 };
		for (int i = 0; i < 4; i++)
		{
			sprite("/m_ch" + i, row(3, 48, 64), 144, 64, -24, -32, hero[i]);
			write("/m_ch" + i + ".anim", anim(6, new int[] { 0 }, new int[] { 1, 2 }));
		}
		// menu 1 sprite 0, the background (480x320, drawn at 0,0 every frame)
		BufferedImage bg = new BufferedImage(480, 320, BufferedImage.TYPE_INT_ARGB);
		rect(bg, 0, 0, 480, 320, 0xff101838, true);
		write("/m_bg.png", bg);
		// menu 1 sprite 1, the rising particles: frames 6-29
		sprite("/m_fx", row(30, 4, 4), 120, 4, 0, 0, 0xff6080c0);
		// menu 1 sprite 5 and menu 3 sprite 3, tag backgrounds (frames 1, 2, 3, 5, 7)
		sprite("/m_box", row(8, 28, 28), 224, 28, 0, 0, 0xff304070);
		// menu 3 sprite 1, the secret icons of tag 53: frames 0-3 a hero's, 7 not found
		sprite("/m_icon", row(8, 24, 24), 192, 24, -12, -12, 0xff806020);
		// menu 1 sprite 6, the hero portraits (frame = hero)
		sprite("/m_face", row(4, 64, 64), 256, 64, 0, 0, 0xff505868);
		// menu 1 sprite 7, the stat bars: frame hero * 4 + level, (level + 1) x 24 pixels long
		int[][] bars = new int[16][];
		for (int i = 0; i < 16; i++)
			bars[i] = new int[] { 0, 0, (i % 4 + 1) * 24, 10 };
		sprite("/m_stat", bars, 96, 10, 0, 0, 0xff40a040);
		// menu 1 sprite 14, tag 60's emblem (frame vars[129] + 3), drawn centred
		sprite("/m_emb", row(7, 32, 32), 224, 32, -16, -16, 0xff705020);
	}

	// ---------------------------------------------------------------- menus

	// menu keys: 1 left, 2 right, 4 up, 8 down, 0x20 back (right soft key), 0x40 select (5, left
	// soft key); MenuScreen.update turns 0x10 into 0x40 and menu 1 and 3's 0x80 into 0x20
	static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, BACK = 0x20, SELECT = 0x40;
	// soft key ids (the ids MenuScreen.softKeyFrame knows)
	static final int SK_YES = 33, SK_NO = 29, SK_SELECT = 26, SK_BACK = 28, SK_CONTINUE = 43, SK_NONE = 27;
	static final int NONE = 255;
	// variable block flags: bound to a setting both ways, wrap at the limit (low 6 bits)
	static final int BIND = 0x40, WRAP = 0x80;
	// element bytes that patches write: text id (2 bytes), index, style; frame; box fill (3)
	static final int P_ID = 4, P_INDEX = 6, P_STYLE = 7, P_FRAME = 3, P_FILL = 4;
	// colours: item box, focused item box, panel, border
	static final int C_ITEM = 0x203050, C_FOCUS = 0x4070c0, C_PANEL = 0x101828, C_BORDER = 0x8090c0;

	/** One /menuNN.bin: sprite list, styles, layout elements, screens and submenus. */
	static class Menu
	{
		final List<String> sprites = new ArrayList<>();
		final List<int[]> styles = new ArrayList<>();
		final List<byte[]> els = new ArrayList<>();
		final List<byte[]> subs = new ArrayList<>();
		final TreeMap<Integer, byte[]> screens = new TreeMap<>();
		int start;
		int itemBox = -1, itemText, panelBox;
		final TreeMap<Integer, Integer> buttons = new TreeMap<>();

		/** image paths by sprite index ("" leaves the slot empty); no palettes */
		Menu(String... spriteList)
		{
			for (String s : spriteList)
				sprites.add(s);
			panelBox = box(C_PANEL, C_BORDER);
		}

		/** a style: its font sprite and line height (the title adds nothing) */
		void style(int sprite, int height)
		{
			styles.add(new int[] { sprite, height });
		}

		int el(int... b)
		{
			els.add(u8(b));
			if (els.size() > 254)
				throw new IllegalStateException("too many elements");
			return els.size() - 1;
		}

		// type 7 text: [2] w, [3] h, [4-5] id (BE), [6] index added to it, [7] style, [8] palette
		int text(int id, int index, int style) { return el(7, 1, 0, 16, id >> 8, id & 255, index, style, 0); }
		// type 8 wrapped text (in the node's box), the same and 4 unused bytes
		int wrapped(int id, int index, int style) { return el(8, 1, 0, 0, id >> 8, id & 255, index, style, 0, 0, 0, 0, 0); }
		// type 1: sprite, frame, palette; type 3: sprite (frame 0), palette
		int frame(int sprite, int frame) { return el(1, 1, sprite, frame, 0); }
		int image(int sprite) { return el(3, 1, sprite, 0); }
		// type 5 box: w, h (the node's size is used), fill, border, shadow colours, shadow flag, alpha
		int box(int fill, int border) { return el(5, 1, 0, 0, fill >> 16, fill >> 8 & 255, fill & 255, border >> 16, border >> 8 & 255, border & 255, 0, 0, 0, 0, 255); }
		// an element never drawn, for a leaf that only carries a tag
		int hidden() { return el(5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255); }

		/** A submenu: a skipped byte, patch block B (applied while its item is focused), the node. */
		int sub(byte[] patchB, byte[] node)
		{
			subs.add(new B().u8(0).add(patchB, node).get());
			return subs.size() - 1;
		}

		/**
		 * The submenu of a list item w wide: a box, with a text centred in it (tag on the text:
		 * 2 draws arrows beside it while focused). Focus colours the box and sets style 1.
		 */
		int button(int w, int tag)
		{
			if (itemBox < 0)
			{
				itemBox = box(C_ITEM, C_BORDER);
				itemText = text(0, 0, 0);
			}
			if (!buttons.containsKey(w << 8 | tag))
				buttons.put(w << 8 | tag, sub(patches(lit(itemBox, P_FILL, C_FOCUS >> 16, C_FOCUS >> 8 & 255, C_FOCUS & 255), lit(itemText, P_STYLE, 1)),
						group(0, 0, w, 26, itemBox, leaf(0, 5, w, 16, itemText, 2, tag))));
			return buttons.get(w << 8 | tag);
		}

		/**
		 * Screen record: [2-3] left and [4-5] right soft key (BE), [8] type (0 every item active,
		 * 1 cursor and text arrows, 2 cursor), [9] variable block length and the block, 2 unused
		 * bytes, two empty scroll lists, the root node.
		 */
		void screen(int id, int left, int right, int type, byte[] vars, byte[]... kids)
		{
			screens.put(id, new B().u8(0, 0).be16(left).be16(right).u8(0, 0, type, vars.length).add(vars).u8(0, 0, 0, 0)
					.add(group(0, 0, 480, 320, NONE, kids)).get());
		}

		/**
		 * A column of list items 26 high, 30 apart. Keys 4 and 8 move the cursor (wrapping); so do
		 * keys 1 and 2 unless a row uses them for its value.
		 */
		byte[] column(int x, int y, int w, Row... rows)
		{
			byte[][] nodes = new byte[rows.length][];
			int n = rows.length;
			for (int i = 0; i < n; i++)
			{
				Row r = rows[i];
				int up = i == 0 ? n - 1 : -1, down = i == n - 1 ? 1 - n : 1;
				int sub = button(w, r.steps ? 2 : 0);
				byte[] label = r.indexVar >= 0 ? patches(lit(itemText, P_ID, r.id >> 8, r.id & 255), fromVar(itemText, P_INDEX, 1, r.indexVar))
						: patches(lit(itemText, P_ID, r.id >> 8, r.id & 255));
				nodes[i] = item(x, y + 30 * i, w, 26, sub, label, act(r.action, up, down, r.steps ? 0 : up, r.steps ? 0 : down, r.entries));
			}
			return group(0, 0, 480, 320, NONE, nodes);
		}

		/** Title text of a screen, centred at y, in style 2. */
		byte[] title(int id, int y)
		{
			return leaf(0, y, 480, 24, text(id, 0, 2), 2, 0);
		}

		/** Text shown with patch block A (values from variables): an item no one can select. */
		byte[] dynamic(byte[] patchA, byte[] node)
		{
			return item(0, 0, 480, 320, sub(patches(), node), patchA, null);
		}

		/**
		 * Header (17 bytes, little-endian): [2-3] screen table, [4-5] submenu table, [6-7] layout
		 * block, [8-9] style table (which ends the layout block), [12-13] sprite list, [16] start
		 * screen. Layout block: a u16 offset per element, then the elements. Styles: 6 bytes each,
		 * [0] font sprite, [1] height, [4] title height adjustment. Screen table: count, u16 offsets.
		 * Submenu table: u16 offsets. Sprite list: count, then per sprite the image path, the
		 * palette path and an unused string (NUL-terminated).
		 */
		byte[] file()
		{
			B layout = new B();
			int pos = 2 * els.size();
			for (byte[] e : els)
			{
				layout.le16(pos);
				pos += e.length;
			}
			for (byte[] e : els)
				layout.add(e);
			B st = new B();
			for (int[] s : styles)
				st.u8(s[0], s[1], 0, 0, 0, 0);
			int count = screens.lastKey() + 1;
			byte[] empty = new B().u8(0, 0).be16(SK_NONE).be16(SK_NONE).u8(0, 0, 2, 0, 0, 0, 0, 0).add(group(0, 0, 480, 320, NONE)).get();
			int layoutAt = 17, styleAt = layoutAt + layout.size(), screenAt = styleAt + st.size();
			B scr = new B().u8(count);
			int at = screenAt + 1 + 2 * count;
			for (int i = 0; i < count; i++)
			{
				scr.le16(at);
				at += screens.getOrDefault(i, empty).length;
			}
			for (int i = 0; i < count; i++)
				scr.add(screens.getOrDefault(i, empty));
			int subAt = screenAt + scr.size();
			B sb = new B();
			at = subAt + 2 * subs.size();
			for (byte[] s : subs)
			{
				sb.le16(at);
				at += s.length;
			}
			for (byte[] s : subs)
				sb.add(s);
			int spriteAt = subAt + sb.size();
			B sp = new B().u8(sprites.size());
			for (String s : sprites)
				sp.str(s).str("").str("");
			if (spriteAt + sp.size() > 0xffff)
				throw new IllegalStateException("menu too large");
			B f = new B().u8(0, 0).le16(screenAt).le16(subAt).le16(layoutAt).le16(styleAt).u8(0, 0).le16(spriteAt).u8(0, 0, start);
			return f.add(layout.get(), st.get(), scr.get(), sb.get(), sp.get()).get();
		}
	}

	/**
	 * A list item: its text id (plus a variable's value: index; a value keys 1 and 2 step: value),
	 * onAction id and action entries.
	 */
	static class Row
	{
		final int id;
		final byte[][] entries;
		int action = NONE, indexVar = -1;
		boolean steps;

		Row(int id, byte[]... entries)
		{
			this.id = id;
			this.entries = entries;
		}

		Row action(int a) { action = a; return this; }
		Row index(int var) { indexVar = var; return this; }
		Row value(int var) { steps = true; return index(var); }
	}

	// ---------------------------------------------------------------- nodes

	static byte[] xywh(int x, int y, int w, int h)
	{
		return new B().le16(x).le16(y).le16(w).le16(h).get();
	}

	/** A leaf: its element, then mode = tag << 2 | align (0 left, 1 right, 2 centre). */
	static byte[] leaf(int x, int y, int w, int h, int el, int align, int tag)
	{
		return new B().u8(2).add(xywh(x, y, w, h)).u8(el, tag << 2 | align).get();
	}

	/** A container (type 0, or 0x80 with an element drawn in its box); children are relative to it. */
	static byte[] group(int x, int y, int w, int h, int el, byte[]... kids)
	{
		B b = new B().u8(el != NONE ? 0x80 : 0).add(xywh(x, y, w, h)).u8(kids.length);
		if (el != NONE)
			b.u8(el);
		return b.add(kids).get();
	}

	/** An item (type 3; 0x83 selectable): submenu, patch block A, and if selectable its action block. */
	static byte[] item(int x, int y, int w, int h, int sub, byte[] patchA, byte[] action)
	{
		return new B().u8(action != null ? 0x83 : 3).add(xywh(x, y, w, h)).u8(sub).add(patchA, action != null ? action : new byte[0]).get();
	}

	/** A patch block: count, then the patches. */
	static byte[] patches(byte[]... p)
	{
		return new B().u8(p.length).add(p).get();
	}

	// a patch writes byte b.. of an element (offset b - 1 in the file): literal bytes, or the low n
	// bytes of a variable (most significant first)
	static byte[] lit(int el, int b, int... v)
	{
		return new B().u8(el, b - 1, v.length).u8(v).get();
	}

	static byte[] fromVar(int el, int b, int n, int var)
	{
		return u8(el, b - 1, 0x80 | n, var);
	}

	/**
	 * An action block: the move word (signed 6-bit cursor steps for keys 4, 8, 1, 2; the onAction
	 * id in the top byte, 255 none), the entries' length, the entries.
	 */
	static byte[] act(int onAction, int up, int down, int left, int right, byte[]... entries)
	{
		byte[] e = new B().add(entries).get();
		return new B().le32(up & 63 | (down & 63) << 6 | (left & 63) << 12 | (right & 63) << 18 | onAction << 24).u8(e.length).add(e).get();
	}

	// an entry: op = key bit << 4 | command, then the argument
	static byte[] op(int key, int command, int arg)
	{
		return u8(Integer.numberOfTrailingZeros(key) << 4 | command, arg);
	}

	static byte[] storeGo(int key, int screen) { return op(key, 0, screen); }	// store the variables, open a screen
	static byte[] go(int key, int screen) { return op(key, 1, screen); }			// open a screen
	static byte[] back(int key) { return op(key, 3, 0); }						// the screen the last go came from
	static byte[] inc(int key, int var) { return op(key, 4, var); }				// step a variable up (limit, wrap)
	static byte[] dec(int key, int var) { return op(key, 5, var); }
	static byte[] select(int key, int id) { return op(key, 6, id); }			// store the variables, onSelect(id)
	static byte[] set(int key, int setting, int value) { return u8(Integer.numberOfTrailingZeros(key) << 4 | 7, value, setting); }	// settings[setting] = value

	/** op with a condition: arg if vars[var] is nonzero, else alt */
	static byte[] opIf(int key, int command, int arg, int var, int alt)
	{
		return u8(0x80 | Integer.numberOfTrailingZeros(key) << 4 | command, arg, var, alt);
	}

	/** A variable block entry: variable, flags (BIND: the value is a settings index; WRAP; limit), value. */
	static byte[] v(int var, int flags, int value)
	{
		return new B().u8(var, flags).le32(value).get();
	}

	static byte[] vars(byte[]... entries)
	{
		return new B().add(entries).get();
	}

	// ---------------------------------------------------------------- menu 1: the main menu

	/** Menu 1 (canvas screens 3 and 11, then 4): start screen 0. */
	static Menu mainMenu()
	{
		// sprites: 0 background, 1 particles, 2-4 fonts, 5 tag backgrounds, 6 portraits, 7 stat
		// bars, 10 and 11 the story pictures (onAction 3 and 57 load /story<n>.png into them), 14
		// tag 60's emblem
		Menu m = new Menu("/m_bg.png", "/m_fx.spr", "/m_font.png", "/m_hfont.png", "/m_tfont.png", "/m_box.spr", "/m_face.spr", "/m_stat.spr", "", "",
				"/story0.png", "/story3.png", "", "", "/m_emb.spr");
		m.style(2, 14);
		m.style(3, 14);
		m.style(4, 22);
		m.start = 0;

		// 0 and 1: the main menu; showScreen(0) shows 1 when "more games" is ready (onSelect 2)
		for (int s = 0; s < 2; s++)
		{
			List<Row> rows = new ArrayList<>();
			rows.add(new Row(PLAY, go(SELECT, 4), go(BACK, 5)));
			rows.add(new Row(HELP, go(SELECT, 9), go(BACK, 5)));
			rows.add(new Row(SETTINGS, go(SELECT, 2), go(BACK, 5)));
			rows.add(new Row(SCORES, go(SELECT, 8), go(BACK, 5)));
			rows.add(new Row(ABOUT, set(SELECT, 3, 3), go(SELECT, 10), go(BACK, 5)));
			if (s == 1)
				rows.add(new Row(MORE, select(SELECT, 2), go(BACK, 5)));
			rows.add(new Row(EXIT, go(SELECT, 5), go(BACK, 5)));
			m.screen(s, SK_SELECT, SK_NONE, 2, vars(), m.title(MAINMENU, 16), m.column(120, 60, 240, rows.toArray(new Row[0])));
		}

		// 2: settings: variables 0, 1 and 2 bound to settings 1 (0 = sound on; onEnter(2) sets it
		// from soundOn), 2 (0 = vibration on) and 0 (language); onAction 58 and 59 apply sound and
		// vibration; leaving stores them (storeGo), and onLeave(2) applies the language and saves
		m.screen(2, SK_SELECT, SK_BACK, 2, vars(v(0, BIND | WRAP | 2, 1), v(1, BIND | WRAP | 2, 2), v(2, BIND | WRAP | LANGUAGES, 0)),
				m.title(SETTINGS, 16), m.column(120, 70, 240,
						new Row(SOUND, dec(LEFT, 0), inc(RIGHT, 0), storeGo(BACK, 0)).value(0).action(58),
						new Row(VIBRA, dec(LEFT, 1), inc(RIGHT, 1), storeGo(BACK, 0)).value(1).action(59),
						new Row(LANGUAGE, dec(LEFT, 2), inc(RIGHT, 2), storeGo(BACK, 0)).value(2),
						new Row(BACKTEXT, storeGo(SELECT, 0), storeGo(BACK, 0))));

		// 3: the hero and his stats; onAction 0 makes variable 106 (bound to setting 10) the hero
		// and sets the stat variables 99-102 (hero * 4 + level: the frame of a stat bar); select
		// starts the game in the mode setting 4 holds (onSelect 0), back returns whence it came
		int portrait = m.frame(6, 0), heroName = m.text(HERONAME, 0, 1);
		int[] statText = { STATJUMP, STATSPEED, STATPOWER, STATRANGE };
		List<byte[]> heroKids = new ArrayList<>();
		List<byte[]> heroPatch = new ArrayList<>();
		heroKids.add(leaf(208, 0, 64, 64, portrait, 0, 0));
		heroKids.add(leaf(140, 72, 200, 18, heroName, 2, 54));
		heroPatch.add(fromVar(portrait, P_FRAME, 1, 106));
		heroPatch.add(fromVar(heroName, P_INDEX, 1, 106));
		for (int i = 0; i < 4; i++)
		{
			int bar = m.frame(7, 0);
			heroKids.add(leaf(110, 104 + 26 * i, 120, 16, m.text(statText[i], 0, 0), 0, 0));
			heroKids.add(leaf(250, 107 + 26 * i, 96, 10, bar, 0, 0));
			heroPatch.add(fromVar(bar, P_FRAME, 1, 99 + i));
		}
		m.screen(3, SK_SELECT, SK_BACK, 2, vars(v(106, BIND | WRAP | 4, 10)), m.title(HEROTITLE, 16),
				item(0, 52, 480, 220, m.sub(patches(), group(0, 0, 480, 220, NONE, heroKids.toArray(new byte[0][]))),
						patches(heroPatch.toArray(new byte[0][])),
						act(0, 0, 0, 0, 0, dec(LEFT, 106), inc(RIGHT, 106), dec(UP, 106), inc(DOWN, 106), select(SELECT, 0), back(BACK))));

		// 4: play: continue (onAction 2: variable 120 = a game is saved; without one select stays
		// here), a new game (onSelect 3: reset, save, the story) or survival; setting 4 is the
		// mode onSelect 0 starts: 1 story, 0 survival
		m.screen(4, SK_SELECT, SK_BACK, 2, vars(v(120, BIND, 62)), m.title(PLAY, 16), m.column(120, 80, 240,
				new Row(CONTINUEGAME, set(SELECT, 4, 1), opIf(SELECT, 1, 3, 120, 4), go(BACK, 0)).index(120).action(2),
				new Row(NEWGAME, set(SELECT, 4, 1), select(SELECT, 3), go(BACK, 0)),
				new Row(SURVIVAL, set(SELECT, 4, 0), go(SELECT, 3), go(BACK, 0)),
				new Row(BACKTEXT, go(SELECT, 0), go(BACK, 0))));

		// 5: exit? (onSelect 1 saves and ends)
		m.screen(5, SK_SELECT, SK_BACK, 2, vars(), m.title(ASKEXIT, 80), m.column(120, 130, 240,
				new Row(YES, select(SELECT, 1), go(BACK, 0)), new Row(NO, go(SELECT, 0), go(BACK, 0))));

		// 6: the story of a new game: picture vars[124] (onAction 3 loads /story<n>.png into
		// sprite 10 and opens screen 16 after picture 2) and its caption
		story(m, 6, 10, 124, STORY, 3, go(BACK, 4));
		// 7: the ending, after a finished game (menu 3 leaves here): pictures 3, 4, 0 (onAction 57,
		// sprite 11), then the main menu
		story(m, 7, 11, 125, ENDING, 57, go(BACK, 0));

		// 8: high scores: the story table (11) or the survival (main) table (13)
		m.screen(8, SK_SELECT, SK_BACK, 2, vars(), m.title(SCORES, 16), m.column(120, 90, 240,
				new Row(STORYSCORES, go(SELECT, 11), go(BACK, 0)), new Row(SURVSCORES, go(SELECT, 13), go(BACK, 0)),
				new Row(BACKTEXT, go(SELECT, 0), go(BACK, 0))));

		// 9: help: topics 0-2 (setting 3) on screen 10, the controls (12) and the tutorial (setting
		// 4 = 3; back here when it ends)
		m.screen(9, SK_SELECT, SK_BACK, 2, vars(), m.title(HELP, 16), m.column(120, 56, 240,
				new Row(78, set(SELECT, 3, 0), go(SELECT, 10), go(BACK, 0)), new Row(79, set(SELECT, 3, 1), go(SELECT, 10), go(BACK, 0)),
				new Row(80, set(SELECT, 3, 2), go(SELECT, 10), go(BACK, 0)), new Row(CONTROLS, go(SELECT, 12), go(BACK, 0)),
				new Row(TUTORIAL, set(SELECT, 4, 3), select(SELECT, 0), go(BACK, 0)), new Row(BACKTEXT, go(SELECT, 0), go(BACK, 0))));

		// 10: a help topic: onEnter(10) puts the title id in vars[0] (+ vars[1]) and the page id
		// in vars[2] (+ page vars[3]); onAction 1 turns the pages (keys 1, 2) and goes back (key
		// 0x20: 9, or 0 for "about"); keys 4 and 8 scroll the text
		int head = m.text(0, 0, 2), page = m.wrapped(0, 0, 0);
		m.screen(10, SK_NONE, SK_BACK, 1, vars(),
				m.dynamic(patches(fromVar(head, P_ID, 2, 0), fromVar(head, P_INDEX, 1, 1)), leaf(0, 16, 480, 24, head, 2, 0)),
				item(40, 56, 400, 224, m.sub(patches(), leaf(0, 0, 400, 224, page, 0, 0)),
						patches(fromVar(page, P_ID, 2, 2), fromVar(page, P_INDEX, 1, 3)), act(1, 0, 0, 0, 0)));

		// 11: the story table (the alternate one)
		m.screen(11, SK_SELECT, SK_BACK, 2, vars(), m.title(STORYSCORES, 16), scoreRows(m, 60),
				m.column(120, 230, 240, new Row(BACKTEXT, go(SELECT, 8), go(BACK, 8))));

		// 12: the controls: pages vars[3] 0-3 (keys 1, 2 step it, onAction 126 wraps it)
		int controls = m.wrapped(CONTROLPAGE, 0, 0);
		m.screen(12, SK_NONE, SK_BACK, 1, vars(v(3, WRAP, 0)), m.title(CONTROLS, 16),
				item(40, 56, 400, 224, m.sub(patches(), leaf(0, 0, 400, 224, controls, 0, 0)), patches(fromVar(controls, P_INDEX, 1, 3)),
						act(126, 0, 0, 0, 0, dec(LEFT, 3), inc(RIGHT, 3), go(BACK, 9))));

		// 13: the survival table (the main one), also after its name entry; onAction 18 goes on
		// to the high scores (8)
		m.screen(13, SK_CONTINUE, SK_BACK, 2, vars(), m.title(SURVSCORES, 16), scoreRows(m, 60),
				m.column(120, 230, 240, new Row(CONTINUE, go(BACK, 8)).action(18)));

		// 15: name entry for the main table (canvas screen 11 opens it; onEnter(15) goes to 13
		// without a new high score)
		nameEntry(m, 15, group(0, 0, 0, 0, NONE));

		// 16: the hero of a new game, after the story: the focused hero animates (onAction 53-56
		// set vars[123] and setting 10); select shows his stats (3), back the story again
		byte[][] kids = new byte[11][];
		int card = m.box(C_ITEM, C_BORDER), cardName = m.text(HERONAME, 0, 0), hidden = m.hidden();
		int cardSub = m.sub(patches(lit(card, P_FILL, C_FOCUS >> 16, C_FOCUS >> 8 & 255, C_FOCUS & 255), lit(cardName, P_STYLE, 1)),
				group(0, 0, 100, 150, card, leaf(0, 126, 100, 18, cardName, 2, 0)));
		kids[0] = m.title(HEROTITLE, 16);
		for (int i = 0; i < 4; i++)
		{
			int prev = i == 0 ? 3 : -1, next = i == 3 ? -3 : 1;
			kids[1 + i] = item(22 + 115 * i, 56, 100, 150, cardSub, patches(lit(cardName, P_INDEX, i)),
					act(53 + i, prev, next, prev, next, go(SELECT, 3), go(BACK, 6)));
			kids[5 + i] = leaf(22 + 115 * i, 56, 100, 120, hidden, 0, 30 + i);
		}
		kids[9] = leaf(224, 222, 32, 32, hidden, 0, 60);
		kids[10] = leaf(0, 258, 480, 18, m.text(SECRETS, 0, 0), 2, 0);
		m.screen(16, SK_SELECT, SK_BACK, 2, vars(), kids);
		return m;
	}

	/** A story screen: picture sprite n (onAction a loads the next), its caption text + vars[var]. */
	static void story(Menu m, int screen, int sprite, int var, int caption, int action, byte[] back)
	{
		int picture = m.image(sprite), text = m.wrapped(caption, 0, 0);
		m.screen(screen, SK_CONTINUE, SK_BACK, 0, vars(v(var, 4, 0)),
				item(0, 0, 480, 320, m.sub(patches(), group(0, 0, 480, 320, NONE, leaf(0, 0, 480, 320, picture, 0, 0),
						leaf(0, 236, 480, 44, m.panelBox, 0, 0), leaf(20, 240, 440, 40, text, 2, 0))),
						patches(fromVar(text, P_INDEX, 1, var)), act(action, 0, 0, 0, 0, inc(SELECT, var), back)));
	}

	/** Five rows of a score table: names (text 50 + rank) and scores (45 + rank). */
	static byte[] scoreRows(Menu m, int y)
	{
		byte[][] rows = new byte[10][];
		for (int i = 0; i < 5; i++)
		{
			rows[2 * i] = leaf(140, y + 30 * i, 100, 18, m.text(NAME, i, 0), 0, 0);
			rows[2 * i + 1] = leaf(240, y + 30 * i, 100, 18, m.text(SCORE, i, 0), 1, 0);
		}
		return group(0, 0, 480, 320, NONE, rows);
	}

	/**
	 * Name entry over a background: three letters of the new entry (text 55 + place); tags 45-47
	 * put the tag sprite's frame 1 behind the place being edited (vars[121]); onAction 40 writes
	 * letter vars[122] (keys 4, 8), reads the place's letter back (keys 1, 2) and confirms (0x40).
	 */
	static void nameEntry(Menu m, int screen, byte[] background)
	{
		byte[][] kids = new byte[8][];
		kids[0] = background;
		kids[7] = m.title(NEWHIGH, 30);
		kids[1] = leaf(0, 80, 480, 18, m.text(ENTERNAME, 0, 0), 2, 0);
		for (int i = 0; i < 3; i++)
			kids[2 + i] = leaf(198 + 30 * i, 120, 28, 28, m.text(LETTER, i, 2), 2, 45 + i);
		kids[5] = leaf(0, 180, 480, 18, m.text(NAMEHELP, 0, 0), 2, 0);
		kids[6] = item(0, 110, 480, 50, m.sub(patches(), group(0, 0, 480, 50, NONE)), patches(),
				act(40, 0, 0, 0, 0, inc(UP, 122), dec(DOWN, 122), dec(LEFT, 121), inc(RIGHT, 121)));
		m.screen(screen, SK_SELECT, SK_NONE, 2, vars(v(121, 3, 0), v(122, WRAP | 27, 0)), kids);
	}

	// ---------------------------------------------------------------- menu 2: start-up

	/** Menu 2 (canvas screens 0, 1): the language on a first start (0), then sound (1). */
	static Menu startupMenu()
	{
		Menu m = new Menu("/m_font.png", "/m_hfont.png", "/m_tfont.png");
		m.style(0, 14);
		m.style(1, 14);
		m.style(2, 22);
		m.start = 0;
		// 0: the languages by name (string n names language n); onAction 0 takes language 0, the
		// other item sets setting 0 itself; onLeave(2, 0) applies setting 0
		m.screen(0, SK_SELECT, SK_NONE, 2, vars(), m.title(CHOOSELANG, 60), m.column(120, 120, 240,
				new Row(0, go(SELECT, 1)).action(0), new Row(1, set(SELECT, 0, 1), go(SELECT, 1))));
		// 1: sound? setting 1 = 0 plays sound; onSelect 0 saves and shows the logos
		m.screen(1, SK_SELECT, SK_NONE, 2, vars(), m.title(ASKSOUND, 60), m.column(120, 120, 240,
				new Row(YES, set(SELECT, 1, 0), select(SELECT, 0)), new Row(NO, set(SELECT, 1, 1), select(SELECT, 0))));
		return m;
	}

	// ---------------------------------------------------------------- menu 3: in game

	/** Menu 3 (canvas screens 5-7, 9, 10, 12), drawn over the game: each screen draws its own panel. */
	static Menu gameMenu()
	{
		// sprites: 0, 2, 4 fonts, 1 the secret icons (tag 53), 3 tag backgrounds (tags 45-52, 58)
		Menu m = new Menu("/m_font.png", "/m_icon.spr", "/m_hfont.png", "/m_box.spr", "/m_tfont.png");
		m.style(0, 14);
		m.style(2, 14);
		m.style(4, 22);
		m.start = 6;
		byte[] panel = leaf(60, 36, 360, 244, m.panelBox, 0, 0);

		// 0: end the tutorial? (canvas screen 12: 0x40 ends the map, 0x20 plays on)
		m.screen(0, SK_YES, SK_NO, 2, vars(), leaf(90, 110, 300, 60, m.panelBox, 0, 0), m.title(ASKSKIP, 128));
		// 1: pause: variables 0 and 1 as in menu 1's settings (onAction 55, 56 apply them); back
		// resumes (onSelect 0 stores them)
		m.screen(1, SK_SELECT, SK_BACK, 2, vars(v(0, BIND | WRAP | 2, 1), v(1, BIND | WRAP | 2, 2)), panel, m.title(PAUSED, 44),
				m.column(120, 84, 240, new Row(RESUME, select(SELECT, 0), select(BACK, 0)), new Row(RESTART, select(SELECT, 2), select(BACK, 0)),
						new Row(SOUND, dec(LEFT, 0), inc(RIGHT, 0), select(BACK, 0)).value(0).action(55),
						new Row(VIBRA, dec(LEFT, 1), inc(RIGHT, 1), select(BACK, 0)).value(1).action(56),
						new Row(QUIT, go(SELECT, 11), select(BACK, 0))));
		// 2: survival over (canvas screen 9): onSelect 1 goes to the name entry of menu 1
		m.screen(2, SK_SELECT, SK_NONE, 2, vars(), panel, m.title(TIMEUP, 80), m.column(120, 160, 240, new Row(CONTINUE, select(SELECT, 1))));
		// 3: game over, no lives left: retry (onSelect 2) or quit (onSelect 1)
		m.screen(3, SK_SELECT, SK_NONE, 2, vars(), panel, m.title(GAMEOVER, 80), m.column(120, 140, 240,
				new Row(RETRY, select(SELECT, 2)), new Row(QUIT, select(SELECT, 1))));
		// 4: survival stage cleared: the next random stage (onSelect 3) or quit
		m.screen(4, SK_SELECT, SK_NONE, 2, vars(), panel, m.title(CLEARED, 80), m.column(120, 140, 240,
				new Row(NEXTSTAGE, select(SELECT, 3)), new Row(QUIT, select(SELECT, 1))));
		// 5: survival stage intro (canvas screen 10): the rule of EnemyManager.mode (vars[15]);
		// onSelect 4 plays
		int rule = m.text(RULE, 0, 0);
		m.screen(5, SK_SELECT, SK_NONE, 2, vars(), panel, m.title(READY, 60),
				m.dynamic(patches(fromVar(rule, P_INDEX, 1, 15)), leaf(60, 120, 360, 18, rule, 2, 0)),
				m.column(120, 200, 240, new Row(START, select(SELECT, 4))));
		// 6 and 7: messages during play (EnemyManager.showMessage): text vars[16] + vars[17]; 7 the
		// tutorial's and the other boxed ones, at the top
		message(m, 6, 190);
		message(m, 7, 40);
		// 8: level intro (canvas screen 10): map number (text 169), level vars[19], its secret
		// (tag 53) and the secrets found (62); 9: a secret level's; 10: a chase's (vars[0] the hero)
		int level = m.text(LEVELNAME, 0, 0);
		byte[] levelName = m.dynamic(patches(fromVar(level, P_INDEX, 1, 19)), leaf(60, 96, 360, 18, level, 2, 0));
		m.screen(8, SK_SELECT, SK_NONE, 2, vars(), panel, m.title(LEVEL, 60), levelName, leaf(224, 124, 32, 32, m.hidden(), 0, 53),
				leaf(60, 170, 360, 18, m.text(SECRETS, 0, 0), 2, 0), m.column(120, 210, 240, new Row(START, select(SELECT, 4))));
		m.screen(9, SK_SELECT, SK_NONE, 2, vars(), panel, m.title(SECRETLEVEL, 60), levelName,
				m.column(120, 210, 240, new Row(START, select(SELECT, 4))));
		int run = m.text(RUN, 0, 0);
		m.screen(10, SK_SELECT, SK_NONE, 2, vars(), panel, m.title(CHASE, 60),
				m.dynamic(patches(fromVar(run, P_INDEX, 1, 0)), leaf(60, 120, 360, 18, run, 2, 0)),
				m.column(120, 210, 240, new Row(START, select(SELECT, 4))));
		// 11: quit this game? (from the pause menu)
		m.screen(11, SK_SELECT, SK_BACK, 2, vars(), panel, m.title(ASKQUIT, 80), m.column(120, 140, 240,
				new Row(YES, select(SELECT, 1), go(BACK, 1)), new Row(NO, go(SELECT, 1), go(BACK, 1))));
		// 12: results with the story table (canvas screen 9, or after its name entry): onAction 57
		// and 70 leave (to menu 1's ending, or to screen 3 with no lives left)
		byte[] full = leaf(0, 0, 480, 320, m.panelBox, 0, 0);
		m.screen(12, SK_CONTINUE, SK_NONE, 2, vars(), full, m.title(RESULTS, 16), scoreRows(m, 56),
				m.column(120, 214, 240, new Row(CONTINUE).action(57), new Row(MAINMENU).action(70)));
		// 13: name entry for the story table (onAction 40)
		nameEntry(m, 13, full);
		// 14: the hero changed in the hall of doors (vars[19]), while the message lasts
		int now = m.text(HERONAME, 0, 1);
		m.screen(14, SK_NONE, SK_NONE, 2, vars(), leaf(90, 36, 300, 64, m.panelBox, 0, 0), m.title(NEWHERO, 42),
				m.dynamic(patches(fromVar(now, P_INDEX, 1, 19)), leaf(90, 72, 300, 18, now, 2, 0)));
		return m;
	}

	static void message(Menu m, int screen, int y)
	{
		int t = m.wrapped(0, 0, 0);
		m.screen(screen, SK_NONE, SK_NONE, 2, vars(), leaf(20, y, 440, 64, m.panelBox, 0, 0),
				m.dynamic(patches(fromVar(t, P_ID, 2, 16), fromVar(t, P_INDEX, 1, 17)), leaf(30, y + 6, 420, 52, t, 2, 0)));
	}
}
