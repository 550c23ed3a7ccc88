/*
 * Parses an encoded AP-REQ into its options, ticket and still-encrypted authenticator, which are
 * then read through getters. Every check runs in the constructor, so an instance always holds all
 * three parts.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KRB_AP_REQ (RFC 4120 5.5.1):
 * AP-REQ ::= [APPLICATION 14] SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (14),
 *     ap-options [2] APOptions, ticket [3] Ticket, authenticator [4] EncryptedData }
 */
public class APReq {

    private final APOptions options;
    private final Ticket ticket;
    private final EncryptedData authenticator;

    /**
     * Reads an AP-REQ; anything else, or a malformed one, gives Asn1Exception.
     */
    public APReq(byte[] encoding) throws Asn1Exception {
        try {
            DerValue der = new DerValue(encoding);
            // The application tag is checked before any field is read, so other Kerberos messages
            // fail early.
            if (!der.isApplication(14)) {
                throw new Asn1Exception("not an AP-REQ");
            }
            DerValue[] f = der.getFields();
            // Each field is null-checked before getInteger, so a missing pvno or msg-type is
            // reported as malformed. The values must be 5 and 14, and fields [2] to [4] are all
            // required.
            if (f[0] == null || f[0].getInteger() != 5 || f[1] == null || f[1].getInteger() != 14
                    || f[2] == null || f[3] == null || f[4] == null) {
                throw new Asn1Exception("AP-REQ malformed");
            }
            options = new APOptions(f[2]);
            ticket = new Ticket(f[3]);
            authenticator = new EncryptedData(f[4]);
        } catch (IOException e) {
            // Lower-level DER errors are rewrapped, so callers handle only Asn1Exception, and the
            // cause is kept.
            throw (Asn1Exception) new Asn1Exception("AP-REQ malformed: " + e.getMessage()).initCause(e);
        }
    }

    public Ticket getTicket() {
        return ticket;
    }

    public APOptions getOptions() {
        return options;
    }

    public EncryptedData getEncryptedAuthenticator() {
        return authenticator;
    }
}
