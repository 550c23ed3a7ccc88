package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The decrypted authenticator of an AP-REQ (RFC 4120 5.5.1):
 * Authenticator ::= [APPLICATION 2] SEQUENCE { authenticator-vno [0] INTEGER (5), crealm [1] Realm,
 *     cname [2] PrincipalName, cksum [3] Checksum OPTIONAL, cusec [4] Microseconds,
 *     ctime [5] KerberosTime, subkey [6] EncryptionKey OPTIONAL, seq-number [7] UInt32 OPTIONAL,
 *     authorization-data [8] AuthorizationData OPTIONAL }
 */
public class Authenticator {

    private final Realm realm;
    private final PrincipalName client;
    private final Checksum checksum;
    private final int microSeconds;
    private final KerberosTime time;
    private final EncryptionKey subKey;

    /**
     * Reads an Authenticator (bytes after its end, such as padding, are ignored);
     * anything else, or a malformed one, gives Asn1Exception.
     */
    public Authenticator(byte[] encoding) throws Asn1Exception {
        try {
            DerValue der = new DerValue(encoding);
            if (!der.isApplication(2)) {
                throw new Asn1Exception("not an Authenticator");
            }
            DerValue[] f = der.getFields();
            if (f[0] == null || f[0].getInteger() != 5 || f[1] == null || f[2] == null
                    || f[4] == null || f[5] == null) {
                throw new Asn1Exception("Authenticator malformed");
            }
            realm = new Realm(f[1]);
            client = new PrincipalName(f[2]);
            checksum = f[3] == null ? null : new Checksum(f[3]);
            microSeconds = f[4].getInteger();
            time = new KerberosTime(f[5]);
            subKey = f[6] == null ? null : new EncryptionKey(f[6]);
        } catch (IOException e) {
            throw (Asn1Exception) new Asn1Exception("Authenticator malformed: " + e.getMessage()).initCause(e);
        }
    }

    public Realm getRealm() {
        return realm;
    }

    /**
     * The client name as sent, without realm (see getRealm()).
     */
    public PrincipalName getClient() {
        return client;
    }

    /**
     * The checksum, or null when the authenticator carries none.
     */
    public Checksum getChecksum() {
        return checksum;
    }

    public int getMicroSeconds() {
        return microSeconds;
    }

    public KerberosTime getTime() {
        return time;
    }

    /**
     * The sub-session key, or null when the authenticator carries none.
     */
    public EncryptionKey getSubKey() {
        return subKey;
    }
}
