/*
 * Plays MIDI tracks and vibration for game events, indexed by sound kind into the parallel
 * SOUND_KIND, SOUND_TIME_MS and SOUND_VIBRATION tables. init() creates and prefetches one Player
 * per kind-1 entry from "<index>.mid". playSound stops the current track before starting another
 * and records until when it counts as busy. Requests only set pendingSound, and only once that
 * busy time has passed; queueSound and playQueued re-request a remembered kind.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * SoundManager - игровые звуки (MIDI) и вибрация.
 */
public final class SoundManager {
	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = false;
	private static int currentSound = -1;
	private static int queuedSound = -1;
	private static long lastPlayTime = 0;
	public static int pendingSound = -1;
	
	private final static short[] SOUND_KIND = new short[] { 1, 1, 2 }; // 1 = sound file
	/**
	 * How long a track is treated as playing, in milliseconds; 0 for the entry that only vibrates.
	 */
	private final static int[] SOUND_TIME_MS = new int [] { 29 * 1000, 20 * 1000, 0 };
	private final static boolean[] SOUND_VIBRATION = new boolean[] { false, false, true };
	private static Player[] players = new Player[SOUND_KIND.length];

	public static final void init() {
		loadAll();
	}

	private static final void loadAll() {
		for (int i = 0; i < SOUND_KIND.length; ++i) {
			if (SOUND_KIND[i] == 1) {
				loadPlayer(i);
			}
		}
	}

	private static final void loadPlayer(int id) {
		InputStream midiStream = null;
		try {
			// An existing player is kept, so repeated loads do nothing.
			if (players[id] != null) {
				return;
			}
			if ((midiStream = GameCanvas.openResource(id + ".mid")) != null) {
				players[id] = Manager.createPlayer(midiStream, "audio/midi");
				players[id].realize();
				players[id].prefetch();
				midiStream.close();
			}
		} catch (Exception ignore) {
			try {
				if (midiStream != null) {
					midiStream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Запросить игровой звук, если текущий уже доиграл.
	 * 
	 * @param kind
	 */
	public static final void requestSound(int kind) {
        // lastPlayTime holds the end of the current track, so any request before then is dropped;
        // a kind 0 track started at time t blocks requests until t+29000.
        if (System.currentTimeMillis() - lastPlayTime > 0) {
        	pendingSound = kind;
        }
	}

	/**
	 * Проиграть игровой звук.
	 * 
	 * @param kind
	 */
	public static final void playSound(int kind) {
		if (kind < 0) {
			return;
		}
        // A kind flagged for vibration vibrates instead of playing; if vibrating throws, vibration
        // is switched off and the sound path is tried instead.
        if (isVibrationEnabled() && SOUND_VIBRATION[kind]) {
			try {
				Display.getDisplay(MainMidlet.instance).vibrate(200);
				return;
			} catch (Exception ignore) {
				vibrationEnabled = false;
			}
		}
		if (!isSoundEnabled()) {
			return;
		}
		if (SOUND_KIND[kind] == 1 && players[kind] != null) {
			SoundManager.stopSound();
			try {
				players[kind].start();
			} catch (Exception ignore) {
			}
			lastPlayTime = SOUND_TIME_MS[kind] + System.currentTimeMillis();
			currentSound = kind;
		}
	}

	public static void queueSound(int kind) {
		queuedSound = kind;
	}

	public static void playQueued() {
		if (queuedSound != -1) {
			requestSound(queuedSound);
		}
	}
	
	public static void clearQueue() {
		queuedSound = -1;
		SoundManager.stopSound();
	}

	public final static void stopSound() {
		try {
			// currentSound -1 means nothing is playing; resetting lastPlayTime to 0 lets the next
			// request through at once.
			if (currentSound >= 0) {
				players[currentSound].stop();
				players[currentSound].deallocate();
				currentSound = -1;
				lastPlayTime = 0;
			}
		} catch (Exception ignore) {
		}
	}

	public static synchronized boolean isSoundEnabled() {
		return soundEnabled;
	}

	public final static void setSoundEnabled(boolean useSound) {
		stopSound();
		soundEnabled = useSound;
	}
	
	public final static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public final static void setVibrationEnabled(boolean b) {
		vibrationEnabled = b;
	}
}
