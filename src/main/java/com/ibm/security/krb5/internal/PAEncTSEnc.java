package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

/**
 * PA-ENC-TS-ENC ::= SEQUENCE { patimestamp [0] KerberosTime, pausec [1] Microseconds OPTIONAL },
 * taken now.
 */
public class PAEncTSEnc {

    private final KerberosTime timestamp = new KerberosTime(true);

    public byte[] asn1Encode() {
        return DerValue.fields(timestamp.toDer(), DerValue.integer(timestamp.getMicroSeconds())).toByteArray();
    }
}
