/*
 * Reads an ETYPE-INFO2 sequence and keeps only the first entry's etype, string salt and optional
 * s2kparams.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The first entry of ETYPE-INFO2 ::= SEQUENCE OF ETYPE-INFO2-ENTRY,
 * ETYPE-INFO2-ENTRY ::= SEQUENCE { etype [0] Int32, salt [1] KerberosString OPTIONAL,
 * s2kparams [2] OCTET STRING OPTIONAL }.
 */
public class PAEtypeInfo2 {

    private final int etype;

    private final String salt;

    private final byte[] s2kparams;

    public PAEtypeInfo2(DerValue der) throws Asn1Exception, IOException {
        // An empty sequence is rejected, and entries after the first are ignored.
        DerValue[] entries = der.getSequence();
        if (entries.length == 0) {
            throw new Asn1Exception("ETYPE-INFO2 empty");
        }
        DerValue[] f = entries[0].getFields();
        if (f[0] == null) {
            throw new Asn1Exception("ETYPE-INFO2-ENTRY without etype");
        }
        etype = f[0].getInteger();
        // Unlike ETYPE-INFO, the salt here is a string, and it is null when absent.
        salt = f[1] == null ? null : f[1].getGeneralString();
        // s2kparams stays null when the entry carries none.
        s2kparams = f[2] == null ? null : f[2].getOctetString();
    }

    public int getEtype() {
        return etype;
    }

    public String getSalt() {
        return salt;
    }

    public byte[] s2kparams() {
        return s2kparams;
    }
}
