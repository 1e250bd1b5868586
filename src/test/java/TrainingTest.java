import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J5: training; a passed set shot moves to the next level, a failed one repeats it. */
public class TrainingTest {
	static final int SELECT = -6;

	@Test
	public void passMovesOnAndFailRepeats() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.key(pool, SELECT); // Play
		MicroEmuTestSupport.waitScreen(17, 5000);
		MicroEmuTestSupport.key(pool, SELECT); // single player
		MicroEmuTestSupport.waitScreen(12, 5000);
		for (int row = 0; row < 3; row++)
			MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, SELECT); // training
		MicroEmuTestSupport.waitScreen(23, 5000);
		assertEquals(0, Pool.canvas.trainingLevel);
		MicroEmuTestSupport.key(pool, SELECT);
		MicroEmuTestSupport.waitScreen(2, 5000);
		assertEquals(9, Pool.canvas.ballCount); // level 1's set of balls

		// Level 1: the 1 is hit first and drops in pocket 2.
		MicroEmuTestSupport.judgeShot(pool, new Runnable() {
			public void run() {
				PoolCanvas.ballInPlay[1] = 1;
				PoolCanvas.ballHitSide[1] = 2;
				Pool.canvas.firstHitBall = 1;
			}
		});
		assertEquals(2, PoolCanvas.frameOver); // passed
		MicroEmuTestSupport.key(pool, SELECT);
		MicroEmuTestSupport.waitScreen(23, 5000);
		assertEquals(1, Pool.canvas.trainingLevel);
		MicroEmuTestSupport.key(pool, SELECT);
		MicroEmuTestSupport.waitScreen(2, 5000);
		assertEquals(0, PoolCanvas.frameOver);
		assertEquals("the level's cue-ball spot", -20 << 16, PoolCanvas.ballY[0]);

		// Level 2: the 8 is hit first (recorded as the first contact, as updateBalls does) and drops in pocket 6.
		MicroEmuTestSupport.judgeShot(pool, new Runnable() {
			public void run() {
				PoolCanvas.ballInPlay[8] = 1;
				PoolCanvas.ballHitSide[8] = 6;
				if (Pool.canvas.firstHitBall == 0)
					Pool.canvas.firstHitBall = 8;
			}
		});
		assertEquals(2, PoolCanvas.frameOver);
		MicroEmuTestSupport.key(pool, SELECT);
		MicroEmuTestSupport.waitScreen(23, 5000);
		assertEquals(2, Pool.canvas.trainingLevel);
		MicroEmuTestSupport.key(pool, SELECT);
		MicroEmuTestSupport.waitScreen(2, 5000);

		// Level 3 missed: nothing goes down.
		MicroEmuTestSupport.judgeShot(pool, new Runnable() {
			public void run() {
			}
		});
		assertEquals(1, PoolCanvas.frameOver); // failed
		MicroEmuTestSupport.key(pool, SELECT);
		MicroEmuTestSupport.waitScreen(23, 5000);
		assertEquals(2, Pool.canvas.trainingLevel);
	}
}
