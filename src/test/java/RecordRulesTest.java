import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The RMS records of the profile, the teams and the ranking read back as written; clearing restores the defaults. */
public class RecordRulesTest {
	@BeforeClass
	public static void boot() {
		MicroEmuTestSupport.boot();
	}

	@Test
	public void profileAndTeamsReadBackAsWritten() {
		HighScores scores = new HighScores();
		PoolCanvas.playerNames[0] = "ZOE";
		PoolCanvas.playerCharacter = 4;
		PoolCanvas.money[0] = 70000; // more than 16 bits
		scores.saveNames(null, 1);
		for (int i = 0; i < 10; i++) {
			PoolCanvas.teamNames[i] = "TEAM" + i;
			PoolCanvas.rankTable[i] = i % 6;
			PoolCanvas.teamMoney[i] = 10 * i + 5;
		}
		scores.saveTeams(null, 1);

		PoolCanvas.playerNames[0] = "";
		PoolCanvas.playerCharacter = 0;
		PoolCanvas.money[0] = 0;
		Arrays.fill(PoolCanvas.teamNames, "#");
		Arrays.fill(PoolCanvas.rankTable, 0);
		Arrays.fill(PoolCanvas.teamMoney, 0);
		scores = new HighScores();
		scores.saveNames(null, 0);
		scores.saveTeams(null, 0);
		assertEquals("ZOE", PoolCanvas.playerNames[0]);
		assertEquals(4, PoolCanvas.playerCharacter);
		assertEquals(70000, PoolCanvas.money[0]);
		for (int i = 0; i < 10; i++) {
			assertEquals("TEAM" + i, PoolCanvas.teamNames[i]);
			assertEquals(i % 6, PoolCanvas.rankTable[i]);
			assertEquals(10 * i + 5, PoolCanvas.teamMoney[i]);
		}
	}

	@Test
	public void rankingKeepsANewShortNameAndClearingDeletesEveryStore() throws Exception {
		HighScores scores = new HighScores();
		scores.addHighScore(null, "ZOE", 1000); // between 1240 and 960
		scores = new HighScores();
		scores.loadHighScores(null, 0);
		assertEquals("ZOE       ", scores.playerNames[3]);
		assertEquals(1000, scores.scores[3]);
		assertEquals(960, scores.scores[4]);

		scores.saveTeams(null, 1);
		RecordStore.openRecordStore("gs", true).closeRecordStore();
		try {
			RecordStore.deleteRecordStore("name"); // no profile yet
		} catch (Exception e) {
		}
		PoolCanvas.money[0] = 5;
		PoolCanvas.hasProfile = true;
		scores.clearSaves(null);
		assertEquals(100, PoolCanvas.money[0]);
		assertFalse(PoolCanvas.hasProfile);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("teams"));
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("gs"));
	}
}
