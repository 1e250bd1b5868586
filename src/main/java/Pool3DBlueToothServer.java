/*
 * Serves one Bluetooth L2CAP game connection: the thread starts in the constructor. It makes the
 * device discoverable, registers a server notifier on PoolCanvas.serviceUuid, waits for one
 * client, and relays each received packet to the canvas. Status goes to PoolCanvas.statusText, and
 * serverConnected tracks the live link. Once the notifier is open, the inner finally closes both
 * the connection and the notifier and calls canvas.disconnect. Failures before that point skip the
 * cleanup, set linkFailed and end the thread.
 */
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

class Pool3DBlueToothServer extends Thread {

    private PoolCanvas canvas;
    private L2CAPConnection connection = null;
    L2CAPConnectionNotifier notifier = null;

    public Pool3DBlueToothServer(PoolCanvas canvas) {
        this.canvas = canvas;
        // The thread starts only after canvas is assigned, so run always sees it; constructing a
        // server begins listening.
        start();
    }

    public final void run() {
        try {
            // LIAC is limited inquiry access mode, so devices searching in limited mode can find
            // this one.
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.LIAC);
            notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + PoolCanvas.serviceUuid);
            System.out.println(PoolCanvas.statusText = "Starting Server ");
            try {
                // Blocks until a client connects; only this one connection is served, and the
                // notifier is closed when it ends.
                connection = notifier.acceptAndOpen();
                int mtu = connection.getReceiveMTU();
                canvas.setConnection(connection);
                PoolCanvas.serverConnected = true;
                byte[] packet = new byte[mtu];
                int size = connection.receive(packet);
                while (size != -1) {
                    canvas.onDataReceived(packet, 0, size);
                    try {
                        size = connection.receive(packet);
                    } catch (IOException ioException) {
                        // The inner finally still runs, so the connection and notifier are closed
                        // and the canvas disconnected.
                        return;
                    }
                }
                return;
            } catch (IOException ex) {
                System.out.println(PoolCanvas.statusText = "IOException: " + ex.getMessage());
                return;
            } finally {
                closeConnections();
            }
        } catch (Exception ex) {
            // Reached when becoming discoverable or opening the notifier fails, which skips
            // closeConnections, or when a non-IO exception passes the inner finally.
            System.out.println(PoolCanvas.statusText = "Exception: " + ex);
            PoolCanvas.linkFailed = true;
            return;
        }
    }

    public final void closeConnections() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ioException) {
            }
        }
        if (notifier != null) {
            try {
                notifier.close();
            } catch (IOException ioException) {
            }
        }
        connection = null;
        notifier = null;
        // Reached even when no client ever connected, so disconnect runs then too.
        PoolCanvas.serverConnected = false;
        canvas.disconnect();
    }
}
