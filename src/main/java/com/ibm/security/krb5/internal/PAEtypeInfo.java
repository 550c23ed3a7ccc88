/*
 * Reads an ETYPE-INFO sequence and keeps only the etype and optional salt bytes of its first
 * entry.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The first entry of ETYPE-INFO ::= SEQUENCE OF ETYPE-INFO-ENTRY,
 * ETYPE-INFO-ENTRY ::= SEQUENCE { etype [0] Int32, salt [1] OCTET STRING OPTIONAL }.
 */
public class PAEtypeInfo {

    private final int etype;

    private final byte[] salt;

    public PAEtypeInfo(DerValue der) throws Asn1Exception, IOException {
        DerValue[] entries = der.getSequence();
        // An empty sequence is rejected, and entries after the first are ignored.
        if (entries.length == 0) {
            throw new Asn1Exception("ETYPE-INFO empty");
        }
        DerValue[] f = entries[0].getFields();
        if (f[0] == null) {
            throw new Asn1Exception("ETYPE-INFO-ENTRY without etype");
        }
        etype = f[0].getInteger();
        // Salt is null when the entry carries none.
        salt = f[1] == null ? null : f[1].getOctetString();
    }

    public int getEtype() {
        return etype;
    }

    public byte[] getSalt() {
        return salt;
    }
}
