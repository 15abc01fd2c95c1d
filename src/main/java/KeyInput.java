/*
 * Turns key events into a bit set of game actions and drives an eleven-slot sound table plus
 * vibration. setFlag looks each key code up in bitMasks and sets or clears bits in the public
 * flags field. init must run before load, and load must run before play, because load builds the
 * player arrays from resources. play can remember a sound in pendingIndex so that
 * resumePlayback(0) and setEnabled(true) can start it again after a stop. Slot 0 starts its loaded
 * player, while slots 1 to 10 each sound one synthesized tone picked from the note fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

final class KeyInput {
    /**
     * Used to open resource streams and to reach the Display for vibration; host is repainted when
     * sounds are reloaded.
     */
    private static MIDlet midlet;
    private static GameCanvas host;

    private static boolean enabled;
    private static int playerCount;
    private static int currentIndex;
    /**
     * A value of -1 means nothing to replay, and play then rejects it through its range check.
     */
    private static int pendingIndex;
    private static int pendingOptions;
    private static Player[] players;
    /**
     * Paired by index with mimeTypes; load tries the entries in this order, so ".wav" is preferred
     * over ".mid".
     */
    private static final String[] fileExtensions = new String[] { ".wav", ".mid" };
    private static final String[] mimeTypes = new String[] { "audio/x-wav", "audio/midi" };
    private static String[] resourcePaths;
    private static int[] playerTypes;

    private static boolean muted = false;
    private static boolean vibrationEnabled;
    public static int flags;
    // Maps key codes (masked to 9 bits) to action bits.
    private static short[] bitMasks;
    private static boolean changed;

    /**
     * MIDI note numbers for Manager.playTone, counted in semitones above 60, which is middle C;
     * for example fifth is 60 + 7 = 67.
     */
    private static byte noteBase = 60, second = (byte)(60 + 2);
    private static byte majorThird = (byte)(60 + 4);
    private static byte minorThird = (byte)(60 + 3);
    private static byte fifth = (byte)(60 + 7);
    private static byte sixth = (byte)(60 + 9);
    private static byte seventh = (byte)(60 + 11);
    private static int[] buffer;
    private static int remaining;

    public static void init(MIDlet owner, GameCanvas canvas) {
        midlet = owner;
        host = canvas;
        // The table has 512 entries because setFlag masks codes with 511, so negative codes also
        // land in range; for example -3 & 511 = 509, which maps to bit 1.
        bitMasks = new short[512];
        bitMasks['2'] = 4;
        bitMasks['8'] = 8;
        bitMasks['4'] = 1;
        bitMasks['6'] = 2;
        bitMasks['5'] = 16;
        bitMasks['1'] = 512;
        bitMasks['3'] = 1024;
        bitMasks['7'] = 2048;
        bitMasks['9'] = 4096;
        bitMasks[509] = 1;
        bitMasks[508] = 2;
        bitMasks[511] = 4;
        bitMasks[510] = 8;
        bitMasks[507] = 16;
        bitMasks[491] = 64;
        bitMasks[490] = 32;
        bitMasks[504] = 128;
        bitMasks[0] = 256;
        // Several keys share a bit: '0' matches '5', '*' matches '1' and '#' matches '3'.
        // Releasing either key of a pair clears the bit even while the other is still held.
        bitMasks['0'] = 16;
        bitMasks['*'] = 512;
        bitMasks['#'] = 1024;
    }

    /**
     * An unmapped code has mask 0, so it leaves flags unchanged whether the key is pressed or
     * released.
     */
    public static void setFlag(int key, boolean down) {
        if (down) {
            flags |= bitMasks[key & 511];
        } else {
            flags &= ~bitMasks[key & 511];
        }
    }

    public static void restartMusic() {
        if (muted) {
            return;
        }
        if (!enabled) {
            return;
        }
        // Starts only slot 0, with looping, and only on screens 4 or 8 while that player is not
        // already running.
        if ((GameCanvas.getScreen() == 4 || GameCanvas.getScreen() == 8) && players[0] != null && players[0].getState() != Player.STARTED) {
            playSound(0, true);
        }
    }

    /**
     * Both reasons clear the action bits and stop the current sound. Reason 1 also mutes, so
     * restartMusic does nothing until resumePlayback(1) runs. Any other reason changes nothing and
     * returns false.
     */
    public static boolean stopPlayback(int reason) {
        switch (reason) {
            case 0:
                flags = 0;
                changed = true;
                stopCurrent();
                return true;
            case 1:
                flags = 0;
                changed = true;
                stopCurrent();
                muted = true;
                return true;
            default:
                return false;
        }
    }

    /**
     * Reason 1 only unmutes and starts nothing. Reason 0 replays the remembered sound.
     */
    public static boolean resumePlayback(int reason) {
        switch (reason) {
            case 0:
                flags = 0;
                changed = true;
                play(pendingIndex, pendingOptions);
                return true;
            case 1:
                muted = false;
                return true;
            default:
                return false;
        }
    }

    /**
     * Read-and-reset: a second call returns false until the next stop, resume or enable sets the
     * flag again.
     */
    public static boolean consumeChanged() {
        boolean wasChanged = changed;
        changed = false;
        return wasChanged;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling stops the current sound. Enabling rebuilds every loaded slot from its saved path
     * and type, then replays the remembered sound.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
        if (!enabled) {
            stopCurrent();
            return;
        }
        try {
            Thread.sleep(50);
            Thread.yield();
            flags = 0;
            changed = true;
            int i = 0;
            while (i < players.length) {
                // a slot neither resource loaded into stays empty
                if (players[i] == null) {
                    ++i;
                    continue;
                }
                // The old player is closed before its slot is reassigned, so the slot holds only
                // the new player afterwards.
                players[i].close();
                if (playerTypes[i] == 0) {
                    players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourcePaths[i]), "audio/x-wav");
                } else {
                    players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourcePaths[i]), "audio/midi");
                }
                players[i].addPlayerListener(new PlaybackListener());
                players[i].prefetch();
                players[i].realize();
                ++i;
            }
            Thread.sleep(50);
            Thread.yield();
            play(pendingIndex, pendingOptions);
            return;
        } catch (Exception exception) {
            play(pendingIndex, pendingOptions);
            return;
        }
    }

    public static void setVibrationEnabled(boolean value) {
        vibrationEnabled = value;
    }

    public static void vibrate(int ms) {
        if (vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    /**
     * Bit 4 of options remembers the sound for later replay, and bit 2 requests looping. For
     * example, options 6 sets both, while options 2 loops the sound and forgets any earlier one.
     */
    public static void play(int sound, int options) {
        if (!enabled) {
            return;
        }
        if (sound < 0 || sound >= playerCount) {
            return;
        }
        if ((options & 4) != 0) {
            pendingIndex = sound;
            pendingOptions = options;
        } else {
            pendingIndex = -1;
        }
        playSound(sound, (options & 2) != 0);
    }

    /**
     * soundIds needs at least 11 entries. Each slot tries ".wav" and then ".mid", and stops at the
     * first format that prefetches. playerTypes records the index of the format used, which
     * setEnabled reuses.
     */
    public static void load(String[] soundIds, int soundCount) {
        stopCurrent();
        closeAll();
        host.repaint();
        pendingIndex = -1;
        currentIndex = -1;
        players = new Player[11];
        resourcePaths = new String[11];
        playerTypes = new int[11];
        buffer = new int[4];
        remaining = 0;
        int i = 0;
        while (i < 11) {
            int j = 0;
            while (j < fileExtensions.length) {
                try {
                    resourcePaths[i] = new String("/" + soundIds[i] + fileExtensions[j]);
                    players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourcePaths[i]), mimeTypes[j]);
                    players[i].prefetch();
                    playerTypes[i] = j;
                } catch (Exception exception) {
                    // A failed attempt closes any partly created player and clears the path, so
                    // the slot ends up null if both formats fail.
                    if (players[i] != null) {
                        players[i].close();
                    }
                    resourcePaths[i] = null;
                    players[i] = null;
                }
                if (players[i] != null) break;
                ++j;
            }
            ++i;
        }
        playerCount = 11;
    }

    /**
     * The 300 ms sleep blocks the caller after a stop. Stopping only clears currentIndex.
     */
    public static void stopCurrent() {
        // The remembered sound is kept, so resumePlayback(0) and setEnabled(true) replay it.
        try {
            if (currentIndex >= 0 && players[currentIndex] != null) {
                players[currentIndex].stop();
                try {
                    Thread.sleep(300);
                } catch (Exception exception) {
                }
            }
            currentIndex = -1;
            remaining = 0;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Before the first load, playerCount is 0, so the loop is skipped and the null players array
     * is never read.
     */
    public static void closeAll() {
        pendingIndex = -1;
        try {
            int i = 0;
            while (i < playerCount) {
                if (players[i] != null) {
                    players[i].stop();
                    players[i].close();
                }
                ++i;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Sounds above 10 and negative sounds leave ok false and play nothing. For example, sound 9
     * picks fifth, 67, and plays it for 300 ms at volume 80.
     */
    private static void playSound(int sound, boolean loop) {
        if (!enabled) {
            return;
        }
        byte note = 0;
        boolean ok = false;
        if (sound > 0) {
            switch (sound) {
                case 1:
                    note = sixth;
                    break;
                case 2:
                    note = noteBase;
                    break;
                case 3:
                    note = minorThird;
                    break;
                case 4:
                    note = majorThird;
                    break;
                case 5:
                    note = sixth;
                    break;
                case 6:
                    note = seventh;
                    break;
                case 7:
                    note = second;
                    break;
                case 8:
                    note = seventh;
                    break;
                case 9:
                    note = fifth;
                    break;
                case 10:
                    note = seventh;
                    break;
                default:
                    break;
            }
            if (note > 0) {
                ok = true;
            }
        }
        if (sound == 0) {
            ok = true;
        }
        if (ok) {
            try {
                // The request is ignored while slot 0 is the current sound and its player is
                // running, and tones are ignored as well. When currentIndex is not 0, the state
                // check is skipped, so -1 never indexes the array.
                if (currentIndex != 0 || players[currentIndex].getState() != Player.STARTED) {
                    if (sound == 0) {
                        if (loop) {
                            players[sound].setLoopCount(-1);
                        }
                        ((VolumeControl) players[sound].getControl("VolumeControl")).setLevel(30);
                        players[sound].start();
                    } else {
                        Manager.playTone(note, 300, 80);
                    }
                    currentIndex = sound;
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Always returns -1, which is the same marker used for "no remembered sound".
     */
    static int clearPendingIndex() {
        pendingIndex = -1;
        return -1;
    }

    /**
     * load and stopCurrent reset this to 0, and the 4-int buffer is allocated by load.
     */
    static int getRemaining() {
        return remaining;
    }

    static int[] getBuffer() {
        return buffer;
    }

    static void playOnce(int sound) {
        playSound(sound, false);
    }

    /**
     * Post-decrement, so the value returned is the one before the decrement: 3 returns 3 and
     * leaves 2.
     */
    static int decrementRemaining() {
        return remaining--;
    }
}
