/*
 * Writes a keytab of known entries into a temporary file and checks which service key
 * Credentials.getServiceCreds picks per etype, which failures give return code 45, and that
 * another keytab version is refused with IOException.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Service keys read from an MIT keytab (version 0x0502) written by the test.
 */
public class CredentialsTest {

    private static final String SERVICE = "HTTP/www.example.com@EXAMPLE.COM";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Big-endian 16-bit byte count, then the UTF-8 bytes, as keytab strings are stored.
     */
    private static void counted(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.write(b);
    }

    /** One entry; kvno32 < 0: the entry has no 32-bit kvno. */
    static void entry(DataOutputStream file, String realm, String[] components, int kvno8, int kvno32,
            int etype, byte[] key) throws IOException {
        // The entry is built in a buffer first so its size can be written before it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(components.length);
        counted(out, realm);
        for (String c : components) {
            counted(out, c);
        }
        // Name type 3, then a timestamp, neither of which the tests assert on.
        out.writeInt(3);
        out.writeInt(1700000000);
        out.writeByte(kvno8);
        out.writeShort(etype);
        out.writeShort(key.length);
        out.write(key);
        if (kvno32 >= 0) {
            out.writeInt(kvno32);
        }
        // Each entry is preceded by its byte length as a signed 32-bit integer.
        file.writeInt(bytes.size());
        bytes.writeTo(file);
    }

    private File keytab() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] http = {"HTTP", "www.example.com"};
        out.writeShort(0x0502);
        // Key bytes are the etype and the 8-bit kvno, so an assertion on them tells which entry
        // was taken.
        entry(out, "EXAMPLE.COM", http, 2, -1, 17, new byte[] {17, 2});
        // A negative size marks a hole: its 6 bytes must be skipped to reach the next entry.
        out.writeInt(-6); // a hole of 6 bytes
        out.write(new byte[6]);
        // A 32-bit kvno of 0 is present here, yet the test expects kvno 3, so the 8-bit value then
        // stands.
        entry(out, "EXAMPLE.COM", http, 3, 0, 17, new byte[] {17, 3});
        // These two carry higher kvnos than the last entry but belong to another host and another
        // realm, so the test expects neither.
        entry(out, "EXAMPLE.COM", new String[] {"HTTP", "other.example.com"}, 9, 500, 18, new byte[] {18, 9});
        entry(out, "OTHER.COM", http, 9, 600, 18, new byte[] {18, 8});
        entry(out, "EXAMPLE.COM", http, 44, 300, 18, new byte[] {18, 44});
        File file = tmp.newFile("krb5.keytab");
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    @Test
    public void readsTheNewestKeyOfEachEtypeForThePrincipal() throws Exception {
        Credentials creds = Credentials.getServiceCreds(SERVICE, keytab());
        EncryptionKey aes128 = creds.getServiceKey(17);
        assertArrayEquals(new byte[] {17, 3}, aes128.getBytes());
        assertEquals(Integer.valueOf(3), aes128.getKeyVersionNumber());
        // the 32-bit kvno replaces the 8-bit one; other principals' keys are not taken
        EncryptionKey aes256 = creds.getServiceKey(18);
        assertArrayEquals(new byte[] {18, 44}, aes256.getBytes());
        assertEquals(Integer.valueOf(300), aes256.getKeyVersionNumber());
    }

    @Test
    public void refusesAnEtypeOrPrincipalWithoutKeyWithCode45() throws Exception {
        File file = keytab();
        try {
            Credentials.getServiceCreds(SERVICE, file).getServiceKey(23);
            fail("a key of etype 23");
        } catch (KrbException e) {
            // 45 is the RFC 4120 code KRB_AP_ERR_NOKEY.
            assertEquals(45, e.returnCode());
        }
        try {
            Credentials.getServiceCreds("HTTP/nowhere.example.com@EXAMPLE.COM", file);
            fail("a key of a principal not in the keytab");
        } catch (KrbException e) {
            assertEquals(45, e.returnCode());
        }
    }

    @Test(expected = IOException.class)
    public void refusesAnotherKeytabVersion() throws Exception {
        File file = tmp.newFile("old.keytab");
        // Version bytes 05 01 instead of 05 02.
        Files.write(file.toPath(), new byte[] {5, 1, 0, 0, 0, 0});
        Credentials.getServiceCreds(SERVICE, file);
    }
}
