import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dranevel.mserver.jci.JCI;
import com.dranevel.mserver.jci.JCIEx;

import mserver.MServer;

/** JCI's error path: the server's refusal of a nick comes back as a JCIEx. */
public class JCIRpcTest {
	private static MIDlet midlet;

	@BeforeClass
	public static void startServer() throws Exception {
		int[] ports = MicroEmuTestSupport.freePorts();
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
