/*
 * Drives data-driven menu screens. It reads a /menuNN.bin resource holding a header, a sprite
 * list, a screen table and a byte-coded layout tree, paints each screen by walking that tree, and
 * reacts to keys through per-screen binding records. init runs once to set up buffers, soft-key
 * metrics and the saved record. loadStage phase 0 and then phase 1 load a menu and open its first
 * screen, startScene switches screens, and unloadStage drops the menu's data. Two cursors share
 * resourceData: readPos drives the sprite list and the layout walk in paint and drawNode, while
 * scriptPos drives screen tables, bindings and var records. Per-screen values live in vars and
 * flagMask, which startScene clears, while variables persists across menus and is written to the
 * record store by saveGame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameEngine {

	/**
	 * Number of paint calls that still redraw the screen. paint decrements it and draws nothing
	 * once it reaches 0, while loadStage, startScene and updateFrame raise it again.
	 */
	public static int redrawCount;

	/**
	 * Number of the loaded menu. It names the /menuNN.bin file and selects the menu-specific
	 * branches in key handling, drawing and screen setup; only menus 1, 2 and 3 have such branches
	 * here.
	 */
	private static int menuId;

	private static StringBuffer pathBuffer;
	private static StringBuffer nameBuffer;
	/**
	 * Whole contents of the loaded menu file. Header words are little-endian: bytes 2-3 point to
	 * the screen table, 4-5 to the submenu table, 6-7 and 8-9 bound the layout bytes, 12-13 point
	 * to the sprite list, and byte 16 is the default screen.
	 */
	private static byte[] resourceData;
	/**
	 * Cursor into resourceData for the sprite list and the layout tree, advanced by
	 * readStreamByte, readShort and readString.
	 */
	private static int readPos;
	/**
	 * Separate cursor used by readUnsignedByte and readInt32 for screen records, key bindings and
	 * var records, so script reads never move a layout walk in progress.
	 */
	private static int scriptPos;
	/**
	 * Offset of a table of 16-bit offsets, one per group id, where patched groups in drawNode find
	 * their subtree.
	 */
	private static int subMenuTable;
	/**
	 * copyStart and styleTable bound the layout bytes that resetLayout copies into layout.
	 * styleTable also marks the start of the 6-byte font entries read by selectSprite, renderTitle
	 * and getPalettes.
	 */
	private static int copyStart;
	private static int styleTable;
	/**
	 * Start of the current screen's record, or -1 when the screen id is past the table. paint and
	 * applyVariables both do nothing while it is negative.
	 */
	private static int scriptOffset;

	/**
	 * Working copy of the layout bytes that patches modify. It begins with a table of 16-bit
	 * element offsets indexed by element number, which drawNode and applyPatches both read.
	 */
	private static byte[] layout;
	/**
	 * Soft key codes for the left and right HUD icons, stored as bytes and turned into frames by
	 * softKeyFrame in drawHud.
	 */
	private static byte[] hudIcons = new byte[2];
	private static TextEntry textBox;
	/**
	 * Scratch space where drawElement builds the digits of a number element.
	 */
	private static char[] charBuffer;
	private static Graphics currentGraphics;
	/**
	 * Sprites named by the menu's sprite list, in list order; an entry whose path string is empty
	 * stays null.
	 */
	private static Sprite[] sprites;
	private static Animation[] choiceImages;
	/**
	 * Line table filled by SoundManager.layoutText for a text block; element 0 is taken as
	 * scrollLimit, and drawing starts at index 1 plus the first visible line.
	 */
	private static short[] indexBuffer;

	/**
	 * scrollPos is the first visible line of a text block, scrollLimit its line count, and
	 * scrollStep the number of lines that fit the block's height.
	 */
	private static int scrollPos;
	private static int scrollLimit;
	private static int scrollStep;
	/**
	 * Packs the element offset and text id of the last text block laid out. startScene sets it to
	 * -1 so the next paint lays the text out again.
	 */
	private static int lastFrameKey;
	/**
	 * Persistent values kept across menus and saved by saveGame. Slot 0 holds the text slot, 70-74
	 * and 75-79 the two score tables, and 53-56 the item bit masks.
	 */
	public static int[] variables;

	/**
	 * Per-screen values addressed by bindings, handlers and layout patches; startScene zeroes all
	 * 256 before each screen.
	 */
	public static int[] vars;
	/**
	 * Mode byte per var from the screen's var records. Bits 0-5 give the range for the counting
	 * bindings 4 and 5, and bit 7 makes them wrap.
	 */
	private static byte[] flagMask;

	/**
	 * Counter value of the group that becomes highlighted when scrollMode is nonzero; updateFrame
	 * moves it by the steps packed in the binding record.
	 */
	private static int cursor;
	/**
	 * Read from each screen record. Mode 0 highlights every patched group and enables the second
	 * scroll axis, mode 1 makes the side arrows follow the text paging.
	 */
	private static int scrollMode;
	/**
	 * True while drawNode is inside the highlighted group. drawNode then swaps in the focus
	 * element, and drawElement adds side arrows to elements 2 and 54.
	 */
	private static boolean highlighted;
	/**
	 * Position of the highlighted group's binding record, recorded during paint. updateFrame reads
	 * bindings only while it is positive, and startScene resets it to -1, so keys act on a new
	 * screen only after a paint has found a highlighted group.
	 */
	private static int resumePos;
	/**
	 * Screen that binding types 2 and 3 return to, saved by types 0 and 1.
	 */
	private static int returnScreen;
	public static int screenId;

	/**
	 * Two scroll axes of five ints each, filled by startScene. Axis 0 moves with keys 1 and 2 and
	 * shifts nodes horizontally by scroll[1]. Axis 1 moves with keys 4 and 8 and shifts them
	 * vertically by scroll[6]. scroll[8], the axis-1 first entry, serves as the visible window
	 * height.
	 */
	private static int[] scroll = new int[10];

	/**
	 * Scratch rectangle shared by every drawNode call. Nested calls overwrite it, so drawNode
	 * copies its base position into locals and draws its own element before recursing.
	 */
	private static int[] spriteState = new int[8];

	/**
	 * Offscreen 240x40 image for the title text drawn by renderTitle and shown above the bar in
	 * drawProgress.
	 */
	private static Image titleImage;
	private static Graphics titleGraphics;
	/**
	 * Height of the rendered title, 0 until renderTitle draws it. Setting it back to 0 makes the
	 * next renderTitle call draw again.
	 */
	private static int titleHeight;

	/**
	 * lastStyle and lastPalette cache the last font selection. loadStage sets both to -1 because
	 * the sprites behind them change.
	 */
	private static int lastStyle;

	private static int lastPalette;

	/**
	 * Text slot taken from the saved record or from loadHeader, -1 until one is known.
	 */
	private static int language = -1;

	/**
	 * Result of loadHeader in init: true when the requested slot was not found. prepareScreen then
	 * opens menu 2 at the header's default screen instead of screen 1.
	 */
	private static boolean firstRun;
	private static boolean soundOn = false;

	private static final int slotCount = 8;
	/**
	 * Eight background actors, each holding x, y, a frame counter and a state. States 0-3 rise,
	 * with 1 faster and 3 slower; states 4 and 5 play an ending animation. A y at or below -20
	 * marks a free slot.
	 */
	private static int[][] actors;
	/**
	 * Ticks until the next actor spawn; lastSpawnX keeps new actors at least 20 pixels away from
	 * the previous one.
	 */
	private static int spawnTimer;

	private static int lastSpawnX;
	private static Animation softKeyAnim;

	/**
	 * Largest soft key frame height and width plus padding, measured in init and used to place the
	 * HUD icons and pointers.
	 */
	private static int softKeyBarHeight;
	private static int softKeyWidth;
	private static int iconWidth;
	private static int sideArrowWidth;
	private static int sideArrowHeight;
	/**
	 * Side arrows to draw on the soft key bar, set by updateArrows.
	 */
	private static boolean hasLeftArrow;
	private static boolean hasRightArrow;

	/**
	 * Names for the two five-row score tables; mainScoreNames pairs with variables 70-74 and
	 * altScoreNames with 75-79.
	 */
	private static TextEntry[] mainScoreNames;
	private static TextEntry[] altScoreNames;

	/**
	 * Row of the score just placed by insertScore, or -1 when the score did not place. The name
	 * entry handlers edit this row.
	 */
	public static int selectedEntry;

	/**
	 * friction and damping are passed unchanged to TrigTables.updateTiles each frame.
	 */
	private static int friction;
	private static int damping;

	/**
	 * positions, targets and velocities are one-element arrays stepped by TrigTables.updateTiles.
	 * The score screens use a nonzero targets[0] to mark a name as confirmed and reset it to 0 to
	 * resume editing.
	 */
	private static int[] positions;

	private static int[] targets;

	private static int[] velocities;

	static {
		actors = new int[slotCount][4];
		friction = 20;
		damping = 192;
	}

	/**
	 * Maps a soft key code to a frame of softKeyAnim. Codes 26 and 98 share frame 2, and unknown
	 * codes give -1, which is not drawn.
	 */
	private static final int softKeyFrame(int code) {
		// Masking is needed because hudIcons stores codes as bytes. For example 131 is stored as
		// -125, and -125 & 255 gives 131 again.
		switch (code & 255) {
		case 26:
		case 98:
			return 2;
		case 28:
			return 4;
		case 29:
			return 1;
		case 33:
			return 0;
		case 42:
			return 3;
		case 43:
			return 5;
		case 131:
			return 6;
		}
		return -1;
	}

	/**
	 * Runs once before any menu loads. It seeds the score tables with placeholder names and
	 * scores, lets loadSave replace them from the record store, reads the header, and measures the
	 * soft key frames.
	 */
	public static void init(GameScreen screen) {
		new Random();

		pathBuffer = new StringBuffer(32);

		nameBuffer = new StringBuffer(32);

		titleImage = Image.createImage(240, 40);

		titleGraphics = titleImage.getGraphics();

		variables = new int[256];
		for (int i = 0; i < 256; ++i) {
			variables[i] = 0;
		}
		mainScoreNames = new TextEntry[] { new TextEntry(3, 1),
				new TextEntry(3, 1), new TextEntry(3, 1), new TextEntry(3, 1),
				new TextEntry(3, 1) };
		mainScoreNames[0].setText("AAA");
		mainScoreNames[1].setText("BBB");
		mainScoreNames[2].setText("CCC");
		mainScoreNames[3].setText("DDD");
		mainScoreNames[4].setText("EEE");
		altScoreNames = new TextEntry[] { new TextEntry(3, 1),
				new TextEntry(3, 1), new TextEntry(3, 1), new TextEntry(3, 1),
				new TextEntry(3, 1) };
		altScoreNames[0].setText("AAA");
		altScoreNames[1].setText("BBB");
		altScoreNames[2].setText("CCC");
		altScoreNames[3].setText("DDD");
		altScoreNames[4].setText("EEE");
		// Default scores for the first table. A readable record replaces them in loadSave, and an
		// empty store replaces them with 600 down to 200.
		variables[70] = 700000;
		variables[71] = 600000;
		variables[72] = 500000;
		variables[73] = 250000;
		variables[74] = 100000;
		// loadSave returns true when no record was read. In that case -1 is requested instead of
		// the stored variables[0]. firstRun takes loadHeader's result, which is true when findSlot
		// reported the slot as missing.
		firstRun = loadHeader(!loadSave() ? variables[0] : -1);

		softKeyAnim = Animation.load("/m_sft");
		softKeyAnim.getSpriteFrame(0);
		// Takes the largest getSpriteFrame and getSpriteIndex results over frames 0-10. The code
		// uses them as the bar height and the key width.
		for (int i = 0; i < 11; ++i) {
			softKeyBarHeight = TrigTables.max(softKeyBarHeight, softKeyAnim.getSpriteFrame(i));
			softKeyWidth = TrigTables.max(softKeyWidth, softKeyAnim.getSpriteIndex(i));
		}
		// Adds 2 pixels of padding to both metrics and a further 17 to the bar height. drawHud and
		// paint halve that height to find the bar's center line.
		softKeyBarHeight += 2;
		softKeyWidth += 2;
		softKeyBarHeight += 17;
		iconWidth = softKeyAnim.getSpriteIndex(7);
		softKeyAnim.getSpriteFrame(7);
		sideArrowWidth = softKeyAnim.getSpriteIndex(9);
		sideArrowHeight = softKeyAnim.getSpriteFrame(9);
	}

	/**
	 * Points SoundManager at the current text slot and plays a menu-specific sound for menus 1 and
	 * 3. loadStage and startScene call it after the slot may have changed.
	 */
	private static void applyFont() {
		SoundManager.setSlot(language);
		if (menuId == 1) {
			SoundManager.playSound(3);
		} else if (menuId == 3) {
			SoundManager.playSound(4);
		}
	}

	/**
	 * Loading runs in phases. Phase 0 reads /menuNN.bin, where NN is the two-digit menuId, and its
	 * sprite list. Phase 1 sizes layout from header bytes 6-9 and opens the first scene. Any
	 * failure, including out of memory, only sets GameScreen.loadError.
	 */
	public static void loadStage(int id, int phase, int param) {
		try {
			switch (phase) {
			case 0:
				menuId = id;
				// Per-menu buffers are allocated again on every phase 0 and released by
				// unloadStage.
				charBuffer = new char[128];
				vars = new int[256];
				flagMask = new byte[256];
				indexBuffer = new short[128];
				textBox = new TextEntry();

				lastStyle = -1;
				lastPalette = -1;
				pathBuffer.setLength(0);
				// The two zeros at indexes 5 and 6 are replaced by the digits of menuId. For
				// example menu 12 reads /menu12.bin.
				pathBuffer.insert(0, "/menu00.bin");
				pathBuffer.setCharAt(5, (char) (48 + menuId / 10));
				pathBuffer.setCharAt(6, (char) (48 + menuId % 10));
				resourceData = Resources.readResource(pathBuffer.toString());
				applyFont();
				readPos = (resourceData[12] & 0xff | (resourceData[13] & 0xff) << 8);

				int count;
				// The sprite list is a count byte, then three zero-terminated strings per sprite:
				// an image path, an optional frame-data resource name, and a third string that is
				// read and dropped.
				sprites = new Sprite[count = readStreamByte()];
				for (int i = 0; i < count; ++i) {
					readString(pathBuffer);
					readString(nameBuffer);
					if (pathBuffer.length() > 0) {
						if (nameBuffer.length() > 0) {
							byte[] data = Resources.readResource(nameBuffer.toString());
							// Frame data has an 8-byte header whose bytes 4-5 hold the frame size,
							// and the rest splits into whole frames. For example 1208 bytes with
							// frame size 300 give (1208-8)/300 = 4 frames, and frameSize/3 = 100
							// is passed on.
							int frameSize = data[4] & 0xff | (data[5] & 0xff) << 8;
							int frameCount = (data.length - 8) / frameSize;
							sprites[i] = Sprite.loadFrames(pathBuffer
									.toString(), data, 8, frameSize / 3, frameCount,
									true);
							System.gc();
						} else {
							sprites[i] = Sprite.load(pathBuffer.toString());
						}
					}
					readString(pathBuffer);
				}
				positions = new int[1];
				targets = new int[1];
				velocities = new int[1];
				// Only menu 1 loads the four choice animations /m_ch0 to /m_ch3. drawElement draws
				// them for elements 30-33.
				if (menuId == 1) {
					choiceImages = new Animation[4];
					for (int i = 0; i < 4; ++i) {
						choiceImages[i] = Animation.load("/m_ch" + i);
					}
				}
				System.gc();
				return;
			case 1:
				// layout is sized to the byte span between header offsets 6-7 and 8-9, which is
				// the same span resetLayout copies on every paint.
				layout = new byte[(resourceData[8] & 255 | (resourceData[9] & 255) << 8)
						- (resourceData[6] & 255 | (resourceData[7] & 255) << 8)];
				int scene;
				// A positive result from prepareScreen picks the scene. Otherwise the default
				// from header byte 16 is used.
				if ((scene = prepareScreen(menuId, param)) <= 0) {
					scene = resourceData[16] & 255;
				}
				startScene(scene);
				// Ten redraws are requested so the first screen is painted several times after
				// loading.
				redrawCount = 10;
				System.gc();
				return;
			case 2:
				positions = new int[1];
				targets = new int[1];
				velocities = new int[1];
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Every failure sets the same flag, so the caller cannot tell which step failed;
			// partly built state is left as it was.
			GameScreen.loadError = 1;
		} catch (OutOfMemoryError e) {
			GameScreen.loadError = 1;
		} catch (Error e) {
			GameScreen.loadError = 1;
		}
	}

	/**
	 * Releases the menu's sprites and buffers. For menus 1-3 it first calls renderTitle with style
	 * 2, which draws only when titleHeight is 0 and reads textBox, resourceData and styleTable, so
	 * it has to run before those are dropped.
	 */
	public static void unloadStage() {
		if (resourceData != null)
			switch (menuId) {
			case 1:
				renderTitle(2);
				break;

			case 2:
				renderTitle(2);
				break;

			case 3:
				renderTitle(2);
				break;

			default:
				break;
			}
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].release();
					sprites[i] = null;
				}
			}

		}
		sprites = null;
		// choiceImages only exists for menu 1, so the other menus skip this loop.
		if (menuId == 1) {
			for (int i = 0; i < 4; i++) {
				choiceImages[i] = null;
			}

			choiceImages = null;
		}
		resourceData = null;
		textBox = null;
		layout = null;
		charBuffer = null;
		indexBuffer = null;
		vars = null;
		flagMask = null;
		velocities = null;
		targets = null;
		positions = null;
		System.gc();
	}

	/**
	 * Handles one input tick. It folds in held keys, maps keys 16 and 128, keeps one key, runs the
	 * highlighted group's bindings and menu handler, and moves the cursor and scroll axes. It then
	 * animates the background actors and steps the tile values.
	 */
	public static void updateFrame(int keysHeld, boolean justPressed) {
		if (justPressed) {
			redrawCount = 4;
		}

		keysHeld |= GameScreen.keysHeld;

		// Key 16 also counts as key 64, so both trigger whatever is bound to 64.
		if ((keysHeld & 16) != 0) {
			keysHeld |= 64;
		}
		// Key 128 on the score screens (15 in menu 1, 13 in menu 3) first reopens name editing
		// when the name was confirmed, and otherwise acts as key 1. On the other screens of those
		// menus it acts as key 32.
		if ((keysHeld & 128) != 0) {
			if (menuId == 1) {
				if (screenId == 15) {
					if (targets[0] != 0) {
						targets[0] = 0;
						setHudIcons(26, 27);
					} else {
						keysHeld |= 1;
					}
				} else {
					keysHeld |= 32;
				}
			}
			if (menuId == 3) {
				if (screenId == 13) {
					if (targets[0] != 0) {
						targets[0] = 0;
						setHudIcons(26, 27);
					} else {
						keysHeld |= 1;
					}
				} else {
					keysHeld |= 32;
				}
			}
		}
		// only the key with the highest priority is handled
		int firstKey;
		// For example keys 4 and 2 held together give key 4, and key 64, which key 16 also sets,
		// beats every other key.
		int key = firstKey = (keysHeld & 64) != 0 ? 64
				: (keysHeld & 32) != 0 ? 32
				: (keysHeld & 4) != 0 ? 4
				: (keysHeld & 8) != 0 ? 8
				: (keysHeld & 1) != 0 ? 1
				: (keysHeld & 2) != 0 ? 2
				: (keysHeld & 128) != 0 ? 128
				: (keysHeld & 256) != 0 ? 256 : 0;
		updateArrows();
		// GameScreen's screen 12 takes keys 32 and 64 directly; both go to screen 6, and 64 first
		// resets progress.
		if (GameScreen.getScreenId() == 12) {
			if (key == 32) {
				GameScreen.changeScreen(6);
			} else if (key == 64) {
				GameLogic.resetProgress();
				GameScreen.changeScreen(6);
			}
		}
		// Labelled so that a run action can leave the block and skip the cursor and scroll updates
		// below.
		script: {
			if (resumePos > 0) {
				// scriptPos jumps to the binding record that drawNode stored for the highlighted
				// group during the last paint.
				scriptPos = resumePos;
				int runAction = 0;
				int actionId = 0;
				int nextScene = -1;
				int handled = 0;
				int scrollData;
				// The top byte of the first int32 names a menu handler, with 255 meaning none; the
				// lower 24 bits hold the cursor steps used further down.
				int handlerId = (scrollData = readInt32()) >>> 24;
				// Each binding takes two bytes (command, value). Bit 128 of command adds a var
				// index and an alternate value, used when that var is 0. Types 7-9 add a variable
				// index.
				for (int remaining = readUnsignedByte(); remaining > 0; remaining -= 2) {
					int command = readUnsignedByte();
					int value = readUnsignedByte();
					int extra = 0;
					if ((command & 128) != 0) {
						int condition = readUnsignedByte();
						extra = readUnsignedByte();
						remaining -= 2;
						if (vars[condition] == 0) {
							value = extra;
						}
					}
					int type = command & 15;
					// For example command 0x21 has type 1 and key bit 2, so it fires on key 4.
					int keyBit = command >> 4 & 7;
					// Types 7-9 read their extra byte whether or not the key matches, which keeps
					// scriptPos aligned with the next binding.
					if (type == 7 || type == 9 || type == 8) {
						extra = readUnsignedByte();
						--remaining;
					}
					if ((key & 1 << keyBit) != 0) {
						switch (type) {
						// Types 0 and 2 fall through into 1 and 3 on purpose: they store bound
						// vars to variables before changing screen.
						case 0:
							applyVariables(true);
						case 1:
							returnScreen = screenId;
							nextScene = value;
							break;
						case 2:
							applyVariables(true);
						case 3:
							nextScene = returnScreen;
							break;
						case 4:
							// Increments a counter var limited to flagMask&63 values. With bit
							// 128 set it wraps to 0; otherwise it stops at the maximum. For
							// example, mask 0x84 on value 3 gives 0, while mask 0x04 keeps it at
							// 3.
							vars[value]++;
							if (vars[value] >= (flagMask[value] & 63)) {
								if ((flagMask[value] & 128) == 0) {
									vars[value] = (flagMask[value] & 63) - 1;
									break;
								}
								vars[value] -= flagMask[value] & 63;
							}
							break;
						case 5:
							// Decrementing mirrors type 4: going below 0 wraps to range minus 1
							// when bit 128 is set and otherwise stays at 0. For example mask 0x85
							// on value 0 gives 4.
							vars[value]--;
							if (vars[value] < 0) {
								if ((flagMask[value] & 128) == 0) {
									vars[value] = 0;
									break;
								}
								vars[value] = (flagMask[value] & 63) - 1;
							}
							break;
						case 6:
							// Type 6 stores the bound vars and records an action; the action runs
							// after all bindings and the handler are done.
							runAction = 1;
							actionId = value;
							applyVariables(true);
							break;
						case 7:
						case 8:
						case 9:
							// Types 7-9 write the binding's value straight into the persistent
							// variable named by the extra byte.
							variables[extra] = value;
							break;
						default:
							break;
						}
						// Records each key bit that matched a binding.
						handled |= 1 << keyBit;
					}
				}
				if (handlerId != 255) {
					switch (menuId) {
					case 1:
						switch (handlerId) {
						case 0: {
							// Derives three display indices for the chosen character from its
							// stageTable entries, each in a block of four per character. For
							// example character 1 with stageTable[6] = 7 sets vars[101] to 4 + 7/3
							// = 6.
							int character = GameLogic.stageIndex = vars[106];
							variables[10] = character;
							vars[99] = (character << 2) + 2;
							int statLevel = GameLogic.stageTable[(character << 2) + 2] / 3;
							vars[101] = (character << 2) + statLevel;
							// The value is divided by 96 and forced to 3 above 192. For example
							// 150 gives 1 and 200 gives 3.
							statLevel = GameLogic.stageTable[(character << 2) + 3] / 96;
							if (GameLogic.stageTable[(character << 2) + 3] > 192) {
								statLevel = 3;
							}
							vars[102] = (character << 2) + statLevel;
							statLevel = GameLogic.stageTable[character << 2] / 32;
							vars[100] = (character << 2) + statLevel;
							break;
						}

						case 1:
							if ((key & 32) != 0) {
								switch (variables[3]) {
								case 0:
								case 1:
								case 2:
									startScene(9);
									break;

								case 3:
									startScene(0);
									break;
								}
							}
							// Keys 1 and 2 cycle vars[3] with wrap-around: over 0..1 when
							// variables[3] is 0 and over 0..3 when it is 1. scrollPos is reset so
							// the new page starts at its first line.
							if ((key & 3) != 0) {
								switch (variables[3]) {
								case 0:
									scrollPos = 0;
									if ((key & 3) != 0) {
										if ((key & 1) != 0) {
											vars[3]--;
										}
										if ((key & 2) != 0) {
											vars[3]++;
										}
										if (key == 64) {
											vars[3]++;
										}
										if (vars[3] < 0) {
											vars[3] = 1;
										}
										if (vars[3] > 1) {
											vars[3] = 0;
										}
									}
									break;

								case 1:
									scrollPos = 0;
									if ((key & 3) != 0) {
										if ((key & 1) != 0) {
											if ((key & 8) != 0) {
												key &= -9;
											}
											vars[3]--;
										}
										if ((key & 2) != 0) {
											if ((key & 8) != 0) {
												key &= -9;
											}
											vars[3]++;
										}
										if (key == 64) {
											vars[3]++;
										}
										if (vars[3] < 0) {
											vars[3] = 3;
										}
										if (vars[3] > 3) {
											vars[3] = 0;
										}
									}
									break;
								}
							}
							break;

						case 2:
							if (variables[62] > 0) {
								vars[120] = 1;
							} else {
								vars[120] = 0;
							}
							break;

						case 3:
							// Keys 64 and 16 step through story images. When vars[124] is 3 they
							// go to screen 16; otherwise they reload sprites[10] from
							// /story<vars[124]>.png and reset the vertical scroll. The old image
							// is cleared and gc runs before the new one loads, so the old one can
							// be reclaimed first.
							resetRound(true);
							if ((key & 80) != 0) {
								if (vars[124] == 3) {
									startScene(16);
								} else {
									sprites[10] = null;
									System.gc();
									sprites[10] = Sprite.load("/story" + vars[124]
											+ ".png");
									scroll[5] = 0;
									scroll[6] = 0;
									scrollPos = 0;
								}
							}
							// Key 32 starts the sequence over from /story0.png.
							if ((key & 32) != 0) {
								vars[124] = 0;
								sprites[10] = null;
								System.gc();
								sprites[10] = Sprite.load("/story" + vars[124]
										+ ".png");
							}
							break;

						case 18:
							if ((key & 64) != 0) {
								startScene(8);
							}
							break;

						case 40:
							if (targets[0] != 0) {
								if ((key & 64) != 0) {
									startScene(8);
								} else if ((key & 128) != 0) {
									targets[0] = 0;
								}
							} else {
								// While editing, keys 4 and 8 write the letter chosen by vars[122]
								// at column vars[121], with 26 standing for a space. Keys 1 and 2
								// set vars[122] from the letter already in that column; for
								// example 'C' gives 2.
								if ((key & 12) != 0) {
									char letter = ' ';
									if (vars[122] < 26) {
										letter = (char) (65 + vars[122]);
									}

									mainScoreNames[selectedEntry].setCharAt(vars[121],
											letter);
								} else if ((key & 3) != 0) {
									char letter = mainScoreNames[selectedEntry]
											.charAt(vars[121]);
									int index = 26;
									if (letter != ' ') {
										index = letter - 65;
									}
									vars[122] = index;
								} else if ((key & 64) != 0) {
									// Confirming marks the name as done through targets[0], shows
									// the confirmed icons, saves both tables and opens screen 13.
									// The next key 64 then leaves to screen 8.
									targets[0] = 76800;
									setHudIcons(43, 27);
									saveGame();
									startScene(13);
								} else if ((key & 256) != 0) {
									mainScoreNames[selectedEntry].setCharAt(vars[121],
											' ');
									vars[122] = 26;
								}
							}
							break;

						case 53:
						case 54:
						case 55:
						case 56:
							// Handlers 53-56 select choice 0-3 from their own id and copy it to
							// variables[10], where screen 3 of menu 1 reads it back.
							vars[123] = handlerId - 53;
							variables[10] = vars[123];
							if ((key & 32) != 0) {
								vars[124] = 0;
								sprites[10] = null;
								System.gc();
								sprites[10] = Sprite.load("/story" + vars[124]
										+ ".png");
							}
							break;

						case 57:
							// The image index is (vars[125]+3)%5, so vars[125] values 0, 1 and 2
							// load story3, story4 and story0; value 3 goes to screen 0 instead.
							resetRound(false);
							if ((key & 80) != 0) {
								if (vars[125] == 3) {
									startScene(0);
								} else {
									sprites[11] = null;
									System.gc();
									sprites[11] = Sprite.load("/story" + (vars[125] + 3) % 5 + ".png");
									scroll[5] = 0;
									scroll[6] = 0;
									scrollPos = 0;
								}
							}
							break;

						case 58:
							if ((key & 3) != 0) {
								// Sound is on when vars[0] is 0; a tone is played when it is
								// switched on.
								KeyInput
										.setSoundOn(soundOn = vars[0] == 0);
								if (soundOn) {
									KeyInput.playTone(3, 1);
								} else {
									KeyInput.stopTone();
								}
							}
							break;

						case 126:
							if ((key & 3) != 0) {
								// Wraps vars[3] back into 0..3 after a binding has moved it.
								if (vars[3] > 3) {
									vars[3] = 0;
								} else if (vars[3] < 0) {
									vars[3] = 3;
								}
							}
							break;
						}
						break;
					case 2:
						switch (handlerId) {
						case 0:
							if ((key & 64) != 0) {
								// Menu 2's handler 0 stores slot 0 as the text slot, reloads the
								// header, and sets titleHeight to 0 so the title is drawn again in
								// the new text.
								variables[0] = handlerId;
								loadHeader(handlerId);
								titleHeight = 0;
								applyFont();
							}
							break;
						}
						break;
					case 3:
						switch (handlerId) {
						case 40:
							if (targets[0] != 0) {
								if ((key & 64) != 0) {
									// A negative playerStats[17] opens screen 3 of this menu;
									// otherwise control returns to GameScreen's screen 3 with
									// selectedIndex 7.
									if (GameLogic.playerStats[17] < 0) {
										startScene(3);
									} else {
										GameScreen.changeScreen(3);
										GameScreen.selectedIndex = 7;
									}
								} else if ((key & 128) != 0) {
									targets[0] = 0;
								}
							} else {
								if ((key & 12) != 0) {
									char letter = ' ';
									if (vars[122] < 26) {
										letter = (char) (65 + vars[122]);
									}

									altScoreNames[selectedEntry].setCharAt(vars[121],
											letter);
								} else if ((key & 3) != 0) {
									char letter = altScoreNames[selectedEntry]
											.charAt(vars[121]);
									int index = 26;
									if (letter != ' ') {
										index = letter - 65;
									}
									vars[122] = index;
								} else if ((key & 64) != 0) {
									targets[0] = 76800;
									setHudIcons(43, 27);
									saveGame();
									startScene(12);
								} else if ((key & 256) != 0) {
									altScoreNames[selectedEntry].setCharAt(vars[121],
											' ');
									vars[122] = 26;
								}
							}
							break;

						case 55:
							if ((key & 3) != 0) {
								KeyInput
										.setSoundOn(soundOn = vars[0] == 0);
								if (soundOn) {
									KeyInput.playTone(3, 1);
								} else {
									KeyInput.stopTone();
								}
								if (soundOn) {
								}
							}
							break;

						case 57:
						case 70:
							if ((key & 64) != 0) {
								if (GameLogic.playerStats[17] < 0) {
									startScene(3);
								} else {
									GameScreen.changeScreen(3);
									GameScreen.selectedIndex = 7;
								}
							}
							break;
						}
						break;
					}
				}
				// Bits that matched a binding are removed, so the cursor and scroll handling below
				// does not act on them again.
				key &= ~handled;
				if (nextScene >= 0) {
					// The new screen has its cursor and scrolls reset, so the key is cleared to
					// keep it from moving anything there.
					startScene(nextScene);
					key = 0;
				}
				if (runAction != 0) {
					switch (menuId) {
					case 1:
						switch (actionId) {
						case 0:
							// variables[4] picks the start mode: 3 starts practice with the intro,
							// 0 continues the saved game, and any other value starts fresh.
							if (variables[4] == 3) {
								GameLogic.practiceMode = true;
								GameLogic.continued = false;
								GameLogic.showIntro = true;
							} else if (variables[4] == 0) {
								GameLogic.practiceMode = false;
								GameLogic.continued = true;
							} else {
								GameLogic.continued = false;
								GameLogic.practiceMode = false;
							}
							GameScreen.changeScreen(5);
							KeyInput.stopTone();
							break;
						case 1:
							saveGame();
							GameScreen.setState(4);
							break;
						case 2:
							GameScreen.changeScreen(8);
							break;
						case 3:
							if (variables[62] > 0) {
								vars[120] = 1;
							} else {
								vars[120] = 0;
							}
							// Resetting the version and the round data before saving stores the
							// cleared progress at once.
							GameLogic.version = 0;
							resetRound(true);
							saveGame();
							startScene(6);
							break;
						}
						break;
					case 2:
						switch (actionId) {
						case 0:
							// The assignment sets soundOn from whether variables[1] is 0, so the
							// choice made on this screen becomes the saved sound setting.
							if (soundOn = variables[1] == 0) {
								KeyInput.setSoundOn(true);
								KeyInput.playTone(3, 1);
							}
							saveGame();
							GameScreen.changeScreen(2);
							break;
						}
						break;
					case 3:
						switch (actionId) {
						case 0:
							GameScreen.changeScreen(6);
							// When a bonus is ready in mode 7, screen 14 of this menu opens and
							// vars[19] records the stage for its item display.
							if (GameLogic.bonusReady
									&& GameLogic.mode == 7) {
								startScene(14);
								vars[19] = GameLogic.stageIndex;
							}
							break;
						case 1:
							if (GameLogic.continued) {
								if (screenId == 15) {
									GameScreen.changeScreen(3);
								} else {
									GameScreen.changeScreen(11);
								}
							} else {
								GameLogic.restartPending = false;
								GameScreen.changeScreen(3);
							}
							break;
						case 2:
							GameScreen.changeScreen(6);
							if (!GameLogic.continued) {
								GameLogic.playerStats[17] = 6;
								GameLogic.levelIndex = 0;
							}
							GameLogic.active = false;
							GameLogic.setLevel(GameLogic.currentLevel);
							GameLogic.loadRound(true);
							break;
						case 3:
							GameScreen.changeScreen(6);
							GameLogic.pendingLevel = -1;
							// Picks a random level and sub-level through TrigTables.randomInt
							// before loading the round.
							GameLogic.selectedLevel = TrigTables.randomInt(0, 1);
							GameLogic.initSubLevel(GameLogic.subLevel = TrigTables.randomInt(7, 10));
							GameLogic.setLevel(GameLogic.selectedLevel);
							GameLogic.levelIndex = GameLogic.playerStats[14];
							GameLogic.loadRound(true);
							break;

						case 4:
							GameScreen.changeScreen(6);
							if (GameLogic.mode == 0
									|| GameLogic.mode == 5) {
								GameLogic.spawnAt(47, 120);
							}
							GameLogic.clearRound();
							GameLogic.needsRefresh = false;
							break;
						}
						break;
					}
					// Leaving the labelled block skips the cursor and scroll updates, because the
					// action may have changed screens.
					break script;
				}
				if (scrollMode != 0) {
					// each 6-bit field of scrollData holds the step for one direction key
					if ((key & 1) != 0) {
						// The sign-extending shifts pull out one 6-bit field each: <<14>>26 takes
						// bits 12-17 for key 1, <<8>>26 bits 18-23 for key 2, <<26>>26 bits 0-5
						// for key 4 and <<20>>26 bits 6-11 for key 8. For example a field of 0x3F
						// gives -1 and moves the cursor back one.
						cursor += scrollData << 14 >> 26;
					}
					if ((key & 2) != 0) {
						cursor += scrollData << 8 >> 26;
					}
					if ((key & 4) != 0) {
						cursor += scrollData << 26 >> 26;
					}
					if ((key & 8) != 0) {
						cursor += scrollData << 20 >> 26;
					}
					// The view index moves only as far as needed to bring the target entry's
					// position into the window scroll[6]..[6]+[8].
					if (scroll[7] > 0) {
						// target is the 16-bit position of entry cursor in axis 1's table. For
						// example with a window of 100, scroll[6] at 0 and target 130, scroll[5]
						// advances until scroll[6] reaches at least 30.
						int target = resourceData[scroll[9] + (cursor << 1)] & 255 | (resourceData[scroll[9] + (cursor << 1) + 1] & 255) << 8;
						while (target < scroll[6] && scroll[5] > 0) {
							--scroll[5];
							scroll[6] = resourceData[scroll[9] + (scroll[5] << 1)] & 255
									| (resourceData[scroll[9] + (scroll[5] << 1) + 1] & 255) << 8;
						}

						while (target > scroll[6] + scroll[8]
								&& scroll[5] < scroll[7]) {
							++scroll[5];
							scroll[6] = resourceData[scroll[9] + (scroll[5] << 1)] & 255
									| (resourceData[scroll[9] + (scroll[5] << 1) + 1] & 255) << 8;
						}

					}
				}
			}

			// A negative max index means axis 1 is absent. Keys 4 and 8 then page the text block
			// instead, going forward only while the next page starts before scrollLimit and
			// clamping at 0 going back.
			if (scroll[7] < 0) {
				if ((key & 4) != 0) {
					scrollPos -= scrollStep;
					if (scrollPos < 0) {
						scrollPos = 0;
					}
				}
				if ((key & 8) != 0) {
					if (scrollPos + scrollStep < scrollLimit) {
						scrollPos += scrollStep;
					}
				}
			}
			// Axis 0 follows keys 1 and 2 in every mode, while axis 1 follows keys 4 and 8 only in
			// scrollMode 0, where those keys do not move the cursor.
			scrollList(key, 1, 0);
			if (scrollMode == 0) {
				scrollList(key, 4, 5);
			}
			updateArrows();
		}

		// A rising actor is compared each tick with 64 plus a fresh random offset, so the height
		// at which it switches to its ending state varies. States 0 and 1 end in state 5 and
		// states 2 and 3 in state 4.
		for (int i = 0; i < slotCount; ++i) {
			if (actors[i][1] > -20) {
				if (actors[i][3] < 4
						&& actors[i][1] < 64 + TrigTables.randomInt(0, 64)) {
					if (actors[i][3] < 2) {
						actors[i][3] = 5;
					} else {
						actors[i][3] = 4;
					}
					actors[i][2] = 0;
				} else if (actors[i][3] < 4) {
					actors[i][1] -= 4;
					++actors[i][2];
					if (actors[i][3] == 1) {
						actors[i][1] -= 2;
					} else if (actors[i][3] == 3) {
						actors[i][1] += 2;
					}
				} else if (++actors[i][2] > 10) {
					actors[i][1] = -40;
				}
			}
		}

		// When the timer runs out at most one actor spawns, in the first free slot, at y 340 and
		// at an x at least 20 away from the previous spawn; setting slot to slotCount ends the
		// search. With no free slot the timer stays expired and the search repeats on the next
		// tick.
		if (--spawnTimer <= 0) {
			int slot = 0;
			while (slot < slotCount) {
				if (actors[slot][1] <= -20) {
					do {
						actors[slot][0] = TrigTables.randomUpTo(240);
					} while (Math.abs(actors[slot][0]
							- lastSpawnX) < 20);
					actors[slot][1] = 340;
					actors[slot][2] = 0;
					actors[slot][3] = TrigTables.randomInt(0, 3);
					spawnTimer = TrigTables.randomInt(5, 40);
					lastSpawnX = actors[slot][0];
					slot = slotCount;
				} else {
					slot++;
				}
			}
		}

		redrawCount = 1;
		if (firstKey != 0) {
			redrawCount = 1;
		}
		// positions is null after unloadStage, so the tile step is skipped while no menu is
		// loaded.
		if (positions != null) {
			TrigTables.updateTiles(positions, targets,
					velocities, friction, damping);
		}
	}

	/**
	 * Draws only while redrawCount is positive, using one count per call. It steps over the screen
	 * record to reach the layout tree, restores layout, and then draws the menu background, the
	 * tree, menu 1's actors, the HUD and the side arrows.
	 */
	public static void paint(Graphics g) {
		currentGraphics = g;
		if (redrawCount > 0) {
			redrawCount--;
			// The reads step over the 9 fixed bytes, the var records, 2 more bytes and the two
			// length-prefixed axis records, which is the same path startScene takes, so readPos
			// lands on the root node.
			if (scriptOffset >= 0) {
				readPos = scriptOffset;
				readStreamByte();
				readStreamByte();
				readShort();
				readShort();
				readStreamByte();
				readStreamByte();
				readStreamByte();
				int length = readStreamByte();
				readPos += length;
				readPos += 2;
				length = readStreamByte();
				readPos += length;
				length = readStreamByte();
				readPos += length;

				// layout is restored from resourceData before every paint, because drawNode
				// patches it while drawing.
				resetLayout();
				if (menuId == 1) {
					g.setClip(0, 0, 240, 320);
					sprites[0].draw(g, 0, 0, 0, 0, 0, 0);
				} else if (menuId == 2) {
					g.setClip(0, 0, 240, 320);
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
				}
				// The root node starts with counter 0, no options and no offset. Highlighted
				// groups record resumePos during this walk.
				drawNode(0, 0, 0, 0);
				if (menuId == 1) {
					g.setClip(0, 0, 240, 320);
					for (int i = 0; i < slotCount; ++i) {
						if (actors[i][1] > -20) {
							g.setColor(-16711936); // 0xff00ff00
							int frame;
							// Rising actors cycle through four frames, shifted by 12 for states 0
							// and 1. Ending actors advance every second tick from frame 6, shifted
							// by 12 for state 5. The draw call adds 6 more, so state 5 at counter
							// 4 draws frame 4/2+6+12+6 = 26.
							if (actors[i][3] < 4) {
								frame = actors[i][2] % 4;
								if (actors[i][3] < 2) {
									frame += 12;
								}
							} else {
								frame = actors[i][2] / 2 + 6;
								if (actors[i][3] > 4) {
									frame += 12;
								}
							}

							sprites[1].draw(g,
									actors[i][0],
									actors[i][1], frame + 6, 0,
									0, 0);
						}
					}

				}
				drawHud(g);
				// Pointers sit on the bar's center line; when both are shown they flank the screen
				// center at x 120.
				int arrowY = 320 - softKeyBarHeight / 2 + 1;
				if (hasLeftArrow && hasRightArrow) {
					drawPointer(g, 120 - iconWidth,
							arrowY, 0);
					drawPointer(g, 120 + iconWidth / 2,
							arrowY, 1);
				} else {
					if (hasLeftArrow) {
						drawPointer(g, 120 - iconWidth / 2,
								arrowY, 0);
					}
					if (hasRightArrow) {
						drawPointer(g, 120 - iconWidth / 2,
								arrowY, 1);
					}
				}
				if (menuId == 1
						&& (scroll[7] > 0 || scrollLimit > scrollStep)) {
					currentGraphics.setClip(0, 0, 240, 320);
				}
			}
		}
	}

	/**
	 * Decides which side arrows paint shows. In scrollMode 0 they follow axis 1: only the right
	 * one at position 0, only the left one at the last index, both in between, and none without
	 * the axis. In scrollMode 1 they follow the text paging.
	 */
	private static void updateArrows() {
		if (scrollMode == 0) {
			if (scroll[7] > 0) {
				if (scroll[6] == 0) {
					hasLeftArrow = false;
					hasRightArrow = true;
				} else if (scroll[5] >= scroll[7]) {
					hasLeftArrow = true;
					hasRightArrow = false;
				} else {
					hasLeftArrow = true;
					hasRightArrow = true;
				}
			} else {
				hasLeftArrow = false;
				hasRightArrow = false;
			}
		} else if (scrollMode == 1) {
			hasLeftArrow = scrollPos > 0;
			hasRightArrow = scrollPos + scrollStep < scrollLimit;
		} else {
			hasLeftArrow = false;
			hasRightArrow = false;
		}

	}

	/**
	 * Maps pointer types 1-3 to softKeyAnim frames 8-10; type 0 and any other value use frame 7.
	 */
	private static void drawPointer(Graphics g, int x, int y, int type) {
		switch (type) {
		case 1:
			type = 8;
			break;

		case 2:
			type = 9;
			break;

		case 3:
			type = 10;
			break;

		default:
			type = 7;
			break;
		}
		g.setClip(0, 0, 240, 320);
		softKeyAnim.draw(g, x, y, type, 0);
	}

	/**
	 * Places the left icon half a key width in from the left edge and the right icon one and a
	 * half key widths in from the right edge, both on the bar's center line. A code that
	 * softKeyFrame does not know gives -1 and is not drawn.
	 */
	public static void drawHud(Graphics g) {
		g.setClip(0, 0, 240, 320);
		int leftIcon = softKeyFrame(hudIcons[0]);
		int rightIcon = softKeyFrame(hudIcons[1]);
		int halfHeight = (softKeyBarHeight + 1) / 2;
		int halfWidth = (softKeyWidth + 1) / 2;
		int rightX = 240 - halfWidth - softKeyWidth;
		if (GameScreen.ZERO != 0) {
			rightX -= GameScreen.ZERO;
		}
		int baseY = 320 - halfHeight;
		int lift = 0;
		if (leftIcon != -1) {
			softKeyAnim.draw(g, halfWidth, baseY - lift, leftIcon, 0);
		}
		if (rightIcon != -1) {
			softKeyAnim.draw(g, rightX - GameScreen.ZERO, baseY - lift, rightIcon, 0);
		}
	}

	/**
	 * Clears the screen, centers the title and a 124 by 6 outline below it, and fills a 2-pixel
	 * bar up to 120 pixels wide in proportion to value/max, clamped at max. For example value 30
	 * of 90 fills 40 pixels.
	 */
	public static void drawProgress(Graphics g, int value, int max) {
		int top = (320 - (titleHeight + 8)) / 2;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setGrayScale(255);
		if (titleHeight > 0) {
			g.drawImage(titleImage, 0, top, Graphics.TOP | Graphics.LEFT);
		}
		g.drawRect(58, top + 2 + titleHeight, 123, 5);
		if (value > 0) {
			if (value > max) {
				value = max;
			}
			int barWidth = 120 * value / max;
			g.fillRect(60, top + 4 + titleHeight, barWidth, 2);
		}
	}

	/**
	 * Draws a text with font 0 and palette 0 on another Graphics and then puts currentGraphics
	 * back, so a paint in progress keeps its target.
	 */
	public static void drawLabel(Graphics g, int x, int y, int id, TextEntry text, int length, int anchor) {
		Graphics previous = currentGraphics;
		currentGraphics = g;
		SoundManager.setGraphics(g);
		drawEntry(x, y, 0, text, length, 0, anchor);
		currentGraphics = previous;
	}

	/**
	 * Reads a zero-terminated byte string at readPos into buffer, one byte per char, and consumes
	 * the terminator. An empty string leaves the buffer empty, which the sprite list uses for
	 * missing entries.
	 */
	private static String readString(StringBuffer buffer) {
		buffer.setLength(0);
		int length = 0;
		for (char c; (c = (char) readStreamByte()) != 0;) {
			buffer.insert(length, c);
			length++;
		}
		return buffer.toString();
	}

	/**
	 * readUnsignedByte and readInt32 advance scriptPos; readInt32 assembles its four bytes
	 * little-endian.
	 */
	private static int readUnsignedByte() {
		int value = resourceData[scriptPos] & 255;
		scriptPos++;
		return value;
	}

	private static int readInt32() {
		int value = resourceData[scriptPos] & 255 | (resourceData[scriptPos + 1] & 255) << 8 | (resourceData[scriptPos + 2] & 255) << 16 | (resourceData[scriptPos + 3] & 255) << 24;
		scriptPos += 4;
		return value;
	}

	/**
	 * readStreamByte and readShort advance readPos; readShort assembles its two bytes
	 * little-endian.
	 */
	private static int readStreamByte() {
		int value = resourceData[readPos] & 255;
		readPos++;
		return value;
	}

	private static int readShort() {
		int value = resourceData[readPos] & 255 | (resourceData[readPos + 1] & 255) << 8;
		readPos += 2;
		return value;
	}

	/**
	 * Looks up text number textId + index and, for the ids handled below, builds the values that
	 * appendAll adds to it. Ids without a case return the looked-up text unchanged. For example id
	 * 45 with index 2 on screen 13 of menu 1 adds variables[72].
	 */
	private static TextEntry buildTextEntry(TextEntry entry, int textId, int index) {
		TextEntry result = SoundManager.lookupText(textId + index, entry);
		TextEntry[] parts = null;
		switch (textId) {

		case 35:
			parts = new TextEntry[1];
			parts[0] = SoundManager.lookupText(0, index, null);
			break;

		case 45:
			if (menuId == 1) {
				// Screens 13 and 15 of menu 1 show the first score table; every other screen shows
				// the second.
				if (screenId == 13 || screenId == 15) {
					parts = new TextEntry[1];
					parts[0] = new TextEntry((new StringBuffer()).append(
							"").append(variables[index + 70])
							.toString());
				} else {
					parts = new TextEntry[1];
					parts[0] = new TextEntry((new StringBuffer()).append(
							"").append(variables[index + 75])
							.toString());
				}
			} else {
				parts = new TextEntry[1];
				parts[0] = new TextEntry((new StringBuffer()).append("")
						.append(variables[index + 75]).toString());
			}
			break;

		case 50:
			if (menuId == 1) {
				if (screenId == 13 || screenId == 15) {
					parts = mainScoreNames;
				} else {
					parts = altScoreNames;
				}
			} else {
				parts = altScoreNames;
			}
			break;

		case 55:
			if (menuId == 1) {
				parts = new TextEntry[1];
				// max with 0 makes selectedEntry -1 read row 0, and index picks one character of
				// that name.
				parts[0] = mainScoreNames[TrigTables.max(selectedEntry, 0)]
						.substring(index, index + 1);
			} else {
				parts = new TextEntry[1];
				parts[0] = altScoreNames[TrigTables.max(selectedEntry, 0)]
						.substring(index, index + 1);
			}
			break;

		case 62: {
			int count;
			if (menuId == 1) {
				// The count is the number of set bits 0-9 in an item mask, chosen by the current
				// choice in menu 1, by vars[19] in mode 7, and by the sub-level otherwise.
				count = countItems(vars[123]);
			} else if (GameLogic.mode == 7) {
				count = countItems(vars[19]);
			} else {
				count = countItems(GameLogic.subLevel);
			}
			parts = new TextEntry[2];
			parts[0] = new TextEntry("");
			parts[1] = new TextEntry((new StringBuffer()).append("").append(
					count).toString());
			break;
		}

		case 84:
		case 88:
		case 92:
			// Ten fixed parts, the last two looked up as texts 123 and 124.
			parts = new TextEntry[10];
			parts[0] = new TextEntry("");
			parts[1] = new TextEntry("1");
			parts[2] = new TextEntry("2");
			parts[3] = new TextEntry("3");
			parts[4] = new TextEntry("4");
			parts[5] = new TextEntry("5");
			parts[6] = new TextEntry("6");
			parts[7] = new TextEntry("8");
			parts[8] = SoundManager.lookupText(123, null);
			parts[9] = SoundManager.lookupText(124, null);
			break;

		case 97:
			parts = new TextEntry[1];
			parts[0] = new TextEntry(
					((MIDlet) GameScreen.midlet)
							.getAppProperty("MIDlet-Version"));
			break;

		case 165:
		case 166:
			parts = new TextEntry[1];
			parts[0] = new TextEntry((new StringBuffer()).append("").append(
					GameLogic.selectedLevel + 1).toString());
			break;
		case 202:
			// Scores up to 9 get a leading space, so for example 7 shows as " 7" and takes two
			// characters.
			if (GameLogic.score > 9) {
				parts = new TextEntry[1];
				parts[0] = new TextEntry((new StringBuffer()).append("")
						.append(GameLogic.score).toString());
			} else {
				parts = new TextEntry[1];
				parts[0] = new TextEntry((new StringBuffer()).append(" ")
						.append(GameLogic.score).toString());
			}
			break;

		case 203:
			parts = new TextEntry[1];
			parts[0] = new TextEntry((new StringBuffer()).append("").append(
					GameLogic.score).toString());
			break;

		}
		if (parts != null) {
			result = result.appendAll(parts);
		}
		return result;
	}

	/**
	 * Text drawing goes through here: SoundManager is pointed at currentGraphics and the font is
	 * selected before drawing.
	 */
	private static void drawEntry(int x, int y, int fontId, TextEntry text, int length, int palette, int anchor) {
		SoundManager.setGraphics(currentGraphics);
		selectSprite(fontId, palette);
		SoundManager.drawText(text, 0, length, x, y, anchor);
	}

	/**
	 * Draws a 3x3, 3x1 or 1x3 group as a stretchable frame. The first pass measures column widths
	 * from the first row and row heights from the first column. The second pass draws the outer
	 * cells at natural size and repeats the middle row and column to fill width and height.
	 */
	private static void drawTiledGroup(int offset, int x, int y, int width, int height, int cols, int rows, int elementId) {
		int[] colWidths = new int[] { 0, 0, 0 };
		int[] rowHeights = new int[] { 0, 0, 0 };
		// Skips the group's 2-byte kind and flag header to reach its first cell.
		offset += 2;
		int start = offset;
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c) {
				if (r == 0) {
					colWidths[c] = measureWidth(offset);
				}

				if (c == 0) {
					rowHeights[r] = measureHeight(offset);
				}

				offset += elementSize(offset);
			}
		}

		offset = start;
		int curY = y;

		for (int r = 0; r < rows; ++r) {
			int rowRepeats = 1;
			// The middle row repeats enough times to cover the space between the outer rows. For
			// example height 60, outer rows of 8 and a middle row of 20 give (60-16)/20+1 = 3
			// copies.
			if (r == 1) {
				rowRepeats = (height - (rowHeights[0] + rowHeights[2]))
						/ rowHeights[1] + 1;
			}

			int rowOffset = offset;
			for (; rowRepeats > 0; --rowRepeats) {
				int curX = x;
				offset = rowOffset;
				for (int c = 0; c < cols; ++c) {
					if (c == 1) {
						// the middle column is repeated, its last copy ends at the right column
						int colRepeats = (width - (colWidths[0] + colWidths[2])
								- 1)
								/ colWidths[1] + 1;
						// For example width 100, outer columns of 10 and a middle column of 16
						// give (100-20-1)/16+1 = 5 copies: four from x+10 in steps of 16, then the
						// last at x+74, so it ends exactly at the right column at x+90.
						while (colRepeats > 1) {
							drawElement(offset, false, curX, curY,
									colWidths[c], rowHeights[r], 0, elementId);
							curX += colWidths[1];
							--colRepeats;
						}
						int lastX = x + width - colWidths[2] - colWidths[1];
						drawElement(offset, false, lastX, curY, colWidths[c],
								rowHeights[r], 0, elementId);
						curX = lastX + colWidths[1];
					} else {
						drawElement(offset, false, curX, curY, colWidths[c],
								rowHeights[r], 0, elementId);
						curX += colWidths[c];
					}
					offset += elementSize(offset);
				}

				curY += rowHeights[r];
			}
			if (r == 1) {
				// The bottom row is placed at y + height minus its own height, drawing over any
				// overhang of the last middle copy.
				curY = y + height - rowHeights[2];
			}
		}

	}

	/**
	 * Natural width by element kind: a sprite frame or sprite width, the stored width for boxes,
	 * text and numbers, and the sprite width times the repeat count for bars. A 3x3 or 3x1 group
	 * sums its first three cells, a 1x3 group uses its first cell, and unknown kinds give 0.
	 */
	private static int measureWidth(int offset) {
		int width = 0;
		switch (layout[offset] & 255) {
		case 1:
			width = sprites[layout[offset + 2] & 255]
					.frameWidth(layout[offset + 3] & 255);
			break;

		case 3:
			width = sprites[layout[offset + 2] & 255].frameWidth(0);
			break;

		case 4:
		case 10:
			offset += 2;
			for (int i = 0; i < 3; ++i) {
				width += measureWidth(offset);
				offset += elementSize(offset);
			}

			break;

		case 5:
			width = layout[offset + 2] & 255;
			break;

		case 6:
			width = sprites[layout[offset + 2] & 255].frameWidth(0)
					* (layout[offset + 3] & 255);
			break;

		case 7:
		case 8:
		case 12:
			width = layout[offset + 2] & 255;
			break;

		case 11:
			offset += 2;

			width += measureWidth(offset);
			break;
		}
		return width;
	}

	/**
	 * Natural height by element kind. A 3x3 group sums the first cell of each row, skipping three
	 * cells per row, a 3x1 group uses its first cell, a 1x3 group sums all three, and unknown
	 * kinds give 0.
	 */
	private static int measureHeight(int offset) {
		int height = 0;
		switch (layout[offset] & 255) {
		case 1:
			height = sprites[layout[offset + 2] & 255]
					.frameHeight(layout[offset + 3] & 255);
			break;

		case 3:
			height = sprites[layout[offset + 2] & 255].frameHeight(0);
			break;

		case 4:
			offset += 2;
			for (int i = 0; i < 3; ++i) {

				height += measureHeight(offset);
				for (int j = 0; j < 3; ++j) {
					offset += elementSize(offset);
				}
			}

			break;

		case 5:
			height = layout[offset + 3] & 255;
			break;

		case 6:
			height = sprites[layout[offset + 2] & 255].frameHeight(0);
			break;

		case 7:
		case 8:
		case 12:
			height = layout[offset + 3] & 255;
			break;

		case 10:
			offset += 2;

			height += measureHeight(offset);
			break;

		case 11:
			offset += 2;
			for (int i = 0; i < 3; ++i) {

				height += measureHeight(offset);
				offset += elementSize(offset);
			}

			break;
		}
		return height;
	}

	/**
	 * Draws one layout element clipped to x, y, width, height. It first draws menu-specific
	 * decorations chosen by elementId, then the element by kind, then menu 1's choice animations
	 * and the side arrows.
	 */
	private static void drawElement(int offset, boolean stretch, int x, int y, int width, int height, int align, int elementId) {
		currentGraphics.setClip(x, y, width, height);
		boolean centerArrows = false;
		boolean leftArrow = false;
		boolean rightArrow = false;
		if (elementId == 2) {
			centerArrows = highlighted;
		} else if (elementId == 54) {
			leftArrow = rightArrow = highlighted;
		}
		int anchor;
		// The anchors are MIDP Graphics constants: 8 is RIGHT, 1 is HCENTER and 4 is LEFT, and x
		// moves to the matching edge of the slot. Later calls add 16, which is TOP.
		if (align == 1) {
			x += width;
			anchor = 8;
		} else if (align == 2) {
			x += width / 2;
			anchor = 1;
		} else {
			anchor = 4;
		}
		switch (menuId) {
		default:
			break;
		case 1:
			switch (elementId) {
			case 14:
			case 45:
			case 46:
			case 47:
				// Cells 45-47 and 48-50 are marked only for the column held in vars[121]; elements
				// 14 and 15 are marked without that check.
				if (elementId - 45 == vars[121] || elementId == 14) {
					sprites[5].draw(currentGraphics, x, y, 1,
							0, 20, 0);
				}
				break;
			case 15:
			case 48:
			case 49:
			case 50:
				if (elementId - 48 == vars[121] || elementId == 15) {
					sprites[5].draw(currentGraphics, x, y, 5,
							0, 20, 0);
				}
				break;

			case 16:
			case 62:
				sprites[5].draw(currentGraphics, x, y, 7, 0,
						20, 0);
				break;
			case 17:
			case 61:
				sprites[5].draw(currentGraphics, x, y, 3, 0,
						20, 0);
				break;
			case 19:
				sprites[5].draw(currentGraphics, x, y, 2, 0,
						20, 0);
				break;
			case 51:
				sprites[5].draw(currentGraphics, x, y, 3, 0,
						20, 0);
				break;

			case 52:
				sprites[5].draw(currentGraphics, x, y, 7, 0,
						20, 0);
				break;

			case 60: {
				// The clip is widened around the sprite, which is drawn at the slot's center with
				// a frame offset by 3 from vars[129].
				int frame = vars[129] + 3;
				currentGraphics.setClip(x - 10, y - 10,
						sprites[14].frameWidth(0) << 1,
						sprites[14].frameHeight(0) << 1);
				sprites[14].draw(currentGraphics, x + width / 2,
						y + height / 2, frame, 0, 20, 0);
				break;
			}
			}
			break;

		case 3:
			switch (elementId) {
			case 45:
			case 46:
			case 47:
				if (elementId - 45 == vars[121]) {
					sprites[4].draw(currentGraphics, x, y, 1, 0,
							20, 0);
				}
				break;
			case 48:
			case 49:
			case 50:
				if (elementId - 48 == vars[121]) {
					sprites[4].draw(currentGraphics, x, y, 5, 0,
							20, 0);
				}
				break;
			case 51:
				sprites[4].draw(currentGraphics, x, y, 3, 0,
						20, 0);
				break;
			case 52:
				sprites[4].draw(currentGraphics, x, y, 7, 0,
						20, 0);
				break;
			case 53: {
				int frame;
				// An owned item shows a frame chosen by stageIndex, with 2 and 3 swapped, while an
				// item not owned shows frame 7.
				if (hasItem(GameLogic.subLevel,
						GameLogic.currentLevel)) {
					if (GameLogic.stageIndex == 2) {
						frame = 3;
					} else if (GameLogic.stageIndex == 3) {
						frame = 2;
					} else {
						frame = GameLogic.stageIndex;
					}
				} else {
					frame = 7;
				}
				currentGraphics.setClip(x - 10, y - 10, sprites[2].frameWidth(0) << 1,
						sprites[2].frameHeight(0) << 1);
				sprites[2].draw(currentGraphics, x + width / 2, y + height / 2,
						frame, 0, 0, 0);
				break;
			}
			case 58:
				sprites[4].draw(currentGraphics, x, y, 2, 0,
						20, 0);
				break;
			}
			break;

		}
		switch (layout[offset] & 255) {

		case 1:
			// Byte 1 of every element is a visibility flag, and 0 skips the drawing; patches can
			// write this byte to hide or show an element.
			if (layout[offset + 1] != 0) {
				sprites[layout[offset + 2] & 255].draw(currentGraphics, x, y,
						layout[offset + 3] & 255,
						layout[offset + 4] & 255,
						anchor, 0);
			}
			break;

		case 3:
			if (layout[offset + 1] != 0) {
				sprites[layout[offset + 2] & 255].draw(currentGraphics, x, y, 0,
						layout[offset + 3] & 255,
						anchor, 0);
			}
			break;

		case 4:
			if (layout[offset + 1] != 0) {
				drawTiledGroup(offset, x, y, width, height, 3, 3, elementId);
			}
			break;

		case 5:
			if (layout[offset + 1] != 0) {
				// A box fills its slot unless stretch is false, in which case bytes 2-3 give its
				// own size. A negative byte 13 adds a shadow one pixel down and right in the color
				// at bytes 10-12; the fill color comes from bytes 4-6 and the outline from bytes
				// 7-9.
				if (!stretch) {
					width = layout[offset + 2] & 255;
					height = layout[offset + 3] & 255;
				}
				currentGraphics.setClip(0, 0, 240, 320);
				if (layout[offset + 13] < 0) {
					currentGraphics.setColor(
							layout[offset + 10] & 255,
							layout[offset + 11] & 255,
							layout[offset + 12] & 255);
					currentGraphics.fillRect(x + 1, y + 1, width, height);
				}
				currentGraphics.setColor(layout[offset + 4] & 255,
						layout[offset + 5] & 255,
						layout[offset + 6] & 255);
				currentGraphics.fillRect(x, y, width, height);
				currentGraphics.setColor(layout[offset + 7] & 255,
						layout[offset + 8] & 255,
						layout[offset + 9] & 255);
				currentGraphics.drawRect(x, y, width - 1, height - 1);
			}
			break;

		case 6:
			if (layout[offset + 1] != 0) {
				// Bytes 5-8 hold a big-endian amount and byte 4 the full amount; below full, the
				// clip width shrinks in proportion. For example amount 3 of 4 over width 80 shows
				// 60 pixels of the repeated sprite.
				int amount = (layout[offset + 5] & 255) << 24 | (layout[offset + 6] & 255) << 16 | (layout[offset + 7] & 255) << 8 | layout[offset + 8] & 255;
				if (amount < layout[offset + 4]) {
					width = amount * width / layout[offset + 4];
				}
				currentGraphics.setClip(x, y, width, height);
				for (int i = layout[offset + 3] & 255; i > 0; --i) {
					sprites[layout[offset + 2] & 255].draw(currentGraphics, x, y, 0, layout[offset + 9] & 255, anchor, 0);
					x += sprites[layout[offset + 2] & 255].frameWidth(0);
				}
			}
			break;

		case 7:
			if (layout[offset + 1] != 0) {
				int shift = 0;
				if (menuId == 3) {
					shift = -(sideArrowHeight >> 2);
				}
				textBox = buildTextEntry(textBox, (layout[offset + 4] & 255) << 8 | layout[offset + 5] & 255, layout[offset + 6] & 255);
				if (centerArrows) {
					// The arrows sit on either side of x, half the text width plus one arrow width
					// out.
					int half = SoundManager.measureText(textBox) / 2 + sideArrowWidth;
					drawPointer(currentGraphics, x - half, y + shift, 2);
					drawPointer(currentGraphics, x + half + 1 - sideArrowWidth, y + shift, 3);
				}
				drawEntry(x, y, layout[offset + 7] & 255, textBox, textBox.length(), layout[offset + 8] & 255, 16 | anchor);
				// For element 54 width becomes the text width and x its left edge, so the side
				// arrows drawn at the end sit around text centered on x.
				if (leftArrow || rightArrow) {
					width = SoundManager.measureText(textBox, 0, textBox.length());
					x -= width >> 1;
				}
			}
			break;

		case 8:
			if (layout[offset + 1] != 0) {
				int textId = (layout[offset + 4] & 255) << 8 | layout[offset + 5] & 255;
				int textIndex = layout[offset + 6] & 255;
				textBox = buildTextEntry(textBox, textId, textIndex);
				// the line layout is only rebuilt when another text is shown
				if (lastFrameKey != (offset << 16 | textId + textIndex)) {
					lastFrameKey = offset << 16 | textId + textIndex;
					int layoutFont = layout[offset + 7] & 255;
					int length = textBox.length();
					selectSprite(layoutFont, 0);
					if (java.lang.Integer.parseInt("0") != 0) {
						SoundManager.setFontSize(java.lang.Integer.parseInt("0"));
					}
					// scrollLimit takes the line count and scrollStep the lines that fit the
					// element's height; for example height 90 with a line height of 15 gives 6
					// lines per page.
					scrollLimit = (indexBuffer = SoundManager.layoutText(textBox, 0, length,
							indexBuffer, width, (short) 124))[0];
					scrollStep = height / SoundManager
							.lineHeight();
				}
				int firstLine = scrollPos;
				int fontId = layout[offset + 7] & 255;
				int palette = layout[offset + 8] & 255;
				SoundManager.setGraphics(currentGraphics);
				selectSprite(fontId, palette);
				int lineCount = TrigTables.scaleTo(scrollStep, scrollLimit
						- firstLine);
				SoundManager.drawLines(textBox, indexBuffer, firstLine + 1,
						lineCount, x, y, anchor);
				// Screen 10 of menu 1 adds fixed side arrows at mid-height for the two pages that
				// keys 1 and 2 cycle through.
				if (menuId == 1 && screenId == 10
						&& (variables[3] == 0 || variables[3] == 1)) {
					drawPointer(currentGraphics, sideArrowWidth / 2, 160, 2);
					drawPointer(currentGraphics, 240 - sideArrowWidth / 2 - 10, 160, 3);
				}
			}
			break;

		case 10:
			if (layout[offset + 1] != 0) {
				drawTiledGroup(offset, x, y, width, height, 3, 1, elementId);
			}
			break;

		case 11:
			if (layout[offset + 1] != 0) {
				drawTiledGroup(offset, x, y, width, height, 1, 3, elementId);
			}
			break;

		case 12:
			if (layout[offset + 1] != 0) {
				// Prints the big-endian value in bytes 6-9 with byte 2 digits, and a nonzero byte
				// 3 keeps leading zeros. For example 42 with 4 digits prints 0042 with the flag
				// and 42 without; the last digit is printed even when it is 0.
				int number = (layout[offset + 6] & 255) << 24 | (layout[offset + 7] & 255) << 16 | (layout[offset + 8] & 255) << 8 | layout[offset + 9] & 255;

				byte digits = layout[offset + 2];
				byte leadingZeros = layout[offset + 3];
				int value = number;
				int length = 0;
				if (value < 0) {
					charBuffer[0] = '-';
					value = -value;
					length = 1;
				}
				int divisor = 1;
				for (int i = digits - 1; i > 0; --i) {
					divisor *= 10;
				}
				for (int i = digits; i > 0; --i) {
					int digit = value / divisor % 10;
					if (i == 1 || leadingZeros != 0 || digit != 0) {
						charBuffer[length] = (char) (digit + 48);
						// Once a digit has been printed, later zeros are kept, so 402 keeps its
						// middle zero.
						leadingZeros = 1;
						length++;
					}
					divisor /= 10;
				}
				drawEntry(x, y, layout[offset + 4] & 255, new TextEntry(charBuffer, 0, length), length, layout[offset + 5] & 255, 16 | anchor);
			}
			break;
		}
		if (menuId == 1 && elementId >= 30 && elementId <= 33) {
			int choice = elementId - 30;
			int frame = 0;
			int animation = 0;
			if (choice == vars[123]) {
				// Only the selected choice animates, and its frame counter in vars[127] advances
				// once per draw.
				frame = vars[127]++;
				animation = 1;
			}
			choiceImages[choice].draw(currentGraphics, x + width / 2, y + height / 2, animation, frame);
		}
		if (leftArrow || rightArrow) {
			currentGraphics.setClip(0, 0, 240, 320);
			if (leftArrow) {
				// The left arrow goes one and a half arrow widths plus 2 pixels left of x, and the
				// right one an arrow width past the right edge.
				int arrowX = x - 3 * sideArrowWidth / 2 - 2;
				drawPointer(currentGraphics, arrowX, y, 2);
			}
			if (rightArrow) {
				int arrowX = x + width + sideArrowWidth;
				drawPointer(currentGraphics, arrowX, y, 3);
			}
		}
	}

	/**
	 * Byte length of each element kind in layout: sprite frame 5, sprite 4, box 15, bar 10,
	 * text 9, text block 13, number 10. Groups add a 2-byte header plus their children.
	 */
	private static int elementSize(int offset) {
		int size = 0;
		switch (layout[offset] & 255) {
		case 1:
			size = 5;
			break;
		case 3:
			size = 4;
			break;
		case 4:
			offset += 2;
			size += 2;
			// A 3x3 group holds nine cells stored one after another, so its size is 2 plus their
			// sizes; nine sprite frames give 2 + 45 = 47 bytes.
			for (int i = 0; i < 9; ++i) {
				int cellSize = elementSize(offset);
				size += cellSize;
				offset += cellSize;
			}
			break;
		case 5:
			size = 15;
			break;
		case 6:
			size = 10;
			break;
		case 7:
			size = 9;
			break;
		case 8:
			size = 13;
			break;
		case 10:
		case 11:
			offset += 2;
			size += 2;
			for (int i = 0; i < 3; ++i) {
				int cellSize = elementSize(offset);
				size += cellSize;
				offset += cellSize;
			}
			break;
		case 12:
			size = 10;
			break;
		}
		return size;
	}

	/**
	 * Copies the original layout bytes back over the working copy, undoing every patch. paint
	 * calls it before each walk and drawNode calls it around patched groups.
	 */
	private static void resetLayout() {
		int length = styleTable - copyStart;
		System.arraycopy(resourceData, copyStart, layout, 0, length);
	}

	/**
	 * Applies a list of patches to layout. Each entry names a slot whose 16-bit little-endian
	 * offset sits at layout[slot*2], a byte added to that offset plus one, and a mode byte.
	 * The low 3 bits of mode give the byte count. Bit 128 takes the bytes from vars[source], high
	 * byte first. Bit 32 ORs the bytes in instead of storing them. When apply is false the stream
	 * is still consumed, so readPos stays in step with the data.
	 */
	private static void applyPatches(boolean apply) {
		int count = readStreamByte();

		for (int i = 0; i < count; ++i) {
			int slot = readStreamByte();
			// The +1 skips the element's kind byte, so patch byte 0 lands on the visibility flag.
			// For example a slot whose offset entry holds 40, with patch byte 1, writes from
			// layout[42].
			int target = readStreamByte() + 1 + (layout[slot << 1] & 255 | (layout[(slot << 1) + 1] & 255) << 8);
			int mode = readStreamByte();
			int source = 0;
			if ((mode & 128) != 0) {
				source = readStreamByte();
			}
			int written = 0;
			while (written < (mode & 7)) {
				int value;
				if ((mode & 128) != 0) {
					// For a 2-byte write, written 0 shifts by 8 and written 1 by 0, so the var
					// value is emitted big-endian.
					value = vars[source] >> ((mode & 7) - 1 - written << 3) & 255;
				} else {
					value = readStreamByte();
				}
				if (apply) {
					if ((mode & 32) != 0) {
						// With bit 32 the bytes are ORed in, so flags set by earlier patches stay
						// set.
						layout[target] |= (byte) value;
					} else {
						layout[target] = (byte) value;
					}
				}
				written++;
				target++;
			}

		}

	}

	/**
	 * Walks one node of the layout tree at readPos and recurses into its children, returning the
	 * running item counter. Header bits 0-1 choose a container (0 or 1), a leaf (2) or a
	 * patched group (3). rect reuses spriteState, so slots 0-3 hold this node's rectangle, and a
	 * container copies them to slots 4-7.
	 */
	private static int drawNode(int counter, int options, int x, int y) {
		int[] rect = spriteState;
		// Container header bits are read in order when set: 128 gives an element, 64 a focus
		// element used while highlighted, 32 a skipped byte that makes the children scroll, and 16
		// shifts the children left by the horizontal scroll.
		int header = readStreamByte();
		for (int i = 0; i < 4; ++i) {
			// Rectangle x, y, width and height as four 16-bit values, relative to the parent's
			// base position.
			rect[i] = readShort();
		}

		// Option bit 1 makes a node scroll with the view: it is shifted by the horizontal and
		// vertical scroll positions. Option 2 then suppresses drawing when the node falls
		// outside the visible window of height scroll[8].
		if ((options & 1) != 0) {
			options = 0;
			rect[0] -= scroll[1];
			rect[1] -= scroll[6];
			if (scroll[7] > 0 && (rect[1] < 0 || rect[1] >= scroll[8])) {
				options = 2;
			}
		}
		rect[0] += x;
		rect[1] += y;
		int baseX = rect[0];
		int baseY = rect[1];

		int elementIndex;
		int childCount;
		int mode;
		if ((header & 3) < 2) {
			int focusElement = 255;
			elementIndex = 255;
			childCount = readStreamByte();
			if ((header & 128) != 0) {
				elementIndex = readStreamByte();
			}
			if ((header & 64) != 0) {
				focusElement = readStreamByte();
			}
			if (highlighted && focusElement != 255) {
				elementIndex = focusElement;
			}
			if ((header & 32) != 0) {
				readStreamByte();
				options = 1;
			}
			if ((header & 16) != 0) {
				baseX -= scroll[1];
			}
			System.arraycopy(rect, 0, rect, 4, 4);
			mode = 0;
		} else {
			// A patched group patches layout, runs the group's subtree and then restores
			// layout from resourceData. The patches therefore last only for that subtree.
			// readPos is saved and restored because the subtree lives at another offset, taken
			// from the submenu table.
			if ((header & 3) == 3) {
				int group = readStreamByte();
				resetLayout();
				applyPatches(true);
				if ((header & 128) != 0) {
					// Only the group whose counter matches cursor, or every group when
					// scrollMode is 0, becomes the highlighted one. Its resumePos is where
					// updateFrame later reads key bindings.
					if (scrollMode == 0 || cursor == counter) {
						highlighted = true;
						resumePos = readPos;
					}
					// Skips the group's binding record, a 4-byte int32 and a length-prefixed
					// binding list, which is the same layout updateFrame reads from resumePos.
					readPos += 4;
					int skip = readStreamByte();
					readPos += skip;
					// Only groups with bindings count, so cursor numbers the selectable groups in
					// drawing order.
					counter++;
				}
				int savedPos = readPos;
				readPos = resourceData[subMenuTable + (group << 1)] & 255
						| (resourceData[subMenuTable + (group << 1) + 1] & 255) << 8;
				readStreamByte();
				// The group's own patches apply only while it is highlighted. Otherwise
				// they are read and discarded.
				applyPatches(highlighted);
				drawNode(counter, options, baseX, baseY);
				// Highlighting ends with the group's subtree, so later groups start unhighlighted.
				highlighted = false;
				resetLayout();
				readPos = savedPos;
				return counter;
			}
			// Leaf nodes carry an element index and a mode byte: bits 0-1 give the alignment, mode
			// 2 means natural size, and the bits from 2 up give the elementId passed to
			// drawElement.
			elementIndex = readStreamByte();
			mode = readStreamByte();
			childCount = 0;
		}
		// Option 2 hides this node and, passed on through options, its children too, while their
		// bytes are still walked so readPos and the counter stay in step.
		if (elementIndex != 255 && (options & 2) == 0) {
			drawElement(layout[elementIndex << 1] & 255 | (layout[(elementIndex << 1) + 1] & 255) << 8, mode != 2, rect[0], rect[1], rect[2], rect[3], mode & 3, mode >> 2);
		}
		for (int i = 0; i < childCount; ++i) {
			counter = drawNode(counter, options, baseX, baseY);
		}
		return counter;
	}

	/**
	 * Walks the (index, mode, int32) records after the screen header, count = byte/6. Mode bit 64
	 * binds vars[index] to variables[value]. store copies the var out to the variable, and
	 * !store copies the variable in. Without bit 64, value is a literal default, applied only when
	 * loading. Mode also becomes flagMask[index], which sets the counter's wrap range.
	 */
	private static void applyVariables(boolean store) {
		// scriptPos is saved and restored so updateFrame can call this while reading bindings
		// without losing its place.
		if (scriptOffset >= 0) {
			int savedPos = scriptPos;
			scriptPos = scriptOffset;
			scriptPos += 9;
			// Each var record is 6 bytes: index, mode and a 4-byte value.
			int count = readUnsignedByte() / 6;
			for (int i = 0; i < count; ++i) {
				int index = readUnsignedByte();
				int mode = readUnsignedByte();
				flagMask[index] = (byte) mode;
				int value = readInt32();
				if ((mode & 64) != 0) {
					if (store) {
						variables[value] = vars[index];
					} else {
						vars[index] = variables[value];
					}
				} else if (!store) {
					vars[index] = value;
				}
			}

			scriptPos = savedPos;
		}
	}

	/**
	 * Only the low 8 bits of each code are kept; softKeyFrame masks them back to 0-255 when
	 * drawing.
	 */
	public static void setHudIcons(int left, int right) {
		hudIcons[0] = (byte) left;
		hudIcons[1] = (byte) right;
	}

	/**
	 * Switches to screen `scene` of the loaded menu and resets all scroll and highlight state. It
	 * reads the screen table pointed to by header bytes 2-3. An id at or beyond the table count
	 * leaves scriptOffset at -1, which turns off painting and key bindings for that screen.
	 */
	public static void startScene(int scene) {
		switch (menuId) {
		case 1:
			// Leaving screen 2 of menu 1 or screen 0 of menu 2 adopts variables[0] as the text
			// slot. Menu 1 also saves and redraws the title in that slot.
			if (screenId == 2) {
				language = variables[0];
				applyFont();
				saveGame();
				titleHeight = 0;
				renderTitle(0);
			}
			break;
		case 2:
			if (screenId == 0) {
				language = variables[0];
				applyFont();
			}
			break;
		default:
			break;
		}
		// While a game is active in menu 1, screen 0 is redirected to screen 1.
		if (menuId == 1 && scene == 0 && GameScreen.isGameActive()) {
			scene = 1;
		}
		scrollLimit = 0;
		scrollPos = 0;
		scrollStep = 0;
		cursor = 0;
		highlighted = false;
		resumePos = -1;
		lastFrameKey = -1;
		screenId = scene;
		redrawCount = 1;
		// Header table offsets are read again on every screen change.
		subMenuTable = resourceData[4] & 255 | (resourceData[5] & 255) << 8;
		copyStart = resourceData[6] & 255 | (resourceData[7] & 255) << 8;
		styleTable = resourceData[8] & 255 | (resourceData[9] & 255) << 8;
		scriptPos = resourceData[2] & 255 | (resourceData[3] & 255) << 8;
		// The screen table is a count byte followed by one 16-bit offset per screen. For example
		// with a count of 5, scene 5 leaves scriptOffset at -1.
		if (screenId < (resourceData[scriptPos] & 255)) {
			scriptPos++;
			int start = resourceData[scriptPos + (screenId << 1)] & 255 | (resourceData[scriptPos + (screenId << 1) + 1] & 255) << 8;
			scriptOffset = start;
			// scriptPos goes to byte 8: scrollMode, then the var records length, whose records are
			// skipped here, then 2 more bytes before the axis records.
			scriptPos = start + 8;
			scrollMode = readUnsignedByte();
			int skip = readUnsignedByte();
			scriptPos += skip;
			scriptPos += 2;
			// The HUD codes are stored big-endian in bytes 2-3 and 4-5.
			setHudIcons(resourceData[scriptOffset + 3] & 255 | (resourceData[scriptOffset + 2] & 255) << 8, resourceData[scriptOffset + 5] & 255 | (resourceData[scriptOffset + 4] & 255) << 8);
			int base = 0;
			// Two axis records fill scroll[0..4] and [5..9]. Each holds the index, position,
			// max index (-1 when absent), first entry and table offset. A record length of 0
			// leaves its axis disabled.
			for (int i = 0; i < 2; ++i) {
				scroll[base] = 0;
				scroll[base + 1] = 0;
				scroll[base + 2] = -1;
				int length;
				if ((length = readUnsignedByte()) > 0) {
					scroll[base + 2] = readUnsignedByte();
					int first = resourceData[scriptPos] & 255 | (resourceData[scriptPos + 1] & 255) << 8;
					scriptPos += 2;
					scroll[base + 3] = first;
					scroll[base + 4] = scriptPos;
					// length counts the bytes after the length byte. Three are read here, and
					// scroll[base+4] points at the 16-bit position table that fills the rest.
					scriptPos += length - 3;
				}
				base += 5;
			}

		} else {
			scriptOffset = -1;
		}
		// vars and flagMask are cleared before the per-screen setup below and before
		// applyVariables, so values from a previous screen never leak through.
		for (int i = 0; i < 256; ++i) {
			vars[i] = 0;
			flagMask[i] = 0;
		}
		switch (menuId) {
		case 1:
			switch (screenId) {
			case 2:
				variables[1] = soundOn ? 0 : 1;
				break;
			case 3: {
				// vars were just cleared: the character is the one variable 10 keeps
				int character = GameLogic.stageIndex = variables[10];
				vars[99] = (character << 2) + 2;
				int statLevel = GameLogic.stageTable[(character << 2) + 2] / 3;
				vars[101] = (character << 2) + statLevel;
				statLevel = GameLogic.stageTable[(character << 2) + 3] / 96;
				if (GameLogic.stageTable[(character << 2) + 3] > 192) {
					statLevel = 3;
				}
				vars[102] = (character << 2) + statLevel;
				statLevel = GameLogic.stageTable[character << 2] / 32;
				vars[100] = (character << 2) + statLevel;
				break;
			}
			case 8:
				// Screen 8 clears the placed row, so the name screens that follow see no new
				// score.
				selectedEntry = -1;
				break;
			case 10:
				// variables[3] picks which ids are preloaded into vars 0-3 for the page shown on
				// screen 10.
				switch (variables[3]) {
				case 0:
					vars[0] = 78;
					vars[1] = 0;
					vars[2] = 81;
					vars[3] = 0;
					break;

				case 1:
					vars[0] = 79;
					vars[1] = 0;
					vars[2] = 84;
					vars[3] = 0;
					break;

				case 2:
					vars[0] = 80;
					vars[1] = 0;
					vars[2] = 96;
					vars[3] = 0;
					break;

				case 3:
					vars[0] = 71;
					vars[1] = 0;
					vars[2] = 97;
					vars[3] = 0;
					break;

				}
				break;
			case 15:
				vars[121] = 0;
				// With no placed score the screen jumps straight to 13. The outer call still runs
				// applyVariables afterwards, now reading screen 13's record.
				positions[0] = 76800;
				velocities[0] = 0;
				if (selectedEntry == -1) {
					startScene(13);
					break;
				}
				targets[0] = 0;
				break;
			}
			break;
		case 3:
			// Menu 3 copies the sound setting into variables[1] on every screen.
			variables[1] = soundOn ? 0 : 1;
			switch (screenId) {
			case 5:
				vars[15] = GameLogic.bonusCount;
				break;
			case 8:
			case 9:
				vars[19] = GameLogic.subLevel;
				break;
			case 10:
				vars[0] = variables[10];
				break;
			case 13:
				vars[121] = 0;
				positions[0] = 76800;
				velocities[0] = 0;
				if (selectedEntry == -1) {
					targets[0] = positions[0];
					setHudIcons(43, 27);
					// Without a placed score the name is treated as confirmed and screen 12 opens
					// at once.
					startScene(12);
					break;
				}
				targets[0] = 0;
				break;
			}
			break;
		default:
			break;
		}
		// Loads this screen's var defaults and bound variables last, so they override the
		// menu-specific var values set above when both touch the same index.
		applyVariables(false);
	}

	/**
	 * Moves one scroll axis. scroll[base] is the index and is clamped to
	 * 0..scroll[base+2]. scroll[base+1] is the pixel position read from the 16-bit
	 * table at scroll[base+4]. decreaseKey steps back and decreaseKey*2 steps forward. For
	 * example, decreaseKey 4 uses keys 4 and 8.
	 */
	private static void scrollList(int key, int decreaseKey, int base) {
		// A max index of 0 or -1 leaves the axis untouched, so absent and single-entry axes never
		// move.
		if (scroll[base + 2] > 0) {
			if ((key & decreaseKey) != 0) {
				scroll[base]--;
				if (scroll[base] < 0) {
					scroll[base] = 0;
				}
			}
			if ((key & decreaseKey + decreaseKey) != 0) {
				scroll[base]++;
				if (scroll[base] > scroll[base + 2]) {
					scroll[base] = scroll[base + 2];
				}
			}
			scroll[base + 1] = resourceData[scroll[base + 4] + (scroll[base] << 1)] & 255
					| (resourceData[scroll[base + 4] + (scroll[base] << 1) + 1] & 255) << 8;
		}
	}

	// returns true when no saved record could be read and defaults were set
	private static boolean loadSave() {
		// The record holds the language, sound bit, a spare byte, then 256 big-endian ints from
		// offset 3. After that come two tables of five 3-char names and scores, the version byte,
		// and four item masks. saveGame must write the same layout.
		boolean fresh = false;
		int offset = 0;
		try {
			byte[] record;
			// A null record means no saved data, and the defaults branch runs instead.
			if ((record = Resources.readRecord("BBF")) != null) {

				language = record[0];
				// Bit 0 of the second byte holds the sound setting.
				soundOn = (record[1] & 1) != 0;
				offset = 3;
				for (int index = 0; index < 256; index++)
				{
					// Each variable is read big-endian, matching saveGame.
					variables[index] =
	         				((record[offset] & 255)<<24) | 
							((record[offset + 1] & 255)<<16) | 
							((record[offset + 2] & 255)<<8) | 
			 				(record[offset + 3] & 255);
				offset+=4;
				}

				for (int i = 0; i < 5; i++) {
					mainScoreNames[i].setLength(0);
					for (int j = 0; j < 3; j++) {
						// Each row takes three 2-byte characters followed by a 4-byte score, 10
						// bytes per row.
						char letter = (char) Resources.readChar(
								record, offset, false);
						mainScoreNames[i].setText((new StringBuffer()).append("").append(letter).toString());
						offset += 2;
					}

					variables[i + 70] = Resources
							.readInt(record, offset);
					offset += 4;
				}

				for (int i = 0; i < 5; i++) {
					altScoreNames[i].setLength(0);
					for (int j = 0; j < 3; j++) {
						char letter = (char) Resources.readChar(
								record, offset, false);
						altScoreNames[i].setText((new StringBuffer()).append("")
								.append(letter).toString());
						offset += 2;
					}

					variables[i + 75] = Resources
							.readInt(record, offset);
					offset += 4;
				}

				// The version byte comes after both tables and before the four item masks.
				GameLogic.version = record[offset++];
				for (int i = 0; i < 4; i++) {
					variables[i + 53] = Resources
							.readInt(record, offset);
					offset += 4;
				}

			} else {
				// An empty store gets sound on, cleared round data, names built from the letter
				// matching the row, and scores 600 down to 200 in both tables.
				soundOn = true;
				variables[1] = 0;
				variables[2] = 1;
				for (int i = 0; i < 4; i++) {
					variables[i + 58] = 0;
				}

				resetRound(true);
				for (int i = 0; i < 5; i++) {
					mainScoreNames[i].setLength(0);
					for (int j = 0; j < 3; j++) {
						mainScoreNames[i]
								.setText((new StringBuffer()).append("").append((char) (i + 97))
										.toString());
					}

					// Row 0 gets 100 + 5*100 = 600 and row 4 gets 200.
					variables[i + 70] = 100 + (5 - i) * 100;
				}

				for (int i = 0; i < 5; i++) {
					altScoreNames[i].setLength(0);
					for (int j = 0; j < 3; j++) {
						altScoreNames[i]
								.setText((new StringBuffer()).append("").append((char) (i + 97))
										.toString());
					}

					variables[i + 75] = 100 + (5 - i) * 100;
				}

				GameLogic.version = 0;
				for (int i = 0; i < 4; i++) {
					variables[i + 53] = 0;
				}

				fresh = true;
			}
		} catch (Exception e) {
			// Any exception also reports fresh, while fields read before the failure keep their
			// loaded values.
			fresh = true;
		}
		System.gc();
		return fresh;
	}

	// returns true when the record could not be written
	public static boolean saveGame() {
		boolean failed = false;
		System.gc();
		int offset = 0;
		// The record is 3 header bytes, 1024 for the variables, 50 for each score table, 1 version
		// byte and 16 for the item masks, which is 1144 bytes.
		byte[] record = new byte[1144];
		record[offset++] = (byte) language;
		record[offset++] = (byte) (soundOn ? 1 : 0);
		record[offset++] = 0;

		offset = 3;
		for(int index=0; index<256; index++)
		{
			int data = variables[index];
			
			// Written big-endian, as loadSave reads it.
			record[offset] = (byte)(data>>24);
			record[offset + 1] = (byte)(data>>16);
			record[offset + 2] = (byte)(data>>8);
			record[offset + 3] = (byte)data;
			
			offset+=4;
		}

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 3; j++) {
				Resources.writeShort(record, offset,
						(short) mainScoreNames[i].charAt(j));
				offset += 2;
			}

			Resources.writeInt(record, offset,
					variables[i + 70]);
			offset += 4;
		}

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 3; j++) {
				Resources.writeShort(record, offset,
						(short) altScoreNames[i].charAt(j));
				offset += 2;
			}

			Resources.writeInt(record, offset,
					variables[i + 75]);
			offset += 4;
		}

		record[offset++] = (byte) GameLogic.version;
		for (int i = 0; i < 4; i++) {
			Resources.writeInt(record, offset,
					variables[i + 53]);
			offset += 4;
		}

		// frameSkip is set before the write.
		GameScreen.frameSkip = true;
		if (!Resources.writeRecord("BBF", record,
				record.length)) {
			failed = true;
		}
		return failed;
	}

	/**
	 * Draws the title text once into titleImage with the given font style. titleHeight, taken from
	 * bytes 1 and 4 of the style entry, marks it drawn until something resets it to 0.
	 * currentGraphics is left on titleGraphics, and the next paint resets it.
	 */
	private static void renderTitle(int style) {
		if (titleHeight == 0) {
			currentGraphics = titleGraphics;
			currentGraphics.setClip(0, 0, 240, 40);
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 240, 40);
			SoundManager.lookupText(variables[0], 5, textBox);
			titleHeight = (resourceData[styleTable + style * 6 + 1] & 255)
					+ resourceData[styleTable + style * 6 + 4];
			// Anchor 17 is TOP with HCENTER, so the title is centered on x 120.
			drawEntry(120, 0, style, textBox, textBox
					.length(), 0, 17);
		}
	}

	/**
	 * Per-menu setup before the first screen, whose result picks that screen. Menu 2 returns 0 on
	 * a first run and 1 otherwise, and loadStage maps a result of 0 or less to the header's
	 * default screen.
	 */
	private static int prepareScreen(int menu, int param) {
		try {
			switch (menu) {
			default:
				break;

			case 1:
				KeyInput.setSoundOn(soundOn);
				break;

			case 2:
				if (!firstRun) {
					param = 1;
				} else {
					param = 0;
				}
				break;
			}
		} catch (Exception e) {
			GameScreen.loadError = 1;
		} catch (OutOfMemoryError e) {
			GameScreen.loadError = 1;
		} catch (Error e) {
			GameScreen.loadError = 1;
		}
		return param;
	}

	/**
	 * Loads /hdr into SoundManager and asks for requestedSlot. A negative result encodes the slot
	 * to use as -1 minus the result, so -3 gives slot 2, and reports it as created. An exception
	 * leaves created false.
	 */
	private static boolean loadHeader(int requestedSlot) {
		boolean created = false;
		try {
			SoundManager.setMidlet(GameScreen.midlet);
			SoundManager.setHeader(Resources.readResource("/hdr"));
			int slot;
			if ((slot = SoundManager.findSlot(requestedSlot)) < 0) {
				language = slot = -1 - slot;
				created = true;
			}
			SoundManager.setSlot(slot);
			SoundManager.playSound(2);
			variables[0] = slot;
			language = slot;
		} catch (Exception e) {
		}
		return created;
	}

	/**
	 * Caches the last font and palette so the sprite's frame is reselected only when either
	 * changes. The lookup goes through the 6-byte entries at styleTable.
	 */
	private static void selectSprite(int style, int palette) {
		if (style == lastStyle && palette == lastPalette) {
			return;
		}
		sprites[resourceData[styleTable + style * 6] & 255]
				.selectFrame(palette);
		lastStyle = style;
		lastPalette = palette;
	}

	/**
	 * Reads style entries 0 and 1 from styleTable and returns five selectFrame results: slots 0-3
	 * come from entry 1's sprite and slot 4 from entry 0's.
	 */
	public static Object[] getPalettes() {
		styleTable = resourceData[8] & 255 | (resourceData[9] & 255) << 8;
		Object[] palettes = new Object[5];
		Object shared = sprites[resourceData[styleTable + 6] & 255]
				.selectFrame(0);
		palettes[0] = sprites[resourceData[styleTable + 6] & 255]
				.selectFrame(0);
		palettes[1] = shared;
		palettes[2] = shared;
		palettes[3] = sprites[resourceData[styleTable + 6] & 255]
				.selectFrame(0);
		palettes[4] = sprites[resourceData[styleTable] & 255]
				.selectFrame(0);
		return palettes;
	}

	/**
	 * Finds the first row with a strictly lower score, shifts the rows below it down, and places
	 * the score there under the name AAA. A score equal to an existing one ranks below it. For
	 * example with 600, 500, 400, 300, 200, a score of 450 takes row 2 and 200 drops off.
	 */
	public static void insertScore(int score, boolean hard) {
		selectedEntry = -1;
		int index = 70;
		TextEntry[] entries = mainScoreNames;
		if (hard) {
			index = 75;
			entries = altScoreNames;
		}
		for (int i = 0; i < 5; i++) {
			if (variables[index + i] < score) {
				selectedEntry = i;
				break;
			}
		}

		if (selectedEntry != -1) {
			for (int i = 4; i > selectedEntry; i--) {
				variables[index + i] = variables[index + i
						- 1];
				entries[i].setLength(0);
				entries[i]
						.copyFrom(entries[i - 1]);
			}

			for (int i = 0; i < 3; i++) {
				entries[selectedEntry].setCharAt(i, 'A');
			}

			variables[index + selectedEntry] = score;
		}
	}

	/**
	 * Each item mask at variables[53 + index] holds one bit per item key.
	 */
	public static boolean hasItem(int index, int key) {
		if ((variables[index + 53] & 1 << key) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * The unlock is saved at once.
	 */
	public static void unlockItem(int index, int key) {
		variables[index + 53] |= 1 << key;
		saveGame();
	}

	/**
	 * Counts the set bits 0-9 of one item mask.
	 */
	private static int countItems(int index) {
		int count = 0;
		for (int i = 0; i < 10; i++) {
			if (hasItem(index, i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Clears variables 58-61. With all it also sets variable 50 to -1 and clears 52, 62 and the
	 * item masks 53-56.
	 */
	private static void resetRound(boolean all) {
		for (int i = 0; i < 4; i++) {
			variables[i + 58] = 0;
		}

		if (all) {
			variables[50] = -1;

			variables[52] = 0;

			variables[62] = 0;
			for (int i = 0; i < 4; i++) {
				variables[i + 53] = 0;
			}

		}
	}
}
