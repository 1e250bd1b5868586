import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * J6: teams made in the options are kept in RMS "teams", two of them play a local match, their
 * members taking turns, and the winner is paid.
 */
public class TeamsTest {
	/** A team of letters times A and letters times B, each on the character after the last one chosen. */
	static void newTeam(Pool pool, int letters) throws Exception {
		MicroEmuTestSupport.choose(pool, 0, 32); // an empty team
		for (int i = 0; i < letters; i++)
			MicroEmuTestSupport.key(pool, '5'); // A
		MicroEmuTestSupport.choose(pool, 0, 18);
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.choose(pool, 0, 26);
		MicroEmuTestSupport.choose(pool, 0, 32); // the second member
		MicroEmuTestSupport.key(pool, '6');
		for (int i = 0; i < letters; i++)
			MicroEmuTestSupport.key(pool, '5'); // B
		MicroEmuTestSupport.choose(pool, 0, 18);
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.choose(pool, 0, 26);
	}

	/** The name of the member who shoots, as the HUD shows it. */
	static String shooter(PoolCanvas c) {
		return PoolCanvas.displayNames[PoolCanvas.currentPlayer == 0 ? c.playerTeam << 1 : (c.opponentTeam << 1) + 1];
	}

	@Test
	public void teamsAreEditedStoredAndPlay() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.choose(pool, 1, 33); // Options
		MicroEmuTestSupport.choose(pool, 1, 26); // Edit teams
		newTeam(pool, 1);
		MicroEmuTestSupport.key(pool, '8');
		newTeam(pool, 2);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(33, 5000);

		byte[] teams = MicroEmuTestSupport.record("teams");
		assertEquals(150, teams.length);
		// name length, name, character, money (24 bits): "A", its member "B", then "AA"
		assertEquals("A", new String(teams, 1, 1, "US-ASCII"));
		assertEquals(1, teams[2]);
		assertEquals(100, teams[3]);
		assertEquals("B", new String(teams, 7, 1, "US-ASCII"));
		assertEquals(2, teams[12]);
		assertEquals("AA", new String(teams, 13, 2, "US-ASCII"));
		assertEquals(3, teams[15]); // the character screen opens on the last one chosen

		MicroEmuTestSupport.choose(pool, 2, 39); // About, which is in the options too
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(33, 5000);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(1, 5000);
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.choose(pool, 0, 17); // Play
		MicroEmuTestSupport.choose(pool, 2, 24); // Multiplayer
		MicroEmuTestSupport.choose(pool, 0, 12); // Same phone
		MicroEmuTestSupport.choose(pool, 0, 26); // US 8 ball
		MicroEmuTestSupport.key(pool, -6); // team 2 ("AA") plays first
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.choose(pool, 0, 21); // against team 1
		assertEquals("AA", PoolCanvas.playerNames[0]);
		assertEquals("A", PoolCanvas.playerNames[1]);
		MicroEmuTestSupport.choose(pool, 0, 20); // one frame
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.key(pool, '2'); // bet 10 of the team's money
		MicroEmuTestSupport.choose(pool, 0, 11);
		assertEquals(10, PoolCanvas.bets[0]);
		assertEquals(90, PoolCanvas.teamMoney[2]);
		MicroEmuTestSupport.key(pool, -6); // toss the coin
		MicroEmuTestSupport.waitScreen(2, 15000);

		// missed shots that keep nothing: the turn passes, and each team's members take it in turn
		PoolCanvas c = Pool.canvas;
		Method updateTurn = PoolCanvas.class.getDeclaredMethod("updateTurn");
		updateTurn.setAccessible(true);
		c.breakPhase = 0;
		String[] order = PoolCanvas.currentPlayer == 0 ? new String[] { "AA", "A", "BB", "B", "AA" }
				: new String[] { "A", "AA", "B", "BB", "A" };
		for (int turn = 0; turn < order.length; turn++) {
			assertEquals("turn " + turn, order[turn], shooter(c));
			c.firstHitBall = 3;
			c.foulCount = 2;
			updateTurn.invoke(c);
		}

		PoolCanvas.winner = 0; // the first team wins the one frame
		PoolCanvas.screenId = 14;
		MicroEmuTestSupport.waitScreen(14, 100);
		assertEquals("twice the bet, once", 110, PoolCanvas.teamMoney[2]);
		assertEquals(100, PoolCanvas.teamMoney[0]);
		MicroEmuTestSupport.choose(pool, 0, 15);
		assertEquals(110, MicroEmuTestSupport.record("teams")[16]);

		// a lone team picked first against a team of two: the team of two plays first, its second in slot 2
		MicroEmuTestSupport.choose(pool, 0, 1);
		PoolCanvas.teamNames[1] = "#";
		MicroEmuTestSupport.choose(pool, 0, 17);
		MicroEmuTestSupport.choose(pool, 0, 24); // the menus open on the rows chosen last
		MicroEmuTestSupport.choose(pool, 0, 12);
		MicroEmuTestSupport.choose(pool, 0, 26);
		MicroEmuTestSupport.key(pool, -6); // "A", now alone
		MicroEmuTestSupport.choose(pool, 0, 21); // against "AA" and "BB"
		assertEquals("AA", PoolCanvas.playerNames[0]);
		assertEquals("A", PoolCanvas.playerNames[1]);
		assertEquals("BB", PoolCanvas.playerNames[2]);
	}
}
