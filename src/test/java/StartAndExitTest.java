import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J1 and J17: the game starts to the main menu and ends through Quit. */
public class StartAndExitTest {
	@Test
	public void startsToTheMainMenuAndQuits() throws Exception {
		Pool pool = MicroEmuTestSupport.startPool();
		MicroEmuTestSupport.waitScreen(27, 20000); // logo, loading, then the sound question
		MicroEmuTestSupport.choose(pool, 0, 1); // sound on
		assertEquals(5, PoolCanvas.entryCounts[PoolCanvas.mainMenuItems]);
		MicroEmuTestSupport.choose(pool, 4, 34); // Quit
		MicroEmuTestSupport.choose(pool, 1, 38); // Yes
		long end = System.currentTimeMillis() + 20000;
		while (Pool.running && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse("the MIDlet's loop ends", Pool.running);
	}
}
