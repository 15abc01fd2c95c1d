/*
 * Runs a data-driven menu system read from a "/menuNN.bin" file: the screens, touch regions, tile
 * layouts, soft keys and per-screen registers all come from its bytes. init must run once first;
 * loadStage mode 0 then reads the file and its sprites, mode 1 enters a start screen, and
 * unloadStage drops everything again. Each frame, updateFrame turns keys and touches into one
 * action for applyInput, moves the background actors and a damped spring, and drawMenu redraws by
 * walking the current screen's node tree. setScene binds a screen: its script address, soft keys,
 * paging counters and register values. Persistent values live in variables, saved to the "BBF"
 * record; registers are cleared on every screen change.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Stage {
 /**
  * Width of frame 0 of the soft key sprites, set in init. It sizes the left soft-key touch zone
  * and the touch zones of the two paging arrows.
  */
 private static int margin = 0;

 /**
  * Number of drawMenu calls that will still draw. Each call that finds it positive decrements it
  * and draws once.
  */
 public static int redrawCount;

 /**
  * Number of the loaded menu file; the per-menu branches handle 1, 2 and 3.
  */
 private static int menuId;

 private static StringBuffer pathBuffer;

 private static StringBuffer nameBuffer;

 /**
  * Bytes of the loaded menu file. Header pairs are little-endian: bytes 2-3 hold the screen table,
  * 4-5 the reference table, 6-7 and 8-9 the bounds of the layout block, 12-13 the sprite list, and
  * byte 16 the default start screen.
  */
 private static byte[] data;

 /**
  * Cursor of readU8, readU16 and readString, used while loading and drawing.
  */
 private static int readPos;

 /**
  * Cursor of readByte, readShort and readInt, used by setScene, collectHits, readVariables and
  * applyInput; it moves independently of readPos.
  */
 private static int scanPos;

 /**
  * Offset of a table of two-byte little-endian addresses, one per reference id, each pointing at
  * the node tree that drawTree walks for that reference.
  */
 private static int subMenuTable;

 private static int layoutStart;

 /**
  * End of the layout block and start of the 6-byte style records. Byte 0 of a record indexes
  * sprites; bytes 1 and 4 give the banner height.
  */
 private static int spriteTableOffset;

 /**
  * Address of the current screen's script, or -1 when the screen number is outside the table.
  */
 private static int scriptOffset;

 /**
  * Working copy of the layout block. It starts with a table of two-byte addresses indexed by tile
  * id, tile << 1. readTileBlocks patches it and copyTileData restores it.
  */
 private static byte[] tileBuffer;

 /**
  * Left and right soft key ids. They are stored as bytes, so ids above 127 read back negative
  * until softKeyFrame masks them.
  */
 private static byte[] softKeys = new byte[2];

 private static TextLine textRow;

 /**
  * Scratch characters for the number records of drawElement; a sign and the digits must fit in its
  * 128 slots.
  */
 private static char[] charBuffer;

 /**
  * Target of drawLabel and drawElement. drawMenu, drawTextAt and showBanner switch it; showBanner
  * leaves it on the banner image.
  */
 private static Graphics graphics;

 /**
  * Renderers in the order of the file's sprite list. An entry whose path is empty stays null.
  */
 private static Renderer[] sprites;

 /**
  * Four sprite sets loaded only for menu 1; drawElement draws them for tags 30 to 33.
  */
 private static SpriteSet[] menuImages;

 /**
  * Line layout returned by SoundPlayer.layout. Element 0 is read as the number of lines.
  */
 private static short[] lineBreaks;

 /**
  * First visible text line. scrollMax is the total number of lines and scrollStep how many fit in
  * the box.
  */
 private static int scrollOffset;

 private static int scrollMax;

 private static int scrollStep;

 /**
  * Key of the last laid-out text, (address << 16) | (id + index). -1 forces a new layout.
  */
 private static int lastScriptKey;

 /**
  * Persistent values saved by saveSettings. Slot 0 holds the language, 53 to 56 flag bit sets, 70
  * to 74 and 75 to 79 the two score tables.
  */
 public static int[] variables;

 /**
  * Per-screen values that script entries read and change. setScene clears them.
  */
 public static int[] registers;

 /**
  * Per-register mode bytes from the screen script. The low six bits are the limit for commands 4
  * and 5, bit 7 selects wrap-around, and bit 6 links the register to a variable.
  */
 private static byte[] flagBytes;

 /**
  * Index of the selected interactive node, counted in the tree order that collectHits and drawTree
  * share.
  */
 private static int currentHit;

 /**
  * Byte 8 of the screen script. 0 pages with counter group 1; any other value moves the selection
  * by the header fields of the hit entry, and 1 also drives text-scroll hints.
  */
 private static int scrollMode;

 /**
  * True while drawTree walks the body of the selected reference node.
  */
 private static boolean highlighted;

 /**
  * Address of the selected entry's 4-byte header and commands, or -1 when nothing is selected.
  */
 private static int hitAddress;

 /**
  * Screen that commands 2 and 3 go back to, recorded by commands 0 and 1.
  */
 private static int returnScreen;

 public static int screenId;

 /**
  * Two counter groups of five values, starting at 0 and 5: index, offset read from the table,
  * maximum, a short, and the table address. Group 1's short (slot 8) is the visible height of a
  * paged container, and its maximum (slot 7) is the page count.
  */
 private static int[] menuSlots = new int[10];

 /**
  * Scratch rectangle. Slots 0-3 hold the current node's x, y, width and height; slots 4-7 hold a
  * copy of the last container's rectangle.
  */
 private static int[] spriteBox = new int[8];

 /**
  * Offscreen 400x40 image holding the banner text. bannerHeight 0 means it still has to be
  * rendered.
  */
 private static Image bannerImage;

 private static Graphics bannerGraphics;

 private static int bannerHeight;

 /**
  * Cache for selectSprite; -1 makes the next call apply its pair.
  */
 private static int lastStyle;

 private static int lastPalette;

 /**
  * Language index, -1 until loadSettings or loadHeader sets it.
  */
 private static int language = -1;

 /**
  * Result of loadHeader in init. applyOption turns it into the start screen of menu 2.
  */
 private static boolean firstRun;

 private static boolean soundOn = false;

 public static boolean vibrationOn = false;

 /**
  * Up to 32 interactive nodes found by collectHits, each as its command address, x, y, width and
  * height.
  */
 private static int[][] hitTable = new int[32][5];

 /**
  * Pending touch. -1 means none, and updateFrame resets it after each frame.
  */
 public static int touchX = -1;

 private static int touchY;

 private static boolean touchLocked;

 /**
  * Since "0" parses to 0, the expression below sets it to 8.
  */
 private static final int slotCount;

 /**
  * Background actors, each as x, y, frame counter and state. A y of -20 or less marks the slot as
  * free.
  */
 private static int[][] actors = new int[slotCount = Integer.parseInt("0") == 0 ? 8
     : Integer.parseInt("0") < 0 ? 0 : Integer.parseInt("0")][4];

 /**
  * Frames until the next actor spawns. lastSpawnX keeps new actors at least 20 pixels away from
  * the previous one.
  */
 private static int spawnTimer;

 private static int lastSpawnX;

 private static SpriteSet softKeySprites;

 /**
  * Set in init from the widest soft-key frame plus 19. The bottom strip of this height holds the
  * soft keys and the paging arrows.
  */
 private static int softKeyBarHeight;

 private static int softKeyWidth;

 private static int arrowWidth;

 private static int sideArrowWidth;

 /**
  * Whether the left and right paging arrows show. updateHints sets them.
  */
 private static boolean leftHint;

 private static boolean rightHint;

 /**
  * Set by drawElement when it draws the side arrows on screen 10. It is cleared for every element,
  * so it survives only if that element is the last one drawn.
  */
 private static boolean arrowsDrawn = false;

 /**
  * Five three-letter names for score table A, beside variables 70 to 74; nameSlotsB goes with 75
  * to 79.
  */
 private static TextLine[] nameSlotsA;

 private static TextLine[] nameSlotsB;

 /**
  * Score row being edited after insertScore, or -1 when the score made no row.
  */
 public static int selectedSlot;

 /**
  * Spring constants in 1/256 units, used by updateFrame: the pull per unit of distance and the
  * velocity kept per frame, here 192/256.
  */
 private static int friction = 20;

 private static int damping = 192;

 /**
  * Spring state, one entry per value. targets[0] nonzero means the spring is away from 0, which
  * the score-entry screens test.
  */
 private static int[] positions;

 private static int[] targets;

 private static int[] velocities;

 /**
  * Maps soft key ids to frame numbers of the soft key sprites; -1 means nothing is drawn.
  */
 private static final int softKeyFrame(int key) {
   // Masking undoes the sign of the byte-stored id, so 135, stored as -121, still maps to frame 6.
   key &= 0xFF;
   if (key == 102 || key == 26) return 2;
   if (key == 28) return 4;
   else if (key == 29) return 1;
   else if (key == 33) return 0;
   else if (key == 42) return 3;
   else if (key == 43) return 5;
   else if (key == 135) return 6;
   return -1;
 }

 /**
  * Allocates shared buffers, default names and scores, loads the saved settings and the language
  * header, then measures the soft-key sprites. It must run before loadStage.
  */
 public static void init(GameCanvas canvas) {
   new Random();

   pathBuffer = new StringBuffer(32);
   nameBuffer = new StringBuffer(32);

   bannerImage = Image.createImage(400,40);
   bannerGraphics = bannerImage.getGraphics();

   variables = new int[256];
   for(int i = 0; i < 256; i++) {
    variables[i] = 0;
   }

   // Placeholder names; loadSettings replaces them whether or not a record exists, unless it
   // throws first.
   nameSlotsA = new TextLine[] { new TextLine(3, 1), new TextLine(3, 1),
       new TextLine(3, 1), new TextLine(3, 1), new TextLine(3, 1) };
   nameSlotsA[0].setText("AAA");
   nameSlotsA[1].setText("BBB");
   nameSlotsA[2].setText("CCC");
   nameSlotsA[3].setText("DDD");
   nameSlotsA[4].setText("EEE");

   nameSlotsB = new TextLine[] { new TextLine(3, 1), new TextLine(3, 1),
       new TextLine(3, 1), new TextLine(3, 1), new TextLine(3, 1) };
   nameSlotsB[0].setText("AAA");
   nameSlotsB[1].setText("BBB");
   nameSlotsB[2].setText("CCC");
   nameSlotsB[3].setText("DDD");
   nameSlotsB[4].setText("EEE");

   // Descending default scores for table A. loadSettings overwrites them on both of its paths.
   variables[70] = 700000;
   variables[71] = 600000;
   variables[72] = 500000;
   variables[73] = 250000;
   variables[74] = 100000;

   // A successful load passes the saved language to loadHeader; a failed or missing record passes
   // -1. firstRun is true when loadHeader reports that the id was not found.
   firstRun = loadHeader(!loadSettings() ? variables[0] : -1);

   softKeySprites = SpriteSet.load("/m_sft_t");
   margin = softKeySprites.width(0);
   // Frames 0 to 10: the widest frame sets softKeyBarHeight and the tallest sets softKeyWidth.
   for(int i = 0; i < 11; i++) {
    softKeyBarHeight = FixedMath.max(softKeyBarHeight,softKeySprites.width(i));
    softKeyWidth = FixedMath.max(softKeyWidth, softKeySprites.height(i));
   }
   softKeyBarHeight += 2;
   // Adds 17 to the earlier 2, so a widest frame of 30 gives a strip 49 pixels high.
   softKeyBarHeight += 14 + 3;
   softKeyWidth += 2;
   arrowWidth = softKeySprites.height(7);
   softKeySprites.width(7);
   sideArrowWidth = softKeySprites.height(9);
   softKeySprites.width(9);
 }

 /**
  * Passes the current language to SoundPlayer.selectSound, then plays sound 3 on menu 1 or sound 4
  * on menu 3; other menus play nothing.
  */
 private static void applyFont() {
   SoundPlayer.selectSound(language);
   if(menuId == 1) {
    SoundPlayer.playSound(3);
   } else if(menuId == 3) {
    SoundPlayer.playSound(4);
   }
 }

 /**
  * Mode 0 loads the menu file and its sprites, mode 1 sizes the tile buffer and enters the first
  * scene, mode 2 resets the spring arrays. Any throwable sets GameCanvas.busy instead of
  * propagating.
  */
 public static void loadStage(int id, int initMode, int sceneId) {
   try {
     switch(initMode) {
     case 0:
       menuId = id;

       // Per-stage buffers, made again on each mode 0 load and dropped by unloadStage.
       charBuffer = new char[128];
       registers = new int[256];
       flagBytes = new byte[256];
       lineBreaks = new short[128];
       textRow = new TextLine();
       // Forces the first selectSprite call to apply its style.
       lastStyle = -1;
       lastPalette = -1;

       pathBuffer.setLength(0);
       pathBuffer.insert(0, "/menu00.bin");
       // The menu number fills the two digits, so menu 3 reads "/menu03.bin"; menus above 99
       // give wrong characters.
       pathBuffer.setCharAt(5,(char)('0' + (menuId/10)));
       pathBuffer.setCharAt(6,(char)('0' + (menuId%10)));
       data = Resources.readFile(pathBuffer.toString());

       applyFont();

       // The sprite list starts at the little-endian offset in header bytes 12-13.
       readPos = (data[12] & 0xff) | (data[13] & 0xff) << 8;

       int spriteCount;
       // One count byte, then three zero-terminated strings per sprite: an image path, an optional
       // data file, and a third string that is read and discarded.
       sprites = new Renderer[spriteCount = readU8()];

       for (int i = 0; i < spriteCount; i++) {
         readString(pathBuffer);
         readString(nameBuffer);

         if (pathBuffer.length() > 0) {
           if (nameBuffer.length() > 0) {
             byte[] bs = Resources.readFile(nameBuffer.toString());
             // Bytes 4-5 of the data file give the value that splits the bytes after its 8-byte
             // header into frames. An 808-byte file with value 40 gives 20 frames, and 13 is
             // passed as the width.
             int frameWidth = (bs[4] & 0xff) | (bs[5] & 0xff) << 8;
             int frameCount = (bs.length - 8) / frameWidth;
             sprites[i] = Renderer.load(pathBuffer.toString(), bs, 8,
                 frameWidth / 3, frameCount, true);
           } else {
             sprites[i] = Renderer.load(pathBuffer.toString());
           }
         }

         readString(pathBuffer);
       }

       // Length-1 arrays make updateFrame's spring loop run exactly once.
       positions = new int[1];
       targets = new int[1];
       velocities = new int[1];

       if (menuId == 1) {
         menuImages = new SpriteSet[4];

         for(int i = 0; i < 4; i++) {
           menuImages[i] = SpriteSet.load("/m_ch" + i);
         }
       }

       break;
     case 1:
       // Sized to the layout block, header bytes 8-9 minus 6-7. For example, 0x0500 minus 0x0200
       // gives 768 bytes.
       tileBuffer = new byte[(data[8] & 0xff | (data[9] & 0xff) << 8) -
           (data[6] & 0xff | (data[7] & 0xff) << 8)];

       int startScreen;
       // applyOption returns sceneId unchanged except on menu 2, where it gives 0 on a first run
       // and 1 otherwise. Any value of 0 or below falls back to header byte 16.
       if((startScreen = applyOption(menuId, sceneId)) <= 0) {
         startScreen = (data[16] & 0xff);
       }
       setScene(startScreen);
       // Ten drawing passes are queued after entering the first scene.
       redrawCount = 10;

       break;
     case 2:
       positions = new int[1];
       targets = new int[1];
       velocities = new int[1];
     }

   } catch (Exception err) {
     // Every failure in loading, including running out of memory, only sets GameCanvas.busy; the
     // method itself never throws.
     GameCanvas.busy = 1;
   } catch (OutOfMemoryError err) {
     GameCanvas.busy = 1;
   } catch (Error err) {
     GameCanvas.busy = 1;
   }
 }

 public static void unloadStage() {
   // showBanner reads the style records in data, so it must run while the file is still loaded;
   // menus 1 to 3 all render banner 2.
   if (data != null) {
     switch(menuId) {
     case 1: showBanner(2); break;
     case 2: showBanner(2); break;
     case 3: showBanner(2);
     }
   }

   if (sprites != null) {
     for (int i = 0; i < sprites.length; i++) {
       if (sprites[i] != null) {
         // Renderers are disposed before the references are dropped.
         sprites[i].dispose();
         sprites[i] = null;
       }
     }
   }

   sprites = null;

   // menuImages exists only for menu 1, so other menus skip this loop.
   if (menuId == 1) {
     for(int i = 0; i < 4; i++) {
       menuImages[i] = null;
     }

     menuImages = null;
   }

   // After this, drawMenu and setScene need a new loadStage(0) and loadStage(1) before they can
   // run.
   data = null;
   textRow = null;
   tileBuffer = null;
   charBuffer = null;
   lineBreaks = null;
   registers = null;
   flagBytes = null;
   velocities = null;
   targets = null;
   positions = null;
 }

 /**
  * Runs one logic frame. It picks a single action from the key bits, handles a pending touch,
  * moves the actors, and steps the spring.
  */
 public static void updateFrame(int keys, boolean wasPaused) {
   if(wasPaused) redrawCount = 4;

   int mask = keys;

   // Bit 0x10 is folded into 0x40, so both act as the select key.
   if((keys & 0x10) != 0) {
     mask |= 0x40;
   }

   // While the score-entry screen is showing its spring, 0x80 stops it. Otherwise it becomes 1
   // there, and 0x20 in any other screen.
   if((mask & 0x80) != 0) {
     if(menuId == 1) {
       if(screenId == 15) {
         // While the spring is away from 0, this key only sends it back and sets soft keys 26 and
         // 27; the next press acts as bit 1.
         if(targets[0] != 0) {
           targets[0] = 0;
           setSoftKeys(26,27);
         } else mask |= 1;
       } else mask |= 0x20;
     }

     if(menuId == 3) {
       if(screenId == 13) {
         if(targets[0] != 0) {
           targets[0] = 0;
           setSoftKeys(26,27);
         } else mask |= 1;
       } else mask |= 0x20;
     }
   }

   // only the highest-priority key of the frame is passed on
   int action = ((mask & 0x40) != 0) ? 64 :
             ((mask & 0x20) != 0) ? 32 :
             ((mask & 4) != 0) ? 4 :
             ((mask & 8) != 0) ? 8 :
             ((mask & 1) != 0) ? 1 :
             ((mask & 2) != 0) ? 2 :
             ((mask & 0x80) != 0) ? 128 :
             ((mask & 0x100) != 0) ? 256 : 0;
   // For example, a mask of 0x24 gives 32, because 0x20 is tested before 4. A zero action still
   // runs applyInput, so handler code that ignores the key runs every frame.
   applyInput(action);

   boolean consumed = false;

   // Touches are handled only on screens with a script, when a touch is pending at x above 0 or
   // the pointer is locked.
   if(scriptOffset >= 0 && (touchX > 0 || touchLocked)) {
     // Skips the script header as setScene does: byte 0, seven more bytes and the mode byte, the
     // binding block plus two bytes, then the two counter entries. That leaves scanPos at the node
     // tree.
     scanPos = scriptOffset;
     readByte();
     scanPos += 8;
     int i = readByte();
     scanPos += i + 2;
     i = readByte(); scanPos += i;
     i = readByte(); scanPos += i;
     // Rebuilds hitTable for the current layout and returns the number of interactive nodes, which
     // may be more than the 32 stored.
     int hitCount = collectHits(0, 0, 0, 0);

     // The bottom strip of the screen holds the soft keys and the paging arrows. The soft keys are
     // ignored while their id is 27.
     if(touchY >= 240 - softKeyBarHeight && !touchLocked) {
       if(touchX < 0 + margin) {
         if(softKeys[0] != 27) {
           applyInput(64);
           consumed = true;
         }
       } else if(touchX > 334 && touchX < 400 - GameCanvas.offset) {
         if(softKeys[1] != 27) {
           applyInput(32);
           consumed = true;
         }
       } else if(touchX > 134 && touchX < 266) {
         if(rightHint && touchX > 200) {
           if(touchX < 200 + margin) {
             applyInput(8);
           }

           consumed = true;
         } else if(leftHint && touchX < 200) {
           if(touchX > 200 - margin) {
             applyInput(4);
           }

           consumed = true;
         }
       }
     }

     if(!consumed) {
       if(arrowsDrawn) {
         // The side arrows of screen 10 sit at mid-height, y 120. A touch in the left band sends 1
         // and one in the right band sends 2.
         if(touchX >= 0 && touchX < sideArrowWidth + sideArrowWidth &&
             touchY >= 120 - sideArrowWidth &&
             touchY < 120 + sideArrowWidth) {
           applyInput(1);
         } else if(touchX >= 400 - 2 * sideArrowWidth &&
             touchX <= 400 &&
             touchY >= 120 - sideArrowWidth &&
             touchY < 120 + sideArrowWidth) {
           applyInput(2);
         }
       }

       // Each entry whose rectangle holds the touch updates the selection, so the last match wins.
       // In a paged container (menuSlots[7] > 0), the touch must also fall inside the band stored
       // in spriteBox[5] and spriteBox[7].
       for(i = 0; i < hitCount && i < hitTable.length; i++) {
         if(touchX >= hitTable[i][1] &&
             touchX < hitTable[i][1] + hitTable[i][3] &&
             touchY >= hitTable[i][2] &&
             touchY < hitTable[i][2] + hitTable[i][4] &&
             (menuSlots[7] <= 0 || touchY >= spriteBox[5] &&
             touchY < spriteBox[5] + spriteBox[7])) {
           currentHit = i;
           redrawCount = 1;
           hitAddress = hitTable[i][0];
           if(!touchLocked) {
             // A single hit in these menu screens only selects on touch; any other case also
             // activates it.
             if(hitCount != 1 || (menuId == 1 &&
               (screenId != 6 && screenId != 7 &&
               screenId != 11 && screenId != 19)) ||
               (menuId == 3 &&
               (screenId != 15 && screenId != 18 &&
               screenId != 16 && screenId != 17)) ||
               menuId == 2) {
               applyInput(64);
             }
           }
         }
       }

       // Screen 16 of any menu has extra paging zones, 2 * margin wide, just outside x 99 and x
       // 301.
       if(screenId == 16 && touchX != -1) {
         if(touchX < 99 && touchX > 99 - (margin << 1)) {
           applyInput(4);
         } else if(touchX > 301 && touchX < 301 + (margin << 1)) {
           applyInput(8);
         }
       }
     }
   }

   // The touch is used for one frame only.
   touchX = -1;
   touchY = -1;

   int actor;
   for(actor = 0; actor < slotCount; actor++) {
     // Free slots are skipped.
     if(actors[actor][1] <= -20) {
       continue;
     }

     // A rising actor that has passed a random height of 48 plus FixedMath.range(0, 48) switches
     // to a finishing state. States 0-1 become 5 and states 2-3 become 4, and the counter
     // restarts.
     if(actors[actor][3] < 4 &&
         actors[actor][1] < 48 + FixedMath.range(0, 48)) {
       if(actors[actor][3] < 2) {
         actors[actor][3] = 5;
       } else {
         actors[actor][3] = 4;
       }

       actors[actor][2] = 0;
       continue;
     }

     if(actors[actor][3] < 4) {
       // Rising speed is 4 pixels per frame; state 1 climbs 6 and state 3 climbs 2. The counter
       // advances the animation.
       actors[actor][1] -= 4;
       actors[actor][2]++;
       if(actors[actor][3] == 1) {
         actors[actor][1] -= 2;
       } else if(actors[actor][3] == 3) {
         actors[actor][1] += 2;
       }

       continue;
     }

     // A finishing actor is freed after more than ten frames, by moving it to y -40.
     if(++actors[actor][2] > 10) {
       actors[actor][1] = -40;
     }
   }

   // When the timer runs out, the first free slot gets a new actor below the 240-pixel screen, at
   // y 260. Setting actor to slotCount ends the loop after one spawn; with no free slot the timer
   // keeps counting down and the next frame tries again.
   if(--spawnTimer <= 0) {
     for(actor = 0; actor < slotCount; actor++) {
       if(actors[actor][1] <= -20) {
         do {
           actors[actor][0] = FixedMath.randomBelow(400);
         } while(Math.abs(actors[actor][0] - lastSpawnX) < 20);
         actors[actor][1] = 260;
         actors[actor][2] = 0;
         actors[actor][3] = FixedMath.range(0, 3);
         spawnTimer = FixedMath.range(5, 40);
         lastSpawnX = actors[actor][0];
         actor = slotCount;
       }
     }
   }

   // Every frame asks for one redraw, whatever the input.
   redrawCount = 1;

   if(action != 0) {
     redrawCount = 1;
   }

   if(positions != null) {
     int i = friction;
     int j = damping;
     int[] ac = velocities;
     int[] tg = targets;
     int[] ps = positions;
     int n = ps.length;

     // damped spring towards the target values
     for(actor = 0; actor < n; actor++) {
       ac[actor] += (tg[actor] - ps[actor]) * i;
       ps[actor] += ac[actor] >> 8;
       ac[actor] = (ac[actor] * j) >> 8;
     }
   }
 }

 /**
  * Stores a touch for the next updateFrame.
  */
 public static void setPointer(int x, int y) {
   touchX = x;
   touchY = y;
 }

 /**
  * While locked, touches are handled even at x 0 or below. The soft-key strip is ignored, and hits
  * only select, never activate.
  */
 public static void setPointerLocked(boolean locked) {
   touchLocked = locked;
 }

 /**
  * Walks the same node tree as drawTree, using scanPos and drawing nothing. It must consume
  * exactly the same bytes so that its slot numbers match currentHit in drawTree. Each interactive
  * reference node records its command address and rectangle in hitTable; the return value is the
  * next free slot.
  */
 private static int collectHits(int slot, int flags, int parentX,
     int parentY) {
   int[] rect = spriteBox;
   int nodeType = readByte();

   for(int i = 0; i < 4; i++) {
     rect[i] = readShort();
   }

   // Flag bit 0, set by a parent with node bit 0x20, shifts the child by both scroll offsets. In a
   // paged container, a child outside rows 0 to menuSlots[8] gets flag 2, which drawTree uses to
   // hide it.
   if((flags & 1) != 0) {
     flags = 0;
     rect[0] -= menuSlots[1];
     rect[1] -= menuSlots[6];
     if(menuSlots[7] > 0) {
       if(rect[1] < 0 || rect[1] >= menuSlots[8]) {
         flags = 2;
       }
     }
   }

   // Node rectangles are relative to the parent's origin.
   rect[0] += parentX;
   rect[1] += parentY;

   int nx = rect[0];
   int ny = rect[1];

   // The low two bits give the node kind: 0 and 1 are containers, 3 a reference, and 2 a leaf.
   if((nodeType & 0x3) < 2) {

     int count = readByte();

     // The optional tile, focus tile and scroll bytes are skipped here but read by drawTree.
     if((nodeType & 0x80) != 0) {
       scanPos++;
     }

     if((nodeType & 0x40) != 0) {
       scanPos++;
     }

     if((nodeType & 0x20) != 0) {
       scanPos++;
       flags = 1;
     }

     if((nodeType & 0x10) != 0) {
       nx -= menuSlots[1];
     }

     // The container's rectangle is kept in slots 4-7 for the touch band test.
     System.arraycopy(rect, 0, rect, 4, 4);

     for(int i = 0; i < count; i++) {
       slot = collectHits(slot, flags, nx, ny);
     }

   } else if((nodeType & 0x3) == 3) {

     scanPos++;

     // Patch entries: a position byte and an offset byte, then a type byte. With bit 7 set one
     // register index follows; otherwise the low three bits count inline bytes.
     int patchCount = readByte();
     for(int i = 0; i < patchCount; i++) {
       scanPos += 2;
       int patchFlags;
       if(((patchFlags = readByte()) & 0x80) != 0) {
         scanPos++;
       } else {
         if((patchFlags & 0x80) == 0) scanPos += patchFlags & 0x7;
       }
     }

     if((nodeType & 0x80) != 0) {
       // Beyond 32 entries nothing is stored, but the slot is still counted so numbering stays
       // aligned with drawTree.
       if(slot < 32) {
         hitTable[slot][0] = scanPos;
         hitTable[slot][1] = rect[0];
         hitTable[slot][2] = rect[1];
         hitTable[slot][3] = rect[2];
         hitTable[slot][4] = rect[3];
       }

       // Skips the 4-byte header and the length-prefixed commands that applyInput runs.
       scanPos += 4;

       int actionLength = readByte();
       scanPos += actionLength;
       slot++;
     }
   } else {
     scanPos += 2;
   }

   return slot;
 }

 /**
  * Draws only while redrawCount is positive. It restores the layout, draws the per-menu
  * background, the node tree, the actors on menu 1, the soft keys and the paging arrows.
  */
 public static void drawMenu(Graphics g) {
   graphics = g;

   if (redrawCount > 0) {
     redrawCount--;

     int i;
     if (scriptOffset >= 0) {
       // Moves readPos past the script header, the binding block and both counter entries, the
       // same bytes updateFrame skips with scanPos.
       readPos = scriptOffset;
       readU8();
       readU8();
       readU16();
       readU16();
       readU8();
       readU8();
       readU8();
       i = readU8();
       readPos += i + 2;
       i = readU8();
       readPos += i;
       i = readU8();
       readPos += i;
       // Undoes any patches left in tileBuffer by the last frame.
       copyTileData();

       if (menuId == 1) {
         g.setClip(0, 0, 400, 240);
         sprites[0].draw(g, 0, 0, 0, 0, 0, 0);
       } else if (menuId == 2) {
         g.setClip(0, 0, 400, 240);
         g.setColor(0);
         g.fillRect(0, 0, 400, 240);
       }

       drawTree(0, 0, 0, 0);

       if (menuId == 1) {
         g.setClip(0, 0, 400, 240);

         // Frame choice: rising actors use counter % 4, plus 12 for states 0-1; finishing ones use
         // counter / 2 + 6, plus 12 for state 5. Each is drawn at that frame + 6, so state 5 with
         // counter 4 uses frame 26.
         for (i = 0; i < slotCount; i++) {
           if (actors[i][1] > -20) {
             g.setColor(0xFF00FF00);

             int frame;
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

             sprites[1].draw(g, actors[i][0], actors[i][1], frame + 6, 0, 0, 0);
           }
         }
       }

       drawNavigation(g);

       // The arrows sit in the middle of the soft-key strip, half an arrow width either side of x
       // 200.
       int y = 240 - softKeyBarHeight / 2 + 1;

       if (leftHint && rightHint) {
         drawArrow(g, 200 - arrowWidth / 2, y, 0);
         drawArrow(g, 200 + arrowWidth / 2, y, 1);
       } else {
         if (leftHint) {
           drawArrow(g, 200 - arrowWidth / 2, y, 0);
         }

         if (rightHint) {
           drawArrow(g, 200 + arrowWidth / 2, y, 1);
         }
       }

       if (menuId == 1 &&
           (menuSlots[7] > 0 || scrollMax > scrollStep)) {
         graphics.setClip(0, 0, 400, 240);
       }
     }
   }
 }

 /**
  * In scrollMode 0 with pages, page 0 shows only the right arrow and a page at or past
  * menuSlots[7] only the left. Text scrolling shows the arrows by position: offset 0, step 4 and
  * 10 lines give right only. Any other case shows none.
  */
 private static void updateHints() {
   if(scrollMode == 0) {
     if(menuSlots[7] > 0) {
       if(menuSlots[6] == 0) {
         leftHint = false;
         rightHint = true;
       } else if(menuSlots[5] >= menuSlots[7]){
         leftHint = true;
         rightHint = false;
       } else {
         leftHint = true;
         rightHint = true;
       }

       return;
     }
   } else if(scrollMode == 1) {
     leftHint = (scrollOffset > 0);
     rightHint = (scrollOffset + scrollStep < scrollMax);
     return;
   }

   leftHint = false;
   rightHint = false;
 }

 /**
  * Direction 0 uses frame 7, 1 frame 8, 2 frame 9 and 3 frame 10. The clip is reset first because
  * drawElement may leave a narrow one.
  */
 private static void drawArrow(Graphics g, int x, int y, int dir) {
   int frame;
   switch(dir) {
   case 1: frame = 8; break;
   case 2: frame = 9; break;
   case 3: frame = 10; break;
   default: frame = 7;
   }

   g.setClip(0, 0, 400, 240);

   softKeySprites.draw(g, x, y, frame, 0);
 }

 /**
  * The soft keys are placed half a key width in from each edge. With softKeyWidth 30, the left one
  * is at x 15 and the right one at 355 before the GameCanvas.offset and screen-6 shifts.
  */
 public static void drawNavigation(Graphics g) {
   g.setClip(0, 0, 400, 240);

   int leftFrame = softKeyFrame(softKeys[0]);
   int rightFrame = softKeyFrame(softKeys[1]);

   int midY = (softKeyBarHeight + 1) / 2;
   int leftX = (softKeyWidth + 1) / 2;
   int rightX = 400 - leftX - softKeyWidth;

   if(GameCanvas.offset != 0) {
     rightX -= GameCanvas.offset;
   }
   int y = 240 - midY;
   if(GameCanvas.getScreen() == 6) {
     leftX += 100;
     rightX -= 100;
   }

   int shift = Integer.parseInt("0");

   if(leftFrame != -1) {
     softKeySprites.draw(g, leftX, y - shift, leftFrame, 0);
   }
   if(rightFrame != -1) {
     softKeySprites.draw(g, rightX, y - shift, rightFrame, 0);
   }
 }

 /**
  * Reads a zero-terminated string at readPos, one byte per character, and consumes the terminator;
  * an immediate zero gives an empty buffer.
  */
 private static String readString(StringBuffer buf) {
   buf.setLength(0);
   char c;
   int i = 0;

   while ((c = (char)readU8()) != '\0') {
     buf.insert(i, c);
     i++;
   }

   return buf.toString();
 }

 private static int readByte() {
   return (data[scanPos++] & 0xFF);
 }

 /**
  * Unsigned little-endian: bytes 0x34, 0x12 give 0x1234. readInt does the same over four bytes.
  */
 private static int readShort() {
   int v = ((data[scanPos] & 0xFF) | (data[scanPos + 1] & 0xFF) << 8);
   scanPos += 2;
   return v;
 }

 private static int readInt() {
   int v = ((data[scanPos] & 0xFF) | (data[scanPos + 1] & 0xFF) << 8 |
       (data[scanPos + 2] & 0xFF) << 16 | (data[scanPos + 3] & 0xFF) << 24);
   scanPos += 4;
   return v;
 }

 private static int readU8() {
   return (data[readPos++] & 0xFF);
 }

 private static int readU16() {
   int v = ((data[readPos] & 0xFF) | (data[readPos + 1] & 0xFF) << 8);
   readPos += 2;
   return v;
 }

 /**
  * Takes the text for id + index from SoundPlayer, then appends per-id values such as scores,
  * names, counts or the MIDlet-Version property. Ids without a case come back as the plain text.
  */
 private static TextLine buildLabel(TextLine label, int id, int index) {
   TextLine lbl = SoundPlayer.lineFor(id + index, label);

   TextLine[] extras = null;

   switch(id) {
     case 35:
       extras = new TextLine[] { SoundPlayer.loadText(0, index, null) };
       break;

     case 45:
       if(menuId == 1) {
         if(screenId != 13 && screenId != 15) {
           // Scores come from table A (70 + index) on menu 1 screens 13 and 15, otherwise from
           // table B (75 + index).
           extras = new TextLine[] { new TextLine("" + variables[index + 75]) };
         } else {
           extras = new TextLine[] { new TextLine("" + variables[index + 70]) };
         }
       } else {
         extras = new TextLine[] { new TextLine("" + variables[index + 75]) };
       }

       break;

     case 50:
       if(menuId == 1) {
         if(screenId != 13 && screenId != 15) {
           extras = nameSlotsB;
         } else {
           extras = nameSlotsA;
         }
       } else {
         extras = nameSlotsB;
       }

       break;

     case 55:
       if(menuId == 1) {
         // One letter of the edited name; a selectedSlot of -1 reads row 0.
         extras = new TextLine[] {nameSlotsA[FixedMath.max(selectedSlot,
             0)].substring(index, index + 1)};
       } else {
         extras = new TextLine[] {nameSlotsB[FixedMath.max(selectedSlot,
             0)].substring(index, index + 1)};
       }

       break;

     case 62: {
       int count;
       if(menuId == 1) {
         // Counts the set bits 0-9 of one flag page, chosen by menu and Menu.menuMode.
         count = countFlags(registers[123]);
       } else if(Menu.menuMode == 7) {
         count = countFlags(registers[19]);
       } else {
         count = countFlags(Menu.menuItem);
       }

       extras = new TextLine[] { new TextLine(""),
           new TextLine("" + count)};

       break;
     }

     case 84:
     case 92:
     case 96:
       extras = new TextLine[] { new TextLine(""),
           new TextLine("1"), new TextLine("2"), new TextLine("3"),
           new TextLine("4"), new TextLine("5"), new TextLine("6"),
           new TextLine("8"), SoundPlayer.lineFor(127, null),
           SoundPlayer.lineFor(128, null)};

       break;

     case 101:
       extras = new TextLine[] { new TextLine(
           ((MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Version"))};
       break;

     case 169:
     case 170:
       extras = new TextLine[] { new TextLine("" + (Menu.menuSeed + 1))};

       break;

     case 206:
       // Pads single digits to two characters, so 7 shows as " 7".
       if(Menu.menuCount > 9) {
         extras = new TextLine[] { new TextLine("" + Menu.menuCount)};
       } else {
         extras = new TextLine[] { new TextLine(" " + Menu.menuCount)};
       }

       break;

     case 207:
       extras = new TextLine[] { new TextLine("" + Menu.menuCount)};
       break;
   }

   if(extras != null) {
     lbl = lbl.concat(extras);
   }

   return lbl;
 }

 private static void drawLabel(int x, int y, int style, TextLine line,
     int length, int palette, int anchor) {
   // Points SoundPlayer at the current target before choosing the style's sprite and palette.
   SoundPlayer.setGraphics(graphics);
   selectSprite(style, palette);
   SoundPlayer.drawText(line, 0, length, x, y, anchor);
 }

 /**
  * Draws with style 0 and palette 0 on g, then puts the previous target back so a menu drawing in
  * progress is not disturbed.
  */
 public static void drawTextAt(Graphics g, int x, int y, int style,
     TextLine line, int length, int anchor) {
   Graphics previous = graphics;
   graphics = g;
   SoundPlayer.setGraphics(g);
   drawLabel(x, y, 0, line, length, 0, anchor);
   graphics = previous;
 }

 /**
  * Draws a record made of a grid of sub-records, 3x3, 3x1 or 1x3. The first pass measures column
  * widths from row 0 and row heights from column 0; the second stretches the box by repeating the
  * middle row and column.
  */
 private static void drawTiles(int address, int x, int y, int width,
     int height, int cols, int rows, int tag) {
   int[] widths = { 0, 0, 0};
   int[] heights = { 0, 0, 0};

   // Skips the kind and visibility bytes to reach the first sub-record.
   address += 2;
   int ptr = address;

   for(int row = 0; row < rows; row++) {
     for(int col = 0; col < cols; col++) {
       if(row == 0) {
         widths[col] = measureTileWidth(ptr);
       }

       if(col == 0) {
         heights[row] = measureTileHeight(ptr);
       }

       ptr += sizeOfOp(ptr);
     }
   }

   ptr = address;
   int py = y;

   for(int row = 0; row < rows; row++) {
     // the middle row repeats to fill the height
     int reps = 1;

     if(row == 1) {
       // For height 60 with rows of 8, 20 and 8, this gives 3 middle copies at 8, 28 and 48. The
       // bottom row then jumps to y + 52 and overlaps the last copy.
       reps = (height - (heights[0] + heights[2])) / heights[1] + 1;
     }

     int prev = ptr;
     for(; reps > 0; reps--) {
       int px = x;
       ptr = prev;

       for(int col = 0; col < cols; col++) {
         if(col == 1) {
           // the middle column repeats, its last copy sits against the right edge
           for(int k = (width - (widths[0] + widths[2]) - 1) / widths[1] + 1; k > 1; k--) {
             drawElement(ptr, false, px, py, widths[col], heights[row], 0, tag);
             px += widths[1];
           }
           int lastX = x + width - widths[2] - widths[1];
           drawElement(ptr, false, lastX, py, widths[col], heights[row], 0, tag);
           px = lastX + widths[1];
         } else {
           drawElement(ptr, false, px, py, widths[col], heights[row], 0, tag);
           px += widths[col];
         }

         ptr += sizeOfOp(ptr);
       }

       py += heights[row];
     }

     if(row == 1) {
       py = y + height - heights[2];
     }
   }
 }

 /**
  * Natural width of a record, by kind byte. Grids sum their first three sub-records; for a 3x3
  * grid that is the top row. Kinds not listed give 0.
  */
 private static int measureTileWidth(int address) {
   int result = 0;

   switch(tileBuffer[address] & 255) {
   case 1:
     result = sprites[tileBuffer[address + 2] & 255].width(tileBuffer[address + 3] & 255);
     break;
   case 3:
     result = sprites[tileBuffer[address + 2] & 255].width(0);
     break;
   case 4:
   case 10:
     address += 2;
     for(int i = 0; i < 3; i++) {
       result += measureTileWidth(address);
       address += sizeOfOp(address);
     }
     break;
   case 5:
     result = (tileBuffer[address + 2] & 255);
     break;
   case 6:
     result = (sprites[tileBuffer[address + 2] & 255].width(0) *
         (tileBuffer[address + 3] & 255));
     break;
   case 7:
   case 8:
   case 12:
     result = (tileBuffer[address + 2] & 255);
     break;
   case 11:
     address += 2;
     result += measureTileWidth(address);
     break;
   }

   return result;
 }

 /**
  * Natural height of a record. A 3x3 grid sums the first sub-record of each row, skipping three
  * records per row. A 3x1 grid uses its first sub-record, and a 1x3 grid sums all three.
  */
 private static int measureTileHeight(int address) {
   int result = 0;

   switch(tileBuffer[address] & 255) {
   case 1:
     result = sprites[tileBuffer[address + 2] & 255].height(
         tileBuffer[address + 3] & 255);

     break;
   case 3:
     result = sprites[tileBuffer[address + 2] & 255].height(0);
     break;
   case 4:
     address += 2;
     for(int i = 0; i < 3; i++) {
       result += measureTileHeight(address);

       for(int j = 0; j < 3; j++) {
         address += sizeOfOp(address);
       }
     }
     break;
   case 5:
     result = (tileBuffer[address + 3] & 255);
     break;
   case 6:
     result = sprites[tileBuffer[address + 2] & 255].height(0);
     break;
   case 7:
   case 8:
   case 12:
     result = (tileBuffer[address + 3] & 255);
     break;
   case 10:
     address += 2;
     result += measureTileHeight(address);
     break;
   case 11:
     address += 2;
     for(int i = 0; i < 3; i++) {
       result += measureTileHeight(address);
       address += sizeOfOp(address);
     }
   }

   return result;
 }

 /**
  * Menu-specific decorations for the tag are drawn first. Then the tile record at addr is drawn;
  * a zero in byte 1 hides it. Byte 0 selects the kind of record.
  */
 private static void drawElement(int addr, boolean measured, int x, int y,
     int w, int h, int anchor, int tag) {
   arrowsDrawn = false;
   // Drawing is clipped to the element's box unless a case widens it.
   graphics.setClip(x, y, w, h);

   boolean leftArrow = false;
   boolean rightArrow = false;

   // The three tests reduce to tag == 54.
   if (tag != 2 && tag != 13 && tag == 54) {
     leftArrow = rightArrow = highlighted;
   }

   // Converts the tile mode to MIDP anchors: 1 is right-aligned (RIGHT), 2 centred (HCENTER),
   // anything else LEFT.
   if(anchor == 1) {
     x += w;
     anchor = 8;
   } else if (anchor == 2) {
     x += w / 2;
     anchor = 1;
   } else {
     anchor = 4;
   }

   switch(menuId) {
   case 1:
     switch(tag) {
     case 14:
     case 45:
     case 46:
     case 47:
       // Tags 45-47 and 48-50 mark only the choice equal to registers[121]; for example, tag 46
       // draws when registers[121] is 1. Tags 14 and 15 always draw.
       if(tag - 45 != registers[121] && tag != 14) {
         break;
       }
       sprites[5].draw(graphics, x + w / 2, y + h / 2, 1, 0, 20, 0);
       break;
     case 15:
     case 48:
     case 49:
     case 50:
       if(tag - 48 != registers[121] && tag != 15) {
         break;
       }
       sprites[5].draw(graphics, x + w / 2, y + h / 2, 5, 0, 20, 0);
       break;
     case 16: case 62:
       graphics.setClip(x, y, sprites[5].width(3) << 1, sprites[14].height(3) << 1);
       sprites[5].draw(graphics, x + w / 2, y + h / 2, 7, 0, 20, 0);
       break;
     case 17: case 61:
       graphics.setClip(x, y, sprites[5].width(3) << 1, sprites[14].height(3) << 1);
       sprites[5].draw(graphics, x + w / 2, y + h / 2, 3, 0, 20, 0);
       break;
     case 19:
       sprites[5].draw(graphics, x + w / 2, y + h / 2, 2, 0, 20, 0);
       break;
     case 51:
       sprites[5].draw(graphics, x + w / 2, y + h / 2, 3, 0, 20, 0);
       break;
     case 52:
       sprites[5].draw(graphics, x + w / 2, y + h / 2, 7, 0, 20, 0);
       break;
     case 60: {
       // The frame follows registers[129], offset by 3.
       int i = registers[129] + 3;
       graphics.setClip(x - 10, y - 10, sprites[14].width(0) << 1, sprites[14].height(0) << 1);
       sprites[14].draw(graphics, x + w / 2, y + h / 2, i, 0, 20, 0);
       break;
     }
     }
     break;
   case 3:
     switch(tag) {
     case 45:
     case 46:
     case 47:
       if(tag - 45 == registers[121]) sprites[4].draw(graphics, x + w / 2, y + h / 2, 1, 0, 20, 0);
       break;
     case 48:
     case 49:
     case 50:
       if(tag - 48 == registers[121]) sprites[4].draw(graphics, x + w / 2, y + h / 2, 5, 0, 20, 0);
       break;
     case 51:
       sprites[4].draw(graphics, x + w / 2, y + h / 2, 3, 0, 20, 0);
       break;
     case 52:
       sprites[4].draw(graphics, x + w / 2, y + h / 2, 7, 0, 20, 0);
       break;
     case 53: {
       int i = 7;
       // Frame 7 unless the flag bit for the current page is set; then level 2 maps to frame 3,
       // level 3 to frame 2, and other levels to their own number.
       if(hasFlag(Menu.menuItem,Menu.menuPage)) {
         if(Menu.menuLevel == 2) i = 3;
         else if(Menu.menuLevel == 3) i = 2;
         else i = Menu.menuLevel;
       }
       graphics.setClip(x - 10, y - 10, sprites[2].width(0) << 1, sprites[2].height(0) << 1);
       sprites[2].draw(graphics, x + w / 2, y + h / 2, i, 0, 0, 0);
       break;
     }
     case 58:
       sprites[4].draw(graphics, x + w / 2, y + h / 2, 2, 0, 20, 0);
       break;
     }
     break;
   }

   // Byte 0 is the record kind and byte 1 visibility; sprite and layout bytes follow, with sizes
   // listed in sizeOfOp.
   switch(tileBuffer[addr] & 255) {
   case 1:
     if(tileBuffer[addr + 1] == 0) break;
     sprites[tileBuffer[addr + 2] & 255].draw(graphics, x, y, tileBuffer[addr + 3] & 255, tileBuffer[addr + 4] & 255, anchor, 0);
     break;
   case 3:
     if(tileBuffer[addr + 1] == 0) break;
     sprites[tileBuffer[addr + 2] & 255].draw(graphics, x, y, 0, tileBuffer[addr + 3] & 255,anchor, 0);
     break;
   case 4:
     if(tileBuffer[addr + 1] == 0) break;
     drawTiles(addr, x, y, w, h, 3, 3, tag);
     break;
   case 5: {
      if(tileBuffer[addr + 1] == 0) break;

      // Tile mode 2 passes measured as false; the record's own width and height then replace the
      // node's box.
      if(!measured) {
        w = tileBuffer[addr + 2] & 255;
        h = tileBuffer[addr + 3] & 255;
      }
      graphics.setClip(0, 0, 400, 240);
      int start = addr;

      // a negative flag byte adds a shadow
      if(tileBuffer[start + 13] < 0) {
        graphics.setColor(tileBuffer[start + 10] & 255,
            tileBuffer[start + 11] & 255, tileBuffer[start + 12] & 255);
        graphics.fillRect(x + 1, y + 1, w, h);
      }

      graphics.setColor(tileBuffer[start + 4] & 255,
          tileBuffer[start + 5] & 255, tileBuffer[start + 6] & 255);
      // Fill, then a one-pixel border inside the box, each colour from three RGB bytes.
      graphics.fillRect(x, y, w, h);
      graphics.setColor(tileBuffer[start + 7] & 255,
          tileBuffer[start + 8] & 255, tileBuffer[start + 9] & 255);
      graphics.drawRect(x, y, w - 1, h - 1);

      break;
   }
   case 6: {
     if(tileBuffer[addr + 1] == 0) break;
      int value;
      // a bar filled up to the given value
      if((value = (tileBuffer[addr + 5] & 255) << 24 |
          (tileBuffer[addr + 6] & 255) << 16 |
          (tileBuffer[addr + 7] & 255) << 8 |
          (tileBuffer[addr + 8] & 255)) < tileBuffer[addr + 4]) {
        w = value * w / tileBuffer[addr + 4];
      }
      graphics.setClip(x, y, w, h);
      int count = (tileBuffer[addr + 3] & 255);
      while(count > 0) {
        sprites[tileBuffer[addr + 2] & 255].draw(graphics, x, y, 0, tileBuffer[addr + 9] & 255, anchor, 0);
        x += sprites[tileBuffer[addr + 2] & 255].width(0);
        count--;
      }
      break;
   }
   case 7:
     if(tileBuffer[addr + 1] == 0) break;
     // The text id is big-endian in bytes 4-5; byte 6 is the index, and bytes 7 and 8 are style
     // and palette.
     textRow = buildLabel(textRow, (tileBuffer[addr + 4] & 255) << 8 |
         (tileBuffer[addr + 5] & 255), tileBuffer[addr + 6] & 255);
     drawLabel(x, y, tileBuffer[addr + 7] & 255, textRow, textRow.length(), tileBuffer[addr + 8] & 255, 0x10 | anchor);
     if(leftArrow || rightArrow) {
       // the text is centred; move to its left edge for the arrows
       w = SoundPlayer.textWidth(textRow, 0, textRow.length());
       x -= w >> 1;
     }

     break;
   case 8: {
     if(tileBuffer[addr + 1] == 0) break;

      int id = (tileBuffer[addr + 4] & 255) << 8 | (tileBuffer[addr + 5] & 255);
      int ind = tileBuffer[addr + 6] & 255;
      textRow = buildLabel(textRow, id, ind);

      // lay the text out again only when it changed
      if(lastScriptKey != ((addr << 16) | (id + ind))) {
        lastScriptKey = (addr << 16) | (id + ind);

        selectSprite(tileBuffer[addr + 7] & 255, 0);
        if (Integer.parseInt("0") != 0) {
          SoundPlayer.setSpacing(Integer.parseInt("0"));
        }
        lineBreaks = SoundPlayer.layout(textRow, 0, textRow.length(),
            lineBreaks, w, (short)124);

        // The line count comes from the layout, and the lines per page from the box height: 60
        // pixels at 15 per line gives 4.
        scrollMax = lineBreaks[0];
        scrollStep = h / SoundPlayer.lineHeight();
      }

      SoundPlayer.setGraphics(graphics);
      selectSprite(tileBuffer[addr + 7] & 255, tileBuffer[addr + 8] & 255);
      // Draws at most a page. With 10 lines, offset 8 and step 4, two lines are drawn, starting at
      // index scrollOffset + 1 past the count in element 0.
      int lines = FixedMath.min(scrollStep, scrollMax - scrollOffset);

      SoundPlayer.drawGlyphs(textRow, lineBreaks, scrollOffset + 1,
          lines, x, y, anchor);

      if(menuId == 1) {
        if(screenId == 10) {
          if(variables[3] == 0 || variables[3] == 1) {
            drawArrow(graphics, sideArrowWidth / 2 + 2 + 2, 120, 2);
            drawArrow(graphics, 400 - sideArrowWidth / 2 - 2 - 2, 120, 3);
            arrowsDrawn = true;
          }
        }
      }

      break;
   }
   case 10:
     if(tileBuffer[addr + 1] == 0) break;
     drawTiles(addr, x, y, w, h, 3, 1, tag);
     break;
   case 11:
     if(tileBuffer[addr + 1] == 0) break;
     drawTiles(addr, x, y, w, h, 1, 3, tag);
     break;
   case 12: {
     if(tileBuffer[addr + 1] == 0) break;

     int value = (tileBuffer[addr + 6] & 255) << 24 |
         (tileBuffer[addr + 7] & 255) << 16 |
         (tileBuffer[addr + 8] & 255) << 8 |
         (tileBuffer[addr + 9] & 255);

     // Byte 2 is the digit count and byte 3 asks for leading zeros. The value is big-endian in
     // bytes 6-9.
     byte digits = tileBuffer[addr + 2];
     byte leadingZeros = tileBuffer[addr + 3];
     int number = value;

     int len = 0;
     if(number < 0) {
       charBuffer[0] = '-';
       number = -number;
       len = 1;
     }

     // For 5 digits the divisor starts at 10000. Value 407 then prints as "407", or "00407" when
     // leading zeros are asked for.
     int divisor = 1;
     for(int count = digits - 1; count > 0; count--) {
       divisor *= 10;
     }

     // leading zeros are skipped unless the third byte asks for them
     for(int count = digits; count > 0; count--) {
       int n = number / divisor % 10;

       // Once one digit is printed, leadingZeros is set, so zeros inside the number are kept; the last
       // digit always prints.
       if(count == 1 || leadingZeros != 0 || n != 0) {
         charBuffer[len] = (char)(n + '0');
         leadingZeros = 1;
         len++;
       }

       divisor /= 10;
     }

     drawLabel(x, y, tileBuffer[addr + 4] & 255, new TextLine(charBuffer, 0, len), len,
         tileBuffer[addr + 5] & 255, 0x10 | anchor);

     break;
   }
   }

   // Menu 1 tags 30 to 33 draw one of the menuImages. The one equal to registers[123] is active
   // and animates, since registers[127] advances on each draw.
   if(menuId == 1 && tag >= 30 && tag <= 33) {
     int idx = tag - 30;
     int frame = 0;
     int active = 0;
     if(idx == registers[123]) {
       frame = registers[127]++;
       active = 1;
     }

     menuImages[idx].draw(graphics, x + w / 2, y + h / 2, active, frame);
   }

   // Arrows flank the element for tag 54 while it is highlighted; after a label, x has been moved
   // to the text's left edge.
   if(leftArrow || rightArrow) {
     graphics.setClip(0, 0, 400, 240);
     if(leftArrow) {
       drawArrow(graphics, x - 3 * sideArrowWidth / 2 - 2, y, 2);
     }
     if(rightArrow) {
       drawArrow(graphics, x + w + sideArrowWidth, y, 3);
     }
   }
 }

 /**
  * Byte length of a record. A 3x3 grid is 2 bytes plus its nine sub-records, and a 3x1 or 1x3 grid
  * is 2 plus three. An unknown kind gives 0, so the callers' pointers do not advance past it.
  */
 private static int sizeOfOp(int address) {
   int result = 0;

   switch(tileBuffer[address] & 255) {
   case 1:
     result = 5;
     break;
   case 3:
     result = 4;
     break;
   case 4:
     address += 2;
     result += 2;
     for(int i = 0; i < 9; i++) {
       int size = sizeOfOp(address);
       result += size;
       address += size;
     }
     break;
   case 5: result = 15;  break;
   case 6: result = 10;  break;
   case 7: result = 9;  break;
   case 8: result = 13;  break;
   case 10:
   case 11:
     address += 2;
     result += 2;
     for(int i = 0; i < 3; i++) {
       int size = sizeOfOp(address);
       result += size;
       address += size;
     }
     break;
   case 12: result = 10;  break;
   }

   return result;
 }

 private static void copyTileData() {
   // Copies the whole layout block back over tileBuffer, undoing every patch.
   int len = spriteTableOffset - layoutStart;
   System.arraycopy(data, layoutStart, tileBuffer, 0, len);
 }

 /**
  * Applies a list of patches to tileBuffer. Each patch names a tile id, an offset counted from the
  * record's visibility byte, and bytes taken either inline or from a register. With write false
  * the bytes are still consumed, so readPos stays aligned.
  */
 private static void readTileBlocks(boolean write) {
   int blocks = readU8();

   for(int i = 0; i < blocks; i++) {
      int pos = readU8();
      int addr = tileBuffer[(pos << 1)] & 255 |
          (tileBuffer[(pos << 1) + 1] & 255) << 8;
      // An offset of 0 reaches byte 1, the visibility byte.
      addr++;
      addr += readU8();

      int type = readU8();
      int rb = 0;
      if((type & 0x80) != 0) {
        rb = readU8();
      }

      // bytes come either inline or from a register, high byte first
      for(int j = 0; j < (type & 7); j++) {
        int value;
        if((type & 0x80) != 0) {
          // A two-byte patch from a register holding 0x1234 writes 0x12, then 0x34.
          value = (registers[rb] >> (((type & 7) - 1 - j) << 3)) & 255;
        } else {
          value = readU8();
        }

        if(write) {
          // Type bit 0x20 ORs the byte in; otherwise it replaces the old one.
          if((type & 0x20) != 0) {
            tileBuffer[addr] |= (byte)value;
          } else {
            tileBuffer[addr] = (byte)value;
          }
        }

        addr++;
      }
    }
 }

 /**
  * Draws a node and its children, using readPos, and returns the next interactive slot number.
  * Container children reuse the container's origin, adjusted by the scroll flags.
  */
 private static int drawTree(int slot, int flags, int parentX,
     int parentY) {
   int rect[] = spriteBox;
   int nodeType = readU8();

   for(int i = 0; i < 4; i++) {
     rect[i] = readU16();
   }

   if((flags & 1) != 0) {
     flags = 0;
     rect[0] -= menuSlots[1];
     rect[1] -= menuSlots[6];
     if(menuSlots[7] > 0) {
       if(rect[1] < 0 || rect[1] >= menuSlots[8]) {
         flags = 2;
       }
     }
   }

   rect[0] += parentX;
   rect[1] += parentY;

   int nx = rect[0];
   int ny = rect[1];

   int tile;
   int count;
   int tileMode;
   if((nodeType & 0x3) < 2) {
     // 255 means no tile; a focus tile replaces the normal tile while the node is highlighted.
     int focusTile = 255;
     tile = 255;

     count = readU8();

     if((nodeType & 0x80) != 0) {
       tile = readU8();
     }

     if((nodeType & 0x40) != 0) {
       focusTile = readU8();
     }

     // the selected item uses its alternative tile
     if(highlighted && focusTile != 255) {
       tile = focusTile;
     }

     if((nodeType & 0x20) != 0) {
       readU8();
       flags = 1;
     }

     if((nodeType & 0x10) != 0) {
       nx -= menuSlots[1];
     }

     System.arraycopy(rect, 0, rect, 4, 4);
     tileMode = 0;
   } else if((nodeType & 0x3) == 3) {
     int refId = readU8();

     // Each reference starts from a clean layout and applies its own patches before any drawing.
     copyTileData();
     readTileBlocks(true);

     if((nodeType & 0x80) != 0) {
       // In scrollMode 0 every interactive reference is highlighted, so the last one drawn sets
       // hitAddress. Otherwise only the node at currentHit is highlighted.
       if(scrollMode == 0 || currentHit == slot) {
         highlighted = true;
         hitAddress = readPos;
       }

       readPos += 4;
       int actionLength = readU8();
       readPos += actionLength;

       slot++;
     }

     int savedPos = readPos;
     // The reference body is a separate tree reached through the two-byte table at subMenuTable.
     // readPos is saved and put back afterwards so walking continues after the reference node.
     readPos = (data[subMenuTable + (refId << 1)] & 255) |
         (data[subMenuTable + (refId << 1) + 1] & 255) << 8;

     // The first byte of the referenced body is skipped. Its highlight patches are applied only
     // while highlighted but are always consumed.
     readU8();

     readTileBlocks(highlighted);

     drawTree(slot, flags, nx, ny);
     // highlighted is cleared and the layout restored so sibling nodes draw unchanged.
     highlighted = false;

     copyTileData();
     readPos = savedPos;

     // Returns the slot after this node, not the body's, so body nodes are never counted;
     // collectHits does not enter bodies either.
     return slot;
   } else {
     // A leaf reads a tile id and a mode byte. The low two bits are the anchor, the bits above
     // them the decoration tag, and mode 2 uses the record's own size.
     tile = readU8();
     tileMode = readU8();
     count = 0;
   }

   // Tile 255 draws nothing, and flag 2 hides rows outside the current page.
   if(tile != 255 && (flags & 2) == 0) {
     drawElement((tileBuffer[tile << 1] & 255) |
         (tileBuffer[(tile << 1) + 1] & 255) << 8,
         (tileMode != 2), rect[0], rect[1],
         rect[2], rect[3], tileMode & 3, tileMode >> 2);
   }

   for(int i = 0; i < count; i++) {
     slot = drawTree(slot, flags, nx, ny);
   }

   return slot;
 }

 /**
  * Walks the binding block at script offset + 10: 6-byte entries of register index, mode byte and
  * a 32-bit value. An 18-byte block gives 3 entries. Each entry stores its mode in flagBytes;
  * scanPos is saved and put back.
  */
 private static void readVariables(boolean write) {
   if (scriptOffset >= 0) {
     int pos = scanPos;
     scanPos = scriptOffset;
     scanPos += 9;

     int count = readByte();
     count /= 6;

     for (int i = 0; i < count; i++) {
       int src = readByte();
       int mode = readByte();
       flagBytes[src] = (byte)mode;

       int value;
       value = readInt();

       // bit 6 links the register to a saved variable, otherwise the value is a constant
       if((mode & 64) != 0) {
         if(write) {
           // Writing copies linked registers back to variables, so they can be saved; reading
           // loads them.
           variables[value] = registers[src];
         } else {
           registers[src] = variables[value];
         }
       } else if(!write) {
         registers[src] = value;
       }
     }

     scanPos = pos;
   }
 }

 public static void setSoftKeys(int left, int right) {
   softKeys[0] = (byte)left;
   softKeys[1] = (byte)right;
 }

 /**
  * Enters screen number screen. It runs hooks for the screen being left, resets selection and
  * scrolling, reads the script header, clears and sets registers, and finally binds script values.
  */
 public static void setScene(int screen) {
   int previousMenu = menuId;
   int previousScreen = screenId;

   switch(previousMenu) {
   case 1:
     // Leaving menu 1 screen 2 applies the chosen language, saves settings and renders the banner
     // again.
     switch(previousScreen) {
     case 2:
       language = variables[0];
       applyFont();

       saveSettings();

       bannerHeight = 0;
       showBanner(0);

       break;
     }

     break;
   case 2:
     switch(previousScreen) {
       case 0:
         language = variables[0];
         applyFont();
     }

     break;
   }

   // On menu 1, screen 0 becomes screen 1 whenever GameCanvas reports more games.
   if (menuId == 1 && screen == 0) {
     if(GameCanvas.hasMoreGames()) screen = 1;
   }

   // Per-screen selection and text state starts empty; hitAddress -1 stops applyInput running
   // commands until a node is drawn.
   scrollMax = 0;
   scrollOffset = 0;
   scrollStep = 0;
   currentHit = 0;
   highlighted = false;
   hitAddress = -1;
   lastScriptKey = -1;

   screenId = screen;
   redrawCount = 1;

   // Header offsets are read again on every scene change.
   subMenuTable = data[4] & 255 | (data[5] & 255) << 8;
   layoutStart = data[6] & 255 | (data[7] & 255) << 8;
   spriteTableOffset = data[8] & 255 | (data[9] & 255) << 8;

   scanPos = data[2] & 255 | (data[3] & 255) << 8;

   if (screenId < (data[scanPos] & 255)) {
     int address;

     // The screen count byte sits at the table start; two-byte little-endian script addresses
     // follow it, so screen 2 reads the pair at table + 1 + 4. Screens at or past the count leave
     // scriptOffset at -1, which disables touch, drawing and variable binding.
     address = data[++scanPos + (screenId << 1)] & 255 |
         (data[scanPos + (screenId << 1) + 1] & 255) << 8;
     scriptOffset = address;
     scanPos = address;

     // Skips bytes 0-7, which include the big-endian soft-key ids read below.
     scanPos += 8;

     int count;
     scrollMode = readByte();

     // Skips the binding block and the two bytes after it.
     count = readByte(); scanPos += count + 2;

     setSoftKeys(data[scriptOffset + 3] & 255 |
         (data[scriptOffset + 2] & 255) << 8,
         data[scriptOffset + 5] & 255 |
         (data[scriptOffset + 4] & 255) << 8);

     // Two counter entries follow, each with a length byte. A nonzero length means a maximum byte,
     // a short and a table of two-byte offsets, whose address is kept in the fifth slot. The
     // table's bytes are skipped.
     for(int i = 0, j = 0; i < 2; i++, j += 5) {
       menuSlots[j] = 0;
       menuSlots[j + 1] = 0;
       // A maximum of -1 turns the counter off in updateCounter. For group 1, menuSlots[7] below 0
       // also enables text scrolling in applyInput.
       menuSlots[j + 2] = -1;

       int menuItem;
       if((menuItem = readByte()) > 0) {
         menuSlots[j + 2] = readByte();
         menuSlots[j + 3] = readShort();
         menuSlots[j + 4] = scanPos;
         scanPos += menuItem - 3;
       }
     }
   } else {
     scriptOffset = -1;
   }

   // Registers and flag bytes are cleared before the per-screen setup and before
   // readVariables(false) binds values, so nothing from the previous screen survives.
   for(int i = 0; i < 256; i++) {
     registers[i] = 0;
     flagBytes[i] = 0;
   }

   switch(menuId) {
   case 1:
     switch(screenId) {
     case 2:
       variables[1] = (soundOn ? 0 : 1);
       break;
     case 3:
       // registers were just cleared: the level is the one variable 10 keeps
       int character = Menu.menuLevel = variables[10];

       // Registers 99 to 102 become character * 4 plus a level from Menu.menuTable. For character
       // 1 with a table value of 200 at index 7, the value is above 192, so the level is 3 and
       // registers[102] is 7.
       registers[99] = (character << 2) + 2;
       int statLevel2 = Menu.menuTable[(character << 2) + 2] / 3;
       registers[101] = (character << 2) + statLevel2;
       int statLevel3 = Menu.menuTable[(character << 2) + 3] / 96;
       if(Menu.menuTable[(character << 2) + 3] > 192) statLevel3 = 3;
       registers[102] = (character << 2) + statLevel3;
       int statLevel0 = Menu.menuTable[(character << 2)] / 32;
       registers[100] = (character << 2) + statLevel0;
       break;
     case 8:
       selectedSlot = -1;
       break;
     case 10:
       // variables[3] picks one of four register presets; other values leave the registers
       // cleared.
       switch(variables[3]) {
       case 0:
         registers[0] = 78;
         registers[1] = 0;
         registers[2] = 81;
         registers[3] = 0;
         break;
       case 1:
         registers[0] = 79;
         registers[1] = 0;
         registers[2] = 88;
         registers[3] = 0;
         break;
       case 2:
         registers[0] = 80;
         registers[1] = 0;
         registers[2] = 100;
         registers[3] = 0;
         break;
       case 3:
         registers[0] = 71;
         registers[1] = 0;
         registers[2] = 101;
         registers[3] = 0;
         break;
       }
       break;
     case 15:
         registers[121] = 0;
         // 128000 is the start value of the spring in updateFrame. If no score slot was selected,
         // this screen is left at once for screen 13 through a recursive setScene.
         positions[0] = 128000;
         velocities[0] = 0;
         if(selectedSlot == -1) {
           setScene(13);
         } else {
           targets[0] = 0;
         }
       break;
     }

     break;
   case 3:
     // On menu 3 every screen refreshes the sound flag, 0 meaning on.
     variables[1] = soundOn ? 0 : 1;
     switch(screenId) {
     case 5:
       registers[15] = Menu.menuScore;
       break;
     case 8:
     case 9:
       registers[19] = Menu.menuItem;
       break;
     case 10:
       registers[0] = variables[10];
       break;
     case 13:
       registers[121] = 0;
       positions[0] = 128000;
       velocities[0] = 0;
       // With no score row, the spring is held at 128000 by making it its own target, the soft
       // keys change, and the screen is left for screen 12.
       if(selectedSlot == -1) {
         targets[0] = positions[0];
         setSoftKeys(43, 27);
         setScene(12);
       } else {
         targets[0] = 0;
       }

       break;
     }

     break;
   }
   // Runs after the per-screen setup, so a register bound in the script overrides any value set
   // above.
   readVariables(false);
 }

 /**
  * Runs the hit entry at hitAddress for the bits in key. Handled direction bits are cleared
  * from key before it drives scrolling and counters. Returns the remaining bits; a scene change
  * returns 0.
  */
 private static int applyInput(int key) {
   updateHints();

   // On GameCanvas screen 12, both 32 and 64 return to GameCanvas screen 6; 64 also calls
   // Menu.back first.
   if(GameCanvas.getScreen() == 12) {
     if(key == 32) {
       GameCanvas.setScreen(6);
     } else if(key == 64) {
       Menu.back();
       GameCanvas.setScreen(6);
     }
   }

   if(hitAddress > 0) {
     scanPos = hitAddress;
     int actionId = 0;
     int runAction = 0;
     int nextScreen = -1;
     int handled = 0;
     // The top byte of the header selects the per-menu special handling, and 255 means none. The
     // lower 24 bits are four signed 6-bit selection deltas.
     int moves = readInt();
     int handlerId = moves >>> 24;

     // Each entry takes two bytes at least; a conditional entry and commands 7-9 use extra bytes
     // and subtract them from the count.
     for(int count = readByte(); count > 0; count -= 2) {
       // The op byte holds the command in its low four bits, the key bit index in bits 4-6, and a
       // conditional flag in bit 7. For example, op 0x61 is command 1 on key 64.
       int op = readByte();
       int arg = readByte();
       int extra = 0;
       // conditional entry: the alternative value applies while the register is zero
       if((op & 0x80) != 0) {
         int var = readByte();
         extra = readByte();
         count -= 2;
         if(registers[var] == 0) {
           arg = extra;
         }
       }

       int command = (op & 0xF);
       int keyBit = (op >> 4) & 0x7;
       // Commands 7 to 9 carry a variable index, read after any conditional bytes; it replaces
       // extra.
       if(command == 7 || command == 9 || command == 8) {
         extra = readByte();
         count--;
       }

       // Only entries whose key bit is pressed run. Commands 0 and 2 fall through to 1 and 3 after
       // saving bound values.
       if((key & (1 << keyBit)) != 0) {
         switch(command) {
         case 0:
           readVariables(true);
         case 1:
           returnScreen = screenId;
           nextScreen = arg;
           break;

         case 2:
           readVariables(true);
         case 3:
           nextScreen = returnScreen;
           break;

         case 4:
           switch(arg) {
           case 121:
             // Changing register 121 or 122 also rewrites key, to 2 or 8, which the name-entry
             // handlers test.
             key = 2;
             break;
           case 122:
             key = 8;
             break;
           }
           registers[arg]++;
           // With limit 4 and value 3, incrementing gives 4, which clamps back to 3 or, with flag
           // bit 7, wraps to 0.
           if(registers[arg] >= (flagBytes[arg] & 63)) {
             if((flagBytes[arg] & 128) == 0) {
               registers[arg] = (flagBytes[arg] & 63) - 1;
             } else {
               registers[arg] -= (flagBytes[arg] & 63);
             }
           }

           break;

         case 5:
           switch(arg) {
           case 121:
             key = 1;
             break;

           case 122:
             key = 4;
             break;
           }
           registers[arg]--;
           if(registers[arg] < 0) {
             // Below 0, the value clamps to 0 or, with bit 7, wraps to limit - 1.
             if((flagBytes[arg] & 128) == 0) {
               registers[arg] = 0;
             } else {
               registers[arg] = (flagBytes[arg] & 63) - 1;
             }
           }
           break;

         case 6:
           runAction = 1;
           actionId = arg;
           readVariables(true);
           break;

         case 7:
         case 8:
         case 9:
           variables[extra] = arg;
           break;
         }

         handled |= (1 << keyBit);
       }
     }

     if(handlerId != 255) {
       switch(menuId) {
       case 1:
         switch(handlerId) {
         case 0:
           // The chosen character is copied to variables[10], and its stat registers are computed
           // as in setScene screen 3.
           Menu.menuLevel = registers[106];
           variables[10] = Menu.menuLevel;
           registers[99] = (Menu.menuLevel << 2) + 2;
           int statLevel2 = Menu.menuTable[(Menu.menuLevel << 2) + 2] / 3;
           registers[101] = (Menu.menuLevel << 2) + statLevel2;
           int statLevel3 = Menu.menuTable[(Menu.menuLevel << 2) + 3] / 96;
           if(Menu.menuTable[(Menu.menuLevel << 2) + 3] > 192) statLevel3 = 3;
           registers[102] = (Menu.menuLevel << 2) + statLevel3;
           int statLevel0 = Menu.menuTable[(Menu.menuLevel << 2)] / 32;
           registers[100] = (Menu.menuLevel << 2) + statLevel0;
           break;

         case 1:
           if((key & 0x20) != 0) {
             // Soft key 32 leaves for screen 9, or screen 0 when variables[3] is 3.
             switch(variables[3]) {
             case 0: case 1: case 2:
               setScene(9);
               break;

             case 3:
               setScene(0);
               break;
             }
           }

           if((key & 3) != 0 || key == 64) {
             switch(variables[3]) {
             case 0:
               scrollOffset = 0;

               if((key & 3) != 0 || key == 64) {
                 if((key & 1) != 0) {
                   registers[3]--;
                 }
                 if((key & 2) != 0) {
                   registers[3]++;
                 }
                 if(key == 64) {
                   registers[3]++;
                 }
                 // registers[3] wraps between 0 and 1 here and between 0 and 3 in the next case.
                 if(registers[3] < 0) registers[3] = 1;
                 if(registers[3] > 1) registers[3] = 0;
               }

               break;

             case 1:
               scrollOffset = 0;
               if((key & 3) != 0 || key == 64) {
                 if((key & 1) != 0) {
                   if((key & 8) != 0) {
                     key &= ~8;
                   }
                   registers[3]--;
                 }
                 if((key & 2) != 0) {
                   if((key & 8) != 0) {
                     key &= ~8;
                   }
                   registers[3]++;
                 }
                 if(key == 64) {
                   registers[3]++;
                 }
                 if(registers[3] < 0) registers[3] = 3;
                 if(registers[3] > 3) registers[3] = 0;
               }

               break;
             }
           }

           break;
         case 2:
           if(variables[62] > 0) {
             registers[120] = 1;
           } else {
             registers[120] = 0;
           }
           break;
         case 3:
           // resetState(true) runs on every call of this handler, even with key 0.
           resetState(true);

           if((key & 0x50) != 0 || key == 64) {
             if(registers[124] == 3) {
               setScene(16);
             } else {
               // The old image is released and collected before the next story page loads, so both
               // are never held at once.
               sprites[10] = null;
               System.gc();
               sprites[10] = Renderer.load("/story" +
                   registers[124] + ".png");

               menuSlots[5] = 0;
               menuSlots[6] = 0;
               scrollOffset = 0;
             }
           }

           if((key & 0x20) != 0) {
             registers[124] = 0;
             sprites[10] = null;
             System.gc();
             sprites[10] = Renderer.load("/story" +
                   registers[124] + ".png");
           }

           break;
         case 18:
           if((key & 0x40) != 0) {
             setScene(8);
           }

           break;
         case 40:
           // Name entry for table A. While the spring is away from 0, select goes to screen 8 and
           // 0x80 sends the spring back.
           if(targets[0] != 0) {
             if((key & 0x40) != 0) {
               setScene(8);
             } else if((key & 0x80) != 0) {
               targets[0] = 0;
             }
           } else {
             if((key & 0xC) != 0) {
               // Left and right write letter registers[122] at position registers[121], 26 or more
               // writing a space; up and down read the current letter back. For example,
               // registers[122] 2 writes 'C'.
               char c = ' ';
               if(registers[122] < 26) {
                 c = (char)('A' + registers[122]);
               }

               nameSlotsA[selectedSlot].setChar(registers[121], c);
             } else if((key & 3) != 0) {
               char who = nameSlotsA[selectedSlot].charAt(registers[121]);
               int letter = 26;
               if(who != ' ') {
                 letter = who - 'A';
               }

               registers[122] = letter;
             } else if((key & 0x40) != 0) {
               targets[0] = 128000;
               setSoftKeys(43, 27);
               saveSettings();
               setScene(13);
             } else if((key & 0x100) != 0) {
               nameSlotsA[selectedSlot].setChar(registers[121], ' ');
               registers[122] = 26;
             }
           }

           break;

         case 53: case 54: case 55:
         case 56:
           // Handlers 53 to 56 select character 0 to 3 and store it in variables[10].
           registers[123] = handlerId - 53;
           variables[10] = registers[123];

           if((key & 0x20) != 0) {
             registers[124] = 0;
             sprites[10] = null;
             System.gc();
             sprites[10] = Renderer.load("/story" +
                   registers[124] + ".png");
           }

           break;

         case 57:
           resetState(false);

           if((key & 0x50) != 0 || key == 64) {
             if(registers[125] == 3) {
               setScene(0);
             } else {
               sprites[11] = null;
               System.gc();
               // Pages 0, 1 and 2 load story images 3, 4 and 0; page 3 returns to screen 0
               // instead.
               sprites[11] = Renderer.load("/story"
                 + ((registers[125] + 3) % 5) + ".png");

               menuSlots[5] = 0;
               menuSlots[6] = 0;
               scrollOffset = 0;
             }
           }

           break;

         case 58:
           if((key & 3) != 0 || key == 64) {
             // Register 0 holds 0 for sound on; register 1 does the same for vibration in the next
             // case.
             soundOn = (registers[0] == 0);
             Input.setSound(soundOn);
             if(soundOn) {
               Input.playTrack(3,1);
             } else {
               Input.stopTrack();
             }
           }

           break;

         case 59:
           if((key & 3) != 0 || key == 64) {
             vibrationOn = (registers[1] == 0);
             Input.setVibration(vibrationOn);
             if(vibrationOn) Input.vibrate(200);
           }

           break;

         case 126:
           if((key & 3) != 0 || key == 64) {
             if(registers[3] > 3) registers[3] = 0;
             else if(registers[3] < 0) registers[3] = 3;
           }

           break;
         }

         break;

       case 2:
         switch(handlerId) {
         case 0:
           if((key & 0x40) != 0) {
             // handlerId is 0 in this case, so language entry 0 is stored and loaded, and the
             // banner is cleared so it renders again.
             variables[0] = handlerId;
             loadHeader(handlerId);
             bannerHeight = 0;
             applyFont();
           }

           break;
         }

         break;

       case 3:
         switch(handlerId) {
         case 40:
           // Same name entry as menu 1, but for table B, confirming to screen 12.
           if(targets[0] != 0) {
             if((key & 0x40) != 0) {
               // A negative Menu.menuFlags[17] stays in this menu at screen 3; otherwise
               // GameCanvas moves to its screen 3 with item 7 selected.
               if(Menu.menuFlags[17] < 0) {
                 setScene(3);
               } else {
                 GameCanvas.setScreen(3);
                 GameCanvas.selected = 7;
               }
             } else if((key & 0x80) != 0) {
               targets[0] = 0;
             }
           } else {
             if((key & 0xC) != 0) {
               char c = ' ';
               if(registers[122] < 26) {
                 c = (char)('A' + registers[122]);
               }

               nameSlotsB[selectedSlot].setChar(registers[121], c);
             } else if((key & 3) != 0) {
               char who = nameSlotsB[selectedSlot].charAt(registers[121]);
               int letter = 26;
               if(who != ' ') {
                 letter = who - 'A';
               }

               registers[122] = letter;
             } else if((key & 0x40) != 0) {
               targets[0] = 128000;
               setSoftKeys(43, 27);
               saveSettings();
               setScene(12);
             } else if((key & 0x100) != 0) {
               nameSlotsB[selectedSlot].setChar(registers[121], ' ');
               registers[122] = 26;
             }
           }

           break;

         case 55:
           if((key & 3) != 0 || key == 64) {
             soundOn = (registers[0] == 0);
             Input.setSound(soundOn);
             if(soundOn) {
               Input.playTrack(3,1);
             } else {
               Input.stopTrack();
             }

             if(soundOn) {
             }
           }

           break;

         case 56:
           if((key & 3) != 0 || key == 64) {
             vibrationOn = (registers[1] == 0);
             Input.setVibration(vibrationOn);
             if(vibrationOn) Input.vibrate(200);
           }

           break;

         case 57:
           if((key & 0x40) != 0) {
             if(Menu.menuFlags[17] < 0) {
               setScene(3);
             } else {
               GameCanvas.setScreen(3);
               GameCanvas.selected = 7;
             }
           }

           break;

         case 70:
           if((key & 0x40) != 0 || key == 64) {
             if(Menu.menuFlags[17] < 0) {
               setScene(3);
             } else {
               GameCanvas.setScreen(3);
               GameCanvas.selected = 7;
             }
           }

           break;
         }

         break;
       }
     }

     // Bits used by the commands are cleared; what remains drives scrolling and the counters.
     key &= ~handled;

     // A scene change consumes the key.
     if(nextScreen >= 0) {
       setScene(nextScreen);
       key = 0;
     }

     // Actions return at once, skipping selection moves, scrolling and counters.
     if(runAction != 0) {
       switch(menuId) {
       case 1:
         switch(actionId) {
         case 0:
           // variables[4] sets the three Menu flags: 3 sets A and C, 0 sets only B, other values
           // clear A and B. GameCanvas then moves to screen 5.
           if(variables[4] == 3) {
             Menu.menuFlagA = true;
             Menu.menuFlagB = false;
             Menu.menuFlagC = true;
           } else {
             if(variables[4] == 0) {
               Menu.menuFlagA = false;
               Menu.menuFlagB = true;
             } else {
               Menu.menuFlagB = Menu.menuFlagA = false;
             }
           }
           GameCanvas.setScreen(5);
           Input.stopTrack();
           break;

         case 1:
           saveSettings();
           GameCanvas.setState(4);
           break;
         case 2:
           GameCanvas.setScreen(8);
           break;
         case 3:
           if(variables[62] > 0) {
             registers[120] = 1;
           } else {
             registers[120] = 0;
           }

           Menu.menuSaveSlot = 0;
           resetState(true);
           saveSettings();

           setScene(6);
           break;
         }
         break;
       case 2:
         switch(actionId) {
         case 0:
           soundOn = (variables[1] == 0);
           if(soundOn) {
             Input.setSound(true);
             Input.playTrack(3,1);
           }
           saveSettings();
           GameCanvas.setScreen(2);
           break;
         }
         break;
       case 3:
         switch(actionId) {
         case 0:
          GameCanvas.setScreen(6);
          if(Menu.menuReady && Menu.menuMode == 7) {
            setScene(14);
            registers[19] = Menu.menuLevel;
          }
          break;
         case 1:
           if(Menu.menuFlagB) {
             if(screenId == 15) {
               GameCanvas.setScreen(3);
             } else {
               GameCanvas.setScreen(11);
             }
           } else {
             Menu.menuDirty = false;
             GameCanvas.setScreen(3);
           }
           break;
         case 2:
           GameCanvas.setScreen(6);
           if(!Menu.menuFlagB) {
             Menu.menuFlags[17] = 6;
             Menu.menuCursor = 0;
           }
           Menu.menuStarted = false;
           Menu.setLevel(Menu.menuPage);
           Menu.refresh(true);
           break;
         case 3:
           GameCanvas.setScreen(6);

           Menu.menuTarget = -1;
           // Picks a random seed and item, then sets up and refreshes the menu with them.
           Menu.menuSeed = FixedMath.range(0, 1);
           Menu.selectItem((Menu.menuItem = FixedMath.range(7, 10)));
           Menu.setLevel(Menu.menuSeed);
           Menu.menuCursor = Menu.menuFlags[14];
           Menu.refresh(true);
           break;
         case 4:
           GameCanvas.setScreen(6);
           if(Menu.menuMode == 0 || Menu.menuMode == 5) {
             Menu.playMenu(47, 120);
           }
           Menu.reset();

           Menu.menuVisible = false;
           break;
         }
         break;
       }
       return key;
     }

     if(scrollMode != 0) {
       // the four 6-bit fields of the entry's header move the selection
       if((key & 1) != 0) {
         // Each shift pair sign-extends one 6-bit field. (moves << 26) >> 26 takes bits 0-5, so a
         // field of 0x3F moves the selection by -1.
         currentHit += (moves << 14) >> 26;
       }

       // (moves << 8) >> 26 takes bits 18-23 for key 2; key 1 uses bits 12-17 and key 8 bits 6-11.
       if((key & 2) != 0) {
         currentHit += (moves << 8) >> 26;
       }

       if((key & 4) != 0) {
         currentHit += (moves << 26) >> 26;
       }

       if((key & 8) != 0) {
         currentHit += (moves << 20) >> 26;
       }

       // After a move in a paged container, the selection's offset comes from the table at
       // menuSlots[9]. Pages step back while it is above the page top and forward while it is past
       // top plus visible height: with page offsets 0 and 100, height 80 and offset 120, page 1 is
       // chosen.
       if(menuSlots[7] > 0) {
         int off = data[menuSlots[9] + (currentHit << 1)] & 255 |
             (data[menuSlots[9] + (currentHit << 1) + 1] & 255) << 8;
         while(off < menuSlots[6] && menuSlots[5] > 0) {
           menuSlots[5]--;
           menuSlots[6] = data[menuSlots[9] + (menuSlots[5] << 1)] & 255 |
               (data[menuSlots[9] + (menuSlots[5] << 1) + 1] & 255) << 8;
         }

         while(off > menuSlots[6] + menuSlots[8] && menuSlots[5] < menuSlots[7]) {
           menuSlots[5]++;
           menuSlots[6] = data[menuSlots[9] + (menuSlots[5] << 1)] & 255 |
               (data[menuSlots[9] + (menuSlots[5] << 1) + 1] & 255) << 8;
         }
       }
     }
   }

   // Without paging, keys 4 and 8 scroll the text a page; scrolling down stops once the next page
   // would start past the last line.
   if(menuSlots[7] < 0) {
     if((key & 4) != 0) {
       if((scrollOffset -= scrollStep) < 0) {
         scrollOffset = 0;
       }
     }

     if((key & 8) != 0) {
       if(scrollOffset + scrollStep < scrollMax) {
         scrollOffset += scrollStep;
       }
     }
   }

   // Counter group 0 follows keys 1 and 2, and group 1 follows 4 and 8 in scrollMode 0.
   updateCounter(key, 1, 0);

   if(scrollMode == 0) updateCounter(key, 4, 5);

   updateHints();
   return key;
 }

 /**
  * direction is the decrement bit, twice it the increment bit. The index is clamped to 0 through
  * the maximum, and its offset is reread from the table. For group 1, key 8 raises menuSlots[5] to
  * at most menuSlots[7].
  */
 private static void updateCounter(int id, int direction, int slot) {
   if(menuSlots[slot + 2] > 0) {

     if((id & direction) != 0) {
       menuSlots[slot]--;
       if(menuSlots[slot] < 0) {
         menuSlots[slot] = 0;
       }
     }

     if((id & (direction + direction)) != 0) {
       menuSlots[slot]++;
       if(menuSlots[slot] > menuSlots[slot + 2]) {
         menuSlots[slot] = menuSlots[slot + 2];
       }
     }

     menuSlots[slot + 1] = data[menuSlots[slot + 4] +
         (menuSlots[slot] << 1)] & 255 |
         (data[menuSlots[slot + 4] + (menuSlots[slot] << 1) + 1] & 255) << 8;
   }
 }

 /**
  * Reads the "BBF" record: language, sound and vibration bytes, 256 big-endian variables, five
  * names and scores per table, the save slot, and the four flag ints. Returns true when there is
  * no record or reading fails; with no record, defaults are set with sound and vibration on and
  * scores from 600 down to 200.
  */
 private static boolean loadSettings() {
   boolean failed = false;
   try {
     byte[] data;
     if((data = Resources.readRecord("BBF")) != null) {
       language = data[0];
       soundOn = ((data[1] & 1) != 0);
       vibrationOn = ((data[2] & 1) != 0);
       Input.setVibration(vibrationOn);
       int i = 3;

       for(int j = 0; j < 256; j++, i += 4) {
        variables[j] = ((data[i] & 0xff) << 24 |
           (data[i + 1] & 0xff) << 16 |
           (data[i + 2] & 0xff) << 8 |
           (data[i + 3] & 0xff));
       }

       for(int j = 0; j < 5; j++) {
         nameSlotsA[j].reset(0);
         for(int pos = 0; pos < 3; pos++) {
           nameSlotsA[j].setText("" + (char)Resources.readShort(data, i, false));
           i += 2;
         }

         variables[70 + j] = Resources.readInt(data, i); i += 4;
       }

       for(int j = 0; j < 5; j++) {
         nameSlotsB[j].reset(0);
         for(int pos = 0; pos < 3; pos++) {
           nameSlotsB[j].setText("" + (char)Resources.readShort(data, i, false));
           i += 2;
         }

         variables[75 + j] = Resources.readInt(data, i); i += 4;
       }

       Menu.menuSaveSlot = data[i++];

       for(int j = 0; j < 4; j++) {
        variables[53 + j] = (Resources.readInt(data, i)); i += 4;
       }
     } else {
       variables[1] = ((soundOn = true) ? 0 : 1);
       variables[2] = ((vibrationOn = true) ? 0 : 1);

       Input.setVibration(true);
       for(int i = 0; i < 4; i++) {
        variables[58 + i] = 0;
       }

       resetState(true);

       for(int i = 0; i < 5; i++) {
         nameSlotsA[i].reset(0);
         for(int j = 0; j < 3; j++) {
           nameSlotsA[i].setText("" + (char)('a' + i));
         }

         variables[70 + i] = 100 + ((5 - i) * 100);
       }

       for(int i = 0; i < 5; i++) {
         nameSlotsB[i].reset(0);
         for(int j = 0; j < 3; j++) {
           nameSlotsB[i].setText("" + (char)('a' + i));
         }

         variables[75 + i] = 100 + ((5 - i) * 100);
       }

       Menu.menuSaveSlot = 0;

       for(int i = 0; i < 4; i++) {
        variables[53 + i] = 0;
       }

       failed = true;
     }

   } catch (Exception ex) {
     failed = true;
   }

   return failed;
 }

 /**
  * Writes the same layout loadSettings reads: 3 + 1024 + 50 + 50 + 1 + 16 = 1144 bytes. Returns
  * true only when writeRecord fails.
  */
 public static boolean saveSettings() {
   boolean failed = false;
   int pos = 0;

   byte[] bs;

   bs = new byte[1144];

   bs[pos++] = (byte)language;
   bs[pos++] = (byte)(soundOn ? 1 : 0);
   bs[pos++] = (byte)(vibrationOn ? 1 : 0);
   for(int i = 0; i < 256; i++, pos += 4) {
     int value;
     bs[pos] = (byte)((value = variables[i]) >> 24);
     bs[pos + 1] = (byte)(value >> 16);
     bs[pos + 2] = (byte)(value >> 8);
     bs[pos + 3] = (byte)value;
   }

   for(int i = 0; i < 5; i++) {
     for(int j = 0; j < 3; j++, pos += 2) {
       Resources.writeShort(bs, pos, (short)nameSlotsA[i].charAt(j));
     }

     Resources.writeInt(bs, pos, variables[70 + i]); pos += 4;
   }

   for(int i = 0; i < 5; i++) {
     for(int j = 0; j < 3; j++, pos += 2) {
       Resources.writeShort(bs, pos, (short)nameSlotsB[i].charAt(j));
     }

     Resources.writeInt(bs, pos, variables[75 + i]); pos += 4;
   }

   bs[pos++] = (byte)Menu.menuSaveSlot;

   for(int i = 0; i < 4; i++) {
     Resources.writeInt(bs, pos, variables[53 + i]); pos += 4;
   }

   // GameCanvas.settingsSaved is set before the write, whether or not it succeeds.
   GameCanvas.settingsSaved = true;

   if(!Resources.writeRecord("BBF", bs, bs.length)) {
    failed = true;
   }

   return failed;
 }

 private static void showBanner(int index) {
   // Renders once until bannerHeight is reset to 0. It draws text 5 of the current language
   // centred at the top, using the given style.
   if(bannerHeight == 0) {
     graphics = bannerGraphics;
     graphics.setClip(0,0,400,40);
     graphics.setColor(0);
     graphics.fillRect(0,0,400,40);

     SoundPlayer.loadText(variables[0],5,textRow);

     // Height is byte 1 plus the signed byte 4 of the style's 6-byte record.
     bannerHeight = (data[spriteTableOffset + index * 6 + 1] & 255) + data[spriteTableOffset + index * 6 + 4];
     drawLabel(200, 0, index, textRow, textRow.length(), 0, 17);
   }
 }

 public static void drawBanner(Graphics g, int step, int steps) {
   // Centres the banner and the progress bar, 8 pixels more, vertically: height 24 puts the top at
   // 104.
   int top = (240 - (bannerHeight + 8)) / 2;
   g.setClip(0,0,400,240);
   g.setColor(0);
   g.fillRect(0,0,400,240);
   g.setGrayScale(255);

   if(bannerHeight > 0) {
     g.drawImage(bannerImage,0,top, Graphics.TOP | Graphics.LEFT);
   }

   g.drawRect(98, top + 2 + bannerHeight, 200 + 3, 5);

   if(step > 0) {
     if(step > steps) {
       step = steps;
     }
     // The bar is 200 pixels at full progress, so step 50 of 100 fills 100 pixels; step is clamped
     // to steps.
     int w = step * 200 / steps;
     g.fillRect(100, top + 4 + bannerHeight, w, 2);
   }
 }

 /**
  * Kind 1 applies the sound setting and kind 2 returns 0 on a first run, 1 otherwise. Other kinds
  * return defaultVal, and failures set GameCanvas.busy.
  */
 private static int applyOption(int kind, int defaultVal) {
   try {
     switch(kind) {
       case 1:
         Input.setSound(soundOn);
         break;

       case 2:
         defaultVal = (firstRun ? 0 : 1);
         break;
     }
   } catch (Exception ex) {
     GameCanvas.busy = 1;
   } catch (OutOfMemoryError ex) {
     GameCanvas.busy = 1;
   } catch (Error ex) {
     GameCanvas.busy = 1;
   }

   return defaultVal;
 }

 /**
  * Loads "/hdr" into SoundPlayer and selects the entry for id, then stores the chosen index as the
  * language. Returns true when id was not found; any exception is swallowed and returns false.
  */
 private static boolean loadHeader(int id) {
   boolean failed = false;
   try {
    SoundPlayer.init(GameCanvas.midlet);

    SoundPlayer.load(Resources.readFile("/hdr"));

    int index;
    // a negative index encodes the fallback entry
    if((index = SoundPlayer.indexOf(id)) < 0) {
      // A negative result -1 - n gives entry n, so -1 selects 0 and -3 selects 2.
      language = index = (-1 - index);
      failed = true;
    }

    SoundPlayer.selectSound(index);

    SoundPlayer.playSound(2);

    variables[0] = (language = index);
   } catch (Exception ex) {}

   return failed;
 }

 /**
  * Changes the palette only when the pair differs, to avoid repeated work.
  */
 private static void selectSprite(int style, int palette) {
   if(style != lastStyle || palette != lastPalette) {
     // Style records are 6 bytes, so style 2 reads its sprite index at spriteTableOffset + 12.
     sprites[data[spriteTableOffset + (style * 6)] & 255].frame(palette);
     lastStyle = style;
     lastPalette = palette;
   }
 }

 /**
  * Returns frame 0 objects of the sprites named by style records 1 and 0. Slots 0 to 3 use style
  * 1, and slots 1 and 2 share one object.
  */
 public static Object[] getSpriteFrames() {
   spriteTableOffset = data[8] & 255 | (data[9] & 255) << 8;
   Object[] arr = new Object[5];

   Object frames = sprites[data[spriteTableOffset + 6] & 255].frame(0);

   arr[0] = sprites[data[spriteTableOffset + 6] & 255].frame(0);
   arr[1] = frames;
   arr[2] = frames;
   arr[3] = sprites[data[spriteTableOffset + 6] & 255].frame(0);
   arr[4] = sprites[data[spriteTableOffset] & 255].frame(0);

   return arr;
 }

 /**
  * Finds the first row with a lower score, shifts the rows below down and drops the last. The new
  * row gets the score and an "AAA" name. Inserting 450 into 600, 500, 400, 300, 200 takes row 2.
  * record selects table B.
  */
 public static void insertScore(int score, boolean record) {
   selectedSlot = -1;
   int p = 70;
   TextLine[] lines = nameSlotsA;

   if(record) {
     lines = nameSlotsB;
     p = 75;
   }

   for(int i = 0; i < 5; i++) {
     if(variables[p + i] < score) {
       selectedSlot = i;
       break;
     }
   }

   if(selectedSlot != -1) {
     for(int i = 4; i > selectedSlot; i--) {
       variables[p + i] = variables[p + i - 1];
       lines[i].reset(0);
       lines[i].copyFrom(lines[i - 1]);
     }

     for(int i = 0; i < 3; i++) {
       lines[selectedSlot].setChar(i, 'A');
     }

     variables[p + selectedSlot] = score;
   }
 }

 public static boolean hasFlag(int page, int slot) {
   // Tests bit slot of the flag page stored in variables[53 + page].
   return ((variables[page + 53] & (1 << slot)) == 0) ? false : true;
 }

 public static void setFlag(int page, int slot) {
   variables[page + 53] |= (1 << slot);
   // Every flag change is saved at once.
   saveSettings();
 }

 private static int countFlags(int page) {
   int count = 0;
   for(int i = 0; i < 10; i++) {
     if(hasFlag(page, i)) {
       count++;
     }
   }

   return count;
 }

 /**
  * Clears variables 58 to 61. A global reset also clears 50, 52 and 62 and the four flag pages.
  */
 private static void resetState(boolean global) {
   for(int i = 0; i < 4; i++) {
     variables[58 + i] = 0;
   }

   if(global) {
     variables[50] = -1;
     variables[52] = 0;
     variables[62] = 0;
     for(int i = 0; i < 4; i++) {
       variables[53 + i] = 0;
     }
   }
 }
}
