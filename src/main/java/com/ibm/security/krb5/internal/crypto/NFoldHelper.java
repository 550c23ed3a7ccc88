package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 5.1.
 */
public final class NFoldHelper {

    private final byte[] input;

    public NFoldHelper(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public NFoldHelper(byte[] input) {
        this.input = input.clone();
    }

    /**
     * Folds the input to n bytes: the input is repeated until the least common
     * multiple of both lengths is reached, each copy rotated 13 bits right of the
     * one before, and the n-byte blocks of that string are added in ones'-complement
     * arithmetic. An empty input folds to n zero bytes.
     */
    public byte[] nfold(int n) {
        int k = input.length;
        byte[] out = new byte[n];
        if (k == 0 || n == 0) {
            return out;
        }
        int lcm = n / gcd(n, k) * k;
        int[] sum = new int[n];
        for (int i = 0; i < lcm; i++) {
            sum[i % n] += rotatedByte(13 * (i / k), i % k);
        }
        // Ones'-complement addition: carries leaving the top byte come back in at the bottom.
        int carry;
        do {
            carry = 0;
            for (int i = n - 1; i >= 0; i--) {
                int v = sum[i] + carry;
                sum[i] = v & 0xff;
                carry = v >>> 8;
            }
            sum[n - 1] += carry;
        } while (carry != 0);
        for (int i = 0; i < n; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    /**
     * Byte pos of the input rotated right by r bits (bit 0 being the top bit of byte 0).
     */
    private int rotatedByte(int r, int pos) {
        int bits = input.length * 8;
        int b = 0;
        for (int j = pos * 8; j < pos * 8 + 8; j++) {
            int src = Math.floorMod(j - r, bits);
            int bit = (input[src / 8] >>> (7 - src % 8)) & 1;
            b = (b << 1) | bit;
        }
        return b;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
