/*
 * Drives the game through the shared Emulator and checks what map events do once the main loop
 * runs them: dialogs and their options, scripted objects, quests, hiring, the hero's item lists,
 * depots and rewards, level-ups and endings. Each test first calls Emulator.play(), so it starts
 * on the world map (state -4) of a new normal game, then raises an event by setting BattleMap's
 * current encounter and pending event and ticking the loop. Screens are checked through
 * GameCanvas's static state: currentState, textBuffer, menuItems, sharedData and the private
 * labels array, which is read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs: events of q run by the main loop, and their screens (dialog, message, hire, lists, level up, ending). */
public class EventsTest {
	/** The hero meets object id: its event runs from the main loop. */
	private static void raise(int id, int ticks) {
		// Setting both fields is what the hero stepping onto the object would do, and the main
		// loop picks up pendingEvent on its next tick; the object must be on the current map,
		// because Emulator.object returns null otherwise and reading event would then throw
		// NullPointerException.
		BattleMap.currentEncounter = Emulator.object(id);
		BattleMap.pendingEvent = BattleMap.currentEncounter.event;
		// Callers pass more ticks where an event needs several loop passes before its screen
		// appears, for example 5 or 6 for the ghost, the chest and the merchant.
		Emulator.ticks(ticks);
	}

	/**
	 * A null target works in Field.get only because the field is static; setAccessible lets the
	 * test read it although it is private.
	 */
	private static Object field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Glyph codes as text; -1 is the separator space. */
	private static String str(byte[] t) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < t.length; i++) {
			// Masking with 0xFF maps each byte to a char 0..255 instead of a sign-extended value;
			// only -1 becomes a space.
			b.append(t[i] == -1 ? ' ' : (char) (t[i] & 0xFF));
		}
		return b.toString();
	}

	private static String label(int i) throws Exception {
		// An index past the labels shown throws ArrayIndexOutOfBoundsException, so callers stay
		// below labelCount().
		return str(((byte[][]) field("labels"))[i]);
	}

	private static int labelCount() throws Exception {
		return ((byte[][]) field("labels")).length;
	}

	private static void message(int textId) {
		// The texts are compared as strings, so a failure shows readable text rather than byte
		// arrays.
		assertEquals(GameCanvas.MESSAGE, GameCanvas.currentState);
		assertEquals(str(GameCanvas.textFor(textId)), str(GameCanvas.textBuffer));
	}

	@Test
	public void dialogOptionsRunTheirEventsAndMessagesReturn() throws Exception {
		Emulator.play();
		// Object 3 opens its dialog (state 11) after a single tick.
		raise(3, 1);
		assertEquals(11, GameCanvas.currentState);
		assertArrayEquals(new short[] { 0, 605, 606, 2, 607, 460, 608, 463 }, GameCanvas.sharedData);
		assertEquals("Ask for advice", label(1));
		// Entry 1 leads to message 702, and key -6 closes that message back to the map.
		Emulator.choose(1);
		Emulator.ticks(1);
		message(702);
		Emulator.key(-6);
		assertEquals(-4, GameCanvas.currentState);
		int gold = Army.gold;
		raise(3, 1);
		// Entry 0 pays 500 gold, sets quest flag 2 and replaces the object's event with 466, so
		// the next raise of object 3 shows message 704 with no dialog.
		Emulator.choose(0);
		Emulator.ticks(5);
		message(703);
		assertEquals(gold + 500, Army.gold);
		assertEquals(1, BattleMap.questFlags[2]);
		assertEquals(466, Emulator.object(3).event);
		Emulator.press(Canvas.FIRE);
		assertEquals(-4, GameCanvas.currentState);
		raise(3, 1);
		message(704);
		Emulator.press(Canvas.FIRE);
		// the orcs' dialog: Fight starts the battle against their army
		raise(2, 1);
		Emulator.choose(0);
		Emulator.ticks(1);
		assertEquals(-5, GameCanvas.currentState);
		// The battle holds two more units than slotUsed(0) reports for the hero's army, and
		// exactly one non-player unit has type 10.
		assertEquals(Army.slotUsed(0) + 2, BattleMap.units.length);
		int orcs = 0;
		for (int i = 0; i < BattleMap.units.length; i++) {
			orcs += !BattleMap.units[i].isPlayer && BattleMap.units[i].type == 10 ? 1 : 0;
		}
		assertEquals(1, orcs);
		// retreat: the results, then the world map
		Emulator.key(-7);
		Emulator.choose(2);
		assertEquals(15, GameCanvas.currentState);
		Emulator.press(Canvas.FIRE);
		assertEquals(-4, GameCanvas.currentState);
	}

	@Test
	public void scriptedObjectsPayMoveVanishAndAppear() throws Exception {
		Emulator.play();
		int gold = Army.gold;
		raise(2, 1);
		Emulator.choose(1);
		Emulator.ticks(2);
		// Entry 1 of the orcs' dialog costs 6 * 40 + 2 * 60 = 360 gold and takes object 2 off the
		// map.
		assertEquals(gold - 6 * 40 - 2 * 60, Army.gold);
		assertNull(Emulator.object(2));
		// the ghost vanishes and reveals the chest (the map is rebuilt), +100 experience
		raise(7, 6);
		message(706);
		Emulator.press(Canvas.FIRE);
		assertNull(Emulator.object(7));
		assertEquals(100, Army.experience);
		// After the rebuild the chest, object 5, is found at column 4.
		assertEquals(4, Emulator.object(5).tileX);
		gold = Army.gold;
		raise(5, 5);
		message(707);
		Emulator.press(Canvas.FIRE);
		assertEquals(gold + 1000, Army.gold);
		assertNull(Emulator.object(5));
		// the merchant leaves for map 5 (4, 4), where it raises its dialog
		raise(6, 5);
		message(705);
		Emulator.press(Canvas.FIRE);
		assertNull(Emulator.object(6));
		// The merchant is no longer among the current map's mapObjects, so its map, position and
		// event are read through Army's objectMap, objectX, objectY and objectEvent.
		assertEquals(5, Army.objectMap(6));
		assertEquals(4, Army.objectX(6));
		assertEquals(4, Army.objectY(6));
		assertEquals(472, Army.objectEvent(6));
	}

	/** The first n labels of the screen shown, each followed by ';'. */
	private static String labels(int n) throws Exception {
		String s = "";
		for (int i = 0; i < n; i++) {
			s += label(i) + ";";
		}
		return s;
	}

	/** The game menu's Quests list without its Back entry; then back to the map. */
	private static String quests() throws Exception {
		// Key -6 opens the game menu, whose entry 4 is the Quests list (state 14); the last label,
		// Back, is left out of the result, and key -7 returns to the map so the caller can go on
		// walking.
		Emulator.key(-6);
		Emulator.choose(4);
		assertEquals(14, GameCanvas.currentState);
		String s = labels(labelCount() - 1);
		Emulator.key(-7);
		return s;
	}

	@Test
	public void theKingsQuestsComeAndGoAndHisRewardEndsTheGameAtTheMainMenu() throws Exception {
		Emulator.play();
		// Walking to (7, 3) meets the king, and message 715 gives both quests that the list then
		// shows.
		Emulator.walk(7, 3);
		message(715);
		Emulator.press(Canvas.FIRE);
		Emulator.settle();
		assertEquals("Bring the Ruby to the king 1;Find the relic, Moonstone and Sunstone 1;", quests());
		// no Ruby yet
		Emulator.walk(7, 3);
		message(716);
		Emulator.press(Canvas.FIRE);
		// the depot's Ruby, then Moonstone and Sunstone
		Emulator.walk(5, 2);
		Emulator.walk(5, 2);
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.FIRE);
		Emulator.key(-7);
		// the Ruby without the relic: his first quest is done, and he offers two endings
		Emulator.walk(7, 3);
		Emulator.ticks(2);
		assertEquals(11, GameCanvas.currentState);
		// With the Ruby quest done and the relic missing, the dialog offers three entries; entry
		// 2, Not yet, returns without ending the game, and the Ruby quest is gone from the list.
		assertEquals("Take the crown;Retire in peace;Not yet;", labels(labelCount()));
		Emulator.choose(2);
		assertEquals("Find the relic, Moonstone and Sunstone 1;", quests());
		// the shrine's relic (and a second Ruby), then all of it to the king
		Emulator.walk(6, 5);
		Emulator.walk(12, 5);
		Emulator.walk(12, 5);
		message(708);
		Emulator.press(Canvas.FIRE);
		Emulator.ticks(3);
		Emulator.press(Canvas.FIRE);
		Emulator.walk(7, 3);
		Emulator.walk(7, 3);
		Emulator.ticks(3);
		assertEquals(11, GameCanvas.currentState);
		assertEquals("Save the realm;Not yet;", labels(labelCount()));
		// On normal, days start at 504 and each turn takes one off, so the check allows at most
		// ten turns to have passed.
		assertEquals(0, Army.slotUsed(3));
		assertTrue("within ten turns", Army.days >= 504 - 10);
		Emulator.choose(0);
		Emulator.ticks(1);
		// Save the realm opens state 25 with text 548; DOWN leaves it open, and only FIRE goes to
		// the main menu (-3), with gameRunning false and Army.stats cleared.
		assertEquals(25, GameCanvas.currentState);
		assertEquals(str(GameCanvas.textFor(548)), str(GameCanvas.textBuffer));
		Emulator.press(Canvas.DOWN);
		assertEquals(25, GameCanvas.currentState);
		Emulator.press(Canvas.FIRE);
		assertEquals(-3, GameCanvas.currentState);
		assertFalse(Army.gameRunning);
		assertNull(Army.stats);
		// With no game running, the main menu's first entry is New game, which is why
		// Emulator.newGame picks entry 0 in that case.
		assertEquals("New game", label(0));
	}

	@Test
	public void hiringBuysUpToSixStacksWithTheGold() throws Exception {
		Emulator.play();
		// Entry 1 of object 4's dialog opens the hire screen (state 5) with one offer of unit
		// codes, and entry 0 opens another; countOf(0, code) takes the same codes.
		raise(4, 1);
		Emulator.choose(1);
		Emulator.ticks(2);
		assertEquals(5, GameCanvas.currentState);
		assertArrayEquals(new short[] { 0, 6, 18, 21 }, GameCanvas.menuItems);
		Emulator.key(-7);
		assertEquals(-4, GameCanvas.currentState);
		raise(4, 1);
		Emulator.choose(0);
		Emulator.ticks(2);
		assertArrayEquals(new short[] { 3, 9, 12, 15, 24 }, GameCanvas.menuItems);
		assertEquals("Archer 30 x1", label(0));
		int gold = Army.gold;
		// Two RIGHT presses and then FIRE hire 18 archers for 90 gold and fill a third stack.
		Emulator.press(Canvas.RIGHT);
		Emulator.press(Canvas.RIGHT);
		Emulator.press(Canvas.FIRE);
		assertEquals(3, Army.slotUsed(0));
		assertEquals(18, Army.countOf(0, 3));
		assertEquals(gold - 90, Army.gold);
		// DOWN and FIRE on each of the next four rows hire codes 9, 12 and 15 for 25, 50 and 120
		// gold; that fills six stacks, so code 24 on the last row is not hired and countOf returns
		// -1.
		for (int i = 1; i <= 4; i++) {
			Emulator.press(Canvas.DOWN);
			Emulator.press(Canvas.FIRE);
		}
		assertEquals(6, Army.slotUsed(0));
		assertEquals(1, Army.countOf(0, 15));
		assertEquals(-1, Army.countOf(0, 24));
		assertEquals(gold - 90 - 25 - 50 - 120, Army.gold);
		// no more than the gold pays for
		Army.gold = 100;
		Emulator.press(Canvas.UP);
		Emulator.press(Canvas.RIGHT);
		Emulator.press(Canvas.FIRE);
		assertEquals(1, Army.countOf(0, 15));
		assertEquals(100, Army.gold);
		Emulator.key(-6);
		assertEquals(-4, GameCanvas.currentState);
	}

	@Test
	public void heroListsAndEquipment() throws Exception {
		Emulator.play();
		// Items go into lists 1, 2 and 3, which the LEFT presses below step through: list 3 shows
		// text 700 with amount 1, list 2 text 196 with amount 2, and a third LEFT sets
		// sharedData[0] to 1.
		Army.addItem(1, 27, 1, 0);
		Army.addItem(1, 31, 1, 0);
		Army.addItem(2, 6, 2, 0);
		Army.addItem(3, 700, 1, 0);
		// On the map, key -7 opens the hero's lists on the army, with four labels; FIRE on a unit
		// opens UNIT_INFO, and FIRE again returns to the list.
		Emulator.key(-7);
		assertEquals(14, GameCanvas.currentState);
		assertEquals(4, labelCount());
		assertEquals("Militia 15", label(0));
		Emulator.press(Canvas.FIRE);
		assertEquals(GameCanvas.UNIT_INFO, GameCanvas.currentState);
		Emulator.press(Canvas.FIRE);
		assertEquals(14, GameCanvas.currentState);
		Emulator.press(Canvas.LEFT);
		assertEquals(str(GameCanvas.textFor(700)) + " 1", label(0));
		Emulator.press(Canvas.LEFT);
		assertEquals(str(GameCanvas.textFor(196)) + " 2", label(0));
		Emulator.press(Canvas.LEFT);
		assertEquals(1, GameCanvas.sharedData[0]);
		// equip the bow (attack +2) and the boots (skills 11, 12), then take the bow off
		int attack = Army.totalAttack();
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		assertEquals(attack + 2, Army.totalAttack());
		assertEquals(2, Army.bonusFromItems(0));
		assertTrue(Army.hasEquippedAbility(11) && Army.hasEquippedAbility(12));
		assertTrue(label(0).startsWith("*"));
		Emulator.press(Canvas.UP);
		Emulator.press(Canvas.FIRE);
		assertEquals(attack, Army.totalAttack());
		assertTrue(Army.hasEquippedAbility(12));
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		assertFalse(Army.hasEquippedAbility(12));
		Emulator.key(-7);
		assertEquals(-4, GameCanvas.currentState);
		// through the game menu: Items; with six worn, another item leaves the others on
		Emulator.key(-6);
		Emulator.choose(2);
		assertEquals(14, GameCanvas.currentState);
		assertEquals(1, GameCanvas.sharedData[0]);
		// Codes 17 to 21 bring the item list to seven entries, and seven rounds of FIRE and DOWN
		// try to wear each one in turn; afterwards item 27 must still be worn and item 21 must not
		// be.
		for (int code = 17; code < 22; code++) {
			Army.addItem(1, code, 1, 0);
		}
		for (int i = 0; i < 7; i++) {
			Emulator.press(Canvas.FIRE);
			Emulator.press(Canvas.DOWN);
		}
		assertTrue("FIRE on a 7th item with six worn takes off the first", GameCanvas.indexOfByte(27, Army.equipped) != -1);
		assertEquals(-1, GameCanvas.indexOfByte(21, Army.equipped));
	}

	@Test
	public void depotsAndRewardsReachTheHerosLists() throws Exception {
		Emulator.play();
		// Object 50 is a depot: raising it opens list state 14 with five labels, and FIRE on the
		// first entry takes code 17 while the list keeps five labels.
		raise(50, 1);
		assertEquals(14, GameCanvas.currentState);
		assertEquals(5, labelCount());
		assertTrue(label(0).startsWith("Take"));
		Emulator.press(Canvas.FIRE);
		assertEquals(1, Army.countOf(1, 17));
		assertEquals(5, labelCount());
		Emulator.key(-7);
		// rebuilt, the depot keeps only what is left
		Army.nextMap = Army.currentMap;
		Emulator.ticks(1);
		assertArrayEquals(new short[] { 18, 1, 20, 1, 21, 1 }, Emulator.object(50).costs);
		raise(51, 1);
		assertEquals(4 + 1 + 1, labelCount());
		int code = Emulator.object(51).costs[0];
		// FIRE takes the depot's first cost code, so its count in list 1 becomes at least 1.
		Emulator.press(Canvas.FIRE);
		assertTrue(Army.countOf(1, code) >= 1);
		Emulator.key(-7);
		// the shrine: a relic, then the reward (pendingReward 17) with its message
		raise(9, 5);
		message(708);
		assertEquals(1, Army.countOf(1, 19));
		Emulator.press(Canvas.FIRE);
		Emulator.ticks(1);
		assertEquals(GameCanvas.MESSAGE, GameCanvas.currentState);
		assertTrue(str(GameCanvas.textBuffer).startsWith(str(Army.artifactName(17))));
		assertEquals(2, Army.countOf(1, 17));
		Emulator.press(Canvas.FIRE);
		assertEquals(485, Emulator.object(9).event);
		// a scroll reward (6..8) goes to list 2
		Army.pendingReward = 6;
		Emulator.ticks(1);
		assertTrue(str(GameCanvas.textBuffer).startsWith(str(GameCanvas.textFor(196))));
		assertEquals(1, Army.countOf(2, 6));
		Emulator.press(Canvas.FIRE);
		Emulator.ticks(3);
		assertEquals(-4, GameCanvas.currentState);
		// a depot whose first pair has amount 0 keeps the positive pair after it
		assertArrayEquals(new short[] { 18, 2 }, new MapObject(60, 1, 1, 1, 0, 5, 5, new short[] { 17, 0, 18, 2 }, (short) -1).costs);
	}

	@Test
	public void levelUpAtEachThresholdOnce() throws Exception {
		Emulator.play();
		assertEquals(1, Army.heroLevel());
		assertEquals(2, Army.stats[4]);
		// At 1999 experience no level-up screen opens; at 2000 the next tick shows message 792 and
		// then state 8 with six choices.
		Army.experience = 1999;
		Emulator.ticks(3);
		assertEquals(-4, GameCanvas.currentState);
		Army.experience = 2000;
		Emulator.ticks(1);
		message(792);
		Emulator.press(Canvas.FIRE);
		assertEquals(8, GameCanvas.currentState);
		assertEquals(6, labelCount());
		// Entry 1 raises stats[5] to 2 and the hero to level 2; the three further ticks that end
		// on the map show the same threshold does not fire again.
		Emulator.choose(1);
		assertEquals(2, Army.stats[5]);
		assertEquals(2, Army.heroLevel());
		Emulator.ticks(3);
		assertEquals(-4, GameCanvas.currentState);
		// At 4000 the next threshold opens the level-up again, and entry 3 takes baseStat(0) to 1
		// and the hero to level 3.
		Army.experience = 4000;
		Emulator.ticks(1);
		message(792);
		Emulator.press(Canvas.FIRE);
		Emulator.choose(3);
		assertEquals(1, Army.baseStat(0));
		assertEquals(3, Army.heroLevel());
		Emulator.ticks(3);
		assertEquals(-4, GameCanvas.currentState);
	}

	@Test
	public void trialCheckEndsTheGameInsteadOfTheEvent() throws Exception {
		Emulator.play();
		Army.days = 493;
		// With days at 493, object 3's dialog opens as usual.
		raise(3, 1);
		assertEquals(11, GameCanvas.currentState);
		Emulator.choose(1);
		Emulator.ticks(1);
		Emulator.press(Canvas.FIRE);
		Army.days = 467;
		// With days at 467 the same raise shows message 83 instead of the dialog and sets
		// messageNext to -100, the state ExitTest sees after Exit.
		raise(3, 1);
		message(83);
		assertEquals(-100, field("messageNext"));
		// do not press FIRE: that would end the MIDlet
	}
}
