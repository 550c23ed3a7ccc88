/*
 * Holds a Kerberos bit string as a boolean array, bit 0 first, with at least 32 bits.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KerberosFlags ::= BIT STRING (SIZE (32..MAX)), bit 0 first.
 */
public class KerberosFlags {

    private boolean[] bits;

    public KerberosFlags(boolean[] bits) {
        // Shorter input is padded with false up to 32 bits, so 5 bits become 32. Longer input is
        // copied whole.
        this.bits = bits.length < 32 ? java.util.Arrays.copyOf(bits, 32) : bits.clone();
    }

    public KerberosFlags(DerValue der) throws IOException {
        this(der.getBitString());
    }

    public boolean get(int bit) {
        // Bits past the end read as false.
        return bit < bits.length && bits[bit];
    }

    public void set(int bit, boolean value) {
        // Bits past the end are not added, so a bit number at or beyond the array length throws
        // ArrayIndexOutOfBoundsException.
        bits[bit] = value;
    }

    public boolean[] toBooleanArray() {
        return bits.clone();
    }

    public DerValue toDer() {
        return DerValue.bitString(bits);
    }
}
