import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dranevel.mserver.jci.JCIMp;
import com.dranevel.mserver.jci.JCIMpFullDecoder;
import com.dranevel.mserver.jci.JCIMpNotification;

import mserver.MServer;

/** JCIMp clients talking through the server stand-in, as Comm uses them. */
public class JCIMpRelayTest {
	private static MIDlet midlet;

	@BeforeClass
	public static void startServer() throws Exception {
		int[] ports = freePorts();
		new MServer().start(ports[0], ports[1]);
		MicroEmuTestSupport.setAppProperty("Mserver-MultiplayerServer", "socket://127.0.0.1:" + ports[0]);
		midlet = MicroEmuTestSupport.create(MicroEmuTestSupport.BareMIDlet.class);
	}

	static int[] freePorts() throws Exception {
		ServerSocket a = new ServerSocket(0), b = new ServerSocket(0);
		int[] ports = { a.getLocalPort(), b.getLocalPort() };
		a.close();
		b.close();
		return ports;
	}

	/** Keeps what a client receives, and parses it in order with the library's decoder, as Comm does. */
	static class Inbox implements JCIMpNotification {
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		final JCIMpFullDecoder decoder = new JCIMpFullDecoder();

		public void onMessage(String msg) {
			lines.add(msg);
		}

		public void onError(int err, Throwable t) {
			lines.add("error " + t);
		}

		/** Parses lines until one of the given kind comes. */
		void next(int kind) throws InterruptedException {
			String line;
			while ((line = lines.poll(5, TimeUnit.SECONDS)) != null) {
				if (decoder.parse(line) == kind)
					return;
			}
			fail("no message of kind " + kind);
		}
	}

	@Test
	public void twoPlayersSeeEachOtherComeExchangeAPlayAndAPageAndSeeTheOtherGo() throws Exception {
		Inbox a = new Inbox(), b = new Inbox();
		JCIMp alice = new JCIMp(midlet, a), bob = new JCIMp(midlet, b);
		alice.joinGame("alice", "Pool3DMP2");
		// Comm takes a line starting with W as "ready"
		assertTrue(a.lines.poll(5, TimeUnit.SECONDS).startsWith("W"));
		a.next(15);
		bob.joinGame("bob", "Pool3DMP2");
		a.next(17);
		assertEquals(Arrays.asList("alice", "bob"), a.decoder.getEntries());
		b.next(15);
		assertEquals(Arrays.asList("alice", "bob"), b.decoder.getEntries());

		bob.sendPlay("5|2|");
		a.next(2);
		assertEquals("bob", a.decoder.getName());
		assertEquals("5|2|", a.decoder.getValue());

		alice.pageUser("bob", "C2|3|");
		b.next(7);
		assertEquals("alice", b.decoder.getName());
		assertEquals("C2|3|", b.decoder.getExtra());

		bob.disconnect();
		a.next(4);
		assertEquals("bob", a.decoder.getName());
		a.next(16);
		assertEquals(Arrays.asList("alice"), a.decoder.getEntries());
		alice.disconnect();
	}

	@Test
	public void aRoomIsTakenWhileSomeoneIsInItAndFreedWhenLeft() throws Exception {
		Inbox a = new Inbox(), b = new Inbox();
		JCIMp carol = new JCIMp(midlet, a), dave = new JCIMp(midlet, b);
		carol.joinGame("carol", "Pool3DMP2");
		a.next(9);
		assertTrue(a.decoder.getCount() > 0);
		dave.joinGame("dave", "Pool3DMP2");
		b.next(15);
		dave.goRoom(3);
		a.next(10);
		// handler entry of room 3: [5, its players]
		assertEquals(Arrays.asList("dave"), ((Vector) a.decoder.getHandlers().get(new Integer(3))).elementAt(1));
		dave.goLobbyOf("NINE_BALL_H1");
		a.next(10);
		assertNull(a.decoder.getHandlers().get(new Integer(3)));
		carol.disconnect();
		dave.disconnect();
	}
}
