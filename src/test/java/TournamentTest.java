/*
 * Plays a tournament through the menus and wins each of its five rounds. For every round it checks
 * the round counter, that the opponent differs from the previous one, and that the money saved in
 * the profile record matches the money on PoolCanvas. Finally it checks that the total prize money
 * has been added.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J4: a tournament; each win brings the next opponent and $500 x (round + 1), the fifth win the title. */
public class TournamentTest {
	static final int SELECT = -6;

	@Test
	public void winsFiveRoundsToBecomeChampion() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.key(pool, SELECT); // Play
		MicroEmuTestSupport.waitScreen(17, 5000);
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, SELECT); // tournament
		MicroEmuTestSupport.waitScreen(12, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // US 8-ball
		MicroEmuTestSupport.waitScreen(13, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // difficulty
		MicroEmuTestSupport.waitScreen(32, 5000); // first game: the name (J2)
		MicroEmuTestSupport.key(pool, '5');
		MicroEmuTestSupport.key(pool, SELECT);
		MicroEmuTestSupport.waitScreen(18, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // character
		MicroEmuTestSupport.waitScreen(21, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // one frame
		// Starting at -1 means round 0 can never match a real opponent.
		int opponent = -1;
		for (int round = 0; round <= 4; round++) {
			MicroEmuTestSupport.waitScreen(19, 5000);
			assertEquals(round, Pool.canvas.tournamentRound);
			assertEquals("a new opponent each round", false, PoolCanvas.opponentCharacter == opponent);
			opponent = PoolCanvas.opponentCharacter;
			// The record is read at the start of each round, so round 0 checks the opening money
			// and later rounds check the prize saved after the previous win.
			byte[] rec = MicroEmuTestSupport.record("name");
			// With the one-letter name typed above, at is 1 + 1 + 1 = 3, and the money is the
			// 24-bit value in bytes 3 to 5, low byte first.
			int at = 1 + rec[0] + 1; // name length, name, character
			assertEquals("the prize is saved", PoolCanvas.money[0], (rec[at] & 255) | (rec[at + 1] & 255) << 8 | (rec[at + 2] & 255) << 16);
			// Select is pressed until the screen leaves 19, because one press may not move it on.
			while (PoolCanvas.screenId == 19)
				MicroEmuTestSupport.key(pool, SELECT); // versus
			MicroEmuTestSupport.waitScreen(20, 5000);
			while (PoolCanvas.screenId == 20)
				MicroEmuTestSupport.key(pool, SELECT); // no bet
			MicroEmuTestSupport.waitScreen(11, 5000);
			MicroEmuTestSupport.key(pool, SELECT); // toss
			MicroEmuTestSupport.waitScreen(2, 15000);
			MicroEmuTestSupport.winFrame(pool);
			MicroEmuTestSupport.waitScreen(14, 10000);
			MicroEmuTestSupport.key(pool, SELECT);
		}
		MicroEmuTestSupport.waitScreen(15, 5000); // champion
		// Round r pays 500 x (r + 1), so 500 + 1000 + 1500 + 2000 + 2500 = 7500 on top of the
		// starting 100, giving 7600.
		assertEquals(100 + 500 * (1 + 2 + 3 + 4 + 5), PoolCanvas.money[0]);
	}
}
