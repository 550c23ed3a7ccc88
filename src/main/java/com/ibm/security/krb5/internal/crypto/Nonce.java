package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * The nonce of a KDC request (RFC 4120 5.4.1): a random non-negative 32-bit value.
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    public static int value() {
        return random.nextInt() & 0x7fffffff;
    }
}
