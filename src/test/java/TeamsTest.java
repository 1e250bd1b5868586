import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J6: teams made in the options are kept in RMS "teams", two of them play a local match, and the winner is paid. */
public class TeamsTest {
	static void newTeam(Pool pool, int letters) throws Exception {
		MicroEmuTestSupport.key(pool, -6); // an empty team
		MicroEmuTestSupport.waitScreen(32, 5000);
		for (int i = 0; i < letters; i++)
			MicroEmuTestSupport.key(pool, '5'); // A
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.waitScreen(18, 5000);
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.key(pool, -6); // the second character
		MicroEmuTestSupport.waitScreen(26, 5000);
		MicroEmuTestSupport.key(pool, -7); // no second member
	}

	@Test
	public void teamsAreEditedStoredAndPlay() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Options
		MicroEmuTestSupport.waitScreen(33, 5000);
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Edit teams
		MicroEmuTestSupport.waitScreen(26, 5000);
		newTeam(pool, 1);
		MicroEmuTestSupport.key(pool, '8');
		newTeam(pool, 2);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(33, 5000);

		byte[] teams = MicroEmuTestSupport.record("teams");
		assertEquals(150, teams.length);
		// name length, name, character, money (24 bits): "A", then the empty member "#", then "AA"
		assertEquals("A", new String(teams, 1, 1, "US-ASCII"));
		assertEquals(1, teams[2]);
		assertEquals(100, teams[3]);
		assertEquals("#", new String(teams, 7, 1, "US-ASCII"));
		assertEquals(2, teams[12]);
		assertEquals("AA", new String(teams, 13, 2, "US-ASCII"));
		assertEquals(2, teams[15]); // the character screen opens on the last one chosen

		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // About, which is in the options too
		MicroEmuTestSupport.waitScreen(39, 5000);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(33, 5000);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(1, 5000);
		MicroEmuTestSupport.key(pool, '2');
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
		MicroEmuTestSupport.key(pool, -6); // team 2 ("AA") plays first
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.key(pool, -6); // against team 1
		MicroEmuTestSupport.waitScreen(21, 5000);
		assertEquals("AA", PoolCanvas.playerNames[0]);
		assertEquals("A", PoolCanvas.playerNames[1]);
		MicroEmuTestSupport.key(pool, -6); // one frame
		MicroEmuTestSupport.waitScreen(20, 5000);
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.key(pool, '2'); // bet 10 of the team's money
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.waitScreen(11, 5000);
		assertEquals(10, PoolCanvas.bets[0]);
		assertEquals(90, PoolCanvas.teamMoney[2]);
		MicroEmuTestSupport.key(pool, -6); // toss the coin
		MicroEmuTestSupport.waitScreen(2, 15000);

		PoolCanvas.winner = 0; // the first team wins the one frame
		PoolCanvas.screenId = 14;
		MicroEmuTestSupport.waitScreen(14, 100);
		assertEquals("twice the bet, once", 110, PoolCanvas.teamMoney[2]);
		assertEquals(100, PoolCanvas.teamMoney[0]);
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.waitScreen(15, 5000);
		assertEquals(110, MicroEmuTestSupport.record("teams")[16]);
	}
}
