import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J1 and J17: the game starts to the main menu and ends through Quit. */
public class StartAndExitTest {
	@Test
	public void startsToTheMainMenuAndQuits() throws Exception {
		Pool pool = MicroEmuTestSupport.startPool();
		MicroEmuTestSupport.waitScreen(27, 20000); // logo, loading, then the sound question
		MicroEmuTestSupport.key(pool, -6); // sound on
		MicroEmuTestSupport.waitScreen(1, 5000);
		assertEquals(5, PoolCanvas.scoreBuffer[PoolCanvas.mainMenuItems]);
		for (int row = 0; row < 4; row++)
			MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Quit
		MicroEmuTestSupport.waitScreen(34, 5000);
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Yes
		MicroEmuTestSupport.waitScreen(38, 5000);
		long end = System.currentTimeMillis() + 20000;
		while (Pool.running && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse("the MIDlet's loop ends", Pool.running);
	}
}
