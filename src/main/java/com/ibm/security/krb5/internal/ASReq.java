/*
 * Builds an AS-REQ from optional pre-authentication data and a request body, and encodes it to
 * bytes for sending.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

/**
 * AS-REQ ::= [APPLICATION 10] KDC-REQ, KDC-REQ ::= SEQUENCE { pvno [1] INTEGER (5),
 * msg-type [2] INTEGER (10), padata [3] SEQUENCE OF PA-DATA OPTIONAL, req-body [4] KDC-REQ-BODY }.
 */
public class ASReq {

    private final PAData[] paData;

    private final KDCReqBody body;

    public ASReq(PAData[] paData, KDCReqBody body) {
        this.paData = paData;
        this.body = body;
    }

    public KDCReqBody getRequestBody() {
        return body;
    }

    public byte[] asn1Encode() {
        // Padata [3] is left out when the array is null, and a null element gives a null item in
        // the sequence.
        DerValue pa = null;
        if (paData != null) {
            DerValue[] items = new DerValue[paData.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = paData[i] == null ? null : paData[i].toDer();
            }
            pa = DerValue.sequence(items);
        }
        // The leading null fills tag slot 0, so pvno lands at [1], msg-type at [2], padata at [3]
        // and the body at [4], all wrapped in application tag 10.
        return DerValue.application(10, DerValue.fields(null, DerValue.integer(5), DerValue.integer(10),
            pa, body.toDer())).toByteArray();
    }
}
