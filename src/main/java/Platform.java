/*
 * Static MIDI sound and vibration manager with three fixed slots. init realizes a Player from
 * "<index>.mid" for each slot of kind 1. playSound either vibrates and returns for vibrating slots
 * when vibration is on, or stops the current player and starts the requested one. It records when
 * that sound should end, using soundDurations. requestSound only stores an index in requestedSound
 * and never plays it. stopPlayer releases the current player and clears the end time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

 public final class Platform
{
	// ------------------------------------------------------------------------------------------
	// ---------------                   S O U N D    E N G I N E                    --------------
	// ------------------------------------------------------------------------------------------
	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = false;
	private static int currentSound = -1;
	private static int pendingSound = -1;
	private static long playStopTime = 0;
	
	public static int requestedSound = -1;
	
	/**
	 * Only kind 1 gets a loaded player; the kind 2 slot has no player and relies on vibration.
	 */
	private static final short soundKinds[] = {
		1,
	    1,
	    2
		};
	
	// Время проигрывания каждого звука в мсек
	private static final int soundDurations[] = {
		29000,
	    20000,
	    0
	};
	
	private static final boolean vibrateOn[] = { false, false, true };
	
	private static Player players[] = new Player[3];
	
	
	public static final void init()
	{
		loadSounds();
	}
	
	
	private static final void loadSounds()
	{
		for (int i = 0; i < 3; i++)
		{
			if (soundKinds[i] == 1)
			    loadPlayer(i);
		}
	}
	
	
	/**
	 * An already-loaded slot is kept. Any failure is swallowed and leaves the slot null, and
	 * playSound then skips it.
	 */
	private static final void loadPlayer(int index)
	{
		try
		{
			if (players[index] != null)
			{
				return;
			}
			DataInputStream dis;
			if ((dis = GameCanvas.openResource(index + ".mid")) != null)
			{
				players[index] = Manager.createPlayer(dis, "audio/midi");
				players[index].realize();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	
	public static final void requestSound(int index)
	{
		// A request is dropped while the current sound is still within its listed duration; after
		// stopPlayer, playStopTime is 0 and every request is accepted.
		long sinceStop = System.currentTimeMillis() - playStopTime;
		if (sinceStop > 0)
			requestedSound = index;
	}
	
	
	public static final void playSound(int index)
	{
		if (index < 0)
			return;
		// включаем вибровызов
		if (isVibrationEnabled() && vibrateOn[index])
		{
			try
			{
				// A successful vibration replaces the sound. If vibrating throws, vibration is
				// switched off and playback falls through to sound.
				Display.getDisplay(GameMidlet.instance).vibrate(500);
				return;
			}
			catch (Exception e)
			{
				vibrationEnabled = false;
			}
		}
		
		// пытаемся воспроизвести звук
		if (isSoundEnabled() && soundKinds[index] == 1 && players[index] != null)
		{
			stopPlayer(); // глушим текущий звук
			try
			{
				players[index].stop();
				players[index].start();
			}
			catch (Exception e)
			{
			}
			// The end time is recorded even if start threw.
			playStopTime = soundDurations[index] + System.currentTimeMillis();
			currentSound = index;
		}
	}
	
	
	public static void setPendingSound(int aPendingSound)
	{
		pendingSound = aPendingSound;
	}
	
	
	public static void playPending()
	{
		// pendingSound is not cleared, so each call requests it again until stopAndReset.
		if (pendingSound != -1)
			requestSound(pendingSound);
	}
	
	
	public static void stopAndReset()
	{
		pendingSound = -1;
		stopPlayer();
	}
	
	
	public static final void stopPlayer()
	{
		try
		{
			if (currentSound >= 0)
			{
				players[currentSound].stop();
				players[currentSound].deallocate();
				currentSound = -1;
				playStopTime = 0;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	
	public synchronized static boolean isSoundEnabled()
	{
		return soundEnabled;
	}
	
	
	public static final void setSoundEnabled(boolean b)
	{
		// The player is stopped first, so turning sound off does not leave the current tune
		// running.
		stopPlayer();
		soundEnabled = b;
	}
	
	
	public static final boolean isVibrationEnabled()
	{
		return vibrationEnabled;
	}
	
	
	public static final void setVibrationEnabled(boolean b)
	{
		vibrationEnabled = b;
	}
}
