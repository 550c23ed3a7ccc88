/*
 * Feeds TokenHeader hand-built GSS-API initial tokens: tag 0x60, a DER length, the mechanism OID,
 * then the mechanism's own token. Well-formed tokens must yield the mechanism and the remaining
 * token length and leave the stream at that token; each defective one must raise DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class TokenHeaderTest
{
	// DER of the Kerberos 5 mechanism OID 1.2.840.113554.1.2.2
	private static final byte[] KRB5_OID = { 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
			(byte) 0xf7, 0x12, 0x01, 0x02, 0x02 };

	/**
	 * The caller passes length octets that already cover the OID and the mechanism token; only the
	 * mechanism token's first octet is set.
	 */
	private static byte[] token(byte[] lengthOctets, int mechTokenLen)
	{
		byte[] t = new byte[1 + lengthOctets.length + KRB5_OID.length + mechTokenLen];
		t[0] = 0x60;
		System.arraycopy(lengthOctets, 0, t, 1, lengthOctets.length);
		System.arraycopy(KRB5_OID, 0, t, 1 + lengthOctets.length, KRB5_OID.length);
		t[t.length - mechTokenLen] = 0x01; // first octet of the mechanism's token
		return t;
	}

	@Test
	public void readsFramingAndLeavesStreamAtMechToken() throws Exception
	{
		Oid krb5 = new Oid("1.2.840.113554.1.2.2");
		// Each framed length is 11 OID bytes plus the token: 16 = 11 + 5 and 0x010b = 267 = 11 +
		// 256.
		byte[][] tokens = {
				token(new byte[] { 16 }, 5), // short-form length
				token(new byte[] { (byte) 0x82, 0x01, 0x0b }, 256) }; // long form
		int[] mechTokenLens = { 5, 256 };
		for(int i = 0; i < tokens.length; i++)
		{
			ByteArrayInputStream in = new ByteArrayInputStream(tokens[i]);
			TokenHeader th = new TokenHeader(in);
			assertEquals(krb5, th.getMechanism());
			assertEquals(mechTokenLens[i], th.getMechTokenLen());
			assertEquals(0x01, in.read());
		}
	}

	@Test
	public void defectiveTokens()
	{
		byte[] good = token(new byte[] { 16 }, 5);
		byte[] wrongTag = good.clone();
		wrongTag[0] = 0x30;
		byte[] notOid = good.clone();
		// Replaces the OID tag 0x06 with 0x04.
		notOid[2] = 0x04;
		byte[] tooShort = good.clone();
		tooShort[1] = 10; // framed length less than the OID's encoding
		// Eight bytes end inside the OID.
		byte[] truncated = java.util.Arrays.copyOf(good, 8);
		byte[] indefinite = good.clone();
		indefinite[1] = (byte) 0x80;
		for(byte[] t : new byte[][] { {}, wrongTag, notOid, tooShort, truncated, indefinite })
		{
			try {
				new TokenHeader(new ByteArrayInputStream(t));
				fail("accepted a defective token");
			} catch (GSSException ex) {
				assertEquals(GSSException.DEFECTIVE_TOKEN, ex.getMajor());
			}
		}
	}
}
