/*
 * Draws one frame of a tile-map game scene and its HUD on a 240x320 screen, and holds the sprites,
 * tile sheet and text buffers that drawing needs. loadAssets (phase 0, then phase 1), loadTiles,
 * loadSpecialSprites and setTileLayer fill the static fields that render reads, and unloadAssets
 * and clearTileLayer release them. Each render call computes a camera from a point in positions,
 * eases and clamps it into viewX/viewY, and repaints only newly exposed tile columns or rows into
 * a wrap-around buffer, or straight onto the screen when no buffer exists. It then draws world
 * objects from World's flat int arrays, shifted by the view, and finishes with the HUD. Outside
 * the tile pass, render uses the sprite fields without null checks, so the matching loaders must
 * run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuRenderer
{
    public static Animation charSprite;
    public static Animation ballSprite;
    /**
     * Nine sheets loaded from "/en00" to "/en08", indexed by an enemy's type field, or by that
     * type plus one while the enemy is in state 20.
     */
    private static Animation[] enemySprites;
    private static Animation itemSprites;
    private static Animation packSprites;
    /**
     * Six slots, but only slots 0 and 5 are ever loaded. render draws most doors from slot 0 and
     * the remaining kind from slot 5.
     */
    public static Animation[] doorSprites;
    private static Animation headSprite;
    public static Animation headEffectSprite;
    public static Animation cageSprite;
    /**
     * Holds one character-specific sheet after loadSpecialSprites(3), four shared sheets after
     * loadSpecialSprites(6), and is null otherwise. render indexes it in level types 3 and 6.
     */
    public static Animation[] resultSprites;
    public static Animation resultOverlaySprite;
    private static Animation switchSprite;
    private static Animation hudSprites;
    public static Animation chaseSprite;
    /**
     * Incremented once per rendered frame on chase levels, and used as the base animation frame
     * for the chase wall.
     */
    private static int animTick;
    /**
     * Incremented every frame the HUD is drawn, and passed as the frame for animated HUD icons.
     */
    private static int frameCounter;
    /**
     * render reads the camera target's x from positions[positionIndex] and its y from the next
     * entry, both in world units that World.toPixel converts.
     */
    public static int[] positions;
    public static int positionIndex;
    /**
     * Starts true. While it stays set, the camera eases slowly in scenes 47, 48 and 28, and in any
     * other scene it snaps to its target once and then clears.
     */
    public static boolean cameraInit;
    /**
     * Eased camera position kept across frames. Each frame it moves a fraction of the way toward
     * the clamped target.
     */
    private static int smoothX;
    private static int smoothY;
    /**
     * Final top-left of the visible area in map pixels. Every sprite is drawn at its pixel
     * position minus these values, and they are negative when the map is smaller than the screen.
     */
    private static int viewX;
    private static int viewY;
    /**
     * Fixed-length buffers that render refills each frame with right-aligned digits, so they must
     * be built by loadAssets(1) before render runs.
     */
    private static TextBuffer scoreText;
    private static TextBuffer countText;
    private static TextBuffer bonusText;
    private static TextBuffer valueText;
    /**
     * Indexed by a tile byte from the current tile layer. World.fromTile turns the entry into the
     * pixel offset used to pick a cell from the tile sheet.
     */
    private static final int[] tileTypeMap;
    /**
     * Setting this forces render to repaint the whole tile buffer on the next frame; render clears
     * it again.
     */
    public static boolean forceRedraw;
    /**
     * The tile-aligned values of 255 and 335, set once in the static block. Adding 16 to each
     * gives a wrap buffer one tile larger than the aligned size.
     */
    private static final int alignedViewWidth;
    private static final int alignedViewHeight;
    private static final int tileWrapW;
    private static final int tileWrapH;
    /**
     * 48 ints made of four 12-int records, one per setTileLayer slot; render reads only the first
     * record. Fields: [0] layer id into World.tileLayers, [1] flags (low 6 bits give the sheet,
     * bit 7 gives skip-empty), [2]/[3] layer size in tiles, [4]/[5] view origin last painted,
     * [6]/[7] screen origin, [8]/[9] blit size, [10]/[11] wrap buffer size.
     */
    private static int[] tileState;
    /**
     * Four slots, of which render uses only slot 0. When tileGraphics[0] is null, render paints
     * tiles directly onto the screen instead of into a buffer.
     */
    private static Image[] tileImages;
    private static Graphics[] tileGraphics;
    private static int tileSheetCount;
    /**
     * Two slots, and loadTiles fills only slot 0. It is null after unloadAssets until loadTiles
     * runs again.
     */
    private static Image[] tileSheets;
    /**
     * -1 means no sheet is loaded. loadTiles reloads only when the requested set differs, so
     * unloadAssets resets this to force a reload.
     */
    private static int currentTileSet;

    /**
     * Phase 0 loads every gameplay sprite and phase 1 builds the HUD text buffers; any other phase
     * does nothing. World.characterId must be set before phase 0, because it selects the player
     * and ball sheets.
     */
    public static void loadAssets(int phase)
    {
        try
        {
            switch (phase)
            {
                case 0:

                    hudSprites = Animation.load("/hud_l");
                    itemSprites = Animation.load("/items_l");
                    packSprites = Animation.load("/pck_l");
                    doorSprites = new Animation[6];
                    doorSprites[0] = Animation.load("/door_l");
                    doorSprites[5] = Animation.load("/de_l");
                    charSprite = Animation.load(new StringBuffer().append("/char").append(World.characterId).append("_low").toString());
                    ballSprite = Animation.load(new StringBuffer().append("/bb").append(World.characterId).toString());
                    enemySprites = new Animation[9];

                    // Loads the nine enemy sheets "/en00" to "/en08". This depends on i staying a
                    // single digit.
                    for (int i = 0; i < 9; ++i)
                        enemySprites[i] = Animation.load(new StringBuffer().append("/en0").append(i).toString());

                    headSprite = Animation.load("/hd_low");
                    headEffectSprite = Animation.load("/hde_low");
                    switchSprite = Animation.load("/b_sw_l");
                    cageSprite = Animation.load("/cg_l");
                    break;
            }

            // The second switch runs after loading. For phase 0 it calls the garbage collector and
            // returns, and for phase 1 it builds the buffers.
            switch (phase)
            {
                case 0:

                    System.gc();
                    return;

                case 1:

                    // The buffers are filled to full length so that render's setCharAt calls,
                    // which index from length() - 1 down, always stay in range.
                    scoreText = new TextBuffer(8, 8);
                    scoreText.setLength(8);
                    countText = new TextBuffer(4, 4);
                    countText.setLength(4);
                    // The first two characters are fixed as "x " and render writes only the last
                    // two. For example, a count of 7 becomes "x  7", 12 becomes "x 12", and 123
                    // shows only "x 23".
                    countText.setCharAt(0, 'x');
                    countText.setCharAt(1, ' ');
                    bonusText = new TextBuffer(4, 4);
                    bonusText.setLength(4);
                    bonusText.setCharAt(0, 'x');
                    bonusText.setCharAt(1, ' ');
                    valueText = new TextBuffer(6, 6);
                    valueText.setLength(6);
                    break;
            }
        }
        catch (Exception ex)
        {
            // Any failure during loading only sets the error flag. Assets loaded before the
            // failure stay assigned, and later ones stay null.
            MainCanvas.errorState = 1;
        }
        catch (OutOfMemoryError ex)
        {
            // OutOfMemoryError is a subclass of Error, so this clause has to come before the Error
            // clause, or the compiler rejects it as unreachable.
            MainCanvas.errorState = 1;
        }
        catch (Error ex)
        {
            MainCanvas.errorState = 1;
        }
    }

    /**
     * Drops every reference this class holds so the memory can be reclaimed. After this call,
     * loadAssets, loadTiles and setTileLayer must all run again before render.
     */
    public static void unloadAssets()
    {
        hudSprites = null;
        itemSprites = null;
        packSprites = null;
        doorSprites = null;
        charSprite = null;
        ballSprite = null;

        if (enemySprites != null)
        {
            for (int i = 0; i < 9; ++i)
                enemySprites[i] = null;
        }

        enemySprites = null;
        headSprite = null;
        headEffectSprite = null;
        switchSprite = null;
        cageSprite = null;

        if (tileSheets != null)
        {
            tileSheets[1] = null;
            tileSheets[0] = null;
        }

        tileSheets = null;
        // Resetting this to -1 makes the next loadTiles call reload the sheet even if it asks for
        // the same set.
        currentTileSet = -1;
        scoreText = null;
        countText = null;
        bonusText = null;
        valueText = null;
        // Also nulls tileState. Until setTileLayer runs again, render's tile pass throws and the
        // empty catch skips it.
        clearTileLayer();
        resultSprites = null;
        System.gc();
    }

    public static void render(Graphics g)
    {
        // Centres the target point: half the 240x320 screen is subtracted. For example, a target
        // at pixel (500, 400) gives camX 380 and camY 240.
        int camX = World.toPixel(positions[positionIndex]) - 240 / 2;
        int camY = World.toPixel(positions[positionIndex + 1]) - 320 / 2;

        // A bound below zero switches that side off. The left bound applies only when the bound
        // plus one screen width still fits inside the map.
        if (World.cameraMinX >= 0 && camX < World.toPixel(World.cameraMinX) && World.toPixel(World.cameraMinX) + 240 < World.fromTile(World.mapWidth))
            camX = World.toPixel(World.cameraMinX);

        if (World.cameraMinY >= 0 && camY < World.toPixel(World.cameraMinY) && World.toPixel(World.cameraMinY) + 320 < World.fromTile(World.mapHeight))
            camY = World.toPixel(World.cameraMinY);

        // Pulls the view back so its right edge sits at cameraMaxX, but only when doing so leaves
        // camX at zero or more.
        if (World.cameraMaxX >= 0 && camX + 240 > World.toPixel(World.cameraMaxX) && World.toPixel(World.cameraMaxX) - 240 >= 0)
            camX = World.toPixel(World.cameraMaxX) - 240;

        // Bottom-edge counterpart of the right-edge clamp. It lifts camY so the view ends at
        // cameraMaxY when that leaves camY at zero or more.
        if (World.cameraMaxY >= 0 && camY + 320 > World.toPixel(World.cameraMaxY) && World.toPixel(World.cameraMaxY) - 320 >= 0)
            camY = World.toPixel(World.cameraMaxY) - 320;

        if (cameraInit)
        {
            // In scenes 47, 48 and 28 the camera drifts slowly and cameraInit stays set. In any
            // other scene it jumps to the target once.
            if (World.sceneState != 47 && World.sceneState != 48 && World.sceneState != 28)
            {
                smoothX = camX;
                smoothY = camY;
                cameraInit = false;
            }
            else
            {
                // Subtraction binds tighter than the shift, so this adds (camX - smoothX) >> 5. A
                // gap of 64 moves the camera by 2. A positive gap under 32 moves it by 0, while a
                // negative gap moves at least -1, because the arithmetic shift rounds down.
                if (smoothX != camX)
                    smoothX += camX - smoothX >> 5;

                if (smoothY != camY)
                    smoothY += camY - smoothY >> 5;

                // Replacing the target with the eased value makes the quarter-step below a no-op
                // for this frame.
                camX = smoothX;
                camY = smoothY;
            }
        }

        // Normal easing covers a quarter of the gap each frame. A gap of 100 moves by 25, then 18,
        // and so on, and stops when a positive gap falls below 4.
        if (smoothX != camX)
            smoothX += camX - smoothX >> 2;

        if (smoothY != camY)
            smoothY += camY - smoothY >> 2;

        viewX = smoothX;
        viewY = smoothY;

        if (viewX < 0)
            viewX = 0;

        if (viewY < 0)
            viewY = 0;

        // A map narrower than the screen is centred with a negative view. For example, a
        // 160-pixel-wide map gives (160 - 240) >> 1 = -40, so drawing starts 40 pixels in from the
        // left.
        if (World.fromTile(World.mapWidth) < 240)
            viewX = World.fromTile(World.mapWidth) - 240 >> 1;
        else if (viewX + 240 > World.fromTile(World.mapWidth))
            viewX = World.fromTile(World.mapWidth) - 240;

        if (World.fromTile(World.mapHeight) < 320)
            viewY = World.fromTile(World.mapHeight) - 320 >> 1;
        else if (viewY + 320 > World.fromTile(World.mapHeight))
            viewY = World.fromTile(World.mapHeight) - 320;

        // Clears the whole screen to black, so any area not covered by tiles or sprites stays
        // black.
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);

        // Tile layer: repaint newly exposed columns and rows, then blit the wrapped buffer
        try
        {
            // Any exception in the tile pass, including a null tileState, tileGraphics or
            // tileSheets, lands in the empty catch below. The tile layer is then missing for that
            // frame, and tileState[4]/[5] are not updated.
            g.setClip(0, 0, 240, 320);
            int paintOriginX = viewX;
            int paintOriginY = viewY;
            int paintShiftX = 0;
            int paintShiftY = 0;
            int wrapWidth = paintOriginX;
            int wrapHeight = paintOriginY;
            int columns = 0;
            int rows = 0;
            Graphics frontGraphics = g;
            boolean slowMode = false;
            Graphics tileTarget;

            // Without a buffer, the view is painted straight onto the screen. columns = 9 sends
            // this onto the full-repaint path below, so every row is redrawn every frame, with
            // wrapWidth/wrapHeight acting as the screen limits.
            if ((tileTarget = tileGraphics[0]) == null)
            {
                paintShiftX = tileState[6] - World.tileRemainder(paintOriginX);
                paintShiftY = tileState[7] - World.tileRemainder(paintOriginY);
                columns = 9;
                rows = 0;
                tileTarget = frontGraphics;
                slowMode = true;
                wrapWidth = tileState[8];
                wrapHeight = World.fromTile(World.toTile(tileState[9] + 15)) + 1;
            }
            else
            {
                // With a buffer, the view origin modulo the buffer size is where the view's
                // top-left lands inside the wrap buffer. For example, with a 272-pixel-wide
                // buffer, viewX 300 gives a shift of 28.
                paintShiftX = paintOriginX % tileState[10];
                paintShiftY = paintOriginY % tileState[11];
                // columns counts tile columns and rows counts tile rows scrolled since the last
                // paint. The Integer.MAX_VALUE placeholders written by setTileLayer make the first
                // difference large, which forces a full repaint.
                columns = World.toTile(paintOriginX) - World.toTile(tileState[4]);
                rows = World.toTile(paintOriginY) - World.toTile(tileState[5]);

                if (columns < 0)
                    columns = -columns;

                if (rows < 0)
                    rows = -rows;

                wrapWidth = tileState[10];
                wrapHeight = tileState[11];
            }

            if (forceRedraw)
            {
                columns = 9;
                forceRedraw = false;
            }

            // Scrolling more than 8 tiles, a forced redraw, or slow mode drops the column strips
            // and repaints every row instead. The row count comes from toTile(wrapHeight + 15).
            if (columns > 8 || rows > 8)
            {
                columns = 0;
                rows = World.toTile(wrapHeight + 15);
            }

            // Repaints the new whole columns at their wrapped buffer positions. Each column spans
            // the buffer's height in tiles, starting from the view's top tile row.
            if (columns > 0)
            {
                int drawX = World.alignTile(paintShiftX);
                int drawY = World.alignTile(paintShiftY);
                int tileX = World.toTile(paintOriginX);
                int tileY = World.toTile(paintOriginY);
                // mapIndex indexes the view's top-left tile in the layer, which is row-major with
                // tileState[2] tiles per row. heightLayerIndex is its column, which is used for the
                // height layer.
                int mapIndex = tileY * tileState[2] + tileX;
                int heightLayerIndex = tileX + 0;

                // When scrolling right, the new columns sit at the right edge, so the start moves
                // one view width on, minus columns - 1 tiles, wrapping once modulo the buffer
                // width. When scrolling left, the new columns are already at the view's left edge.
                if (paintOriginX > tileState[4])
                {
                    drawX += World.alignTile(tileState[8] + 15) - World.fromTile(columns - 1);

                    if (drawX >= tileState[10])
                        drawX -= tileState[10];

                    int overflow = World.toTile(tileState[8] + 15) - (columns - 1);
                    mapIndex += overflow;
                    heightLayerIndex += overflow;
                    tileX += overflow;
                }

                // Defaults from the flags byte apply to tiles outside the map. Tiles inside the
                // map always use sheet 0 and are always drawn.
                int sheet = tileState[1] & 63;
                boolean skipEmpty = (tileState[1] & 128) != 0;
                int columnStart = mapIndex;
                int heightIndex = heightLayerIndex;

                for (int sx = 0; sx < columns; ++sx)
                {
                    // Starts one row above the first row, because the loop adds a row stride
                    // before each read.
                    int scanTile = columnStart - tileState[2];
                    int sy = tileY - 1;

                    for (int rowsLeft = World.toTile(tileState[11]); rowsLeft > 0; --rowsLeft)
                    {
                        scanTile += tileState[2];
                        ++sy;
                        int shadow = 0;
                        int tileOffset;

                        // Tiles outside the layer bounds get zero offsets. They are drawn as the
                        // sheet's first cell unless skip-empty is set.
                        if (tileX >= 0 && sy >= 0 && tileX < tileState[2] && sy < tileState[3])
                        {
                            // The +2 offset applies to both the height and tile arrays, so their
                            // first two entries are never read as cells.
                            if (World.heightLayers[0] != null)
                                shadow = World.fromTile(World.heightLayers[0][heightIndex + 2]);

                            byte tileByte = World.tileLayers[tileState[0]][scanTile + 2];
                            // The sheet is drawn shifted up by fromTile(type) inside a 16x16 clip,
                            // so only the cell that many tile steps down the sheet shows through.
                            int tileType = tileTypeMap[tileByte];
                            skipEmpty = false;
                            tileOffset = World.fromTile(tileType);
                            sheet = 0;
                        }
                        else
                        {
                            shadow = 0;
                            tileOffset = 0;
                        }

                        if (tileOffset > 0 || !skipEmpty)
                        {
                            tileTarget.setClip(drawX, drawY, 16, 16);

                            // A non-zero height-layer value draws that sheet cell first, and the
                            // tile's own cell is then drawn over it in the same clip.
                            if (shadow > 0)
                                tileTarget.drawImage(tileSheets[sheet], drawX, drawY - shadow, Graphics.TOP | Graphics.LEFT);

                            tileTarget.drawImage(tileSheets[sheet], drawX, drawY - tileOffset, Graphics.TOP | Graphics.LEFT);
                        }

                        drawY += 16;

                        // Wraps back to the top of the buffer, so a column written past the bottom
                        // edge continues at y = 0.
                        if (drawY >= tileState[11])
                            drawY = 0;
                    }

                    ++tileX;
                    drawX += 16;

                    if (drawX >= tileState[10])
                        drawX = 0;

                    ++columnStart;
                    ++heightIndex;
                }
            }

            // Repaints the new full-width rows. In slow mode these are the screen rows, and in
            // buffered mode they are the rows in the wrap buffer.
            if (rows > 0)
            {
                int wrapX;
                int wrapY;
                int startX;
                int virtualY;

                // In slow mode the start and the wrap target are both the screen offset, so one
                // pass across the 240-pixel screen ends when px wraps back to the start.
                if (slowMode)
                {
                    wrapX = paintShiftX;
                    wrapY = paintShiftY;
                    startX = wrapX;
                    virtualY = wrapY;
                }
                else
                {
                    // In buffered mode each row starts at the tile-aligned column of the view and
                    // wraps to 0 at the buffer width, which covers the whole buffer width once.
                    wrapX = 0;
                    wrapY = 0;
                    startX = World.fromTile(World.toTile(paintShiftX));
                    virtualY = World.fromTile(World.toTile(paintShiftY));
                }

                int tileX = World.toTile(paintOriginX);
                int tileY = World.toTile(paintOriginY);
                int mapIndex = tileY * tileState[2] + tileX;
                int heightLayerIndex = tileX + 0;

                // When scrolling down with a buffer, only the bottom rows are new, so the start
                // skips forward to them and wraps modulo the buffer height.
                if (paintOriginY > tileState[5] && !slowMode)
                {
                    virtualY += World.alignTile(tileState[9] + 15) - World.fromTile(rows - 1);

                    if (virtualY >= tileState[11])
                        virtualY -= tileState[11];

                    int overflow = World.toTile(tileState[9] + 15) - (rows - 1);
                    mapIndex += overflow * tileState[2];
                    tileY += overflow;
                }

                int sheet = tileState[1] & 63;
                boolean skipEmpty = (tileState[1] & 128) != 0;

                // A negative start, which happens when viewX is negative on a narrow map, would
                // never be reached again after wrapping to 0. Using it as the wrap target lets the
                // do-while end.
                if (wrapX != startX && startX < 0)
                    wrapX = startX;

                int rowStart = mapIndex;

                for (int sy = 0; sy < rows; ++sy)
                {
                    // All three cursors start one step before the first tile, because the loop
                    // pre-increments them.
                    int scanTile = rowStart - 1;
                    int heightIndex = heightLayerIndex - 1;
                    int px = startX;
                    int tx = tileX - 1;

                    // The row ends only when px returns exactly to startX. That works because both
                    // px and startX advance in whole 16-pixel steps.
                    do
                    {
                        ++scanTile;
                        ++heightIndex;
                        ++tx;
                        int shadow = 0;
                        int tileOffset;

                        if (tx >= 0 && tileY >= 0 && tx < tileState[2] && tileY < tileState[3])
                        {
                            if (World.heightLayers[0] != null)
                                shadow = World.fromTile(World.heightLayers[0][heightIndex + 2]);

                            byte tileByte = World.tileLayers[tileState[0]][scanTile + 2];
                            int tileType = tileTypeMap[tileByte];
                            skipEmpty = false;
                            tileOffset = World.fromTile(tileType);
                            sheet = 0;
                        }
                        else
                        {
                            shadow = 0;
                            tileOffset = 0;
                        }

                        if (tileOffset > 0 || !skipEmpty)
                        {
                            tileTarget.setClip(px, virtualY, 16, 16);

                            if (shadow > 0)
                                tileTarget.drawImage(tileSheets[sheet], px, virtualY - shadow, Graphics.TOP | Graphics.LEFT);

                            tileTarget.drawImage(tileSheets[sheet], px, virtualY - tileOffset, Graphics.TOP | Graphics.LEFT);
                        }

                        px += 16;

                        if (px >= wrapWidth)
                            px = wrapX;
                    }
                    while (px != startX);

                    ++tileY;
                    virtualY += 16;

                    // Row positions wrap back to wrapY at the buffer or screen height, just as the
                    // columns do.
                    if (virtualY >= wrapHeight)
                        virtualY = wrapY;

                    rowStart += tileState[2];
                }
            }

            // The buffer is stitched back together with four copies offset by the wrap shift. For
            // example, with shift 28 the first copy at x = -28 shows buffer columns 28 onward, and
            // the copy at width - 28 shows columns 0 onward.
            if (!slowMode)
            {
                frontGraphics.setClip(tileState[6], tileState[7], tileState[8], tileState[9]);
                frontGraphics.drawImage(tileImages[0], tileState[6] - paintShiftX, tileState[7] - paintShiftY, Graphics.TOP | Graphics.LEFT);
                frontGraphics.drawImage(tileImages[0], tileState[6] - paintShiftX + tileState[10], tileState[7] - paintShiftY, Graphics.TOP | Graphics.LEFT);
                frontGraphics.drawImage(tileImages[0], tileState[6] - paintShiftX, tileState[7] - paintShiftY + tileState[11], Graphics.TOP | Graphics.LEFT);
                frontGraphics.drawImage(tileImages[0], tileState[6] - paintShiftX + tileState[10], tileState[7] - paintShiftY + tileState[11], Graphics.TOP | Graphics.LEFT);
            }

            // Stores the painted origin, so the next frame repaints only the columns and rows it
            // scrolls past.
            tileState[4] = paintOriginX;
            tileState[5] = paintOriginY;
        }
        catch (Exception ex)
        {
        }

        g.setClip(0, 0, 240, 320);

        // On level type 1, everything drawn until the chase section is clipped to the right of the
        // chase edge. On level type 2, it is clipped to above the edge.
        if (World.levelType == 1)
            g.setClip(World.toPixel(World.chaseEdge) - viewX, 0, 240 - (World.toPixel(World.chaseEdge) - viewX), 320);

        if (World.levelType == 2)
            g.setClip(0, 0, 240, World.toPixel(World.chaseEdge) - viewY);

        int spriteX;
        int spriteY;
        int caughtSequence;
        int frozenTicks;

        // Door records are 22 ints each. [0]/[1] hold the position, [4] the sequence, [6] the
        // frame, [15] an overlay frame, [16] the kind, and [13]/[17] flags that select which
        // sprite is drawn.
        for (int i = 0; i < World.doorCount; ++i)
        {
            int door = i * 22;
            spriteX = World.toPixel(World.doors[door]);
            spriteY = World.toPixel(World.doors[door + 1]);
            caughtSequence = World.doors[door + 4];
            frozenTicks = World.doors[door + 6];

            // Kinds 5 to 8 are drawn from the pack sheet, and only while [13] is 0. Kinds 9 and
            // above, other than 14, draw nothing here.
            if (World.doors[door + 16] >= 5 && World.doors[door + 16] != 14)
            {
                if (World.doors[door + 16] < 9 && World.doors[door + 13] == 0)
                    packSprites.draw(g, spriteX - viewX - 12, spriteY - viewY - 24, caughtSequence, 0);
            }
            else if (World.doors[door + 17] != 0)
            {
                doorSprites[0].drawFrame(g, spriteX - viewX + 4, spriteY - viewY + 6 - 48, frozenTicks, caughtSequence, 6, 0, 17);

                if (World.doors[door + 15] > 0)
                {
                    int overlay = World.doors[door + 15];

                    // Overlay value 12 is drawn using frame 7.
                    if (overlay == 12)
                        overlay = 7;

                    doorSprites[0].drawFrame(g, spriteX - viewX, spriteY - viewY + 6 - 48 - 48, overlay, caughtSequence, 6, 0, 17);
                }
            }
            else if (World.doors[door + 16] == 14)
            {
                // Kind 14 is drawn 24 pixels further left than the other door kinds.
                doorSprites[0].drawFrame(g, spriteX - viewX + 4 - 24, spriteY - viewY + 6 - 48, frozenTicks, caughtSequence, 6, 0, 20);

                if (World.doors[door + 15] > 0)
                {
                    int overlay = World.doors[door + 15];

                    if (overlay == 12)
                        overlay = 7;

                    doorSprites[0].drawFrame(g, spriteX - viewX, spriteY - viewY + 6 - 48 - 48, overlay, caughtSequence, 6, 0, 17);
                }
            }
            else
            {
                doorSprites[5].drawFrame(g, spriteX - viewX + 4, spriteY - viewY + 6 - 48, frozenTicks, caughtSequence, 6, 0, 17);
            }
        }

        // 660 is 30 * 22, so these fixed indices read record 30 of the door array. Fields 0, 1, 4
        // and 6 drive the result sprite, and fields 18 and 19 hold the cage position.
        if (World.levelType == 3)
        {
            spriteX = World.toPixel(World.doors[678]);
            spriteY = World.toPixel(World.doors[679]);
            spriteX -= viewX;
            // The cage is drawn two tiles above its stored position.
            spriteY -= World.fromTile(2);
            spriteY -= viewY;
            cageSprite.draw(g, spriteX, spriteY, 0, 0);
            spriteX = World.toPixel(World.doors[660]);
            spriteY = World.toPixel(World.doors[661]);
            spriteX -= viewX;
            spriteY -= viewY;
            spriteY += -5;
            caughtSequence = World.doors[666];
            // The post-increment advances this sprite's frame once per rendered frame, so drawing
            // also moves the animation forward.
            frozenTicks = World.doors[664]++;

            if (caughtSequence != 0)
                spriteY += -9;

            resultSprites[0].draw(g, spriteX, spriteY, caughtSequence, frozenTicks);
            spriteX = World.toPixel(World.doors[678]);
            spriteY = World.toPixel(World.doors[679]);
            spriteX -= viewX;
            spriteY -= World.fromTile(2);
            spriteY -= viewY;

            // When boss[16] is above 2, neither branch runs and the sequence left from doors[666]
            // is used.
            if (World.boss[16] < 2)
                caughtSequence = 1;
            else if (World.boss[16] == 2)
                caughtSequence = 2;

            cageSprite.draw(g, spriteX, spriteY, caughtSequence, World.boss[17]++);

            // render also moves boss[16] forward. Once state 1's sequence 4 has played through its
            // full length, it switches to state 2 and resets both frame counters.
            if (World.boss[16] < 1)
            {
                caughtSequence = 3;
            }
            else if (World.boss[16] == 1)
            {
                caughtSequence = 4;

                if (World.boss[18] >= cageSprite.getSequenceSize(4))
                {
                    World.boss[16] = 2;
                    World.boss[18] = 0;
                    World.boss[17] = 0;
                }
            }

            if (World.boss[16] < 2)
                cageSprite.draw(g, spriteX, spriteY, caughtSequence, World.boss[18]++);
        }

        // Twenty item records of 17 ints each. [13] is 0 for hidden and 3 for showing a value,
        // [14] is the type, and [16] is the value.
        for (int i = 0; i < 20; ++i)
        {
            int base = i * 17;

            if (World.items[base + 13] != 0)
            {
                int itemX = World.toPixel(World.items[base]);
                int itemY = World.toPixel(World.items[base + 1]);
                int itemType = World.items[base + 14];

                if (World.items[base + 13] != 3)
                {
                    // Types below 50 are drawn from the item sheet and types 50 to 99 from the
                    // pack sheet. Types 100 and above draw nothing.
                    if (itemType < 50)
                    {
                        itemSprites.draw(g, itemX - viewX - 12, itemY - viewY - 24, itemType, 0);
                    }
                    else if (itemType < 100)
                    {
                        int packFrame;
                        int packHeight;

                        if (itemType == 51)
                        {
                            packFrame = 4;
                            packHeight = 14;
                        }
                        else if (itemType == 52)
                        {
                            packFrame = 6;
                            packHeight = 16;
                        }
                        else if (itemType == 50)
                        {
                            packFrame = 5;
                            packHeight = 16;
                        }
                        else if (itemType == 53)
                        {
                            packFrame = 8;
                            packHeight = 13;
                        }
                        else
                        {
                            packFrame = 7;
                            packHeight = 24;
                        }

                        packSprites.draw(g, itemX - viewX - 6, itemY - viewY - packHeight, packFrame, 0);
                    }
                }
                else
                {
                    // Writes the value right-aligned with leading spaces, and zero still shows one
                    // digit. For example, 450 becomes "   450".
                    char[] digits = new char[6];
                    int v = World.items[base + 16];

                    for (int p = 0; p < digits.length; ++p)
                    {
                        if (v > 0 || p == 0)
                            digits[p] = (char)(48 + v % 10);
                        else
                            digits[p] = 32;

                        valueText.setCharAt(valueText.length() - p - 1, digits[p]);
                        v /= 10;
                    }

                    Ui.drawText(g, itemX - viewX - 16, itemY - viewY - 28, 0, valueText, 6, 17);
                }
            }
        }

        // Four switch records of 12 ints each. A switch whose [8] field is 2 is not drawn.
        if (World.levelType == 6)
        {
            for (int i = 0; i < 4; ++i)
            {
                int base = i * 12;
                int switchX = World.toPixel(World.switches[base]);
                spriteY = World.toPixel(World.switches[base + 1]);
                caughtSequence = World.switches[base + 4];
                frozenTicks = World.switches[base + 6];

                if (World.switches[base + 8] != 2)
                    switchSprite.draw(g, switchX - viewX, spriteY - viewY, frozenTicks, caughtSequence);
            }
        }

        // Enemy records are 21 ints each. [13] is the state (3 is hidden), [14] is the type, [12]
        // set to -1 passes 4 to drawAt, and [6]/[4] are the animation inputs.
        for (int i = 0; i < World.enemyCount; ++i)
        {
            int base = i * 21;

            if (World.enemies[base + 13] != 3)
            {
                int enemyX = World.toPixel(World.enemies[base]);
                spriteY = World.toPixel(World.enemies[base + 1]);
                caughtSequence = World.enemies[base + 4];
                frozenTicks = 0;
                int enemyType = World.enemies[base + 14];

                if (World.enemies[base + 12] == -1)
                    frozenTicks = 4;

                if (World.enemies[base + 13] == 20)
                    ++enemyType;

                // In states 2 and 5, some types are drawn lower by a third or a half of a value
                // taken from their sheet. Type 0 and any type not listed keep their position.
                if (World.enemies[base + 13] == 2 || World.enemies[base + 13] == 5)
                {
                    if (World.enemies[base + 14] == 1)
                    {
                        spriteY += enemySprites[enemyType].getSpriteFrame(4) / 3;
                    }
                    else if (World.enemies[base + 14] != 0)
                    {
                        if (World.enemies[base + 14] != 4 && World.enemies[base + 14] != 2 && World.enemies[base + 14] != 3)
                        {
                            if (World.enemies[base + 14] == 6 || World.enemies[base + 14] == 7)
                                spriteY += enemySprites[enemyType].getSpriteFrame(5) / 2;
                        }
                        else
                        {
                            spriteY += enemySprites[enemyType].getSpriteFrame(4) / 2;
                        }
                    }
                }

                // The sprite's box is centred horizontally with 32 / 2 and vertically with 54 / 2;
                // balls and the player use the same offsets.
                enemySprites[enemyType].drawAt(g, enemyX - viewX - 32 / 2, spriteY - viewY - 54 / 2, World.enemies[base + 6], caughtSequence, frozenTicks, 0);
            }
        }

        // Ten ball records of 18 ints each. A ball is drawn only while bit 0 of [13] is set.
        for (int i = 0; i < 10; ++i)
        {
            int base = i * 18;

            if ((World.balls[base + 13] & 1) != 0)
            {
                int ballFrame = World.balls[base + 4];
                spriteX = World.toPixel(World.balls[base]);
                spriteY = World.toPixel(World.balls[base + 1]);
                ballSprite.draw(g, spriteX - viewX - 32 / 2, spriteY - viewY - 54 / 2, World.balls[base + 6], ballFrame);
            }
        }

        spriteX = World.toPixel(World.player[0]);
        spriteY = World.toPixel(World.player[1]);
        caughtSequence = World.player[4];
        frozenTicks = 0;

        // As with enemies, a [12] of -1 passes 4 to drawAt.
        if (World.player[12] == -1)
            frozenTicks = 4;

        // Blink while the invulnerability counter runs
        if (World.player[22] <= 0 || (World.player[22] >> 2 & 1) == 0)
            charSprite.drawAt(g, spriteX - viewX - 32 / 2, spriteY - viewY - 54 / 2, World.player[6], caughtSequence, frozenTicks, 0);

        // In head mode 2 the head is pinned to the screen centre (120, 160) with sequence 1.
        // Otherwise it follows the boss, and a negative sequence hides it.
        if (World.headMode == 2 || World.levelType == 3 || World.levelType == 6)
        {
            if (World.headMode == 2)
            {
                spriteX = 120;
                spriteY = 160;
                caughtSequence = 1;
            }
            else
            {
                spriteX = World.toPixel(World.boss[0]);
                spriteY = World.toPixel(World.boss[1]);
                spriteX -= viewX;
                spriteY -= viewY;
                caughtSequence = World.boss[6];
            }

            if (caughtSequence >= 0)
                headSprite.draw(g, spriteX, spriteY, caughtSequence, World.boss[4]++);

            // Thirty effect records of 16 ints each, hence i << 4. An effect is drawn while [14]
            // is non-zero.
            for (int i = 0; i < 30; ++i)
            {
                int base = i << 4;

                if (World.headEffects[base + 14] != 0)
                {
                    int effectX = World.toPixel(World.headEffects[base]);
                    int effectY = World.toPixel(World.headEffects[base + 1]);
                    int sequence = World.headEffects[base + 6];
                    int frame = World.headEffects[base + 4];
                    effectX -= viewX;
                    effectY -= viewY;
                    headEffectSprite.drawFrame(g, effectX, effectY, sequence, frame, 6, 0, 3);
                }
            }
        }

        // Level type 6 draws a partner from resultSprites[partner[13]] 12 pixels higher, plus up
        // to 15 particles of 15 ints each. This needs loadSpecialSprites(6) to have run.
        if (World.levelType == 6)
        {
            if (World.partner[14] != 0)
            {
                int spriteIndex = World.partner[13];
                int partnerX = World.toPixel(World.partner[0]);
                int partnerY = World.toPixel(World.partner[1]);
                partnerX -= viewX;
                partnerY -= viewY;
                int frame = World.partner[4];
                int sequence = World.partner[6];
                resultSprites[spriteIndex].draw(g, partnerX, partnerY - 12, sequence, frame);
            }

            for (int i = 0; i < 15; ++i)
            {
                int base = i * 15;

                if (World.particles[base + 13] != 0)
                {
                    int particleX = World.toPixel(World.particles[base]);
                    int particleY = World.toPixel(World.particles[base + 1]);
                    particleX -= viewX;
                    particleY -= viewY;
                    int frame = World.particles[base + 4];
                    int sequence = World.particles[base + 6];
                    resultOverlaySprite.drawAt(g, particleX, particleY, sequence, frame, 3, 0);
                }
            }
        }

        if (World.levelType == 1 || World.levelType == 2)
        {
            int chaseX = 0;
            int chaseY = 0;
            int chaseClipW = 240;
            int chaseClipH = 320;

            // Narrow or short maps are centred the same way as the view, so the clip keeps the
            // chase wall inside the drawn map area.
            if (World.fromTile(World.mapWidth) < 240)
            {
                chaseX = (240 - World.fromTile(World.mapWidth)) / 2;
                chaseClipW = World.fromTile(World.mapWidth);
            }

            if (World.fromTile(World.mapHeight) < 320)
            {
                chaseY = (320 - World.fromTile(World.mapHeight)) / 2;
                chaseClipH = World.fromTile(World.mapHeight);
            }

            g.setClip(chaseX, chaseY, chaseClipW, chaseClipH);
            // Each wall piece adds 2 more to its frame, so neighbouring pieces animate out of
            // step.
            int chaseFrame = ++animTick;
            int frameStep = 0;
            int chaseStep;
            int chasePos;
            int edge;

            if (World.levelType == 1)
            {
                // Pieces are stacked down the screen at the chase edge. For example, with a step
                // of 40 they are drawn at 0, 40 and so on up to 320, and the loop stops when
                // chasePos reaches 360. The step must be positive or the loop never ends.
                chaseStep = chaseSprite.getSpriteFrame(1);
                edge = World.toPixel(World.chaseEdge) - viewX;
                chasePos = 0;

                while (true)
                {
                    chaseSprite.drawAt(g, edge, chasePos, 1, chaseFrame + frameStep, 6, World.characterId);
                    frameStep += 2;
                    chasePos += chaseStep;

                    if (chasePos >= 320 + chaseStep)
                        break;
                }
            }
            else if (World.levelType == 2)
            {
                // This is the horizontal counterpart along a row at the edge. It uses a strict >
                // test, so one more piece can be drawn than in the vertical case.
                chaseStep = chaseSprite.getSpriteIndex(0);
                edge = World.toPixel(World.chaseEdge) - viewY;
                chasePos = 0;

                while (true)
                {
                    chaseSprite.drawAt(g, chasePos, edge, 0, chaseFrame + frameStep, 6, World.characterId);
                    frameStep += 2;
                    chasePos += chaseStep;

                    if (chasePos > 240 + chaseStep)
                        break;
                }
            }

            // Thirty chaser records of 22 ints each, drawn while [13] is non-zero.
            for (int i = 0; i < 30; ++i)
            {
                int base = i * 22;

                if (World.chasers[base + 13] != 0)
                {
                    int chaserX = World.toPixel(World.chasers[base]);
                    int chaserY = World.toPixel(World.chasers[base + 1]);
                    chaserX -= viewX;
                    chaserY -= viewY;
                    chaseSprite.drawAt(g, chaserX, chaserY, World.chasers[base + 6], World.chasers[base + 4], 6, World.characterId);
                }
            }
        }

        // Menu states 12 and 13 skip the HUD and black out the whole screen instead, covering the
        // scene already drawn.
        if (Ui.menuState != 12 && Ui.menuState != 13)
        {
            int barY = 20 + Integer.parseInt("0");
            ++frameCounter;

            char[] scoreDigits = new char[8];
            // Eight right-aligned digits. For example, a score of 1500 fills scoreText as "
            // 1500".
            int score = World.player[14];

            for (int p = 0; p < scoreDigits.length; ++p)
            {
                if (score > 0 || p == 0)
                    scoreDigits[p] = (char)(48 + score % 10);
                else
                    scoreDigits[p] = 32;

                scoreText.setCharAt(scoreText.length() - p - 1, scoreDigits[p]);
                score /= 10;
            }

            if (!World.hideScore)
                Ui.drawText(g, 25, 2, 0, scoreText, 8, 20);

            char[] countDigits = new char[2];
            int count = World.player[17];

            for (int p = 0; p < countDigits.length; ++p)
            {
                if (count > 0 || p == 0)
                    countDigits[p] = (char)(48 + count % 10);
                else
                    countDigits[p] = 32;

                countText.setCharAt(countText.length() - p - 1, countDigits[p]);
                count /= 10;
            }

            // Level type 8 shows no count.
            if (World.levelType != 8)
            {
                hudSprites.drawFrame(g, 30, 42, 5 + World.characterId, 0, 6, 0, 20);

                // While countBlink is positive, the count is hidden whenever bit 2 is set, so it
                // toggles every 4 ticks.
                if (World.countBlink <= 0 || (World.countBlink >> 2 & 1) == 0)
                    Ui.drawText(g, 22 + hudSprites.getSpriteIndex(5 + World.characterId), 32, 0, countText, 4, 20);
            }

            if (World.powerUpActive)
            {
                switch (World.powerUpType)
                {
                    case 0:

                        hudSprites.drawFrame(g, 216, 24, 3, frameCounter, 6, 0, 20);
                        int bonus = World.powerUpCount;
                        char[] bonusDigits = new char[2];

                        for (int p = 0; p < bonusDigits.length; ++p)
                        {
                            if (bonus > 0 || p == 0)
                                bonusDigits[p] = (char)(48 + bonus % 10);
                            else
                                bonusDigits[p] = 32;

                            bonusText.setCharAt(bonusText.length() - p - 1, bonusDigits[p]);
                            bonus /= 10;
                        }

                        Ui.drawText(g, 216 - 10, 19 + hudSprites.getSpriteFrame(3) + 3, 0, bonusText, 4, 20);
                        break;

                    case 1:

                        hudSprites.drawFrame(g, 221, 24, 3, frameCounter, 6, 0, 20);
                        hudSprites.drawFrame(g, 221, 24, 4, frameCounter, 6, 0, 20);
                        break;

                    case 2:

                        hudSprites.drawFrame(g, 221, 24, 0, frameCounter, 6, 0, 20);
                        // The frame rises as the timer falls. A timer of 525 gives frame 0, 262
                        // gives 8 - 2096 / 525 = 5, and 0 gives 8.
                        int timerFrame = 8 - 8 * World.powerUpTimer / 525;
                        hudSprites.drawFrame(g, 221, 24, 1, timerFrame, 6, 0, 20);
                        break;

                    case 3:

                        hudSprites.drawFrame(g, 221, 24, 2, frameCounter, 6, 0, 20);
                        break;
                }
            }
            else if (World.bonusTimer > 0)
            {
                hudSprites.drawFrame(g, 221, 24, 0, frameCounter, 6, 0, 20);
                // Same mapping over a range of 200. For example, a bonus timer of 100 gives frame
                // 4.
                int timerFrame = 8 - 8 * World.bonusTimer / 200;
                hudSprites.drawFrame(g, 221, 24, 1, timerFrame, 6, 0, 20);
            }

            if (World.levelType == 6)
            {
                g.setClip(0, 0, 240, 320);
                g.setColor(16711680);

                // Draws boss[20] + 2 red (0xFF0000) bars 42 pixels apart, and only the last one is
                // partial. For example, with boss[20] = 1 and boss[19] = 25, the widths are 40, 40
                // and 20, at x = 10, 52 and 94.
                for (int bar = -1; bar <= World.boss[20]; ++bar)
                {
                    int barWidth;

                    if (bar < World.boss[20])
                        barWidth = 40;
                    else
                        barWidth = 40 * World.boss[19] / 50;

                    g.fillRect(10 + (bar + 1) * 42, barY, barWidth, 10);
                }
            }

            if (World.messageTimer > 0)
                Ui.drawMessage(g);
        }
        else
        {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        }

        if (MainCanvas.getScreenId() == 6)
            Ui.drawScreenOverlay(g);
    }

    /**
     * Fills the 12-int record selected by slot, creating the shared arrays on first use. render
     * reads only record 0, so slot 0 is the one that affects drawing.
     */
    public static void setTileLayer(int slot, int flags, int id, boolean flag)
    {
        if (tileState == null)
        {
            tileState = new int[48];

            // Marks all four records as having no layer.
            for (int j = 0; j < 48; j += 12)
                tileState[j] = -1;

            tileImages = new Image[4];
            tileGraphics = new Graphics[4];
        }

        int i = slot * 12;
        tileState[i + 1] = flags;
        tileState[i] = id;
        // Sizes are masked to 0 to 255 tiles.
        tileState[i + 2] = World.layerWidths[id] & 255;
        tileState[i + 3] = World.layerHeights[id] & 255;
        // The placeholders make the next render see a huge scroll distance and repaint everything.
        tileState[i + 4] = Integer.MAX_VALUE;
        tileState[i + 5] = Integer.MAX_VALUE;
        tileState[i + 6] = 0;
        tileState[i + 7] = 0;
        tileState[i + 8] = 240;
        tileState[i + 9] = 320;

        // The wrap buffer size is always written to record 0's [10]/[11], whatever slot is. This
        // happens only while no buffer image exists.
        if (tileImages[0] == null)
        {
            tileState[10] = tileWrapW;
            tileState[11] = tileWrapH;
        }
    }

    /**
     * Nulls the buffer images and the record array. A later setTileLayer call then starts over
     * with fresh placeholders.
     */
    public static void clearTileLayer()
    {
        if (tileState != null)
        {
            for (int i = 0; i < tileImages.length; ++i)
            {
                tileGraphics[i] = null;
                tileImages[i] = null;
            }

            tileState = null;
        }
    }

    /**
     * The chase sheet is reloaded on every call. Only slot 0 of the tile sheets is replaced, and
     * only when the set changes.
     */
    public static void loadTiles(int tileSet)
    {
        tileSheetCount = 2;

        if (tileSheets == null)
            tileSheets = new Image[tileSheetCount];

        chaseSprite = Animation.load("/chase_l", World.characterId, 4);

        if (currentTileSet != tileSet)
        {
            // Dropping the old sheet before loading lets it be reclaimed, so two sheets never need
            // to fit in memory at once.
            tileSheets[0] = null;
            tileSheets[0] = Resources.loadImage(new StringBuffer().append("/tiles").append(tileSet).append("_l.png").toString());
            currentTileSet = tileSet;
        }
    }

    /**
     * Reloads the two character-specific sheets after World.characterId changes. Nulling each one
     * first lets the old sheet be freed before the new one loads.
     */
    public static void reloadPlayerSprites()
    {
        charSprite = null;
        charSprite = Animation.load(new StringBuffer().append("/char").append(World.characterId).append("_low").toString());
        ballSprite = null;
        ballSprite = Animation.load(new StringBuffer().append("/bb").append(World.characterId).toString());
    }

    /**
     * Mode 3 loads the single character-specific sheet that render reads in level type 3. Mode 6
     * loads the four sheets and overlay used in level type 6. Any other mode releases them.
     */
    public static void loadSpecialSprites(int mode)
    {
        if (mode == 3)
        {
            resultSprites = new Animation[1];
            resultSprites[0] = Animation.load(new StringBuffer().append("/rs").append(World.characterId).append("_l").toString());
        }
        else if (mode == 6)
        {
            resultSprites = new Animation[4];

            for (int i = 0; i < 4; ++i)
                resultSprites[i] = Animation.load(new StringBuffer().append("/rs").append(i).append("_l").toString());

            resultOverlaySprite = Animation.load("/rso_l");
        }
        else
        {
            resultSprites = null;
            resultOverlaySprite = null;
        }
    }

    static 
    {
        tileTypeMap = new int[] { 0, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
                                  11, 10, 12, 11, 12, 13, 14, 15, 16, 17, 14,
                                  17, 16, 18, 18, 18, 18, 18, 19, 20, 20, 20,
                                  21, 19, 20, 20, 20, 21, 19, 20, 20, 20, 21,
                                  22, 23, 23, 23, 24, 25, 26, 25, 25, 25, 25,
                                  1, 18, 27, 28, 28, 28, 29, 23, 30, 18, 31, 0,
                                  0, 1, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                                };
        // Starting with cameraInit set makes the first frame in an ordinary scene snap straight to
        // the target instead of easing in from 0.
        cameraInit = true;
        int[] layerOrder = { 0, 1, 2, 5, 6, 3, 4, 7, 8 };
        forceRedraw = false;
        alignedViewWidth = World.alignTile(255);
        alignedViewHeight = World.alignTile(335);
        tileWrapW = alignedViewWidth + 16;
        tileWrapH = alignedViewHeight + 16;
        tileState = null;
        currentTileSet = -1;
    }
}
