/*
 * Keeps static state for two jobs: mapping key codes to a keyState bit mask, and playing Nokia
 * Sound objects loaded from ".ott" resources. init must run before setKeyFlag, and loadSounds
 * before play can succeed, since soundCount stays 0 until then. play can mark a sound as looping
 * (flag bit 2) or as the replay target (bit 4); updateLoop restarts a looping sound once it stops,
 * while InputState reports 4 or 8. resetIfZero and resetToSaved clear keys and raise resetPending,
 * which consumeResetFlag reports once.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final class SoundPlayer {

	private static final String[] extensions = { ".ott" };

	
	private static short[] keyFlags;
	public static int keyState;
	private static int savedSound;
	private static int savedFlags;
	/**
	 * Negative so updateLoop ignores it until a sound has played.
	 */
	private static int playingSound = -51;
	private static boolean looping = false;

	private static boolean soundEnabled;
	private static boolean vibrationEnabled;


	private static Sound[] sounds;
	private static byte[][] soundData;
	private static int soundCount;
	private static boolean resetPending;
	private static int[] soundFormat;

	private static MIDlet midlet;

	public static void init(MIDlet midlet) {

		SoundPlayer.midlet = midlet;

		// Maps key codes (masked to 9 bits) to key state bits
		keyFlags = new short[512];

		keyFlags[Canvas.KEY_NUM2] = 4;
		keyFlags[Canvas.KEY_NUM8] = 8;
		keyFlags[Canvas.KEY_NUM4] = 1;
		keyFlags[Canvas.KEY_NUM6] = 2;
		keyFlags[Canvas.KEY_NUM5] = 16;
		keyFlags[Canvas.KEY_NUM1] = 512;
		keyFlags[Canvas.KEY_NUM3] = 1024;
		keyFlags[Canvas.KEY_NUM7] = 2048;
		keyFlags[Canvas.KEY_NUM9] = 4096;

		// Negative key codes wrap to the top of the table after the mask, e.g. -3 & 0x1FF = 509,
		// so these entries cover codes -3 to -7.
		keyFlags[509] = 1;
		keyFlags[508] = 2;
		keyFlags[511] = 4;
		keyFlags[510] = 8;
		keyFlags[507] = 16;
		keyFlags[506] = 64;
		keyFlags[505] = 32;

		// These keys share bits with others: KEY_NUM0 with KEY_NUM5, star with KEY_NUM1, pound
		// with KEY_NUM3.
		keyFlags[Canvas.KEY_NUM0] = 16;
		keyFlags[Canvas.KEY_STAR] = 512;
		keyFlags[Canvas.KEY_POUND] = 1024;
	}

	public static void setKeyFlag(int keyCode, boolean pressed) {
		if (pressed) {
			keyState |= keyFlags[keyCode & 0x01FF];
		} else {
			keyState &= ~keyFlags[keyCode & 0x01FF];
		}
	}

	public static void updateLoop() {
		if (soundEnabled && (
				InputState.getState() == 4 ||
				InputState.getState() == 8
				) && looping) {
			// State 0 means playing, so any other state lets the finished sound start again.
			if (playingSound > -1 && sounds[playingSound].getState() != 0) {
				playSound(playingSound, looping);
			}
		}
	}

	public static boolean resetIfZero(int reason) {
		if (reason == 0) {
			keyState = 0;
			resetPending = true;
			stopSounds();
			// else updateLoop starts the stopped sound again
			looping = false;
			return true;
		} else {
			return false;
		}
	}

	public static boolean resetToSaved(int reason) {
		if (reason == 0) {
			keyState = 0;
			resetPending = true;
			// Replays the sound that play saved when its flags had bit 4 set.
			play(savedSound, savedFlags);
			return true;
		} else {
			return false;
		}
	}

	public static boolean consumeResetFlag() {
		boolean wasPending = resetPending;
		resetPending = false;
		return wasPending;
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled) {
			stopSounds();
		}
	}

	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	public static void play(int index, int flags) {
		if (soundEnabled && index >= 0 && index < soundCount) {
			if ((flags & 4) != 0) {
				savedSound = index;
				savedFlags = flags;
			} else {
				savedSound = -1;
			}
			// Bit 2 of flags asks for looping, which updateLoop carries out by replaying after
			// each play ends.
			playSound(index, (flags & 2) != 0);
		}
	}

	public static void vibrate(int duration) {
		if (!vibrationEnabled) return;
		Display.getDisplay(midlet).vibrate(duration);
	}

	public static void loadSounds(String[] filenames, int count) {
		stopSounds();
		stopAllAndClear();
		savedSound = -1;

		// The table is fixed at 11 sounds, so filenames must hold at least 11 entries whatever
		// count says.
		sounds = new Sound[11];
		soundData = new byte[11][];
		soundFormat = new int[11];

		for (int i = 0; i < 11; i++) {
			for (int ext = 0; ext < 1; ext++) {
				try {
					soundData[i] = ResourceLoader.loadBytes("/" + filenames[i] + extensions[ext]);
					// Any failure to load or build a sound leaves its slot null, and playSound
					// skips null slots.
					sounds[i] = new Sound(soundData[i], 1);
					soundFormat[i] = ext;
				} catch (Exception e) {
					soundData[i] = null;
					sounds[i] = null;
				}
				if (sounds[i] != null) break;
			}
		}

		soundCount = 11;
	}

	public static void stopSounds() {
		if (sounds != null) {
			for (int i = 0; i < sounds.length; i++) {
				if (sounds[i] != null){
					sounds[i].stop();
				}
			}
		}
	}

	public static void stopAllAndClear() {
		// Unlike stopSounds, this also clears the replay target used by resetToSaved.
		savedSound = -1;
		if (sounds != null) {
			for (int i = 0; i < sounds.length; i++) {
				if (sounds[i] != null) {
					sounds[i].stop();
				}
			}
		}
	}

	private static void playSound(int index, boolean loop) {
		// Rechecked because updateLoop and play reach this, and sound may have been switched off
		// meanwhile.
		if (!soundEnabled) return;
		if (sounds[index] != null) {
			sounds[index].setGain(255);
			// Plays once; repeats come only from updateLoop.
			sounds[index].play(1);
			playingSound = index;
			looping = loop;
		}
	}
}
