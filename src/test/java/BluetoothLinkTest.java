import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

/** J16's link: a packet that the link fails to send does not stay in front of the next one. */
public class BluetoothLinkTest {
	/** A link whose first send fails; it keeps the payload of the last packet sent. */
	static class Link implements L2CAPConnection {
		boolean failing = true;
		String sent;

		public int getTransmitMTU() {
			return 32;
		}

		public int getReceiveMTU() {
			return 32;
		}

		public void send(byte[] data) throws IOException {
			if (failing) {
				failing = false;
				throw new IOException("link lost");
			}
			sent = new String(data, 2, ((data[0] & 0xFF) << 8 | data[1] & 0xFF) - 2);
		}

		public int receive(byte[] data) {
			return 0;
		}

		public boolean ready() {
			return false;
		}

		public void close() {
		}
	}

	@Test
	public void aFailedSendIsNotResentWithTheNext() throws Exception {
		MicroEmuTestSupport.startPool();
		MicroEmuTestSupport.waitScreen(27, 20000);
		Link link = new Link();
		Pool.canvas.setConnection(link);
		PoolCanvas.writeString("13|1|");
		PoolCanvas.writeString("14|1|");
		assertEquals("14|1|", link.sent);
	}
}
