/*
 * Keeps a line-based text session with a multiplayer server over one socket-style stream
 * connection, using two threads. connect reads the server URL and keep-alive rate from MIDlet
 * properties. It opens the streams and starts a reader thread (run) and a sender thread
 * (MySendThread). Public commands are queued through sendCommand and written by the sender. The
 * sender also sends "." keep alives and closes the link when no line has arrived within
 * keepAliveTimeout. The reader splits input on CR or LF and passes lines that are not empty and do
 * not start with '.' to onMessage, refreshing lastKeepAliveTime under lock. Any failure goes
 * through closeStreams, which acts once per open link, and then onError with code 1.
 */
package com.dranevel.mserver.jci;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

/**
 *
 * JCI protocol client (multiplayer message passing interface)
 */
public class JCIMp implements Runnable {

    /**
     * True while no link is open; both threads loop only while it is false, and closeStreams sets
     * it.
     */
    private boolean closed = false;

    private final JCIMpNotification notification;

    private final MIDlet midlet;

    private String user;

    private String game;


    /**
     * Read as a flag; when true, connect sends "set +hd" and reads and writes synchronize on this
     * object; otherwise they run without a lock.
     */
    private Boolean headerDebug = new Boolean(false);

    private boolean gameJoined = false;

    private Thread senderThread;
    private MySendThread sendThread;
    private Thread readerThread;
    /*
     * Keep alive vars
     */
    private long keepAliveRate = -1;
    private long keepAliveTimeout = -1;
    /**
     * Time of the last received line, or -1 while the timeout check is off; read and written only
     * under lock by both threads.
     */
    private long lastKeepAliveTime = -1;
    /**
     * Monitor shared by the reader and sender threads for lastKeepAliveTime.
     */
    private final String lock = "KS";

    private int state;

    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;

    public JCIMp(MIDlet midlet, JCIMpNotification listener) {
        state = 0;
        this.notification = listener;
        this.midlet = midlet;

        keepAliveRate = -1;
        // Starts closed, so the first connect is allowed to open the link.
        closed = true;
        gameJoined = false;
    }
    /* *************** methods and main loop of reading thread follow ************** */

    public final void connect() {
        if (!closed) {
            return;
        }
        String url = midlet.getAppProperty("Mserver-MultiplayerServer");
        // Without a server URL connect returns quietly and stays closed, with no onError.
        if (url == null) {
            closed = true;
            return;
        }
        try {
            connection = (StreamConnection) Connector.open(url,
                    Connector.READ_WRITE, true);
            input = connection.openInputStream();
            output = connection.openOutputStream();

            keepAliveRate = 0;
            String rate = midlet.getAppProperty("Mserver-MP-Keep-Alive-Rate");
            if (rate != null && !"".equals(rate)) {
                // A value that is not a number throws here and fails the whole connect through the
                // catch below.
                keepAliveRate = Long.parseLong(rate);
            }

            /*
             * The timeout is four times the keep alive rate, at least 10 seconds
             */
            keepAliveTimeout = keepAliveRate * 4 < 10000 ? 10000 : keepAliveRate * 4;

            // The first deadline starts 8 s ahead, so with a 10000 ms timeout and no input the
            // link times out about 18 s after connecting.
            lastKeepAliveTime = System.currentTimeMillis() + 8000;

            /*
             * Get the ball rolling
             */
            closed = false;

            if (headerDebug) {
                output.write("set +hd\n".getBytes());
                output.flush();
            }

            readerThread = new Thread(this);
            readerThread.start();
            sendThread = new MySendThread();
            senderThread = new Thread(sendThread);
            senderThread.start();
        } catch (Exception e) {
            // closeStreams closes only while closed is false, which it may not be yet here.
            closed = false;
            closeStreams(connection, input, output);
            notification.onError(1, e);
            // Set again because closeStreams may have returned early, for example when the streams
            // were never opened.
            closed = true;
            gameJoined = false;
        }
    }

    public final void joinGame(String user, String game) {
        connect();
        // A failed connect has already been reported through onError or had no URL, so the join is
        // skipped.
        if (closed) {
            return;
        }
        this.user = user;
        this.game = game;
        sendJoin();

    }

    /**
     * Takes the streams as arguments because close clears the fields before calling it; only the
     * first call while open closes anything.
     */
    private synchronized void closeStreams(StreamConnection connection, InputStream in, OutputStream out) {
        if (closed) {
            return;
        }

        closed = true;

        for (int i = 0; i < 3; i++) {
            try {
                switch (i) {
                    case 0:
                        if (in != null) {
                            in.close();
                        }
                        break;
                    case 1:
                        if (out != null) {
                            out.close();
                        }
                        break;
                    case 2:
                        if (connection != null) {
                            connection.close();
                        }
                        break;
                }
            } catch (IOException e) {
            }
        }

        input = null;
        output = null;
        connection = null;
        closed = true;
        gameJoined = false;
    }

    public final void run() {
        try {
            if (closed) {
                return;
            }
            StringBuffer line = new StringBuffer();
            try {
                int c;
                // At end of stream the loop just ends; only an exception closes the link and
                // reports it here.
                while ((c = readByte()) != -1) {
                    // CR and LF each end a line, so CRLF yields an extra empty line, which is
                    // skipped below but still refreshes the keep-alive time.
                    if (c == '\n' || c == '\r') {
                        String s = line.toString();
                        JCI.log("Mp:run:message read:" + s);
                        // lines starting with '.' are keep alives
                        if (s.length() > 0 && s.charAt(0) != '.') {
                            synchronized (lock) {
                                // While onMessage runs the time is -1, so the sender skips the
                                // timeout check until the time is set again after the listener
                                // returns.
                                lastKeepAliveTime = -1;
                            }
                            notification.onMessage(s);
                        }
                        synchronized (lock) {
                            lastKeepAliveTime = System.currentTimeMillis();
                        }

                        line.setLength(0);
                    } else {
                        // Each byte becomes one char with the same value, with no UTF-8 decoding;
                        // byte 0xC3 becomes U+00C3.
                        line.append((char) c);
                    }
                }
            } catch (Exception e) {
                // If another thread already closed the link, the resulting read error is not
                // reported a second time.
                if (!closed) {
                    closeStreams(connection, input, output);
                    notification.onError(1, e);
                    closed = true;
                }
            }
        } catch (Exception e) {
        }

    }

    /* ********************** sending helpers follow ********************* */
    /**
     * Join a game
     */
    private void sendJoin() {
        // The first join after a connect sends "connect0 ann pool" for user ann and game pool;
        // later joins send "go game_pool". closeStreams resets gameJoined, so a new link uses
        // connect0 again.
        String cmd = gameJoined
                ? "go game_" + game : "connect0 " + user + " " + game;

        cmd += "\n";
        gameJoined = true;
        sendCommand(cmd);
    }

    /**
     * Send a play
     */
    public final void sendPlay(String play) {
        sendCommand("@play " + play + "\n");
    }

    public final void disconnect() {
        close(false);
    }

    public final synchronized void close(boolean internetFallback) {
        // Local copies keep the streams reachable after the fields are cleared, so they can still
        // be written and closed.
        OutputStream os = output;
        InputStream is = input;
        StreamConnection con = connection;

        output = null;
        input = null;
        connection = null;


        // With internetFallback no @quit is sent; the link is closed either way.
        if (!internetFallback) {
            try {
                os.write("@quit\n".getBytes());
                os.flush();
            } catch (Exception e) {
                // A failed @quit is reported only while the link is still open; a link that never
                // connected leaves os null and is closed quietly.
                if (!closed) {

                    closeStreams(con, is, os);
                    notification.onError(1, e);
                }
            }
        }
        // Does nothing when the catch above already closed the link.
        closeStreams(con, is, os);
    }

    /**
     * Go to hall
     */
    public final void goHall() {
        sendCommand("go hall\n");
    }

    /**
     * Go to lobby
     */
    public final void goLobby() {
        sendCommand("go lobby\n");
    }

    /**
     * Go to room
     */
    public final void goRoom(int id) {
        // For example, room id 5 sends "go room_5".
        sendCommand("go room_" + id + "\n");
    }

    public final void goLobbyOf(String game) {
        sendCommand("go lobby_" + game + "\n");
    }

    /**
     * Page a user
     */
    public final void pageUser(String user, String text) {
        sendCommand("page " + user + " " + text + "\n");
    }

    /**
     * Send an invite
     */
    public final void sendInvite(String user) {
        sendCommand("invite " + user + "\n");
    }

    private void sendCommand(String s) {
        // Commands given before the first connect are dropped, since there is no sender yet; after
        // a close, enqueue drops them.
        if (sendThread != null) {
            sendThread.enqueue(s);
        }
    }

    /* ********************** connection helpers follow ********************* */
    private void writeToConnection(String s) throws IOException {
        if (!headerDebug) {
            output.write(s.getBytes());
            output.flush();
        } else {
            synchronized (headerDebug) {
                output.write(s.getBytes());
                output.flush();
            }
        }
    }

    private int readByte() throws IOException {
        if (!headerDebug) {
            return input.read();
        } else {
            int c = -1;
            synchronized (headerDebug) {
                c = input.read();
            }
            return c;
        }
    }

    /**
     * Owns the outgoing queue, which is guarded by this object's monitor; enqueue adds to it and
     * run drains it one message per pass.
     */
    private class MySendThread implements Runnable {

        private Vector queue;

        public MySendThread() {
            queue = new Vector();
        }

        public final synchronized void enqueue(String s) {
            if (closed) {
                return;
            }
            queue.addElement(s);
            // Wakes run if it is waiting on an empty queue, so the message goes out before the
            // poll period ends.
            notify();
        }

        public final void run() {
            try {
                String s;
                long poll = 500;
                boolean keepAlive = keepAliveRate > 0;
                if (keepAlive) {
                    // With keep alives on, the wait period equals the rate; for example, a rate of
                    // 3000 ms wakes the idle loop every 3 s.
                    poll = keepAliveRate;
                }
                JCI.log("Mp:run:" + keepAlive + ":" + poll);
                /*
                 * Poll so keep alive timeouts are checked even when
                 * nothing is queued
                 */
                while (!closed) {
                    synchronized (this) {
                        if (queue.size() <= 0) {
                            try {
                                // Waits only when the queue is empty; an enqueue or the end of the
                                // poll period ends the wait.
                                wait(poll);
                            } catch (Exception e) {
                            }
                        }
                    }

                    /*
                     * Always do the time-out check
                     */
                    boolean timedOut = false;
                    synchronized (lock) {
                        JCI.log("Mp:run:lastKA:" + lastKeepAliveTime + ":"
                                + (System.currentTimeMillis() - lastKeepAliveTime) + ">" + keepAliveTimeout);

                        // -1 means no line has been timed yet or onMessage is running, so there is
                        // no timeout to check.
                        if (lastKeepAliveTime != -1) {
                            if ((System.currentTimeMillis() - lastKeepAliveTime) >= keepAliveTimeout) {
                                timedOut = true;
                            }
                        }
                    }
                    /*
                     * Timed out: quit and close the connection
                     */
                    if (timedOut) {
                        // Sends @quit, closes and reports; closed then ends the loop below. A link
                        // too broken to take the @quit is closed and reported all the same.
                        lastKeepAliveTime = -1;
                        try {
                            writeToConnection("@quit\n");
                        } catch (Exception e) {
                        }
                        closeStreams(connection, input, output);
                        // Every failure in this class is reported with code 1; here the JCIEx
                        // message gives the timeout length in milliseconds.
                        notification.onError(1, new JCIEx("No keep alive recieved for " + keepAliveTimeout + "ms"));
                    }

                    if (keepAlive) {
                        JCI.log("Mp:run:sending Keep Alive");
                        if (queue.size() <= 0) {
                            // Adds a "." only when nothing else is waiting, so an idle link sends
                            // one keep alive per poll period.
                            queue.addElement(".\n");
                            JCI.log("Mp:run:Keep Alive added");
                        }
                    }

                    // Checked again so that a timeout or a close on another thread stops the loop
                    // before anything is written.
                    if (closed) {
                        break;
                    }

                    synchronized (this) {
                        if (queue.size() <= 0) {
                            continue;
                        }
                        s = (String) queue.firstElement();
                        queue.removeElement(s);
                    }

                    try {
                        writeToConnection(s);
                    } catch (Exception e) {
                        // A write that fails after another thread has closed the link is not
                        // reported again.
                        if (!closed) {
                            closeStreams(connection, input, output);
                            notification.onError(1, e);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
