/*
 * Exercises EncryptedData, EncryptionKey and Checksum on hand-written DER: trimming decrypted
 * plaintext to its first DER value, encoding round trips with and without the optional kvno, etype
 * predicates and names, the return code 14 for etypes without a cipher, and zeroing a key on
 * destroy.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerValue;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class EncryptedDataTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static EncryptedData read(String der) throws Exception {
        return new EncryptedData(new DerValue(hex(der)));
    }

    @Test
    public void resetCutsThePaddingAfterTheFirstDerValue() throws Exception {
        // A SEQUENCE holding [0] etype 16 and [2] an 8-byte cipher.
        EncryptedData ed = read("3011a003020110a20a04080102030405060708");
        // 30 03 02 01 05 is a SEQUENCE of INTEGER 5; the three zero bytes after it are cut, and
        // input with nothing after it comes back whole.
        assertArrayEquals(hex("3003020105"), ed.reset(hex("3003020105000000"), true));
        assertArrayEquals(hex("3003020105"), ed.reset(hex("3003020105"), true));
        // long form length: 0x81 0x80 = 128 content bytes
        byte[] longForm = new byte[3 + 128 + 5];
        longForm[0] = 0x30;
        longForm[1] = (byte) 0x81;
        longForm[2] = (byte) 0x80;
        // 3 header bytes plus 128 content bytes give 131, and the 5 trailing bytes are dropped.
        assertEquals(131, ed.reset(longForm, true).length);
        assertArrayEquals(Arrays.copyOf(longForm, 131), ed.reset(longForm, true));
    }

    @Test
    public void derReadsAndWritesTheOptionalKvno() throws Exception {
        String withoutKvno = "3011a003020110a20a04080102030405060708";
        String withKvno = "3016a003020111a103020102a20a04080102030405060708";
        // Encoding the parsed value must give the same hex, so the kvno field [1] appears only
        // when it was read.
        assertEquals(withoutKvno, HexFormat.of().formatHex(read(withoutKvno).asn1Encode()));
        assertEquals(withKvno, HexFormat.of().formatHex(read(withKvno).asn1Encode()));
        assertEquals(17, read(withKvno).getEType());
        try {
            read("3005a003020110");
            fail("cipher [2] is required");
        } catch (Asn1Exception expected) {
        }
    }

    @Test
    public void etypePredicates() throws Exception {
        // des3 (16) counts as a DES type alongside 1, 2 and 3.
        for (int etype : new int[] {1, 2, 3, 16}) {
            assertTrue(EncryptedData.isDesEncType(etype));
        }
        for (int etype : new int[] {0, 17, 18, 23}) {
            assertFalse(EncryptedData.isDesEncType(etype));
        }
        assertTrue(EncryptedData.isAES128EncType(17));
        assertFalse(EncryptedData.isAES128EncType(18));
        assertTrue(EncryptedData.isAES256EncType(18));
        assertFalse(EncryptedData.isAES256EncType(17));
        assertTrue(EncryptedData.isRc4HMacEncType(23));
        assertFalse(EncryptedData.isRc4HMacEncType(16));
        EncryptedData des3 = read("3011a003020110a20a04080102030405060708");
        // The instance predicates follow the etype read, here 16.
        assertTrue(des3.isDesEncType());
        assertFalse(des3.isAES128EncType() || des3.isAES256EncType());
        assertEquals("des3-cbc-sha1-kd", EncryptedData.encTypeToString(16));
        assertEquals("aes256-cts-hmac-sha1-96", EncryptedData.encTypeToString(18));
    }

    @Test
    public void etypeWithoutCipherClassIsNotSupported() throws Exception {
        // 23 is rc4-hmac; all three calls must fail with 14: building data, deriving a key from a
        // password, and decrypting etype 3 data.
        EncryptionKey rc4 = new EncryptionKey(new byte[16], 23, null);
        assertEtypeNoSupp(() -> new EncryptedData(rc4, new byte[4], 1));
        assertEtypeNoSupp(() -> new EncryptionKey("password", "salt", 23));
        assertEtypeNoSupp(() -> read("3011a003020103a20a04080102030405060708").decrypt(rc4, 2));
    }

    @Test(expected = KrbCryptoException.class)
    public void keyOfAnotherEtypeIsRefusedWithAKrbException() throws Exception {
        // des3 data (etype 16, 20 cipher bytes) and an aes128 key: the password loop tries the next etype
        read("301da003020110a2160414" + "00".repeat(20)).decrypt(new EncryptionKey(new byte[16], 17, null), 3);
    }

    @Test
    public void passwordKeyDefaultsToDes3() throws Exception {
        try {
            // The two-argument constructor must throw KrbCryptoException here.
            new EncryptionKey("password", "ATHENA.MIT.EDUraeburn");
            fail("des3 string-to-key stops at the hidden cipher name");
        } catch (KrbCryptoException expected) {
        }
    }

    @Test
    public void keyAndChecksumDer() throws Exception {
        // [0] keytype 17 and [1] key bytes 01 02; encoding it again must reproduce the input.
        String der = "300ba003020111a10404020102";
        EncryptionKey key = new EncryptionKey(new DerValue(hex(der)));
        assertEquals(der, HexFormat.of().formatHex(key.toDer().toByteArray()));
        assertArrayEquals(hex("0102"), key.getBytes());
        // 02 02 00 b4 is INTEGER 180: the leading 00 keeps 0xb4 positive.
        Checksum cksum = new Checksum(new DerValue(hex("300ca004020200b4a10404020102")));
        assertEquals(180, cksum.getType());
        assertArrayEquals(hex("0102"), cksum.getBytes());
        try {
            new Checksum(new DerValue(hex("3006a10404020102")));
            fail("cksumtype [0] is required");
        } catch (Asn1Exception expected) {
        }
    }

    @Test
    public void destroyZeroesTheKey() {
        EncryptionKey key = new EncryptionKey(hex("0102"), 17, 3);
        key.destroy();
        // destroy keeps the length and overwrites every byte with zero.
        assertArrayEquals(new byte[2], key.getBytes());
    }

    /**
     * Like Runnable but run may throw checked exceptions, so the lambdas above can call throwing
     * constructors.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static void assertEtypeNoSupp(Call call) throws Exception {
        try {
            call.run();
            fail("expected KrbException(14)");
        } catch (KrbException e) {
            // 14 is KDC_ERR_ETYPE_NOSUPP in RFC 4120.
            assertEquals(14, e.returnCode());
        }
    }
}
