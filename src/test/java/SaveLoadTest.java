/*
 * Drives save, load, pause and resume, the music queue and the sound options through the emulated
 * game. Saves go into the record store GRS, one record per slot, so records() gives both the save
 * count and the index of the next new slot. Each test reaches the map through toMap and then uses
 * the game menu (key -6) and main menu helpers below. Music state is read from SoundManager's
 * private queuedSound and currentSound fields by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs: save and load, pause and resume, the music queue and the sound options. */
public class SaveLoadTest {
	/** Job: save from the game menu (new slot, then over it) and load it from the main menu. */
	@Test
	public void saveOverASlotAndLoadItFromTheMainMenu() throws Exception {
		toMap();
		int slot = records();
		// Saving to slot records() adds one record; saving to the same slot again after four steps
		// up overwrites it, so the count stays at slot + 1.
		save(slot);
		assertEquals(slot + 1, records());
		walkUp(4);
		Army.gold = 4321;
		Army.addItem(1, 19, 1, 0);
		BattleMap.questFlags[7] = 1;
		save(slot);
		assertEquals("saved over the slot", slot + 1, records());
		int days = Army.days;
		// The clones keep the saved values apart from the arrays that the next new game will
		// change.
		short[] stats = (short[]) Army.stats.clone(), equipped = (short[]) Army.equipped.clone();
		byte[] flags = (byte[]) BattleMap.questFlags.clone();

		// A fresh game has 25000 gold, so the 4321 checked after loading can only come from the
		// save.
		toMap();
		assertEquals(25000, Army.gold);
		mainMenu();
		Emulator.choose(2);
		assertEquals(GameCanvas.LOAD, GameCanvas.currentState);
		Emulator.choose(slot);
		Emulator.ticks(2);
		assertEquals(-4, GameCanvas.currentState);
		assertEquals(days, Army.days);
		// Depth 1 is normal, the difficulty Emulator.newGame chooses, and the hero is back at (8,
		// 1), four cells above the start at (8, 5).
		assertEquals(1, Army.depth);
		assertEquals(4321, Army.gold);
		assertArrayEquals(stats, Army.stats);
		assertArrayEquals(equipped, Army.equipped);
		assertArrayEquals(flags, BattleMap.questFlags);
		MapObject hero = Army.mapObjects[Army.activeObject];
		assertTrue(hero.isPlayer);
		assertEquals(8, hero.tileX);
		assertEquals(1, hero.tileY);
		assertEquals(4, Army.currentMap);
		assertNotNull("the wolves are back on the map", Emulator.object(1));
	}

	/** The load list shows a save's day and difficulty; going back must leave the game in play as it was. */
	@Test
	public void theLoadListShowsTheSavesAndLeavesTheGameInPlay() throws Exception {
		toMap();
		int slot = records();
		save(slot);
		// walkUp ends a turn, so days drop below the saved value.
		int saved = Army.days;
		walkUp(4);
		int days = Army.days;
		assertTrue(days < saved);
		mainMenu();
		Emulator.choose(2);
		String label = label(slot);
		// The load entry shows Normal and ends with the saved days divided by 24; for a save on
		// the first turn that is 504 / 24 = 21.
		assertTrue(label, label.indexOf("Normal") != -1 && label.endsWith(" " + saved / 24));
		Emulator.key(-7);
		Emulator.ticks(1);
		assertEquals(-3, GameCanvas.currentState);
		// Back from the load list returns to the main menu, and entry 0 continues the game in
		// play, which must still have its own days.
		Emulator.choose(0);
		assertEquals(-4, GameCanvas.currentState);
		assertEquals("days of the game in play", days, Army.days);
	}

	/** Job: MicroEmulator's pause holds the main loop; resume carries on where the game was. */
	@Test
	public void pauseHoldsTheLoopAndResumeCarriesOn() throws Exception {
		toMap();
		MapObject hero = Army.mapObjects[Army.activeObject];
		int days = Army.days, gold = Army.gold;
		// MIDletAccess calls the MIDlet's startApp and pauseApp as MicroEmulator would; after
		// startApp the loop runs on its own thread, so hideNotify in the finally block holds it
		// again for the tests that step it by hand.
		MIDletAccess app = MIDletBridge.getMIDletAccess(MainMidlet.instance);
		try {
			app.startApp();
			Thread.sleep(200);
			assertFalse("running after resume", GameCanvas.paused);
			assertTrue("the loop runs", framesIn(300) > 0);
			app.pauseApp();
			Thread.sleep(100);
			assertTrue("paused", GameCanvas.paused);
			assertEquals("no tick while paused", 0, framesIn(300));
			app.startApp();
			Thread.sleep(200);
			assertFalse("running after resume", GameCanvas.paused);
			assertTrue("the loop runs again", framesIn(300) > 0);
		} finally {
			GameCanvas.screen.hideNotify();
			Thread.sleep(150);
		}
		assertEquals(-4, GameCanvas.currentState);
		// The same hero object at (8, 5), the same days and the same gold show that the loop's own
		// frames neither moved him nor passed a day.
		assertTrue(hero == Army.mapObjects[Army.activeObject]);
		assertEquals(8, hero.tileX);
		assertEquals(5, hero.tileY);
		assertEquals(days, Army.days);
		assertEquals(gold, Army.gold);
	}

	/** Job: the loop plays the queued music: the map's, the battle's from its start, the map's again after it. */
	@Test
	public void theLoopPlaysMapMusicAndBattleMusicThroughTheQueue() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Resources 0.mid and 1.mid must parse as MIDI sequences; they are the map music (0)
			// and the battle music (1) checked below.
			assertNotNull(MidiSystem.getSequence(new BufferedInputStream(GameCanvas.openResource(i + ".mid"))));
		}
		toMap();
		assertEquals(0, queued());
		assertEquals("map music", 0, playing());
		BattleMap.currentEncounter = Emulator.object(1);
		// Pending event 2 on object 1 starts a battle, and after three ticks music 1 is both
		// queued and playing.
		BattleMap.pendingEvent = 2;
		Emulator.ticks(3);
		assertEquals(-5, GameCanvas.currentState);
		assertEquals(1, queued());
		assertEquals("battle music from the battle's start", 1, playing());
		Emulator.key(-7);
		// Key -7 and entry 1 of the battle menu leave the battle to run through up to 3000 ticks;
		// autoBattle is then set false so later tests fight by hand.
		Emulator.choose(1);
		for (int i = 0; i < 3000 && GameCanvas.currentState == -5; i++) {
			Emulator.ticks(1);
		}
		BattleMap.autoBattle = false;
		assertEquals(15, GameCanvas.currentState);
		// On the results screen nothing is queued and nothing plays, and the map music (0) returns
		// only once the map is back.
		assertEquals(-1, queued());
		assertEquals(-1, playing());
		do {
			// the results, then any reward or level-up message
			Emulator.press(Canvas.FIRE);
			Emulator.ticks(2);
		} while (GameCanvas.currentState == GameCanvas.MESSAGE);
		assertEquals(-4, GameCanvas.currentState);
		assertEquals(0, playing());
	}

	/** Job: sound and vibration switched from the main menu's options; sound off stops the music until it is on again. */
	@Test
	public void theMainMenuOptionsSwitchSoundAndVibration() throws Exception {
		toMap();
		mainMenu();
		// Options is main menu entry 3; entry 0 turns sound off, its label ends in Off, and within
		// three ticks the music stops.
		Emulator.choose(3);
		assertEquals(GameCanvas.OPTIONS, GameCanvas.currentState);
		boolean vibration = SoundManager.isVibrationEnabled();
		Emulator.choose(0);
		assertFalse(SoundManager.isSoundEnabled());
		assertTrue(label(0).endsWith("Off"));
		Emulator.ticks(3);
		assertEquals("music stopped", -1, playing());
		Emulator.choose(1);
		assertEquals(!vibration, SoundManager.isVibrationEnabled());
		assertTrue(label(1).endsWith(vibration ? "Off" : "On"));
		// choose(1) leaves the cursor on row 1, so UP moves back to row 0, choose(0) presses FIRE
		// there to turn sound on, and choose(1) moves down and flips vibration back.
		Emulator.press(Canvas.UP);
		Emulator.choose(0);
		Emulator.choose(1);
		assertTrue(SoundManager.isSoundEnabled());
		assertEquals(vibration, SoundManager.isVibrationEnabled());
		Emulator.ticks(1);
		assertEquals("music on again", 0, playing());
		Emulator.key(-7);
		Emulator.ticks(1);
		assertEquals("Back returns to the main menu", -3, GameCanvas.currentState);
	}

	private static void toMap() throws Exception {
		Emulator.newGame();
		// A new game can open the level-up screen (state 8) first, and entry 0 takes it as
		// Emulator.play does.
		if (GameCanvas.currentState == 8) {
			Emulator.choose(0);
		}
		Emulator.ticks(2);
		assertEquals(-4, GameCanvas.currentState);
	}

	private static void save(int slot) throws Exception {
		// Game menu entry 0 is Save; after a slot is chosen a confirmation message shows, and FIRE
		// returns to the map.
		Emulator.key(-6);
		Emulator.choose(0);
		assertEquals(GameCanvas.SAVE, GameCanvas.currentState);
		Emulator.choose(slot);
		assertEquals(GameCanvas.MESSAGE, GameCanvas.currentState);
		Emulator.press(Canvas.FIRE);
		Emulator.ticks(1);
		assertEquals(-4, GameCanvas.currentState);
	}

	private static void mainMenu() throws Exception {
		Emulator.key(-6);
		// Game menu entry 6 goes to the main menu with the game still running.
		Emulator.choose(6);
		assertEquals(-3, GameCanvas.currentState);
	}

	/** Walks the hero n cells up and waits until the turn comes back to him. */
	private static void walkUp(int n) throws Exception {
		// Each step moves the cursor one cell up from the hero, and two FIREs plan and then walk
		// the path.
		for (int i = 0; i < n; i++) {
			Emulator.step(Canvas.UP);
		}
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.FIRE);
		int days = Army.days;
		// The wait lasts until a day has passed, the player is active again and no object is
		// finishing, up to 3000 ticks.
		for (int i = 0; i < 3000 && (Army.days == days || !Army.mapObjects[Army.activeObject].isPlayer || Army.finishedObject != -1); i++) {
			Emulator.ticks(1);
			Thread.sleep(1);
		}
		assertTrue(Army.mapObjects[Army.activeObject].isPlayer);
	}

	private static int records() throws Exception {
		// A missing store means no saves yet, so the next new slot is 0; otherwise the store is
		// opened without creating it.
		if (!GameCanvas.recordStoreExists("GRS")) {
			return 0;
		}
		RecordStore rs = RecordStore.openRecordStore("GRS", false);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}


	/**
	 * Counts the frames the loop's own thread runs within ms milliseconds; 0 means the loop is
	 * held.
	 */
	private static int framesIn(int ms) throws InterruptedException {
		int f = GameCanvas.frame;
		Thread.sleep(ms);
		return GameCanvas.frame - f;
	}

	private static Object field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static int queued() throws Exception {
		return ((Integer) field(SoundManager.class, "queuedSound")).intValue();
	}

	private static int playing() throws Exception {
		return ((Integer) field(SoundManager.class, "currentSound")).intValue();
	}

	private static String label(int i) throws Exception {
		byte[] b = ((byte[][]) field(GameCanvas.class, "labels"))[i];
		StringBuffer s = new StringBuffer();
		for (int k = 0; k < b.length; k++) {
			s.append(b[k] == -1 ? ' ' : (char) (b[k] & 0xFF));
		}
		return s.toString();
	}
}
