import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J8: the sound question, the options row and the pause row switch the sound, and the row label follows. */
public class SoundOptionTest {
	@Test
	public void soundFollowsTheQuestionAndTheOptionsRow() throws Exception {
		Pool pool = MicroEmuTestSupport.startPool();
		MicroEmuTestSupport.waitScreen(27, 20000);
		MicroEmuTestSupport.choose(pool, 1, 1); // "Mute sound?" Yes
		assertEquals(0, PoolCanvas.soundEnabled);

		MicroEmuTestSupport.choose(pool, 1, 33); // Options
		PoolCanvas canvas = Pool.canvas;
		assertEquals(": Off", canvas.getBabbleWord(PoolCanvas.textIdBase + PoolCanvas.soundEnabled));
		MicroEmuTestSupport.key(pool, -6); // Sound
		Thread.sleep(300);
		assertEquals(1, PoolCanvas.soundEnabled);
		assertEquals(": On", canvas.getBabbleWord(PoolCanvas.textIdBase + PoolCanvas.soundEnabled));
		MicroEmuTestSupport.key(pool, -6);
		Thread.sleep(300);
		assertEquals(0, PoolCanvas.soundEnabled);
	}
}
