/*
 * Checks that Exit from the main menu shuts the game down: MainMidlet reports destroyed,
 * currentState becomes -100, SoundManager's queued and current sound both drop to -1, and no
 * thread is still inside GameCanvas.run. The sound fields are private and are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.junit.Test;

/** Job: Exit from the main menu ends the MIDlet (run last: it ends the MIDlet in this JVM). */
public class ExitTest {
	@Test
	public void exitFromTheMainMenuEndsTheMidletAndStopsLoopAndSound() throws Exception {
		Emulator.newGame();
		GameCanvas.nextState = -3;
		Emulator.ticks(1);
		assertEquals(-3, GameCanvas.currentState);
		assertEquals(0, sound("queuedSound"));
		assertTrue(loopRuns());
		Emulator.choose(4);
		assertTrue(MainMidlet.destroyed);
		assertEquals(-100, GameCanvas.currentState);
		assertEquals("queue cleared", -1, sound("queuedSound"));
		assertEquals("music stopped", -1, sound("currentSound"));
		Thread.sleep(300);
		assertFalse("main loop ended", loopRuns());
	}

	private static int sound(String name) throws Exception {
		Field f = SoundManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	/**
	 * The loop counts as running while any live thread's stack holds a GameCanvas.run frame; the
	 * 300 ms sleep before the last check gives the loop time to return.
	 */
	private static boolean loopRuns() {
		for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
			StackTraceElement[] st = (StackTraceElement[]) i.next();
			for (int k = 0; k < st.length; k++) {
				if (st[k].getClassName().equals("GameCanvas") && st[k].getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}
}
