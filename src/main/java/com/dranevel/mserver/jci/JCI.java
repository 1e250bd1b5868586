/*
 * Sends game-service requests such as nickname and score queries as HTTP GET calls and returns the
 * server's text reply. Every call first runs loadParams, which fills the device, product, carrier
 * and server fields from MIDlet properties once. call then builds a query string from those fields
 * plus the request, opens the connection and checks the status and the X-JCIEx header. It reads at
 * most 4096 bytes of body as UTF-8. Every failure becomes a JCIEx, which sneakyThrow rethrows
 * unchecked, so the public methods declare no exceptions. A level set through setLevel adds an L
 * parameter to each score call while it is zero or more.
 */
package com.dranevel.mserver.jci;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 *
 * JCI protocol client (HTTP RPC interface)
 */
public class JCI {

    public String deviceId;
    public String deviceModel;
    public String carrierId;
    public String productId;
    public String serverUrl;
    private String userId;
    private int[] values = null;
    public String parameter;
    private MIDlet midlet;
    private boolean paramsLoaded = false;
    private int level = -1;                          // score table level
    private static final Vector pending = new Vector();
    private static int counter = 0;
    public String errorText = null;

    // Logging hook; does nothing
    public static final void log(String text) {
    }

    public JCI(MIDlet midlet) {
        this.midlet = midlet;
    }

    private String valueOrProperty(String value, String code) {
        // A value already set on the field wins, so a caller can assign a field before the first
        // call to override the jad property.
        return value != null ? value : midlet.getAppProperty(code);
    }

    private void loadParams() {
        try {
            if (paramsLoaded) {
                return;
            }

            carrierId = valueOrProperty(carrierId, "Mserver-Carrier-Id");
            productId = valueOrProperty(productId, "Mserver-Product-Id");

            /*
             * The device id falls back through several jad properties
             */
            deviceId = valueOrProperty(deviceId, "Mserver-MP-Device-Id");
            if (deviceId == null) {
                // Each later property is read only while deviceId is still null, so the first
                // property that is present wins.
                deviceId = valueOrProperty(deviceId, "CarrierDeviceId");

                if (deviceId == null) {
                    deviceId = valueOrProperty(deviceId, "Mserver-Device-Id");
                }
            }

            deviceModel = valueOrProperty(deviceModel, "Mserver-Device-Model");
            serverUrl = valueOrProperty(serverUrl, "Mserver-URL");
            userId = valueOrProperty(userId, "Mserver-User-Id");

            // deviceId and userId may stay null; appendParam then leaves their parameters out of
            // the query.
            if (carrierId == null || productId == null
                    || deviceModel == null || serverUrl == null) {
                throw new JCIEx("Critical jad parameters missing");
            }

            // Set only after the check passes, so a failed load is retried on the next call.
            paramsLoaded = true;
        } catch (Throwable thrown) {
            // JCIEx is a checked exception; sneakyThrow lets it leave this method without a throws
            // clause.
            throw sneakyThrow(thrown);
        }
    }

/* ********************** RPC calls follow ********************* */
    /**
     * Send the Q=Ng query to the server
     *
     * @return the server's reply
     */
    public final String getNick() {
        return call(0, "Q=Ng");
    }

    public final String setNick(String nick) {
        // The nick is encoded because call appends the request raw; for example "Jo B" is sent as
        // n=Jo+B.
        return call(0, "Q=Ns&n=" + encode(nick));
    }

    /**
     * Set the score table level for the score commands that follow
     *
     * @param level the score table level for the score operations that follow
     */
    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getScore() {
        // An empty reply, which call returns when the length is unknown, makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(
                call(0, "Q=Sg" + (level >= 0 ? "&L=" + level : "")));
    }

    public final String getRank() {
        return call(0, "Q=Sr" + (level >= 0 ? "&L=" + level : ""));
    }

    public final void setScore(int score) {
        // With level 2 and score 150 the request is Q=Ss&s=150&L=2; at the default level -1 the L
        // part is left out.
        call(0, "Q=Ss&s=" + score + (level >= 0 ? "&L=" + level : ""));
    }

    public final String getTopScores(int count) {
        return call(0, "Q=Sl&n=" + count + (level >= 0 ? "&L=" + level : ""));
    }

    public final boolean isScoreStored(int score) {
        // Only an exact "t" counts as stored.
        return "t".equals(
                call(0, "Q=Sh&s=" + score + (level >= 0 ? "&L=" + level : "")));
    }

    /* ********************** encoding methods follow ********************* */
    private static boolean isUnreserved(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Keeps ASCII letters and digits, turns space into '+', and writes every other char as
     * percent-escaped UTF-8 bytes; s must not be null.
     */
    public static final String encode(String s) {
        StringBuffer buf = new StringBuffer();
        int l = s.length();
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            if (isUnreserved(c)) {
                buf.append(c);
            } else if (c == ' ') {
                buf.append('+');
            } else {
                // msk widens every digit mask to 0xF for one-byte chars, esc holds the UTF-8 lead
                // bits of the first byte, and inc counts the hex digits left (two per byte).
                int msk = 0xF, esc = 0x0, inc = 2;

                if (c >= 0x80) {
                    msk = 0x0;
                    if (c >= 0x800) {
                        esc = 0xE;
                        inc = 6;
                    } else {
                        esc = 0xC;
                        inc = 4;
                    }
                }

                // emit the UTF-8 bytes as %XX, one hex digit per iteration
                for (; inc-- > 0;) {
                    // For each digit the shift and mask select the bits of that nibble; odd inc is
                    // a byte's high nibble, masked to 2 bits for multibyte chars so the lead bits
                    // fit. For example U+00E9 gives %C3%A9 and U+20AC gives %E2%82%AC.
                    int chr = (c >>> (inc * 3 + (inc & 1))) & (0xF - 12 * (inc & 1) | msk);
                    if ((inc & 1) != 0) {
                        buf.append('%');
                        chr |= esc;
                        // After the first byte every following byte gets the continuation bits 10
                        // in its high nibble.
                        esc = 0x8;
                    }
                    buf.append(hexDigits[chr]);
                }
            }
        }

        return buf.toString();
    }

    private void appendParam(StringBuffer buf, String name, String value,
            boolean encode) {
        if (value != null) {
            // A null value adds nothing, not even the name, so encode is never called with null
            // from here.
            buf.append(name).append(encode ? encode(value) : value);
        }
    }

    private String call(int jcityp, String params) {
        try {
            loadParams();

            StringBuffer buf = new StringBuffer();
            // Only type 0 selects serverUrl, and every public method here passes type 0, which
            // also sends jcitype=RPC.
            String url = jcityp == 0 ? serverUrl : null;

            appendParam(buf, "v=", "5.0.6/aSnmApcud", true);
            appendParam(buf, "&0jcitype=", jcityp == 0 ? "RPC" : "?", true);
            appendParam(buf, "&SU=", deviceId, true);
            appendParam(buf, "&A=", productId, true);
            appendParam(buf, "&C=", carrierId, true);
            appendParam(buf, "&M=", deviceModel, true);
            appendParam(buf, "&U=", userId, true);

            if (jcityp == 3) {
                appendParam(buf, "&p=", parameter, true);
            }

            // The request is added unencoded after '&', so callers must escape user text
            // themselves, as setNick does.
            appendParam(buf, "&", params, false);

            HttpConnection con = null;
            InputStream in = null;
            OutputStream out = null;

            // For example, a getNick call opens
            // serverUrl?v=...&0jcitype=RPC&SU=...&A=...&C=...&M=...&Q=Ng.
            String queryString = url + "?" + buf.toString();

            try {
                con = (HttpConnection) Connector.open(queryString);
                in = con.openInputStream();
                int rc = con.getResponseCode();
                boolean error = false;

                // 200 reads the body as the reply, 203 and 400 read it as an error message, and
                // any other status fails at once.
                switch (rc) {
                    case HttpConnection.HTTP_OK:
                        break;

                    case HttpConnection.HTTP_NOT_AUTHORITATIVE:
                    case HttpConnection.HTTP_BAD_REQUEST:
                        error = true;
                        break;

                    default:
                        throw new JCIEx("HTTP " + rc + ": " + con.getResponseMessage());
                }

                // A server error header fails the call whatever the status, even on 200.
                String ext = con.getHeaderField("X-JCIEx");
                if (ext != null) {
                    throw new JCIEx(ext);
                }

                int len = (int) con.getLength();

                // Unknown length yields an empty reply without reading the body; on 203 or 400 the
                // call fails with the status instead.
                if (len < 0) {
                    if (error) {
                        throw new JCIEx("HTTP " + rc + ": " + con.getResponseMessage());
                    }
                    return "";
                }

                // Replies longer than 4096 bytes are refused before the buffer is allocated.
                if (len > 4096) {
                    throw new JCIEx("Response too long (" + len + ")");
                }

                byte[] data = new byte[len];
                int td = 0;
                // read may return fewer bytes, so loop until len is filled; a stream that ends first
                // fails the call.
                while (len > 0) {
                    int nr = in.read(data, td, len);
                    if (nr == -1) {
                        throw new JCIEx("Response cut short (" + td + " of " + (td + len) + ")");
                    }
                    td += nr;
                    len -= nr;
                }

                // Decoded as UTF-8; with a 203 or 400 status the decoded text becomes the JCIEx
                // message.
                String ret = new String(data, "UTF-8");
                if (error) {
                    throw new JCIEx(ret);
                }

                return ret;
            } catch (Throwable t) {
                // A JCIEx thrown above passes through unchanged; anything else, such as an
                // IOException from the connection, becomes a JCIEx named after its class, for
                // example "RPC java.io.IOException: ...".
                if (t instanceof JCIEx) {
                    throw (JCIEx) t;
                } else {
                    throw new JCIEx("RPC " + t.getClass().getName() + ": "
                            + t.getMessage());
                }
            } finally {

                if (con != null) {
                    // Each close is in its own try, so a failing close of the input cannot skip
                    // closing the connection.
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
                                    con.close();
                                    break;
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T means no check happens at run time, so any Throwable escapes as
        // is; the return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
