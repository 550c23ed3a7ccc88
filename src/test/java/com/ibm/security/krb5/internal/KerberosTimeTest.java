/*
 * Tests KerberosTime: the clock-skew checks against now and against another time, and the
 * GeneralizedTime encoding in both directions.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

public class KerberosTimeTest {

    private static KerberosTime inSeconds(long seconds) {
        return new KerberosTime(new Date(System.currentTimeMillis() + seconds * 1000));
    }

    @Test
    public void inClockSkewMeansWithinFiveMinutesOfNow() {
        // KerberosTime(true) is now; 290 seconds either side is inside the skew and 310 is
        // outside, so the bound lies between them (five minutes).
        assertTrue(new KerberosTime(true).inClockSkew());
        assertTrue(inSeconds(-290).inClockSkew());
        assertTrue(inSeconds(290).inClockSkew());
        assertFalse(inSeconds(-310).inClockSkew());
        assertFalse(inSeconds(310).inClockSkew());
    }

    @Test
    public void greaterThanOnlyBeyondTheSkew() {
        // near is 299 s after base and far is 301 s, so only far counts as greater; base, being
        // earlier, never does.
        KerberosTime base = new KerberosTime(new Date(1000000000000L));
        KerberosTime near = new KerberosTime(new Date(1000000000000L + 299000));
        KerberosTime far = new KerberosTime(new Date(1000000000000L + 301000));
        assertTrue(far.greaterThanWRTClockSkew(base));
        assertFalse(near.greaterThanWRTClockSkew(base));
        assertFalse(base.greaterThanWRTClockSkew(far));
    }

    @Test
    public void generalizedTimeIsUtcWholeSeconds() throws IOException {
        // The no-argument constructor gives the epoch.
        assertEquals("19700101000000Z", text(new KerberosTime().toDer()));
        // 1005270400999 ms is 2001-11-09 01:46:40.999 UTC; the 999 ms are dropped because only
        // whole seconds are written.
        assertEquals("20011109014640Z", text(new KerberosTime(new Date(1005270400999L)).toDer()));
        DerValue der = new DerValue(DerValue.tag_GeneralizedTime,
            "20240229235959Z".getBytes(StandardCharsets.US_ASCII));
        // The leap day 2024-02-29 23:59:59 UTC parses to exactly 1709251199000 ms.
        assertEquals(1709251199000L, new KerberosTime(der).toDate().getTime());
    }

    private static String text(DerValue der) {
        // The tag is checked before the content is read as text.
        assertEquals(DerValue.tag_GeneralizedTime, der.tag);
        return new String(der.getContent(), StandardCharsets.US_ASCII);
    }
}
