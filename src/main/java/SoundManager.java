/*
 * Holds all game audio and key state in static fields. init must run first, since it stores the
 * MIDlet that loadSounds needs to open one Player per named sound. After that, requestTrack and
 * startTrack play one track at a time, stopPlayback and releaseAll tear the players down, and
 * SoundQueueListener drains the small queue. Key presses are turned into the keyState bitmask
 * through a 512-entry table; GameScreen reads and clears that mask every frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class SoundManager {

    /**
     * Indexed by track id. A null slot means no resource could be opened for that track, and every
     * play path skips it.
     */
    private static Player[] players;
    private static String[] resourcePaths;
    /**
     * Records which extension and MIME pair opened each slot: 0 for the first, 1 for the second.
     */
    private static int[] playerTypeIndex;
    /**
     * Bitmask of keys now held. GameScreen clears it after each frame and on every state or screen
     * change.
     */
    public static int keyState;
    private static boolean soundEnabled;
    private static boolean vibrateEnabled;
    /**
     * Holds up to four track ids. stopPlayback and loadSounds empty it by zeroing queueSize, not
     * by clearing the array.
     */
    private static int[] queue;
    private static int queueSize;

    /**
     * Set by pause and resume and cleared by consumeInterrupted, so each request
     * reaches exactly one reader.
     */
    private static boolean interrupted;
    /**
     * The track that resume replays. It is kept only when flag 4 was given; -1 means none,
     * and requestTrack's range check then ignores the replay.
     */
    private static int pendingTrack;
    private static int pendingFlags;
    private static int trackCount;
    private static MIDlet midlet;
    /**
     * The track last started, or -1. startTrack will not interrupt it while its player is in the
     * STARTED state.
     */
    private static int currentTrack;

    private static short[] keyMask;

    private static final String[] extensions = {".wav", ".mid"};
    private static final String[] mimeTypes = {"audio/x-wav", "audio/midi"};

    public static void init(MIDlet _midlet) {
        midlet = _midlet;
        /* Maps key codes (masked to 9 bits) to action bits. */
        keyMask = new short[512];
        keyMask[Canvas.KEY_NUM2] = 4;       /* '2' */
        keyMask[Canvas.KEY_NUM8] = 8;       /* '8' */
        keyMask[Canvas.KEY_NUM4] = 1;       /* '4' */
        keyMask[Canvas.KEY_NUM6] = 2;       /* '6' */
        keyMask[Canvas.KEY_NUM5] = 16;      /* '5' */
        keyMask[Canvas.KEY_NUM1] = 512;     /* '1' */
        keyMask[Canvas.KEY_NUM3] = 1024;    /* '3' */
        keyMask[Canvas.KEY_NUM7] = 2048;    /* '7' */
        keyMask[Canvas.KEY_NUM9] = 4096;    /* '9' */
        // Negative key codes land in the upper indices through the 0x1FF mask, e.g. -2 & 0x1FF =
        // 0x1FE = 510. Codes never set here map to 0 and change nothing.
        keyMask[0x1FE] = 1;      /* -2 */
        keyMask[0x1FB] = 2;      /* -5 */
        keyMask[0x1FF] = 4;      /* -1 */
        keyMask[0x1FA] = 8;      /* -6 */
        keyMask[0x1EC] = 16;     /* -20 */
        keyMask[0x1EA] = 64;     /* -22 */
        keyMask[0x1EB] = 32;     /* -21 */
        keyMask[Canvas.KEY_NUM0] = 16;      /* '0' */
        keyMask[Canvas.KEY_STAR] = 512;     /* '*' */
        keyMask[Canvas.KEY_POUND] = 1024;    /* '#' */
    }

    /**
     * A press ORs the key's bits into keyState and a release clears them. The 0x1FF mask always
     * yields an index from 0 to 511, so no code can fall outside the table.
     */
    public static void setKeyFlag(int _keyCode, boolean _pressed) {
        if (_pressed) {
            keyState |= keyMask[_keyCode & 0x1FF];
        } else {
            keyState &= ~keyMask[_keyCode & 0x1FF];
        }
    }

    /**
     * Acts only for interrupt reason 0. It clears keys, raises the interrupted flag, sets GameCanvas.transitionLock
     * to 1 so a running menu sequence restarts, and stops audio. Any other code returns false and
     * changes nothing.
     */
    public static boolean pause(int _reason) {
        if (_reason == 0) {
            keyState = 0;
            interrupted = true;
            GameCanvas.transitionLock = 1;
            stopPlayback();
            currentTrack = -1;
            return true;
        }
        return false;
    }

    /**
     * Also acts only for interrupt 0. It replays the remembered track with its saved flags, so a
     * looping track loops again.
     */
    public static boolean resume(int _reason) {
        if (_reason == 0) {
            keyState = 0;
            interrupted = true;
            requestTrack(pendingTrack, pendingFlags);
            return true;
        }
        return false;
    }

    /**
     * Read-and-clear: returns true once per request, then false until the next one.
     */
    public static boolean consumeInterrupted() {
        boolean wasInterrupted = interrupted;
        interrupted = false;
        return wasInterrupted;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Turning sound off also stops the current track and empties the queue. Turning it on starts
     * nothing until the next request.
     */
    public static void setSoundEnabled(boolean _enabled) {
        soundEnabled = _enabled;
        if (!soundEnabled) {
            stopPlayback();
        }
    }

    public static void setVibrateEnabled(boolean _enabled) {
        vibrateEnabled = _enabled;
    }

    /**
     * The request is dropped when sound is off or the id is outside 0 to trackCount-1, so nothing
     * plays before loadSounds, when trackCount is 0. Flag 2 loops the track and flag 4 remembers
     * it. E.g. requestTrack(0, 2) loops track 0 and forgets any remembered track.
     */
    public static void requestTrack(int _trackId, int _flags) {
        if (soundEnabled && _trackId >= 0 && _trackId < trackCount) {
            if ((_flags & 4) != 0) {
                pendingTrack = _trackId;
                pendingFlags = _flags;
            } else {
                pendingTrack = -1;
            }
            startTrack(_trackId, (_flags & 2) != 0);
        }
    }

    /**
     * Closes any previous players first. Then, for each of the 11 names, it tries the .wav
     * resource and, if that fails, the .mid one, keeping the first that opens: "theme" tries
     * "/theme.wav", then "/theme.mid". If both fail, the slot and its path stay null.
     */
    public static void loadSounds(String[] _names, int _count) {
        stopPlayback();
        releaseAll();

        pendingTrack = -1;
        currentTrack = -1;
        players = new Player[11];
        resourcePaths = new String[11];
        playerTypeIndex = new int[11];
        queue = new int[4];
        queueSize = 0;

        for (int i = 0; i < 11; i++) {
            for (int ext = 0; ext < 2; ext++) {
                InputStream in = null;
                try {
                    resourcePaths[i] = new String(new StringBuffer().append("/").append(_names[i]).append(extensions[ext]).toString());
                    in = midlet.getClass().getResourceAsStream(resourcePaths[i]);
                    players[i] = Manager.createPlayer(in, mimeTypes[ext]);
                    // Each player gets its own listener, so the end of any track can advance the
                    // queue.
                    players[i].addPlayerListener(new SoundQueueListener());
                    playerTypeIndex[i] = ext;
                } catch (Exception _ex) {
                    resourcePaths[i] = null;
                    players[i] = null;
                    // the stream no player took is closed here
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception _e) {
                    }
                }
                if (players[i] != null) {
                    break;
                }
            }
        }
        // Set after the loop, so releaseAll and requestTrack's range check then cover all 11
        // slots, null ones included.
        trackCount = 11;
    }

    /**
     * Only the current track's player is stopped and deallocated, and it stays open for reuse. If
     * the player throws, the exception is swallowed before currentTrack and queueSize are reset.
     */
    public static void stopPlayback() {
        try {
            if (currentTrack >= 0) {
                if (players[currentTrack] != null) {
                    players[currentTrack].stop();
                    players[currentTrack].deallocate();
                }
            }
            currentTrack = -1;
            queueSize = 0;
        } catch (Exception _ex) {
        }
    }

    /**
     * Closing releases the players for good, so loadSounds must run again before any track can
     * play. The first exception ends the loop.
     */
    public static void releaseAll() {
        pendingTrack = -1;

        try {
            for (int i = 0; i < trackCount; i++) {
                if (players[i] != null) {
                    players[i].stop();
                    players[i].close();
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Vibrates for 200 ms, and only when vibration is enabled.
     */
    public static void vibrate() {
        if (!vibrateEnabled) {
            return;
        }
        Display.getDisplay(midlet).vibrate(200);
    }

    /**
     * Returns without playing when sound is off, the slot is empty, or the current track is still
     * STARTED, so a new request never cuts off a playing track. currentTrack changes only after a
     * successful start.
     */
    private static void startTrack(int _trackId, boolean _loop) {
        if (!soundEnabled) {
            return;
        }
        if (players[_trackId] == null) {
            return;
        }

        try {
            if (currentTrack >= 0) {
                if (players[currentTrack].getState() == Player.STARTED) {
                    return;
                }
            }

            if (_loop) {
                players[_trackId].setLoopCount(-1); // loop forever
            } else {
                players[_trackId].setLoopCount(1); // play once
            }

            players[_trackId].start();
            currentTrack = _trackId;
        } catch (Exception _ex) {
        }
    }

    static int getQueueSize() {
        return queueSize;
    }

    static int[] getQueue() {
        return queue;
    }

    static void playTrack(int _trackId) {
        startTrack(_trackId, false);
    }

    /**
     * The post-decrement returns the size before removal: a size of 3 returns 3 and leaves 2.
     * Callers check the size first, as the listener does.
     */
    static int dequeue() {
        return queueSize--;
    }
}
