/*
 * Builds an AS-REQ with nonce 1234 and a matching AS-REP from DER by hand, then checks that
 * KdcRep.check accepts only a reply whose nonce matches and that the request encodes as
 * APPLICATION 10 with the RFC 4120 field numbers.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.util.DerValue;

import org.junit.Test;

public class KdcRepTest {

    private static final Realm REALM = new Realm("EXAMPLE.COM");

    private static ASReq request() throws Exception {
        // Nonce 1234 and etypes 18 then 17; the other optional parts are null.
        return new ASReq(null, new KDCReqBody(new KDCOptions(), new PrincipalName("alice@EXAMPLE.COM", 1),
            REALM, new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 2), null, new KerberosTime(), null,
            1234, new int[] {18, 17}, null, null, null));
    }

    private static ASRep reply(int nonce) throws Exception {
        PrincipalName tgs = new PrincipalName("krbtgt/EXAMPLE.COM", 2);
        // fields puts etype at [0], skips [1] kvno via null, and puts the 16-byte cipher at [2].
        DerValue encData = DerValue.fields(DerValue.integer(18), null, DerValue.octetString(new byte[16]));
        DerValue ticket = DerValue.application(1,
            DerValue.fields(DerValue.integer(5), REALM.toDer(), tgs.toDer(), encData));
        // KDC-REP fields [0] pvno 5, [1] msg-type 11, [2] padata absent, then crealm, cname,
        // ticket and enc-part at [3] to [6].
        ASRep rep = new ASRep(new DerValue(DerValue.application(11, DerValue.fields(DerValue.integer(5),
            DerValue.integer(11), null, REALM.toDer(), new PrincipalName("alice", 1).toDer(), ticket, encData))
            .toByteArray()));
        KerberosTime now = new KerberosTime(true);
        // The decrypted part is set directly instead of decrypting enc-part; its [2] carries the
        // nonce under test.
        rep.encKDCRepPart = new EncASRepPart(DerValue.application(25, DerValue.fields(
            DerValue.fields(DerValue.integer(18), DerValue.octetString(new byte[32])),
            DerValue.sequence(), DerValue.integer(nonce), null, DerValue.bitString(new boolean[32]),
            now.toDer(), null, now.toDer(), null, REALM.toDer(), tgs.toDer())));
        return rep;
    }

    @Test
    public void checkRefusesAReplyWithAnotherNonce() throws Exception {
        new KdcRep().check(request(), reply(1234));
        try {
            new KdcRep().check(request(), reply(4321));
            fail("a wrong nonce passed");
        } catch (KrbApErrException e) {
            // 41 is KRB_AP_ERR_MODIFIED in RFC 4120.
            assertEquals(41, e.returnCode());
        }
    }

    @Test
    public void requestIsApplication10WithPvnoAndMsgType() throws Exception {
        DerValue req = new DerValue(request().asn1Encode());
        assertTrue(req.isApplication(10));
        DerValue[] f = req.getFields();
        assertEquals(5, f[1].getInteger());
        assertEquals(10, f[2].getInteger());
        // req-body is field [4], and its field [7] is the nonce given to request.
        assertEquals(1234, f[4].getFields()[7].getInteger());
    }
}
