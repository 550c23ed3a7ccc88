/*
 * Reads the checksum type and bytes from the fields of a DER value; getters return them as stored.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos checksum (RFC 4120 5.2.9):
 * Checksum ::= SEQUENCE { cksumtype [0] Int32, checksum [1] OCTET STRING }
 */
public class Checksum {

    private final int type;

    private final byte[] bytes;

    public Checksum(DerValue der) throws Asn1Exception, IOException {
        DerValue[] f = der.getFields();
        // f[0] and f[1] stand for tags [0] and [1]; either missing gives Asn1Exception, code 40.
        if (f[0] == null || f[1] == null) {
            throw new Asn1Exception("Checksum needs cksumtype and checksum");
        }
        type = f[0].getInteger();
        bytes = f[1].getOctetString();
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        // The stored array is returned uncopied, so a caller's changes show here.
        return bytes;
    }
}
