import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dranevel.mserver.jci.JCI;
import com.dranevel.mserver.jci.JCIEx;

import mserver.MServer;

/** JCI's HTTP calls answered by the server stand-in. */
public class JCIRpcTest {
	private static MIDlet midlet;

	@BeforeClass
	public static void startServer() throws Exception {
		int[] ports = JCIMpRelayTest.freePorts();
		new MServer().start(ports[0], ports[1]);
		MicroEmuTestSupport.setAppProperty("Mserver-URL", "http://127.0.0.1:" + ports[1] + "/jci");
		MicroEmuTestSupport.setAppProperty("Mserver-Carrier-Id", "local");
		MicroEmuTestSupport.setAppProperty("Mserver-Product-Id", "Pool3DMP2");
		MicroEmuTestSupport.setAppProperty("Mserver-Device-Model", "MicroEmulator");
		midlet = MicroEmuTestSupport.create(MicroEmuTestSupport.BareMIDlet.class);
	}

	private static JCI device(String id) {
		JCI jci = new JCI(midlet);
		jci.deviceId = id;
		return jci;
	}

	@Test
	public void nickAndScoreAreKeptForTheDevice() {
		JCI a = device("dev-a");
		assertEquals("", a.getInfo());
		assertEquals("alice", a.getByName("alice"));
		assertEquals("alice", device("dev-a").getInfo());
		a.setResponseCode(2);
		a.setSlot(150);
		assertEquals(150, a.getCount());
		assertTrue(a.isSlotSet(150));

		JCI b = device("dev-b");
		b.getByName("bob");
		b.setResponseCode(2);
		b.setSlot(300);
		assertEquals("300;bob\n150;alice\n", a.getSlotValue(8));
		assertEquals("2/2;150", a.getStatusText());
	}

	@Test
	public void aNickHeldByAnotherDeviceIsRefusedAsJCIEx() {
		device("dev-c").getByName("carol");
		try {
			device("dev-d").getByName("carol");
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof JCIEx);
			assertEquals("Nick taken", e.getMessage());
		}
	}
}
