/*
 * Runs a Java ME game on one canvas. A background thread loops at a fixed rate; each pass advances
 * whichever numbered screen is active, then forces a repaint. paint draws every screen into a
 * 400x240 landscape buffer and turns it 90 degrees on portrait displays. setScreen chains the
 * screens: loading screens spread their work over several frames before switching to a stored next
 * screen, and appState tracks loading, running, paused and exiting. Touches are rotated back into
 * buffer space, then turned into keypad codes or, during play, into Input.keyState bits, and all
 * of this state is static and shared by the loop thread and the input and paint callbacks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The class holds almost no instance state, so the loop thread, paint and the input callbacks all
 * read and write the same static fields; only start and stop are synchronized.
 */
final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Set only in paint from the real canvas size; while false, pointer coordinates are rotated
     * and the buffer is blitted turned by 90 degrees.
     */
    private static boolean landscape = false;
    public static final int xOffset = Integer.parseInt("0");
    /**
     * Taken once sound loading finishes; run() measures elapsed time from it to spot long gaps
     * between frames.
     */
    private static long startTime;
    public static ProjectMain midlet;
    /**
     * The loop in run() continues while this is non-null, so stop() ends it after the current
     * frame.
     */
    private static Thread thread;
    private static boolean started;
    /**
     * 1 loads sounds, 2 runs screens, 3 is paused, 4 exits the MIDlet; pause and resume only move
     * between 2 and 3.
     */
    private static int appState;
    /**
     * Loading screens are 0, 3, 5 and 11; screen 6 runs Game.update and takes touch controls, 2
     * shows logos and 8 shows the more-games dialog.
     */
    private static int screen;
    private static Image logo;
    private static int logoIndex;
    private static int logoTime;
    /**
     * Frame counter of a loading screen, set to -2 by setScreen; steps 0 to loadSteps-1 do the
     * loading and step loadSteps+2 switches to nextScreen.
     */
    private static int loadStep;
    private static int loadSteps;
    private static int nextScreen;
    private static int menuId;
    public static int menuSelection = -1;
    /**
     * Any nonzero value seen during loading sends loadStep back to -1, so the next frame reaches
     * step 0 again, repeats the resets and clears it.
     */
    public static int loadHold;
    private static long fpsTime;
    private static int frameCount;
    private static int fps;
    public static boolean showFps;
    private static long frameTime;
    /**
     * Guards the offscreen buffer, so a paint that overlaps one still drawing only blits the
     * existing buffer.
     */
    private static volatile boolean painting;
    private static final String[] soundNames = new String[] {"theme", "boss", "death", "fire", "jump", "lose", "pickup", "pop", "start", "unlocked", "win"};
    private static boolean musicPending = false;
    private static boolean resumePending = false;
    /**
     * Frame countdown shared by the delayed music start and by the sound reload after a resume.
     */
    private static int musicDelay = 20;
    /**
     * Every screen draws into this 400x240 frame; paint copies or rotates it onto the display.
     */
    private static Image buffer;
    /**
     * Set when a press on screen 6 went to the touch controls, so the matching release is kept
     * from the menu pointer.
     */
    private static boolean pointerHandled = false;
    private static int lastElapsed;
    public static boolean skipLagCheck;
    private static boolean moreGamesAvailable;
    public static Dialog moreGames;
    /**
     * Key bits ORed into Input.keyState, indexed by the zone handleTouch computes: 0-3 are
     * left-edge rows, 4-7 right-edge rows, 8 and 9 the two bottom-middle buttons.
     */
    private static final int[] touchKeys = new int[] {4, 512, 16, 1, 4, 1024, 8, 2, 64, 32};

    public static int getScreen() {
        return screen;
    }

    /**
     * Sets up input and resources, builds Trig's lookup table and stirs the random generator, then
     * enters loading screen 0 and app state 1 so the first frame of run() loads sounds.
     */
    public GameScreen(ProjectMain main) {
        midlet = main;
        Input.init(main);
        Resources.init(main);
        // When loadBytes returns null, Trig.sinTable is left null.
        byte[] sinData = Resources.loadBytes("/sintab.bin");
        int[] table = null;
        if(sinData != null) {
            table = new int[512];
            int out = 0;

            // the first half holds the positive quarter waves, the second half their negatives
            for(int half = 0; half < 2; ++half) {
                // Each half reads 128 big-endian 16-bit values forward, puts 65536 at index 128,
                // then reverses the step and reads the same values back, mirroring the curve
                // around its peak.
                int step = 2;
                int index = 0;
                int offset = 0;

                while(index < 256) {
                    int value;
                    // Worked: index 127 reads bytes 254-255 and offset becomes 256; index 128
                    // writes 65536 and turns the step to -2, so index 129 reads bytes 254-255
                    // again and index 255 ends on bytes 2-3, the same value as index 1.
                    if(index == 128) {
                        value = 65536;
                        step = -step;
                    } else {
                        value = 0;

                        for(int b = 0; b < 2; ++b) {
                            // The shift is (2-b-1)*8, so byte 0 lands in bits 8-15 and byte 1 in
                            // bits 0-7.
                            value |= (sinData[offset + b] & 255) << (2 - b - 1 << 3);
                        }
                    }

                    if(half == 1) {
                        value = -value;
                    }

                    table[out++] = value;
                    ++index;
                    offset += step;
                }
            }
        }

        Trig.sinTable = table;

        byte[] atanData = Resources.loadBytes("/atan.bin");
        byte[] atanTable = new byte[520];
        int base = 0;
        System.arraycopy(atanData, 24, atanTable, 512, 8);

        for(int pair = 0; pair < 16; pair += 2) {
            byte first = atanData[pair];
            byte delta = atanData[pair + 1];
            int value = first;
            int bitByte = 16;
            int bit = 7;

            for(int n = 0; n < 64; ++n) {
                atanTable[n + base] = (byte)value;
                if((atanData[bitByte] & 1 << bit) != 0) {
                    value += delta;
                }

                --bit;
                if(bit < 0) {
                    bit = 7;
                    ++bitByte;
                }
            }

            base += 64;
        }

        // A fixed seed, then advanced by the low 16 bits of the clock (0 to 65535 calls), so each
        // launch starts at a different point in the sequence.
        Trig.seed = -739132197L;

        for(int count = (int)System.currentTimeMillis() & 0xffff; count > 0; --count) {
            Trig.nextRandom();
        }

        Menu.init(this);
        setScreen(0);
        // setAppState(1) also sets started, which lets paint draw and lets run() react to
        // visibility changes.
        setAppState(1);
        buffer = Image.createImage(400, 240);
    }

    public final synchronized void start() {
        // A second call while the loop runs does not start another thread.
        if(thread == null) {
            thread = new Thread(this);
            thread.start();
        }

    }

    public final synchronized void stop() {
        thread = null;
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Only presses are forwarded; repeats and releases are dropped.
     */
    public final void keyPressed(int keyCode) {
        Game.keyPressed(keyCode);
    }

    /**
     * A press is first turned into a keypad code from the raw touch on a portrait grid (three
     * columns of 80, four rows of 100), then rotated into buffer space for the play controls and
     * the menu.
     */
    public final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        int row = y;
        int column = x;

        // map the touch onto a 3x4 keypad grid
        for(int i = 0; i < 3; ++i) {
            // Worked: a touch at (100, 250) gives column 1 and row 2, so cell 7 maps to KEY_NUM8.
            // A coordinate outside the grid keeps its raw value and makes a cell beyond 11, so key
            // 0 is sent.
            int left = i * 80;
            if(column >= left && column < left + 80) {
                column = i;
                break;
            }
        }

        for(int i = 0; i < 4; ++i) {
            int top = i * 100;
            if(y >= top && y < top + 100) {
                row = i;
                break;
            }
        }

        int cell = column + row * 3;
        int key = 0;
        switch(cell + 1) {
        case 1:
            key = Canvas.KEY_NUM1;
            break;
        case 2:
            key = Canvas.KEY_NUM2;
            break;
        case 3:
            key = Canvas.KEY_NUM3;
            break;
        case 4:
            key = Canvas.KEY_NUM4;
            break;
        case 5:
            key = Canvas.KEY_NUM5;
            break;
        case 6:
            key = Canvas.KEY_NUM6;
            break;
        case 7:
            key = Canvas.KEY_NUM7;
            break;
        case 8:
            key = Canvas.KEY_NUM8;
            break;
        case 9:
            key = Canvas.KEY_NUM9;
            break;
        case 10:
            key = Canvas.KEY_STAR;
            break;
        case 11:
            key = Canvas.KEY_NUM0;
            break;
        case 12:
            key = Canvas.KEY_POUND;
            break;
        default:
            break;
        }

        Game.keyPressed(key);
        // in portrait the screen is rotated, so the coordinates are turned back
        if(!landscape) {
            // This inverts the ROT90 blit in paint: screen (sx, sy) maps back to buffer (sy, 240 -
            // sx), so (100, 250) becomes (250, 140).
            int oldX = x;
            x = y;
            y = 240 - oldX;
        }

        // pointerHandled keeps the release of this touch from also reaching the menu.
        if(screen == 6) {
            pointerHandled = true;
            handleTouch(x, y, true);
        }

        Menu.setPointerDown(true);
    }

    public final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        if(!landscape) {
            int oldX = x;
            x = y;
            y = 240 - oldX;
        }

        if(screen == 6) {
            handleTouch(x, y, false);
        }

        // After a screen-6 press the release only clears the touch keys; otherwise the menu gets
        // the release position and the pointer-up.
        if(!pointerHandled) {
            Menu.setPointer(x, y);
            Menu.setPointerDown(false);
        }

        pointerHandled = false;
    }

    public final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        if(!landscape) {
            int oldX = x;
            x = y;
            y = 240 - oldX;
        }

        // On screen 6 a drag counts as a release, so handleTouch clears all touch keys instead of
        // moving them.
        if(screen == 6) {
            handleTouch(x, y, false);
        }

    }

    public final void hideNotify() {
        pause(0);
    }

    public final void showNotify() {
        resume(0);
    }

    public static void pause(int reason) {
        // Only a running app can pause, and only when Input.pause accepts this reason code.
        if(appState == 2 && Input.pause(reason)) {
            setAppState(3);
        }

    }

    public static void resume(int reason) {
        // Resuming during play goes to screen 7 instead of straight back into the game. Each
        // successful resume arms resumePending with a 15-frame countdown that run() uses to reload
        // sounds.
        if(appState == 3 && Input.resume(reason)) {
            setAppState(2);
            if(screen == 6) {
                setScreen(7);
            } else if(screen == 4 || screen == 8) {
                musicPending = true;
                musicDelay = 20;
            }

            musicDelay = 15;
            musicPending = false;
            resumePending = true;
        }

    }

    /**
     * One pass is one frame: a visibility check, a state and screen update, a synchronous repaint,
     * stall detection, fps counting, and a sleep that pads the frame to about 67 ms.
     */
    public final void run() {
        while(thread != null) {
            // Once started, a hidden canvas pauses with reason 3 and showing it again resumes with
            // the same reason.
            if(started) {
                if(!this.isShown()) {
                    pause(3);
                } else if(appState == 3) {
                    resume(3);
                }
            }

            if(appState == 1) {
                // State 1 lasts one frame: sounds load, the stall clock starts and running begins.
                loadSounds();
                startTime = System.currentTimeMillis();
                setAppState(2);
            }

            if(appState == 2) {
                boolean interrupted = Input.poll();
                // Once the countdown passes zero, sound 0 starts only if the player is still on
                // screen 4 or 8.
                if(musicPending && --musicDelay < 0) {
                    if(screen == 4 || screen == 8) {
                        Input.playSound(0, 2);
                    }

                    musicDelay = 20;
                    musicPending = false;
                } else if(resumePending && --musicDelay == 0) {
                    loadSounds();
                    if(screen == 4 || screen == 8) {
                        resumePending = false;
                        musicPending = true;
                        musicDelay = 20;
                    }
                }

                switch(screen) {
                case 0:
                case 3:
                case 5:
                case 11:
                    // Worked for screen 0: loadStep goes -1, then 0 (Menu, Hud and Game reset),
                    // then Menu.load phases 0-3 on steps 0 to 3, two idle frames, and at step 6
                    // the switch to screen 1.
                    ++loadStep;
                    if(loadStep == 0) {
                        switch(screen) {
                        case 0:
                        case 3:
                        case 5:
                        case 11:
                            Menu.reset();
                            Hud.reset();
                            Game.reset();
                            moreGames = null;
                            break;
                        default:
                            break;
                        }

                        loadHold = 0;
                    }

                    if(loadHold != 0) {
                        loadStep = -1;
                        break;
                    }

                    if(loadStep == loadSteps + 2) {
                        menuSelection = -1;
                        setScreen(nextScreen);
                    } else if(loadStep >= 0 && loadStep < loadSteps) {
                        // loadStep >> 2 is 0 for steps 0 to 3, and loadStep & 3 hands the phase
                        // 0-3 to each loader.
                        switch(loadStep >> 2) {
                        case 0:
                            switch(screen) {
                            case 0:
                                Menu.load(menuId, loadStep & 3, menuSelection);
                                break;
                            case 3:
                            case 11: {
                                Menu.load(menuId, loadStep & 3, menuSelection);
                                // Screens 3 and 11 also build the dialog that setScreen(8) opens,
                                // from the menu items and the /moregames data; moreGamesAvailable
                                // records whether it has content.
                                moreGames = new Dialog();
                                Object[] items = Menu.getItems();
                                moreGames.setItems(items);
                                byte[] data = Resources.loadBytes("/moregames");
                                moreGames.setData(data);
                                moreGamesAvailable = moreGames.hasContent();
                                break;
                            }
                            case 5:
                                Menu.load(menuId, loadStep & 3, menuSelection);
                                Game.load(loadStep & 3);
                                Hud.load(loadStep & 3);
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 1:
                case 4:
                case 9:
                case 10:
                    // Menu screens hand the gathered key bits and the poll result to the menu,
                    // then clear the bits so each press is used once.
                    Menu.update(Input.keyState, interrupted);
                    Input.keyState = 0;
                    break;
                case 2: {
                    int next = -1;
                    // Both times are cut to int, so their difference stays correct across
                    // wraparound over short spans.
                    int logoElapsed = (int)System.currentTimeMillis() - logoTime;
                    if(logoIndex < 0) {
                        Menu.reset();
                    }

                    // Worked: logoIndex starts at -1, so the first frame resets the menu and loads
                    // logo0; every 3000 ms the next logo loads, and when the index reaches 4 after
                    // logo3, screen 3 starts.
                    if(logoElapsed > 3000 || logoIndex < 0) {
                        ++logoIndex;
                        logo = null;
                        if(logoIndex >= 4) {
                            next = 3;
                        } else {
                            logo = Resources.loadImage("/logo" + logoIndex + ".png");
                        }

                        logoTime = (int)System.currentTimeMillis();
                    }

                    if(next >= 0) {
                        setScreen(3);
                    }
                    break;
                }
                case 6:
                    Game.update(true);
                    if(screen == 6) {
                        // Label 43 shows only while the menu is on its screen 6 or 7 and either an
                        // event is active or eventId is one of the listed ids; otherwise label 27.
                        if(Menu.screen != 6 && Menu.screen != 7
                           || !Game.eventActive && Game.eventId != 30 && Game.eventId != 47 && Game.eventId != 7 && Game.eventId != 10 && Game.eventId != 13 && Game.eventId != 31 && Game.eventId != 1 && Game.eventId != 2 && Game.eventId != 3 && Game.eventId != 4 && Game.eventId != 34 && Game.eventId != 35 && Game.eventId != 36 && Game.eventId != 37 && Game.eventId != 5 && Game.eventId != 8 && Game.eventId != 11 && Game.eventId != 14 && Game.eventId != 53 && Game.eventId != 16 && Game.eventId != 51 && Game.eventId != 33 && Game.eventId != 50 && Game.eventId != 52) {
                            Menu.setLabel(27, 135);
                        } else {
                            Menu.setLabel(43, 135);
                        }
                    }
                    break;
                case 8:
                    // While the dialog is active each frame sleeps an extra 80 ms before updating
                    // it; once it closes, effect 3 fires and the game returns to screen 4.
                    if(moreGames.isActive()) {
                        try {
                            Thread.sleep(80L);
                        } catch (Exception ignored) {
                        }

                        moreGames.update();
                    } else {
                        Effects.trigger(3);
                        setScreen(4);
                    }
                    break;
                case 12:
                    // Bit 32 returns to play and bit 64 restarts first; the bits are then cleared,
                    // so the code below sees no key and only updates the menu with 0.
                    if((Input.keyState & 32) != 0) {
                        setScreen(6);
                    } else if((Input.keyState & 64) != 0) {
                        Game.restart();
                        setScreen(6);
                    }

                    Input.keyState = 0;
                    // falls through to the shared key handling
                case 7:
                    // Bit 128 leaves for play, except on menu screen 15, where it is passed to the
                    // menu as bit 32.
                    if((Input.keyState & 128) != 0) {
                        if(Menu.screen != 15) {
                            setScreen(6);
                        } else {
                            Input.keyState = 32;
                            Menu.update(Input.keyState, interrupted);
                        }
                    } else {
                        Menu.update(Input.keyState, interrupted);
                    }

                    Input.keyState = 0;
                    break;
                default:
                    break;
                }
            }

            if(appState == 4) {
                midlet.exit();
                this.stop();
            }

            // serviceRepaints waits for paint to finish, so the timing below includes drawing.
            this.repaint();
            this.serviceRepaints();
            int elapsed = (int)(System.currentTimeMillis() - startTime);
            int delta = elapsed - lastElapsed;
            lastElapsed = elapsed;
            long frameLength = System.currentTimeMillis() - frameTime;
            // a long stall (e.g. an incoming call) is handled like a pause and resume
            if(screen != 0 && screen != 3 && screen != 5 && screen != 11 && !skipLagCheck && delta > 3200) {
                // This only acts in state 2 when Input accepts the pause; during play the
                // following resume lands on screen 7.
                pause(2);
                resume(2);
            }

            // Cleared every frame, so setting skipLagCheck suppresses exactly one stall check.
            skipLagCheck = false;
            // fps holds the number of frames counted in the last full second.
            if(System.currentTimeMillis() - fpsTime >= 1000L) {
                fps = frameCount;
                frameCount = 0;
                fpsTime = System.currentTimeMillis();
            }

            ++frameCount;
            // Worked: 20 ms of work since the last sleep gives a 47 ms sleep; a frame longer than
            // 66 ms still sleeps 1 ms.
            long delay = 67L - frameLength;
            if(delay < 1L) {
                delay = 1L;
            }

            try {
                Thread.yield();
                if(delay > 0L) {
                    Thread.sleep(delay);
                }
            } catch (Exception ignored) {
            }

            // Marks the end of the sleep, so the next frameLength measures only update and
            // drawing.
            frameTime = System.currentTimeMillis();
        }

    }

    /**
     * Nothing is drawn until started is set. Each call clears the display, redraws the buffer for
     * the current state and screen unless a draw is already in progress, then puts the buffer on
     * screen.
     */
    public final void paint(Graphics g) {
        int width = super.getWidth();
        int height = super.getHeight();
        Graphics bufferGraphics = buffer.getGraphics();
        if(started) {
            g.setColor(0);
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            // Orientation follows the canvas size on every paint.
            if(height < width) {
                landscape = true;
            } else if(landscape) {
                landscape = false;
            }

            // If another paint is still drawing, this one skips straight to the blit.
            if(!painting) {
                painting = true;
                switch(appState) {
                case 2:
                    switch(screen) {
                    case 0:
                    case 3:
                    case 11:
                        Menu.paintLoading(bufferGraphics, loadStep, loadSteps);
                        break;
                    case 7:
                    case 9:
                    case 10:
                        // The cases fall through: 7, 9 and 10 set drawMode 2 and then draw Hud and
                        // Menu, 12 draws Hud and Menu, and 1 and 4 draw only the menu.
                        Menu.drawMode = 2;
                    case 12:
                        Hud.paint(bufferGraphics);
                    case 1:
                    case 4:
                        Menu.paint(bufferGraphics);
                        break;
                    case 2:
                        bufferGraphics.setGrayScale(255);
                        bufferGraphics.setClip(0, 0, 400, 240);
                        bufferGraphics.fillRect(0, 0, 400, 240);
                        if(logo != null) {
                            bufferGraphics.drawImage(logo, 200, 120, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    case 5:
                        // Screen 5 shifts its step by 2 and shows one step fewer than the other
                        // loading screens.
                        Menu.paintLoading(bufferGraphics, loadStep + 2, loadSteps - 1);
                        break;
                    case 6:
                        Hud.paint(bufferGraphics);
                        Hud.paintOverlay(bufferGraphics);
                        break;
                    case 8:
                        if(moreGames.isActive()) {
                            moreGames.paint(bufferGraphics);
                        }
                        break;
                    default:
                        break;
                    }

                    if(showFps) {
                        bufferGraphics.setClip(0, 0, 400, 240);
                        bufferGraphics.setColor(0, 0, 0);
                        bufferGraphics.fillRect(0, 0, 48, 16);
                        bufferGraphics.setColor(255, 255, 255);
                        bufferGraphics.drawString("" + fps + " fps", 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                default:
                    // In any state other than running, the buffer is just filled black.
                    bufferGraphics.setColor(0);
                    bufferGraphics.setClip(0, 0, 400, 240);
                    bufferGraphics.fillRect(0, 0, 400, 240);
                }

                painting = false;
            }

            if(landscape) {
                g.setClip(0, 0, width, height);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                // portrait: draw the landscape buffer rotated in two halves
                g.setClip(0, 0, 240, 400);
                // Each 200x240 strip becomes 240x200 at y 0 and y 200, so buffer point (bx, by)
                // lands at screen (239 - by, bx) inside a 240x400 area.
                g.drawRegion(buffer, 0, 0, 200, buffer.getHeight(), Sprite.TRANS_ROT90, 0, 0, 0);
                g.drawRegion(buffer, 200, 0, 200, buffer.getHeight(), Sprite.TRANS_ROT90, 0, 200, 0);
            }
        }

    }

    /**
     * Pending keys are cleared on every change; only state 1 has a side effect, and it sets
     * started permanently.
     */
    public static void setAppState(int state) {
        Input.keyState = 0;
        appState = state;
        switch(state) {
        case 1:
            started = true;
            return;
        case 2:
            return;
        }
    }

    /**
     * Clears keys and the menu pointer, then prepares the screen being entered; loading screens
     * store which menu to load and where to go next.
     */
    public static void setScreen(int id) {
        Input.keyState = 0;
        screen = id;
        Menu.setPointer(-1, -1);
        switch(id) {
        // Loading screens 0, 3, 5 and 11 start loadStep at -2, run four load phases, then go to
        // screens 1, 4, 6 and 4.
        case 0:
            loadStep = -2;
            menuId = 2;
            loadSteps = 4;
            nextScreen = 1;
            return;
        case 2:
            logoIndex = -1;
            logo = null;
            return;
        case 3:
        case 11:
            loadStep = -2;
            menuId = 1;
            loadSteps = 4;
            nextScreen = 4;
            Game.started = false;
            // Screen 11 preselects menu item 15 for Menu.load and shows the score in
            // Game.stats[14].
            if(id == 11) {
                menuSelection = 15;
                Menu.showScore(Game.stats[14], !Game.endless);
                return;
            }
            break;
        case 4:
            // Entering screen 4 starts sound 0 at once if sound is enabled.
            if(Input.isSoundEnabled()) {
                Input.playSound(0, 2);
                return;
            }
            break;
        case 5:
            loadStep = -2;
            menuId = 3;
            loadSteps = 4;
            nextScreen = 6;
            return;
        case 6:
            Input.stopSound();
            break;
        case 7:
            Menu.open(1);
            return;
        case 8:
            // moreGames is only built while screen 3 or 11 loads and is set to null at step 0 of
            // every loading screen, so screen 8 needs one of those loads to have just completed.
            Effects.trigger(1);
            moreGames.open();
            return;
        case 9:
            // Outside endless mode the score is shown and cleared, then menu 13 opens if Menu.rank
            // is 0 or more, menu 12 otherwise.
            if(!Game.endless) {
                Menu.showScore(Game.stats[14], true);
                Game.stats[14] = 0;
                if(Menu.rank >= 0) {
                    Menu.open(13);
                } else {
                    Menu.open(12);
                }
            } else {
                Menu.open(2);
            }

            return;
        case 10:
            // Endless play writes Game.result into Menu.params[15] both before and after opening
            // menu 5. Otherwise outcomes 1 and 2 open menu 10, outcomes 3 and 6 open nothing, and
            // any other outcome opens menu 9 or 8 by newRecord, saves progress and marks the game
            // inactive.
            if(Game.endless) {
                Menu.params[15] = Game.result;
                Menu.open(5);
                Menu.params[15] = Game.result;
                return;
            }

            if(Game.outcome != 1 && Game.outcome != 2) {
                if(Game.outcome != 3 && Game.outcome != 6) {
                    if(Game.newRecord) {
                        Menu.open(9);
                    } else {
                        Menu.open(8);
                    }

                    Game.saveProgress();
                    Game.active = false;
                    return;
                }
                break;
            }

            Menu.open(10);
            return;
        default:
            break;
        }

    }

    private static void loadSounds() {
        // Loads all 11 named sounds; run() calls this at startup and again after each resume
        // countdown.
        Input.loadSounds(soundNames, 11);
    }

    public static boolean hasMoreGames() {
        return moreGamesAvailable;
    }

    /**
     * Maps a touch in buffer space to key bits. The row is y / 60; the left 60 px give zones 0-3
     * and x beyond 340 gives zones 4-7, while the middle of the bottom row holds zones 8 and 9 and
     * any other spot gives -1. A press ORs in the zone's bit and returns true; a release clears
     * every bit and returns true only if some were set.
     */
    private static boolean handleTouch(int x, int y, boolean pressed) {
        // Worked: (30, 130) gives zone 2 and sets bit 16; (370, 50) gives zone 4 and sets bit 4.
        int zone = y / 60;
        if(x < 60) {
            if(zone > 3) {
                zone = 3;
            }
        } else if(x > 400 - xOffset) {
            // A touch past 400 - xOffset still gets a right-side zone but is always handled as a
            // release.
            pressed = false;
            zone += 4;
        } else if(x > 340) {
            zone += 4;
        } else if(zone == 3) {
            if(x > 67 && x < 133) {
                zone = 8;
            } else if(x < 267 - xOffset && x > 201 - xOffset) {
                zone = 9;
            } else {
                zone = -1;
            }
        } else {
            zone = -1;
        }

        if(pressed) {
            if(zone >= 0) {
                Input.keyState |= touchKeys[zone];
                return true;
            }
        } else {
            if(Input.keyState != 0) {
                Input.keyState = 0;
                return true;
            }

            Input.keyState = 0;
        }

        return false;
    }
}
