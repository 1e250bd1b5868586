/*
 * Stand-in for BlueCove's "btl2cap" protocol class: a host-side fix, not part of the game.
 * MicroEmulator's Connector opens "btl2cap:" URLs through this class, which must come before
 * bluecove.jar's class of the same name on the classpath. BlueCove's emulator leaves the transmit
 * MTU of a link accepted by a server unset (-1) unless the notifier URL names one, and then the
 * server's first send fails; so a server URL without TransmitMTU gets the default L2CAP MTU before
 * BlueCove opens it.
 */
package com.sun.cdc.io.j2me.btl2cap;

import java.io.IOException;

import javax.microedition.io.Connection;

import com.intel.bluetooth.MicroeditionConnector;
import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface {
	public Connection openPrim(String name, int mode, boolean timeouts) {
		String url = "btl2cap:" + name;
		if (name.startsWith("//localhost:") && url.toLowerCase().indexOf(";transmitmtu=") < 0)
			url += ";TransmitMTU=672";
		try {
			return MicroeditionConnector.open(url, mode, timeouts);
		} catch (IOException e) {
			// openPrim declares no IOException here, but Connector.open's callers expect one
			throw Protocol.<RuntimeException>rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
