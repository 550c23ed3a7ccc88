/*
 * Parses a Kerberos Ticket from DER, checking the APPLICATION 1 tag and that fields [1] to [3]
 * exist, and decodes realm, server name and encrypted part once in the constructor. The parsed
 * DerValue is also kept, so toDer and asn1Encode return the value as read, not one rebuilt from
 * the parts.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Ticket ::= [APPLICATION 1] SEQUENCE { tkt-vno [0] INTEGER (5), realm [1] Realm,
 * sname [2] PrincipalName, enc-part [3] EncryptedData }; kept as read.
 */
public class Ticket {

    private final DerValue der;

    private final Realm realm;

    private final PrincipalName sname;

    private final EncryptedData encPart;

    public Ticket(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public Ticket(DerValue der) throws Asn1Exception, IOException {
        if (!der.isApplication(1)) {
            throw new Asn1Exception("not a Ticket");
        }
        DerValue[] f = der.getFields();
        // getFields leaves absent context tags null, so a missing realm, sname or enc-part is
        // caught here instead of in a part constructor.
        if (f[1] == null || f[2] == null || f[3] == null) {
            throw new Asn1Exception("Ticket incomplete");
        }
        this.der = der;
        realm = new Realm(f[1]);
        sname = new PrincipalName(f[2]);
        encPart = new EncryptedData(f[3]);
    }

    public DerValue toDer() {
        return der;
    }

    public byte[] asn1Encode() {
        return der.toByteArray();
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public EncryptedData getEncryptedPart() {
        return encPart;
    }
}
