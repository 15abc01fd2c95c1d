/*
 * Drives a 480x360 MIDP game: a thread started by startGame loops tick, repaint and a frame wait
 * aimed at about 67 ms per frame, while key and pointer callbacks write input bits that the next
 * tick reads. Two static integers steer everything: state (1 starting, 2 running, 3 interrupted, 4
 * quitting) and currentScreen, whose setup lives in setScreen and whose per-tick logic lives in
 * tick. Loading screens go through advanceIntro, which unloads and then loads content over several
 * ticks before switching on. All drawing goes to one 480x360 offscreen image, copied directly in
 * landscape and rotated in portrait; pointer coordinates are rotated back into that same space.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class GameCanvas extends Canvas implements Runnable
{
	public static boolean nativeKeys = false;

	public static int screenWidth;
	public static int screenHeight;
	public static boolean landscape;
	private static Image cachedImage;
	private static boolean initialized;
	private static long startTime;
	private static long timer;
	private static long pauseStart;
	private static int lastKeyCode;
	private static boolean muted;
	public static boolean resumed;
	public static final int buttonOffset;
	public static long elapsed;
	private static boolean firstRun;
	private static boolean loading;
	private static Image bufferImage;
	private static Image backImage;
	private int[] pixelBuffer;
	private int[] tempBuffer;
	public static boolean isPaused;
	private static long pauseTime;
	private static boolean dirty;
	public static int frame;

	private static long baseTime;

	public static ProjectMain midlet;
	
	private static Thread gameThread;
	private static boolean ready;

	/**
	 * Machine state read by run, paint and tick: setState(1) sets ready, updateState turns 1 into
	 * 2 and 4 into a quit, and the interrupt handlers move between 2 and 3.
	 */
	private static int state;
	private static int currentScreen;

	private static Image splashImage;
	private static int logoIndex;
	private static int logoTime;
	private static int stepIndex;
	/**
	 * stepIndex starts at -2 on a loading screen and rises once per tick; stepCount is the number
	 * of load parts (4 on every loading screen here).
	 */
	private static int stepCount;
	private static int nextScreen;
	private static int menuId;
	public static int selectedIndex;
	/**
	 * A nonzero value makes advanceIntro reset stepIndex to -1, which restarts the unload-and-load
	 * sequence on the next tick.
	 */
	public static int transitionLock;
	
	private static long lastFpsTime;
	private static int frameCounter;
	private static int fps;
	public static boolean showFps;
	
	/**
	 * Time at the end of the previous waitForFrame; the next wait measures everything since then,
	 * including the run loop's extra sleeps, against the 67 ms target.
	 */
	private static long lastFrameEnd;
	
	/**
	 * Keeps paint from running its drawing block again while it is already inside it.
	 */
	private static volatile boolean painting;
	/**
	 * keyPressed ORs bits in here between ticks; latchKeys copies them into keyState and clears
	 * them, so a press that is released before the tick is still seen once.
	 */
	private static int keyBits;
	public static int keyState;
	private static int lastState;
	
	public static boolean soundEnabled;
	private static final String[] soundNames;

	public static int getScreen()
	{
		return currentScreen;
	}

	public static boolean musicPending;
	public static boolean wasPaused;
	public static int musicDelay;
	
	private static Image offscreen;
	
	public static Graphics graphics;
	private static int tickCount;

	public static boolean soundPlaying;

	public static boolean menuOpen;
	public static int pointerX;
	public static int pointerY;
	private static boolean pointerHeld;
	private static int lastDelta;
	public static boolean idleSkip;
	
	private static boolean moreGamesReady;
	public static MoreGamesScreen moreGames;
	
	static 
	{
		screenWidth = 480;
		screenHeight = 360;
		lastKeyCode = -0x3E9;
		muted = false;
		resumed = false;
		buttonOffset = Integer.parseInt("0");
		firstRun = true;
		dirty = false;
		frame = 0;
		ready = false;
		selectedIndex = -1;
		lastState = -1;
		musicPending = false;
		wasPaused = false;
		musicDelay = 20;
		tickCount = 0;
		pointerHeld = false;
		lastDelta = 0;
		idleSkip = false;
		
		soundEnabled = false;
		soundNames = new String[]
		{
			"theme", "boss", "death", "fire", "jump", "lose",
			"pickup", "pop", "start", "unlocked", "win"
		};
	}

	// key bits for the touch zones computed in handleTouch
	private static final int[] keyMasks = new int[]
	{
		4, 512, 16,
		1, 4, 1024,
		8, 2, 64, 32
	};
	
	/**
	 * Order matters: ResourceLoader.init must come before the table and image loads, and
	 * setState(1) sets ready, which lets run start checking visibility.
	 */
	public GameCanvas(ProjectMain midlet)
	{
		GameCanvas.midlet = midlet;
		KeyInput.init(midlet, this);
		
		ResourceLoader.init(midlet);
		// Sine table (512 entries of 16.16: 128 is the quarter-turn peak 65536, 129-255 read the
		// bytes back down, 256-511 are the negatives; null without /sintab.bin) and random seed.
		byte[] sin = ResourceLoader.loadBytes("/sintab.bin");
		if (sin != null)
		{
			MathUtil.sinTable = new int[512];
			for (int i = 0; i < 256; i++)
			{
				// Entries past the peak mirror the first quarter: i = 200 reads offset 112, the
				// pair stored for i = 56. i = 128 is set directly to 65536 rather than read.
				int offset = i < 128 ? i * 2 : 512 - i * 2;
				MathUtil.sinTable[i] = i == 128 ? 65536 : (sin[offset] & 0xff) << 8 | sin[offset + 1] & 0xff;
				MathUtil.sinTable[i + 256] = -MathUtil.sinTable[i];
			}
		}
		MathUtil.randomSeed = -739132197L;
		// The generator is advanced once for each value of the clock's low 16 bits, up to 65535
		// steps, so each launch starts at a different point.
		for (int n = (int)System.currentTimeMillis() & 0xffff; n > 0; n--)
			MathUtil.nextRandom();
		MenuScreen.init(this);
		EnemyManager.setHost(this);
		SceneRenderer.setHost(this);
		setScreen(0);
		setState(1);
		offscreen = Image.createImage(480, 360);
		// the game draws its own soft keys over the whole 480x360 screen
		setFullScreenMode(true);
	}
	
	/**
	 * Synchronized so that two calls cannot start two loops; stopGame only clears the field, and
	 * run leaves its loop the next time it checks it.
	 */
	public synchronized void startGame() 
	{
		if(gameThread == null) 
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	
	public synchronized void stopGame() 
	{
		gameThread = null;
	}

	public void keyRepeated(int keyCode)
	{
	}

	public void keyReleased(int keyCode)
	{
		KeyInput.setFlag(keyCode, false);
	}	
	
	public void keyPressed(int keyCode) 
	{
		// The more-games screen takes raw key codes, with 8 passed on as 112.
		if(currentScreen == 8)
		{
			if(keyCode == 8)
				keyCode = 112;
			moreGames.onKey(keyCode);
		}
		else
		{
			// The 0 key is dropped on every screen except play (6).
			if(currentScreen != 6 && keyCode == Canvas.KEY_NUM0)
				return;

			KeyInput.setFlag(keyCode, true);
			// In portrait with non-native keys the four direction bits are rotated: flag 8 becomes
			// 2, 4 becomes 1, 1 becomes 8 and 2 becomes 4. Bits 0x1f0 carry over unchanged and all
			// other bits are cleared; for example flags 0x18 become 0x12.
			if(!nativeKeys && !landscape)
			{
				// swap the low direction bits
				int mapped = KeyInput.flags & 0x1f0;
				if((KeyInput.flags & 8) != 0)
					mapped |= 2;
				if((KeyInput.flags & 4) != 0)
					mapped |= 1;
				if((KeyInput.flags & 1) != 0)
					mapped |= 8;
				if((KeyInput.flags & 2) != 0)
					mapped |= 4;
				KeyInput.flags = mapped;
			}
			
			keyBits |= KeyInput.flags;
			EnemyManager.checkCheatCode(keyCode);
		}
	}
	
	/**
	 * Uses the raw, unrotated touch point on a 360x480 keypad grid of 3 columns by 4 rows, each
	 * cell 120x120. For example (130, 250) is column 1, row 2, index 7, and gives KEY_NUM8. If a
	 * coordinate lies outside the grid it keeps its raw value, the index matches no case and
	 * keyCode stays 0.
	 */
	public static void mapPointerToKey(int x, int y) 
	{
		int gridWidth = 360;
		int gridHeight = 480;
		int columnWidth = gridWidth / 3;
		int rowHeight = gridHeight / 4;
		
		for(int i = 0; i < 3; i++) 
		{
			if(x >= i * columnWidth && x < i * columnWidth + columnWidth) 
			{
				x = i;
				break;
			}
		}
		
		for(int i = 0; i < 4; i++) 
		{
			if(y >= i * rowHeight && y < i * rowHeight + rowHeight) 
			{
				y = i;
				break;
			}
		}
		
		int index = x + y * 3;
		int keyCode = 0;
		
		switch(index + 1) 
		{
		case 1:
			keyCode = Canvas.KEY_NUM1;
			break;
			
		case 2:
			keyCode = Canvas.KEY_NUM2;
			break;
			
		case 3:
			keyCode = Canvas.KEY_NUM3;
			break;
			
		case 4:
			keyCode = Canvas.KEY_NUM4;
			break;
			
		case 5:
			keyCode = Canvas.KEY_NUM5;
			break;
			
		case 6:
			keyCode = Canvas.KEY_NUM6;
			break;
			
		case 7:
			keyCode = Canvas.KEY_NUM7;
			break;
			
		case 8:
			keyCode = Canvas.KEY_NUM8;
			break;
			
		case 9:
			keyCode = Canvas.KEY_NUM9;
			break;
			
		case 10:
			keyCode = Canvas.KEY_STAR;
			break;
			
		case 11:
			keyCode = Canvas.KEY_NUM0;
			break;
			
		case 12:
			keyCode = Canvas.KEY_POUND;
			break;
		}
		
		EnemyManager.checkCheatCode(keyCode);
	}
	
	public void pointerPressed(int x, int y) 
	{
		// The keypad mapping sees the point before the portrait rotation below.
		mapPointerToKey(x, y);
		
		if (Debug.enabled)
			Debug.print("pointer at: " + x + "," + y);

		// portrait: rotate the coordinates into landscape space
		if (!landscape)
		{
			// XOR swap of x and y, then y is flipped: a portrait touch at (100, 50) becomes
			// landscape (50, 260).
			x ^= y;
			y = x ^ y;
			x = x ^ y;
			
			y = 360 - y;
		}
		
		if (currentScreen == 6)
		{
			// Marks the press as taken by the play controls so that the release does not also move
			// the menu pointer.
			pointerHeld = true;
			handleTouch(x,y, true);
		}
		
		pointerX = x;
		pointerY = y;
		
		MenuScreen.setPressed(true);
	}

	public void pointerReleased(int x, int y)
	{
		if(Debug.enabled)
		Debug.print("pointer released at: " + x + "," + y);
		
		if (!landscape)
		{
			x ^= y;
			y = x ^ y;
			x = x ^ y;
			
			y = 360 - y;
		}
		
		if(currentScreen == 6)
		{
			handleTouch(x,y, false);
		}

		// Only presses outside play update the menu pointer and clear its pressed state and
		// scroll.
		if (!pointerHeld)
		{
			MenuScreen.setPointer(x, y);
			MenuScreen.setPressed(false);
			MenuScreen.scrollDelta = 0;
		}
		pointerHeld = false;
	}

	public void pointerDragged(int x, int y)
	{
		if (!landscape)
		{
			x ^= y;
			y = x ^ y;
			x = x ^ y;
			
			y = 360 - y;
		}
		
		// The scroll direction comes from comparing y with the last stored pointerY: moving down
		// gives +1, moving up gives -1, and an unchanged y keeps the previous value.
		if (y != pointerY)
		{
			if (y > pointerY)
				MenuScreen.scrollDelta = 1;
			else
				MenuScreen.scrollDelta = -1;
		}
		
		if (currentScreen == 6)
		{
		}
		
		// On screens 7 and 8 pointerY is not updated, so the scroll sign there is measured from
		// the position of the press.
		if (currentScreen != 7 && currentScreen != 8)
		{
			pointerY = y;
			pointerX = x;
			MenuScreen.setPointer(x, y);
		}
	}

	/**
	 * Splits the screen into 90-pixel rows. The left strip (x < 60) gives zones 0 to 3, the right
	 * strip (x > 420) gives zones 4 to 7, and the bottom row has two middle buttons, zones 8 and
	 * 9. For example a press at (450, 100) is row 1, zone 5, and sets bit 1024. Any release clears
	 * all flags whatever its zone. Returns true when bits were set or cleared.
	 */
	private static boolean handleTouch(int x, int y, boolean pressed)
	{
		y /= 90;
		if(x < 60)
		{
			if(y > 3)
				y = 3;
		}
		else if(x > 480 - buttonOffset)
		{
			// In this band a press is handled as a release.
			pressed = false;
			y += 4;
		}
		else if(x > 420)
			y += 4;
		else if(y == 3)
		{
			if(x > 80 && x < 160)
				y = 8;
			else if(x < 320 - buttonOffset && x > 240 - buttonOffset)
				y = 9;
			else
				y = -1;
		}
		else
			y = -1;
		
		if(pressed)
		{
			if(y >= 0)
			{
				if(Debug.enabled)
					Debug.print("pressed: " + y);

				KeyInput.flags |= keyMasks[y];
				return true;
			}
		}
		else
		{
			if(Debug.enabled)
				Debug.print("Released: " + y);
			if(KeyInput.flags != 0)
			{
				KeyInput.flags = 0;
				return true;
			}
			KeyInput.flags = 0;
		}
		return false;
	}

	public void hideNotify() 
	{
		onInterruptStart(0);
	}

	public void showNotify() 
	{
		onInterruptEnd(0);
	}
	
	/**
	 * which is 0 for hide and show, 2 for a long frame gap, and 3 for the run loop's visibility
	 * check. The change to state 3 happens only while running and only when KeyInput.stopPlayback
	 * agrees.
	 */
	public void onInterruptStart(int which)
	{
		if (Debug.enabled)
		switch(which)
		{
		case 0:
			Debug.print("signalStartInterrupt(DEVICE_INTERRUPT_HIDESHOW)");
			break;
		
		case 1:
			Debug.print("signalStartInterrupt(DEVICE_INTERRUPT_PAUSESTART)");
			break;

		case 2:
			Debug.print("signalStartInterrupt(DEVICE_INTERRUPT_TIMER)");
			break;
			
		case 3:
			Debug.print("signalStartInterrupt(DEVICE_INTERRUPT_ISSHOWN)");
			break;
		}
		
		if(state == 2 
			&& KeyInput.stopPlayback(which))
		{
			GameCanvas.setState(3);
		}
	}
	
	public void onInterruptEnd(int which)
	{
		if (Debug.enabled)
		switch(which) 
		{
			case 0:
				Debug.print("signalEndInterrupt(DEVICE_INTERRUPT_HIDESHOW)");
				break;
	
			case 1:
				Debug.print("signalEndInterrupt(DEVICE_INTERRUPT_PAUSESTART)");
				break;
	
			case 2:
				Debug.print("signalEndInterrupt(DEVICE_INTERRUPT_TIMER)");
				break;
	
			case 3:
				Debug.print("signalEndInterrupt(DEVICE_INTERRUPT_ISSHOWN)");
				break;
		}

		if (state == 3 && KeyInput.resumePlayback(which))
		{
			GameCanvas.setState(2);
			// Resuming during play moves to screen 7. On screens 4 and 8 it arms the music
			// countdown of 20 ticks.
			if (currentScreen == 6)
				setScreen(7);
			else if (currentScreen == 4
					|| currentScreen == 8) 
			{
				musicPending = true;
				musicDelay = 20;
			}
		}
		// The canvas is made current again on every interrupt end, even when the state does not
		// change. Not when it already is: MicroEmulator then shows it and hides it once more, and
		// that hide would pause the game again (and the next resume show and hide it again).
		if (Display.getDisplay(midlet).getCurrent() != this)
			Display.getDisplay(midlet).setCurrent(this);
	}
	
	/**
	 * step is the time since the previous call, taken from offsets to baseTime. A gap of more than
	 * 2500 ms outside the loading screens fires a start and end interrupt pair with which = 2;
	 * from play this can land on the pause screen (7). idleSkip suppresses the check for one frame
	 * only.
	 */
	private void waitForFrame()
	{
		long waitTime;
		long time;
		int delta;
		int step;
			
		time = System.currentTimeMillis();
		
		delta = (int)(time - baseTime);
		step = delta - lastDelta;
		lastDelta = delta;
		
		time = System.currentTimeMillis() - lastFrameEnd;
		
		// a long gap between frames is treated as an interruption
		if(currentScreen != 0
			&& currentScreen != 3
			&& currentScreen != 5
			&& currentScreen != 11 
			&& !idleSkip && step > 2500)
		{
			onInterruptStart(2);
			onInterruptEnd(2);
		}
		idleSkip = false;
		
		// fps holds the number of frames counted in the last window of at least one second.
		if(System.currentTimeMillis() - lastFpsTime >= 1000)
		{
			fps = frameCounter;
			frameCounter = 0;
			lastFpsTime = System.currentTimeMillis();
		}
		frameCounter++;
		
		// Sleeps for the rest of a 67 ms frame: if 40 ms have passed since lastFrameEnd it sleeps
		// 27 ms. A frame that ran long still sleeps at least 1 ms.
		waitTime = 67L - time;
		
		if(waitTime < 1L)
			waitTime = 1L;
	
		try
		{
			Thread.yield();
			if (waitTime > 0)
				Thread.sleep(waitTime);
		}
		catch(Exception e)
		{
		}
		
		lastFrameEnd = System.currentTimeMillis();
	}

	private static void drawFps(Graphics g)
	{
		if(showFps)
		{
			g.setClip(0, 0, 480, 360);
			g.setColor(0);
			g.fillRect(0, 0, 48, 16);
			g.setColor(0xffffff);
			g.drawString(fps+" fps", 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public void run()
	{
		while(gameThread != null) 
		{
			// Checked each pass: while hidden the game is interrupted with which = 3, and once it
			// is shown again state 3 is resumed.
			if(ready)
			{
				if(!isShown())
					onInterruptStart(3);
				else if (state == 3)
					onInterruptEnd(3);
			}

			updateState();
			repaint();
			// serviceRepaints waits for paint to finish, so each tick's frame is drawn before the
			// next tick begins.
			serviceRepaints();
			// Extra sleeps on top of waitForFrame: 10 ms a pass on screen 6, 15 ms on screen 7 and
			// 5 ms elsewhere. They count toward the next frame's 67 ms.
			if(currentScreen == 6) 
			{
				try 
				{
					Thread.sleep(5L);
				} 
				catch(Exception e)
				{
				}
			}
			if(currentScreen == 7) 
			{
				try 
				{
					Thread.sleep(10L);
				} 
				catch(Exception e)
				{
				}
			}
			waitForFrame();
			if(currentScreen == 6) 
			{
				try 
				{
					Thread.sleep(5L);
				} 
				catch(Exception e)
				{
				}
			} 
			else 
			{
				try 
				{
					Thread.sleep(5L);
				} 
				catch(Exception e) 
				{
				}
			}
		}
	}

	public void paint(Graphics g)
	{
		int w = super.getWidth();
		int h = super.getHeight();
		
		Graphics og = offscreen.getGraphics();
		
		if (ready)
		{
			g.setColor(0);
			g.setClip(0, 0, w, h);
			g.fillRect(0, 0, w, h);
			
			// Orientation is worked out again on every paint from the canvas size, so a rotation
			// takes effect on the next frame.
			if(h < w)
				landscape = true;
			else if(landscape)
				landscape = false;
			
			if(!painting) 
			{
				painting = true;
				// the game thread's tick must not change what is being drawn
				synchronized (GameCanvas.class) {
				switch(state) 
				{
				case 2:
					switch(currentScreen) 
					{
					case 0:
					case 3:
					case 11:
						MenuScreen.drawLoading(og, stepIndex, stepCount);
						break;

					// Screens 7, 9 and 10 draw the scene under the menu and set redrawCount to 2
					// first; screen 12 draws both without setting it.
					case 7:
					case 9:
					case 10:
						MenuScreen.redrawCount = 2;
						// falls through
					case 12:
						SceneRenderer.render(og);
						// falls through
					case 1:
					case 4:
						MenuScreen.paint(og);
						break;
	
					case 2:
						drawLogo(og);
						break;
	
					case 5:
						MenuScreen.drawLoading(og, stepIndex + 2, stepCount - 1);
						break;
						
					case 6:
						SceneRenderer.render(og);
						SceneRenderer.renderOverlay(og);
						break;
						
					case 8:
						if (moreGames.isActive())
							moreGames.draw(og);
						break;
					}
					drawFps(og);
					break;
					
				// In any state other than running, the buffer is cleared to black.
				default:
					og.setColor(0);
					og.setClip(0, 0, 480, 360);
					og.fillRect(0, 0, 480, 360);
					break;
				}
				}
				painting = false;
			}
		
			if(landscape)
			{
				g.setClip(0, 0, w, h);
				g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else 
			{
				// portrait: draw the landscape buffer rotated, in two halves
				g.setClip(0, 0, 360, 480);
				// Each 240x360 half becomes 360x240 after the rotation; the left half fills rows 0
				// to 239 and the right half fills rows 240 to 479 of the 360x480 portrait screen.
				g.drawRegion(offscreen, 0, 0, 240, offscreen.getHeight(), Sprite.TRANS_ROT90, 0, 0, 0);
				g.drawRegion(offscreen, 240, 0, 240, offscreen.getHeight(), Sprite.TRANS_ROT90, 0, 240, 0);
			}
		}
	}
	
	public static void setState(int newState)
	{
		// Input is cleared on every state change so that a key held across the change is not acted
		// on.
		KeyInput.flags = 0;

		state = newState;
		switch(newState) 
		{
			case 1:
				ready = true;
				break;

			case 3:
				Debug.print("MACHINESTATE_INTERRUPT");
				break;
		}
	}
	
	private void updateState() 
	{
		if(state == 1) 
		{
			// The first running tick comes right after the sounds are loaded and baseTime is set,
			// in the same call.
			markStart();
			setState(2);
		}
		
		if(state == 2)
			tick(KeyInput.consumeChanged());
		if(state == 4) 
		{
			midlet.quit();
			stopGame();
		}
	}
	
	/**
	 * Clears key flags, buffered bits and the menu pointer before setting up the new screen.
	 * Loading screens 0, 3, 5 and 11 set stepIndex to -2, which gives two idle ticks before
	 * advanceIntro unloads, and set nextScreen to 1, 4 or 6.
	 */
	public static void setScreen(int screen)
	{
		int prev = currentScreen;
		KeyInput.flags = 0;
		keyBits = 0;

		currentScreen = screen;
		MenuScreen.setPointer(-1, -1);
		
		switch(screen) 
		{
			case 0:
				stepIndex = -2;
				menuId = 2;
				stepCount = 4;
				nextScreen = 1;
				break;
			case 2:
				resetLogo();
				break;
				
			case 3:
			case 11:
				stepIndex = -2;
				menuId = 1;
				stepCount = 4;
				nextScreen = 4;
				EnemyManager.cleared = false;
				
				if(screen == 11) 
				{
					// Screen 11 also passes the score at playerData[14] to the menu, marked by the
					// inverse of hardMode.
					selectedIndex = 0xf;
					MenuScreen.insertScore(EnemyManager.playerData[14], !EnemyManager.hardMode);
				}
				break;
	
			case 4:
				if(KeyInput.isEnabled())
					KeyInput.play(0, 2);
				break;
	
			case 5:
				stepIndex = -2;
				menuId = 3;
				stepCount = 4;
				nextScreen = 6;
				break;
	
			case 6:
				KeyInput.stopCurrent();
				break;

			case 7:
				MenuScreen.showScreen(1);
				break;

			case 8:
				TextRenderer.setStyle(1);
				moreGames.open();
				break;
				
			case 9:
				if(!EnemyManager.hardMode) 
				{
					// The score at playerData[14] is consumed here and then zeroed.
					MenuScreen.insertScore(EnemyManager.playerData[14], true);
					EnemyManager.playerData[14] = 0;
					if ( MenuScreen.newScoreRank >= 0 )
						MenuScreen.showScreen(13);
					else
						MenuScreen.showScreen(12);
				}
				else
					MenuScreen.showScreen(2);
				break;
				
			case 10:
				if(EnemyManager.hardMode) 
				{
					// Written before and after showScreen(5) so the value holds once showScreen
					// returns.
					MenuScreen.vars[15] = EnemyManager.mode;
					MenuScreen.showScreen(5);
					MenuScreen.vars[15] = EnemyManager.mode;
				}
				else if(EnemyManager.gameMode == 1 || EnemyManager.gameMode == 2)
					MenuScreen.showScreen(10);
				else if(EnemyManager.gameMode == 3 || EnemyManager.gameMode == 6) 
				{
					// nothing
				}
				else
				{
					if(EnemyManager.secretLevel)
						MenuScreen.showScreen(9);
					else
						MenuScreen.showScreen(8);
					EnemyManager.saveProgress();
					EnemyManager.nextReady = false;
				}
				break;
		}
	}

	/**
	 * Called once per tick so that keyState holds every key pressed since the previous tick.
	 */
	private static void latchKeys()
	{
		keyState = keyBits;
		keyBits = 0;
	}

	private static synchronized void tick(boolean changed)
	{
		boolean animating;
		
		animating = false;

		KeyInput.restartMusic();
		latchKeys();
		
		// After 20 ticks on screen 4 or 8 the music (sound 0) starts, then the countdown
		// disarms.
		if (musicPending && --musicDelay < 0)
		{
			if (currentScreen == 4 
					|| currentScreen == 8)
			{
				KeyInput.play(0, 2);
			}
			musicDelay = 20;
			musicPending = false;
		}

		switch(currentScreen) 
		{
		case 0:
		case 3:
		case 5:
		case 11:
			if(!animating)
				advanceIntro();
			break;
		
		case 1:
		case 4:
		case 9:
		case 10:
			if (!animating)
			{
				MenuScreen.update(KeyInput.flags, changed);
				KeyInput.flags = 0;
			}
			break;
			
		case 2:
			if(!animating)
				updateLogo();
			break;
			
		case 6:
			if(!animating) 
			{
				EnemyManager.updateGame(changed, true);
				// EnemyManager.updateGame may have changed the screen, and screen 6 positioning must
				// not run for the new one.
				if(currentScreen != 6)
					break;
				// Precedence is A || (B && ...), so 0x2b is chosen only when screenId is 6 or 7 and
				// the world screen is open or the message is one of those listed. Every other case
				// gets 0x1b.
				if((MenuScreen.screenId != 6 && MenuScreen.screenId != 7)
						|| !EnemyManager.worldScreenOpen
						&& EnemyManager.currentMessage != 30 
						&& EnemyManager.currentMessage != 47
						&& EnemyManager.currentMessage != 7 
						&& EnemyManager.currentMessage != 10
						&& EnemyManager.currentMessage != 13 
						&& EnemyManager.currentMessage != 31 
						&& EnemyManager.currentMessage != 1
						&& EnemyManager.currentMessage != 2 
						&& EnemyManager.currentMessage != 3 
						&& EnemyManager.currentMessage != 4
						&& EnemyManager.currentMessage != 34 
						&& EnemyManager.currentMessage != 35
						&& EnemyManager.currentMessage != 36 
						&& EnemyManager.currentMessage != 37 
						&& EnemyManager.currentMessage != 5
						&& EnemyManager.currentMessage != 8 
						&& EnemyManager.currentMessage != 11
						&& EnemyManager.currentMessage != 14 
						&& EnemyManager.currentMessage != 53 
						&& EnemyManager.currentMessage != 16
						&& EnemyManager.currentMessage != 51 
						&& EnemyManager.currentMessage != 33 
						&& EnemyManager.currentMessage != 50 
						&& EnemyManager.currentMessage != 52)
					MenuScreen.setSoftKeys(0x1b, 0x87);
				else
					MenuScreen.setSoftKeys(0x2b, 0x87);
			}
			break;
			
		case 12:
			if(!animating) 
			{
				// On the paused scene, bit 0x20 resumes play and bit 64 finishes the level first.
				int keyMask = 64;
				if((KeyInput.flags & 0x20) != 0)
					setScreen(6);
				else
					if((KeyInput.flags & keyMask) != 0) 
					{
						EnemyManager.finishLevel();
						setScreen(6);
					}
				// Because flags is 0 here, the fall-through into case 7 always ends up calling
				// MenuScreen.update with 0.
				KeyInput.flags = 0;
			}
			// falls through
			
		case 7:
			if (!animating)
			{
				// Bit 0x80 returns to play except on menu screen 15, where it is passed to the
				// menu as bit 32.
				if ((KeyInput.flags & 0x80) != 0)
				{
					if (MenuScreen.screenId != 15)
						setScreen(6);
					else
					{
						KeyInput.flags = 32;
						MenuScreen.update(KeyInput.flags, changed);
					}
				}
				else
					MenuScreen.update(KeyInput.flags, changed);
				KeyInput.flags = 0;
			}
			break;

		case 8:
			if (!animating)
			{
				if (moreGames.isActive())
				{
					try
					{
						// While the screen is active each tick waits 80 ms, then lets it close if a
						// key came. The next tick then sets text group 3 and returns to screen 4.
						Thread.sleep(80);
					}
					catch(Exception e)
					{
					}
					moreGames.dismiss();
					break;
				}
				TextRenderer.setStyle(3);
				setScreen(4);
			}
			break;
		}
	}

	private static void markStart()
	{
		loadSounds();
		baseTime = System.currentTimeMillis();
	}

	public static void loadSounds()
	{
		KeyInput.load(soundNames, 11);
	}

	/**
	 * From the -2 set by setScreen the sequence is: tick 1 gives -1; tick 2 gives 0, which unloads
	 * menus, sprites, level and more-games and then loads part 0; ticks 3 to 5 load parts 1 to 3;
	 * ticks 6 and 7 idle; tick 8 reaches stepCount + 2 = 6 and switches to nextScreen.
	 */
	private static void advanceIntro()
	{
		stepIndex++;

		if(stepIndex == 0)
		{
			switch(currentScreen) 
			{
			case 0:
			case 3:
			case 5:
			case 11:
				MenuScreen.unload();
				SceneRenderer.unloadSprites();
				EnemyManager.unloadLevel();
				releaseMoreGames();
				break;
			}
			transitionLock = 0;
		}
		
		if(transitionLock != 0)
			stepIndex = -1;
		else if(stepIndex == stepCount + 2) 
		{
			// selectedIndex is reset after it has been used for the menu loads, so the next load
			// starts with no selection.
			selectedIndex = -1;
			setScreen(nextScreen);
		}
		else if(stepIndex >= 0 && stepIndex < stepCount) 
		{
			switch(stepIndex >> 2) 
			{
				case 0:	
					switch(currentScreen) 
					{
						case 0:
							MenuScreen.load(menuId, stepIndex & 3, selectedIndex);
							break;
						case 3:
						case 11:
							// Screens 3 and 11 build a new more-games screen in each of their load
							// steps, replacing the previous one.
							MenuScreen.load(menuId, stepIndex & 3, selectedIndex);
							initMoreGames();
							break;
						case 5:
							MenuScreen.load(menuId, stepIndex & 3, selectedIndex);
							EnemyManager.loadState(stepIndex & 3);
							SceneRenderer.loadSection(stepIndex & 3);
							break;
					}
					break;
			}
		}
	}
	
	private static void resetLogo()
	{
		logoIndex = -1;
		splashImage = null;
	}

	/**
	 * White background, with the splash image centred in the 480x360 frame.
	 */
	private static void drawLogo(Graphics g)
	{
		g.setGrayScale(0xff);
		g.setClip( 0, 0, 480, 360 );
		g.fillRect( 0, 0, 480, 360 );
		
		if ( splashImage != null )
			g.drawImage( splashImage, 240, 180, 
				Graphics.VCENTER | Graphics.HCENTER );
	}

	private static void updateLogo()
	{
		int nextScreen = -1;
		// The clock is cut to int on both sides, so the difference stays correct over short spans
		// even if the low bits wrap.
		int time = ((int)System.currentTimeMillis()) - logoTime;
		
		if(logoIndex < 0)
			MenuScreen.unload();

		// The first call (logoIndex -1) loads logo0 at once; each later image follows 3000 ms
		// after the previous one. Once logo3 has been shown, logoIndex reaches 4 and the game goes
		// to screen 3.
		if(time > 3000 || logoIndex < 0) 
		{	
			logoIndex++;
			splashImage = null;

			if(logoIndex >= 4)
				nextScreen = 3;
			else
				splashImage = ResourceLoader.loadImage("/logo" + logoIndex + ".png");
			logoTime = (int)System.currentTimeMillis();
		}
		
		if ( nextScreen >= 0 )
			setScreen( nextScreen );
	}
	
	public static boolean isMoreGamesReady()
	{
		return moreGamesReady;
	}
	
	/**
	 * Reads its menu fonts from MenuScreen and its data from /moregames. isMoreGamesReady reports
	 * the result of the most recent build.
	 */
	public static void initMoreGames()
	{
		moreGames = new MoreGamesScreen(480, 360);
		moreGames.setItems(MenuScreen.getFonts());
		moreGames.load(ResourceLoader.loadBytes("/moregames"));
		
		moreGamesReady = moreGames.isReady();
	}
	
	private static void releaseMoreGames()
	{
		moreGames = null;
	}
}
