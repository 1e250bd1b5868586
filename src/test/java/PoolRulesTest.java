import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of US 8-ball, UK 8-ball and 9-ball as updateTurn judges a shot (pots through pocketBall). */
public class PoolRulesTest {
	static PoolCanvas c;
	static Method updateTurn, resetGame, pocketBall;

	@BeforeClass
	public static void start() throws Exception {
		Pool pool = MicroEmuTestSupport.startPool();
		MicroEmuTestSupport.waitScreen(27, 20000); // loaded; no table is played from here
		c = Pool.canvas;
		updateTurn = PoolCanvas.class.getDeclaredMethod("updateTurn");
		updateTurn.setAccessible(true);
		resetGame = PoolCanvas.class.getDeclaredMethod("resetGame");
		resetGame.setAccessible(true);
		pocketBall = PoolCanvas.class.getDeclaredMethod("pocketBall", int.class);
		pocketBall.setAccessible(true);
	}

	/** A new rack of the game, past the break, player 0 to play; variant: 0 open, 1 player 0 low, 2 player 0 high. */
	static void rack(int mode, int variant) throws Exception {
		PoolCanvas.gameMode = mode;
		resetGame.invoke(c);
		PoolCanvas.currentPlayer = 0;
		PoolCanvas.gameVariant = variant;
		PoolCanvas.placingCueBall = 0;
		c.breakPhase = 0;
	}

	/** The cue ball first meets ball first, balls reach a rail cushions times, the given balls drop. */
	static void shot(int first, int cushions, int... potted) throws Exception {
		c.firstHitBall = first;
		c.foulCount = cushions;
		for (int b : potted)
			pocketBall.invoke(c, b);
		updateTurn.invoke(c);
		for (int b = 0; b < 16; b++)
			c.ballFlags[b] = 0; // screen 2 clears them after every shot
	}

	@Test
	public void foulsPassTheTurnWithBallInHand() throws Exception {
		rack(0, 1);
		shot(3, 2, 0); // scratch
		assertEquals(1, PoolCanvas.currentPlayer);
		assertEquals("ball in hand", 1, PoolCanvas.placingCueBall);
		assertEquals("the cue ball is back", 0, PoolCanvas.ballInPlay[0]);

		rack(0, 1);
		shot(12, 2); // the opponent's group first
		assertEquals(1, PoolCanvas.currentPlayer);
		assertEquals(1, PoolCanvas.placingCueBall);

		rack(0, 1);
		shot(3, 0); // US: no ball reached a rail
		assertEquals(1, PoolCanvas.currentPlayer);
		assertEquals(1, PoolCanvas.placingCueBall);

		rack(0, 1);
		shot(3, 2); // a legal miss: the turn passes, no ball in hand
		assertEquals(1, PoolCanvas.currentPlayer);
		assertEquals(0, PoolCanvas.placingCueBall);

		rack(0, 1);
		shot(3, 2, 5); // potting one's own ball keeps the turn
		assertEquals(0, PoolCanvas.currentPlayer);

		rack(1, 1); // UK: after a foul the opponent has two visits
		shot(12, 2);
		assertEquals(1, PoolCanvas.currentPlayer);
		PoolCanvas.placingCueBall = 0;
		shot(10, 2); // first visit misses
		assertEquals(1, PoolCanvas.currentPlayer);
		shot(10, 2); // second visit misses
		assertEquals(0, PoolCanvas.currentPlayer);
	}

	@Test
	public void theFirstBallPottedOnAnOpenTableDecidesTheGroups() throws Exception {
		rack(0, 0);
		PoolCanvas.currentPlayer = 1;
		shot(10, 2, 10);
		assertEquals("player 1 takes the high balls", 1, PoolCanvas.gameVariant);
		assertEquals(1, PoolCanvas.currentPlayer);

		rack(0, 0);
		shot(3, 2, 3, 12); // one of each: the table stays open, the turn stays
		assertEquals(0, PoolCanvas.gameVariant);
		assertEquals(0, PoolCanvas.currentPlayer);
		shot(12, 2, 12);
		assertEquals("player 0 takes the high balls", 2, PoolCanvas.gameVariant);
	}

	@Test
	public void theEightWinsOrLosesTheFrame() throws Exception {
		int[][] cases = { // variant, low balls down, cue ball down, break, winner
				{ 1, 7, 0, 0, 0 }, { 1, 6, 0, 0, 1 }, { 1, 7, 1, 0, 1 }, { 0, 0, 0, 1, 0 } };
		for (int[] k : cases) {
			rack(0, k[0]);
			c.breakPhase = k[3];
			for (int b = 1; b <= k[1]; b++)
				PoolCanvas.ballInPlay[b] = 1;
			if (k[2] == 1)
				shot(8, 2, 8, 0);
			else
				shot(8, 2, 8);
			assertEquals("frame over", 1, PoolCanvas.frameOver);
			assertEquals(k[4], PoolCanvas.winner);
		}
	}

	@Test
	public void nineBallIsWonOnTheNineAndFoulsRespotIt() throws Exception {
		rack(2, 0);
		assertEquals(10, c.ballCount);
		for (int b = 1; b <= 8; b++)
			PoolCanvas.ballInPlay[b] = 1;
		PoolCanvas.lowestBall = 9;
		shot(9, 2, 9);
		assertEquals(1, PoolCanvas.frameOver);
		assertEquals(0, PoolCanvas.winner);

		rack(2, 0);
		shot(3, 2, 9); // the 1 is the ball on, the 3 was hit first
		assertEquals(1, PoolCanvas.currentPlayer);
		assertEquals(1, PoolCanvas.placingCueBall);
		assertEquals("the 9 is back on its spot", 0, PoolCanvas.ballInPlay[9]);
		assertEquals(0, PoolCanvas.frameOver);

		rack(2, 0);
		shot(1, 2, 1); // the ball on goes down: the 2 is next, same player
		assertEquals(0, PoolCanvas.currentPlayer);
		assertEquals(2, PoolCanvas.lowestBall);
	}
}
