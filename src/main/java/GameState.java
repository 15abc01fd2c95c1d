/*
 * Draws one frame of play and holds the graphics it needs. loadStage, loadTiles, loadRoster and
 * initLayer must run before paintScene, which reads their sprites, the tile sheet and the layer-0
 * buffer; unload and releaseLayers drop them again. paintScene reads positions and GameWorld's
 * flat int record arrays, eases a camera toward the tracked point, and repaints only the tile
 * columns and rows the camera exposed into a wrapping off-screen buffer. It then paints objects,
 * enemies, hero, effects and HUD in back-to-front order. Painting also advances several GameWorld
 * counters, so each call counts as one frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Renders the game scene: tile layer, map objects, sprites and HUD.
final class GameState {
    /**
     * Row length of GameWorld.backgroundTiles[0], used to turn a cell row and column into an
     * index; initLayer sets it from GameWorld.backgroundId, so initLayer must run before
     * paintScene.
     */
    private static int backgroundStride;

    public static Animation charSprite;
    public static Animation bubbleSprite;
    private static Animation[] enemySprites;
    private static Animation itemSprite;
    private static Animation packSprite;
    /**
     * Six slots, but loadStage fills only 0 and 5; paintScene uses slot 0 for objects with a door
     * variant or kind 14 and slot 5 for the remaining low kinds.
     */
    public static Animation[] doorSprites;
    private static Animation headSprite;
    public static Animation headEffectSprite;
    public static Animation cgSprite;
    /**
     * Filled by loadRoster: one entry for type 3 and four for type 6, which paintScene indexes by
     * GameWorld.boss[13].
     */
    public static Animation[] rsSprites;
    public static Animation rsoSprite;
    private static Sprite stripImage;
    private static Animation switchSprite;
    private static Animation hudSprite;
    public static Animation mapSprite;
    public static Animation chaseSprite;
    /**
     * Advanced once per paintScene in modes 1 and 2 and used as the base frame of the chase
     * sprites.
     */
    private static int animTick;
    /**
     * Advanced only when the HUD is painted, and passed as the frame of the animated HUD icons.
     */
    private static int effectTick;
    /**
     * Read as x, y pairs: positions[positionIndex] and positions[positionIndex + 1] give the point
     * the camera centres on.
     */
    public static int[] positions;
    public static int positionIndex;
    /**
     * While true, paintScene either snaps the camera to its target and clears this flag, or during
     * messages 47, 48 and 28 keeps it set and eases slowly.
     */
    public static boolean firstFrame = true;
    /**
     * Eased camera position; each frame it moves a fraction of the way to the target.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera clamped to the map; this is the offset subtracted from every world position when
     * drawing.
     */
    private static int clipX;
    private static int clipY;
    /**
     * HUD digit buffers created in loadStage phase 1 and rewritten in place every frame, so phase
     * 1 must finish before paintScene; timerText also serves the number popups.
     */
    private static PackedString scoreText;
    private static PackedString levelText;
    private static PackedString killText;
    private static PackedString timerText;
    /**
     * When set, the next paintScene repaints the whole layer buffer instead of only the exposed
     * tiles, then clears it.
     */
    public static boolean redrawAll = false;
    /**
     * bufferWidth and bufferHeight add one 12-pixel tile to these cell-floored sizes and become
     * each layer buffer's width and height in initLayer.
     */
    private static final int alignedViewWidth = GameWorld.cellFloor(187);
    private static final int alignedViewHeight = GameWorld.cellFloor(219);
    private static final int bufferWidth = alignedViewWidth + 12;
    private static final int bufferHeight = alignedViewHeight + 12;
    /**
     * Twelve ints per layer for four layers: [0] map layer, [1] mode flags (low six bits image
     * index, 0x80 skips empty cells), [2] and [3] map size in cells, [4] and [5] camera at the
     * last repaint, [6] and [7] screen origin, [8] and [9] viewport size, [10] and [11] buffer
     * size. paintScene reads only layer 0.
     */
    private static int[] layerData = null;
    /**
     * Off-screen buffer per layer with its Graphics; a null Graphics for layer 0 makes paintScene
     * draw tiles straight to the screen every frame.
     */
    private static Image[] layerImages = null;
    private static Graphics[] layerGraphics = null;
    /**
     * Length given to tileImages; loadTiles sets it to 2.
     */
    private static int tileImageCount;
    /**
     * Tile sheets; slot 0 is the one loadTiles loads.
     */
    private static Image[] tileImages = null;
    /**
     * Map id whose tile sheet and map animation are loaded; -1 forces loadTiles to load them
     * again.
     */
    private static int currentMap = -1;

    // Load stage resources for a loading phase: phase 0 loads the sprites,
    // phase 1 creates the HUD text buffers.
    public static void loadStage(int phase) {
        // Any Exception or Error while loading sets GameCanvas.pendingAction to 1 instead of
        // propagating, and the rest of the phase stays unloaded. The OutOfMemoryError handler must
        // stay ahead of the Error one, since it is a subclass and Java rejects an unreachable
        // catch.
        try {
            switch (phase) {
                case 0:
                    hudSprite = Animation.load("/hud");
                    stripImage = Sprite.loadPalettedSprite("/strip.png", new boolean[]{true, true, true, true});
                    itemSprite = Animation.load("/items");
                    packSprite = Animation.load("/pck");
                    // Only slots 0 and 5 are loaded; slots 1 to 4 stay null.
                    doorSprites = new Animation[6];
                    doorSprites[0] = Animation.load("/door", 5);
                    doorSprites[5] = Animation.load("/de");
                    // The hero and bubble sprites depend on GameWorld.currentLevel, so a level
                    // change needs reloadCharacter.
                    charSprite = Animation.load(new StringBuffer().append("/char")
                            .append(GameWorld.currentLevel).append("_nf_l").toString());
                    bubbleSprite = Animation.load(new StringBuffer().append("/bb")
                            .append(GameWorld.currentLevel).toString());
                    enemySprites = new Animation[9];
                    int i = 0;
                    // Nine enemy sprites, en00 to en08, indexed in paintScene by the type field of
                    // each enemy record.
                    while (i < 9) {
                        enemySprites[i] = Animation.load(new StringBuffer().append("/en0")
                                .append(i).append("_nf_l").toString());
                        i++;
                    }
                    headSprite = Animation.load("/hd_nf");
                    headEffectSprite = Animation.load("/hde_nf");
                    switchSprite = Animation.load("/b_sw");
                    cgSprite = Animation.load("/cg");
                    break;
                case 1:
                    // scoreText holds eight digits; levelText and killText keep 'x ' in chars 0
                    // and 1 and get two digits in chars 2 and 3; timerText holds six digits for
                    // number popups.
                    scoreText = new PackedString(8, 8);
                    scoreText.setLength(8);
                    levelText = new PackedString(4, 4);
                    levelText.setLength(4);
                    levelText.setChar(0, 'x');
                    levelText.setChar(1, ' ');
                    killText = new PackedString(4, 4);
                    killText.setLength(4);
                    killText.setChar(0, 'x');
                    killText.setChar(1, ' ');
                    timerText = new PackedString(6, 6);
                    timerText.setLength(6);
                    break;
            }
        } catch (Exception e) {
            GameCanvas.pendingAction = 1;
        } catch (OutOfMemoryError e) {
            GameCanvas.pendingAction = 1;
        } catch (Error e) {
            GameCanvas.pendingAction = 1;
        }
    }

    /**
     * Drops the stage resources so they can be collected. Resetting currentMap to -1 makes the
     * next loadTiles reload the sheet even for the same map. Nothing is reloaded here, so
     * loadStage and loadTiles must run again before the next paintScene.
     */
    public static void unload() {
        hudSprite = null;
        stripImage = null;
        itemSprite = null;
        packSprite = null;
        doorSprites = null;
        charSprite = null;
        bubbleSprite = null;
        // The null check covers unload before phase 0 created the array, or a second unload.
        if (enemySprites != null) {
            int i = 0;
            while (i < 9) {
                enemySprites[i] = null;
                i++;
            }
        }
        enemySprites = null;
        headSprite = null;
        headEffectSprite = null;
        switchSprite = null;
        cgSprite = null;
        if (tileImages != null) {
            tileImages[1] = null;
            tileImages[0] = null;
        }
        tileImages = null;
        currentMap = -1;
        scoreText = null;
        levelText = null;
        killText = null;
        timerText = null;
        // This also discards layerData, so initLayer must run again before the tile layer can be
        // drawn.
        releaseLayers();
        rsSprites = null;
        System.gc();
    }

    // Main scene rendering function. Draws the tile layer, map objects,
    // enemies, hero, effects and HUD.
    public static void paintScene(Graphics graphics) {
        // The raw target puts the tracked point at screen centre: 88 and 104 are half of the 176
        // by 208 view.
        int heroScaledX = GameWorld.toScaled(positions[positionIndex]);
        int heroScaledY = GameWorld.toScaled(positions[positionIndex + 1]);
        int rawCamX = heroScaledX - 88;
        int rawCamY = heroScaledY - 104;
        // Left limit: when bonusCount is non-negative and the view would start left of it, the
        // view starts there, but only if a full 176-pixel view from there still fits within the
        // map width.
        if (GameWorld.bonusCount >= 0 && rawCamX < GameWorld.toScaled(GameWorld.bonusCount)
                && GameWorld.toScaled(GameWorld.bonusCount) + 176 < GameWorld.fromCell(GameWorld.mapWidth)) {
            rawCamX = GameWorld.toScaled(GameWorld.bonusCount);
        }
        // Top limit, the same rule with GameWorld.cameraY and the 208-pixel height.
        if (GameWorld.cameraY >= 0 && rawCamY < GameWorld.toScaled(GameWorld.cameraY)
                && GameWorld.toScaled(GameWorld.cameraY) + 208 < GameWorld.fromCell(GameWorld.mapHeight)) {
            rawCamY = GameWorld.toScaled(GameWorld.cameraY);
        }
        // Right limit: the view's right edge may not pass scrollX, so the view is pulled back to
        // end at it as long as its start stays non-negative.
        if (GameWorld.scrollX >= 0 && rawCamX + 176 > GameWorld.toScaled(GameWorld.scrollX)
                && GameWorld.toScaled(GameWorld.scrollX) - 176 >= 0) {
            rawCamX = GameWorld.toScaled(GameWorld.scrollX) - 176;
        }
        // Bottom limit against scrollY, taken when scrollY is non-negative; same rule with height
        // 208.
        if (GameWorld.scrollY >= 0 && rawCamY + 208 > GameWorld.toScaled(GameWorld.scrollY)
                && GameWorld.toScaled(GameWorld.scrollY) - 208 >= 0) {
            rawCamY = GameWorld.toScaled(GameWorld.scrollY) - 208;
        }
        // First frame: during messages 47, 48 and 28 the camera moves a 32nd of the distance per
        // frame and firstFrame stays set; any other message jumps it to the target and clears
        // firstFrame. Example: 64 pixels away, the slow path moves 2.
        if (firstFrame) {
            if (GameWorld.currentMessage == 47 || GameWorld.currentMessage == 48 || GameWorld.currentMessage == 28) {
                if (cameraX != rawCamX) {
                    cameraX += (rawCamX - cameraX) >> 5;
                    // Setting the target to the new camera value leaves nothing for the normal
                    // easing below, so the slow rate holds.
                    rawCamX = cameraX;
                }
                if (cameraY != rawCamY) {
                    cameraY += (rawCamY - cameraY) >> 5;
                    rawCamY = cameraY;
                }
            } else {
                cameraX = rawCamX;
                cameraY = rawCamY;
                firstFrame = false;
            }
        }
        // Normal easing covers a quarter of the remaining distance per frame, e.g. 40 pixels gives
        // 10. The arithmetic shift rounds down, so a gap of 1 to 3 pixels to the right gives 0 and
        // the camera rests there, while a gap to the left always moves at least 1 (-3 >> 2 is -1).
        if (cameraX != rawCamX) {
            cameraX += (rawCamX - cameraX) >> 2;
        }
        if (cameraY != rawCamY) {
            cameraY += (rawCamY - cameraY) >> 2;
        }
        // clipX and clipY become the world-to-screen offset for everything drawn below.
        clipX = cameraX;
        clipY = cameraY;
        if (clipX < 0) clipX = 0;
        if (clipY < 0) clipY = 0;
        // A map narrower than the view gets a negative offset of half the spare width so it sits
        // centred: width 120 gives (120 - 176) >> 1 = -28, drawing the map from x 28. Otherwise
        // the view may not pass the right edge.
        if (GameWorld.fromCell(GameWorld.mapWidth) < 176) {
            clipX = GameWorld.fromCell(GameWorld.mapWidth) - 176;
            clipX >>= 1;
        } else if (clipX + 176 > GameWorld.fromCell(GameWorld.mapWidth)) {
            clipX = GameWorld.fromCell(GameWorld.mapWidth) - 176;
        }
        // Same rule vertically with the 208-pixel height.
        if (GameWorld.fromCell(GameWorld.mapHeight) < 208) {
            clipY = GameWorld.fromCell(GameWorld.mapHeight) - 208;
            clipY >>= 1;
        } else if (clipY + 208 > GameWorld.fromCell(GameWorld.mapHeight)) {
            clipY = GameWorld.fromCell(GameWorld.mapHeight) - 208;
        }

        // Clear screen
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);

        // Redraw the changed tiles of layer 0 and copy its buffer to the screen
        try {
            // Any exception in this tile pass, for example with no initLayer yet, is swallowed:
            // the tile layer is skipped this frame and layerData[4] and [5] keep their old values.
            graphics.setClip(0, 0, 176, 208);
            int dstX = clipX;
            int dstY = clipY;
            int direct = 0;
            Graphics tileGfx;
            int dx;
            int dy;
            int lateralTile;
            int verticalTile;
            int wrapWidth;
            int wrapHeight;

            // Without a buffer, dx and dy give the pixel position of the first tile on screen,
            // wraps use the screen size, and lateralTile 9 forces the whole view to be repainted.
            if ((tileGfx = layerGraphics[0]) == null) {
                // No buffer: tiles are drawn straight onto the screen
                dx = layerData[6] - GameWorld.cellOffset(dstX);
                dy = layerData[7] - GameWorld.cellOffset(dstY);
                lateralTile = 9;
                verticalTile = 0;
                tileGfx = graphics;
                direct = 1;
                wrapWidth = layerData[8];
                wrapHeight = GameWorld.fromCell(GameWorld.toCell(layerData[9] + 12 - 1)) + 1;
            } else {
                // With a buffer, dx and dy are the camera modulo the buffer size, the point of the
                // wrapping buffer at the view's top-left; if the buffer were 192 wide, camera x
                // 200 gives dx 8. lateralTile and verticalTile count the tile columns and rows
                // crossed since the last repaint.
                dx = dstX % layerData[10];
                dy = dstY % layerData[11];
                lateralTile = GameWorld.toCell(dstX) - GameWorld.toCell(layerData[4]);
                verticalTile = GameWorld.toCell(dstY) - GameWorld.toCell(layerData[5]);
                // Only the distance matters here; the direction is recovered later by comparing
                // dstX and dstY with layerData[4] and [5].
                if (lateralTile < 0) lateralTile = -lateralTile;
                if (verticalTile < 0) verticalTile = -verticalTile;
                wrapWidth = layerData[10];
                wrapHeight = layerData[11];
            }

            // redrawAll forces the full repaint path by posing as a jump of more than eight
            // columns.
            if (redrawAll) {
                lateralTile = 9;
                redrawAll = false;
            }
            // A jump of more than eight tiles either way repaints everything: no columns, and the
            // row pass covers every row of the wrap height rounded up to whole tiles.
            if (lateralTile > 8 || verticalTile > 8) {
                lateralTile = 0;
                verticalTile = GameWorld.toCell(wrapHeight + 12 - 1);
            }

            // Redraw the newly exposed tile columns
            if (lateralTile > 0) {
                // Column pass: each new column is drawn top to bottom through the whole buffer
                // height, starting at the buffer cell that holds the view's top-left corner.
                int tileX = GameWorld.cellFloor(dx);
                int tileY = GameWorld.cellFloor(dy);
                int col = GameWorld.toCell(dstX);
                int row = GameWorld.toCell(dstY);
                // tileIdx indexes the map as row * width + col; bgIdx does the same with
                // backgroundStride for the background tiles.
                int tileIdx = row * layerData[2] + col;
                int bgIdx = row * backgroundStride + col;

                // Moving right, the new columns are the last lateralTile columns of the view, so
                // buffer x, indexes and column all skip forward to them, wrapping buffer x once.
                // Moving left, they are the first columns, where the pass already starts.
                if (dstX > layerData[4]) {
                    tileX += GameWorld.cellFloor(layerData[8] + 12 - 1)
                            - GameWorld.fromCell(lateralTile - 1);
                    if (tileX >= layerData[10]) tileX -= layerData[10];
                    int skipCol = GameWorld.toCell(layerData[8] + 12 - 1) - (lateralTile - 1);
                    tileIdx += skipCol;
                    bgIdx += skipCol;
                    col += skipCol;
                }

                // imageIdx starts from the low six bits of the mode and is set to 0 by the first
                // in-map cell. With bit 0x80 set, cells whose tile offset is 0 are left untouched
                // in the buffer.
                int imageIdx = layerData[1] & 0x3f;
                int skipEmpty = (layerData[1] & 0x80) != 0 ? 1 : 0;

                for (int drawn = 0; drawn < lateralTile; drawn++) {
                    // Indexes start one row above and are advanced at the top of the inner loop,
                    // so its first pass uses the view's top row.
                    int mapIdx = tileIdx - layerData[2];
                    int backIdx = bgIdx - backgroundStride;
                    int tileRow = row - 1;

                    for (int rowsLeft = GameWorld.toCell(layerData[11]); rowsLeft > 0; rowsLeft--) {
                        mapIdx += layerData[2];
                        backIdx += backgroundStride;
                        tileRow++;
                        int backOffset = 0;
                        int mapOffset;
                        // Cells outside the map get offset 0 for both layers instead of reading
                        // past the arrays.
                        if (col >= 0 && tileRow >= 0 && col < layerData[2] && tileRow < layerData[3]) {
                            if (GameWorld.backgroundTiles[0] != null) {
                                // Tile values are read from index + 2 onward in both arrays; the
                                // fromCell result serves as the tile's pixel offset within the
                                // sheet.
                                backOffset = GameWorld.fromCell(GameWorld.backgroundTiles[0][backIdx + 2]);
                            }
                            mapOffset = GameWorld.fromCell(GameWorld.mapTiles[layerData[0]][mapIdx + 2]);
                            imageIdx = 0;
                        } else {
                            backOffset = 0;
                            mapOffset = 0;
                        }

                        if (mapOffset > 0 || skipEmpty == 0) {
                            // Each tile is drawn by clipping to its 12 by 12 cell and drawing the
                            // whole sheet shifted up by the tile's offset, so only that tile
                            // shows; anchor 20 is TOP | LEFT. The background tile goes first so
                            // the map tile covers it.
                            tileGfx.setClip(tileX, tileY, 12, 12);
                            if (backOffset > 0) {
                                tileGfx.drawImage(tileImages[imageIdx], tileX,
                                        tileY - backOffset, Graphics.TOP | Graphics.LEFT);
                            }
                            tileGfx.drawImage(tileImages[imageIdx], tileX,
                                    tileY - mapOffset, Graphics.TOP | Graphics.LEFT);
                        }

                        // Buffer coordinates wrap at the buffer size, so old pixels are never
                        // moved; only the exposed cells are overwritten.
                        tileY += 12;
                        if (tileY >= layerData[11]) {
                            tileY = 0;
                        }
                    }
                    col++;
                    tileX += 12;
                    if (tileX >= layerData[10]) {
                        tileX = 0;
                    }
                    tileIdx++;
                    bgIdx++;
                }
            }

            // Redraw the newly exposed tile rows
            if (verticalTile > 0) {
                // Row pass: each new row is drawn left to right across the full wrap width. Direct
                // drawing starts at dx and wraps back to it; buffered drawing starts at dx snapped
                // to its cell and wraps to 0.
                int wrapLeft;
                int wrapTop;
                int startX;
                int tileY;
                if (direct != 0) {
                    wrapLeft = dx;
                    wrapTop = dy;
                    startX = wrapLeft;
                    tileY = wrapTop;
                } else {
                    wrapLeft = 0;
                    wrapTop = 0;
                    startX = GameWorld.fromCell(GameWorld.toCell(dx));
                    tileY = GameWorld.fromCell(GameWorld.toCell(dy));
                }

                int col = GameWorld.toCell(dstX);
                int row = GameWorld.toCell(dstY);
                int lineMapIdx = row * layerData[2] + col;
                int lineBgIdx = row * backgroundStride + col;

                // Moving down in buffered mode, the pass jumps to the last verticalTile rows of
                // the view, as the column pass does for columns.
                if (dstY > layerData[5] && direct == 0) {
                    tileY += GameWorld.cellFloor(layerData[9] + 12 - 1)
                            - GameWorld.fromCell(verticalTile - 1);
                    if (tileY >= layerData[11]) {
                        tileY -= layerData[11];
                    }
                    int skipRow = GameWorld.toCell(layerData[9] + 12 - 1) - (verticalTile - 1);
                    lineMapIdx += skipRow * layerData[2];
                    lineBgIdx += skipRow * backgroundStride;
                    row += skipRow;
                }

                int imageIdx = layerData[1] & 0x3f;
                int skipEmpty = (layerData[1] & 0x80) != 0 ? 1 : 0;
                // When the start lies left of the screen, wrapping returns there as well, so the
                // loop can come back to startX.
                if (wrapLeft != startX && startX < 0) {
                    wrapLeft = startX;
                }

                for (int drawn = 0; drawn < verticalTile; drawn++) {
                    int mapIdx = lineMapIdx - 1;
                    int backIdx = lineBgIdx - 1;
                    int tileX = startX;
                    int tileCol = col - 1;
                    // The loop ends when the wrapped x comes back to startX, after one full width
                    // of tiles.
                    do {
                        mapIdx++;
                        backIdx++;
                        tileCol++;
                        int backOffset = 0;
                        int mapOffset;
                        if (tileCol >= 0 && row >= 0 && tileCol < layerData[2] && row < layerData[3]) {
                            if (GameWorld.backgroundTiles[0] != null) {
                                backOffset = GameWorld.fromCell(GameWorld.backgroundTiles[0][backIdx + 2]);
                            }
                            mapOffset = GameWorld.fromCell(GameWorld.mapTiles[layerData[0]][mapIdx + 2]);
                            imageIdx = 0;
                        } else {
                            backOffset = 0;
                            mapOffset = 0;
                        }

                        if (mapOffset > 0 || skipEmpty == 0) {
                            tileGfx.setClip(tileX, tileY, 12, 12);
                            if (backOffset > 0) {
                                tileGfx.drawImage(tileImages[imageIdx], tileX,
                                        tileY - backOffset, Graphics.TOP | Graphics.LEFT);
                            }
                            tileGfx.drawImage(tileImages[imageIdx], tileX,
                                    tileY - mapOffset, Graphics.TOP | Graphics.LEFT);
                        }
                        tileX += 12;
                        if (tileX >= wrapWidth) {
                            tileX = wrapLeft;
                        }
                    } while (tileX != startX);
                    row++;
                    tileY += 12;
                    if (tileY >= wrapHeight) tileY = wrapTop;
                    lineMapIdx += layerData[2];
                    lineBgIdx += backgroundStride;
                }
            }

            // Composite the tile buffer onto the main graphics
            if (direct == 0) {
                // The view window can straddle the buffer's wrap seams, so the buffer is drawn
                // four times, shifted by its width and height, under a clip of the view; together
                // the copies fill the window from any offset. Example: dx 8 puts the first copy at
                // x -8 and the second at buffer width - 8.
                graphics.setClip(layerData[6], layerData[7], layerData[8], layerData[9]);
                graphics.drawImage(layerImages[0], layerData[6] - dx, layerData[7] - dy, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(layerImages[0], layerData[6] - dx + layerData[10],
                        layerData[7] - dy, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(layerImages[0], layerData[6] - dx,
                        layerData[7] - dy + layerData[11], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(layerImages[0], layerData[6] - dx + layerData[10],
                        layerData[7] - dy + layerData[11], Graphics.TOP | Graphics.LEFT);
            }
            // Stored so the next frame measures its tile distance from this camera.
            layerData[4] = dstX;
            layerData[5] = dstY;
        } catch (Exception e) {
        }

        // Reset clip
        graphics.setClip(0, 0, 176, 208);
        // In mode 1 everything below is clipped to the screen right of the scroll line, in mode 2
        // to the part above it.
        if (GameWorld.gameMode == 1) {
            graphics.setClip(GameWorld.toScaled(GameWorld.scrollOffset) - clipX,
                    0, 176 - (GameWorld.toScaled(GameWorld.scrollOffset) - clipX), 208);
        }
        if (GameWorld.gameMode == 2) {
            graphics.setClip(0, 0, 176, GameWorld.toScaled(GameWorld.scrollOffset) - clipY);
        }

        // Draw map objects
        for (int i = 0; i < GameWorld.itemCount; i++) {
            // Map objects are 22-int records in GameWorld.cells: [0] and [1] position, [4] and [6]
            // paint arguments, [13] pack shown only when 0, [15] upper door frame, [16] kind, [17]
            // door variant, [21] repeat count.
            int base = i * 22;
            int sx = GameWorld.toScaled(GameWorld.cells[base]);
            int sy = GameWorld.toScaled(GameWorld.cells[base + 1]);
            int frame = GameWorld.cells[base + 4];
            int sequence = GameWorld.cells[base + 6];

            // Kinds 9 and up (except 14) use the map animation and kinds 5 to 8 a pack sprite.
            // Otherwise an object with [17] set uses door sprite 0, kind 14 without it uses door
            // sprite 0 shifted left by 18, and the rest use door sprite 5.
            if (GameWorld.cells[base + 16] >= 5 && GameWorld.cells[base + 16] != 14) {
                if (GameWorld.cells[base + 16] >= 9) {
                    // Kinds 9 and 12 shift right by 6; kind 11 shifts left by 12 and down by 6.
                    if (GameWorld.cells[base + 16] == 9 || GameWorld.cells[base + 16] == 12) {
                        sx += 6;
                    }
                    if (GameWorld.cells[base + 16] == 11) {
                        sx -= 12;
                        sy += 6;
                    }
                    if (sequence != 0) {
                        mapSprite.paint(graphics, sx - clipX + 24 - 6, sy - clipY + 24,
                                sequence, frame, 6, 0, 0);
                    }
                    // A run of [21] cells: the first is drawn above when its frame is not 0, and
                    // [21] - 1 more follow at 12-pixel steps.
                    if (GameWorld.cells[base + 21] > 0) {
                        for (int repeat = 0; repeat < GameWorld.cells[base + 21] - 1; repeat++) {
                            sx += 12;
                            mapSprite.paint(graphics, sx - clipX + 24 - 6, sy - clipY + 24,
                                    sequence, frame, 6, 0, 20);
                        }
                    }
                } else if (GameWorld.cells[base + 13] == 0) {
                    packSprite.paint(graphics, sx - clipX - 12, sy - clipY - 21,
                            frame, 0);
                }
            } else if (GameWorld.cells[base + 17] != 0) {
                // The variant is [17] - 1 with 4 folded to 0, then forced to 4 unless gameMode is
                // 7. Example: [17] of 5 gives 4, then 0 in mode 7.
                int doorVariant = GameWorld.cells[base + 17] - 1;
                if (doorVariant == 4) doorVariant = 0;
                if (GameWorld.gameMode != 7) doorVariant = 4;
                doorSprites[0].paint(graphics, sx - clipX + 3, sy - clipY + 6 - 36,
                        sequence, frame, 6, doorVariant, 17);
                // A positive [15] draws a second frame 36 pixels higher; frame 12 is shown as
                // frame 7.
                if (GameWorld.cells[base + 15] > 0) {
                    int topFrame = GameWorld.cells[base + 15];
                    if (topFrame == 12) topFrame = 7;
                    doorSprites[0].paint(graphics, sx - clipX,
                            sy - clipY + 6 - 36 - 36, topFrame, frame, 6,
                            doorVariant, 17);
                }
            } else if (GameWorld.cells[base + 16] == 14) {
                doorSprites[0].paint(graphics, sx - clipX + 3 - 18, sy - clipY + 6 - 36,
                        sequence, frame, 6, 4, 20);
                if (GameWorld.cells[base + 15] > 0) {
                    int topFrame = GameWorld.cells[base + 15];
                    if (topFrame == 12) topFrame = 7;
                    doorSprites[0].paint(graphics, sx - clipX,
                            sy - clipY + 6 - 36 - 36, topFrame, frame, 6, 4, 17);
                }
            } else {
                doorSprites[5].paint(graphics, sx - clipX + 3, sy - clipY + 6 - 36,
                        sequence, frame, 6, 0, 17);
            }
        }

        // Mode 3 scene sprites
        if (GameWorld.gameMode == 3) {
            // Mode 3 sprites read fixed slots of GameWorld.cells from index 660 on, and the
            // post-increments advance GameWorld counters on every paint, so painting drives these
            // animations.
            int angelX = GameWorld.toScaled(GameWorld.cells[678]) - clipX;
            int angelY = GameWorld.toScaled(GameWorld.cells[679]) - GameWorld.fromCell(2) - clipY;
            cgSprite.paint(graphics, angelX, angelY, 0, 0);
            int rsX = GameWorld.toScaled(GameWorld.cells[660]) - clipX;
            int rsY = GameWorld.toScaled(GameWorld.cells[661]) - clipY - 5;
            int lightningFrame = GameWorld.cells[666];
            int lightningTick = GameWorld.cells[664]++;
            if (lightningFrame != 0) rsY -= 6;
            rsSprites[0].paint(graphics, rsX, rsY, lightningFrame, lightningTick);

            angelX = GameWorld.toScaled(GameWorld.cells[678]) - clipX;
            angelY = GameWorld.toScaled(GameWorld.cells[679]) - GameWorld.fromCell(2) - clipY;
            int hoverFrame = lightningFrame;
            // player[16] is a state: 0 and 1 pick hover frame 1, 2 picks 2. The overlay shows
            // frame 3 in state 0 and frame 4 in state 1; once player[18] reaches animation 4's
            // frame count, the state becomes 2, both counters restart, and the overlay stops.
            if (GameWorld.player[16] < 2) {
                hoverFrame = 1;
            } else if (GameWorld.player[16] == 2) {
                hoverFrame = 2;
            }
            cgSprite.paint(graphics, angelX, angelY, hoverFrame, GameWorld.player[17]++);

            if (GameWorld.player[16] < 1) {
                hoverFrame = 3;
            } else if (GameWorld.player[16] == 1) {
                hoverFrame = 4;
                if (GameWorld.player[18] >= cgSprite.getFrameCount(4)) {
                    GameWorld.player[16] = 2;
                    GameWorld.player[18] = 0;
                    GameWorld.player[17] = 0;
                }
            }
            if (GameWorld.player[16] < 2) {
                cgSprite.paint(graphics, angelX, angelY, hoverFrame, GameWorld.player[18]++);
            }
        }

        // Draw item objects and number popups
        for (int i = 0; i < 20; i++) {
            int base;
            int sx;
            int sy;
            int bulletType;
            // Item records are 17 ints in bulletData: [13] non-zero is active and 3 shows a
            // number, [14] type, [16] number value.
            base = i * 17;
            if (GameWorld.bulletData[base + 13] != 0) {
                sx = GameWorld.toScaled(GameWorld.bulletData[base]);
                sy = GameWorld.toScaled(GameWorld.bulletData[base + 1]);
                bulletType = GameWorld.bulletData[base + 14];
                if (GameWorld.bulletData[base + 13] == 3) {
                    // The value is written right-aligned into timerText's six chars, with leading
                    // zeros blanked but one digit kept: 250 becomes '   250', 0 becomes '     0',
                    // and digits beyond six are dropped. The shared buffer is rewritten before
                    // each popup draws.
                    int scoreVal = GameWorld.bulletData[base + 16];
                    int digitIdx = 0;
                    while (digitIdx < 6) {
                        char ch;
                        if (scoreVal <= 0 && digitIdx != 0) {
                            ch = ' ';
                        } else {
                            ch = (char) ('0' + scoreVal % 10);
                        }
                        timerText.setChar(timerText.getLength() - digitIdx - 1, ch);
                        scoreVal /= 10;
                        digitIdx++;
                    }
                    GameScreen.drawLabel(graphics, (sx - clipX) - 16, (sy - clipY) - 28, 0, timerText, 6, 17);
                } else if (bulletType >= 50) {
                    // Types 50 to 99 are pack frames with their own lift: 50 gives frame 5 raised
                    // 12, 51 frame 4 raised 10, 52 frame 6 raised 12, 53 frame 8 raised 10, and
                    // the rest frame 7 raised 21. Types of 100 or more draw nothing.
                    if (bulletType < 100) {
                        int bulletRenderFrame;
                        int bulletRenderSub;
                        if (bulletType == 51) {
                            bulletRenderFrame = 4;
                            bulletRenderSub = 10;
                        } else if (bulletType == 52) {
                            bulletRenderFrame = 6;
                            bulletRenderSub = 12;
                        } else if (bulletType == 50) {
                            bulletRenderFrame = 5;
                            bulletRenderSub = 12;
                        } else if (bulletType == 53) {
                            bulletRenderFrame = 8;
                            bulletRenderSub = 10;
                        } else {
                            bulletRenderFrame = 7;
                            bulletRenderSub = 21;
                        }
                        packSprite.paint(graphics, sx - clipX - 6, sy - clipY - bulletRenderSub,
                                bulletRenderFrame, 0);
                    }
                } else {
                    // Types below 50 pick the item frame directly.
                    itemSprite.paint(graphics, sx - clipX - 12, sy - clipY - 21,
                            bulletType, 0);
                }
            }
        }

        // Draw switch objects in mode 6
        if (GameWorld.gameMode == 6) {
            // Four 12-int records in bossData; [8] equal to 2 hides one.
            int ei = 0;
            while (ei < 4) {
                int ebase = ei * 12;
                int sx = GameWorld.toScaled(GameWorld.bossData[ebase]);
                int sy = GameWorld.toScaled(GameWorld.bossData[ebase + 1]);
                int frame = GameWorld.bossData[ebase + 4];
                if (GameWorld.bossData[ebase + 8] != 2) {
                    switchSprite.paint(graphics, sx - clipX, sy - clipY,
                            GameWorld.bossData[ebase + 6], frame);
                }
                ei++;
            }
        }

        // Draw all enemies
        for (int i = 0; i < GameWorld.enemyCount; i++) {
            // Enemy records are 21 ints in enemies2: [13] state (3 skips drawing, 20 uses the next
            // sprite index), [14] type choosing the sprite, and [12] of -1 passes 4 as the paint
            // flag.
            int base = i * 21;
            if (GameWorld.enemies2[base + 13] != 3) {
                int sx = GameWorld.toScaled(GameWorld.enemies2[base]);
                int sy = GameWorld.toScaled(GameWorld.enemies2[base + 1]);
                int frame = GameWorld.enemies2[base + 4];
                int flipBit = 0;
                int enemyType = GameWorld.enemies2[base + 14];
                if (GameWorld.enemies2[base + 12] == -1) flipBit = 4;
                if (GameWorld.enemies2[base + 13] == 20) enemyType++;

                // In states 2 and 5 the sprite is shifted by a per-type amount, some by a fraction
                // of a frame width.
                if (GameWorld.enemies2[base + 13] == 2 || GameWorld.enemies2[base + 13] == 5) {
                    if (GameWorld.enemies2[base + 14] == 1) {
                        sy += enemySprites[enemyType].getFrameWidth(4) / 3;
                        sx += 2;
                    } else if (GameWorld.enemies2[base + 14] == 0) {
                        sy--;
                        sx += 2;
                    } else if (GameWorld.enemies2[base + 14] == 4
                            || GameWorld.enemies2[base + 14] == 2
                            || GameWorld.enemies2[base + 14] == 3) {
                        sy += enemySprites[enemyType].getFrameWidth(4) / 2;
                        sx += 2;
                    } else if (GameWorld.enemies2[base + 14] == 6
                            || GameWorld.enemies2[base + 14] == 7) {
                        sy += enemySprites[enemyType].getFrameWidth(5) / 2;
                        sy -= 2;
                        sx += 2;
                    } else if (GameWorld.enemies2[base + 14] == 5) {
                        sy -= 2;
                        sx++;
                    }
                }
                enemySprites[enemyType].paint(graphics, sx - clipX - 12, sy - clipY - 20,
                        GameWorld.enemies2[base + 6], frame, flipBit, 0);
            }
        }

        // Draw bubble sprites
        for (int i = 0; i < 10; i++) {
            int base = i * 18;
            // Bubble records are 18 ints in enemyData; bit 0 of [13] marks one as shown.
            if ((GameWorld.enemyData[base + 13] & 1) != 0) {
                int frame = GameWorld.enemyData[base + 4];
                int sx = GameWorld.toScaled(GameWorld.enemyData[base]);
                int sy = GameWorld.toScaled(GameWorld.enemyData[base + 1]);
                bubbleSprite.paint(graphics, sx - clipX - 14, sy - clipY - 20 - 5,
                        GameWorld.enemyData[base + 6], frame);
            }
        }

        // Draw hero character
        int heroRenderSx = GameWorld.toScaled(GameWorld.hero[0]);
        int heroRenderSy = GameWorld.toScaled(GameWorld.hero[1]);
        int heroFrame = GameWorld.hero[4];
        int heroFlipBit = 0;
        if (GameWorld.hero[12] == -1) heroFlipBit = 4;
        // A positive hero[22] makes the hero blink: he is drawn only while bit 2 is clear, so 1 to
        // 3 show, 4 to 7 hide, 8 to 11 show; zero or below always draws.
        if (GameWorld.hero[22] <= 0 || (GameWorld.hero[22] >> 2 & 1) == 0) {
            charSprite.paint(graphics, (heroRenderSx - clipX) - 12, (heroRenderSy - clipY) - 20,
                    GameWorld.hero[6], heroFrame, heroFlipBit, 0);
        }

        // Draw head sprite
        if (GameWorld.comboCount == 2 || GameWorld.gameMode == 3 || GameWorld.gameMode == 6) {
            int headSx;
            int headSy;
            int headSequence;
            // Combo state 2 shows it at the fixed screen centre with animation 1; modes 3 and 6
            // use player's position and player[6], and a negative animation hides it. player[4]
            // advances on every paint.
            if (GameWorld.comboCount == 2) {
                headSx = 88;
                headSy = 104;
                headSequence = 1;
            } else {
                headSx = GameWorld.toScaled(GameWorld.player[0]) - clipX;
                headSy = GameWorld.toScaled(GameWorld.player[1]) - clipY;
                headSequence = GameWorld.player[6];
            }
            if (headSequence >= 0) {
                headSprite.paint(graphics, headSx, headSy,
                        headSequence, GameWorld.player[4]++);
            }
        }

        // Draw head effect objects
        if (GameWorld.comboCount == 2 || GameWorld.gameMode == 3 || GameWorld.gameMode == 6) {
            // Thirty 16-int records in GameWorld.enemies (i << 4 is i * 16), active while [14] is
            // non-zero.
            for (int i = 0; i < 30; i++) {
                int s = i << 4;
                if (GameWorld.enemies[s + 14] != 0) {
                    int shotSx = GameWorld.toScaled(GameWorld.enemies[s]);
                    int shotSy = GameWorld.toScaled(GameWorld.enemies[s + 1]);
                    int shotType = GameWorld.enemies[s + 6];
                    int shotFrame = GameWorld.enemies[s + 4];
                    shotSx -= clipX;
                    shotSy -= clipY;
                    headEffectSprite.paint(graphics, shotSx, shotSy,
                            shotType, shotFrame, 6, 0, 3);
                }
            }
        }

        // Draw mode 6 boss and its effects
        if (GameWorld.gameMode == 6) {
            // A non-zero boss[14] shows the boss; boss[13] picks one of the four rsSprites that
            // loadRoster loads for type 6.
            if (GameWorld.boss[14] != 0) {
                int bossAnim = GameWorld.boss[13];
                int bossSx = GameWorld.toScaled(GameWorld.boss[0]) - clipX;
                int bossSy = GameWorld.toScaled(GameWorld.boss[1]) - clipY;
                int bossFrame = GameWorld.boss[4];
                int bossSequence = GameWorld.boss[6];
                rsSprites[bossAnim].paint(graphics, bossSx, bossSy - 8, bossSequence, bossFrame);
            }
            // Fifteen 15-int effect records, shown while [13] is non-zero.
            for (int i = 0; i < 15; i++) {
                int ebase = i * 15;
                if (GameWorld.effects[ebase + 13] != 0) {
                    int esx = GameWorld.toScaled(GameWorld.effects[ebase]) - clipX;
                    int esy = GameWorld.toScaled(GameWorld.effects[ebase + 1]) - clipY;
                    int erenderFrame = GameWorld.effects[ebase + 4];
                    int erenderSequence = GameWorld.effects[ebase + 6];
                    rsoSprite.paint(graphics, esx, esy, erenderSequence, erenderFrame, 3, 0);
                }
            }
        }

        // Draw chase sprites in scrolling modes 1 and 2
        int vw = 176;
        // vw and drawX first hold the left and top of the map area, non-zero when the map is
        // smaller than the view and centred like clipX, and are then reused as frame step and
        // scroll-line position.
        int drawX = clipX;
        int frameOffset = 0;
        int piecePos = 0;
        if (GameWorld.gameMode == 1 || GameWorld.gameMode == 2) {
            drawX = 0;
            vw = 0;
            int drawW = 176;
            int drawH = 208;
            if (GameWorld.fromCell(GameWorld.mapWidth) < 176) {
                vw = (176 - GameWorld.fromCell(GameWorld.mapWidth)) / 2;
                drawW = GameWorld.fromCell(GameWorld.mapWidth);
            }
            if (GameWorld.fromCell(GameWorld.mapHeight) < 208) {
                drawX = (208 - GameWorld.fromCell(GameWorld.mapHeight)) / 2;
                drawH = GameWorld.fromCell(GameWorld.mapHeight);
            }
            graphics.setClip(vw, drawX, drawW, drawH);
            animTick++;
            if (GameWorld.gameMode == 1) {
                // Mode 1 stacks copies of strip 1 down the vertical scroll line, getFrameWidth(1)
                // apart, until y passes 208 plus one step; each copy's frame runs 2 ahead of the
                // one above.
                vw = chaseSprite.getFrameWidth(1);
                drawX = GameWorld.toScaled(GameWorld.scrollOffset) - clipX;
                do {
                    chaseSprite.paint(graphics, drawX, piecePos, 1,
                            animTick + frameOffset, 6, GameWorld.currentLevel);
                    piecePos += vw;
                    frameOffset += 2;
                } while (piecePos < vw + 208);
            } else if (GameWorld.gameMode == 2) {
                // Mode 2 does the same along the horizontal scroll line, stepping by strip 0's
                // frame height until x passes 176 plus one step.
                drawX = GameWorld.toScaled(GameWorld.scrollOffset) - clipY;
                vw = chaseSprite.getFrameHeight(0);
                do {
                    chaseSprite.paint(graphics, piecePos, drawX, 0,
                            animTick + frameOffset, 6, GameWorld.currentLevel);
                    piecePos += vw;
                    frameOffset += 2;
                } while (piecePos <= vw + 176);
            }
            // Thirty 22-int records in bulletData2, drawn with the chase animation while [13] is
            // non-zero.
            for (int i = 0; i < 30; i++) {
                int ebase = i * 22;
                if (GameWorld.bulletData2[ebase + 13] != 0) {
                    int esx = GameWorld.toScaled(GameWorld.bulletData2[ebase]) - clipX;
                    int esy = GameWorld.toScaled(GameWorld.bulletData2[ebase + 1]) - clipY;
                    int erenderSequence = GameWorld.bulletData2[ebase + 6];
                    int erenderFrame = GameWorld.bulletData2[ebase + 4];
                    chaseSprite.paint(graphics, esx, esy, erenderSequence, erenderFrame,
                            6, GameWorld.currentLevel);
                }
            }
        }

        // Draw HUD (unless in scenes 11/12)
        if (GameScreen.sceneId != 11 && GameScreen.sceneId != 12) {
            Graphics hudGfx = graphics;
            int scoreDigit;

            // effectTick advances only when the HUD is shown.
            effectTick++;
            stripImage.paintFrame(hudGfx, 0, 0, 0, GameWorld.currentLevel, 0, 0);
            // The score from hero[14] is written right-aligned into eight chars with leading
            // blanks, the same scheme as the popups: 1234 shows as '    1234'.
            scoreDigit = GameWorld.hero[14];
            for (int scoreIdx = 0; scoreIdx < 8; scoreIdx++) {
                char scoreChar;
                if (scoreDigit <= 0 && scoreIdx != 0) {
                    scoreChar = ' ';
                } else {
                    scoreChar = (char) ('0' + scoreDigit % 10);
                }
                scoreText.setChar(scoreText.getLength() - scoreIdx - 1, scoreChar);
                scoreDigit /= 10;
            }
            GameScreen.drawLabel(hudGfx, 14, 2, 0, scoreText, 8, 20);

            // Two digits of hero[17] go into chars 3 and 2 after the 'x ' prefix: 7 gives 'x  7',
            // 12 gives 'x 12', and 123 shows only '23'.
            int levelDigit = GameWorld.hero[17];
            for (int levelIdx = 0; levelIdx < 2; levelIdx++) {
                char levelChar;
                if (levelDigit <= 0 && levelIdx != 0) {
                    levelChar = ' ';
                } else {
                    levelChar = (char) ('0' + levelDigit % 10);
                }
                levelText.setChar(levelText.getLength() - levelIdx - 1, levelChar);
                levelDigit /= 10;
            }
            int hudY = stripImage.getFrameHeight(0) + 5;
            if (GameWorld.gameMode != 8) {
                hudSprite.paint(hudGfx, 17, hudY + 10, 5 + GameWorld.currentLevel,
                        0, 6, 0, 20);
                // While deathCount is positive the label blinks with the same bit-2 test used for
                // the hero.
                if (GameWorld.deathCount <= 0 || (GameWorld.deathCount >> 2 & 1) == 0) {
                    int labelX = 12 + hudSprite.getFrameHeight(5 + GameWorld.currentLevel);
                    GameScreen.drawLabel(hudGfx, labelX, hudY, 0, levelText, 4, 20);
                }
            }

            // Draw difficulty-dependent HUD elements
            if (GameWorld.hardMode) {
                // In hard mode the top-right icon depends on difficulty; otherwise a coin gauge
                // shows while coins are positive.
                switch (GameWorld.difficulty) {
                    case 0:
                        hudSprite.paint(hudGfx, 161, 15, 3, effectTick, 6, 0, 20);
                        // Lives are shown as two digits in killText after its 'x ' prefix.
                        int lifeDigit = GameWorld.defaultLives;
                        for (int lifeIdx = 0; lifeIdx < 2; lifeIdx++) {
                            char lifeChar;
                            if (lifeDigit <= 0 && lifeIdx != 0) {
                                lifeChar = ' ';
                            } else {
                                lifeChar = (char) ('0' + lifeDigit % 10);
                            }
                            killText.setChar(killText.getLength() - lifeIdx - 1, lifeChar);
                            lifeDigit /= 10;
                        }
                        GameScreen.drawLabel(hudGfx, 151, 10 + hudSprite.getFrameWidth(3) + 3,
                                0, killText, 4, 20);
                        break;
                    case 1:
                        hudSprite.paint(hudGfx, 166, 15, 3, effectTick, 6, 0, 20);
                        hudSprite.paint(hudGfx, 166, 15, 4, effectTick, 6, 0, 20);
                        break;
                    case 2:
                        hudSprite.paint(hudGfx, 166, 15, 0, effectTick, 6, 0, 20);
                        // The gauge frame falls from 8 to 0 as energy rises to 525: 525 gives 0,
                        // 262 gives 8 - 2096 / 525 = 8 - 3 = 5, and 0 gives 8.
                        int waterHealth = 8 - 8 * GameWorld.energy / 525;
                        hudSprite.paint(hudGfx, 166, 15, 1, waterHealth, 6, 0, 20);
                        break;
                    case 3:
                        hudSprite.paint(hudGfx, 166, 15, 2, effectTick, 6, 0, 20);
                        break;
                }
            } else if (GameWorld.coins > 0) {
                hudSprite.paint(hudGfx, 166, 15, 0, effectTick, 6, 0, 20);
                // The same gauge over 200 coins: 100 coins gives 8 - 4 = 4.
                int coinHealth = 8 - 8 * GameWorld.coins / 200;
                hudSprite.paint(hudGfx, 166, 15, 1, coinHealth, 6, 0, 20);
            }

            // Draw the red bar gauge in mode 6
            if (GameWorld.gameMode == 6) {
                // Red bar: player[20] + 1 full 29-pixel segments, 31 pixels apart from x 10, then
                // one partial segment of 29 * player[19] / 50. Example: player[20] 1 and
                // player[19] 25 draw full segments at x 10 and 41 and a 14-pixel part at 72.
                int barWidth;
                int barIndex = -1;
                Graphics hbGfx = graphics;
                hbGfx.setClip(0, 0, 176, 208);
                hbGfx.setColor(0xff0000);
                while (barIndex <= GameWorld.player[20]) {
                    if (barIndex < GameWorld.player[20]) {
                        barWidth = 29;
                    } else {
                        barWidth = 29 * GameWorld.player[19] / 50;
                    }
                    hbGfx.fillRect(10 + (barIndex + 1) * 31, 16, barWidth, 8);
                    barIndex++;
                }
            }

            // While bonusFlag is positive, GameScreen.paint draws over the HUD.
            if (GameWorld.bonusFlag > 0) {
                GameScreen.paint(hudGfx);
            }
        }

        // On screen 6 the slot icons are drawn last, over the whole scene.
        if (GameCanvas.getScreen() == 6) {
            GameScreen.drawSlotIcons(graphics);
        }
    }

    // Initialize a tile layer with map tile data.
    // layer: 0-3, mode: tile flags, mapLayer: map layer ID
    public static void initLayer(int layer, int mode, int mapLayer, boolean flagA, boolean flagB) {
        // Room for four layers is allocated on first use; the loop writes -1 into each layer's
        // map-layer slot, which the lines below overwrite for this layer.
        if (layerData == null) {
            layerData = new int[48];
            int recordStart = 0;
            while (recordStart < 48) {
                layerData[recordStart] = -1;
                recordStart += 12;
            }
            layerImages = new Image[4];
            layerGraphics = new Graphics[4];
        }

        int base = layer * 12;
        layerData[base + 1] = mode;
        layerData[base] = mapLayer;
        // The map size in cells comes from the low byte of enemyXs and enemyYs for mapLayer.
        layerData[base + 2] = GameWorld.enemyXs[mapLayer] & 255;
        layerData[base + 3] = GameWorld.enemyYs[mapLayer] & 255;
        // Integer.MAX_VALUE as the last repaint position makes the first paintScene's tile
        // distance large enough to repaint the whole buffer.
        layerData[base + 4] = Integer.MAX_VALUE;
        layerData[base + 5] = Integer.MAX_VALUE;
        layerData[base + 6] = 0;
        layerData[base + 7] = 0;
        // Viewport origin 0,0 and size 176 by 208, the full screen.
        layerData[base + 8] = 176;
        layerData[base + 9] = 208;

        int lw;
        int lh;
        // backgroundStride is shared by all layers and taken from the low byte of backgroundId.
        backgroundStride = GameWorld.backgroundId & 255;
        lw = bufferWidth;
        lh = bufferHeight;

        // The buffer and its size in [10] and [11] are set only when this layer has no image;
        // later calls keep the existing buffer and size.
        if (layerImages[layer] == null) {
            layerData[base + 10] = lw;
            layerData[base + 11] = lh;
            layerImages[layer] = Image.createImage(lw, lh);
            layerGraphics[layer] = layerImages[layer].getGraphics();
        }
    }

    /**
     * Drops buffers and layerData together; with them gone, paintScene's tile pass fails inside
     * its try and skips the tile layer until initLayer runs again.
     */
    public static void releaseLayers() {
        if (layerData != null) {
            int i = 0;
            while (i < 4) {
                layerGraphics[i] = null;
                layerImages[i] = null;
                i++;
            }
            layerData = null;
        }
    }

    // Load tile images and map animation for the given map.
    public static void loadTiles(int mapId) {
        // tileImages is allocated once with two slots; the chase animation is reloaded on every
        // call, but the tile sheet and map animation only when mapId changes.
        tileImageCount = 2;
        if (tileImages == null) {
            tileImages = new Image[tileImageCount];
        }
        chaseSprite = Animation.load("/chase", GameWorld.currentLevel, 4);
        if (currentMap != mapId) {
            // Clearing the slot first leaves the old sheet unreferenced while the new one loads.
            tileImages[0] = null;
            tileImages[0] = GameShow.loadImage(new StringBuffer().append("/tiles")
                    .append(mapId).append(".png").toString());
            mapSprite = Animation.load(new StringBuffer().append("/ma").append(mapId)
                    .append("_nf").toString());
            // A map without its own animation falls back to map 1's.
            if (mapSprite == null) {
                mapSprite = Animation.load("/ma1_nf");
            }
            currentMap = mapId;
        }
    }

    // Reload character sprite and bubble sprite.
    public static void reloadCharacter() {
        // Each old reference is cleared before its load, as in loadTiles; call this after
        // GameWorld.currentLevel changes.
        charSprite = null;
        charSprite = Animation.load(new StringBuffer().append("/char")
                .append(GameWorld.currentLevel).append("_nf_l").toString());
        bubbleSprite = null;
        bubbleSprite = Animation.load(new StringBuffer().append("/bb")
                .append(GameWorld.currentLevel).toString());
    }

    // Load the mode-specific sprite sets for game modes 3 and 6.
    public static void loadRoster(int type) {
        // Type 3 loads one sprite for the current level; type 6 loads four fixed ones plus
        // rsoSprite; any other type clears both.
        if (type == 3) {
            rsSprites = new Animation[1];
            rsSprites[0] = Animation.load(new StringBuffer().append("/rs").append(GameWorld.currentLevel).toString());
        } else if (type == 6) {
            rsSprites = new Animation[4];
            int i = 0;
            while (i < 4) {
                rsSprites[i] = Animation.load(new StringBuffer().append("/rs").append(i).toString());
                i++;
            }
            rsoSprite = Animation.load("/rso_nf");
        } else {
            rsSprites = null;
            rsoSprite = null;
        }
    }
}
