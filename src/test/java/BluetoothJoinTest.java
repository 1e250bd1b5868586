import static org.junit.Assert.assertEquals;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * J16, the other side: the game joins. The host is plain JSR-82 code on a second emulated device,
 * offering the game's service and sending what the hosting game sends. The game must find it by
 * its device search and service search, join, take the host's settings and go on to the bets.
 */
public class BluetoothJoinTest {
	private String settings;

	@Test
	public void theGameFindsAHostJoinsAndTakesItsSettings() throws Exception {
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		Pool pool = MicroEmuTestSupport.mainMenu();
		PoolCanvas canvas = (PoolCanvas) Display.getDisplay(pool).getCurrent();
		PoolCanvas.playerNames[0] = "GUEST";
		canvas.highScores.saveNames(canvas, 1);
		MicroEmuTestSupport.choose(pool, 0, 17);
		MicroEmuTestSupport.choose(pool, 2, 24);
		MicroEmuTestSupport.choose(pool, 2, 64);

		Thread phone = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					settings = hostAndReadSettings();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		MicroEmuTestSupport.key(pool, '8');
		MicroEmuTestSupport.key(pool, -6); // Join
		MicroEmuTestSupport.waitScreen(67, 20000);
		assertEquals("HOST", PoolCanvas.displayNames[1]);
		MicroEmuTestSupport.waitScreen(20, 5000);
		assertEquals(2, PoolCanvas.gameMode);
		assertEquals(3, PoolCanvas.matchLength);
		phone.join(10000);
		assertEquals("19|2|3|1|", settings);
	}

	/** Offers the game's service, sends as the hosting game, and returns the settings the game sends back. */
	static String hostAndReadSettings() throws Exception {
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + PoolCanvas.serviceUuid);
		L2CAPConnection link = notifier.acceptAndOpen();
		BluetoothMatchTest.send(link, "10|2|");
		BluetoothMatchTest.send(link, "18|HOST|");
		byte[] packet = new byte[link.getReceiveMTU()];
		while (true) {
			link.receive(packet);
			String message = new String(packet, 2, ((packet[0] & 0xFF) << 8 | packet[1] & 0xFF) - 2);
			if (message.equals("19|2|3|1|"))
				return message;
			// as the hosting game on the settings screen: 9-ball, 7 frames, confirmed
			if (message.startsWith("19|"))
				BluetoothMatchTest.send(link, "19|2|3|1|");
		}
	}
}
