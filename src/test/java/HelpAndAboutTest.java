import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9: the five help pages open from the help menu and scroll; the about page opens from the options. */
public class HelpAndAboutTest {
	@Test
	public void helpPagesAndAboutShowAndScroll() throws Exception {
		Pool pool = MicroEmuTestSupport.mainMenu();
		MicroEmuTestSupport.choose(pool, 2, 5); // Help
		int[] pages = { 6, 7, 8, 9, 16 };
		for (int row = 0; row < pages.length; row++) {
			MicroEmuTestSupport.key(pool, -6);
			MicroEmuTestSupport.waitScreen(pages[row], 5000);
			assertEquals("a page opens at its top", 0, PoolCanvas.scrollOffset);
			assertEquals("its text is drawn (the fade has ended)", 0, Pool.canvas.fadeStep);
			if (pages[row] == 7) { // the rules page is longer than the screen
				MicroEmuTestSupport.key(pool, '8');
				assertTrue(PoolCanvas.scrollOffset > 0);
				for (int up = 0; up < 10 && PoolCanvas.scrollOffset > 0; up++)
					MicroEmuTestSupport.key(pool, '2');
				assertEquals(0, PoolCanvas.scrollOffset);
			}
			MicroEmuTestSupport.key(pool, -7);
			MicroEmuTestSupport.waitScreen(5, 5000);
			MicroEmuTestSupport.key(pool, '8');
		}
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(1, 5000);

		MicroEmuTestSupport.key(pool, '2');
		MicroEmuTestSupport.choose(pool, 0, 33); // Options
		MicroEmuTestSupport.choose(pool, 3, 39); // About
		MicroEmuTestSupport.key(pool, '8');
		assertTrue(PoolCanvas.scrollOffset > 0);
		MicroEmuTestSupport.key(pool, -7);
		MicroEmuTestSupport.waitScreen(33, 5000);
	}
}
