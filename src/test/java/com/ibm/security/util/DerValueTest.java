/*
 * Tests DerValue encoding and parsing: length forms, refusal of malformed lengths, tag bytes for
 * each class, minimal INTEGER bytes, and a round trip of every field type the builders make,
 * including a null field and a non-ASCII GeneralString. GeneralizedTime must come out the same
 * under any default locale.
 */
package com.ibm.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class DerValueTest {

    /**
     * Keeps only the tag and length bytes of an encoding.
     */
    private static byte[] head(byte[] b, int n) {
        return Arrays.copyOf(b, n);
    }

    @Test
    public void lengthsUseShortFormBelow128AndLongFormAbove() throws IOException {
        // 127 fits the short form: one length byte, 0x7f.
        assertArrayEquals(new byte[] {0x04, 0x7f}, head(DerValue.octetString(new byte[127]).toByteArray(), 2));
        // 128 needs the long form: 0x81 means one length byte follows, and that byte is 0x80
        // (128).
        assertArrayEquals(new byte[] {0x04, (byte) 0x81, (byte) 0x80},
            head(DerValue.octetString(new byte[128]).toByteArray(), 3));
        byte[] long300 = DerValue.octetString(new byte[300]).toByteArray();
        // 300 is 0x012c, two bytes, so 0x82 comes first; 1 tag byte + 3 length bytes + 300 content
        // bytes = 304.
        assertArrayEquals(new byte[] {0x04, (byte) 0x82, 0x01, 0x2c}, head(long300, 4));
        assertEquals(304, long300.length);
        // Parsing strips the header and leaves exactly the 300 content bytes.
        assertEquals(300, new DerValue(long300).getContent().length);
    }

    @Test
    public void malformedLengthsAreRefused() {
        byte[][] bad = {
            {0x04, 0x05, 1, 2},              // truncated content
            {0x04, (byte) 0x80, 0, 0},       // indefinite length
            {0x04, (byte) 0x82, 0x01},       // truncated length octets
        };
        for (byte[] b : bad) {
            try {
                // The constructor signals bad lengths with IOException.
                new DerValue(b);
                fail("accepted " + Arrays.toString(b));
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void tagsOfContextApplicationAndUniversalTypes() throws IOException {
        // A context tag is constructed, so context 3 is 0xa0 | 3 = 0xa3.
        assertEquals((byte) 0xa3, DerValue.context(3, DerValue.integer(1)).tag);
        DerValue app = DerValue.application(10, DerValue.sequence());
        // An application tag is constructed: 0x60 | 10 = 0x6a.
        assertEquals((byte) 0x6a, app.tag);
        assertTrue(app.isApplication(10));
        assertTrue(!app.isApplication(11));
        assertEquals(DerValue.tag_Sequence, DerValue.sequence().tag);
        // 128 needs a leading 0x00, or its high bit would read as negative.
        assertArrayEquals(new byte[] {0x02, 0x02, 0x00, (byte) 0x80}, DerValue.integer(128).toByteArray());
        // -1 fits in the single byte 0xff.
        assertArrayEquals(new byte[] {0x02, 0x01, (byte) 0xff}, DerValue.integer(-1).toByteArray());
        try {
            // A getter used on the wrong type throws IOException instead of reading the bytes.
            DerValue.integer(1).getOctetString();
            fail("an INTEGER read as OCTET STRING");
        } catch (IOException expected) {
        }
    }

    @Test
    public void roundTripThroughEncoding() throws IOException {
        Date when = new Date(1700000000000L);
        boolean[] bits = new boolean[32];
        bits[1] = true;
        bits[31] = true;
        // -129 needs two bytes, the null position is left out and read back as null, the é checks
        // non-ASCII text, and bits 1 and 31 land in the first and last bytes of the bit string.
        byte[] enc = DerValue.application(1, DerValue.fields(DerValue.integer(-129), null,
            DerValue.octetString(new byte[] {9, 8}), DerValue.generalString("r\u00e9alm"),
            DerValue.generalizedTime(when), DerValue.bitString(bits))).toByteArray();
        DerValue[] f = new DerValue(enc).getFields();
        assertEquals(-129, f[0].getInteger());
        assertNull(f[1]);
        assertArrayEquals(new byte[] {9, 8}, f[2].getOctetString());
        assertEquals("r\u00e9alm", f[3].getGeneralString());
        assertEquals(when, f[4].getGeneralizedTime());
        assertArrayEquals(bits, f[5].getBitString());
        // Re-encoding what was parsed gives back the same bytes.
        assertArrayEquals(enc, new DerValue(enc).toByteArray());
    }

    @Test
    public void generalizedTimeIsWrittenInAsciiDigitsWhateverTheDefaultLocale() throws IOException {
        Locale saved = Locale.getDefault();
        try {
            // th_TH's default Java calendar is Buddhist, so a formatter taken from the default
            // locale would write another year.
            Locale.setDefault(new Locale("th", "TH"));
            DerValue epoch = DerValue.generalizedTime(new Date(0));
            assertEquals("19700101000000Z", new String(epoch.getContent(), "US-ASCII"));
            assertEquals(new Date(0), new DerValue(epoch.toByteArray()).getGeneralizedTime());
        } finally {
            // The default locale is restored even on failure, so later tests run with their usual
            // locale.
            Locale.setDefault(saved);
        }
    }
}
