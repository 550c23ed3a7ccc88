/*
 * Tests DesKeyParity.setParity, which gives each of 8 bytes at an offset odd parity by changing
 * only the low bit. It also runs Des3EType.stringToKey through folding and parity until it fails
 * with a KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HexFormat;

import org.junit.Test;

public class DesKeyParityTest {

    @Test
    public void setsOddParityOnTheLowBitOnly() {
        byte[] key = HexFormat.of().parseHex("00010203fefffe7f");
        DesKeyParity.setParity(key, 0);
        // Traced: 00 has no bits set so it becomes 01, 03 has two so it becomes 02, ff has eight
        // so it becomes fe; 01, 02, fe and 7f already have an odd count and stay.
        assertEquals("01010202fefefe7f", HexFormat.of().formatHex(key));
        for (byte b : key) {
            // Every byte ends up with an odd number of set bits.
            assertTrue(Integer.bitCount(b & 0xff) % 2 == 1);
        }
    }

    @Test
    public void touchesOnlyTheEightBytesAtTheOffset() {
        byte[] key = HexFormat.of().parseHex("000000000000000000000000000000000000");
        // With offset 8 on 18 bytes, bytes 8 to 15 gain the low bit and bytes 0 to 7 and 16 to 17
        // stay zero.
        DesKeyParity.setParity(key, 8);
        assertArrayEquals(HexFormat.of().parseHex("000000000000000001010101010101010000"), key);
    }

    /**
     * Des3EType.stringToKey folds the password (NFoldHelper), sets parity (DesKeyParity) and
     * then stops at the cipher name that is hidden in the first commit.
     */
    @Test
    public void des3StringToKeyRunsUpToTheHiddenCipherName() {
        try {
            Des3EType.stringToKey("password", "ATHENA.MIT.EDUraeburn");
        } catch (KrbCryptoException e) {
            // The message has to name NoSuchAlgorithmException; any other exception, or none at
            // all, fails the test.
            assertTrue(e.getMessage(), e.getMessage().contains("NoSuchAlgorithmException"));
            return;
        } catch (Exception e) {
            throw new AssertionError("expected KrbCryptoException, got " + e, e);
        }
        throw new AssertionError("expected KrbCryptoException");
    }
}
