import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J7: back and phone interruptions pause the table, resume keeps it, and abandoning saves the money. */
public class PauseTest {
	@Test
	public void pauseResumeInterruptAndAbandon() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.choose(pool, 0, 17); // Play
		MicroEmuTestSupport.choose(pool, 2, 24); // Multiplayer
		MicroEmuTestSupport.choose(pool, 0, 12); // Same phone
		MicroEmuTestSupport.choose(pool, 0, 26); // US 8 ball
		TeamsTest.newTeam(pool, 1);
		MicroEmuTestSupport.key(pool, '8');
		TeamsTest.newTeam(pool, 2);
		MicroEmuTestSupport.key(pool, -6); // team 2
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.choose(pool, 0, 21); // against team 1
		MicroEmuTestSupport.choose(pool, 0, 20);
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.choose(pool, 0, 11);
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.waitScreen(2, 15000);

		Pool.canvas.hideNotify(); // a call comes in
		MicroEmuTestSupport.waitScreen(4, 100);
		int[] x = PoolCanvas.ballX.clone(), y = PoolCanvas.ballY.clone();
		int player = PoolCanvas.currentPlayer;
		Pool.canvas.showNotify(); // back from the call
		MicroEmuTestSupport.waitScreen(4, 100);
		MicroEmuTestSupport.choose(pool, 1, 5); // Help
		MicroEmuTestSupport.key(pool, -7); // back to the paused game
		MicroEmuTestSupport.waitScreen(4, 5000);
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.choose(pool, 0, 2); // Continue
		assertArrayEquals(x, PoolCanvas.ballX);
		assertArrayEquals(y, PoolCanvas.ballY);
		assertEquals(player, PoolCanvas.currentPlayer);

		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(4, 5000);
		MicroEmuTestSupport.choose(pool, 0, 2);
		pool.pauseApp(); // the phone pauses the MIDlet
		MicroEmuTestSupport.waitScreen(4, 100);
		assertArrayEquals(x, PoolCanvas.ballX);

		assertNull(MicroEmuTestSupport.record("name"));
		MicroEmuTestSupport.choose(pool, 3, 34); // Quit
		MicroEmuTestSupport.choose(pool, 1, 1); // Yes
		byte[] record = MicroEmuTestSupport.record("name");
		int at = record[0] + 2;
		assertEquals(PoolCanvas.money[0], (record[at] & 255) | (record[at + 1] & 255) << 8 | (record[at + 2] & 255) << 16);
	}
}
