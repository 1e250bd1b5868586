import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: the first single match asks for a name and a character and keeps them with $100 in RMS "name" (also after a look at the teams). */
public class ProfileTest {
	@Test
	public void firstGameStoresNameCharacterAndMoney() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Options
		MicroEmuTestSupport.waitScreen(33, 5000);
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // a look at the teams first
		MicroEmuTestSupport.waitScreen(26, 5000);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(33, 5000);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(1, 5000);
		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.key(pool, -6); // Play
		MicroEmuTestSupport.waitScreen(17, 5000);
		MicroEmuTestSupport.key(pool, -6); // Single match
		MicroEmuTestSupport.waitScreen(12, 5000);
		MicroEmuTestSupport.key(pool, -6); // US 8 ball
		MicroEmuTestSupport.waitScreen(32, 5000);
		MicroEmuTestSupport.key(pool, '5'); // A
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.key(pool, '5'); // B
		MicroEmuTestSupport.key(pool, -6);
		MicroEmuTestSupport.waitScreen(18, 5000);
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.key(pool, '6');
		MicroEmuTestSupport.key(pool, -6); // the third character
		MicroEmuTestSupport.waitScreen(10, 5000);
		assertTrue(PoolCanvas.hasProfile);

		byte[] record = MicroEmuTestSupport.record("name");
		assertEquals(32, record.length);
		assertEquals(2, record[0]);
		assertEquals("AB", new String(record, 1, 2, "US-ASCII"));
		assertEquals(2, record[3]);
		assertEquals(100, (record[4] & 255) | (record[5] & 255) << 8 | (record[6] & 255) << 16);
	}
}
