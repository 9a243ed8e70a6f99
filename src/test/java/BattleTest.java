import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Jobs: the battle, from its set-up by opcode 2 to its results, and the unit info screen. */
public class BattleTest {
	/**
	 * A new game, then a battle with object id (army replaced unless null; layout 0 line, 1 ambush),
	 * set up again while a random obstacle stands on one of the cells free (column + row * 7) or, in
	 * layout 0, on 1,2, where it walls in the stack at 0,2.
	 */
	private static void battle(int id, short[] army, int layout, int... free) throws Exception {
		if (BattleMap.units != null) {
			Emulator.ticks(1);
			Emulator.key(-7); // a battle left over: retreat first
			Emulator.choose(2);
		}
		BattleMap.autoBattle = false;
		Emulator.newGame();
		Emulator.choose(0);
		BattleMap.currentEncounter = Emulator.object(id);
		if (army != null) {
			BattleMap.currentEncounter.costs = army;
		}
		BattleMap.currentEncounter.battleType = (byte) layout;
		BattleMap.pendingEvent = 2;
		Emulator.ticks(2);
		assertEquals(-5, GameCanvas.currentState);
		byte[] pass = BattleMap.buildPassMap();
		boolean blocked = layout == 0 && pass[1 + 2 * 7] == 0;
		for (int cell : free) {
			blocked |= pass[cell] == 0;
		}
		if (blocked) {
			battle(id, army, layout, free);
		}
	}

	/** Ticks in real time until c holds. */
	private static void until(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
			Thread.sleep(10);
			Emulator.ticks(1);
		}
		assertTrue("timed out", c.getAsBoolean());
	}

	private static Unit active() {
		return BattleMap.units[BattleMap.activeUnit];
	}

	/** Waits until a stack of the side may act, and returns it. */
	private static Unit turn(boolean player) throws Exception {
		until(() -> active().isPlayer == player && !BattleMap.actionTaken && !BattleMap.turnOver && !active().moving);
		return active();
	}

	/** Waits for the next turn; a player's stack first walks one cell. */
	private static void pass() throws Exception {
		Unit a = active();
		if (a.isPlayer) {
			turn(true);
			walk(1);
		}
		until(() -> BattleMap.units == null || active() != a);
	}

	private static void cursor(int x, int y) throws Exception {
		for (int i = 0; i < 8 && GameCanvas.cursorY != y; i++) {
			Emulator.step(GameCanvas.cursorY < y ? Canvas.DOWN : Canvas.UP);
		}
		for (int i = 0; i < 8 && GameCanvas.cursorX != x; i++) {
			Emulator.step(GameCanvas.cursorX < x ? Canvas.RIGHT : Canvas.LEFT);
		}
	}

	/** FIRE on a free cell at distance d (or nearer) from the active stack; returns the cell. */
	private static int walk(int d) throws Exception {
		int cell = -1;
		for (int dd = d; cell == -1 && dd > 0; dd--) {
			for (int k = 0; k < 49; k++) {
				if (cell == -1 && BattleMap.distanceTo(k % 7, k / 7) == dd && Army.unitAt(BattleMap.units, k % 7, k / 7) == -1) {
					cell = k;
				}
			}
		}
		cursor(cell % 7, cell / 7);
		assertEquals(0, GameCanvas.sharedData[0]); // the move cursor
		Emulator.press(Canvas.FIRE);
		return cell;
	}

	private static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** The lines drawUnitInfo draws, label and value, as "|line|line|". */
	private static String shown(short[] info) {
		TreeMap<Integer, StringBuilder> lines = new TreeMap<Integer, StringBuilder>();
		BattleMap.drawUnitInfo(new Graphics() {
			public void drawChar(char c, int x, int y, int anchor) {
				if (!lines.containsKey(y)) {
					lines.put(y, new StringBuilder());
				}
				lines.get(y).append(c);
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void setColor(int c) {
			}

			public void setFont(javax.microedition.lcdui.Font f) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}
		}, info, 3, 0);
		StringBuilder s = new StringBuilder("|");
		for (StringBuilder l : lines.values()) {
			s.append(l).append('|');
		}
		return s.toString();
	}

	@Test
	public void opcode2SetsUpALineOrAnAmbushBattleWithItsMusic() throws Exception {
		battle(1, null, 0); // the Wolf pack: 6 wolves, 8 goblins
		int[][] want = { { 0, 15, 0, 1 }, { 6, 15, 0, 2 }, { 3, 15, 0, 3 }, { 9, 6, 6, 1 }, { 4, 8, 6, 2 } };
		assertEquals(5, BattleMap.units.length);
		for (int k = 0; k < 5; k++) {
			Unit u = BattleMap.units[k];
			assertEquals(k < 3, u.isPlayer);
			assertEquals(want[k][0] + " " + want[k][1] + " " + want[k][2] + "," + want[k][3], u.type + " " + u.count + " " + u.tileX + "," + u.tileY);
		}
		assertEquals(9, active().type); // the best initiative begins
		assertEquals(1, get(SoundManager.class, "queuedSound"));
		// ambush: the army in the middle, the enemies in the corners
		BattleMap.currentEncounter.battleType = 1;
		for (int n = 0; n < 10; n++) {
			BattleMap.pendingEvent = 2;
			BattleMap.processEvent();
			for (int k = 0; k < BattleMap.units.length; k++) {
				Unit u = BattleMap.units[k];
				String at = u.type + " at " + u.tileX + "," + u.tileY;
				assertTrue(at, u.isPlayer ? u.tileX >= 2 && u.tileX <= 4 && u.tileY >= 2 && u.tileY <= 3 : u.tileX % 6 == 0 && (u.tileY < 2 || u.tileY > 4));
			}
		}
	}

	@Test
	public void cursorShowsTheActionAndFireShootsOrWalks() throws Exception {
		battle(1, new short[] { 3, 1, 8, 5 }, 0); // one archer at 6,1 and five zombies
		Unit archer = turn(true), enemy = BattleMap.units[3];
		assertEquals(3, archer.type);
		cursor(0, 4);
		assertEquals(0, GameCanvas.sharedData[0]); // a free cell in reach: move
		cursor(0, 6);
		assertEquals(1, GameCanvas.sharedData[0]); // 3 cells, beyond 2 steps: nothing
		cursor(6, 1);
		assertEquals(6, GameCanvas.sharedData[0]); // 7 cells, beyond the range of 6: long shot
		Emulator.press(Canvas.FIRE);
		// a long shot of 15 archers does 9 to 18 damage: the 8 hit points of the archer go
		until(() -> !enemy.visible);
		boolean shown = false;
		for (int k = 1; k + 4 < GameCanvas.sharedData.length; k += 5) {
			shown |= GameCanvas.sharedData[k + 4] == -1;
		}
		assertTrue("the loss of 1 floats over it", shown);
		Unit u = turn(true);
		assertEquals(5, u.initiative);
		int cell = walk(u.steps);
		until(() -> !u.moving && u.tileX + u.tileY * 7 == cell);
	}

	@Test
	public void aShotOfAStackWithAbility18IsSpell14Alone() throws Exception {
		battle(1, new short[] { 8, 50 }, 0, 2 + 3 * 7); // fifty zombies, and no obstacle on 2,3
		Unit archer = turn(true), zombies = BattleMap.units[3];
		archer.abilities = new byte[] { 18 };
		zombies.tileX = 2; // two cells from the archers at 0,3: the shot lands before their animation ends
		zombies.tileY = 3;
		zombies.pixelX = BattleMap.cellX(2, 3);
		zombies.pixelY = BattleMap.cellY(3);
		BattleMap.updateReach();
		cursor(2, 3);
		Emulator.press(Canvas.FIRE);
		int hits = 0;
		for (int i = 0, e = zombies.energy; i < 300; i++, e = zombies.energy) {
			Thread.sleep(5);
			Emulator.ticks(1);
			hits += zombies.energy < e ? 1 : 0;
		}
		assertEquals(1, hits);
		assertFalse(active() == archer);
	}

	@Test
	public void turnsFollowInitiativeAndNewRoundsCountEffectsDown() throws Exception {
		battle(10, null, 0); // Skeletons (initiative 4) and Zombies (2)
		Unit[] u = BattleMap.units.clone();
		u[2].addEffect(6, 1, 0); // the archers are slowed to 1 step for this round
		u[1].addEffect(1, 2, 0); // the swordsmen are poisoned for two rounds
		String stats = u[0].attack + " " + u[0].defence + " " + u[0].rangedAttack; // 6 4 2
		u[0].addEffect(2, 1, 1); // the militia are weakened to half for this round
		String order = "";
		for (int t = 0; t < 5; t++) {
			order += active().type + " ";
			pass();
		}
		assertTrue(order, order.matches("3 (0 6|6 0) 7 8 "));
		assertEquals(u[2], active()); // a new round
		assertEquals(2, u[2].steps);
		assertEquals(240 - 50, u[1].energy);
		assertTrue(u[1].findEffect(1) != -1);
		assertEquals(stats, u[0].attack + " " + u[0].defence + " " + u[0].rangedAttack);
	}

	@Test
	public void heroCastsAManaSpellOnAStackOfItsOwnOnly() throws Exception {
		battle(10, null, 0);
		Army.stats[7] = 10; // mana
		Unit militia = BattleMap.units[0];
		turn(true);
		Emulator.key(-6);
		assertEquals(34, GameCanvas.currentState);
		Emulator.choose(0); // Bless, 5 mana at power 1
		cursor(6, 1);
		assertEquals(5, GameCanvas.sharedData[0]);
		Emulator.press(Canvas.FIRE); // refused: Bless takes a stack of the caster's side
		assertEquals(2, BattleMap.spellState & 3);
		cursor(0, 1);
		Emulator.press(Canvas.FIRE);
		until(() -> BattleMap.spellState == 0);
		assertTrue(militia.findEffect(9) != -1);
		assertEquals(5, Army.mana());
		Emulator.key(-6); // one spell a round
		assertEquals(-5, GameCanvas.currentState);
	}

	@Test
	public void aScrollSpellIsPaidWithOneScroll() throws Exception {
		battle(10, null, 0);
		Army.addItem(2, 6, 2, 0); // two scrolls of Heal
		Unit militia = BattleMap.units[0];
		militia.changeHealth(-50);
		turn(true);
		Emulator.key(-6);
		Emulator.choose(6); // the first scroll, after the six mana spells
		cursor(0, 1);
		Emulator.press(Canvas.FIRE);
		until(() -> BattleMap.spellState == 0);
		assertEquals(15, militia.count);
		assertEquals(1, Army.countOf(2, 6));
	}

	@Test
	public void enemyActsAfterItsPauseAndRetreatHalvesTheArmy() throws Exception {
		battle(1, null, 0);
		Unit wolf = active();
		while (System.currentTimeMillis() - BattleMap.turnStartTime < 700) {
			Emulator.ticks(1);
			Thread.sleep(20);
		}
		assertFalse(wolf.moving || wolf.tileX != 6);
		until(() -> wolf.moving);
		turn(true);
		Emulator.key(-7);
		Emulator.choose(2);
		assertEquals(15, GameCanvas.currentState);
		assertNull(BattleMap.units);
		for (int k = 0; k < 3; k++) {
			assertEquals(7, Army.getSlotValue(0, k));
		}
		Emulator.press(Canvas.FIRE);
		assertEquals(-4, GameCanvas.currentState);
	}

	@Test
	public void autoBattleWinsWithRewardsAndADefeatEndsTheGame() throws Exception {
		battle(1, null, 0);
		int exp = Army.experience, gold = Army.gold;
		Unit[] u = BattleMap.units;
		Emulator.key(-7);
		Emulator.choose(1);
		Emulator.ticks(2);
		assertEquals(15, GameCanvas.currentState);
		assertEquals(exp + (6 * 14 + 8 * 8) / 2, Army.experience);
		assertEquals(gold + (6 * 25 + 8 * 15) / 3, Army.gold);
		assertTrue(new String(GameCanvas.textBuffer).contains("74"));
		int alive = 0;
		for (int k = 0; k < u.length; k++) {
			if (u[k].isPlayer && u[k].count > 0) {
				assertEquals(u[k].count, Army.getSlotValue(0, u[k].armySlot));
				alive++;
			}
		}
		assertEquals(alive, Army.slotUsed(0));
		Emulator.press(Canvas.FIRE);
		assertEquals(-4, GameCanvas.currentState);
		battle(1, new short[] { 11, 50 }, 0); // fifty trolls
		Emulator.key(-7);
		Emulator.choose(1);
		Emulator.ticks(2);
		assertEquals(16, GameCanvas.currentState);
		assertFalse(Army.gameRunning);
		Emulator.press(Canvas.FIRE);
		assertEquals(-3, GameCanvas.currentState);
		assertNull(Army.stats);
		BattleMap.autoBattle = false;
	}

	@Test
	public void unitInfoShowsATypesValuesFromTheBattleAndTheArmy() throws Exception {
		battle(1, null, 0); // the cursor starts on the wolves
		Emulator.key(-7);
		Emulator.choose(0);
		assertEquals(31, GameCanvas.currentState);
		short[] info = (short[]) get(GameCanvas.class, "info");
		assertEquals(BattleMap.unitNameId(9), info[1]);
		assertEquals(6, info[2]);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.UP);
		assertEquals(1, GameCanvas.textScroll);
		Emulator.press(Canvas.FIRE);
		assertEquals(-5, GameCanvas.currentState);
		Emulator.key(-7);
		Emulator.choose(2);
		Emulator.press(Canvas.FIRE);
		Emulator.key(-7); // the hero's lists, the army first
		Emulator.choose(0);
		assertEquals(31, GameCanvas.currentState);
		info = (short[]) get(GameCanvas.class, "info");
		assertEquals(BattleMap.unitNameId(0), info[1]);
		assertEquals(7, info[2]);
		for (int i = 0; i < 12; i++) {
			Emulator.press(Canvas.DOWN);
		}
		String s = shown(info);
		assertTrue(s, s.contains("|Health10|") && s.contains("|Speed3|"));
		Emulator.press(Canvas.FIRE);
		assertEquals(14, GameCanvas.currentState);
	}

	@Test
	public void aStackRetaliatesOnceARoundAtHalfDamage() throws Exception {
		battle(1, null, 0, 5 + 7); // no obstacle on 5,1
		Unit militia = BattleMap.units[0], wolf = BattleMap.units[3], goblin = BattleMap.units[4];
		militia.tileX = 5; // next to both enemy stacks, at 6,1 and 6,2
		militia.pixelX = BattleMap.cellX(5, 1);
		BattleMap.updateReach();
		until(() -> wolf.energy < 84); // the wolves attack and the militia answer
		int n = militia.count, ratio = 100 + 5 * (militia.attack - wolf.defence), lost = 84 - wolf.energy;
		assertTrue(militia.attack > wolf.defence);
		assertTrue(n + " militia took " + lost, lost >= n * militia.minDamage * ratio / 100 / 2 && lost <= n * militia.maxDamage * ratio / 100 / 2);
		int left = militia.energy;
		until(() -> active().isPlayer);
		assertTrue(militia.energy < left); // the goblins hit
		assertEquals(64, goblin.energy); // and no second answer this round
		while (turn(true) != militia) {
			pass();
		}
		cursor(6, 1);
		assertEquals(2, GameCanvas.sharedData[0]);
		wolf.count = 6; // whole again, so that the wolves outlive the hit
		wolf.energy = 84;
		int w = wolf.energy, m = militia.energy;
		Emulator.press(Canvas.FIRE);
		until(() -> militia.energy < m); // the wolves answer once in their round
		assertTrue(wolf.energy < w);
	}

	@Test
	public void enemyCasterAimsItsHarmfulSpellAtThePlayer() throws Exception {
		battle(1, new short[] { 27, 1 }, 0); // a Dragon casts Lightning (-250 to every stack but dragons)
		until(() -> BattleMap.units == null || active().isPlayer);
		int left = 0;
		for (int k = 0; BattleMap.units != null && k < BattleMap.units.length; k++) {
			left += BattleMap.units[k].isPlayer ? BattleMap.units[k].energy : 0;
		}
		assertTrue("Lightning hit no stack of the player", left < 150 + 240 + 120);
	}
}
