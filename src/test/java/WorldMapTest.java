/*
 * Walks the hero over the world map and checks turns, days, the camera, the other objects' moves
 * and map crossings through GameCanvas and Army's static state. Each test starts from
 * Emulator.play() on map 4, with the hero at (8, 5) and four steps a turn. One FIRE plans a path
 * to the cursor and a second walks it, and Emulator.settle ticks until the hero can act again.
 * Every finished turn takes one off Army.days, which starts at 504 on normal.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs of the world map: new game, walking, the other objects' turns, crossing maps, the days. */
public class WorldMapTest {
	private static MapObject hero() {
		for (int i = 0; i < Army.mapObjects.length; i++) {
			if (Army.mapObjects[i].isPlayer) {
				return Army.mapObjects[i];
			}
		}
		return null;
	}


	private static void assertAt(int x, int y, MapObject o) {
		assertEquals(x + "," + y, o.tileX + "," + o.tileY);
	}

	/**
	 * Cells are 16 pixels square, and a cell is in view only when it lies wholly inside the 128 by
	 * 116 pixel window at cameraX, cameraY; cell (0, 0), for example, needs both camera values at
	 * 0.
	 */
	private static boolean inView(int x, int y) {
		return GameCanvas.cameraX <= x * 16 && x * 16 + 16 <= GameCanvas.cameraX + 128 && GameCanvas.cameraY <= y * 16
				&& y * 16 + 16 <= GameCanvas.cameraY + 116;
	}

	@Test
	public void newGameFromTheMenuOpensTheHerosMapForEachDifficulty() throws Exception {
		Emulator.play();
		Emulator.walk(8, 2); // the last game ends with one step of the turn left
		// Days start at 24 turns times 30, 21 or 18 for difficulty 0, 1 or 2; normal (1) gives 24
		// * 21 = 504.
		int[] days = { 30, 21, 18 };
		for (int d = 0; d < 3; d++) {
			GameCanvas.nextState = -3;
			Emulator.ticks(1);
			// Entry 1 is chosen while a game is running and entry 0 otherwise, so each round opens
			// a new game.
			Emulator.choose(Army.gameRunning ? 1 : 0);
			Emulator.choose(d);
			assertEquals(d, Army.depth);
			assertEquals(24 * days[d], Army.days);
		}
		Emulator.ticks(1);
		// event 10 ran and showed the welcome text
		assertEquals(GameCanvas.MESSAGE, GameCanvas.currentState);
		assertArrayEquals(GameCanvas.textFor(700), GameCanvas.textBuffer);
		// Map 4 is loaded from the resource 4.tmp with 13 objects, and the wolves (object 1) start
		// at (8, 10).
		assertEquals("4.tmp", GameCanvas.currentMapName);
		assertEquals(4, Army.currentMap);
		assertEquals(13, Army.mapObjects.length);
		assertAt(8, 10, Emulator.object(1));
		assertAt(8, 5, hero());
		assertTrue(hero().selected);
		assertEquals(4, hero().steps);
		while (GameCanvas.currentState == GameCanvas.MESSAGE) {
			Emulator.press(Canvas.FIRE);
			Emulator.ticks(2);
		}
		Emulator.choose(0);
		assertEquals(-4, GameCanvas.currentState);
		assertEquals(664, GameCanvas.sharedData[0]);
	}

	@Test
	public void arrowsMoveTheCursorAndFireWalksTheStepsOfTheTurn() throws Exception {
		Emulator.play();
		MapObject hero = hero();
		int right = GameCanvas.screen.getKeyCode(Canvas.RIGHT);
		while (System.currentTimeMillis() < GameCanvas.inputBlockedUntil) {
			Thread.sleep(20);
		}
		// The key is pressed without release, so the repeat after about 300 ms can be seen as a
		// second cursor move.
		GameCanvas.screen.keyPressed(right);
		Emulator.ticks(2);
		assertEquals(9, GameCanvas.cursorX);
		Thread.sleep(300);
		Emulator.ticks(1);
		assertEquals(10, GameCanvas.cursorX); // the held key repeats
		GameCanvas.screen.keyReleased(right);
		int cameraX = GameCanvas.cameraX;
		for (int i = 0; i < 3; i++) {
			Emulator.step(Canvas.RIGHT);
		}
		Emulator.step(Canvas.DOWN);
		Emulator.step(Canvas.DOWN);
		Emulator.settle();
		assertEquals("13,7", GameCanvas.cursorX + "," + GameCanvas.cursorY);
		assertTrue(GameCanvas.cameraX > cameraX);
		assertTrue(inView(13, 7));
		Emulator.press(Canvas.FIRE);
		byte[] path = GameCanvas.path;
		// The path holds x, y byte pairs that leave out the hero's own cell: 7 cells, with the
		// target (13, 7) at indices 12 and 13.
		assertEquals(7, path.length / 2);
		assertEquals(13, path[12]);
		assertEquals(7, path[13]);
		assertFalse(hero.moving);
		Emulator.press(Canvas.FIRE);
		Emulator.settle();
		// four steps, then the turn passed and the rest of the path waits at the cursor
		assertAt(path[6], path[7], hero);
		assertEquals(503, Army.days);
		assertTrue(inView(hero.tileX, hero.tileY));
		assertEquals(3, GameCanvas.path.length / 2);
		assertEquals("13,7", GameCanvas.cursorX + "," + GameCanvas.cursorY);
		Emulator.press(Canvas.FIRE);
		Emulator.settle();
		assertAt(13, 7, hero);
		assertEquals(1, hero.steps);
	}

	@Test
	public void noPathToABlockedOrUnreachableCellAndTheViewReachesTheMapEdge() throws Exception {
		Emulator.play();
		MapObject hero = hero();
		// None of these cells gives a path, so both FIREs leave the hero standing at (8, 5).
		int[][] cells = { { 11, 8 }, { 14, 12 }, { 8, 5 } };
		for (int i = 0; i < cells.length; i++) {
			GameCanvas.cursorX = cells[i][0];
			GameCanvas.cursorY = cells[i][1];
			Emulator.press(Canvas.FIRE);
			assertNull(GameCanvas.path);
			Emulator.press(Canvas.FIRE);
			Emulator.ticks(3);
			assertFalse(hero.moving);
			assertAt(8, 5, hero);
		}
		GameCanvas.cursorX = 8;
		GameCanvas.cursorY = 5;
		// Five UPs and eight LEFTs from (8, 5) bring the cursor to the corner (0, 0), and the
		// camera follows far enough to show it.
		for (int i = 0; i < 5; i++) {
			Emulator.step(Canvas.UP);
		}
		for (int i = 0; i < 8; i++) {
			Emulator.step(Canvas.LEFT);
		}
		Emulator.settle();
		assertEquals("0,0", GameCanvas.cursorX + "," + GameCanvas.cursorY);
		assertTrue("camera " + GameCanvas.cameraX + "," + GameCanvas.cameraY, inView(0, 0));
	}

	@Test
	public void walkOntoAnObjectRaisesItsEventAndOntoASpecialTileShowsMessage794() throws Exception {
		Emulator.play();
		MapObject hero = hero();
		// The walk toward (6, 6) ends at (6, 5) with message 794.
		Emulator.walk(6, 6);
		assertEquals(GameCanvas.MESSAGE, GameCanvas.currentState);
		assertArrayEquals(GameCanvas.textFor(794), GameCanvas.textBuffer);
		assertAt(6, 5, hero);
		Emulator.press(Canvas.FIRE);
		Emulator.walk(5, 4);
		// the finished walk leaves no target for the new turn
		assertEquals(503, Army.days);
		assertNull(GameCanvas.path);
		assertEquals("5,4", GameCanvas.cursorX + "," + GameCanvas.cursorY);
		// Walking at object 3 stops next to it at (3, 3) and opens its dialog (state 11).
		Emulator.walk(2, 3);
		assertEquals(11, GameCanvas.currentState);
		assertEquals(3, BattleMap.currentEncounter.objectId);
		assertAt(3, 3, hero);
	}

	@Test
	public void aMonsterInReachWalksAtTheHeroAndTheOthersWait() throws Exception {
		Emulator.play();
		// After the first walk's turn the wolves are still at (8, 10); the second walk brings the
		// hero in reach, the wolves end one cell from (7, 8) and a battle starts, while objects 10
		// and 2 stay put.
		Emulator.walk(10, 7);
		assertEquals(503, Army.days);
		assertTrue(Army.mapObjects[Army.activeObject].isPlayer);
		assertAt(8, 10, Emulator.object(1));
		Emulator.walk(7, 8);
		MapObject wolves = Emulator.object(1);
		assertEquals(1, Math.abs(wolves.tileX - 7) + Math.abs(wolves.tileY - 8));
		assertEquals(502, Army.days);
		assertEquals(-5, GameCanvas.currentState);
		assertEquals(1, BattleMap.currentEncounter.objectId);
		assertAt(14, 11, Emulator.object(10));
		assertAt(3, 1, Emulator.object(2));
		Emulator.key(-7);
		// Retreat, then FIRE on the results, brings back the map with a fresh four-step turn for
		// the hero.
		Emulator.choose(2);
		Emulator.press(Canvas.FIRE);
		Emulator.settle();
		assertEquals(-4, GameCanvas.currentState);
		assertTrue(Army.mapObjects[Army.activeObject].isPlayer);
		assertEquals(4, hero().steps);
	}

	@Test
	public void aWalkThatEndsOnTheEdgeCrossesToTheNeighbouringMap() throws Exception {
		Emulator.play();
		// The four steps to (8, 1) use a whole turn (days 503), and the step onto row 0 crosses to
		// map 1; the hero arrives on its opposite edge at (8, 13) with 3 steps left.
		Emulator.walk(8, 1);
		Emulator.walk(8, 0);
		assertEquals("1.tmp", GameCanvas.currentMapName);
		assertEquals(1, Army.currentMap);
		assertEquals(1, Army.objectMap(0));
		assertEquals(3, Army.mapObjects.length);
		assertAt(4, 4, Emulator.object(13));
		assertAt(11, 9, Emulator.object(21));
		MapObject hero = hero();
		assertAt(8, 13, hero);
		assertEquals(3, hero.steps);
		assertEquals(503, Army.days);
		// a crossing on the last step of the turn ends the turn
		Emulator.walk(8, 12);
		// From (8, 12), two steps to (7, 13) spend the last two steps of the turn, and the
		// crossing back onto row 0 of map 4 starts a new day with four steps.
		Emulator.walk(7, 13);
		assertEquals("4.tmp", GameCanvas.currentMapName);
		assertAt(7, 0, hero());
		assertEquals(502, Army.days);
		assertEquals(4, hero().steps);
	}

	@Test
	public void eachTurnIsADayWithWeeklyIncomeUntilTheDaysRunOut() throws Exception {
		Emulator.play();
		// Each walk between (8, 1) and (8, 5) is four steps, one whole turn; with quest flags 20
		// and 21 set, the seventh turn adds 1500 gold, taking 25000 to 26500.
		BattleMap.questFlags[20] = 1;
		BattleMap.questFlags[21] = 1;
		for (int turn = 1; turn <= 7; turn++) {
			Emulator.walk(8, turn % 2 == 1 ? 1 : 5);
			assertEquals(504 - turn, Army.days);
			assertEquals(turn < 7 ? 25000 : 26500, Army.gold);
		}
		// With one day left, the next turn runs the days out: state 25 shows text 551, and FIRE
		// leads to the main menu with no game running.
		Army.days = 1;
		Emulator.walk(8, 5);
		assertEquals(25, GameCanvas.currentState);
		assertArrayEquals(GameCanvas.textFor(551), GameCanvas.textBuffer);
		Emulator.press(Canvas.FIRE);
		Emulator.ticks(1);
		assertEquals(new String(GameCanvas.textBuffer), -3, GameCanvas.currentState);
		assertFalse(Army.gameRunning);
	}
}
