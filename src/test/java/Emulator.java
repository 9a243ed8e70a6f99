import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts MainMidlet once in MicroEmulator (headless, in this JVM) and drives the game as a player
 * does: keys into the canvas, ticks of its main loop. The loop's own thread is held by hiding the
 * canvas, so each test steps the game itself.
 */
final class Emulator {
	static void start() throws Exception {
		if (GameCanvas.screen == null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
				}
			});
			t.setDaemon(true);
			t.start();
			for (int i = 0; i < 200 && (GameCanvas.screen == null || GameCanvas.currentState != -3); i++) {
				Thread.sleep(50);
			}
		}
		Thread.sleep(200);
		GameCanvas.screen.hideNotify();
		Thread.sleep(2 * 60);
	}

	/** The world object of the current map with that id, or null. */
	static MapObject object(int objectId) {
		for (int i = 0; i < Army.mapObjects.length; i++) {
			if (Army.mapObjects[i].objectId == objectId) {
				return Army.mapObjects[i];
			}
		}
		return null;
	}

		static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			GameCanvas.tick();
		}
	}

	/** Waits out an input pause, then presses and releases the key of a game action. */
	static void press(int action) throws InterruptedException {
		key(GameCanvas.screen.getKeyCode(action));
	}

	static void key(int keyCode) throws InterruptedException {
		while (System.currentTimeMillis() < GameCanvas.inputBlockedUntil) {
			Thread.sleep(20);
		}
		GameCanvas.screen.keyPressed(keyCode);
		GameCanvas.screen.keyReleased(keyCode);
		ticks(1);
	}

	/** Holds an arrow for one cursor step. */
	static void step(int action) throws InterruptedException {
		while (System.currentTimeMillis() < GameCanvas.inputBlockedUntil || GameCanvas.dragging) {
			Thread.sleep(20);
			ticks(1);
		}
		GameCanvas.screen.keyPressed(GameCanvas.screen.getKeyCode(action));
		ticks(1);
		GameCanvas.screen.keyReleased(GameCanvas.screen.getKeyCode(action));
	}

	/** Selects entry i of the current menu. */
	static void choose(int i) throws InterruptedException {
		for (int k = 0; k < i; k++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
		ticks(1);
	}

	/** A new game on normal difficulty, with the opening messages read. */
	static void newGame() throws Exception {
		start();
		GameCanvas.nextState = -3;
		ticks(1);
		choose(Army.gameRunning ? 1 : 0);
		choose(1);
		ticks(3);
		while (GameCanvas.currentState == GameCanvas.MESSAGE) {
			press(Canvas.FIRE);
			ticks(2);
		}
	}

	/** A new normal game on the world map, with the level-up taken on Attack. */
	static void play() throws Exception {
		newGame();
		choose(0);
		ticks(2);
		assertEquals(-4, GameCanvas.currentState);
	}

	/** Ticks until the hero can act again, or another screen opens. */
	static void settle() {
		for (int i = 0; i < 400 && GameCanvas.currentState == -4 && (Army.mapObjects[Army.activeObject].moving || !Army.mapObjects[Army.activeObject].isPlayer
				|| Army.finishedObject != -1 || Army.nextMap != -1 || BattleMap.pendingEvent != -1 || BattleMap.sequenceLength != 0 || GameCanvas.nextState != -1 || GameCanvas.dragging); i++) {
			ticks(1);
		}
	}

	/** FIRE plans the path to (x, y) and a second FIRE walks it. */
	static void walk(int x, int y) throws Exception {
		GameCanvas.cursorX = x;
		GameCanvas.cursorY = y;
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		settle();
	}
}
