/*
 * Before send, requestBytes must hold the encoded request; send looks up the realm's KDCs in the
 * configuration and tries each through exchange. The first reply is stored in replyBytes and that
 * KDC's name is returned.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a request to the KDCs of a realm and keeps the answer
 * (TCP, each message preceded by its 4-byte big-endian length, RFC 4120 7.2.2).
 */
public class KrbKdcReq {

    /**
     * In milliseconds, used as both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 30000;

    protected byte[] requestBytes;

    protected byte[] replyBytes;

    /**
     * Tries the realm's KDCs from the configuration in turn.
     *
     * @return the KDC (host[:port]) that answered
     */
    public String send(String realm) throws IOException, KrbException {
        String[] kdcs = realm == null ? null : Config.getInstance().getKdcList(realm);
        if (kdcs == null || kdcs.length == 0) {
            // Error code 60 covers both a null realm and a realm with no KDC configured.
            throw new KrbException(60, "no KDC known for realm " + realm, true);
        }
        IOException failure = null;
        for (String kdc : kdcs) {
            try {
                replyBytes = exchange(kdc);
                return kdc;
            } catch (IOException e) {
                // Only the last IOException is rethrown. A NumberFormatException from a bad port
                // is not an IOException and leaves the loop at once.
                failure = e;
            }
        }
        throw failure;
    }

    private byte[] exchange(String kdc) throws IOException {
        String host = kdc;
        int port = 88;
        int colon = kdc.lastIndexOf(':');
        // A port is parsed only from a colon after the last ']', so "[::1]" keeps port 88 and
        // "[::1]:750" gives 750.
        if (colon > kdc.lastIndexOf(']')) {
            host = kdc.substring(0, colon);
            port = Integer.parseInt(kdc.substring(colon + 1));
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(requestBytes.length);
            out.write(requestBytes);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            // The reply's length prefix must not be negative; a positive one allocates that many
            // bytes, and readFully waits for all of them.
            if (length < 0) {
                throw new IOException("KDC reply length " + length + " from " + kdc);
            }
            byte[] reply = new byte[length];
            in.readFully(reply);
            return reply;
        }
    }
}
