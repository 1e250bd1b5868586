import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J6: teams made in the options are kept in RMS "teams", two of them play a local match, and the winner is paid. */
public class TeamsTest {
	static void newTeam(Pool pool, int letters) throws Exception {
		MicroEmuTestSupport.choose(pool, 0, 32); // an empty team
		for (int i = 0; i < letters; i++)
			MicroEmuTestSupport.key(pool, '5'); // A
		MicroEmuTestSupport.choose(pool, 0, 18);
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.choose(pool, 0, 26); // the second character
		MicroEmuTestSupport.key(pool, -7); // no second member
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
		// name length, name, character, money (24 bits): "A", then the empty member "#", then "AA"
		assertEquals("A", new String(teams, 1, 1, "US-ASCII"));
		assertEquals(1, teams[2]);
		assertEquals(100, teams[3]);
		assertEquals("#", new String(teams, 7, 1, "US-ASCII"));
		assertEquals(2, teams[12]);
		assertEquals("AA", new String(teams, 13, 2, "US-ASCII"));
		assertEquals(2, teams[15]); // the character screen opens on the last one chosen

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

		PoolCanvas.winner = 0; // the first team wins the one frame
		PoolCanvas.screenId = 14;
		MicroEmuTestSupport.waitScreen(14, 100);
		assertEquals("twice the bet, once", 110, PoolCanvas.teamMoney[2]);
		assertEquals(100, PoolCanvas.teamMoney[0]);
		MicroEmuTestSupport.choose(pool, 0, 15);
		assertEquals(110, MicroEmuTestSupport.record("teams")[16]);
	}
}
