package com.ibm.security.krb5.internal.crypto;

/**
 * DES key parity (FIPS 46): the low bit of each key byte makes its count of set bits odd.
 */
public final class DesKeyParity {

    private DesKeyParity() {
    }

    /**
     * Sets odd parity on the 8 bytes of key starting at offset.
     */
    public static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            key[i] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
        }
    }
}
