import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J3: a single match against the computer, from the main menu to the table, the result and "play again". */
public class SingleMatchTest {
	static final int SELECT = -6;

	@Test
	public void winsTwoFramesOfThreeAndIsPaid() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.key(pool, SELECT); // Play
		MicroEmuTestSupport.waitScreen(17, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // single match
		MicroEmuTestSupport.waitScreen(12, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // US 8-ball
		MicroEmuTestSupport.waitScreen(32, 5000); // first game: the name (J2)
		MicroEmuTestSupport.key(pool, '5');
		MicroEmuTestSupport.key(pool, SELECT);
		MicroEmuTestSupport.waitScreen(18, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // character
		MicroEmuTestSupport.waitScreen(10, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // opponent
		MicroEmuTestSupport.waitScreen(19, 5000);
		while (PoolCanvas.screenId == 19)
			MicroEmuTestSupport.key(pool, SELECT); // versus, once the players have slid in
		MicroEmuTestSupport.waitScreen(21, 5000);
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, SELECT); // best of three frames
		MicroEmuTestSupport.waitScreen(20, 5000);
		while (Pool.canvas.betStage == 0)
			MicroEmuTestSupport.key(pool, SELECT); // the challenge, then the bet
		MicroEmuTestSupport.key(pool, '2'); // bet 10
		assertEquals(10, PoolCanvas.bets[0]);
		MicroEmuTestSupport.key(pool, SELECT);
		MicroEmuTestSupport.waitScreen(11, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // toss
		MicroEmuTestSupport.waitScreen(2, 15000);
		assertEquals(0, PoolCanvas.gameMode);
		assertEquals(16, Pool.canvas.ballCount);

		// The player shoots when it is his turn, until the computer has struck a ball.
		long end = System.currentTimeMillis() + 90000;
		while (!(PoolCanvas.currentPlayer == 1 && PoolCanvas.strokeStage > 0)) {
			assertTrue("the computer plays", System.currentTimeMillis() < end);
			if (PoolCanvas.currentPlayer == 0 && PoolCanvas.activeBalls == 0 && PoolCanvas.strokeStage == 0) {
				MicroEmuTestSupport.key(pool, '5'); // place the cue ball, or shoot
				MicroEmuTestSupport.key(pool, '5');
			}
			Thread.sleep(20);
		}
		for (int frame = 1; frame <= 2; frame++) {
			if (frame == 2) {
				MicroEmuTestSupport.waitScreen(22, 5000); // the frames won so far
				MicroEmuTestSupport.key(pool, SELECT);
				MicroEmuTestSupport.waitScreen(2, 5000);
				assertEquals(2, PoolCanvas.currentFrame);
			}
			MicroEmuTestSupport.winFrame(pool); // the low group cleared, then the 8
			MicroEmuTestSupport.waitScreen(14, 10000);
			assertEquals(0, PoolCanvas.winner);
			MicroEmuTestSupport.key(pool, SELECT);
		}
		MicroEmuTestSupport.waitScreen(15, 5000);
		assertEquals(110, PoolCanvas.money[0]); // 100 - 10 bet + 2 x 10
		RecordStore rs = RecordStore.openRecordStore("name", false);
		byte[] rec = rs.getRecord(1);
		rs.closeRecordStore();
		int at = 1 + rec[0] + 1; // name length, name, character
		assertEquals(110, (rec[at] & 255) | (rec[at + 1] & 255) << 8 | (rec[at + 2] & 255) << 16);
		boolean ranked = false;
		for (int i = 0; i < 8; i++)
			ranked |= Pool.canvas.highScores.scores[i] == 110;
		assertTrue("the balance enters the ranking", ranked);

		PoolCanvas.aimHeading = 300; // the last aim of the match points anywhere
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, SELECT); // play again: yes
		MicroEmuTestSupport.waitScreen(20, 5000);
		while (PoolCanvas.screenId == 20)
			MicroEmuTestSupport.key(pool, SELECT); // the challenge, no bet
		MicroEmuTestSupport.waitScreen(11, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // the toss of a second match lands too
		MicroEmuTestSupport.waitScreen(2, 15000);
	}
}
