/*
 * Connects to a remote L2CAP service described by a Bluetooth service record, then relays every
 * packet it receives to the canvas on this thread. run takes the URL from the record and accepts
 * only the btl2cap protocol. It opens the link, gives it to the canvas, raises
 * PoolCanvas.clientConnected, and passes each received packet to onDataReceived. Progress and
 * errors go to the static PoolCanvas.statusText. Early failures also set linkFailed. The finally
 * block always calls closeConnection, which clears clientConnected and calls canvas.disconnect.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

class Pool3DBlueToothClient extends Thread {

    private PoolCanvas canvas;
    private L2CAPConnection connection = null;
    private ServiceRecord serviceRecord;
    private String connectionUrl;

    public Pool3DBlueToothClient(PoolCanvas canvas, ServiceRecord serviceRecord) {
        this.canvas = canvas;
        this.serviceRecord = serviceRecord;
    }

    public final void run() {
        try {
            int mtu;
            byte[] packet;
            if (connectionUrl == null) {
                if (serviceRecord == null) {
                    System.out.println(PoolCanvas.statusText = "No record!");
                    return;
                }
                // Asks for authentication without encryption, and false lets this device take
                // either master or slave role.
                connectionUrl = serviceRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
            }
            // A URL without ':' makes substring throw; the outer catch then sets linkFailed.
            int index = connectionUrl.indexOf(':');
            String protocol = connectionUrl.substring(0, index);
            if (!protocol.equals("btl2cap")) {
                System.out.println(PoolCanvas.statusText = "Wrong protocol: " + protocol);
                return;
            }
            connection = (L2CAPConnection) Connector.open(connectionUrl);
            mtu = connection.getReceiveMTU();
            // The canvas gets the connection before clientConnected is raised, so anything reading
            // the flag finds the connection already set.
            canvas.setConnection(connection);
            PoolCanvas.clientConnected = true;
            // Sized to the receive MTU so one receive holds a whole packet; each receive
            // overwrites it, so onDataReceived must use the bytes before it returns.
            packet = new byte[mtu];
            int size = connection.receive(packet);
            while (size != -1) {
                canvas.onDataReceived(packet, 0, size);
                // A read failure after the first packet ends the loop quietly; only earlier
                // failures set linkFailed.
                try {
                    size = connection.receive(packet);
                } catch (IOException ioException) {
                    // Returning here still runs the finally block, so the link is closed and the
                    // canvas disconnected.
                    return;
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println(PoolCanvas.statusText = "Exception (c1): " + ex.toString());
            PoolCanvas.linkFailed = true;
            return;
        } finally {
            // Runs on every exit, including the early returns where no connection was opened;
            // closeConnection then returns at once.
            closeConnection();
        }
    }

    public final void closeConnection() {
        // Returns at once if already closed, so disconnect runs once per opened connection.
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (IOException ioException) {
        }
        connection = null;
        PoolCanvas.clientConnected = false;
        canvas.disconnect();
    }
}
