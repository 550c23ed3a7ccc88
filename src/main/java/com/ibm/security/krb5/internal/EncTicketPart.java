package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The decrypted part of a ticket (RFC 4120 5.3):
 * EncTicketPart ::= [APPLICATION 3] SEQUENCE { flags [0] TicketFlags, key [1] EncryptionKey,
 *     crealm [2] Realm, cname [3] PrincipalName, transited [4] TransitedEncoding,
 *     authtime [5] KerberosTime, starttime [6] KerberosTime OPTIONAL, endtime [7] KerberosTime,
 *     renew-till [8] KerberosTime OPTIONAL, caddr [9] HostAddresses OPTIONAL,
 *     authorization-data [10] AuthorizationData OPTIONAL }
 */
public class EncTicketPart {

    private final TicketFlags flags;
    private final EncryptionKey key;
    private final Realm clientRealm;
    private final PrincipalName client;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;

    /**
     * Reads an EncTicketPart (bytes after its end, such as padding, are ignored);
     * anything else, or a malformed one, gives Asn1Exception.
     */
    public EncTicketPart(byte[] encoding) throws Asn1Exception {
        try {
            DerValue der = new DerValue(encoding);
            if (!der.isApplication(3)) {
                throw new Asn1Exception("not an EncTicketPart");
            }
            DerValue[] f = der.getFields();
            if (f[0] == null || f[1] == null || f[2] == null || f[3] == null || f[4] == null
                    || f[5] == null || f[7] == null) {
                throw new Asn1Exception("EncTicketPart malformed");
            }
            flags = new TicketFlags(f[0]);
            key = new EncryptionKey(f[1]);
            clientRealm = new Realm(f[2]);
            client = new PrincipalName(f[3]);
            authTime = new KerberosTime(f[5]);
            startTime = f[6] == null ? null : new KerberosTime(f[6]);
            endTime = new KerberosTime(f[7]);
        } catch (IOException e) {
            throw (Asn1Exception) new Asn1Exception("EncTicketPart malformed: " + e.getMessage()).initCause(e);
        }
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }

    /**
     * The session key.
     */
    public EncryptionKey getEncryptionKey() {
        return key;
    }

    public Realm getClientRealm() {
        return clientRealm;
    }

    /**
     * The client name, without realm (see getClientRealm()).
     */
    public PrincipalName getClient() {
        return client;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    /**
     * The start time, or null when the ticket carries none (it is then the auth time).
     */
    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }
}
