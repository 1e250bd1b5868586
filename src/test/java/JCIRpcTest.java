import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dranevel.mserver.jci.JCI;
import com.dranevel.mserver.jci.JCIEx;
import com.dranevel.mserver.jci.JCIMp;
import com.dranevel.mserver.jci.JCIMpNotification;

import mserver.MServer;

/**
 * JCI's error path: the server's refusal of a nick, or a reply that fails, comes back as a JCIEx; and JCIMp
 * closes its link and reports a broken one.
 */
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

	/** A listener that counts the errors down on the latch given. */
	private static JCIMpNotification listener(final CountDownLatch errors) {
		return new JCIMpNotification() {
			public void onMessage(String msg) {
			}

			public void onError(int err, Throwable t) {
				errors.countDown();
			}
		};
	}

	/** A server socket of its own on 127.0.0.1, where JCIMp's jad property points. */
	private static ServerSocket listen() throws Exception {
		ServerSocket server = new ServerSocket(MicroEmuTestSupport.freePorts()[0], 1, InetAddress.getByName("127.0.0.1"));
		MicroEmuTestSupport.setAppProperty("Mserver-MultiplayerServer", "socket://127.0.0.1:" + server.getLocalPort());
		return server;
	}

	/** A JCI whose one call gets the HTTP reply given, from a server of its own. */
	private static JCI replying(final String reply) throws Exception {
		final ServerSocket server = listen();
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (in.readLine().length() > 0)
						;
					s.getOutputStream().write(reply.getBytes());
					s.close();
				} catch (Exception e) {
				}
			}
		}.start();
		JCI jci = device("dev-e");
		jci.serverUrl = "http://127.0.0.1:" + server.getLocalPort() + "/jci";
		return jci;
	}

	@Test
	public void aNickHeldByAnotherDeviceIsRefusedAsJCIEx() {
		device("dev-c").setNick("carol");
		try {
			device("dev-d").setNick("carol");
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof JCIEx);
			assertEquals("Nick taken", e.getMessage());
		}
	}

	@Test
	public void aRefusalOfUnknownLengthAndABodyCutShortFail() throws Exception {
		String[] replies = { "HTTP/1.1 203 Taken\r\nConnection: close\r\n\r\nNick taken",
				"HTTP/1.1 200 OK\r\nContent-Length: 9\r\nConnection: close\r\n\r\nann" };
		for (int i = 0; i < replies.length; i++) {
			try {
				replying(replies[i]).setNick("ann");
				fail(replies[i]);
			} catch (Exception e) {
				assertTrue(e instanceof JCIEx);
			}
		}
	}

	@Test
	public void closeWithInternetFallbackClosesTheLink() throws Exception {
		ServerSocket server = listen();
		JCIMp mp = new JCIMp(midlet, listener(new CountDownLatch(1)));
		mp.connect();
		Socket s = server.accept();
		s.setSoTimeout(3000);
		mp.close(true);
		assertEquals(-1, s.getInputStream().read());
	}

	@Test
	public void aKeepAliveTimeoutOnAResetLinkIsReported() throws Exception {
		ServerSocket server = listen();
		CountDownLatch error = new CountDownLatch(1);
		new JCIMp(midlet, listener(error)).connect();
		Socket s = server.accept();
		// the reader meets the end of the stream and stops; then the reset fails the timeout's @quit
		s.shutdownOutput();
		Thread.sleep(500);
		s.setSoLinger(true, 0);
		s.close();
		assertTrue(error.await(25, TimeUnit.SECONDS));
	}
}
