import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator once per JVM without a window, so that tests can create MIDlets and use
 * getAppProperty, RMS (in memory), Connector and Display.
 */
public final class MicroEmuTestSupport {
	private static TestCommon common;

	/** A MIDlet that does nothing, for code that only needs one (getAppProperty, Display). */
	public static class BareMIDlet extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	static final class TestCommon extends Common {
		TestCommon(EmulatorContext c) {
			super(c);
		}

		void setAppProperty(String key, String value) {
			jad.getMainAttributes().putValue(key, value);
		}
	}

	public static synchronized void boot(String... extraArgs) {
		if (common != null)
			return;
		System.setProperty("java.awt.headless", "true");
		EmulatorContext ctx = new EmulatorContext() {
			final DisplayComponent dc = new NoUiDisplayComponent();
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return dc;
			}

			public InputMethod getDeviceInputMethod() {
				return im;
			}

			public DeviceDisplay getDeviceDisplay() {
				return dd;
			}

			public FontManager getDeviceFontManager() {
				return fm;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		common = new TestCommon(ctx);
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory"));
		params.addAll(Arrays.asList(extraArgs));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
	}

	/** Two free ports on this machine, for the server stand-in's socket and HTTP. */
	public static int[] freePorts() throws Exception {
		java.net.ServerSocket a = new java.net.ServerSocket(0), b = new java.net.ServerSocket(0);
		int[] ports = { a.getLocalPort(), b.getLocalPort() };
		a.close();
		b.close();
		return ports;
	}

	/** Sets a JAD property, as MIDlet.getAppProperty reads it. */
	public static void setAppProperty(String key, String value) {
		boot();
		common.setAppProperty(key, value);
	}

	/** Creates the MIDlet in a MIDlet context, without starting it. */
	public static <T extends MIDlet> T create(Class<T> c) throws Exception {
		boot();
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		try {
			return c.getDeclaredConstructor().newInstance();
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
	}

	/** Creates and starts the MIDlet as the emulator does, then waits for its queued display events. */
	public static <T extends MIDlet> T start(Class<T> c) throws Exception {
		boot();
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		try {
			T m = c.getDeclaredConstructor().newInstance();
			MIDletBridge.getMIDletAccess(m).startApp();
			waitForEvents(m);
			return m;
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
	}

	/** Waits until MicroEmulator's event thread has run everything queued before this call. */
	public static void waitForEvents(MIDlet m) throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		Display.getDisplay(m).callSerially(new Runnable() {
			public void run() {
				latch.countDown();
			}
		});
		latch.await(5, TimeUnit.SECONDS);
	}

	/** Starts the game with the properties of Pool.jad, as the emulator does. */
	public static Pool startPool() throws Exception {
		BufferedReader in = new BufferedReader(new FileReader("Pool.jad"));
		for (String line; (line = in.readLine()) != null;) {
			int colon = line.indexOf(':');
			if (colon > 0)
				setAppProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		in.close();
		return start(Pool.class);
	}

	/**
	 * Presses and releases a key through the display, as the phone's keypad does. The game reads keys when it
	 * draws, so the key is held, and then left, until a frame has been drawn, however slow the drawing.
	 */
	public static void key(MIDlet m, int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(code);
		frame(80);
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyReleased(code);
		frame(150);
	}

	/**
	 * Returns once the time given has passed and the game has drawn a frame asked for after the call: the loop
	 * asks for one at the start of each pass (cursorBlink counts the passes), and the display draws it in turn
	 * with the events before it.
	 */
	static void frame(long millis) throws InterruptedException {
		long start = System.currentTimeMillis();
		waitForEvents(Pool.midlet);
		for (int pass = PoolCanvas.cursorBlink; PoolCanvas.cursorBlink - pass < 2
				&& System.currentTimeMillis() < start + 5000;)
			Thread.sleep(5);
		waitForEvents(Pool.midlet);
		Thread.sleep(Math.max(0, start + millis - System.currentTimeMillis()));
	}

	/** Moves the cursor down the given number of rows, selects, and waits for the screen it opens. */
	public static void choose(MIDlet m, int down, int screen) throws InterruptedException {
		for (int i = 0; i < down; i++)
			key(m, '8');
		key(m, -6);
		waitScreen(screen, 5000);
	}

	/** Waits until the game shows the screen; fails after the time given. */
	public static void waitScreen(int screen, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (PoolCanvas.screenId != screen) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen " + screen + " not reached, still on " + PoolCanvas.screenId);
			Thread.sleep(20);
		}
		// the menu slides in before it takes keys, and on 19 and 20 the players walk in first
		Thread.sleep(800);
		for (int i = 0; i < 40 && (Pool.canvas.animState != 0 || PoolCanvas.transitionX != 0
				|| (screen == 19 || screen == 20) && Pool.canvas.characterSlide > 0); i++)
			frame(0);
	}

	/**
	 * Once the table is at rest and no stroke is under way, runs the shot's outcome on the game's own thread
	 * and lets the rules judge it (PoolCanvas.updateTurn).
	 */
	public static void judgeShot(MIDlet m, final Runnable outcome) throws Exception {
		final java.lang.reflect.Method updateTurn = PoolCanvas.class.getDeclaredMethod("updateTurn");
		updateTurn.setAccessible(true);
		final boolean[] done = { false };
		long end = System.currentTimeMillis() + 60000;
		while (!done[0]) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the table never came to rest");
			Display.getDisplay(m).callSerially(new Runnable() {
				public void run() {
					PoolCanvas c = Pool.canvas;
					if (PoolCanvas.activeBalls != 0 || c.wasMoving != 0 || PoolCanvas.strokeStage != 0 || c.aimState != 0)
						return;
					outcome.run();
					try {
						updateTurn.invoke(c);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					done[0] = true;
				}
			});
			waitForEvents(m);
			Thread.sleep(100);
		}
	}

	/** Player 0 has cleared the low balls and pots the 8: the frame is his. */
	public static void winFrame(MIDlet m) throws Exception {
		judgeShot(m, new Runnable() {
			public void run() {
				PoolCanvas.currentPlayer = 0;
				PoolCanvas.gameVariant = 1;
				for (int b = 1; b <= 8; b++)
					PoolCanvas.ballInPlay[b] = 1;
				Pool.canvas.breakPhase = 0;
				Pool.canvas.firstHitBall = 8;
			}
		});
	}

	/** Starts the game and answers the sound question with row 0 (keep the sound); waits for the main menu. */
	public static Pool mainMenu() throws Exception {
		Pool pool = startPool();
		waitScreen(27, 20000);
		key(pool, -6);
		waitScreen(1, 5000);
		return pool;
	}

	/** Record 1 of an RMS store, or null when the store is missing or empty. */
	public static byte[] record(String store) throws Exception {
		String[] names = javax.microedition.rms.RecordStore.listRecordStores();
		if (names == null || !Arrays.asList(names).contains(store))
			return null;
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
		try {
			return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}
}
