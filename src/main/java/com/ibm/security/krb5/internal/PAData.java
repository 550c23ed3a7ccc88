/*
 * Holds one PA-DATA item as a type and raw value, read from or written to DER.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * PA-DATA ::= SEQUENCE { padata-type [1] Int32, padata-value [2] OCTET STRING }.
 */
public class PAData {

    private final int type;

    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public PAData(DerValue der) throws IOException {
        DerValue[] f = der.getFields();
        // padata-type [1] and padata-value [2] are both required.
        if (f[1] == null || f[2] == null) {
            throw new IOException("PA-DATA incomplete");
        }
        type = f[1].getInteger();
        value = f[2].getOctetString();
    }

    public DerValue toDer() {
        // The null first slot leaves tag 0 empty, so type lands at [1] and value at [2].
        return DerValue.fields(null, DerValue.integer(type), DerValue.octetString(value));
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        // Returns the stored array itself, not a copy.
        return value;
    }
}
