/*
 * Holds every field of a KDC request body and writes them as a DER sequence for ASReq. The arrays
 * are stored as given and read only when toDer runs.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

/**
 * KDC-REQ-BODY of RFC 4120 5.4.1, written only.
 */
public class KDCReqBody {

    private final KDCOptions options;
    private final PrincipalName cname;
    private final Realm realm;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eTypes;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
            HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.options = options;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eTypes = eTypes;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public Realm getRealm() {
        return realm;
    }

    public int getNonce() {
        return nonce;
    }

    public DerValue toDer() {
        // eTypes must not be null, and its order is kept in the encoded sequence.
        DerValue[] etypes = new DerValue[eTypes.length];
        for (int i = 0; i < etypes.length; i++) {
            etypes[i] = DerValue.integer(eTypes[i]);
        }
        DerValue tickets = null;
        // A null ticket array leaves additional-tickets out entirely.
        if (additionalTickets != null) {
            DerValue[] t = new DerValue[additionalTickets.length];
            for (int i = 0; i < t.length; i++) {
                t[i] = additionalTickets[i].toDer();
            }
            tickets = DerValue.sequence(t);
        }
        // Positions give the tags kdc-options [0] through additional-tickets [11], and a null
        // entry leaves that optional field out. options, realm and till have no null check, so
        // they must be set.
        return DerValue.fields(options.toDer(),
            cname == null ? null : cname.toDer(),
            realm.toDer(),
            sname == null ? null : sname.toDer(),
            from == null ? null : from.toDer(),
            till.toDer(),
            rtime == null ? null : rtime.toDer(),
            DerValue.integer(nonce),
            DerValue.sequence(etypes),
            addresses == null ? null : addresses.toDer(),
            encAuthorizationData == null ? null : encAuthorizationData.toDer(),
            tickets);
    }
}
