import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the MIDlet starts in MicroEmulator and reaches its main menu. */
public class StartTest {
	@Test
	public void startShowsTheMainMenuWithTheLoadedData() throws Exception {
		Emulator.start();
		assertEquals(-3, GameCanvas.currentState);
		assertTrue(GameCanvas.screen.isShown());
		// the definitions and texts read at start-up
		assertTrue(BattleMap.unitHitPoints(0) > 0);
		assertEquals("New game", new String(GameCanvas.textFor(900)));
	}
}
