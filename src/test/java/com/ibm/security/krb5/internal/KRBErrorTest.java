/*
 * Builds a KRB-ERROR message (application 30) by hand and checks that KRBError reads its code and
 * text while ASRep refuses it. It also checks that KRBError refuses a message with another
 * application tag.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.util.Date;

import org.junit.Test;

public class KRBErrorTest {

    private static DerValue error(int code, String text) throws Exception {
        // The fields in order are pvno 5, msg-type 30, ctime and cusec left out, stime, susec 0,
        // error-code, crealm and cname left out, realm, sname krbtgt with type 2, and e-text; each
        // null leaves its position out.
        return new DerValue(DerValue.application(30, DerValue.fields(DerValue.integer(5), DerValue.integer(30),
            null, null, DerValue.generalizedTime(new Date()), DerValue.integer(0), DerValue.integer(code),
            null, null, DerValue.generalString("EXAMPLE.COM"),
            DerValue.fields(DerValue.integer(2), DerValue.sequence(DerValue.generalString("krbtgt"))),
            DerValue.generalString(text))).toByteArray());
    }

    @Test
    public void krbErrorIsReadByKRBErrorAndRefusedByASRep() throws Exception {
        DerValue der = error(25, "NEEDED_PREAUTH");
        KRBError e = new KRBError(der);
        assertEquals(25, e.getErrorCode());
        // The code is visible both through the getter and through the field.
        assertEquals(25, e.errorCode);
        assertEquals("NEEDED_PREAUTH", e.eText);
        try {
            // The same bytes carry the wrong application tag for ASRep, which reports it as an
            // Asn1Exception.
            new ASRep(der);
            fail("ASRep read a KRB-ERROR");
        } catch (Asn1Exception expected) {
        }
    }

    @Test(expected = Asn1Exception.class)
    public void kRBErrorRefusesOtherMessages() throws Exception {
        // Tag 11 with only pvno and msg-type has to be refused on the tag alone.
        new KRBError(DerValue.application(11, DerValue.fields(DerValue.integer(5), DerValue.integer(11))));
    }
}
