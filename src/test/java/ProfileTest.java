import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: the first single match asks for a name and a character and keeps them with $100 in RMS "name" (also after a look at the teams). */
public class ProfileTest {
	@Test
	public void firstGameStoresNameCharacterAndMoney() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.choose(pool, 1, 33); // Options
		MicroEmuTestSupport.choose(pool, 1, 26); // a look at the teams first
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(33, 5000);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(1, 5000);
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.choose(pool, 0, 17); // Play
		MicroEmuTestSupport.choose(pool, 0, 12); // Single match
		MicroEmuTestSupport.choose(pool, 0, 32); // US 8 ball
		MicroEmuTestSupport.key(pool, '5'); // A
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.key(pool, '5'); // B
		MicroEmuTestSupport.choose(pool, 0, 18);
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.choose(pool, 0, 10); // the third character
		assertTrue(PoolCanvas.hasProfile);

		byte[] record = MicroEmuTestSupport.record("name");
		assertEquals(32, record.length);
		assertEquals(2, record[0]);
		assertEquals("AB", new String(record, 1, 2, "US-ASCII"));
		assertEquals(2, record[3]);
		assertEquals(100, (record[4] & 255) | (record[5] & 255) << 8 | (record[6] & 255) << 16);
	}
}
