/*
 * Each test assembles a message from the static DerValue builders, where fields() puts its
 * arguments in order and a null leaves that position out. It passes the bytes to the APReq,
 * Authenticator or EncTicketPart constructor. Good encodings must come back field by field. Wrong
 * tags, wrong message types, truncated bytes and missing required fields must each raise
 * Asn1Exception, which assertRefused checks for whichever of the three classes it is given.
 */
package com.ibm.security.krb5.internal;

import static com.ibm.security.util.DerValue.application;
import static com.ibm.security.util.DerValue.bitString;
import static com.ibm.security.util.DerValue.fields;
import static com.ibm.security.util.DerValue.generalString;
import static com.ibm.security.util.DerValue.generalizedTime;
import static com.ibm.security.util.DerValue.integer;
import static com.ibm.security.util.DerValue.octetString;
import static com.ibm.security.util.DerValue.sequence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * APReq, Authenticator and EncTicketPart read from hand-built DER (RFC 4120 5.3, 5.5.1).
 */
public class TokenPartsTest {

    /**
     * AUTH and END are 36000000 ms (10 hours) apart.
     */
    private static final Date AUTH = new Date(1700000000000L);
    private static final Date END = new Date(1700036000000L);
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * A PrincipalName with name type 1 and one GeneralString per component.
     */
    private static DerValue name(String... components) {
        DerValue[] strings = new DerValue[components.length];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = generalString(components[i]);
        }
        return fields(integer(1), sequence(strings));
    }

    /**
     * An EncryptionKey: key type, then key bytes.
     */
    private static DerValue key(int etype, byte[] bytes) {
        return fields(integer(etype), octetString(bytes));
    }

    /**
     * 32 flags with only the listed indexes set, used for AP options and ticket flags.
     */
    private static boolean[] bits(int... set) {
        boolean[] b = new boolean[32];
        for (int i : set) {
            b[i] = true;
        }
        return b;
    }

    /**
     * The AP-REQ carries pvno 5, the given msg-type, options with bit 2 set, a Ticket (application
     * 1: tkt-vno 5, realm, sname, and enc-part with etype 18, kvno 3 and cipher) and an encrypted
     * authenticator with etype 17 and no kvno; a wrong msgType can be passed to test refusal.
     */
    private static byte[] apReq(int msgType) {
        DerValue ticket = application(1, fields(integer(5), generalString("EXAMPLE.COM"),
            name("HTTP", "www.example.com"), fields(integer(18), integer(3), octetString(new byte[] {9, 9}))));
        DerValue authenticator = fields(integer(17), null, octetString(new byte[] {7, 7, 7}));
        return application(14, fields(integer(5), integer(msgType), bitString(bits(2)), ticket, authenticator))
            .toByteArray();
    }

    private static void assertRefused(byte[] encoding, int which) {
        try {
            if (which == 0) {
                new APReq(encoding);
            } else if (which == 1) {
                new Authenticator(encoding);
            } else {
                new EncTicketPart(encoding);
            }
            fail("accepted " + Arrays.toString(encoding));
        } catch (Asn1Exception expected) {
            // refused as it should be
        }
    }

    @Test
    public void apReqReadsOptionsTicketAndAuthenticator() throws Exception {
        APReq req = new APReq(apReq(14));
        // Bit 2 set in apReq reads as true, and the unset bit 1 as false.
        assertTrue(req.getOptions().get(2));
        assertFalse(req.getOptions().get(1));
        assertEquals("EXAMPLE.COM", req.getTicket().getRealm().toString());
        assertEquals("HTTP/www.example.com", req.getTicket().getServer().getNameString());
        assertEquals(18, req.getTicket().getEncryptedPart().getEType());
        assertEquals(17, req.getEncryptedAuthenticator().getEType());
    }

    @Test
    public void apReqRefusesOtherMessagesAndBrokenOnes() {
        byte[] good = apReq(14);
        // Tag 14 with msg-type 15 is refused.
        assertRefused(apReq(15), 0);
        byte[] apRep = good.clone();
        // 0x6f is application 15 in constructed form (0x60 | 15); only the tag byte changes, so
        // the contents stay valid.
        apRep[0] = 0x6f;
        assertRefused(apRep, 0);
        // Dropping the last 5 bytes leaves the declared lengths longer than the data.
        assertRefused(Arrays.copyOf(good, good.length - 5), 0);
        // Only pvno, msg-type and options are present, so the ticket and authenticator are
        // missing.
        assertRefused(application(14, fields(integer(5), integer(14), bitString(bits()))).toByteArray(), 0);
    }

    /**
     * The Authenticator (application 2) carries vno 5, crealm, cname, an optional cksum, cusec
     * 123456, ctime AUTH and an optional subkey.
     */
    private static DerValue authenticator(DerValue cksum, DerValue subkey) {
        return application(2, fields(integer(5), generalString("EXAMPLE.COM"), name("alice"), cksum,
            integer(123456), generalizedTime(AUTH), subkey));
    }

    @Test
    public void authenticatorReadsClientTimeChecksumAndSubKey() throws Exception {
        // The checksum has type 0x8003 and four bytes; the subkey has etype 17 and carries KEY.
        byte[] der = authenticator(fields(integer(0x8003), octetString(new byte[] {16, 0, 0, 0})),
            key(17, KEY)).toByteArray();
        // a decrypted authenticator may carry padding after its end
        Authenticator auth = new Authenticator(Arrays.copyOf(der, der.length + 8));
        assertEquals("alice", auth.getClient().getNameString());
        // The client name carries no realm of its own; the crealm field is read into getRealm.
        assertNull(auth.getClient().getRealm());
        assertEquals("EXAMPLE.COM", auth.getRealm().toString());
        assertEquals(123456, auth.getMicroSeconds());
        assertEquals(AUTH, auth.getTime().toDate());
        assertEquals(0x8003, auth.getChecksum().getType());
        assertArrayEquals(new byte[] {16, 0, 0, 0}, auth.getChecksum().getBytes());
        assertEquals(17, auth.getSubKey().getEType());
        assertArrayEquals(KEY, auth.getSubKey().getBytes());
    }

    @Test
    public void authenticatorOptionalPartsAbsentGiveNull() throws Exception {
        // With cksum and subkey left out, both getters return null.
        Authenticator auth = new Authenticator(authenticator(null, null).toByteArray());
        assertNull(auth.getChecksum());
        assertNull(auth.getSubKey());
    }

    @Test
    public void authenticatorRefusesOtherTagsAndMissingParts() {
        // An AP-REQ (tag 14) fed to Authenticator is refused.
        assertRefused(apReq(14), 1);
        // The encoding stops after cname, so the required cusec and ctime are missing.
        assertRefused(application(2, fields(integer(5), generalString("EXAMPLE.COM"), name("alice"))).toByteArray(), 1);
    }

    private static DerValue encTicketPart(DerValue startTime, DerValue key) {
        // Transited encoding of type 1 with empty contents.
        DerValue transited = fields(integer(1), octetString(new byte[0]));
        // The EncTicketPart (application 3) carries flags 1 and 7, key, crealm, cname, transited,
        // authtime, an optional starttime and endtime.
        return application(3, fields(bitString(bits(1, 7)), key, generalString("EXAMPLE.COM"), name("alice"),
            transited, generalizedTime(AUTH), startTime, generalizedTime(END)));
    }

    @Test
    public void encTicketPartReadsKeyClientTimesAndFlags() throws Exception {
        // The start time is 60 s after AUTH, so it cannot be confused with the auth time.
        EncTicketPart part = new EncTicketPart(encTicketPart(generalizedTime(new Date(1700000060000L)),
            key(18, KEY)).toByteArray());
        assertEquals(18, part.getEncryptionKey().getEType());
        assertArrayEquals(KEY, part.getEncryptionKey().getBytes());
        assertEquals("alice", part.getClient().getNameString());
        assertEquals("EXAMPLE.COM", part.getClientRealm().toString());
        assertEquals(AUTH, part.getAuthTime().toDate());
        assertEquals(new Date(1700000060000L), part.getStartTime().toDate());
        assertEquals(END, part.getEndTime().toDate());
        assertTrue(part.getTicketFlags().get(1));
        assertTrue(part.getTicketFlags().get(7));
        assertFalse(part.getTicketFlags().get(2));
    }

    @Test
    public void encTicketPartWithoutStartTimeGivesNull() throws Exception {
        // Leaving starttime out gives null.
        assertNull(new EncTicketPart(encTicketPart(null, key(18, KEY)).toByteArray()).getStartTime());
    }

    @Test
    public void encTicketPartRefusesOtherTagsAndMissingKey() {
        byte[] der = encTicketPart(null, key(18, KEY)).toByteArray();
        // 0x62 is the application 2 tag, not 3.
        der[0] = 0x62;
        assertRefused(der, 2);
        // A null key leaves out the required key field.
        assertRefused(encTicketPart(null, null).toByteArray(), 2);
        // Tag 3 declares 5 content bytes but only one follows.
        assertRefused(new byte[] {0x63, 0x05, 0x30}, 2);
    }
}
