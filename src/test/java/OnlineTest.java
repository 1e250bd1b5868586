import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dranevel.mserver.jci.JCIMp;
import com.dranevel.mserver.jci.JCIMpFullDecoder;
import com.dranevel.mserver.jci.JCIMpNotification;

import mserver.MServer;

/**
 * J12, J15, J13 and J14 in order, as a player goes: the game logs in through the server stand-in,
 * and the other phone is a plain JCIMp client ("BOB") that sends what the other game would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	static int httpPort;
	static Pool pool;
	static Inbox bob = new Inbox();
	static JCIMp bobLink;

	/** What BOB's client receives, parsed in order as Comm does. */
	static class Inbox implements JCIMpNotification {
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		final JCIMpFullDecoder decoder = new JCIMpFullDecoder();

		public void onMessage(String msg) {
			lines.add(msg);
		}

		public void onError(int err, Throwable t) {
		}

		/** Parses lines until a message of the kind with the given text (page extra or play value) comes. */
		void next(int kind, String text) throws InterruptedException {
			String line;
			long end = System.currentTimeMillis() + 15000;
			while ((line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (decoder.parse(line) == kind && (text == null
						|| (kind == 7 ? decoder.getExtra() : decoder.getValue()).startsWith(text)))
					return;
			}
			fail("no message of kind " + kind + " " + text);
		}

		/** Fails if a play starting with the text comes within the time given. */
		void none(String text, long millis) throws InterruptedException {
			String line;
			while ((line = lines.poll(millis, TimeUnit.MILLISECONDS)) != null)
				if (decoder.parse(line) == 2 && decoder.getValue().startsWith(text))
					fail("unexpected play " + decoder.getValue());
		}
	}

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		int[] ports = MicroEmuTestSupport.freePorts();
		httpPort = ports[1];
		new MServer().start(ports[0], ports[1]);
		pool = MicroEmuTestSupport.startPool();
		MicroEmuTestSupport.setAppProperty("Mserver-MultiplayerServer", "socket://127.0.0.1:" + ports[0]);
		MicroEmuTestSupport.setAppProperty("Mserver-URL", "http://127.0.0.1:" + ports[1] + "/jci");
	}

	static String rpc(String device, String query) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL("http://127.0.0.1:" + httpPort + "/jci?SU=" + device + "&" + query).openStream()));
		StringBuffer sb = new StringBuffer();
		for (String l; (l = in.readLine()) != null;)
			sb.append(l).append('\n');
		return sb.toString().trim();
	}

	static void keys(int... codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++)
			MicroEmuTestSupport.key(pool, codes[i]);
	}

	@Test
	public void a_j12FirstLoginStoresTheNickOnTheServerAndJoinsTheGameRoom() throws Exception {
		MicroEmuTestSupport.waitScreen(27, 20000);
		keys(-6);
		MicroEmuTestSupport.waitScreen(1, 5000);
		keys(-6); // Play
		MicroEmuTestSupport.waitScreen(17, 5000);
		keys('8', '8', -6); // multiplayer
		MicroEmuTestSupport.waitScreen(24, 5000);
		keys('8', -6); // online: the server has no nick for this phone yet
		MicroEmuTestSupport.waitScreen(32, 10000);
		keys('5', '6', '5'); // A, B
		keys(-6);
		MicroEmuTestSupport.waitScreen(18, 5000);
		keys(-6);
		MicroEmuTestSupport.waitScreen(44, 20000); // 68, 40, 62 welcome
		assertEquals("AB", rpc("phone1", "Q=Ng"));
		keys(-6); // US 8-ball
		MicroEmuTestSupport.waitScreen(13, 5000);
		keys(-6);
		MicroEmuTestSupport.waitScreen(21, 5000);
		keys(-6); // one frame
		MicroEmuTestSupport.waitScreen(59, 5000);
		rpc("phone2", "Q=Ns&n=BOB");
		bobLink = new JCIMp(MicroEmuTestSupport.create(MicroEmuTestSupport.BareMIDlet.class), bob);
		bobLink.joinGame("BOB", "Pool3DMP2");
		bobLink.goLobbyOf("US_EIGHT_BALL_N1");
		bob.next(15, null); // the game's place
		bob.next(15, null); // the room of US 8-ball, easy, one frame
		assertEquals(Arrays.asList("AB", "BOB"), bob.decoder.getEntries());
	}

	@Test
	public void b_j15RankingRowsAndOwnStatsComeFromTheServer() throws Exception {
		rpc("phone2", "Q=Ss&s=250");
		keys('8', -6); // online ranking
		MicroEmuTestSupport.waitScreen(3, 5000);
		for (int i = 0; i < 50 && PoolCanvas.topScoresStep == 0; i++)
			Thread.sleep(100);
		assertEquals("250;BOB\n100;AB", PoolCanvas.topScores.trim());
		keys(-7);
		MicroEmuTestSupport.waitScreen(59, 5000);
		keys('8', -6); // my stats
		MicroEmuTestSupport.waitScreen(60, 5000);
		for (int i = 0; i < 50 && PoolCanvas.rankStep == 0; i++)
			Thread.sleep(100);
		assertEquals("2/2;100", PoolCanvas.statsResult);
		keys(-7);
		MicroEmuTestSupport.waitScreen(59, 5000);
	}

	@Test
	public void c_j13LobbyRequestsAndChatLinesReachTheOtherPlayer() throws Exception {
		keys('8', -6); // lobby
		MicroEmuTestSupport.waitScreen(45, 5000);
		// a chat request from BOB opens the request screen; back declines it
		bobLink.pageUser("AB", "C1");
		MicroEmuTestSupport.waitScreen(52, 5000);
		assertEquals("BOB", PoolCanvas.requester);
		keys(-7);
		bob.next(7, "CN");
		MicroEmuTestSupport.waitScreen(45, 5000);
		keys(-6); // BOB, the only other player
		MicroEmuTestSupport.waitScreen(50, 5000);
		keys(-6); // chat
		bob.next(7, "C1");
		bobLink.pageUser("AB", "CY");
		MicroEmuTestSupport.waitScreen(47, 5000);
		bobLink.pageUser("AB", "HELLO AB");
		bobLink.pageUser("AB", "CXQ1");
		for (int i = 0; i < 50 && PoolCanvas.logCount < 2; i++)
			Thread.sleep(100);
		assertEquals("BOB: HELLO AB", PoolCanvas.logLines[0]);
		assertEquals("BOB: " + Pool.canvas.getBabbleWord(PoolCanvas.quickMessagesLobby + 1), PoolCanvas.logLines[1]);
		keys('4');
		Thread.sleep(400); // a press within 300 ms of the last is not taken
		keys('4');
		Thread.sleep(1700); // the letter is taken
		keys(-6);
		bob.next(7, "H");
		keys(-7);
		MicroEmuTestSupport.waitScreen(50, 5000);
	}

	@Test
	public void d_j14MatchGoesFromTheChallengeToTheTableAndTheForfeitShowsTheResult() throws Exception {
		keys('8', -6); // play a game
		bob.next(7, "C2|");
		String extra = bob.decoder.getExtra();
		int room = Integer.parseInt(extra.substring(3, extra.length() - 1));
		// BOB accepts from the lobby, as the game does, and the notice that he left it is read only
		// once the match has begun: it is not taken for his leaving the match
		bobLink.pageUser("AB", "CY");
		MicroEmuTestSupport.waitScreen(54, 5000);
		Comm.getInstance().onMessage("-BOB");
		bobLink.goRoom(room);
		bob.next(2, "10|"); // the game's character
		bobLink.sendPlay("10|3|");
		MicroEmuTestSupport.waitScreen(20, 5000);
		assertEquals(3, PoolCanvas.opponentCharacter);
		// a character that comes once the opponent's is known is not answered, or two games past 54
		// would answer each other's characters for ever
		bob.lines.clear();
		bobLink.sendPlay("10|3|");
		bob.none("10|", 1500);
		bobLink.sendPlay("12|20|-1|"); // BOB bets 20
		// the players slide in before the bet takes keys; then a stake is bet and confirmed
		for (long end = System.currentTimeMillis() + 10000; PoolCanvas.bets[0] == 0 && System.currentTimeMillis() < end;)
			keys('2');
		for (long end = System.currentTimeMillis() + 10000; Pool.canvas.playerBet <= 0 && System.currentTimeMillis() < end;)
			keys(-6);
		assertEquals(20, PoolCanvas.screenId);
		bobLink.sendPlay("12|20|20|"); // and confirms
		bob.next(2, "13|11|"); // the game waits for BOB at the coin toss
		bobLink.sendPlay("13|11|");
		MicroEmuTestSupport.waitScreen(11, 5000);
		bob.next(2, "11|"); // the challenger draws the toss
		bob.next(2, "13|2|");
		bobLink.sendPlay("13|2|");
		MicroEmuTestSupport.waitScreen(2, 10000);
		bobLink.sendPlay("14|1|"); // BOB forfeits
		MicroEmuTestSupport.waitScreen(14, 5000);
		assertEquals(0, PoolCanvas.winner);
		keys(-6);
		MicroEmuTestSupport.waitScreen(15, 5000);
		// the money the result saved is what the next login reads
		assertEquals("" + PoolCanvas.money[0], rpc("phone1", "Q=Sg"));
	}

	@Test
	public void e_j14ASecondMatchForfeitedByTheOpponentPaysTheWinnerTwiceTheBet() throws Exception {
		keys(-6); // no, back to the lobby
		MicroEmuTestSupport.waitScreen(45, 5000);
		bobLink.goLobbyOf("US_EIGHT_BALL_N1");
		for (int i = 0; i < 50 && (PoolCanvas.playerList == null || !PoolCanvas.playerList.contains("BOB")); i++)
			Thread.sleep(100);
		keys(-6);
		MicroEmuTestSupport.waitScreen(50, 5000);
		keys(-6); // play a game, where the cursor was left
		bob.next(7, "C2|");
		String extra = bob.decoder.getExtra();
		bobLink.pageUser("AB", "CY");
		bobLink.goRoom(Integer.parseInt(extra.substring(3, extra.length() - 1)));
		bob.next(2, "10|");
		bobLink.sendPlay("10|3|");
		MicroEmuTestSupport.waitScreen(20, 5000);
		bobLink.sendPlay("12|20|-1|");
		for (long end = System.currentTimeMillis() + 10000; PoolCanvas.bets[0] == 0 && System.currentTimeMillis() < end;)
			keys('2');
		for (long end = System.currentTimeMillis() + 10000; Pool.canvas.playerBet <= 0 && System.currentTimeMillis() < end;)
			keys(-6);
		bobLink.sendPlay("12|20|20|");
		bob.next(2, "13|11|");
		bobLink.sendPlay("13|11|");
		bob.next(2, "13|2|");
		bobLink.sendPlay("13|2|");
		MicroEmuTestSupport.waitScreen(2, 10000);
		int money = PoolCanvas.money[0];
		bobLink.sendPlay("14|1|"); // BOB forfeits
		MicroEmuTestSupport.waitScreen(14, 5000);
		keys(-6);
		MicroEmuTestSupport.waitScreen(15, 5000);
		assertEquals(money + 2 * 10, PoolCanvas.money[0]); // the stake is the lower bet, 10
		bobLink.disconnect();
	}
}
