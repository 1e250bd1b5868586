/*
 * Writes an eight-row ranking into the "hstable" store before the game starts, checks that
 * HighScores loads each name and score, scrolls the view, then clears the ranking from the options
 * and reads the store back. In the layout used here, rows 0 to 7 each take ten ASCII name bytes
 * from offset 0, and each row has a four-byte score slot from offset 80.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J10: the ranking shows the 8 rows of RMS "hstable"; clearing it from the options restores the defaults. */
public class RankingTest {
	@Test
	public void rankingShowsTheStoredTableAndClearRestoresTheDefaults() throws Exception {
		MicroEmuTestSupport.boot();
		byte[] table = new byte[512];
		for (int row = 0; row < 8; row++) {
			byte[] name = ("PLAYER" + row + "   ").getBytes("US-ASCII");
			// Each padded name is exactly ten characters, so row 3's "PLAYER3   " fills bytes 30
			// to 39.
			System.arraycopy(name, 0, table, row * 10, 10);
			// Only the low byte of each slot is set; 90 - row gives 90 down to 83, which fits in
			// one byte, and the other bytes stay zero.
			table[80 + row * 4] = (byte) (90 - row);
		}
		// The store is written before mainMenu starts the game, so the ranking shown is this table
		// and not the defaults.
		RecordStore rs = RecordStore.openRecordStore("hstable", true);
		rs.addRecord(table, 0, table.length);
		rs.closeRecordStore();

		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.choose(pool, 3, 3); // Rankings
		HighScores scores = Pool.canvas.highScores;
		for (int row = 0; row < 8; row++) {
			assertEquals("PLAYER" + row + "   ", scores.playerNames[row]);
			assertEquals(90 - row, scores.scores[row]);
		}
		MicroEmuTestSupport.key(pool, '8');
		assertTrue("the table scrolls", Pool.canvas.rankingScroll < 0);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(1, 5000);

		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.choose(pool, 0, 33); // Options
		MicroEmuTestSupport.choose(pool, 2, 35); // Clear ranking
		MicroEmuTestSupport.choose(pool, 1, 33); // Yes

		byte[] stored = MicroEmuTestSupport.record("hstable");
		for (int row = 0; row < 8; row++) {
			assertEquals(scores.defaultNames[row], new String(stored, row * 10, 10, "US-ASCII"));
			// The two low bytes of the slot are combined, low byte first; bytes 0xC0 and 0x03 give
			// 960.
			int score = (stored[80 + row * 4] & 255) | (stored[81 + row * 4] & 255) << 8;
			assertEquals(scores.defaultScores[row], score);
		}
		// Clearing the ranking also removes the profile store.
		assertFalse("the profile is deleted", Arrays.asList(RecordStore.listRecordStores()).contains("name"));
	}
}
