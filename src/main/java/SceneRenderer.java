/*
 * Draws one 480x320 frame of gameplay onto an LCDUI Graphics. The camera eases toward a followed
 * point, and the scroll is clamped or centred against the map. Then the layers are painted back to
 * front: tiled background, map objects, items, turrets, enemies, shots, player, boss parts, chase
 * edge and HUD. All state is static. loadSection, loadTileset and loadModeSprites fill the sprite
 * fields, and unloadSprites empties them. render reads entities from EnemyManager's flat int
 * arrays at fixed strides. The background keeps 12-int records in bgInfo and an optional
 * off-screen ring buffer, so only tile columns or rows newly scrolled into view are redrawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Renderização do cenário, do fundo em blocos e do HUD.
class SceneRenderer {

    /**
     * When true, render and its helpers draw hit-box outlines over each entity. Green marks boxes,
     * red marks enemies, boss and attack areas, and blue marks shots.
     */
    private static boolean mostrarColisao = false;
    /**
     * The overlay map's height and width are copied in createTiledBackground and masked to 0..255.
     * The width is the row stride for indexing EnemyManager.overlayMaps[0]; it is shared by all
     * layers.
     */
    private static int overlayMapHeight;
    private static int overlayMapWidth;
    private static GameCanvas host;
    public static SpriteAnimation playerSprite;
    public static SpriteAnimation companionSprite;
    public static SpriteAnimation[] enemySprites;
    public static SpriteAnimation itemSprites;
    public static SpriteAnimation pickupSprites;
    public static SpriteAnimation[] doorSprites;
    public static SpriteAnimation headSprite;
    public static SpriteAnimation headEffectSprite;
    public static SpriteAnimation cgSprite;
    public static SpriteAnimation[] rsSprites;
    public static Sprite[] stripImages;
    public static SpriteAnimation rsoSprite;
    public static Sprite hudStrip;
    public static SpriteAnimation bswSprite;
    public static SpriteAnimation hudSprite;
    public static SpriteAnimation mapSprite;
    public static SpriteAnimation chaseSprite;
    /**
     * Advanced once per renderChase call; the edge tiles add their own stagger to this value to
     * pick their frame.
     */
    public static int chaseFrame;
    /**
     * Advanced once per renderHud call and used as the animation frame of the right-hand status
     * icons.
     */
    private static int hudFrame;
    /**
     * render reads the camera's follow point from this array, with x at followIndex and y at
     * followIndex + 1.
     */
    public static int[] followData;
    public static int followIndex;
    /**
     * When true, the next render jumps camX/camY straight to the target and clears the flag. While
     * currentMessage is 47, 48 or 28, it instead eases by 1/32 per frame and stays set.
     */
    public static boolean cameraSnap = true;
    /**
     * camX/camY hold the eased camera and are never clamped, so easing continues from the true
     * value. scrollX/scrollY are the clamped copies that every draw call subtracts.
     */
    private static int camX;
    private static int camY;
    private static int scrollX;
    private static int scrollY;
    private static SpriteAnimation spareSprite;
    /**
     * Fixed-length HUD text buffers built in initSection(1). Digits are written into them right to
     * left each frame, so they must exist before renderHud runs.
     */
    private static PackedString scoreLabel;
    private static PackedString livesLabel;
    private static PackedString shotsLabel;
    private static PackedString popupLabel;
    private static final int[] tileIndexTable = {0, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 10, 12, 11, 12, 13, 14, 15, 16,
            17, 14, 17, 16, 18, 18, 18, 18, 18, 19, 20, 20, 20, 21, 19, 20, 20, 20, 21, 19, 20, 20, 20, 21, 22, 23, 23,
            23, 24, 25, 26, 25, 25, 25, 25, 1, 18, 27, 28, 28, 28, 29, 23, 30, 18, 31, 0, 0, 1, 28, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] orderTable2 = {0, 1, 2, 5, 6, 3, 4, 7, 8};
    public static boolean redrawAll = false;
    public static int bgScale = 1;
    /**
     * The map size is rounded with alignTo16. The draw sizes below add one more 16-pixel tile on
     * each axis and are the dimensions of the off-screen background ring buffer.
     */
    private static final int BG_MAP_WIDTH = EnemyManager.alignTo16(495);
    private static final int BG_MAP_HEIGHT = EnemyManager.alignTo16(335);
    private static final int BG_DRAW_WIDTH = BG_MAP_WIDTH + 16;
    private static final int BG_DRAW_HEIGHT = BG_MAP_HEIGHT + 16;
    /**
     * Holds four 12-int layer records. Offset +0 is the levelMaps index (-1 when unset). +1 holds
     * surface bits: the low 6 bits are the image index and 0x80 marks transparency. +2/+3 are the
     * map size in tiles, +4/+5 the scroll drawn last frame, +6/+7 the view origin, +8/+9 the view
     * size, and +10/+11 the ring size.
     */
    private static int[] bgInfo = null;
    /**
     * Indexed per layer, but createTiledBackgroundBuffer only creates slot 0, and
     * drawTiledBackground only reads slot 0. A null slot 0 means tiles go straight to the screen.
     */
    private static Image[] bgBuffers;
    private static Graphics[] bgGraphics;
    private static int tileImageCount;
    /**
     * Slot 0 holds the tileset strip loaded by loadTileset, and the last slot holds the debug
     * atlas. Tiles are 16x16 cells stacked vertically and picked by a y offset under a 16x16 clip.
     */
    private static Image[] tileImages;
    /**
     * -1 means nothing is loaded. loadTileset reloads the tileset image and map sprite only when
     * the requested number differs.
     */
    private static int loadedTileset = -1;

    public static void setHost(GameCanvas canvas) {
        host = canvas;
    }

    /**
     * Only section 0 loads resources here, and it must run before render, since render
     * dereferences these fields without null checks. Every section then goes through initSection.
     * Any failure only sets GameCanvas.transitionLock to 1, so callers must check that flag rather
     * than expect an exception.
     */
    public static void loadSection(int section) {

        // The OutOfMemoryError catch must stay before the Error catch, its superclass, or the code
        // does not compile. Any failure sets GameCanvas.transitionLock instead of propagating.
        try {

            switch (section) {
                case 0:
                    hudSprite = SpriteAnimation.load("/hud");
                    hudStrip = Sprite.loadPalettedSprite("/strip.png", new boolean[]{true, true, true, true});

                    itemSprites = SpriteAnimation.load("/items");
                    pickupSprites = SpriteAnimation.load("/pck");

                    // Only slots 0 and 5 are filled. render draws every door-type object from one
                    // of these two.
                    doorSprites = new SpriteAnimation[6];
                    doorSprites[0] = SpriteAnimation.loadCount("/door", 5);
                    doorSprites[5] = SpriteAnimation.load("/de");

                    // The player and companion sheets are chosen by worldIndex.
                    // reloadPlayerSprites repeats these two loads when only the world changes.
                    playerSprite = SpriteAnimation.load("/char" + EnemyManager.worldIndex);
                    companionSprite = SpriteAnimation.load("/bb" + EnemyManager.worldIndex);

                    enemySprites = new SpriteAnimation[9];
                    // Loads nine sets, "/en00" to "/en08". render indexes them by enemy field +14,
                    // plus one in state 20, so that sum has to stay within 0..8.
                    for (int i = 0; i < 9; i++) {
                        enemySprites[i] = SpriteAnimation.load("/en0" + i);
                    }

                    headSprite = SpriteAnimation.load("/hd");
                    headEffectSprite = SpriteAnimation.load("/hde");

                    bswSprite = SpriteAnimation.load("/b_sw");

                    cgSprite = SpriteAnimation.load("/cg");
                    break;
                default:
                    break;
            }

            // Runs for every section number, including ones that load nothing above, so section 1
            // gets its labels built here.
            initSection(section);

        } catch (Exception e) {

            GameCanvas.transitionLock = 1;

        } catch (OutOfMemoryError e) {

            GameCanvas.transitionLock = 1;

        } catch (Error e) {

            GameCanvas.transitionLock = 1;
        }
    }

    /**
     * Section 0 needs loadTileset to run first, because it writes the debug atlas into the last
     * slot of tileImages; a null array ends here with transitionLock set. Section 1 builds the HUD
     * labels.
     */
    private static void initSection(int section) {

        try {

            switch (section) {

                case 0:

                    // Collects garbage before the debug atlas is built, since that creates a
                    // 16x4096 image.
                    System.gc();

                    if (Debug.tileDebug) {
                        // tileImageCount is set to 2 by loadTileset, so the atlas goes into slot
                        // 1. The tileset stays in slot 0.
                        tileImages[tileImageCount - 1] = buildDigitAtlas();
                    }
                    break;

                case 1:

                    // Length is set to capacity, so every position exists before renderHud writes
                    // digits by index from the end.
                    scoreLabel = new PackedString(8, 8);
                    scoreLabel.setLength(8);

                    livesLabel = new PackedString(4, 4);
                    livesLabel.setLength(4);
                    // Positions 0 and 1 keep the fixed "x " prefix. renderHud only overwrites the
                    // last two positions with digits.
                    livesLabel.setChar(0, 'x');
                    livesLabel.setChar(1, ' ');

                    shotsLabel = new PackedString(4, 4);
                    shotsLabel.setLength(4);
                    shotsLabel.setChar(0, 'x');
                    shotsLabel.setChar(1, ' ');

                    // Six characters for floating score popups over items in state 3.
                    popupLabel = new PackedString(6, 6);
                    popupLabel.setLength(6);
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            GameCanvas.transitionLock = 1;

            if (Debug.enabled) {
                Debug.log("Exception at section " + section + ": " + e);
            }

        } catch (OutOfMemoryError e) {

            GameCanvas.transitionLock = 1;

        } catch (Error e) {

            GameCanvas.transitionLock = 1;
        }
    }

    /**
     * Drops all section-0 sprites. releaseAll then frees the tileset, labels, background buffers
     * and mode sprites. loadSection(0), loadSection(1) and loadTileset must run again before the
     * next render.
     */
    public static void unloadSprites() {

        hudSprite = null;
        hudStrip = null;
        itemSprites = null;
        pickupSprites = null;
        doorSprites = null;
        playerSprite = null;
        companionSprite = null;

        // The check is needed because this can run before any section has loaded the array.
        if (enemySprites != null) {
            for (int i = 0; i < 9; i++) {
                enemySprites[i] = null;
            }
        }
        enemySprites = null;
        headSprite = null;
        headEffectSprite = null;
        bswSprite = null;
        cgSprite = null;

        spareSprite = null;

        releaseAll();

        System.gc();
    }

    /**
     * Paints the frame back to front, so later groups overlap earlier ones. Drawing the sprite
     * animation also advances several frame counters stored in EnemyManager arrays, so this must
     * run once per game frame.
     */
    public static void render(Graphics g) {

        // The follow point is converted with toGridCoord into the same units as the 480x320 view.
        int playerX = EnemyManager.toGridCoord(followData[followIndex + 0]);
        int playerY = EnemyManager.toGridCoord(followData[followIndex + 1]);

        // The target puts the follow point at the screen centre. For example, a player at (600,
        // 400) gives a target of (360, 240).
        int targetX = playerX - (480 >> 1);
        int targetY = playerY - (320 >> 1);

        // Each bound applies only when it is non-negative and a window placed at it still fits
        // inside the map. For example, with boundLeft at 100, a target of 40 and a 1000-pixel map,
        // 100 + 480 = 580 < 1000, so targetX becomes 100.
        if (EnemyManager.boundLeft >= 0
                && targetX < EnemyManager.toGridCoord(EnemyManager.boundLeft)
                && EnemyManager.toGridCoord(EnemyManager.boundLeft) + 480 < EnemyManager.times16(EnemyManager.mapWidth2)) {
            targetX = EnemyManager.toGridCoord(EnemyManager.boundLeft);
        }

        if (EnemyManager.boundTop >= 0
                && targetY < EnemyManager.toGridCoord(EnemyManager.boundTop)
                && EnemyManager.toGridCoord(EnemyManager.boundTop) + 320 < EnemyManager.times16(EnemyManager.mapHeight2)) {
            targetY = EnemyManager.toGridCoord(EnemyManager.boundTop);
        }

        // If the window's right edge passes boundRight, it is pulled back to end there. This is
        // skipped when the bound is closer than 480 to the map origin, because the window would
        // start at negative x.
        if (EnemyManager.boundRight >= 0
                && targetX + 480 > EnemyManager.toGridCoord(EnemyManager.boundRight)
                && EnemyManager.toGridCoord(EnemyManager.boundRight) - 480 >= 0) {
            targetX = EnemyManager.toGridCoord(EnemyManager.boundRight) - 480;
        }

        if (EnemyManager.boundBottom >= 0
                && targetY + 320 > EnemyManager.toGridCoord(EnemyManager.boundBottom)
                && EnemyManager.toGridCoord(EnemyManager.boundBottom) - 320 >= 0) {
            targetY = EnemyManager.toGridCoord(EnemyManager.boundBottom) - 320;
        }

        if (cameraSnap) {

            if (EnemyManager.currentMessage == 47 || EnemyManager.currentMessage == 48 || EnemyManager.currentMessage == 28) {

                int slowEaseShift = 5;

                if (camX != targetX) {
                    // This step is 1/32 of the gap; for example, a gap of 320 moves 10. Afterwards
                    // targetX is set to camX.
                    camX += (targetX - camX) >> slowEaseShift;
                    // Setting targetX to camX turns the quarter step below into a no-op this frame.
                    targetX = camX;
                }

                if (camY != targetY) {
                    camY += (targetY - camY) >> slowEaseShift;
                    targetY = camY;
                }

            } else {
                camX = targetX;
                camY = targetY;
                cameraSnap = false;
            }
        }

        int easeShift = 2;

        // This step is a quarter of the gap; for example, a gap of 100 moves 25, then 18, then 14.
        // A positive gap under 4 gives a step of 0. A negative gap always moves at least 1,
        // because >> rounds toward minus infinity.
        if (camX != targetX) {
            camX += (targetX - camX) >> easeShift;
        }

        if (camY != targetY) {
            camY += (targetY - camY) >> easeShift;
        }

        // From here on only the scroll copies are clamped; camX/camY keep the unclamped value.
        scrollX = camX;
        scrollY = camY;

        if (scrollX < 0) {
            scrollX = 0;
        }

        if (scrollY < 0) {
            scrollY = 0;
        }

        // Mapa menor que a tela fica centralizado
        if (EnemyManager.times16(EnemyManager.mapWidth2) < 480) {
            // For a map 320 wide, (320 - 480) >> 1 = -80. The negative scroll shifts every draw 80
            // pixels right.
            scrollX = EnemyManager.times16(EnemyManager.mapWidth2) - 480;
            scrollX >>= 1;

        } else if ((scrollX + 480) > EnemyManager.times16(EnemyManager.mapWidth2)) {
            // This clamps to the right edge. For example, an 800-wide map with scrollX 400 is
            // pulled back to 320.
            scrollX = EnemyManager.times16(EnemyManager.mapWidth2) - 480;
        }

        if (EnemyManager.times16(EnemyManager.mapHeight2) < 320) {
            scrollY = EnemyManager.times16(EnemyManager.mapHeight2) - 320;
            scrollY >>= 1;

        } else if ((scrollY + 320) > EnemyManager.times16(EnemyManager.mapHeight2)) {
            scrollY = EnemyManager.times16(EnemyManager.mapHeight2) - 320;
        }

        // Clears the whole view to black, so uncovered areas and centred small maps show black
        // borders.
        g.setColor(0);
        g.setClip(0, 0, 480, 320);
        g.fillRect(0, 0, 480, 320);

        // Exceptions in the background pass are swallowed, for example a null bgInfo before
        // createTiledBackground has run, so sprites still draw.
        try {
            g.setClip(0, 0, 480, 320);
            drawTiledBackground(g, scrollX, scrollY, 0);
        } catch (Exception exc) {
        }

        g.setClip(0, 0, 480, 320);

        // Mode 1 hides everything left of the on-screen chase edge. Mode 2 keeps only what lies
        // above it. The clip lasts until renderHud or renderChase sets a new one.
        if (EnemyManager.gameMode == 1) {
            g.setClip(EnemyManager.toGridCoord(EnemyManager.chaseEdge) - scrollX, 0, 480 - (EnemyManager.toGridCoord(EnemyManager.chaseEdge) - scrollX), 320);
        }

        if (EnemyManager.gameMode == 2) {
            g.setClip(0, 0, 480, EnemyManager.toGridCoord(EnemyManager.chaseEdge) - scrollY);
        }

        // Map objects are records of 22 ints. +0/+1 are the position, +4 the frame, +6 the
        // sequence, +13 a pickup flag, +15 an upper-part sequence, +16 the type, +17 palette plus
        // one, and +21 a repeat count.
        for (int slot = 0; slot < EnemyManager.objectCount; slot++) {

            int idx = slot * 22;

            int screenX = EnemyManager.toGridCoord(EnemyManager.mapObjects[idx + 0]);
            int screenY = EnemyManager.toGridCoord(EnemyManager.mapObjects[idx + 1]);

            int frame = EnemyManager.mapObjects[idx + 4];
            int sequence = EnemyManager.mapObjects[idx + 6];
            int playerExtra = EnemyManager.playerData[18];

            // Types 9 and up are strips drawn with mapSprite. Types 5 to 8 are pickups, drawn only
            // while +13 is 0. Type 14 and types below 5 fall through to the door branches.
            if (EnemyManager.mapObjects[idx + 16] >= 5
                    && EnemyManager.mapObjects[idx + 16] != 14) {

                if (EnemyManager.mapObjects[idx + 16] >= 9) {

                    if (EnemyManager.mapObjects[idx + 16] == 9
                            || EnemyManager.mapObjects[idx + 16] == 12) {
                        // Types 9 and 12 shift 8 pixels right. Type 11 shifts 16 left and 8 down.
                        screenX += 8;
                    }

                    if (EnemyManager.mapObjects[idx + 16] == 11) {
                        screenX -= 16;
                        screenY += 8;
                    }

                    // Sequence 0 skips the first segment, but the repeats below are still drawn.
                    if (sequence != 0) {
                        mapSprite.drawWithOptions(g, screenX - scrollX + 32 - 8, screenY - scrollY + 32, sequence, frame, 6, 0, 0, 0);
                    }

                    if (EnemyManager.mapObjects[idx + 21] > 0) {

                        // A count of n draws n - 1 extra copies, each 16 pixels further right. For
                        // example, a count of 4 adds copies at +16, +32 and +48.
                        for (int i = 0; i < EnemyManager.mapObjects[idx + 21] - 1; i++) {

                            screenX += 16;

                            mapSprite.drawWithOptions(g, screenX - scrollX + 32 - 8, screenY - scrollY + 32, sequence, frame, 6, 0, Graphics.TOP | Graphics.LEFT, 0);
                        }
                    }

                } else {

                    if (EnemyManager.mapObjects[idx + 13] == 0) {
                        pickupSprites.draw(g, screenX - scrollX - 12, screenY - scrollY - 24, frame, 0);
                    }
                }

            } else if (EnemyManager.mapObjects[idx + 17] != 0) {

                // +17 stores palette + 1, and the value 5 (palette 4) is folded to 0. The object's
                // palette is used only in gameMode 7; otherwise palette 4 is used.
                int objectPalette = EnemyManager.mapObjects[idx + 17] - 1;

                if (objectPalette == 4) {
                    objectPalette = 0;
                }

                int palette = 4;

                if (EnemyManager.gameMode == 7) {
                    palette = objectPalette;
                }

                // The door base is drawn 42 pixels above the position, centred 4 pixels right. A
                // non-zero +15 stacks a second part 48 pixels higher, and sequence 12 is drawn as
                // 7.
                doorSprites[0].drawWithOptions(g, screenX - scrollX + 4, screenY - scrollY + 6 - 48, sequence, frame, 6, palette, Graphics.TOP | Graphics.HCENTER, 0);

                int topSequence = EnemyManager.mapObjects[idx + 15];

                if (topSequence > 0) {

                    if (topSequence == 12) {
                        topSequence = 7;
                    }

                    doorSprites[0].drawWithOptions(g, screenX - scrollX, screenY - scrollY + 6 - 48 - 48, topSequence, frame, 6, palette, Graphics.TOP | Graphics.HCENTER, 0);
                }

            } else if (EnemyManager.mapObjects[idx + 16] == 14) {

                int palette = 4;
                // Type 14 uses the same door sprite, always with palette 4, but anchored top-left
                // 24 pixels to the left of the centred doors.
                doorSprites[0].drawWithOptions(g, screenX - scrollX + 4 - 24, screenY - scrollY + 6 - 48, sequence, frame, 6, palette, Graphics.TOP | Graphics.LEFT, 0);

                int topSequence = EnemyManager.mapObjects[idx + 15];

                if (topSequence > 0) {

                    if (topSequence == 12) {
                        topSequence = 7;
                    }

                    doorSprites[0].drawWithOptions(g, screenX - scrollX, screenY - scrollY + 6 - 48 - 48, topSequence, frame, 6, palette, Graphics.TOP | Graphics.HCENTER, 0);
                }

            } else {

                // Objects below type 5 with +17 equal to 0 use the "/de" sprite.
                doorSprites[5].drawWithOptions(g, screenX - scrollX + 4, screenY - scrollY + 6 - 48, sequence, frame, 6, 0, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }

        if (EnemyManager.gameMode == 3) {

            // Mode 3 reads two records at fixed mapObjects offsets, 678/679 for the cg sprite and
            // 660 onward for the rs sprite, independent of objectCount. The cg base is drawn 32
            // pixels above the record's position.
            int ox = EnemyManager.toGridCoord(EnemyManager.mapObjects[678]) - scrollX;
            int oy = EnemyManager.toGridCoord(EnemyManager.mapObjects[679]) - EnemyManager.times16(2) - scrollY;

            cgSprite.draw(g, ox, oy, 0, 0);

            ox = EnemyManager.toGridCoord(EnemyManager.mapObjects[660]) - scrollX;
            oy = EnemyManager.toGridCoord(EnemyManager.mapObjects[661]) - scrollY - 5;

            int sequence = EnemyManager.mapObjects[666];

            // The post-increment advances the stored frame on every render, so the animation speed
            // follows the frame rate.
            int frm = EnemyManager.mapObjects[664]++;

            if (sequence != 0) {
                oy -= 9;
            }

            rsSprites[0].draw(g, ox, oy, sequence, frm);

            if (mostrarColisao) {

                g.setColor(65280);

                int idx = 660;

                // This hit-box formula recurs throughout: x is moved right by width/16, and the
                // size is trimmed by an eighth. For example, a width of 160 gives +10 on x and 140
                // wide, before toGridCoord.
                int dx2 = EnemyManager.toGridCoord(EnemyManager.mapObjects[idx + 0] + (EnemyManager.mapObjects[idx + 2] >> 4));
                int dy2 = EnemyManager.toGridCoord(EnemyManager.mapObjects[idx + 1]);
                int w = EnemyManager.toGridCoord(EnemyManager.mapObjects[idx + 2] - (EnemyManager.mapObjects[idx + 2] >> 3));
                int h = EnemyManager.toGridCoord(EnemyManager.mapObjects[idx + 3] - (EnemyManager.mapObjects[idx + 3] >> 3));

                g.drawRect(dx2 - scrollX, dy2 - scrollY, w, h);
            }

            ox = EnemyManager.toGridCoord(EnemyManager.mapObjects[678]) - scrollX;
            oy = EnemyManager.toGridCoord(EnemyManager.mapObjects[679]) - EnemyManager.times16(2) - scrollY;

            // boss[16] steps the sequence. State 0 draws sequences 1 and 3, state 1 draws 1
            // and 4, and state 2 draws only 2.
            if (EnemyManager.boss[16] < 2) {
                sequence = 1;

            } else if (EnemyManager.boss[16] == 2) {
                sequence = 2;
            }

            cgSprite.draw(g, ox, oy, sequence, EnemyManager.boss[17]++);

            if (EnemyManager.boss[16] < 1) {
                sequence = 3;

            } else if (EnemyManager.boss[16] == 1) {

                sequence = 4;

                // boss[18] counts the frames that sequence 4 has been shown. Once it reaches that
                // sequence's duration, the state moves to 2 and both frame counters restart at 0.
                if (EnemyManager.boss[18] >= cgSprite.getSequenceDuration(4)) {

                    EnemyManager.boss[16] = 2;
                    EnemyManager.boss[18] = 0;
                    EnemyManager.boss[17] = 0;
                }
            }

            if (EnemyManager.boss[16] < 2) {
                cgSprite.draw(g, ox, oy, sequence, EnemyManager.boss[18]++);
            }
        }

        // Items are 20 records of 17 ints. +13 is the state (0 means empty, 3 means score popup),
        // +14 the image, and +16 the score shown by a popup.
        for (int idx = 0; idx < 20; idx++) {

            int base = idx * 17;

            if (EnemyManager.items[base + 13] != 0) {

                int screenX = EnemyManager.toGridCoord(EnemyManager.items[base + 0]);
                int screenY = EnemyManager.toGridCoord(EnemyManager.items[base + 1]);

                int screenImg = EnemyManager.items[base + 14];

                if (EnemyManager.items[base + 13] != 3) {

                    // Images 50 to 99 come from pickupSprites through the mapping below, each with
                    // its own vertical lift. Images 100 and up are not drawn at all, and images
                    // below 50 are itemSprites frames.
                    if (screenImg >= 50) {

                        if (screenImg < 100) {

                            int imgid;
                            int lift;

                            if (screenImg == 51) {
                                imgid = 4;
                                lift = 14;

                            } else if (screenImg == 52) {
                                imgid = 6;
                                lift = 16;

                            } else if (screenImg == 50) {
                                imgid = 5;
                                lift = 16;

                            } else if (screenImg == 53) {
                                imgid = 8;
                                lift = 13;

                            } else {
                                imgid = 7;
                                lift = 24;
                            }

                            pickupSprites.draw(g, screenX - scrollX - 6, screenY - scrollY - lift, imgid, 0);
                        }

                    } else {

                        itemSprites.draw(g, screenX - scrollX - 12, screenY - scrollY - 24, screenImg, 0);
                    }

                    if (mostrarColisao) {

                        g.setColor(65280);

                        int bx = EnemyManager.toGridCoord(EnemyManager.items[base + 0] + (EnemyManager.items[base + 2] >> 4));
                        int by = EnemyManager.toGridCoord(EnemyManager.items[base + 1]);
                        int w = EnemyManager.toGridCoord(EnemyManager.items[base + 2] - (EnemyManager.items[base + 2] >> 3));
                        int h = EnemyManager.toGridCoord(EnemyManager.items[base + 3] - (EnemyManager.items[base + 3] >> 3));

                        g.drawRect(bx - scrollX, by - scrollY, w, h);
                    }

                } else {

                    int score = EnemyManager.items[base + 16];

                    // Fills the 6 positions right to left, blanking leading zeros but always
                    // keeping the last digit. For example, 250 becomes "   250" and 0 becomes "
                    // 0". Only the low 6 digits show.
                    for (int i = 0; i < 6; i++) {
                        char v = (score > 0 || i == 0)
                                ? (char) ('0' + score % 10)
                                : ' ';
                        popupLabel.setChar(popupLabel.getLength() - i - 1, v);
                        score /= 10;
                    }

                    MenuScreen.drawTextOn(g, screenX - scrollX - 16, screenY - scrollY - 28, 0, popupLabel, 0, 6, 0, 0, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        // Mode 6 draws four turrets of 12 ints each. A turret whose +8 equals 2 is skipped, along
        // with its outline.
        if (EnemyManager.gameMode == 6) {

            for (int i = 0; i < 4; i++) {

                int bossOff = i * 12;
                int bossX = EnemyManager.toGridCoord(EnemyManager.turrets[bossOff + 0]);
                int bossY = EnemyManager.toGridCoord(EnemyManager.turrets[bossOff + 1]);
                int bossFrame = EnemyManager.turrets[bossOff + 4];

                if (EnemyManager.turrets[bossOff + 8] != 2) {

                    bswSprite.draw(g, bossX - scrollX, bossY - scrollY,
                            EnemyManager.turrets[bossOff + 6], bossFrame);

                    if (mostrarColisao) {

                        g.setColor(65280);

                        int bdx2 = EnemyManager.toGridCoord(EnemyManager.turrets[bossOff + 0]
                                + (EnemyManager.turrets[bossOff + 2] >> 4));
                        int bdy = EnemyManager.toGridCoord(EnemyManager.turrets[bossOff + 1]);
                        int bw = EnemyManager.toGridCoord(EnemyManager.turrets[bossOff + 2]
                                - (EnemyManager.turrets[bossOff + 2] >> 3));
                        int bh = EnemyManager.toGridCoord(EnemyManager.turrets[bossOff + 3]
                                - (EnemyManager.turrets[bossOff + 3] >> 3));

                        g.drawRect(bdx2 - scrollX, bdy - scrollY, bw, bh);
                    }
                }
            }
        }

        // Enemies are records of 21 ints. State +13 of 3 hides an enemy, and state 20 draws it
        // with the next sprite set.
        for (int idx = 0; idx < EnemyManager.enemyCount; idx++) {

            int base = idx * 21;

            if (EnemyManager.enemies[base + 13] != 3) {

                int screenX = EnemyManager.toGridCoord(EnemyManager.enemies[base + 0]);
                int screenY = EnemyManager.toGridCoord(EnemyManager.enemies[base + 1]);

                int frame = EnemyManager.enemies[base + 4];

                int direction = 0;
                int spriteSet = EnemyManager.enemies[base + 14];

                // Facing -1 passes 4 as the direction argument.
                if (EnemyManager.enemies[base + 12] == -1) {
                    direction = 4;
                }

                // For example, sprite set 2 in state 20 draws with enemySprites[3].
                if (EnemyManager.enemies[base + 13] == 20) {
                    spriteSet++;
                }

                int mode = EnemyManager.enemies[base + 13];

                // In states 2 and 5, the sprite is lowered by part of a frame dimension, chosen by
                // type +14. Type 1 drops a third of sequence 4's frame width, types 2 to 4 half of
                // it, and types 6 and 7 half of sequence 5's frame width.
                if (mode == 2 || mode == 5) {

                    if (EnemyManager.enemies[base + 14] == 1) {
                        screenY += enemySprites[spriteSet].getFrameWidth(4, 0, 6) / 3;
                        screenY += 0;
                        screenX += 0;

                    } else if (EnemyManager.enemies[base + 14] == 0) {
                        screenY += 0;
                        screenX += 0;

                    }

                    mode = EnemyManager.enemies[base + 14];

                    if (mode == 4 || mode == 2 || mode == 3) {
                        screenY += enemySprites[spriteSet].getFrameWidth(4, 0, 6) / 2;
                        screenY += 0;
                        screenX += 0;

                    }

                    mode = EnemyManager.enemies[base + 14];

                    if (mode == 6 || mode == 7) {
                        screenY += enemySprites[spriteSet].getFrameWidth(5, 0, 6) / 2;
                        screenY += 0;
                        screenX += 0;

                    }

                    if (EnemyManager.enemies[base + 14] == 5) {

                        screenY += 0;
                        screenX += 0;
                    }
                }

                // Enemies, the player and shots all subtract (16, 27) from their position, so they
                // share the same anchor point on the sheet.
                enemySprites[spriteSet].drawAt(g, screenX - scrollX - 16, screenY - scrollY - 27, EnemyManager.enemies[base + 6], frame, direction, 0);

                if (mostrarColisao) {

                    g.setColor(16711680);

                    int bdx2 = EnemyManager.toGridCoord(EnemyManager.enemies[base + 0] + (EnemyManager.enemies[base + 2] >> 4));
                    int bdy = EnemyManager.toGridCoord(EnemyManager.enemies[base + 1]);

                    // Enemy boxes are trimmed by a further third before conversion. For example, a
                    // width of 96 becomes 84 after the eighth is removed, then 56.
                    int w = EnemyManager.enemies[base + 2] - (EnemyManager.enemies[base + 2] >> 3);
                    int h = EnemyManager.enemies[base + 3] - (EnemyManager.enemies[base + 3] >> 3);

                    g.drawRect(bdx2 - scrollX, bdy - scrollY, EnemyManager.toGridCoord(w - (w / 3)), EnemyManager.toGridCoord(h - (h / 3)));
                }
            }
        }

        // Shots are 10 records of 18 ints. Bit 0 of +13 marks a live shot, which is drawn with the
        // companion sprite.
        for (int idx = 0; idx < 10; idx++) {

            int base = idx * 18;

            if ((EnemyManager.shots[base + 13] & 1) != 0) {

                int frame = EnemyManager.shots[base + 4];
                int screenX = EnemyManager.toGridCoord(EnemyManager.shots[base + 0]);
                int screenY = EnemyManager.toGridCoord(EnemyManager.shots[base + 1]);

                companionSprite.draw(g, screenX - scrollX - 16, screenY - scrollY - 27 - 0,
                        EnemyManager.shots[base + 6], frame);

                if (mostrarColisao) {

                    g.setColor(255);

                    EnemyManager.toGridCoord(EnemyManager.shots[base + 0]
                            + (EnemyManager.shots[base + 2] >> 4));
                    EnemyManager.toGridCoord(EnemyManager.shots[base + 1]);
                    int aw = EnemyManager.toGridCoord(EnemyManager.shots[base + 2]
                            - (EnemyManager.shots[base + 2] >> 3));
                    int ah = EnemyManager.toGridCoord(EnemyManager.shots[base + 3]
                            - (EnemyManager.shots[base + 3] >> 3));

                    g.drawRect(screenX - scrollX, screenY - scrollY, aw, ah);
                }
            }
        }

        int screenX = EnemyManager.toGridCoord(EnemyManager.playerData[0]);
        int screenY = EnemyManager.toGridCoord(EnemyManager.playerData[1]);

        int frame = EnemyManager.playerData[4];

        int direction = 0;

        if (EnemyManager.playerData[12] == -1) {
            direction = 4;
        }

        // The player is hidden while bit 2 of the timer is set, so it blinks in 4-frame halves.
        // For example, values 4 to 7 hide it and 0 to 3 show it; at 0 it is always shown.
        int invulnerableTimer = EnemyManager.playerData[22];

        // Pisca enquanto o contador estiver ativo
        if (!(invulnerableTimer > 0
                && (invulnerableTimer >> 2 & 1) != 0)) {

            playerSprite.drawAt(g, screenX - scrollX - 16, screenY - scrollY - 27, EnemyManager.playerData[6], frame, direction, 0);
        }

        // Two outlines are drawn here: the green box trimmed by an eighth, and inside it the red
        // area trimmed by a further third.
        if (mostrarColisao) {

            g.setColor(65280);

            int bdx2 = EnemyManager.toGridCoord(EnemyManager.playerData[0]
                    + (EnemyManager.playerData[2] >> 4));
            int bdy = EnemyManager.toGridCoord(EnemyManager.playerData[1]);
            int bw = EnemyManager.playerData[2]
                    - (EnemyManager.playerData[2] >> 3);
            int bh = EnemyManager.playerData[3]
                    - (EnemyManager.playerData[3] >> 3);

            g.drawRect(bdx2 - scrollX, bdy - scrollY, EnemyManager.toGridCoord(bw), EnemyManager.toGridCoord(bh));

            g.setColor(16711680);

            int aw = bw
                    - (bw / 3);
            int ah = bh
                    - (bh / 3);
            g.drawRect(bdx2 - scrollX, bdy - scrollY, EnemyManager.toGridCoord(aw), EnemyManager.toGridCoord(ah));
        }

        // The head and the boss shots from renderMarkers appear only in playState 2 or in modes 3
        // and 6.
        if (EnemyManager.playState == 2 || EnemyManager.gameMode == 3 || EnemyManager.gameMode == 6) {

            int objId;

            // playState 2 centres the head on screen with sequence 1. Otherwise it follows
            // boss, and a negative sequence hides it.
            if (EnemyManager.playState == 2) {

                screenX = 480 >> 1;
                screenY = 320 >> 1;

                objId = 1;

            } else {
                screenX = EnemyManager.toGridCoord(EnemyManager.boss[0]) - scrollX;
                screenY = EnemyManager.toGridCoord(EnemyManager.boss[1]) - scrollY;
                objId = EnemyManager.boss[6];
            }

            if (objId >= 0) {

                // The head's frame counter boss[4] advances even when the head is centred in
                // playState 2.
                headSprite.draw(g, screenX, screenY, objId, EnemyManager.boss[4]++);

                if (mostrarColisao) {

                    g.setColor(16711680);

                    int ax2 = EnemyManager.toGridCoord(EnemyManager.boss[0]
                            + (EnemyManager.boss[2] >> 4));
                    int ay = EnemyManager.toGridCoord(EnemyManager.boss[1]);
                    int aw = EnemyManager.toGridCoord(EnemyManager.boss[2]
                            - (EnemyManager.boss[2] >> 3));
                    int ah = EnemyManager.toGridCoord(EnemyManager.boss[3]
                            - (EnemyManager.boss[3] >> 3));

                    g.drawRect(ax2 - scrollX, ay - scrollY, aw, ah);
                }
            }

            renderMarkers(g);
        }

        // Only mode 6 loads four rs sprites and rsoSprite in loadModeSprites, which renderEffects
        // needs.
        if (EnemyManager.gameMode == 6) {
            renderEffects(g);
        }

        // Called every frame; it returns at once outside modes 1 and 2.
        renderChase(g, scrollX, scrollY);

        // The HUD is left off while MenuScreen shows screens 12 or 13.
        if (MenuScreen.screenId != 12
                && MenuScreen.screenId != 13) {
            renderHud(g);
        }

        // On screen 6, the soft-key overlay is painted last, over the HUD.
        if (GameCanvas.getScreen() == 6) {
            renderOverlay(g);
        }
    }

    /**
     * Draws the mode-6 minion and summons after the head and boss shots, so they sit on top of
     * them.
     */
    private static void renderEffects(Graphics g) {

        int sHalf = 12;
        int cx;
        int cy;

        // minion holds one effect, drawn when +14 is non-zero. +13 picks one of the four rs
        // sprites loaded for mode 6, so it must be 0..3.
        if (EnemyManager.minion[14] != 0) {

            int spriteIndex = EnemyManager.minion[13];

            cx = EnemyManager.toGridCoord(EnemyManager.minion[0]) - scrollX;
            cy = EnemyManager.toGridCoord(EnemyManager.minion[1]) - scrollY;

            int frame = EnemyManager.minion[4];
            int sequence = EnemyManager.minion[6];

            // The minion is lifted by 12 pixels from its position before drawing.
            cy -= sHalf;

            rsSprites[spriteIndex].draw(g, cx, cy, sequence, frame);

            if (mostrarColisao) {

                g.setColor(65280);

                int adx2 = EnemyManager.toGridCoord(EnemyManager.minion[0] + (EnemyManager.minion[2] >> 4));
                int ady = EnemyManager.toGridCoord(EnemyManager.minion[1]);
                int aw = EnemyManager.toGridCoord(EnemyManager.minion[2] - (EnemyManager.minion[2] >> 3));
                int ah = EnemyManager.toGridCoord(EnemyManager.minion[3] - (EnemyManager.minion[3] >> 3));

                g.drawRect(adx2 - scrollX, ady - scrollY, aw, ah);
            }
        }

        // Summons are 15 records of 15 ints; a non-zero +13 marks a live one. They are drawn with
        // rsoSprite, passing 3 where the other drawAt calls pass a direction.
        for (int idx = 0; idx < 15; idx++) {

            int base = idx * 15;

            if (EnemyManager.summons[base + 13] != 0) {

                cx = EnemyManager.toGridCoord(EnemyManager.summons[base + 0]) - scrollX;
                cy = EnemyManager.toGridCoord(EnemyManager.summons[base + 1]) - scrollY;

                int frame = EnemyManager.summons[base + 4];
                int sequence = EnemyManager.summons[base + 6];

                rsoSprite.drawAt(g, cx, cy, sequence, frame, 3, 0);
            }
        }
    }

    /**
     * Delegates to MenuScreen and draws soft keys with all-zero arguments.
     */
    public static void renderOverlay(Graphics g) {
        MenuScreen.drawSoftKeys(g, 0, 0, 0, 0);
    }

    /**
     * Draws up to 30 boss shots of 16 ints each, centred on their position; a non-zero +14 marks a
     * live shot.
     */
    private static void renderMarkers(Graphics g) {

        int idx;
        int snY;
        int snX;

        for (int i = 0; i < 30; i++) {

            idx = i * 16;

            if (EnemyManager.bossShots[idx + 14] != 0) {

                snX = EnemyManager.toGridCoord(EnemyManager.bossShots[idx + 0]);
                snY = EnemyManager.toGridCoord(EnemyManager.bossShots[idx + 1]);

                int sequence = EnemyManager.bossShots[idx + 6];
                int frame = EnemyManager.bossShots[idx + 4];

                int sdx = snX - scrollX;
                int sdy = snY - scrollY;

                headEffectSprite.drawWithOptions(g, sdx, sdy, sequence, frame, 6, 0, Graphics.VCENTER | Graphics.HCENTER, 0);

                if (mostrarColisao) {

                    g.setColor(16711680);

                    int ax2 = EnemyManager.toGridCoord(EnemyManager.bossShots[idx + 0] + (EnemyManager.bossShots[idx + 2] >> 4));
                    int ay = EnemyManager.toGridCoord(EnemyManager.bossShots[idx + 1]);
                    int aw = EnemyManager.toGridCoord(EnemyManager.bossShots[idx + 2] - (EnemyManager.bossShots[idx + 2] >> 3));
                    int ah = EnemyManager.toGridCoord(EnemyManager.bossShots[idx + 3] - (EnemyManager.bossShots[idx + 3] >> 3));

                    g.drawRect(ax2 - scrollX, ay - scrollY, aw, ah);
                }
            }
        }
    }

    /**
     * Draws the world-coloured strip, the score, the lives, a right-hand status icon picked by
     * mode or reward, the mode-6 boss bars and any timed message, in that order.
     */
    private static void renderHud(Graphics g) {

        int offset = 25;
        int offy = 10;

        int offx = 5;

        int statusY = 19;
        int statusRightOffset = 19;

        int scoreX = 25;

        int scoreY = 2;

        int barsTop = 20;
        int barHeight = 10;

        // Integer.parseInt("0") adds 0, so the bars start at y 20.
        int barsYStart = barsTop + Integer.parseInt("0");

        hudFrame++;

        // The tutorial hides the top strip and the score, but the lives and status still draw.
        if (!EnemyManager.tutorialActive) {
            hudStrip.paintFrame(g, 0, 0, 0, EnemyManager.worldIndex, 0, 0);
        }

        int val = EnemyManager.playerData[14];

        // The score is right-aligned in 8 positions with leading blanks. For example, 1234 becomes
        // "    1234"; values above 99999999 show only their low 8 digits.
        for (int i = 0; i < 8; i++) {
            char v = (val > 0 || i == 0)
                    ? (char) ('0' + val % 10)
                    : ' ';
            scoreLabel.setChar(scoreLabel.getLength() - i - 1, v);
            val /= 10;
        }

        if (!EnemyManager.tutorialActive) {

            MenuScreen.drawTextOn(g, scoreX, scoreY, 0, scoreLabel, 0, 8, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        val = EnemyManager.playerData[17];

        // Only the last two positions are written, so the "x " prefix stays. For example, 3 lives
        // show "x  3" and 12 show "x 12".
        for (int i = 0; i < 2; i++) {
            char v = (val > 0 || i == 0)
                    ? (char) ('0' + val % 10)
                    : ' ';
            livesLabel.setChar(livesLabel.getLength() - i - 1, v);
            val /= 10;
        }

        int dx = offset;

        // The lives row sits 5 pixels below the strip's frame height. The icon adds offsets (5,
        // 10), and the label starts 3 pixels left of the icon's frame height past x 25.
        int dy = hudStrip.getFrameHeight(0) + 5;

        if (EnemyManager.gameMode != 8) {

            // The life icon uses sequence 5 + worldIndex, and its frame height also sets the
            // label's x.
            hudSprite.drawWithOptions(g, dx + offx, dy + offy, 5 + EnemyManager.worldIndex, 0, 6, 0, Graphics.TOP | Graphics.LEFT, 0);

            int tick = EnemyManager.flashTimer;

            // The label is hidden while bit 2 of flashTimer is set, the same 4-frame blink used
            // for the player.
            boolean flashing = (tick > 0) && ((tick >> 2 & 1) != 0);

            if (!flashing) {
                MenuScreen.drawTextOn(g, dx - 3
                        + hudSprite.getFrameHeight(5 + EnemyManager.worldIndex, 0, 6),
                        dy, 0, livesLabel, 0, 4, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (EnemyManager.hardMode) {

            int sy = statusY;
            // The status column starts at x 461, 19 from the right edge.
            int sx = 480 - statusRightOffset;

            switch (EnemyManager.mode) {

                case 0:

                    // Mode 0 moves the icon 15 pixels left and prints the two-digit shot count
                    // under it, spaced by the icon's frame width plus 3.
                    sx -= 15;

                    hudSprite.drawWithOptions(g, sx + 10, sy + 5, 3, hudFrame, 6, 0, Graphics.TOP | Graphics.LEFT, 0);

                    val = EnemyManager.shotsLeft;

                    for (int i = 0; i < 2; i++) {

                        char v = (val > 0 || i == 0)
                                ? (char) ('0' + val % 10)
                                : ' ';

                        shotsLabel.setChar(shotsLabel.getLength() - i - 1, v);

                        val /= 10;
                    }

                    MenuScreen.drawTextOn(g, sx, sy + hudSprite.getFrameWidth(3, 0, 6) + 3, 0, shotsLabel, 0, 4, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;

                case 1:

                    hudSprite.drawWithOptions(g, sx, sy + 5, 3, hudFrame, 6, 0, Graphics.TOP | Graphics.LEFT, 0);

                    hudSprite.drawWithOptions(g, sx, sy + 5, 4, hudFrame, 6, 0, Graphics.TOP | Graphics.LEFT, 0);
                    break;

                case 2:

                    hudSprite.drawWithOptions(g, sx, sy + 5, 0, hudFrame, 6, 0, Graphics.TOP | Graphics.LEFT, 0);

                    // The meter maps energy 0..525 to frames 8..0. For example, 525 gives 0, 0
                    // gives 8, and 262 gives 8 - 2096 / 525 = 5.
                    int meterFrame = 8 - ((8 * EnemyManager.energy) / 525);

                    hudSprite.drawWithOptions(g, sx, sy + 5, 1, meterFrame, 6, 0, Graphics.TOP | Graphics.LEFT, 0);
                    break;

                case 3:

                    hudSprite.drawWithOptions(g, sx, sy + 5, 2, hudFrame, 6, 0, Graphics.TOP | Graphics.LEFT, 0);
                    break;

                default:
                    break;
            }

        } else if (EnemyManager.rewardTimer > 0) {

            int sy = statusY;
            int sx = 480 - statusRightOffset;

            hudSprite.drawWithOptions(g, sx, sy + 5, 0, hudFrame, 6, 0, Graphics.TOP | Graphics.LEFT, 0);

            // The same meter is driven by the reward timer over 200. For example, 200 gives frame
            // 0 and 100 gives frame 4.
            int meterFrame = 8 - ((8 * EnemyManager.rewardTimer) / 200);

            hudSprite.drawWithOptions(g, sx, sy + 5, 1, meterFrame, 6, 0, Graphics.TOP | Graphics.LEFT, 0);
        }

        if (EnemyManager.gameMode == 6) {

            int barsXStart = 10;

            // The clip is reset because render may have left a mode clip or a 16x16 tile clip
            // active.
            g.setClip(0, 0, 480, 320);
            g.setColor(16711680);

            // Starting at -1 draws boss[20] + 1 full 80-pixel bars, then one partial bar of
            // 80 * boss[19] / 50. With 1 and 25, full bars land at x 10 and 92 and a
            // 40-pixel bar at 174. The 82-pixel spacing leaves a 2-pixel gap.
            for (int i = -1; i <= EnemyManager.boss[20]; i++) {
                int currentBarWidth;
                if (i < EnemyManager.boss[20]) {
                    currentBarWidth = 80;
                } else {
                    // The last bar scales boss[19] out of 50. For example, 50 draws a full 80 and
                    // 10 draws 16.
                    currentBarWidth = 80 * EnemyManager.boss[19] / 50;
                }

                g.fillRect(barsXStart + (i + 1) * 82, barsYStart, currentBarWidth, barHeight);
            }
        }

        // A message is painted while messageTimer is positive, last, so it covers the HUD.
        if (EnemyManager.messageTimer > 0) {
            MenuScreen.paint(g);
        }
    }

    /**
     * Only modes 1 and 2 draw here. The chase edge at chaseEdge is drawn as a column in mode 1 or a
     * row in mode 2 of repeated frames, followed by up to 30 chase objects of 22 ints each.
     */
    private static void renderChase(Graphics g, int viewX, int viewY) {

        int pos = 0;
        int frameOffset = 0;

        if (EnemyManager.gameMode != 1 && EnemyManager.gameMode != 2) {
            return;
        }

        int clipX = 0;
        int clipY = 0;
        int clipW = 480;
        int clipH = 320;

        // When the map is smaller than the screen, the clip matches render's centring. For
        // example, a map 320 wide gives clipX 80 and clipW 320.
        if (EnemyManager.times16(EnemyManager.mapWidth2) < 480) {
            clipX = (480 - EnemyManager.times16(EnemyManager.mapWidth2)) / 2;
            clipW = EnemyManager.times16(EnemyManager.mapWidth2);
        }

        if (EnemyManager.times16(EnemyManager.mapHeight2) < 320) {
            clipY = (320 - EnemyManager.times16(EnemyManager.mapHeight2)) / 2;
            clipH = EnemyManager.times16(EnemyManager.mapHeight2);
        }

        g.setClip(clipX, clipY, clipW, clipH);

        chaseFrame++;

        if (EnemyManager.gameMode == 1) {

            // The column step is the frame width of sequence 1. Tiles run from y 0 until pos
            // reaches 320 + step, so at least one tile extends past the bottom. Adding 2 per tile
            // staggers their animation.
            int step = chaseSprite.getFrameWidth(1, 0, 6);
            int edgeX = EnemyManager.toGridCoord(EnemyManager.chaseEdge) - viewX;

            do {
                chaseSprite.drawAt(g, edgeX, pos, 1, chaseFrame + frameOffset, 6, EnemyManager.worldIndex);
                pos += step;
                frameOffset += 2;
            } while (pos < 320 + step);

        } else if (EnemyManager.gameMode == 2) {

            int edgeY = EnemyManager.toGridCoord(EnemyManager.chaseEdge) - viewY;
            // Here the step comes from the frame height of sequence 0, and tiles run across until
            // pos passes 480 + step.
            int step = chaseSprite.getFrameHeight(0, 0, 6);

            do {
                chaseSprite.drawAt(g, pos, edgeY, 0, chaseFrame + frameOffset, 6, EnemyManager.worldIndex);
                pos += step;
                frameOffset += 2;
            } while (pos <= 480 + step);
        }

        // Chase objects use the scrollX/scrollY fields; render passes those same values in as
        // viewX/viewY.
        for (int i = 0; i < 30; i++) {

            int idx = i * 22;

            if (EnemyManager.movers[idx + 13] != 0) {

                int x = EnemyManager.toGridCoord(EnemyManager.movers[idx + 0]) - scrollX;
                int y = EnemyManager.toGridCoord(EnemyManager.movers[idx + 1]) - scrollY;

                chaseSprite.drawAt(g, x, y, EnemyManager.movers[idx + 6], EnemyManager.movers[idx + 4], 6, EnemyManager.worldIndex);
            }
        }
    }

    /**
     * Sets up the background layer (0..3) as a 12-int record in bgInfo. The record holds the tile
     * layer, surface bits, map size in tiles, last drawn position, view origin and size, and ring
     * size. With buffered false there is no buffer and the tiles are drawn straight to the screen
     * every frame.
     */
    public static void createTiledBackground(int layer, int surface, int tiles, boolean buffered, boolean transparent) {

        if (Debug.enabled) {
            Debug.log("tiledBackgroundCreate("
                    + layer + "," + surface + "," + tiles + "," + buffered + "," + transparent + ")");
        }

        int idx;
        int i;

        // The first call allocates all four records and marks each +0 as -1 (no tiles yet). Later
        // calls reuse the arrays until releaseTiledBackground.
        if (bgInfo == null) {

            bgInfo = new int[48];

            for (i = 0; i < 48; i += 12) {
                bgInfo[i + 0] = -1;
            }

            bgBuffers = new Image[4];
            bgGraphics = new Graphics[4];
        }

        idx = layer * 12;

        bgInfo[idx + 1] = surface;
        bgInfo[idx + 0] = tiles;
        // The map size tables hold bytes, so masking with 0xff reads them as 0..255 tiles.
        bgInfo[idx + 2] = EnemyManager.bankWidths[tiles] & 0xff;
        bgInfo[idx + 3] = EnemyManager.bankHeights[tiles] & 0xff;
        // Setting last-drawn to MAX_VALUE makes the first drawTiledBackground see a jump of more
        // than 8 tiles and take the full redraw path.
        bgInfo[idx + 4] = Integer.MAX_VALUE;
        bgInfo[idx + 5] = Integer.MAX_VALUE;
        bgInfo[idx + 6] = 0;
        bgInfo[idx + 7] = 0;
        bgInfo[idx + 8] = 480;
        bgInfo[idx + 9] = 320;

        // The overlay size is global, not per layer, so the last layer created sets it for all.
        overlayMapHeight = EnemyManager.overlayHeight & 0xff;
        overlayMapWidth = EnemyManager.overlayWidth & 0xff;

        if (!buffered) {

            if (transparent) {
                // The transparent bit is set only on unbuffered layers. It makes
                // drawTiledBackground skip cells whose tile offset is 0.
                bgInfo[idx + 1] |= 0x80;
            }

            // With no buffer, the "ring" is just the 480x320 view.
            bgInfo[idx + 0xa] = 480;
            bgInfo[idx + 0xb] = 320;

            bgBuffers[layer] = null;
            bgGraphics[layer] = null;
        } else {
            createTiledBackgroundBuffer(layer, BG_DRAW_WIDTH, BG_DRAW_HEIGHT);
        }

        if (Debug.enabled) {
            Debug.log("tiledBackgroundCreate ends");
        }
    }

    /**
     * Creates one black-filled image the first time it is called and stores its size in record 0's
     * +10/+11, whatever layer is passed. Later calls leave the existing buffer untouched.
     */
    private static void createTiledBackgroundBuffer(int layer, int width, int height) {

        if (Debug.enabled) {

            Debug.log("tiledBackgroundCreateBuffer(" + layer + "," + width + "," + height + ")");
        }

        int graph = layer * 12;

        if (bgBuffers[0] == null) {

            bgInfo[0xa] = width;
            bgInfo[0xb] = height;

            bgBuffers[0] = Image.createImage(width, height);
            bgGraphics[0] = bgBuffers[0].getGraphics();

            bgGraphics[0].setClip(0, 0, width, height);
            bgGraphics[0].setColor(0);
            bgGraphics[0].fillRect(0, 0, width, height);
        }

        if (Debug.enabled) {
            Debug.log("tiledBackgroundCreateBuffer ends");
        }
    }

    /**
     * After this, createTiledBackground must run again, since drawTiledBackground reads bgInfo
     * without a null check.
     */
    public static void releaseTiledBackground() {

        if (bgInfo != null) {

            for (int i = 0; i < 4; i++) {
                bgGraphics[i] = null;
                bgBuffers[i] = null;
            }

            bgInfo = null;
        }
    }

    // Redesenha só as colunas e linhas novas no buffer circular e depois copia o buffer para a tela;
    // sem buffer, desenha os blocos direto na tela.
    private static void drawTiledBackground(Graphics g, int viewX, int viewY, int layer) {

        // Without a buffer, every cell is drawn to the screen each frame. With one, only newly
        // exposed columns or rows are drawn into the ring, and then the ring is blitted.
        int base = layer * 12;
        boolean drawDirect = false;
        int posX = viewX;
        int posY = viewY;
        Graphics target = bgGraphics[0];

        int deltaX = posX - bgInfo[base + 4];
        int deltaY = posY - bgInfo[base + 5];

        if (deltaX < 0) {
            deltaX = -deltaX;
        }

        if (deltaY < 0) {
            deltaY = -deltaY;
        }

        int offsetX;
        int offsetY;
        int columns;
        int rows;
        int bufferWidth;
        int bufferHeight;

        if (target == null) {
            // In direct mode the offsets are the view origin minus the sub-tile remainder from
            // modulo16, so the first tile starts partly off-screen. Setting columns to 9 forces
            // the full-redraw branch below every frame.
            offsetX = bgInfo[base + 6] - EnemyManager.modulo16(posX);
            offsetY = bgInfo[base + 7] - EnemyManager.modulo16(posY);
            columns = 9;
            rows = 0;
            target = g;
            drawDirect = true;
            bufferWidth = bgInfo[base + 8];
            // The height is rounded up to whole tiles plus 1. For example, 320 gives 321, so the
            // row pass draws 21 rows of 16.
            bufferHeight = EnemyManager.times16(EnemyManager.divBy16(bgInfo[base + 9] + 16 - 1)) + 1;
        } else {
            // In buffered mode, the offsets are where the view's top-left falls inside the ring.
            // columns and rows count the tile boundaries crossed since the last draw.
            offsetX = posX % bgInfo[base + 10];
            offsetY = posY % bgInfo[base + 11];
            columns = EnemyManager.divBy16(posX) - EnemyManager.divBy16(bgInfo[base + 4]);
            rows = EnemyManager.divBy16(posY) - EnemyManager.divBy16(bgInfo[base + 5]);

            if (columns < 0) {
                columns = -columns;
            }

            if (rows < 0) {
                rows = -rows;
            }

            bufferWidth = bgInfo[base + 10];
            bufferHeight = bgInfo[base + 11];
        }

        // redrawAll forces one full redraw and is then cleared, so callers set it after changing
        // map or tiles.
        if (redrawAll) {
            columns = 9;
            redrawAll = false;
        }

        // A jump of more than 8 tiles on either axis, or the first draw, redraws every row of the
        // ring and skips the column pass.
        if (columns > 8 || rows > 8) {
            columns = 0;
            rows = EnemyManager.divBy16(bufferHeight + 16 - 1);
        }

        if (columns > 0) {

            int drawX = EnemyManager.alignTo16(offsetX);
            int drawY = EnemyManager.alignTo16(offsetY);
            int tileX = EnemyManager.divBy16(posX);
            int tileY = EnemyManager.divBy16(posY);
            int mapIndex = tileY * bgInfo[base + 2] + tileX;
            int overlayIndex = tileY * overlayMapWidth + tileX;

            // Scrolling right exposes tiles at the right edge, so drawing starts skip tiles in.
            // For example, a 480 view gives divBy16(495) = 30 tiles across; with columns 2, skip
            // is 29, drawing map tiles tileX + 29 and tileX + 30.
            if (posX > bgInfo[base + 4]) {

                drawX += EnemyManager.alignTo16(bgInfo[base + 8] + 16 - 1) - EnemyManager.times16(columns - 1);

                if (drawX >= bgInfo[base + 10]) {
                    drawX -= bgInfo[base + 10];
                }

                int skip = EnemyManager.divBy16(bgInfo[base + 8] + 16 - 1) - (columns - 1);
                mapIndex += skip;
                overlayIndex += skip;
                tileX += skip;
            }

            // Outside debug mode, imageIndex is forced to 0, the tileset strip. Debug mode keeps
            // the layer's image bits, and the section-0 debug loader puts the atlas in the last
            // slot.
            int imageIndex = bgInfo[base + 1] & 0x3f;
            boolean transparent = (bgInfo[base + 1] & 0x80) != 0;
            int columnMapIndex = mapIndex;
            int columnOverlayIndex = overlayIndex;
            int startTileY = tileY;
            int column = 0;

            while (column < columns) {

                // Indices start one row above, so the pre-increment in the loop lands on tileY.
                // Each column fills the full ring height of divBy16(ring height) cells.
                int cellIndex = columnMapIndex - bgInfo[base + 2];
                int cellOverlay = columnOverlayIndex - overlayMapWidth;
                int cellY = startTileY;
                cellY--;

                for (int remaining = EnemyManager.divBy16(bgInfo[base + 11]); remaining > 0; remaining--) {

                    cellIndex += bgInfo[base + 2];
                    cellOverlay += overlayMapWidth;
                    cellY++;

                    int overlayOffset = 0;
                    int tileOffsetY;

                    // Cells outside the map use tile offset 0, the top cell of the strip, which
                    // transparent layers skip.
                    if (tileX >= 0 && cellY >= 0 && tileX < bgInfo[base + 2] && cellY < bgInfo[base + 3]) {

                        // Debug mode reads the cell as the row path does.
                        if (Debug.tileDebug) {
                            tileOffsetY = EnemyManager.times16(EnemyManager.levelMaps[bgInfo[base + 0]][2 + cellIndex] & 0xff);
                        } else {

                            if (EnemyManager.overlayMaps[0] != null) {
                                overlayOffset = EnemyManager.times16(EnemyManager.overlayMaps[0][2 + cellOverlay]);
                            }

                            tileOffsetY = EnemyManager.times16(EnemyManager.levelMaps[bgInfo[base + 0]][2 + cellIndex]);
                            imageIndex = 0;
                        }
                    } else {
                        overlayOffset = 0;
                        tileOffsetY = 0;
                    }

                    if (tileOffsetY > 0 || !transparent) {

                        target.setClip(drawX, drawY, 16, 16);

                        // The overlay tile is drawn first, then the base tile at its own offset is
                        // drawn over it in the same 16x16 clip.
                        if (overlayOffset > 0) {
                            target.drawImage(tileImages[imageIndex], drawX, drawY - overlayOffset, Graphics.TOP | Graphics.LEFT);
                        }

                        target.drawImage(tileImages[imageIndex], drawX, drawY - tileOffsetY, Graphics.TOP | Graphics.LEFT);
                    }

                    drawY += 16;

                    // Cells wrap to the top of the ring, so a column can straddle the buffer seam.
                    if (drawY >= bgInfo[base + 11]) {
                        drawY = 0;
                    }
                }

                tileX++;
                drawX += 16;

                // Columns wrap to x 0 at the ring width.
                if (drawX >= bgInfo[base + 10]) {
                    drawX = 0;
                }

                column++;
                columnMapIndex++;
                columnOverlayIndex++;
            }
        }

        if (rows > 0) {

            int wrapX;
            int wrapY;
            int drawX;
            int drawY;

            // Direct drawing restarts each row at the negative sub-tile offset. Buffered drawing
            // starts on the tile grid and wraps to 0.
            if (drawDirect) {
                wrapX = offsetX;
                wrapY = offsetY;
                drawX = wrapX;
                drawY = wrapY;
            } else {
                wrapX = 0;
                wrapY = 0;
                drawX = EnemyManager.times16(EnemyManager.divBy16(offsetX));
                drawY = EnemyManager.times16(EnemyManager.divBy16(offsetY));
            }

            int tileX = EnemyManager.divBy16(posX);
            int tileY = EnemyManager.divBy16(posY);
            int mapIndex = tileY * bgInfo[base + 2] + tileX;
            int overlayIndex = tileY * overlayMapWidth + tileX;

            // Scrolling down exposes rows at the bottom, mirroring the column case. Direct mode
            // always draws every row from the top.
            if (posY > bgInfo[base + 5] && !drawDirect) {

                drawY += EnemyManager.alignTo16(bgInfo[base + 9] + 16 - 1) - EnemyManager.times16(rows - 1);

                if (drawY >= bgInfo[base + 11]) {
                    drawY -= bgInfo[base + 11];
                }

                int skip = EnemyManager.divBy16(bgInfo[base + 9] + 16 - 1) - (rows - 1);
                mapIndex += skip * bgInfo[base + 2];
                overlayIndex += skip * overlayMapWidth;
                tileY += skip;
            }

            int imageIndex = bgInfo[base + 1] & 0x3f;
            boolean transparent = (bgInfo[base + 1] & 0x80) != 0;
            int startX = drawX;

            // When the start is negative, for example a centred small map with a negative scroll,
            // wrapping returns to that start instead of 0.
            if (wrapX != startX && startX < 0) {
                wrapX = startX;
            }

            int rowMapIndex = mapIndex;
            int rowOverlayIndex = overlayIndex;
            int startTileX = tileX;
            int row = 0;

            while (row < rows) {

                int cellIndex = rowMapIndex;
                cellIndex--;
                int cellOverlay = rowOverlayIndex;
                cellOverlay--;
                int cellX = startX;
                int cellTileX = startTileX - 1;

                // Walks across until cellX returns to startX. For example, in direct mode with
                // offset -5, cells run from -5 to 475 (31 cells), then 491 wraps to -5 and stops.
                // In buffered mode, the ring width measured from startX must be a multiple of 16
                // for cellX to land on startX again.
                do {
                    cellIndex++;
                    cellOverlay++;
                    cellTileX++;

                    int overlayOffset = 0;
                    int tileOffsetY;

                    if (cellTileX >= 0 && tileY >= 0 && cellTileX < bgInfo[base + 2] && tileY < bgInfo[base + 3]) {

                        if (Debug.tileDebug) {
                            overlayOffset = 0;
                            tileOffsetY = EnemyManager.times16(EnemyManager.levelMaps[bgInfo[base + 0]][2 + cellIndex] & 0xff);
                        } else {

                            if (EnemyManager.overlayMaps[0] != null) {
                                overlayOffset = EnemyManager.times16(EnemyManager.overlayMaps[0][2 + cellOverlay]);
                            }

                            tileOffsetY = EnemyManager.times16(EnemyManager.levelMaps[bgInfo[base + 0]][2 + cellIndex]);
                            imageIndex = 0;
                        }
                    } else {
                        overlayOffset = 0;
                        tileOffsetY = 0;
                    }

                    if (tileOffsetY > 0 || !transparent) {

                        target.setClip(cellX, drawY, 16, 16);

                        if (overlayOffset > 0) {
                            target.drawImage(tileImages[imageIndex], cellX, drawY - overlayOffset, Graphics.TOP | Graphics.LEFT);
                        }

                        target.drawImage(tileImages[imageIndex], cellX, drawY - tileOffsetY, Graphics.TOP | Graphics.LEFT);
                    }

                    cellX += 16;

                    if (cellX >= bufferWidth) {
                        cellX = wrapX;
                    }
                } while (cellX != startX);

                tileY++;
                drawY += 16;

                // Rows wrap to wrapY at the buffer height, the same way columns do.
                if (drawY >= bufferHeight) {
                    drawY = wrapY;
                }

                row++;
                rowMapIndex += bgInfo[base + 2];
                rowOverlayIndex += overlayMapWidth;
            }
        }

        // The ring is blitted at four offsets, shifted by the ring width and height, so the
        // wrapped seam is covered. For example, a 512-wide ring with offsetX 100 lands at -100 and
        // 412.
        if (!drawDirect) {
            g.setClip(bgInfo[base + 6], bgInfo[base + 7], bgInfo[base + 8], bgInfo[base + 9]);
            g.drawImage(bgBuffers[0], bgInfo[base + 6] - offsetX, bgInfo[base + 7] - offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(bgBuffers[0], bgInfo[base + 6] - offsetX + bgInfo[base + 10], bgInfo[base + 7] - offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(bgBuffers[0], bgInfo[base + 6] - offsetX, bgInfo[base + 7] - offsetY + bgInfo[base + 11], Graphics.TOP | Graphics.LEFT);
            g.drawImage(bgBuffers[0], bgInfo[base + 6] - offsetX + bgInfo[base + 10], bgInfo[base + 7] - offsetY + bgInfo[base + 11], Graphics.TOP | Graphics.LEFT);
        }

        // These positions are the next frame's reference for counting crossed tiles.
        bgInfo[base + 4] = posX;
        bgInfo[base + 5] = posY;
    }

    // Gera uma faixa de blocos 16x16 coloridos e numerados para depurar o mapa.
    private static Image buildDigitAtlas() {

        int i;

        if (Debug.tileDebug) {

            int texW = 16;
            // Builds 256 tiles stacked vertically, matching the debug path's tile offset, which is
            // masked to 0..255 and multiplied by 16.
            int texH = 16 * 256;

            Image image = Image.createImage(texW, texH);
            Graphics g = image.getGraphics();

            g.setColor(0);
            g.fillRect(0, 0, texW, texH);

            // Values 0 to 15 are dark, plain tiles coloured from their low three bits.
            for (i = 0; i < 16; i++) {
                g.setColor((i & 1) << 6, (i & 2) << 5, (i & 4) << 4);
                g.fillRect(0, i * 16, 16, 16);
            }

            for (i = 16; i < 256; i++) {

                int j;

                // From 16 up, val = i - 15, on a light colour from its low bits. Digits are drawn
                // as 3x5 glyphs right to left at x 8, 4 and 0. For example, tile 200 has val 185
                // and shows 5, 8 and 1 from the right.
                int val = i - 16 + 1;
                g.setColor(127 + ((val & 1) << 7),
                        127 + ((val & 2) << 6),
                        127 + ((val & 4) << 5));
                g.fillRect(0, i * 16, 16, 16);
                g.setColor(0);
                int dx = 8;
                int dy = 4;

                for (j = 0; j < 3; j++) {
                    int digit = val % 10;
                    val /= 10;

                    switch (digit) {
                        case 0:
                            g.drawRect(dx, i * 16 + dy, 2, 4);
                            break;
                        case 2:
                            g.fillRect(dx, i * 16 + dy, 3, 1);
                            g.fillRect(dx + 2, i * 16 + dy, 1, 3);
                            g.fillRect(dx, i * 16 + dy + 2, 3, 1);
                            g.fillRect(dx, i * 16 + dy + 2, 1, 3);
                            g.fillRect(dx, i * 16 + dy + 4, 3, 1);
                            break;
                        case 4:
                            g.fillRect(dx, i * 16 + dy, 1, 3);
                            g.fillRect(dx, i * 16 + dy + 2, 3, 1);
                            g.fillRect(dx + 2, i * 16 + dy, 1, 5);
                            break;
                        case 6:
                            g.drawRect(dx, i * 16 + dy + 2, 2, 2);
                            g.fillRect(dx, i * 16 + dy, 1, 5);
                            break;
                        case 8:
                            g.drawRect(dx, i * 16 + dy, 2, 4);
                            g.fillRect(dx, i * 16 + dy + 2, 3, 1);
                            break;
                        case 1:
                            g.fillRect(dx + 2, i * 16 + dy, 1, 5);
                            break;
                        case 3:
                            g.fillRect(dx + 2, i * 16 + dy, 1, 5);
                            g.fillRect(dx, i * 16 + dy, 3, 1);
                            g.fillRect(dx, i * 16 + dy + 2, 3, 1);
                            g.fillRect(dx, i * 16 + dy + 4, 3, 1);
                            break;
                        case 5:
                            g.fillRect(dx, i * 16 + dy, 3, 1);
                            g.fillRect(dx, i * 16 + dy, 1, 3);
                            g.fillRect(dx, i * 16 + dy + 2, 3, 1);
                            g.fillRect(dx + 2, i * 16 + dy + 2, 1, 3);
                            g.fillRect(dx, i * 16 + dy + 4, 3, 1);
                            break;
                        case 7:
                            g.fillRect(dx, i * 16 + dy, 3, 1);
                            g.fillRect(dx + 2, i * 16 + dy, 1, 5);
                            break;
                        case 9:
                            g.drawRect(dx, i * 16 + dy, 2, 2);
                            g.fillRect(dx + 2, i * 16 + dy, 1, 5);
                            break;
                    }

                    // Stopping when val reaches 0 leaves off leading zeros, so single-digit values
                    // draw one glyph.
                    if (val == 0) {
                        break;
                    }

                    dx -= 4;
                }
            }

            return image;
        }

        return null;
    }

    /**
     * Sets tileImageCount to 2 and allocates the array only when it is missing. The chase sprite
     * is reloaded on every call; the tileset image and map sprite reload only when the number
     * changes.
     */
    public static void loadTileset(int tileset) {

        tileImageCount = 2;

        if (tileImages == null) {
            tileImages = new Image[tileImageCount];
        }

        chaseSprite = SpriteAnimation.loadSingle("/chase", EnemyManager.worldIndex, 4);

        if (loadedTileset != tileset) {

            // The old image is dropped before the load, so it can be collected while the new one
            // is read.
            tileImages[0] = null;
            tileImages[0] = ResourceLoader.loadImage("/tiles" + tileset + ".png");

            mapSprite = SpriteAnimation.load("/ma" + tileset);

            // If "/ma" plus the tileset returns null, "/ma1" is used instead.
            if (mapSprite == null) {
                mapSprite = SpriteAnimation.load("/ma1");
            }

            loadedTileset = tileset;
        }
    }

    private static void releaseAll() {

        if (tileImages != null) {
            tileImages[1] = null;
            tileImages[0] = null;
        }

        tileImages = null;
        // Resetting to -1 makes the next loadTileset reload even the same tileset number.
        loadedTileset = -1;

        scoreLabel = null;
        livesLabel = null;
        shotsLabel = null;
        popupLabel = null;

        releaseTiledBackground();

        rsSprites = null;
        stripImages = null;
    }

    /**
     * Reloads only the player and companion sheets for the current worldIndex and leaves all other
     * sprites as they are.
     */
    public static void reloadPlayerSprites() {

        playerSprite = null;
        playerSprite = SpriteAnimation.load("/char" + EnemyManager.worldIndex);

        companionSprite = null;
        companionSprite = SpriteAnimation.load("/bb" + EnemyManager.worldIndex);
    }

    /**
     * Mode 3 loads one world-specific rs sprite. Mode 6 loads rs0 to rs3 and rsoSprite, which
     * renderEffects indexes by minion[13]. Every other mode clears them.
     */
    public static void loadModeSprites(int mode) {

        if (mode == 3) {

            rsSprites = new SpriteAnimation[1];
            rsSprites[0] = SpriteAnimation.load("/rs" + EnemyManager.worldIndex);

        } else if (mode == 6) {

            rsSprites = new SpriteAnimation[4];

            for (int i = 0; i < 4; i++) {
                rsSprites[i] = SpriteAnimation.load("/rs" + i);
            }

            rsoSprite = SpriteAnimation.load("/rso");

        } else {
            stripImages = null;
            rsSprites = null;
            rsoSprite = null;
        }
    }
}
