/*
 * Hands out n fresh random bytes from one SecureRandom shared by all calls, for use as the
 * confounder of an encryption.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounders for the simplified profile of RFC 3961 5.3.
 */
public final class ConfounderGenerator {

    private static final SecureRandom random = new SecureRandom();

    private ConfounderGenerator() {
    }

    public static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
