/*
 * Runs KrbKdcReq.send over TCP against a fake KDC thread listening on a loopback port. krb5.conf
 * is written to name that port as the realm's kdc. The fake reads a 4-byte big-endian length and
 * then that many bytes, and answers in the same framing. The test then checks that the request
 * arrived unchanged, that send returns the address it used and that replyBytes holds the whole
 * reply.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5ConfRule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;

public class KrbKdcReqTest {

    @Rule
    public Krb5ConfRule conf = new Krb5ConfRule();

    private void configure(String kdc) throws Exception {
        conf.write("[realms]\nTEST.REALM = {\n kdc = " + kdc + "\n}\n");
    }

    @Test(timeout = 20000)
    public void sendsLengthPrefixedRequestAndKeepsTheReply() throws Exception {
        byte[] reply = new byte[300];
        // A reply that is zero except for its last byte can only match if all 300 bytes were read.
        reply[299] = 7;
        AtomicReference<byte[]> received = new AtomicReference<byte[]>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Without this accept timeout, a send that never connects would leave the thread
            // blocked forever.
            server.setSoTimeout(10000);
            Thread kdc = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] req = new byte[in.readInt()];
                    in.readFully(req);
                    received.set(req);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeInt(reply.length);
                    out.write(reply);
                    out.flush();
                } catch (Exception e) {
                    // Any failure on the KDC side leaves null, so the assertion on the received
                    // request fails.
                    received.set(null);
                }
            });
            kdc.start();
            String address = "127.0.0.1:" + server.getLocalPort();
            // The config can only be written once the port is known, and it must be in place
            // before send reads it.
            configure(address);
            KrbKdcReq req = new KrbKdcReq();
            req.requestBytes = new byte[] {0x6a, 1, 2, 3};
            assertEquals(address, req.send("TEST.REALM"));
            // Joining makes sure the thread has stored the request before the test reads it.
            kdc.join(10000);
            assertArrayEquals(new byte[] {0x6a, 1, 2, 3}, received.get());
            assertArrayEquals(reply, req.replyBytes);
        }
    }

    @Test(expected = KrbException.class)
    public void realmWithoutKdcIsAKrbException() throws Exception {
        // Only TEST.REALM gets a kdc entry, so the lookup for UNKNOWN.REALM finds none.
        configure("127.0.0.1:1");
        KrbKdcReq req = new KrbKdcReq();
        req.requestBytes = new byte[1];
        req.send("UNKNOWN.REALM");
    }
}
