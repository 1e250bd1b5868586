/*
 * Drives HighScores directly, without the menu. One instance adds a score and a fresh instance
 * loads it back to show where it was placed. The "teams" and "gs" stores are then created, and
 * clearSaves is checked to remove them and reset the profile fields on PoolCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ranking keeps a new name in its place; clearing deletes every store and restores the defaults. */
public class RecordRulesTest {
	@BeforeClass
	public static void boot() {
		MicroEmuTestSupport.boot();
	}

	@Test
	public void rankingKeepsANewShortNameAndClearingDeletesEveryStore() throws Exception {
		HighScores scores = new HighScores();
		scores.addHighScore(null, "ZOE", 1000); // between 1240 and 960
		// A new instance is loaded so the asserts read what was stored, not the first object's
		// arrays.
		scores = new HighScores();
		scores.loadHighScores(null, 0);
		// The name comes back padded to ten characters, and 1000 takes row 3, pushing 960 down to
		// row 4.
		assertEquals("ZOE       ", scores.playerNames[3]);
		assertEquals(1000, scores.scores[3]);
		assertEquals(960, scores.scores[4]);

		scores.saveTeams(null, 1);
		RecordStore.openRecordStore("gs", true).closeRecordStore();
		// The delete throws if no profile store exists, and the empty catch lets the test go on.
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
