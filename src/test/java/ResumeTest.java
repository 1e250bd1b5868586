import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dranevel.mserver.jci.JCIMp;

import mserver.MServer;

/**
 * J11: an online game saved in "gs" comes back at the next login once the saved opponent, here a
 * plain JCIMp client ("BOB"), accepts the resume request.
 */
public class ResumeTest {
	@Test
	public void theSavedBallsAndTurnComeBackWhenTheOpponentAcceptsTheResume() throws Exception {
		int[] ports = MicroEmuTestSupport.freePorts();
		OnlineTest.httpPort = ports[1];
		new MServer().start(ports[0], ports[1]);
		Pool pool = MicroEmuTestSupport.startPool();
		OnlineTest.pool = pool;
		MicroEmuTestSupport.setAppProperty("Mserver-MultiplayerServer", "socket://127.0.0.1:" + ports[0]);
		MicroEmuTestSupport.setAppProperty("Mserver-URL", "http://127.0.0.1:" + ports[1] + "/jci");
		OnlineTest.rpc("phone1", "Q=Ns&n=AB");
		OnlineTest.rpc("phone2", "Q=Ns&n=BOB");
		MicroEmuTestSupport.waitScreen(27, 20000);
		OnlineTest.keys(-6);
		MicroEmuTestSupport.waitScreen(1, 5000);

		// the game against BOB as the last turn saved it: past the break, AB to play with ball in hand
		// and the cue ball placed far up the table, ball 3 moved
		PoolCanvas c = Pool.canvas;
		PoolCanvas.playerNames[1] = "BOB";
		c.breakPhase = 0;
		PoolCanvas.placingCueBall = 1;
		PoolCanvas.ballY[0] = -7700290;
		PoolCanvas.ballX[3] = 123 << 16;
		c.highScores.saveGameState(c, 1);
		PoolCanvas.playerNames[1] = "Player 2";
		c.breakPhase = 1;
		PoolCanvas.ballX[3] = 0;

		OnlineTest.keys(-6); // Play
		MicroEmuTestSupport.waitScreen(17, 5000);
		OnlineTest.keys('8', '8', -6);
		MicroEmuTestSupport.waitScreen(24, 5000);
		OnlineTest.keys('8', -6); // online: 61, 40, 62 welcome, then the saved game
		MicroEmuTestSupport.waitScreen(57, 20000);
		OnlineTest.Inbox bob = new OnlineTest.Inbox();
		JCIMp bobLink = new JCIMp(MicroEmuTestSupport.create(MicroEmuTestSupport.BareMIDlet.class), bob);
		bobLink.joinGame("BOB", "Pool3DMP2");
		bobLink.goLobbyOf("US_EIGHT_BALL_N1");
		bob.next(15, null);
		OnlineTest.keys(-6); // resume: the game looks for BOB in the room of the saved game
		bob.next(7, "C3");
		bobLink.goLobbyOf("UK_EIGHT_BALL_N1"); // the lobby hears that BOB left it
		Thread.sleep(500);
		bobLink.pageUser("AB", "CY");
		MicroEmuTestSupport.waitScreen(2, 5000);
		Thread.sleep(1000);
		assertEquals("BOB's leaving the lobby is not his leaving the game", 2, PoolCanvas.screenId);
		assertEquals("BOB", PoolCanvas.playerNames[1]);
		assertEquals(0, PoolCanvas.currentPlayer);
		assertEquals(123 << 16, PoolCanvas.ballX[3]);
		assertEquals("the cue ball stays where it was placed", -7700290, PoolCanvas.ballY[0]);
		assertEquals("no break", 0, c.breakPhase);
		bobLink.disconnect();
	}
}
