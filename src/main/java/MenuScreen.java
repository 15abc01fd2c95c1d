/*
 * Runs data-driven menus from a binary menu file chosen by menu id. The file holds screens as node
 * trees, a table of layout elements, submenu trees, text styles and per-item action scripts. load
 * reads the file and its sprites in phases, and showScreen enters a screen and fills its vars from
 * the file and the persistent settings array. Each tick, update turns keys and touches into single
 * keys for handleKeys, moves particles and steps a spring; paint then redraws through drawNode and
 * drawElement. Script ops and the hooks onEnter, onLeave, onAction and onSelect change vars,
 * settings and screens. loadSettings and saveSettings persist the settings and two five-entry
 * score tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuScreen {
    /**
     * Height of frame 0 of the soft key animation, set in init. update uses it as the width of the
     * left soft key's touch zone and of the touch zones next to the paging arrows.
     */
    private static int firstFrameHeight = 0;
    public static boolean enabled = false;
    public static GameCanvas canvas;
    private static Random random;
    /**
     * Count of paints still to draw: paint draws only while it is above zero and takes one off per
     * call. showScreen and update set it to 1, and load sets it to 10.
     */
    public static int redrawCount;
    /**
     * Number of the loaded menu file. It also picks the per-menu branches for menus 1, 2 and 3 in
     * drawing, in the hooks and in touch handling.
     */
    public static int menuId;
    /**
     * Reused text buffers. nameBuffer first builds the menu file name and then receives each
     * sprite name; paletteBuffer receives each palette file name.
     */
    private static StringBuffer nameBuffer;
    private static StringBuffer paletteBuffer;
    /**
     * The whole menu file. Its header holds little-endian 16-bit positions: bytes 2-3 the screen
     * table, 4-5 the submenu table, 6-7 the layout block, 8-9 the style table and 12-13 the sprite
     * list. Byte 16 is the default start screen.
     */
    private static byte[] menuData;
    /**
     * Read cursor for loading and painting, used by readByte, readShort, drawNode and
     * applyPatches. It is kept apart from scriptPos, which the key, touch and variable code move.
     */
    private static int readPos;
    private static int scriptPos;
    /**
     * Header positions cached by showScreen. subMenuTable lists a 16-bit start for each submenu
     * tree, and the span from layoutStart to styleTable is the layout block that resetLayout
     * copies.
     */
    private static int subMenuTable;
    private static int layoutStart;
    /**
     * Start of the style table, six bytes per style. Byte 0 is the sprite index used as that
     * style's font; renderTitle adds byte 1 and signed byte 4 to get the title height.
     */
    private static int styleTable;
    /**
     * Position of the current screen's header in menuData, or -1 when showScreen got an id past
     * the screen count. paint, the touch code in update and syncVars do nothing at -1.
     */
    private static int screenOffset;
    /**
     * Working copy of the layout block. drawNode patches it for each submenu item and restores it
     * with resetLayout, so one item's patches do not carry over to the next. It begins with a
     * table of 16-bit element node positions, two bytes per element.
     */
    private static byte[] layout;
    /**
     * Label ids of the left and right soft keys, stored as bytes. softKeyFrame maps them to
     * animation frames, and update ignores touches on a key labelled 27.
     */
    private static byte[] softKeys = new byte[2];
    /**
     * Shared text object that buildLabel rebuilds for each text element just before it is drawn.
     * renderTitle also writes the title text into it.
     */
    public static PackedString label;
    /**
     * Output of formatNumber; the number element (type 12) wraps the first length characters in a
     * PackedString to draw them.
     */
    private static char[] digitBuffer;
    public static Graphics graphics;
    private static Sprite[] sprites;
    private static SpriteAnimation[] characterAnims;
    /**
     * Filled by TextRenderer.wrapLines. Entry 0 is the line count and the break entries follow,
     * which is why drawWrappedText starts at firstLine + 1.
     */
    private static short[] lineBreaks;
    /**
     * Wrapped-text paging: scrollLine is the first line shown, lineCount the total line count and
     * visibleLines how many lines fit in the element's height. showScreen resets all three to 0.
     */
    private static int scrollLine;
    private static int lineCount;
    private static int visibleLines;
    /**
     * Identity of the last wrapped text, node << 16 | (text id + index). A matching key skips
     * rewrapping on repaint. showScreen sets it to -1, so the first draw of a screen wraps again.
     */
    private static int wrappedKey;
    /**
     * The 256 persistent values written by saveSettings. Slots used here include 0 for the font
     * id, 70-74 and 75-79 for the two score tables, 53-56 for achievement bit masks, and 50, 52,
     * 58-62 for progress that resetProgress clears.
     */
    public static int[] settings;
    /**
     * Per-screen variables. showScreen clears them, syncVars fills them from the screen's var
     * block, and script ops and hooks change them; patches can copy their bytes into the layout.
     */
    public static int[] vars;
    /**
     * Per-variable flags from the screen's var block. The low six bits are the limit for the
     * increment and decrement ops, and bit 0x80 makes those ops wrap instead of clamp.
     */
    private static byte[] varFlags;
    /**
     * Index of the focused selectable item, counted in the order drawNode meets selectable submenu
     * items.
     */
    private static int cursor;
    /**
     * Header byte 8 of the current screen. Type 0 highlights every item and scrolls list 1 with
     * keys 4 and 8. Other types move the cursor with the move word, and type 1 also pages wrapped
     * text in updateArrows.
     */
    private static int screenType;
    /**
     * Set while drawNode draws the focused submenu item, so the container's focus element and the
     * item's second patch block apply. Cleared once that subtree is drawn.
     */
    private static boolean highlighted;
    /**
     * Position in menuData of the focused item's action block (move word, then op list), or -1.
     * handleKeys runs ops only when it is above zero.
     */
    private static int focusPos;
    /**
     * Screen recorded by the goto ops (commands 0 and 1) and shown again by the return ops
     * (commands 2 and 3).
     */
    private static int returnScreen;
    /**
     * Id of the screen being shown. showScreen passes the old value to onLeave before it replaces
     * it.
     */
    public static int screenId;
    // two scroll lists of five values each: index, offset, max, size, table position
    private static int[] scroll = new int[10];
    public static int scrollDelta = 0;
    /**
     * rect[0..3] holds the box of the node being drawn or hit-tested. Containers copy it into
     * rect[4..7], and update reads that copy as the list viewport when it tests touches.
     */
    private static int[] rect = new int[8];
    private static boolean useRgbBuffer;
    /**
     * Off-screen 480 by 40 title image. renderTitle draws into it and drawLoading shows it; a
     * titleHeight of 0 means it must be drawn again.
     */
    private static Image titleImage;
    private static Graphics titleGraphics;
    private static int titleHeight;
    private static int[] rgbBuffer;
    /**
     * Last style and palette passed to applyStyle. A font is rebuilt only when either one changes,
     * and load sets both to -1 so the first text drawn builds one.
     */
    private static int lastStyle;
    private static int lastPalette;
    /**
     * Palette passed to buildFont by getFonts.
     */
    public static int paletteIndex = 0;
    /**
     * Font id in use. loadSettings reads it from the record, and loadLanguage sets it to the font
     * it actually selected.
     */
    public static int language = -1;
    /**
     * True when init found no saved language. prepareScreen then starts menu 2 at screen 0, which
     * falls back to the file's default screen.
     */
    private static boolean firstRun;
    public static boolean soundOn = false;
    public static boolean vibrationOn = false;
    private static int[][] hitTable = new int[32][5];
    public static int touchX = -1;
    // The pointer: touchX holds its x (-1 for none) and touchY its y; hitTable holds the
    // selectable items' rectangles found by collectHits.
    private static int touchY;
    private static boolean touchLocked;
    /**
     * Integer.parseInt("0") returns 0, so the first branch is taken and there are 8 particle
     * slots.
     */
    private static final int PARTICLE_COUNT = Integer.parseInt("0") == 0 ? 8 : Integer.parseInt("0") < 0 ? 0 : Integer.parseInt("0");
    // each particle: x, y, frame, kind
    private static int[][] particles = new int[PARTICLE_COUNT][4];
    /**
     * Ticks until the next particle spawns, and the x of the last particle spawned; a new particle
     * is placed at least 20 pixels from that x.
     */
    private static int spawnDelay;
    private static int lastSpawnX;
    /**
     * Animation holding the soft key labels and the arrows (frames 7 to 10), loaded by init from
     * /m_sft.
     */
    private static SpriteAnimation softKeyAnim;
    /**
     * Bar height and key width are the largest frame sizes among frames 0 to 10, plus margins. The
     * arrow sizes come from frame 7 and the side arrow sizes from frame 9.
     */
    private static int softKeyBarHeight;
    private static int softKeyWidth;
    private static int arrowWidth;
    private static int sideArrowWidth;
    private static int arrowHeight;
    private static int sideArrowHeight;
    /**
     * Set by updateArrows. paint draws the paging arrows from them, and update accepts touches on
     * them.
     */
    private static boolean showUpArrow;
    private static boolean showDownArrow;
    /**
     * Cleared at the start of every drawElement call and set only by the wrapped-text element on
     * menu 1 screen 10. So it is true only when the last element drawn was that text with its side
     * arrows.
     */
    private static boolean arrowsDrawn = false;
    /**
     * Added to the y of every drawText call. onLeave sets it to 0 when leaving any menu 1 screen
     * except 2, 9, 10 and 15.
     */
    private static int textYOffset = 0;
    /**
     * Names for the two score tables, five three-letter names each; the scores are held in
     * settings 70-74 and 75-79.
     */
    private static PackedString[] mainScoreNames;
    private static PackedString[] altScoreNames;
    /**
     * Rank that insertScore gave the last score, or -1 when the score did not place.
     */
    public static int newScoreRank;
    /**
     * Spring state of one element each, advanced every update by MathUtil.stepCounters with
     * springStep and springDamping. The score screens move the target between 0 and
     * getSpringStart().
     */
    public static int springStep = 20;
    public static int springDamping = 192;
    public static int[] springPositions;
    public static int[] springTargets;
    public static int[] springVelocities;

    // maps a soft key label id to its frame in the soft key animation
    private static final int softKeyFrame(int key) {
        // Only the low byte counts, matching the byte storage in softKeys. Ids 26 and 102 share
        // frame 2, and unknown ids return -1, which drawSoftKeys does not draw.
        switch (key & 0xff) {
            case 26:
            case 102:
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
            case 135:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Must run before any load. It creates the buffers and the title image, sets default score
     * tables, reads the saved settings and texts, and measures the soft key graphics.
     */
    public static void init(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        random = new Random();
        nameBuffer = new StringBuffer(32);
        paletteBuffer = new StringBuffer(32);
        titleImage = Image.createImage(480, 40);
        titleGraphics = titleImage.getGraphics();
        settings = new int[256];
        // Every slot is zeroed here; loadSettings then overwrites the slots it knows, either from
        // the record or with its own defaults.
        for (int i = 0; i < 256; i++) {
            settings[i] = 0;
        }
        // Placeholder names. loadSettings replaces them with the saved names, or with letters a to
        // e repeated three times.
        mainScoreNames = new PackedString[]{new PackedString(3, 1), new PackedString(3, 1), new PackedString(3, 1), new PackedString(3, 1), new PackedString(3, 1)};
        mainScoreNames[0].append("AAA");
        mainScoreNames[1].append("BBB");
        mainScoreNames[2].append("CCC");
        mainScoreNames[3].append("DDD");
        mainScoreNames[4].append("EEE");
        altScoreNames = new PackedString[]{new PackedString(3, 1), new PackedString(3, 1), new PackedString(3, 1), new PackedString(3, 1), new PackedString(3, 1)};
        altScoreNames[0].append("AAA");
        altScoreNames[1].append("BBB");
        altScoreNames[2].append("CCC");
        altScoreNames[3].append("DDD");
        altScoreNames[4].append("EEE");
        // These scores survive only if loadSettings throws before writing slots 70-74; both of its
        // normal branches replace them.
        settings[70] = 700000;
        settings[71] = 600000;
        settings[72] = 500000;
        settings[73] = 250000;
        settings[74] = 100000;
        // With a saved record, the stored font id settings[0] is used. Otherwise -1 is passed,
        // which findLanguage does not find, so loadLanguage takes its default and reports a first run.
        firstRun = loadLanguage(!loadSettings(1) ? settings[0] : -1);
        // Frame heights and widths below are read with the same two trailing arguments, 0 and 6,
        // used for every frame of this animation.
        softKeyAnim = SpriteAnimation.load("/m_sft");
        firstFrameHeight = softKeyAnim.getFrameHeight(0, 0, 6);
        // The bar is sized to the largest of frames 0 to 10, so every label and arrow fits in it.
        for (int i = 0; i < 11; i++) {
            softKeyBarHeight = MathUtil.max(softKeyBarHeight, softKeyAnim.getFrameHeight(i, 0, 6));
            softKeyWidth = MathUtil.max(softKeyWidth, softKeyAnim.getFrameWidth(i, 0, 6));
        }
        // Margins: 2 pixels around the frame and a further 17 added to the bar height.
        softKeyBarHeight += 2;
        softKeyBarHeight += 17;
        softKeyWidth += 2;
        arrowWidth = softKeyAnim.getFrameWidth(7, 0, 6);
        arrowHeight = softKeyAnim.getFrameHeight(7, 0, 6);
        sideArrowWidth = softKeyAnim.getFrameWidth(9, 0, 6);
        sideArrowHeight = softKeyAnim.getFrameHeight(9, 0, 6);
    }

    /**
     * Applies the current language to the text renderer, then the menu's text style: 3 for menu 1
     * and 4 for menu 3. Other menus keep the style the renderer already had.
     */
    private static void applyFont() {
        TextRenderer.setLanguage(language);
        if (menuId == 1) {
            TextRenderer.setStyle(3);
        } else if (menuId == 3) {
            TextRenderer.setStyle(4);
        }
    }

    /**
     * Loading runs in phases so the caller can spread it over several frames. Phase 0 reads the
     * menu file and its sprites, phase 1 builds the start screen, and phase 2 only resets the
     * spring arrays. Any exception or Error, including running out of memory, is caught and
     * only sets GameCanvas.transitionLock to 1.
     */
    public static void load(int id, int phase, int arg) {
        try {
            switch (phase) {
                case 0:
                    {
                        // Phase 0 recreates the per-menu buffers on each load; unload releases
                        // them.
                        menuId = id;
                        digitBuffer = new char[128];
                        vars = new int[256];
                        varFlags = new byte[256];
                        lineBreaks = new short[128];
                        label = new PackedString();
                        lastStyle = -1;
                        lastPalette = -1;
                        useRgbBuffer = false;
                        // Builds the file name from the tens and units digits of menuId at
                        // characters 5 and 6: menuId 3 gives /menu03.bin and menuId 12 gives
                        // /menu12.bin.
                        nameBuffer.setLength(0);
                        nameBuffer.insert(0, "/menu00.bin");
                        nameBuffer.setCharAt(5, (char) (48 + menuId / 10));
                        nameBuffer.setCharAt(6, (char) (48 + menuId % 10));
                        menuData = ResourceLoader.loadBytes(nameBuffer.toString());
                        applyFont();
                        // The sprite list starts at header bytes 12-13. Each entry holds a sprite
                        // name, a palette name and a third string that is read and dropped.
                        readPos = menuData[12] & 0xff | (menuData[13] & 0xff) << 8;
                        int numSprites = readByte();
                        sprites = new Sprite[numSprites];
                        for (int i = 0; i < numSprites; i++) {
                            int dataId = -1;
                            int step = -1;
                            readString(nameBuffer);
                            readString(paletteBuffer);
                            // An empty sprite name leaves that slot null.
                            if (nameBuffer.length() > 0) {
                                if (paletteBuffer.length() > 0) {
                                    byte[] palette = ResourceLoader.loadBytes(paletteBuffer.toString());
                                    // The palette file's bytes 4-5 give the size of one palette
                                    // entry, and the entries start at byte 8. A 200-byte file with
                                    // entry size 48 holds (200 - 8) / 48 = 4 palettes, and 48 / 3
                                    // = 16 is passed on.
                                    int entrySize = palette[4] & 0xff | (palette[5] & 0xff) << 8;
                                    int paletteCount = (palette.length - 8) / entrySize;
                                    sprites[i] = Sprite.loadSpriteFromBytes(nameBuffer.toString(), palette, 8, entrySize / 3, paletteCount, true);
                                    System.gc();
                                } else {
                                    sprites[i] = Sprite.loadSprite(nameBuffer.toString());
                                }
                            }
                            readString(nameBuffer);
                        }
                        springPositions = new int[1];
                        springTargets = new int[1];
                        springVelocities = new int[1];
                        // Menu 1 also loads four character animations, /m_ch0 to /m_ch3, which
                        // drawElement draws for tags 30 to 33.
                        if (menuId == 1) {
                            characterAnims = new SpriteAnimation[4];
                            for (int i = 0; i < 4; i++) {
                                characterAnims[i] = SpriteAnimation.load(new StringBuffer().append("/m_ch").append(i).toString());
                            }
                        }
                        System.gc();
                        break;
                    }
                case 1:
                    {
                        // Phase 1 needs the menuData read in phase 0. layout gets the length of
                        // the layout block, styleTable minus layoutStart, which is the span
                        // resetLayout copies.
                        layout = new byte[(menuData[8] & 0xff | (menuData[9] & 0xff) << 8) - (menuData[6] & 0xff | (menuData[7] & 0xff) << 8)];
                        // prepareScreen may replace the caller's screen, and a result of 0 or
                        // below falls back to header byte 16. For menu 2 on a first run
                        // prepareScreen returns 0, so the file's default screen is used.
                        int startScreen = prepareScreen(menuId, arg);
                        if (startScreen <= 0) {
                            startScreen = menuData[16] & 0xff;
                        }
                        showScreen(startScreen);
                        // paint draws on each call while the count lasts, though update sets it
                        // back to 1 on its next tick.
                        redrawCount = 10;
                        System.gc();
                        break;
                    }
                case 2:
                    springPositions = new int[1];
                    springTargets = new int[1];
                    springVelocities = new int[1];
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            GameCanvas.transitionLock = 1;
        } catch (Error e2) {
            GameCanvas.transitionLock = 1;
        }
    }

    /**
     * onUnload runs first because renderTitle reads menuData, the style table and label, all
     * released below. Each sprite is cleared before its slot is dropped.
     */
    public static void unload() {
        if (menuData != null) {
            onUnload(menuId);
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].clear();
                    sprites[i] = null;
                }
            }
        }
        sprites = null;
        // characterAnims exists only for menu 1, matching load.
        if (menuId == 1) {
            for (int i = 0; i < 4; i++) {
                characterAnims[i] = null;
            }
            characterAnims = null;
        }
        menuData = null;
        label = null;
        layout = null;
        digitBuffer = null;
        lineBreaks = null;
        vars = null;
        varFlags = null;
        rgbBuffer = null;
        springVelocities = null;
        springTargets = null;
        springPositions = null;
        System.gc();
    }

    // picks the single key with the highest priority out of a key mask
    private static int firstKey(int keys) {
        // Priority order is 0x40, 0x20, 4, 8, 1, 2, 0x80, 0x100. A mask of 0x41 yields 64 and 0x0C
        // yields 4, so handleKeys gets one key from the mask.
        if ((keys & 0x40) != 0) {
            return 64;
        }
        if ((keys & 0x20) != 0) {
            return 32;
        }
        if ((keys & 4) != 0) {
            return 4;
        }
        if ((keys & 8) != 0) {
            return 8;
        }
        if ((keys & 1) != 0) {
            return 1;
        }
        if ((keys & 2) != 0) {
            return 2;
        }
        if ((keys & 0x80) != 0) {
            return 128;
        }
        if ((keys & 0x100) != 0) {
            return 256;
        }
        return 0;
    }

    /**
     * Called once per tick with the key mask; GameCanvas.keyState is merged in, and key 0x10 also
     * counts as 0x40.
     */
    public static void update(int keys, boolean force) {
        if (force) {
            redrawCount = 4;
        }
        int pressed = keys | GameCanvas.keyState;
        if ((pressed & 0x10) != 0) {
            pressed |= 0x40;
        }
        // On the score screens (menu 1 screen 15, menu 3 screen 13), key 0x80 first clears a
        // nonzero spring target and restores the soft keys. Once the target is 0 it acts as key 1.
        // On every other screen of those menus it acts as 0x20.
        if ((pressed & 0x80) != 0) {
            if (menuId == 1) {
                if (screenId == 15) {
                    if (springTargets[0] != 0) {
                        springTargets[0] = 0;
                        setSoftKeys(26, 27);
                    } else {
                        pressed |= 1;
                    }
                } else {
                    pressed |= 0x20;
                }
            }
            if (menuId == 3) {
                if (screenId == 13) {
                    if (springTargets[0] != 0) {
                        springTargets[0] = 0;
                        setSoftKeys(26, 27);
                    } else {
                        pressed |= 1;
                    }
                } else {
                    pressed |= 0x20;
                }
            }
        }
        int key = firstKey(pressed);
        handleKeys(key);
        // A touch needs a shown screen. Its header is skipped as showScreen reads it, then the
        // rectangles of the selectable items are collected.
        if (screenOffset >= 0 && (touchX > 0 || touchLocked)) {
            boolean consumed = false;
            scriptPos = screenOffset + 9;
            scriptPos = readScriptByte() + 2 + scriptPos;
            scriptPos = readScriptByte() + scriptPos;
            scriptPos = readScriptByte() + scriptPos;
            // Items past 32 are counted but not recorded, so the hit loop below is bounded by both
            // hitCount and the table length.
            int hitCount = collectHits(0, 0, 0, 0);
            // The soft key bar holds the two soft keys, ignored while labelled 27, and the paging
            // arrows around x = 240.
            if (touchY >= 320 - softKeyBarHeight && !touchLocked) {
                // The left key zone is x below firstFrameHeight, and the right key zone lies
                // between 400 and the right edge less GameCanvas.buttonOffset. In the middle band
                // from 160 to 320, the right half belongs to the down arrow and the left half to
                // the up arrow. The whole half is consumed, but a key is sent only within
                // firstFrameHeight of x 240.
                if (touchX < 0 + firstFrameHeight) {
                    if (softKeys[0] != 27) {
                        handleKeys(64);
                        consumed = true;
                    }
                } else if (touchX > 400 && touchX < 480 - GameCanvas.buttonOffset) {
                    if (softKeys[1] != 27) {
                        handleKeys(32);
                        consumed = true;
                    }
                } else if (touchX > 160 && touchX < 320) {
                    if (showDownArrow && touchX > 240) {
                        if (touchX < 240 + firstFrameHeight) {
                            handleKeys(8);
                        }
                        consumed = true;
                    } else if (showUpArrow && touchX < 240) {
                        if (touchX > 240 - firstFrameHeight) {
                            handleKeys(4);
                        }
                        consumed = true;
                    }
                }
            }
            if (!consumed) {
                // the side arrows of the help text (drawElement type 8)
                if (arrowsDrawn) {
                    // Each side zone is twice the side arrow width wide and spans one side arrow
                    // width above and below y 160. The left zone sends key 1 and the right zone
                    // key 2.
                    if (touchX >= 0 && touchX < sideArrowWidth + sideArrowWidth && touchY >= 160 - sideArrowWidth && touchY < 160 + sideArrowWidth) {
                        handleKeys(1);
                    } else if (touchX >= 480 - 2 * sideArrowWidth && touchX <= 480 && touchY >= 160 - sideArrowWidth && touchY < 160 + sideArrowWidth) {
                        handleKeys(2);
                    }
                }
                // rect[5] and rect[7] are the y and height of the last container that collectHits
                // saved. collectHits records items even when they are scrolled out, so while list
                // 1 scrolls, touches outside that area are dropped.
                for (int i = 0; i < hitCount && i < hitTable.length; i++) {
                    if (touchX >= hitTable[i][1] && touchX < hitTable[i][1] + hitTable[i][3] && touchY >= hitTable[i][2] && touchY < hitTable[i][2] + hitTable[i][4]
                            && (scroll[7] <= 0 || touchY >= rect[5] && touchY < rect[5] + rect[7])) {
                        cursor = i;
                        redrawCount = 1;
                        focusPos = hitTable[i][0];
                        // While pressed a touch only moves the cursor. A release also selects,
                        // except for a single item on the screens below, which it only moves to.
                        if (!touchLocked) {
                            if (hitCount != 1 || menuId == 1 && screenId != 6 && screenId != 7 && screenId != 11 && screenId != 19
                                    || menuId == 3 && screenId != 15 && screenId != 18 && screenId != 16 && screenId != 17 || menuId == 2) {
                                handleKeys(64);
                            }
                        }
                    }
                }
                // Screen 16 has its own paging zones next to x 119 and x 361, each twice
                // firstFrameHeight wide, sending keys 4 and 8.
                if (screenId == 16 && touchX != -1) {
                    if (touchX < 119 && touchX > 119 - (firstFrameHeight << 1)) {
                        handleKeys(4);
                    } else if (touchX > 361 && touchX < 361 + (firstFrameHeight << 1)) {
                        handleKeys(8);
                    }
                }
            }
        }
        // A touch is used once per tick; -1 marks none.
        touchX = -1;
        touchY = -1;
        // Kinds 0 to 3 rise 4 pixels per tick; kind 1 rises 2 pixels faster and kind 3 two slower.
        // Above a height of 64 plus MathUtil.randomRange(0, 64), a rising particle turns into
        // kind 5 (from 0 or 1) or kind 4 (from 2 or 3), with its frame reset. Kinds 4 and 5 end
        // after 10 ticks by moving to y = -40. Any y of -20 or less marks a free slot.
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            if (particles[i][1] > -20) {
                if (particles[i][3] < 4 && particles[i][1] < 64 + MathUtil.randomRange(0, 64)) {
                    if (particles[i][3] < 2) {
                        particles[i][3] = 5;
                    } else {
                        particles[i][3] = 4;
                    }
                    particles[i][2] = 0;
                } else if (particles[i][3] < 4) {
                    particles[i][1] -= 4;
                    particles[i][2]++;
                    if (particles[i][3] == 1) {
                        particles[i][1] -= 2;
                    } else if (particles[i][3] == 3) {
                        particles[i][1] += 2;
                    }
                } else if (++particles[i][2] > 10) {
                    particles[i][1] = -40;
                }
            }
        }
        // One free slot is refilled each time the delay runs out; setting i to PARTICLE_COUNT ends
        // the search after the first free slot.
        if (--spawnDelay <= 0) {
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                if (particles[i][1] <= -20) {
                    // Draws x again until it is at least 20 pixels from the previous spawn.
                    do {
                        particles[i][0] = MathUtil.randomInt(480);
                    } while (Math.abs(particles[i][0] - lastSpawnX) < 20);
                    // Starts at y 340, below the 320-high clip that paint uses, so the particle
                    // rises into view.
                    particles[i][1] = 340;
                    particles[i][2] = 0;
                    particles[i][3] = MathUtil.randomRange(0, 3);
                    spawnDelay = MathUtil.randomRange(5, 40);
                    lastSpawnX = particles[i][0];
                    i = PARTICLE_COUNT;
                }
            }
        }
        redrawCount = 1;
        if (key != 0) {
            redrawCount = 1;
        }
        // The spring advances once per tick whatever keys were pressed.
        stepSpring();
    }

    /**
     * Stores a pointer position for the next update, which uses it once and then clears it. A tap
     * counts only with touchX above 0, unless touchLocked is set.
     */
    public static void setPointer(int x, int y) {
        touchX = x;
        touchY = y;
    }

    /**
     * While true, update treats the pointer as held: touches move the cursor without selecting,
     * and the soft key bar zones are ignored.
     */
    public static void setPressed(boolean pressed) {
        touchLocked = pressed;
    }

    /**
     * Walks the screen tree from scriptPos as drawNode does and records up to 32 selectable items
     * in hitTable: action block position, x, y, width, height. Items past 32 are counted but not
     * recorded. Submenu trees are not entered.
     */
    private static int collectHits(int slot, int flags, int offsetX, int offsetY) {
        int[] box = rect;
        int type = readScriptByte();
        for (int i = 0; i < 4; i++) {
            box[i] = readScriptShort();
        }
        // Children of a scrolling container (flag 1) are shifted by list 0's x offset and list 1's
        // y offset. While list 1 scrolls, a child whose y falls outside 0 to scroll[8] gets flag
        // 2, the mark drawNode uses to skip drawing.
        if ((flags & 1) != 0) {
            flags = 0;
            box[0] -= scroll[1];
            box[1] -= scroll[6];
            if (scroll[7] > 0 && (box[1] < 0 || box[1] >= scroll[8])) {
                flags = 2;
            }
        }
        box[0] += offsetX;
        box[1] += offsetY;
        int childX = box[0];
        int childY = box[1];
        // Same node layout as drawNode: a child count, then one optional byte each for bits 0x80,
        // 0x40 and 0x20. They are skipped because hit testing needs no elements.
        if ((type & 3) < 2) {
            int childCount = readScriptByte();
            if ((type & 0x80) != 0) {
                scriptPos++;
            }
            if ((type & 0x40) != 0) {
                scriptPos++;
            }
            if ((type & 0x20) != 0) {
                scriptPos++;
                flags = 1;
            }
            if ((type & 0x10) != 0) {
                childX -= scroll[1];
            }
            System.arraycopy(box, 0, box, 4, 4);
            for (int i = 0; i < childCount; i++) {
                slot = collectHits(slot, flags, childX, childY);
            }
        } else if ((type & 3) == 3) {
            // Skips the submenu byte and patch block A, whose layout applyPatches reads.
            scriptPos++;
            for (int count = readScriptByte(); count > 0; count--) {
                scriptPos += 2;
                int patchFlags = readScriptByte();
                if ((patchFlags & 0x80) != 0) {
                    scriptPos++;
                } else {
                    scriptPos += patchFlags & 7;
                }
            }
            // Records the position of the item's action block, a 4-byte move word followed by a
            // length-prefixed op list, which the next two steps skip. This is the same position
            // drawNode stores in focusPos.
            if ((type & 0x80) != 0) {
                if (slot < 32) {
                    hitTable[slot][0] = scriptPos;
                    hitTable[slot][1] = box[0];
                    hitTable[slot][2] = box[1];
                    hitTable[slot][3] = box[2];
                    hitTable[slot][4] = box[3];
                }
                scriptPos += 4;
                scriptPos = readScriptByte() + scriptPos;
                slot++;
            }
        } else {
            // Leaf node: its element and mode bytes are skipped.
            scriptPos += 2;
        }
        return slot;
    }

    /**
     * Draws only while redrawCount is above zero. It reads the screen header again to reach the
     * node tree, restores the unpatched layout, then draws the menu background, the tree, menu 1's
     * particles, the soft keys and the paging arrows.
     */
    public static void paint(Graphics g) {
        graphics = g;
        if (redrawCount > 0) {
            redrawCount--;
            if (screenOffset >= 0) {
                // Header bytes 0, 1, 6 and 7 are passed to drawSoftKeys, and the shorts at 2-5 are
                // the soft key ids that showScreen already took. Byte 8 is the type and byte 9 the
                // var block length; after two more bytes come the two list blocks, each led by its
                // length.
                readPos = screenOffset;
                int header0 = readByte();
                int header1 = readByte();
                readShort();
                readShort();
                int header2 = readByte();
                int header3 = readByte();
                readByte();
                int skip = readByte();
                readPos += skip;
                readPos += 2;
                int skip2 = readByte();
                readPos += skip2;
                int skip3 = readByte();
                readPos += skip3;
                resetLayout();
                if (menuId == 1) {
                    g.setClip(0, 0, 480, 320);
                    // Menu 1 paints frame 0 of sprites[0] as its background, and menu 2 clears the
                    // area to black.
                    sprites[0].paintFrame(g, 0, 0, 0, 0, 0, 0);
                } else if (menuId == 2) {
                    g.setClip(0, 0, 480, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 480, 320);
                }
                drawNode(0, 0, 0, 0);
                if (menuId == 1) {
                    g.setClip(0, 0, 480, 320);
                    for (int i = 0; i < PARTICLE_COUNT; i++) {
                        if (particles[i][1] > -20) {
                            g.setColor(-16711936);
                            int frame;
                            // Rising kinds cycle frames 0-3 by tick, with 12 added for kinds 0 and
                            // 1. Kinds 4 and 5 use tick / 2 + 6, with 12 added for kind 5. Kind 5
                            // at tick 4 gives 4 / 2 + 6 + 12 = 20, drawn as frame 26 of
                            // sprites[1].
                            if (particles[i][3] < 4) {
                                frame = particles[i][2] % 4;
                                if (particles[i][3] < 2) {
                                    frame += 12;
                                }
                            } else {
                                frame = particles[i][2] / 2 + 6;
                                if (particles[i][3] > 4) {
                                    frame += 12;
                                }
                            }
                            sprites[1].paintFrame(g, particles[i][0], particles[i][1], 6 + frame, 0, 0, 0);
                        }
                    }
                }
                drawSoftKeys(g, header0, header1, header2, header3);
                // Arrows sit in the middle of the soft key bar. When both show they are placed
                // left and right of x 240; a single arrow is centred there.
                int arrowY = 320 - softKeyBarHeight / 2 + 1;
                if (showUpArrow && showDownArrow) {
                    drawArrow(g, 240 - arrowWidth, arrowY, 0);
                    drawArrow(g, 240 + arrowWidth / 2, arrowY, 1);
                } else {
                    if (showUpArrow) {
                        drawArrow(g, 240 - arrowWidth / 2, arrowY, 0);
                    }
                    if (showDownArrow) {
                        drawArrow(g, 240 - arrowWidth / 2, arrowY, 1);
                    }
                }
                if (menuId == 1 && (scroll[7] > 0 || lineCount > visibleLines)) {
                    graphics.setClip(0, 0, 480, 320);
                }
            }
        }
    }

    /**
     * Screen type 0 shows arrows for list 1 (scroll[5..9]) and type 1 for wrapped text lines;
     * other types show none. A list 1 maximum of 0 (one page) or below hides both.
     */
    private static void updateArrows() {
        if (screenType == 0) {
            if (scroll[7] <= 0) {
                showUpArrow = false;
                showDownArrow = false;
            } else if (scroll[6] == 0) {
                showUpArrow = false;
                showDownArrow = true;
            } else if (scroll[5] >= scroll[7]) {
                showUpArrow = true;
                showDownArrow = false;
            } else {
                showUpArrow = true;
                showDownArrow = true;
            }
        } else if (screenType == 1) {
            // Type 1 shows up while lines lie above and down while lines remain below. With 12
            // lines and 5 visible, scrollLine 5 shows both arrows, and scrollLine 10 shows only
            // up.
            showUpArrow = scrollLine > 0;
            showDownArrow = scrollLine + visibleLines < lineCount;
        } else {
            showUpArrow = false;
            showDownArrow = false;
        }
    }

    /**
     * Maps directions 0 to 3 onto animation frames 7 to 10; paint uses 0 and 1 in the bar, and
     * drawElement uses 2 on the left and 3 on the right. The clip is reset to the full 480 by 320
     * area because callers may have narrowed it.
     */
    private static void drawArrow(Graphics g, int x, int y, int direction) {
        int frame;
        switch (direction) {
            case 1:
                frame = 8;
                break;
            case 2:
                frame = 9;
                break;
            case 3:
                frame = 10;
                break;
            default:
                frame = 7;
                break;
        }
        g.setClip(0, 0, 480, 320);
        softKeyAnim.draw(g, x, y, frame, 0);
    }

    /**
     * The left key is drawn at x halfWidth and the right key at 480 - halfWidth - softKeyWidth,
     * less GameCanvas.buttonOffset. Both are drawn at the middle of the bar, and a key whose frame
     * is -1 is not drawn.
     */
    public static void drawSoftKeys(Graphics g, int keyA, int keyB, int offsetX, int offsetY) {
        g.setClip(0, 0, 480, 320);
        int leftFrame = softKeyFrame(softKeys[0]);
        int rightFrame = softKeyFrame(softKeys[1]);
        int halfHeight = (softKeyBarHeight + 1) / 2;
        int halfWidth = (softKeyWidth + 1) / 2;
        int rightX = 480 - halfWidth - softKeyWidth;
        if (GameCanvas.buttonOffset != 0) {
            rightX -= GameCanvas.buttonOffset;
        }
        int keyY = 320 - halfHeight;
        // Integer.parseInt("0") gives a lift of 0.
        int lift = Integer.parseInt("0");
        if (leftFrame != -1) {
            softKeyAnim.draw(g, halfWidth, keyY - lift, leftFrame, 0);
        }
        if (rightFrame != -1) {
            softKeyAnim.draw(g, rightX, keyY - lift, rightFrame, 0);
        }
    }

    /**
     * Reads a zero-terminated byte string at readPos into buffer, one byte per char, and leaves
     * readPos just after the terminator. A zero at the first byte yields an empty buffer.
     */
    private static String readString(StringBuffer buffer) {
        buffer.setLength(0);
        int i = 0;
        char c;
        while ((c = (char) readByte()) != '\0') {
            buffer.insert(i, c);
            i++;
        }
        return buffer.toString();
    }

    /**
     * The script readers advance scriptPos, and the multibyte readers combine bytes little-endian,
     * lowest byte first.
     */
    private static int readScriptByte() {
        int v = menuData[scriptPos] & 0xff;
        scriptPos++;
        return v;
    }

    private static int readScriptShort() {
        int v = menuData[scriptPos + 0] & 0xff | (menuData[scriptPos + 1] & 0xff) << 8;
        scriptPos += 2;
        return v;
    }

    private static int readScriptInt() {
        int v = menuData[scriptPos + 0] & 0xff | (menuData[scriptPos + 1] & 0xff) << 8 | (menuData[scriptPos + 2] & 0xff) << 16 | (menuData[scriptPos + 3] & 0xff) << 24;
        scriptPos += 4;
        return v;
    }

    /**
     * These readers advance readPos and are little-endian, like the script readers.
     */
    private static int readByte() {
        int v = menuData[readPos] & 0xff;
        readPos++;
        return v;
    }

    private static int readShort() {
        int v = menuData[readPos + 0] & 0xff | (menuData[readPos + 1] & 0xff) << 8;
        readPos += 2;
        return v;
    }

    /**
     * Builds text id + index, so each index selects its own text, then fills that text's
     * placeholders with arguments picked by id. For ids 45 and 50, menu 1's screens 13 and 15 use
     * the main score table, and every other screen or menu uses the alternate table.
     */
    public static PackedString buildLabel(PackedString base, int id, int index) {
        PackedString text = TextRenderer.makeLabel(id + index, base);
        PackedString[] args = null;
        switch (id) {
            case 35:
                args = new PackedString[]{TextRenderer.makeLabelAt(0, 0 + index, null)};
                break;
            case 45:
                if (menuId == 1) {
                    if (screenId != 13 && screenId != 15) {
                        args = new PackedString[]{new PackedString(new StringBuffer().append("").append(settings[75 + index]).toString())};
                        break;
                    }
                    args = new PackedString[]{new PackedString(new StringBuffer().append("").append(settings[70 + index]).toString())};
                    break;
                }
                args = new PackedString[]{new PackedString(new StringBuffer().append("").append(settings[75 + index]).toString())};
                break;
            case 50:
                if (menuId == 1) {
                    if (screenId != 13 && screenId != 15) {
                        args = altScoreNames;
                        break;
                    }
                    args = mainScoreNames;
                    break;
                }
                args = altScoreNames;
                break;
            case 55:
                if (menuId == 1) {
                    // Id 55 gives one letter of the newly placed name. A rank of -1 is read as
                    // rank 0 through max.
                    args = new PackedString[]{mainScoreNames[MathUtil.max(newScoreRank, 0)].substring(index, index + 1)};
                    break;
                }
                args = new PackedString[]{altScoreNames[MathUtil.max(newScoreRank, 0)].substring(index, index + 1)};
                break;
            case 62:
                {
                    int count;
                    if (menuId == 1) {
                        // The achievement count comes from the chosen character in menu 1, from
                        // vars[19] in game mode 7, and from the current level otherwise.
                        count = countAchievements(vars[123]);
                    } else if (EnemyManager.gameMode == 7) {
                        count = countAchievements(vars[19]);
                    } else {
                        count = countAchievements(EnemyManager.levelIndex);
                    }
                    args = new PackedString[]{new PackedString(""), new PackedString(new StringBuffer().append("").append(count).toString())};
                    break;
                }
            case 84:
            case 92:
            case 96:
                args = new PackedString[]{new PackedString(""), new PackedString("1"), new PackedString("2"), new PackedString("3"), new PackedString("4"), new PackedString("5"), new PackedString("6"),
                        new PackedString("8"), TextRenderer.makeLabel(127, null), TextRenderer.makeLabel(128, null)};
                break;
            case 101:
                // Reads the MIDlet-Version property from the application descriptor.
                args = new PackedString[]{new PackedString(GameCanvas.midlet.getAppProperty("MIDlet-Version"))};
                break;
            case 169:
            case 170:
                args = new PackedString[]{new PackedString(new StringBuffer().append("").append(EnemyManager.levelVariant + 1).toString())};
                break;
            case 217:
                // Shot counts are padded to two characters: 5 becomes " 5" and 12 stays "12".
                if (EnemyManager.shotsLeft > 9) {
                    args = new PackedString[]{new PackedString(new StringBuffer().append("").append(EnemyManager.shotsLeft).toString())};
                    break;
                }
                args = new PackedString[]{new PackedString(new StringBuffer().append(" ").append(EnemyManager.shotsLeft).toString())};
                break;
            case 218:
                args = new PackedString[]{new PackedString(new StringBuffer().append("").append(EnemyManager.shotsLeft).toString())};
                break;
            default:
                break;
        }
        if (args != null) {
            text = text.substitute(args);
        }
        return text;
    }

    /**
     * Selects the style and palette through applyStyle's cache, then draws at y plus textYOffset.
     */
    private static void drawText(int x, int y, int style, PackedString text, int start, int length, int palette, int color, int anchor) {
        TextRenderer.setGraphics(graphics);
        applyStyle(style, palette);
        TextRenderer.drawLabel(text, start, length, x, y + textYOffset, anchor);
    }

    /**
     * Draws onto another Graphics and restores graphics afterwards, so code outside paint can
     * reuse the menu text styles.
     */
    public static void drawTextOn(Graphics g, int x, int y, int style, PackedString text, int start, int length, int palette, int color, int anchor) {
        Graphics previous = graphics;
        graphics = g;
        TextRenderer.setGraphics(g);
        drawText(x, y, style, text, start, length, palette, color, anchor);
        graphics = previous;
    }

    /**
     * Wraps text to width, then stores the line count and how many lines fit in height; a height
     * of 100 with 18-pixel lines gives 5. Integer.parseInt("0") is 0, so no spacing is set.
     */
    private static void wrapText(int style, PackedString text, int start, int length, int width, int height) {
        selectStyle(style);
        if (Integer.parseInt("0") != 0) {
            TextRenderer.setSpacing(Integer.parseInt("0"));
        }
        lineBreaks = TextRenderer.wrapLines(text, start, length, lineBreaks, width, (short) 124);
        lineCount = lineBreaks[0];
        visibleLines = height / TextRenderer.lineHeight();
    }

    /**
     * Draws at most visibleLines lines from firstLine. With 12 lines, 5 visible and firstLine 10,
     * MathUtil.min gives 2.
     */
    private static void drawWrappedText(int firstLine, int x, int y, int style, PackedString text, int start, int length, int palette, int color, int anchor) {
        TextRenderer.setGraphics(graphics);
        applyStyle(style, palette);
        int lines = MathUtil.min(visibleLines, lineCount - firstLine);
        TextRenderer.drawLines(text, lineBreaks, firstLine + 1, lines, x, y, anchor);
    }

    /**
     * Writes value into digitBuffer and returns the length. digits sets the width; a format of 0
     * drops leading zeros, although the last digit is always written. 42 with 4 digits gives "42"
     * with format 0 and "0042" otherwise, 0 gives "0", and -7 with 2 digits gives "-7".
     */
    private static int formatNumber(int value, int digits, int format) {
        int idx = 0;
        if (value < 0) {
            digitBuffer[0] = '-';
            value = -value;
            idx = 1;
        }
        int divisor = 1;
        for (int n = digits - 1; n > 0; n--) {
            divisor *= 10;
        }
        for (int n = digits; n > 0; n--) {
            int digit = value / divisor % 10;
            if (n == 1 || format != 0 || digit != 0) {
                digitBuffer[idx] = (char) (digit + 48);
                format = 1;
                idx++;
            }
            divisor /= 10;
        }
        return idx;
    }

    // draws a grid of cells where the middle row and column are repeated to fill the area
    private static void drawFrame(int node, int x, int y, int width, int height, int columns, int rows, int tag) {
        int[] colWidths = {0, 0, 0};
        int[] rowHeights = {0, 0, 0};
        // The frame's cells follow its 2-byte header. The first pass measures column widths from
        // row 0 and row heights from column 0.
        node += 2;
        int firstCell = node;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (row == 0) {
                    colWidths[col] = elementWidth(node);
                }
                if (col == 0) {
                    rowHeights[row] = elementHeight(node);
                }
                node += elementSize(node);
            }
        }
        int cell = firstCell;
        int cellY = y;
        for (int row = 0; row < rows; row++) {
            int repeat = 1;
            if (row == 1) {
                // The middle row repeats to fill the height. With height 50, end rows of 10 and a
                // middle row of 12, (50 - 20) / 12 + 1 = 3 rows are drawn, at offsets 10, 22 and
                // 34.
                repeat = (height - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
            }
            int rowStart = cell;
            for (; repeat > 0; repeat--) {
                int cellX = x;
                cell = rowStart;
                for (int col = 0; col < columns; col++) {
                    int span = 1;
                    if (col == 1) {
                        // The middle column repeats, and its last tile is aligned to the right
                        // column. Width 100, end columns of 10 and a middle of 16 give (100 - 20 -
                        // 1) / 16 + 1 = 5 tiles: four at offsets 10 to 58 and the last at 100 - 10
                        // - 16 = 74.
                        for (int n = (width - (colWidths[0] + colWidths[2]) - 1) / colWidths[1] + 1; n > 1; n--) {
                            drawElement(cell, false, cellX, cellY, colWidths[col], rowHeights[row], 0, tag);
                            cellX += colWidths[1];
                        }
                        int lastX = x + width - colWidths[2] - colWidths[1];
                        drawElement(cell, false, lastX, cellY, colWidths[col], rowHeights[row], 0, tag);
                        cellX = lastX + colWidths[1];
                    } else {
                        drawElement(cell, false, cellX, cellY, colWidths[col], rowHeights[row], 0, tag);
                        cellX += colWidths[col];
                    }
                    cell += elementSize(cell);
                }
                cellY += rowHeights[row];
            }
            // After the middle rows, the bottom row is placed flush with the bottom edge, whatever
            // the repeats reached.
            if (row == 1) {
                cellY = y + height - rowHeights[2];
            }
        }
    }

    /**
     * Width of one layout element: a sprite frame width for types 1 and 3, stored bytes for 5, 7,
     * 8 and 12, and tile width times count for 6. Frames sum their first row's three cells (4 and
     * 10) or take their first cell (11); unknown types give 0.
     */
    private static int elementWidth(int node) {
        int width = 0;
        switch (layout[node] & 0xff) {
            case 1:
                width = sprites[layout[node + 2] & 0xff].getFrameWidth(layout[node + 3] & 0xff);
                break;
            case 3:
                width = sprites[layout[node + 2] & 0xff].getFrameWidth(0);
                break;
            case 4:
            case 10:
                node += 2;
                for (int i = 0; i < 3; i++) {
                    width += elementWidth(node);
                    node += elementSize(node);
                }
                break;
            case 5:
                width = layout[node + 2] & 0xff;
                break;
            case 6:
                width = sprites[layout[node + 2] & 0xff].getFrameWidth(0) * (layout[node + 3] & 0xff);
                break;
            case 7:
            case 8:
            case 12:
                width = layout[node + 2] & 0xff;
                break;
            case 11:
                node += 2;
                width += elementWidth(node);
                break;
            default:
                break;
        }
        return width;
    }

    /**
     * Height mirrors elementWidth. Type 4 sums its first column by stepping three cells per row,
     * 10 takes its first cell, and 11 sums its three stacked cells.
     */
    private static int elementHeight(int node) {
        int height = 0;
        switch (layout[node] & 0xff) {
            case 1:
                height = sprites[layout[node + 2] & 0xff].getFrameHeight(layout[node + 3] & 0xff);
                break;
            case 3:
                height = sprites[layout[node + 2] & 0xff].getFrameHeight(0);
                break;
            case 4:
                node += 2;
                for (int i = 0; i < 3; i++) {
                    height += elementHeight(node);
                    for (int j = 0; j < 3; j++) {
                        node += elementSize(node);
                    }
                }
                break;
            case 5:
                height = layout[node + 3] & 0xff;
                break;
            case 6:
                height = sprites[layout[node + 2] & 0xff].getFrameHeight(0);
                break;
            case 7:
            case 8:
            case 12:
                height = layout[node + 3] & 0xff;
                break;
            case 10:
                node += 2;
                height += elementHeight(node);
                break;
            case 11:
                node += 2;
                for (int i = 0; i < 3; i++) {
                    height += elementHeight(node);
                    node += elementSize(node);
                }
                break;
            default:
                break;
        }
        return height;
    }

    /**
     * Draws one layout element clipped to its box. Menu-specific decorations chosen by tag come
     * first, then the element, then menu 1's character animations and any side arrows. Byte 1 of
     * every element is its visibility flag.
     */
    private static void drawElement(int node, boolean sized, int x, int y, int width, int height, int align, int tag) {
        arrowsDrawn = false;
        graphics.setClip(x, y, width, height);
        boolean arrowsAround = false;
        boolean arrowLeft = false;
        boolean arrowRight = false;
        // Tag 2 puts arrows around highlighted text, and tag 54 puts them left and right of a
        // highlighted element.
        if (tag != 2) {
            if (tag == 54) {
                arrowLeft = arrowRight = highlighted;
            }
        } else {
            arrowsAround = highlighted;
        }
        int anchor;
        // Align 1 anchors at the right edge and 2 at the centre; any other value anchors at the
        // left edge.
        if (align == 1) {
            x += width;
            anchor = Graphics.RIGHT;
        } else if (align == 2) {
            x += width / 2;
            anchor = Graphics.HCENTER;
        } else {
            anchor = Graphics.LEFT;
        }
        switch (menuId) {
            case 1:
                switch (tag) {
                    case 14:
                    case 45:
                    case 46:
                    case 47:
                        // Tags 45-47 and 48-50 draw their frame only for the slot selected by
                        // vars[121]: with vars[121] 0, tag 45 draws and tag 46 does not. Tags 14
                        // and 15 draw whatever vars[121] holds.
                        if (tag - 45 != vars[121] && tag != 14) {
                            break;
                        }
                        sprites[5].paintFrame(graphics, x, y, 1, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 15:
                    case 48:
                    case 49:
                    case 50:
                        if (tag - 48 != vars[121] && tag != 15) {
                            break;
                        }
                        sprites[5].paintFrame(graphics, x, y, 5, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 16:
                    case 62:
                        sprites[5].paintFrame(graphics, x, y, 7, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 17:
                    case 61:
                        sprites[5].paintFrame(graphics, x, y, 3, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 19:
                        sprites[5].paintFrame(graphics, x, y, 2, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 51:
                        sprites[5].paintFrame(graphics, x, y, 3, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 52:
                        sprites[5].paintFrame(graphics, x, y, 7, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 60:
                        {
                            // Draws frame vars[129] + 3 of sprites[14] at the box centre, with the
                            // clip moved 10 pixels up and left and twice the frame's size.
                            int frame = vars[129] + 3;
                            graphics.setClip(x - 10, y - 10, sprites[14].getFrameWidth(0) * 2, sprites[14].getFrameHeight(0) * 2);
                            sprites[14].paintFrame(graphics, x + width / 2, y + height / 2, frame, 0, Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 3:
                switch (tag) {
                    case 45:
                    case 46:
                    case 47:
                        if (tag - 45 == vars[121]) {
                            sprites[3].paintFrame(graphics, x, y, 1, 0, Graphics.TOP | Graphics.LEFT, 0);
                        }
                        break;
                    case 48:
                    case 49:
                    case 50:
                        if (tag - 48 == vars[121]) {
                            sprites[3].paintFrame(graphics, x, y, 5, 0, Graphics.TOP | Graphics.LEFT, 0);
                        }
                        break;
                    case 51:
                        sprites[3].paintFrame(graphics, x, y, 3, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 52:
                        sprites[3].paintFrame(graphics, x, y, 7, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 53:
                        {
                            int frame;
                            // When the level's achievement bit is set, the frame follows
                            // worldIndex with 2 and 3 swapped; otherwise frame 7 is drawn.
                            if (hasAchievement(EnemyManager.levelIndex, EnemyManager.mapIndex)) {
                                if (EnemyManager.worldIndex == 2) {
                                    frame = 3;
                                } else if (EnemyManager.worldIndex == 3) {
                                    frame = 2;
                                } else {
                                    frame = EnemyManager.worldIndex;
                                }
                            } else {
                                frame = 7;
                            }
                            graphics.setClip(x - 10, y - 10, sprites[1].getFrameWidth(0) * 2, sprites[1].getFrameHeight(0) * 2);
                            sprites[1].paintFrame(graphics, x + width / 2, y + height / 2, frame, 0, 0, 0);
                            break;
                        }
                    case 58:
                        sprites[3].paintFrame(graphics, x, y, 2, 0, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (layout[node] & 0xff) {
            case 1:
                // Type 1: byte 2 is the sprite index, byte 3 the frame, and byte 4 is passed to
                // paintFrame.
                if (layout[node + 1] != 0) {
                    sprites[layout[node + 2] & 0xff].paintFrame(graphics, x, y, layout[node + 3] & 0xff, layout[node + 4] & 0xff, anchor, 0);
                }
                break;
            case 3:
                if (layout[node + 1] != 0) {
                    if ((layout[node + 2] & 0xff) == 2 && Debug.enabled) {
                        Debug.log("drawing character select...");
                    }
                    sprites[layout[node + 2] & 0xff].paintFrame(graphics, x, y, 0, layout[node + 3] & 0xff, anchor, 0);
                }
                break;
            case 4:
                if (layout[node + 1] != 0) {
                    drawFrame(node, x, y, width, height, 3, 3, tag);
                }
                break;
            case 5:
                if (layout[node + 1] != 0) {
                    // Unless the node is sized, the element's own width and height bytes replace
                    // the box size.
                    if (!sized) {
                        width = layout[node + 2] & 0xff;
                        height = layout[node + 3] & 0xff;
                    }
                    graphics.setClip(0, 0, 480, 320);
                    // A set high bit in byte 13 first draws a fill offset by one pixel in colours
                    // from bytes 10-12. Bytes 4-6 give the fill colour and bytes 7-9 the border
                    // colour.
                    if (layout[node + 13] < 0) {
                        graphics.setColor(layout[node + 10] & 0xff, layout[node + 11] & 0xff, layout[node + 12] & 0xff);
                        graphics.fillRect(x + 1, y + 1, width, height);
                    }
                    if (useRgbBuffer && (layout[node + 14] & 0xff) != 255) {
                        for (int i = 0; i < width * height; i++) {
                            rgbBuffer[i] = (layout[node + 14] & 0xff) << 24 | (layout[node + 4] & 0xff) << 16 | (layout[node + 5] & 0xff) << 8
                                    | (layout[node + 6] & 0xff) << 0;
                        }
                        break;
                    }
                    graphics.setColor(layout[node + 4] & 0xff, layout[node + 5] & 0xff, layout[node + 6] & 0xff);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(layout[node + 7] & 0xff, layout[node + 8] & 0xff, layout[node + 9] & 0xff);
                    graphics.drawRect(x, y, width - 1, height - 1);
                }
                break;
            case 6:
                if (layout[node + 1] != 0) {
                    // Type 6 draws a row of tiles cut to value / max of the width. With a value of
                    // 3 from bytes 5-8, a max of 6 in byte 4 and a width of 60, the clip becomes
                    // 30 pixels wide; the tile count is byte 3.
                    int value = (layout[node + 5] & 0xff) << 24 | (layout[node + 6] & 0xff) << 16 | (layout[node + 7] & 0xff) << 8
                            | (layout[node + 8] & 0xff) << 0;
                    if (value < layout[node + 4]) {
                        width = value * width / layout[node + 4];
                    }
                    graphics.setClip(x, y, width, height);
                    for (int n = layout[node + 3] & 0xff; n > 0; n--) {
                        sprites[layout[node + 2] & 0xff].paintFrame(graphics, x, y, 0, layout[node + 9] & 0xff, anchor, 0);
                        x += sprites[layout[node + 2] & 0xff].getFrameWidth(0);
                    }
                }
                break;
            case 7:
                if (layout[node + 1] != 0) {
                    int offsetY = 0;
                    if (menuId == 3) {
                        offsetY = -(sideArrowHeight >> 2);
                    }
                    // Text id and index come from big-endian bytes 4-5 and byte 6, unlike the
                    // little-endian node table. Byte 7 is the style and byte 8 the palette.
                    label = buildLabel(label, (layout[node + 4] & 0xff) << 8 | (layout[node + 5] & 0xff) << 0, layout[node + 6] & 0xff);
                    if (arrowsAround) {
                        // Arrows are placed half the text width plus one side arrow width out from
                        // x, on both sides.
                        int halfSpan = TextRenderer.textWidth(label) / 2 + sideArrowWidth;
                        drawArrow(graphics, x - halfSpan, y + offsetY, 2);
                        drawArrow(graphics, x + halfSpan + 1 - sideArrowWidth, y + offsetY, 3);
                    }
                    drawText(x, y, layout[node + 7] & 0xff, label, 0, label.getLength(), layout[node + 8] & 0xff, 255, Graphics.TOP | anchor);
                    if (!arrowLeft && !arrowRight) {
                        break;
                    }
                    // For side arrows, width becomes the text width and x moves back by half of
                    // it, so with centred text the arrows hug the text.
                    width = TextRenderer.substringWidth(label, 0, label.getLength());
                    x -= width >> 1;
                }
                break;
            case 8:
                if (layout[node + 1] != 0) {
                    int textId = (layout[node + 4] & 0xff) << 8 | (layout[node + 5] & 0xff) << 0;
                    int textIndex = layout[node + 6] & 0xff;
                    label = buildLabel(label, textId, textIndex);
                    // Rewraps only when the node or text changes. Node 0x40 with text id 200 and
                    // index 1 gives the key 0x400000 | 201.
                    if (wrappedKey != (node << 16 | textId + textIndex)) {
                        wrappedKey = node << 16 | textId + textIndex;
                        wrapText(layout[node + 7] & 0xff, label, 0, label.getLength(), width, height);
                    }
                    drawWrappedText(scrollLine, x, y, layout[node + 7] & 0xff, label, 0, label.getLength(), layout[node + 8] & 0xff, 255, anchor);
                    // On menu 1 screen 10, a settings[3] of 0 or 1 adds side arrows at y 160.
                    // update reads arrowsDrawn to accept touches on them.
                    if (menuId == 1 && screenId == 10 && (settings[3] == 0 || settings[3] == 1)) {
                        int leftPad = 0;
                        int rightPad = 10;
                        int arrowY = 160;
                        drawArrow(graphics, sideArrowWidth / 2 + leftPad, arrowY, 2);
                        drawArrow(graphics, 480 - sideArrowWidth / 2 - rightPad, arrowY, 3);
                        arrowsDrawn = true;
                    }
                }
                break;
            case 10:
                if (layout[node + 1] != 0) {
                    drawFrame(node, x, y, width, height, 3, 1, tag);
                }
                break;
            case 11:
                if (layout[node + 1] != 0) {
                    drawFrame(node, x, y, width, height, 1, 3, tag);
                }
                break;
            case 12:
                if (layout[node + 1] != 0) {
                    // Type 12: the value is the big-endian int in bytes 6-9, byte 2 is the digit
                    // count, byte 3 the format, byte 4 the style and byte 5 the palette.
                    int length = formatNumber((layout[node + 6] & 0xff) << 24 | (layout[node + 7] & 0xff) << 16 | (layout[node + 8] & 0xff) << 8
                            | (layout[node + 9] & 0xff) << 0, layout[node + 2], layout[node + 3]);
                    drawText(x, y, layout[node + 4] & 0xff, new PackedString(digitBuffer, 0, length), 0, length, layout[node + 5] & 0xff, 255, Graphics.TOP | anchor);
                }
                break;
            default:
                break;
        }
        // Menu 1 tags 30 to 33 each draw one character animation at the box centre. The character
        // in vars[123] plays animation 1 and advances its frame counter vars[127] on each draw;
        // the others show animation 0 at frame 0.
        if (menuId == 1 && tag >= 30 && tag <= 33) {
            int character = tag - 30;
            int frame = 0;
            int anim = 0;
            if (character == vars[123]) {
                frame = vars[127]++;
                anim = 1;
            }
            characterAnims[character].draw(graphics, x + width / 2, y + height / 2, anim, frame);
        }
        if (arrowLeft || arrowRight) {
            graphics.setClip(0, 0, 480, 320);
            int arrowY = y + 0;
            if (arrowLeft) {
                // The left arrow sits one and a half side arrow widths plus 2 pixels left of x,
                // and the right arrow one width past the box's right edge.
                int arrowX = x - 3 * sideArrowWidth / 2 - 2;
                drawArrow(graphics, arrowX, arrowY, 2);
            }
            if (arrowRight) {
                int arrowX = x + width + sideArrowWidth / 1 + 0;
                drawArrow(graphics, arrowX, arrowY, 3);
            }
        }
    }

    /**
     * Byte size of one layout element, used to step over cells. Types 1, 3, 5, 6, 7, 8 and 12 take
     * 5, 4, 15, 10, 9, 13 and 10 bytes. Unknown types report 0.
     */
    private static int elementSize(int node) {
        int size = 0;
        switch (layout[node] & 0xff) {
            case 1:
                size = 5;
                break;
            case 3:
                size = 4;
                break;
            // Frames add their 2-byte header and their cells: nine for a 3 by 3 frame and three
            // for a row or a column.
            case 4:
                node += 2;
                size += 2;
                for (int i = 0; i < 9; i++) {
                    int cellSize = elementSize(node);
                    size += cellSize;
                    node += cellSize;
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
                node += 2;
                size += 2;
                for (int i = 0; i < 3; i++) {
                    int cellSize = elementSize(node);
                    size += cellSize;
                    node += cellSize;
                }
                break;
            case 12:
                size = 10;
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Restores layout from the file and drops all patches. It relies on the layoutStart and
     * styleTable values that showScreen sets.
     */
    private static void resetLayout() {
        int length = styleTable - layoutStart;
        System.arraycopy(menuData, layoutStart, layout, 0, length);
    }

    // applies the byte patches that follow in the menu data to the layout
    private static void applyPatches(boolean apply) {
        // Each patch holds an element byte, an offset byte and a flags byte, then either one var
        // byte (flag 0x80) or flags & 7 literal bytes. The target is offset + 1 bytes past the
        // element's node. With apply false the bytes are still read, which keeps readPos in step.
        int count = readByte();
        for (int i = 0; i < count; i++) {
            int element = readByte();
            int pos = readByte() + 1 + (layout[(element << 1) + 0] & 0xff | (layout[(element << 1) + 1] & 0xff) << 8);
            int flags = readByte();
            int var = 0;
            if ((flags & 0x80) != 0) {
                var = readByte();
            }
            int n = 0;
            while (n < (flags & 7)) {
                int value;
                if ((flags & 0x80) != 0) {
                    // Var values are written most significant byte first: flags 0x82 with
                    // vars[var] of 0x1234 writes 0x12 and then 0x34.
                    value = vars[var] >> ((flags & 7) - 1 - n) * 8 & 0xff;
                } else {
                    value = readByte();
                }
                if (apply) {
                    // Flag 0x20 ORs the value into the existing byte instead of replacing it.
                    if ((flags & 0x20) != 0) {
                        layout[pos] |= (byte) value;
                    } else {
                        layout[pos] = (byte) value;
                    }
                }
                n++;
                pos++;
            }
        }
    }

    /**
     * Draws one node and its children from readPos. It returns the running count of selectable
     * items, which decides which item matches cursor, so the count must pass through the children
     * in order.
     */
    private static int drawNode(int index, int flags, int offsetX, int offsetY) {
        int[] box = rect;
        int type = readByte();
        for (int i = 0; i < 4; i++) {
            box[i] = readShort();
        }
        if ((flags & 1) != 0) {
            flags = 0;
            box[0] -= scroll[1];
            box[1] -= scroll[6];
            if (scroll[7] > 0 && (box[1] < 0 || box[1] >= scroll[8])) {
                flags = 2;
            }
        }
        box[0] += offsetX;
        box[1] += offsetY;
        int childX = box[0];
        int childY = box[1];
        int element;
        int childCount;
        int mode;
        // Container node: a child count follows, and bits 0x80, 0x40 and 0x20 each add one byte:
        // its element, its focus element, and a byte that turns on list scrolling for the
        // children. Bit 0x10 shifts the children by list 0's x offset.
        if ((type & 3) < 2) {
            int focusElement = 255;
            element = 255;
            childCount = readByte();
            if ((type & 0x80) != 0) {
                element = readByte();
            }
            if ((type & 0x40) != 0) {
                focusElement = readByte();
            }
            // A highlighted container draws its focus element instead, when it has one.
            if (highlighted && focusElement != 255) {
                element = focusElement;
            }
            if ((type & 0x20) != 0) {
                readByte();
                flags = 1;
            }
            if ((type & 0x10) != 0) {
                childX -= scroll[1];
            }
            System.arraycopy(box, 0, box, 4, 4);
            // Mode 0 gives a container's element left alignment, tag 0 and sized drawing.
            mode = 0;
        } else {
            if ((type & 3) == 3) {
                // Submenu item: patch block A applies first. If the item is selectable (0x80) and
                // is the cursor's item, or the screen is type 0, it is highlighted and its action
                // block becomes focusPos. On type 0 screens focusPos therefore ends at the last
                // item drawn.
                int subMenu = readByte();
                resetLayout();
                applyPatches(true);
                if ((type & 0x80) != 0) {
                    if (screenType == 0 || cursor == index) {
                        highlighted = true;
                        focusPos = readPos;
                    }
                    readPos += 4;
                    int skip = readByte();
                    readPos += skip;
                    index++;
                }
                int returnPos = readPos;
                // The submenu tree's start is a little-endian entry in subMenuTable. Patch block B
                // applies only when the item is highlighted; afterwards the layout and readPos are
                // restored for the next sibling.
                readPos = menuData[subMenuTable + subMenu * 2 + 0] & 0xff | (menuData[subMenuTable + subMenu * 2 + 1] & 0xff) << 8;
                readByte();
                applyPatches(highlighted);
                drawNode(index, flags, childX, childY);
                highlighted = false;
                resetLayout();
                readPos = returnPos;
                return index;
            }
            // Leaf node: an element byte and a mode byte.
            element = readByte();
            mode = readByte();
            childCount = 0;
        }
        // Nodes flagged 2 by a scrolled list are not drawn, and element 255 means none.
        if (element != 255 && (flags & 2) == 0) {
            int elementNode = layout[(element << 1) + 0] & 0xff | (layout[(element << 1) + 1] & 0xff) << 8;
            // The mode's low two bits are the alignment and the rest is the tag; mode 2 alone is
            // drawn unsized.
            int tag = mode >> 2;
            adjustRect(menuId, box, tag);
            drawElement(elementNode, mode != 2, box[0], box[1], box[2], box[3], mode & 3, tag);
        }
        for (int i = 0; i < childCount; i++) {
            index = drawNode(index, flags, childX, childY);
        }
        return index;
    }

    /**
     * Copies between vars and settings using the screen's var block, whose length is header byte
     * 9. Each 6-byte entry holds the var, its flags and a little-endian int. Flag 0x40 links the
     * var to settings[int]: store writes the var out and load reads it in. Other entries set the
     * var to the int on load only. scriptPos is saved and restored, so this can run inside
     * handleKeys.
     */
    private static void syncVars(boolean store) {
        if (screenOffset >= 0) {
            int savedPos = scriptPos;
            scriptPos = screenOffset;
            scriptPos += 9;
            // A length of 18 gives three entries; any remainder below 6 is left unread.
            int count = readScriptByte() / 6;
            for (int i = 0; i < count; i++) {
                int var = readScriptByte();
                int varFlag = readScriptByte();
                varFlags[var] = (byte) varFlag;
                int value = readScriptInt();
                if ((varFlag & 0x40) != 0) {
                    if (store) {
                        settings[value] = vars[var];
                    } else {
                        vars[var] = settings[value];
                    }
                } else if (!store) {
                    vars[var] = value;
                }
            }
            scriptPos = savedPos;
        }
    }

    public static void setSoftKeys(int left, int right) {
        // Only the low byte of each id is kept; softKeyFrame masks with 0xff to read it back.
        softKeys[0] = (byte) left;
        softKeys[1] = (byte) right;
    }

    /**
     * onLeave sees the old screenId before anything changes. In menu 1, screen 0 becomes screen 1
     * while the more games component is ready.
     */
    public static void showScreen(int id) {
        onLeave(menuId, screenId);
        if (menuId == 1 && id == 0 && GameCanvas.isMoreGamesReady()) {
            id = 1;
        }
        // Entering a screen resets the text paging, the cursor, the highlight, the focus and the
        // wrap cache.
        lineCount = 0;
        scrollLine = 0;
        visibleLines = 0;
        cursor = 0;
        highlighted = false;
        focusPos = -1;
        wrappedKey = -1;
        screenId = id;
        redrawCount = 1;
        subMenuTable = menuData[4] & 0xff | (menuData[5] & 0xff) << 8;
        layoutStart = menuData[6] & 0xff | (menuData[7] & 0xff) << 8;
        styleTable = menuData[8] & 0xff | (menuData[9] & 0xff) << 8;
        scriptPos = menuData[2] & 0xff | (menuData[3] & 0xff) << 8;
        // The screen table's first byte is the count. An id at or past it leaves no screen, with
        // screenOffset -1.
        if (screenId < (menuData[scriptPos] & 0xff)) {
            scriptPos++;
            // Entries are little-endian 16-bit positions, starting one byte past the count.
            scriptPos = screenOffset = menuData[scriptPos + screenId * 2 + 0] & 0xff | (menuData[scriptPos + screenId * 2 + 1] & 0xff) << 8;
            scriptPos += 8;
            screenType = readScriptByte();
            int skip = readScriptByte();
            scriptPos += skip;
            scriptPos += 2;
            // Soft key ids are big-endian here, in header bytes 2-3 and 4-5.
            setSoftKeys(menuData[screenOffset + 3] & 0xff | (menuData[screenOffset + 2] & 0xff) << 8, menuData[screenOffset + 5] & 0xff | (menuData[screenOffset + 4] & 0xff) << 8);
            int list = 0;
            int base = 0;
            // Two list blocks follow. A size byte above 0 is followed by a max byte, a size short
            // and a table of size - 3 bytes whose position is kept in slot 4.
            while (list < 2) {
                scroll[base + 0] = 0;
                scroll[base + 1] = 0;
                // A max of -1 marks an absent list; handleKeys pages wrapped text only while list
                // 1 is absent.
                scroll[base + 2] = -1;
                int size = readScriptByte();
                if (size > 0) {
                    scroll[base + 2] = readScriptByte();
                    scroll[base + 3] = readScriptShort();
                    scroll[base + 4] = scriptPos;
                    scriptPos += size - 3;
                }
                list++;
                base += 5;
            }
        } else {
            screenOffset = -1;
        }
        for (int i = 0; i < 256; i++) {
            vars[i] = 0;
            varFlags[i] = 0;
        }
        // onEnter runs before syncVars, so a var named in the screen's var block ends with the
        // block's value rather than onEnter's. If onEnter shows another screen, that nested
        // showScreen completes first, and this call then reads the new screen's block again.
        onEnter(menuId, screenId);
        syncVars(false);
    }

    /**
     * Runs the focused item's action block for key, then the onAction hook, any screen change,
     * onSelect, cursor moves and scrolling. Returns the key bits left over.
     */
    private static int handleKeys(int key) {
        updateArrows();
        // On canvas screen 12, key 0x20 returns to screen 6, and key 0x40 ends the level first.
        if (GameCanvas.getScreen() == 12) {
            if (key == 32) {
                GameCanvas.setScreen(6);
            } else if (key == 64) {
                EnemyManager.finishLevel();
                GameCanvas.setScreen(6);
            }
        }
        // The action block starts with a 4-byte move word whose top byte is the onAction id (255
        // for none), followed by the length of its op bytes.
        if (focusPos > 0) {
            scriptPos = focusPos;
            int doAction = 0;
            int actionId = 0;
            int target = -1;
            int consumed = 0;
            int moves = readScriptInt();
            int action = moves >> 24 & 0xff;
            // Each op is an op byte and an arg byte. Bit 0x80 adds a var byte and an alternate arg
            // used when that var is 0, and commands 7 to 9 add a settings index byte.
            for (int remaining = readScriptByte(); remaining > 0; remaining -= 2) {
                int op = readScriptByte();
                int arg = readScriptByte();
                int extra = 0;
                if ((op & 0x80) != 0) {
                    int condVar = readScriptByte();
                    extra = readScriptByte();
                    remaining -= 2;
                    if (vars[condVar] == 0) {
                        arg = extra;
                    }
                }
                // The low four bits select the command and bits 4-6 select the key bit that fires
                // it: op 0x61 fires on key 64 with command 1 and goes to screen arg.
                int command = op & 0xf;
                int keyBit = op >> 4 & 7;
                if (command == 7 || command == 9 || command == 8) {
                    extra = readScriptByte();
                    remaining--;
                }
                if ((key & 1 << keyBit) != 0) {
                    switch (command) {
                        case 0:
                            syncVars(true);
                            // fall through
                        case 1:
                            returnScreen = screenId;
                            target = arg;
                            break;
                        case 2:
                            syncVars(true);
                            // fall through
                        case 3:
                            target = returnScreen;
                            break;
                        case 4:
                            // Increment up to the limit in varFlags. With flags 0x83, a value of 2
                            // becomes 3 and wraps to 0; with flags 0x03 it is clamped back to 2.
                            vars[arg]++;
                            if (vars[arg] >= (varFlags[arg] & 0x3f)) {
                                if ((varFlags[arg] & 0x80) == 0) {
                                    vars[arg] = (varFlags[arg] & 0x3f) - 1;
                                    break;
                                }
                                vars[arg] -= varFlags[arg] & 0x3f;
                            }
                            break;
                        case 5:
                            // Decrement below 0 wraps to limit - 1 (flags 0x83 give 2) or clamps
                            // to 0 without bit 0x80.
                            vars[arg]--;
                            if (vars[arg] < 0) {
                                if ((varFlags[arg] & 0x80) == 0) {
                                    vars[arg] = 0;
                                    break;
                                }
                                vars[arg] = (varFlags[arg] & 0x3f) - 1;
                            }
                            break;
                        case 6:
                            doAction = 1;
                            actionId = arg;
                            syncVars(true);
                            break;
                        case 7:
                        case 8:
                        case 9:
                            settings[extra] = arg;
                            break;
                        default:
                            break;
                    }
                    // Keys that ran an op are removed once onAction returns, so they do not also
                    // move the cursor or scroll.
                    consumed |= 1 << keyBit;
                }
            }
            // onAction sees the key after this item's ops have run and may change it.
            if (action != 255) {
                key = onAction(menuId, screenId, key, action);
            }
            key &= ~consumed;
            // A screen change uses up the key.
            if (target >= 0) {
                showScreen(target);
                key = 0;
            }
            // A select op ends key handling after onSelect runs.
            if (doAction != 0) {
                onSelect(menuId, actionId);
                return key;
            }
            if (screenType != 0) {
                // the move word packs a signed 6-bit cursor step for each direction
                if ((key & 1) != 0) {
                    // Bits 0-5 hold the step for key 4, bits 6-11 for key 8, bits 12-17 for key 1
                    // and bits 18-23 for key 2. A value of 0x3F in bits 0-5 moves the cursor by -1
                    // on key 4.
                    cursor += moves << 14 >> 26;
                }
                if ((key & 2) != 0) {
                    cursor += moves << 8 >> 26;
                }
                if ((key & 4) != 0) {
                    cursor += moves << 26 >> 26;
                }
                if ((key & 8) != 0) {
                    cursor += moves << 20 >> 26;
                }
                cursor = adjustCursor(menuId, screenId, cursor);
                // When list 1 scrolls, its table gives a y for each cursor index. The list steps
                // back while the cursor's y is above the current offset and steps forward while it
                // lies below offset + scroll[8].
                if (scroll[7] > 0) {
                    int cursorY = menuData[scroll[9] + cursor * 2 + 0] & 0xff | (menuData[scroll[9] + cursor * 2 + 1] & 0xff) << 8;
                    while (cursorY < scroll[6] && scroll[5] > 0) {
                        scroll[5]--;
                        scroll[6] = menuData[scroll[9] + scroll[5] * 2 + 0] & 0xff | (menuData[scroll[9] + scroll[5] * 2 + 1] & 0xff) << 8;
                    }
                    while (cursorY > scroll[6] + scroll[8] && scroll[5] < scroll[7]) {
                        scroll[5]++;
                        scroll[6] = menuData[scroll[9] + scroll[5] * 2 + 0] & 0xff | (menuData[scroll[9] + scroll[5] * 2 + 1] & 0xff) << 8;
                    }
                }
            }
        }
        // With no list 1, keys 4 and 8 page the wrapped text by visibleLines, and scrollDelta
        // moves it by one line, clamped to the text.
        if (scroll[7] < 0) {
            if ((key & 4) != 0) {
                scrollLine -= visibleLines;
                if (scrollLine < 0) {
                    scrollLine = 0;
                }
            }
            if ((key & 8) != 0 && scrollLine + visibleLines < lineCount) {
                scrollLine += visibleLines;
            }
            if (scrollDelta == -1) {
                scrollLine--;
                if (scrollLine < 0) {
                    scrollLine = 0;
                }
            }
            if (scrollDelta == 1 && scrollLine + visibleLines < lineCount && scrollLine + 1 < lineCount) {
                scrollLine++;
            }
        }
        // List 0 scrolls with keys 1 and 2 on every screen; list 1 scrolls with keys 4 and 8 only
        // on type 0 screens.
        scrollList(key, 1, 0);
        if (screenType == 0) {
            scrollList(key, 4, 5);
        }
        updateArrows();
        return key;
    }

    /**
     * Moves the list index down with decreaseKey and up with twice that key (1 and 2, or 4 and 8),
     * clamped to 0 and the max, then reads the offset for that index from the list's table. A list
     * whose max is 0 or -1 is left alone.
     */
    private static void scrollList(int key, int decreaseKey, int base) {
        if (scroll[base + 2] > 0) {
            if ((key & decreaseKey) != 0) {
                scroll[base + 0]--;
                if (scroll[base + 0] < 0) {
                    scroll[base + 0] = 0;
                }
            }
            if ((key & decreaseKey + decreaseKey) != 0) {
                scroll[base + 0]++;
                if (scroll[base + 0] > scroll[base + 2]) {
                    scroll[base + 0] = scroll[base + 2];
                }
            }
            scroll[base + 1] = menuData[scroll[base + 4] + scroll[base + 0] * 2 + 0] & 0xff | (menuData[scroll[base + 4] + scroll[base + 0] * 2 + 1] & 0xff) << 8;
        }
    }

    // returns true when no saved settings could be read and defaults were set
    private static boolean loadSettings(int slot) {
        boolean isNew = false;
        try {
            // The record BBF has the layout that saveSettings writes. Sound, vibration and
            // difficulty come from it along with all 256 settings, and the score slots are then
            // read again from the score tables.
            byte[] data = ResourceLoader.loadRecord("BBF");
            if (data != null) {
                language = data[0];
                soundOn = (data[1] & 1) != 0;
                vibrationOn = (data[2] & 1) != 0;
                KeyInput.setVibrationEnabled(vibrationOn);
                int i = 0;
                int pos = 3;
                while (i < 256) {
                    settings[i] = getInt(data, pos);
                    i++;
                    pos += 4;
                }
                for (int rank = 0; rank < 5; rank++) {
                    mainScoreNames[rank].setLength(0);
                    for (int k = 0; k < 3; k++) {
                        char letter = (char) ResourceLoader.readShort(data, pos, false);
                        mainScoreNames[rank].append(new StringBuffer().append("").append(letter).toString());
                        pos += 2;
                    }
                    settings[70 + rank] = ResourceLoader.readInt(data, pos);
                    pos += 4;
                }
                for (int rank = 0; rank < 5; rank++) {
                    altScoreNames[rank].setLength(0);
                    for (int k = 0; k < 3; k++) {
                        char letter = (char) ResourceLoader.readShort(data, pos, false);
                        altScoreNames[rank].append(new StringBuffer().append("").append(letter).toString());
                        pos += 2;
                    }
                    settings[75 + rank] = ResourceLoader.readInt(data, pos);
                    pos += 4;
                }
                EnemyManager.difficulty = data[pos++];
                for (int k = 0; k < 4; k++) {
                    settings[53 + k] = ResourceLoader.readInt(data, pos);
                    pos += 4;
                }
            } else {
                // With no record, sound and vibration default to on, progress is reset, and both
                // score tables become names aaa to eee with scores from 600 down to 200.
                soundOn = true;
                settings[1] = 0;
                vibrationOn = true;
                settings[2] = 0;
                KeyInput.setVibrationEnabled(true);
                for (int i = 0; i < 4; i++) {
                    settings[58 + i] = 0;
                }
                resetProgress(true);
                for (int rank = 0; rank < 5; rank++) {
                    mainScoreNames[rank].setLength(0);
                    for (int k = 0; k < 3; k++) {
                        mainScoreNames[rank].append(new StringBuffer().append("").append((char) (97 + rank)).toString());
                    }
                    settings[70 + rank] = 100 + (5 - rank) * 100;
                }
                for (int rank = 0; rank < 5; rank++) {
                    altScoreNames[rank].setLength(0);
                    for (int k = 0; k < 3; k++) {
                        altScoreNames[rank].append(new StringBuffer().append("").append((char) (97 + rank)).toString());
                    }
                    settings[75 + rank] = 100 + (5 - rank) * 100;
                }
                EnemyManager.difficulty = 0;
                for (int i = 0; i < 4; i++) {
                    settings[53 + i] = 0;
                }
                isNew = true;
            }
        } catch (Exception e) {
            // A failing read counts as new, and any values set before the failure stay.
            isNew = true;
        }
        System.gc();
        return isNew;
    }

    /**
     * Big-endian, matching putInt, so a value written by putInt reads back unchanged.
     */
    private static int getInt(byte[] data, int pos) {
        return (data[pos + 0] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] << 0 & 0xff;
    }

    // returns true when the record could not be written
    public static boolean saveSettings() {
        boolean failed = false;
        System.gc();
        // The layout matches loadSettings: language, sound and vibration bytes, then 256
        // big-endian ints from offset 3. Two score tables of five entries follow, each entry three
        // 16-bit letters and a 4-byte score, then the difficulty byte and the four achievement
        // masks.
        byte[] data = new byte[1144];
        data[0] = (byte) language;
        data[1] = (byte) (soundOn ? 1 : 0);
        data[2] = (byte) (vibrationOn ? 1 : 0);
        int i = 0;
        int pos = 3;
        while (i < 256) {
            putInt(data, pos, settings[i]);
            i++;
            pos += 4;
        }
        for (int rank = 0; rank < 5; rank++) {
            for (int k = 0; k < 3; k++) {
                ResourceLoader.writeShort(data, pos, (short) mainScoreNames[rank].charAt(k));
                pos += 2;
            }
            ResourceLoader.writeInt(data, pos, settings[70 + rank]);
            pos += 4;
        }
        for (int rank = 0; rank < 5; rank++) {
            for (int k = 0; k < 3; k++) {
                ResourceLoader.writeShort(data, pos, (short) altScoreNames[rank].charAt(k));
                pos += 2;
            }
            ResourceLoader.writeInt(data, pos, settings[75 + rank]);
            pos += 4;
        }
        data[pos++] = (byte) EnemyManager.difficulty;
        for (int k = 0; k < 4; k++) {
            ResourceLoader.writeInt(data, pos, settings[53 + k]);
            pos += 4;
        }
        GameCanvas.idleSkip = true;
        if (!ResourceLoader.saveRecord("BBF", data, data.length)) {
            failed = true;
        }
        return failed;
    }

    /**
     * Writes value big-endian: 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void putInt(byte[] data, int pos, int value) {
        data[pos + 0] = (byte) (value >> 24 & 0xff);
        data[pos + 1] = (byte) (value >> 16 & 0xff);
        data[pos + 2] = (byte) (value >> 8 & 0xff);
        data[pos + 3] = (byte) (value >> 0 & 0xff);
    }

    // renders the title text into the off-screen title image once
    private static void renderTitle(int style, int unused) {
        // Redrawn only after titleHeight is reset to 0, as onLeave and menu 2's action 0 do. The
        // text is label 5 of the font in settings[0], and the height is style byte 1 plus signed
        // byte 4. graphics is left on the title image until paint sets it again.
        if (titleHeight == 0) {
            graphics = titleGraphics;
            graphics.setClip(0, 0, 480, 40);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 480, 40);
            TextRenderer.makeLabelAt(settings[0], 5, label);
            titleHeight = (menuData[styleTable + style * 6 + 1] & 0xff) + menuData[styleTable + style * 6 + 4];
            drawText(240, 0, style, label, 0, label.getLength(), 0, 255, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the title image above a progress bar, centred vertically together. progress is clamped
     * to total, and 3 of 4 fills 180 of the bar's 240 pixels.
     */
    public static void drawLoading(Graphics g, int progress, int total) {
        int top = (320 - (titleHeight + 8)) / 2;
        g.setClip(0, 0, 480, 320);
        g.setColor(0);
        g.fillRect(0, 0, 480, 320);
        g.setGrayScale(255);
        if (titleHeight > 0) {
            g.drawImage(titleImage, 0, top, Graphics.TOP | Graphics.LEFT);
        }
        g.drawRect(118, top + 2 + titleHeight, 243, 5);
        if (progress > 0) {
            if (progress > total) {
                progress = total;
            }
            int barWidth = 240 * progress / total;
            g.fillRect(120, top + 4 + titleHeight, barWidth, 2);
        }
    }

    /**
     * Menu 1 sets sound output to match soundOn. Menu 2 starts at screen 1 after an earlier run
     * and at 0 on a first run; other menus keep the screen they were given.
     */
    private static int prepareScreen(int id, int screen) {
        try {
            switch (id) {
                case 1:
                    KeyInput.setEnabled(soundOn);
                    break;
                case 2:
                    if (!firstRun) {
                        screen = 1;
                        break;
                    }
                    screen = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            GameCanvas.transitionLock = 1;
        } catch (Error e2) {
            GameCanvas.transitionLock = 1;
        }
        return screen;
    }

    /**
     * Menus 1 to 3 render the title with style 2 while menuData is still loaded; renderTitle does
     * nothing if titleHeight is already set.
     */
    private static void onUnload(int id) {
        int style = 2;
        switch (id) {
            case 1:
                renderTitle(style, 5);
                break;
            case 2:
                renderTitle(style, 5);
                break;
            case 3:
                renderTitle(style, 5);
                break;
            default:
                break;
        }
    }

    /**
     * Per-menu setup that showScreen runs after clearing vars and before syncVars.
     */
    private static void onEnter(int id, int screen) {
        switch (id) {
            case 1:
                switch (screen) {
                    case 2:
                        // settings[1] mirrors sound: 0 for on, 1 for off.
                        settings[1] = soundOn ? 0 : 1;
                        break;
                    case 3:
                        {
                            // vars 99 to 102 hold character * 4 + a stat level. A stat 3 of 200
                            // exceeds 192 and gives level 3, so character 2 gets vars[102] = 11; a
                            // stat 3 of 100 gives 100 / 96 = 1. vars were just cleared, so the
                            // character comes from setting 10, which onAction 0 keeps.
                            int character = EnemyManager.worldIndex = settings[10];
                            vars[99] = character * 4 + 2;
                            int statLevel2 = EnemyManager.characterStats[character * 4 + 2] / 3;
                            vars[101] = character * 4 + statLevel2;
                            int statLevel3 = EnemyManager.characterStats[character * 4 + 3] / 96;
                            if (EnemyManager.characterStats[character * 4 + 3] > 192) {
                                statLevel3 = 3;
                            }
                            vars[102] = character * 4 + statLevel3;
                            int statLevel0 = EnemyManager.characterStats[character * 4 + 0] / 32;
                            vars[100] = character * 4 + statLevel0;
                            break;
                        }
                    case 8:
                        newScoreRank = -1;
                        break;
                    case 10:
                        // Sets vars 0 and 2 from settings[3] and clears vars 1 and 3; other values
                        // of settings[3] leave them at 0.
                        switch (settings[3]) {
                            case 0:
                                vars[0] = 78;
                                vars[1] = 0;
                                vars[2] = 81;
                                vars[3] = 0;
                                break;
                            case 1:
                                vars[0] = 79;
                                vars[1] = 0;
                                vars[2] = 88;
                                vars[3] = 0;
                                break;
                            case 2:
                                vars[0] = 80;
                                vars[1] = 0;
                                vars[2] = 100;
                                vars[3] = 0;
                                break;
                            case 3:
                                vars[0] = 71;
                                vars[1] = 0;
                                vars[2] = 101;
                                vars[3] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        // Score entry: the spring starts at getSpringStart and targets 0. With no
                        // new rank, screen 13 is shown instead.
                        vars[121] = 0;
                        springPositions[0] = getSpringStart();
                        springVelocities[0] = 0;
                        if (newScoreRank == -1) {
                            showScreen(13);
                            break;
                        }
                        springTargets[0] = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Menu 3 refreshes the sound mirror on every screen it enters.
                settings[1] = soundOn ? 0 : 1;
                switch (screen) {
                    case 5:
                        vars[15] = EnemyManager.mode;
                        break;
                    case 8:
                    case 9:
                        vars[19] = EnemyManager.levelIndex;
                        break;
                    case 10:
                        vars[0] = settings[10];
                        break;
                    case 13:
                        vars[121] = 0;
                        springPositions[0] = getSpringStart();
                        springVelocities[0] = 0;
                        // With no new high score, the spring stays at its start and screen 12 is
                        // shown.
                        if (newScoreRank == -1) {
                            springTargets[0] = springPositions[0];
                            setSoftKeys(43, 27);
                            showScreen(12);
                            break;
                        }
                        springTargets[0] = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs with the screen being left, before showScreen changes anything.
     */
    private static void onLeave(int id, int screen) {
        if (id == 1) {
            switch (screen) {
                case 2:
                case 9:
                case 10:
                case 15:
                    break;
                default:
                    textYOffset = 0;
                    break;
            }
        }
        switch (id) {
            case 1:
                // Leaving menu 1 screen 2 commits settings[0] as the language, saves, and redraws
                // the title with style 0.
                if (screen == 2) {
                    language = settings[0];
                    applyFont();
                    saveSettings();
                    int style = 0;
                    titleHeight = 0;
                    renderTitle(style, 5);
                }
                break;
            case 2:
                if (screen == 0) {
                    language = settings[0];
                    applyFont();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hook for the action id in an item's move word. It returns the key, possibly with bits
     * cleared, for handleKeys to go on with.
     */
    private static int onAction(int id, int screen, int key, int action) {
        switch (id) {
            case 1:
                switch (action) {
                    case 0:
                        {
                            // Action 0 takes the character from vars[106], stores it in
                            // settings[10] and computes the stat vars the same way onEnter does
                            // for screen 3.
                            int character = EnemyManager.worldIndex = vars[106];
                            settings[10] = character;
                            vars[99] = character * 4 + 2;
                            int statLevel2 = EnemyManager.characterStats[character * 4 + 2] / 3;
                            vars[101] = character * 4 + statLevel2;
                            int statLevel3 = EnemyManager.characterStats[character * 4 + 3] / 96;
                            if (EnemyManager.characterStats[character * 4 + 3] > 192) {
                                statLevel3 = 3;
                            }
                            vars[102] = character * 4 + statLevel3;
                            int statLevel0 = EnemyManager.characterStats[character * 4 + 0] / 32;
                            vars[100] = character * 4 + statLevel0;
                            break;
                        }
                    case 1:
                        // Key 0x20 leaves the help screen: topics 0 to 2 go to screen 9 and topic
                        // 3 to screen 0.
                        if ((key & 0x20) != 0) {
                            switch (settings[3]) {
                                case 0:
                                case 1:
                                case 2:
                                    showScreen(9);
                                    break;
                                case 3:
                                    showScreen(0);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((key & 3) == 0) {
                            break;
                        }
                        switch (settings[3]) {
                            case 0:
                                scrollLine = 0;
                                if ((key & 3) == 0) {
                                    break;
                                }
                                if ((key & 1) != 0) {
                                    vars[3]--;
                                }
                                if ((key & 2) != 0) {
                                    vars[3]++;
                                }
                                if (key == 64) {
                                    vars[3]++;
                                }
                                // vars[3] wraps between 0 and 1: -1 becomes 1 and 2 becomes 0.
                                if (vars[3] < 0) {
                                    vars[3] = 1;
                                }
                                if (vars[3] > 1) {
                                    vars[3] = 0;
                                }
                                break;
                            case 1:
                                scrollLine = 0;
                                if ((key & 3) == 0) {
                                    break;
                                }
                                if ((key & 1) != 0) {
                                    if ((key & 8) != 0) {
                                        key &= ~8;
                                    }
                                    vars[3]--;
                                }
                                if ((key & 2) != 0) {
                                    if ((key & 8) != 0) {
                                        key &= ~8;
                                    }
                                    vars[3]++;
                                }
                                if (key == 64) {
                                    vars[3]++;
                                }
                                // vars[3] wraps between 0 and 3: -1 becomes 3 and 4 becomes 0.
                                if (vars[3] < 0) {
                                    vars[3] = 3;
                                }
                                if (vars[3] > 3) {
                                    vars[3] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (settings[62] > 0) {
                            vars[120] = 1;
                            break;
                        }
                        vars[120] = 0;
                        break;
                    case 3:
                        resetProgress(true);
                        // Keys 0x10 and 0x40 move on through the story. Page 3 goes to screen 16;
                        // other pages reload sprites[10] from /story<n>.png (vars[124] 1 gives
                        // /story1.png) and reset scrolling. The old sprite is dropped and
                        // collected before the load.
                        if ((key & (0x10 | 0x40)) != 0) {
                            if (vars[124] == 3) {
                                showScreen(16);
                            } else {
                                sprites[10] = null;
                                System.gc();
                                sprites[10] = Sprite.loadSprite(new StringBuffer().append("/story").append(vars[124]).append(".png").toString());
                                scroll[5] = 0;
                                scroll[6] = 0;
                                scrollLine = 0;
                            }
                        }
                        if ((key & 0x20) != 0) {
                            vars[124] = 0;
                            sprites[10] = null;
                            System.gc();
                            sprites[10] = Sprite.loadSprite(new StringBuffer().append("/story").append(vars[124]).append(".png").toString());
                        }
                        break;
                    case 18:
                        if ((key & 0x40) != 0) {
                            showScreen(8);
                        }
                        break;
                    case 40:
                        // While the spring target is not 0, key 0x40 goes to screen 8 and key 0x80
                        // sets the target to 0.
                        if (springTargets[0] != 0) {
                            if ((key & 0x40) != 0) {
                                showScreen(8);
                                break;
                            }
                            if ((key & 0x80) != 0) {
                                springTargets[0] = 0;
                            }
                            break;
                        }
                        // Keys 4 and 8 write the letter index in vars[122] at position vars[121]:
                        // 0 gives A, 25 gives Z and 26 a space. The item's script ops for the key
                        // have already run, so their change to vars[122] is what gets written.
                        if ((key & 0xc) != 0) {
                            char letter = ' ';
                            if (vars[122] < 26) {
                                letter = (char) (65 + vars[122]);
                            }
                            mainScoreNames[newScoreRank].setChar(vars[121], letter);
                            break;
                        }
                        if ((key & 3) != 0) {
                            // Keys 1 and 2 load the letter at the new position into vars[122],
                            // with a space read as 26.
                            char letter = mainScoreNames[newScoreRank].charAt(vars[121]);
                            int letterIndex = 26;
                            if (letter != ' ') {
                                letterIndex = letter - 65;
                            }
                            vars[122] = letterIndex;
                            break;
                        }
                        // Confirming sends the spring back and saves before the screen switches.
                        if ((key & 0x40) != 0) {
                            springTargets[0] = getSpringStart();
                            setSoftKeys(43, 27);
                            saveSettings();
                            showScreen(13);
                            break;
                        }
                        // Key 0x100 blanks the current letter.
                        if ((key & 0x100) != 0) {
                            mainScoreNames[newScoreRank].setChar(vars[121], ' ');
                            vars[122] = 26;
                        }
                        break;
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                        // Actions 53 to 56 choose character 0 to 3 and store it in settings[10].
                        vars[123] = action - 53;
                        settings[10] = vars[123];
                        if ((key & 0x20) != 0) {
                            vars[124] = 0;
                            sprites[10] = null;
                            System.gc();
                            sprites[10] = Sprite.loadSprite(new StringBuffer().append("/story").append(vars[124]).append(".png").toString());
                        }
                        break;
                    case 57:
                        {
                            int confirmKeys = 0x10 | 0x40;
                            resetProgress(false);
                            if ((key & confirmKeys) == 0) {
                                break;
                            }
                            if (vars[125] == 3) {
                                showScreen(0);
                                break;
                            }
                            sprites[11] = null;
                            System.gc();
                            // (vars[125] + 3) % 5 chooses the picture: 0 gives /story3.png and 2
                            // gives /story0.png.
                            sprites[11] = Sprite.loadSprite(new StringBuffer().append("/story").append((vars[125] + 3) % 5).append(".png")
                                    .toString());
                            scroll[5] = 0;
                            scroll[6] = 0;
                            scrollLine = 0;
                            break;
                        }
                    case 58:
                        if ((key & 3) == 0) {
                            break;
                        }
                        // vars[0] at 0 means sound on; turning it on plays a sound and turning it
                        // off stops the current one.
                        soundOn = vars[0] == 0;
                        KeyInput.setEnabled(soundOn);
                        if (soundOn) {
                            KeyInput.play(0, 2);
                            break;
                        }
                        KeyInput.stopCurrent();
                        break;
                    case 59:
                        if ((key & 3) == 0) {
                            break;
                        }
                        // vars[1] at 0 means vibration on; turning it on vibrates for 200.
                        vibrationOn = vars[1] == 0;
                        KeyInput.setVibrationEnabled(vibrationOn);
                        if (vibrationOn) {
                            KeyInput.vibrate(200);
                        }
                        break;
                    case 126:
                        if ((key & 3) == 0) {
                            break;
                        }
                        if (vars[3] > 3) {
                            vars[3] = 0;
                            break;
                        }
                        if (vars[3] < 0) {
                            vars[3] = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (action) {
                    case 0:
                        if ((key & 0x40) != 0) {
                            // In this case action is 0, so settings[0] becomes 0 before the texts
                            // are reloaded and the title is marked for redrawing.
                            int selected = action - 0;
                            settings[0] = selected;
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {}
                            loadLanguage(selected);
                            titleHeight = 0;
                            applyFont();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (action) {
                    case 40:
                        // Menu 3's name entry works like menu 1's but uses the alternate table,
                        // and confirming goes to screen 12.
                        if (springTargets[0] != 0) {
                            if ((key & 0x40) != 0) {
                                // A playerData[17] below 0 leads to menu screen 3; otherwise the
                                // canvas goes to screen 3 with selectedIndex 7.
                                if (EnemyManager.playerData[17] < 0) {
                                    showScreen(3);
                                    break;
                                }
                                GameCanvas.setScreen(3);
                                GameCanvas.selectedIndex = 7;
                                break;
                            }
                            if ((key & 0x80) != 0) {
                                springTargets[0] = 0;
                            }
                            break;
                        }
                        if ((key & 0xc) != 0) {
                            char letter = ' ';
                            if (vars[122] < 26) {
                                letter = (char) (65 + vars[122]);
                            }
                            altScoreNames[newScoreRank].setChar(vars[121], letter);
                            break;
                        }
                        if ((key & 3) != 0) {
                            char letter = altScoreNames[newScoreRank].charAt(vars[121]);
                            int letterIndex = 26;
                            if (letter != ' ') {
                                letterIndex = letter - 65;
                            }
                            vars[122] = letterIndex;
                            break;
                        }
                        if ((key & 0x40) != 0) {
                            springTargets[0] = getSpringStart();
                            setSoftKeys(43, 27);
                            saveSettings();
                            showScreen(12);
                            break;
                        }
                        if ((key & 0x100) != 0) {
                            altScoreNames[newScoreRank].setChar(vars[121], ' ');
                            vars[122] = 26;
                        }
                        break;
                    case 55:
                        if ((key & 3) == 0) {
                            break;
                        }
                        soundOn = vars[0] == 0;
                        KeyInput.setEnabled(soundOn);
                        if (soundOn) {
                            KeyInput.play(3, 1);
                        } else {
                            KeyInput.stopCurrent();
                        }
                        break;
                    case 56:
                        if ((key & 3) == 0) {
                            break;
                        }
                        vibrationOn = vars[1] == 0;
                        KeyInput.setVibrationEnabled(vibrationOn);
                        if (vibrationOn) {
                            KeyInput.vibrate(200);
                        }
                        break;
                    case 57:
                        if ((key & 0x40) != 0) {
                            if (EnemyManager.playerData[17] < 0) {
                                showScreen(3);
                            } else {
                                GameCanvas.setScreen(3);
                                GameCanvas.selectedIndex = 7;
                            }
                        }
                        break;
                    case 70:
                        if ((key & 0x40) == 0) {
                            break;
                        }
                        if (EnemyManager.playerData[17] < 0) {
                            showScreen(3);
                            break;
                        }
                        GameCanvas.setScreen(3);
                        GameCanvas.selectedIndex = 7;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * Runs a select op's action after vars have been stored. It mostly hands control to GameCanvas
     * screens or states and sets EnemyManager flags.
     */
    private static void onSelect(int id, int action) {
        switch (id) {
            case 1:
                switch (action) {
                    case 0:
                        // settings[4] picks the start mode: 3 sets firstRun and survivalStarted, 0
                        // sets hardMode, and any other value clears both flags.
                        if (settings[4] == 3) {
                            EnemyManager.firstRun = true;
                            EnemyManager.hardMode = false;
                            EnemyManager.survivalStarted = true;
                        } else if (settings[4] == 0) {
                            EnemyManager.firstRun = false;
                            EnemyManager.hardMode = true;
                        } else {
                            EnemyManager.hardMode = false;
                            EnemyManager.firstRun = false;
                        }
                        GameCanvas.setScreen(5);
                        KeyInput.stopCurrent();
                        break;
                    case 1:
                        {
                            saveSettings();
                            GameCanvas.setState(4);
                            break;
                        }
                    case 2:
                        GameCanvas.setScreen(8);
                        break;
                    case 3:
                        {
                            if (settings[62] > 0) {
                                vars[120] = 1;
                            } else {
                                vars[120] = 0;
                            }
                            EnemyManager.difficulty = 0;
                            resetProgress(true);
                            saveSettings();
                            showScreen(6);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 2:
                switch (action) {
                    case 0:
                        {
                            // settings[1] at 0 turns sound on and plays track 3 before saving.
                            soundOn = settings[1] == 0;
                            if (soundOn) {
                                int track = 3;
                                KeyInput.setEnabled(true);
                                KeyInput.play(track, 1);
                            }
                            saveSettings();
                            GameCanvas.setScreen(2);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 3:
                switch (action) {
                    case 0:
                        GameCanvas.setScreen(6);
                        if (EnemyManager.worldScreenOpen && EnemyManager.gameMode == 7) {
                            showScreen(14);
                            vars[19] = EnemyManager.worldIndex;
                        }
                        break;
                    case 1:
                        // In hard mode, screen 15 goes to canvas screen 3 and other screens to 11;
                        // otherwise play stops and canvas screen 3 is shown.
                        if (EnemyManager.hardMode) {
                            if (screenId == 15) {
                                GameCanvas.setScreen(3);
                                break;
                            }
                            GameCanvas.setScreen(11);
                            break;
                        }
                        EnemyManager.active = false;
                        GameCanvas.setScreen(3);
                        break;
                    case 2:
                        GameCanvas.setScreen(6);
                        if (!EnemyManager.hardMode) {
                            EnemyManager.playerData[17] = 6;
                            EnemyManager.restartScore = 0;
                        }
                        EnemyManager.paused = false;
                        EnemyManager.loadMap(EnemyManager.mapIndex);
                        EnemyManager.resetStage(true);
                        break;
                    case 3:
                        GameCanvas.setScreen(6);
                        EnemyManager.snapshotMap = -1;
                        // Chooses a random variant and a level from MathUtil.randomRange over 0 to
                        // 1 and 7 to 10, loads it, and keeps playerData[14] as the restart score.
                        EnemyManager.levelVariant = MathUtil.randomRange(0, 1);
                        EnemyManager.levelIndex = MathUtil.randomRange(7, 10);
                        EnemyManager.loadLevelResources(EnemyManager.levelIndex);
                        EnemyManager.loadMap(EnemyManager.levelVariant);
                        EnemyManager.restartScore = EnemyManager.playerData[14];
                        EnemyManager.resetStage(true);
                        break;
                    case 4:
                        GameCanvas.setScreen(6);
                        if (EnemyManager.gameMode == 0 || EnemyManager.gameMode == 5) {
                            EnemyManager.showMessage(47, 120);
                        }
                        EnemyManager.saveProgress();
                        EnemyManager.nextReady = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the box unchanged for every menu.
     */
    private static void adjustRect(int id, int[] box, int tag) {
        switch (id) {
            default:
                return;
        }
    }

    /**
     * Returns the cursor unchanged.
     */
    private static int adjustCursor(int id, int screen, int position) {
        return position;
    }

    // returns true when no language had been chosen yet
    private static boolean loadLanguage(int languageId) {
        boolean firstTime = false;
        try {
            // Starts the text renderer again and reloads the texts from /hdr before choosing the
            // font. An exception returns false.
            TextRenderer.init(GameCanvas.midlet);
            TextRenderer.loadTexts(ResourceLoader.loadBytes("/hdr"));
            // A negative result means the id has no language: -1 - result turns -1 into 0 and -3
            // into 2. The font actually selected is stored in settings[0] and language.
            int font = TextRenderer.findLanguage(languageId);
            if (font < 0) {
                font = -1 - font;
                language = font;
                firstTime = true;
            }
            TextRenderer.setLanguage(font);
            TextRenderer.setStyle(2);
            settings[0] = font;
            language = font;
        } catch (Exception e) {
            if (Debug.enabled) {
                e.printStackTrace();
            }
        }
        return firstTime;
    }

    private static void selectStyle(int style) {
        applyStyle(style, 0);
    }

    /**
     * Builds the style's font sprite with the palette only when the style or palette differs from
     * the last call.
     */
    private static void applyStyle(int style, int palette) {
        if (style != lastStyle || palette != lastPalette) {
            sprites[menuData[styleTable + style * 6] & 0xff].buildFont(palette);
            lastStyle = style;
            lastPalette = palette;
        }
    }

    public static Object[] getFonts() {
        // Reads styleTable from the header so this works before showScreen. Fonts 0 to 3 come from
        // style 1's sprite and font 4 from style 0's, all with paletteIndex; fonts 1 and 2 share
        // one built object.
        styleTable = menuData[8] & 0xff | (menuData[9] & 0xff) << 8;
        Object[] fonts = new Object[5];
        Object shared = sprites[menuData[styleTable + 6] & 0xff].buildFont(paletteIndex);
        fonts[0] = sprites[menuData[styleTable + 6] & 0xff].buildFont(paletteIndex);
        fonts[1] = shared;
        fonts[2] = shared;
        fonts[3] = sprites[menuData[styleTable + 6] & 0xff].buildFont(paletteIndex);
        fonts[4] = sprites[menuData[styleTable + 0] & 0xff].buildFont(paletteIndex);
        return fonts;
    }

    /**
     * Places score in the main table (slots 70-74) or the alternate one (75-79). With scores 600,
     * 500, 400, 300, 200, a score of 450 takes rank 2: 400 and 300 move down and 200 is dropped.
     * Ties rank below the stored score, and the new name is AAA.
     */
    public static void insertScore(int score, boolean alternate) {
        newScoreRank = -1;
        int base = 70;
        PackedString[] names = mainScoreNames;
        if (alternate) {
            names = altScoreNames;
            base = 75;
        }
        for (int i = 0; i < 5; i++) {
            if (settings[base + i] < score) {
                newScoreRank = i;
                break;
            }
        }
        if (newScoreRank != -1) {
            for (int i = 4; i > newScoreRank; i--) {
                settings[base + i] = settings[base + i - 1];
                names[i].setLength(0);
                names[i].append(names[i - 1]);
            }
            for (int i = 0; i < 3; i++) {
                names[newScoreRank].setChar(i, 'A');
            }
            settings[base + newScoreRank] = score;
        }
    }

    /**
     * Advances the spring while its arrays exist; unload sets them to null.
     */
    private static void stepSpring() {
        if (springPositions != null) {
            MathUtil.stepCounters(springPositions, springTargets, springVelocities, springStep, springDamping);
        }
    }

    /**
     * Value used as the spring's start and return target on the score screens.
     */
    public static int getSpringStart() {
        return 153600;
    }

    /**
     * Tests bit bit of settings[53 + group]; saveSettings persists the four masks in 53-56.
     */
    public static boolean hasAchievement(int group, int bit) {
        if ((settings[53 + group] & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Sets the bit and saves at once.
     */
    public static void unlockAchievement(int group, int bit) {
        settings[53 + group] |= 1 << bit;
        saveSettings();
    }

    /**
     * Counts the set bits among bits 0 to 9 of the group's mask.
     */
    public static int countAchievements(int group) {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            if (hasAchievement(group, i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears settings 58-61 every time; a full reset also sets 50 to -1, clears 52 and 62, and
     * clears the achievement masks 53-56.
     */
    private static void resetProgress(boolean full) {
        for (int i = 0; i < 4; i++) {
            settings[58 + i] = 0;
        }
        if (full) {
            settings[50] = -1;
            settings[52] = 0;
            settings[62] = 0;
            for (int i = 0; i < 4; i++) {
                settings[53 + i] = 0;
            }
        }
    }
}
