import static org.junit.Assert.assertEquals;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * J16: the game hosts a Bluetooth match. The other phone is plain JSR-82 code on a second emulated
 * device in this JVM: it finds the host by inquiry, searches for the service as the game's join
 * does, connects, and sends what the joining game sends (its character, its name, then readiness to each settings
 * message). The
 * host must reach the settings screen, and the settings it picks must reach the other phone before
 * the host goes on to the bets.
 */
public class BluetoothMatchTest {
	private String settings;

	@Test
	public void aPhoneFindsTheHostJoinsAndGetsItsSettings() throws Exception {
		// the game's threads use the emulated device made here; the other phone makes its own
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		Pool pool = MicroEmuTestSupport.startPool();
		MicroEmuTestSupport.waitScreen(27, 20000);
		MicroEmuTestSupport.choose(pool, 0, 1);
		// a saved profile, so Bluetooth goes straight to host or join
		PoolCanvas canvas = (PoolCanvas) Display.getDisplay(pool).getCurrent();
		PoolCanvas.playerNames[0] = "HOST";
		canvas.highScores.saveNames(canvas, 1);
		MicroEmuTestSupport.choose(pool, 0, 17); // Play
		MicroEmuTestSupport.choose(pool, 2, 24); // Multiplayer
		MicroEmuTestSupport.choose(pool, 2, 64); // Bluetooth
		MicroEmuTestSupport.key(pool, -6); // Host
		MicroEmuTestSupport.key(pool, -6); // wait for a player

		Thread phone = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					settings = joinAndReadSettings();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		MicroEmuTestSupport.waitScreen(67, 20000);
		assertEquals("GUEST", PoolCanvas.displayNames[1]);
		MicroEmuTestSupport.key(pool, '6'); // UK 8-ball
		MicroEmuTestSupport.choose(pool, 0, 20);
		phone.join(10000);
		assertEquals("19|1|0|1|", settings);
	}

	/** Finds the host and its service, joins, and returns the first confirmed settings it sends. */
	static String joinAndReadSettings() throws Exception {
		final DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		final RemoteDevice[] host = new RemoteDevice[1];
		final ServiceRecord[] record = new ServiceRecord[1];
		final Object done = new Object();
		DiscoveryListener listener = new DiscoveryListener() {
			public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
				host[0] = device;
			}

			public void servicesDiscovered(int transId, ServiceRecord[] records) {
				record[0] = records[0];
			}

			public void inquiryCompleted(int discType) {
				synchronized (done) {
					done.notify();
				}
			}

			public void serviceSearchCompleted(int transId, int respCode) {
				synchronized (done) {
					done.notify();
				}
			}
		};
		synchronized (done) {
			agent.startInquiry(DiscoveryAgent.GIAC, listener);
			done.wait(15000);
			// the UUIDs the game's join searches for
			agent.searchServices(null, new UUID[] { new UUID(0x0100), new UUID(PoolCanvas.serviceUuid, false) }, host[0], listener);
			done.wait(15000);
		}
		L2CAPConnection link = (L2CAPConnection) Connector.open(record[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
		send(link, "10|3|"); // character
		send(link, "18|GUEST|"); // name
		byte[] packet = new byte[link.getReceiveMTU()];
		while (true) {
			link.receive(packet);
			String message = new String(packet, 2, ((packet[0] & 0xFF) << 8 | packet[1] & 0xFF) - 2);
			if (message.startsWith("19|") && message.endsWith("|1|"))
				return message;
			// as the joining game on the settings screen: ready, whatever the host sends
			if (message.startsWith("19|"))
				send(link, "19|0|0|1|");
		}
	}

	/** A packet as the game writes it: a two-byte length that counts itself, then the text. */
	static void send(L2CAPConnection link, String message) throws Exception {
		byte[] packet = new byte[message.length() + 2];
		packet[0] = (byte) (packet.length >> 8);
		packet[1] = (byte) packet.length;
		System.arraycopy(message.getBytes(), 0, packet, 2, message.length());
		link.send(packet);
	}
}
