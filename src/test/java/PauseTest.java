import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J7: back and phone interruptions pause the table, resume keeps it, and abandoning saves the money. */
public class PauseTest {
	@Test
	public void pauseResumeInterruptAndAbandon() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.key(pool, -6); // Play
		MicroEmuTestSupport.waitScreen(17, 5000);
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Multiplayer
		MicroEmuTestSupport.waitScreen(24, 5000);
		MicroEmuTestSupport.key(pool, -6); // Same phone
		MicroEmuTestSupport.waitScreen(12, 5000);
		MicroEmuTestSupport.key(pool, -6); // US 8 ball
		MicroEmuTestSupport.waitScreen(26, 5000);
		TeamsTest.newTeam(pool, 1);
		MicroEmuTestSupport.key(pool, '8');
		TeamsTest.newTeam(pool, 2);
		MicroEmuTestSupport.key(pool, -6); // team 2
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.key(pool, -6); // against team 1
		MicroEmuTestSupport.waitScreen(21, 5000);
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.waitScreen(20, 5000);
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.waitScreen(11, 5000);
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.waitScreen(2, 15000);

		Pool.canvas.hideNotify(); // a call comes in
		MicroEmuTestSupport.waitScreen(4, 100);
		int[] x = PoolCanvas.ballX.clone(), y = PoolCanvas.ballY.clone();
		int player = PoolCanvas.currentPlayer;
		Pool.canvas.showNotify(); // back from the call
		MicroEmuTestSupport.waitScreen(4, 100);
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Help
		MicroEmuTestSupport.waitScreen(5, 5000);
		MicroEmuTestSupport.key(pool, -7); // back to the paused game
		MicroEmuTestSupport.waitScreen(4, 5000);
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.key(pool, -6); // Continue
		MicroEmuTestSupport.waitScreen(2, 5000);
		assertArrayEquals(x, PoolCanvas.ballX);
		assertArrayEquals(y, PoolCanvas.ballY);
		assertEquals(player, PoolCanvas.currentPlayer);

		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(4, 5000);
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.waitScreen(2, 5000);
		pool.pauseApp(); // the phone pauses the MIDlet
		MicroEmuTestSupport.waitScreen(4, 100);
		assertArrayEquals(x, PoolCanvas.ballX);

		assertNull(MicroEmuTestSupport.record("name"));
		for (int row = 0; row < 3; row++)
			MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Quit
		MicroEmuTestSupport.waitScreen(34, 5000);
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Yes
		MicroEmuTestSupport.waitScreen(1, 5000);
		byte[] record = MicroEmuTestSupport.record("name");
		int at = record[0] + 2;
		assertEquals(PoolCanvas.money[0], (record[at] & 255) | (record[at + 1] & 255) << 8 | (record[at + 2] & 255) << 16);
	}
}
