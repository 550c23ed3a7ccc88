/*
 * Decodes the decrypted part of an AS or TGS reply into public fields for the session key, nonce,
 * flags, times, service name and addresses. The required fields are checked before any is decoded,
 * and the optional ones are left null when absent.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncASRepPart ::= [APPLICATION 25] EncKDCRepPart (EncTGSRepPart, [APPLICATION 26], too):
 * SEQUENCE { key [0], last-req [1], nonce [2], key-expiration [3] OPTIONAL, flags [4],
 * authtime [5], starttime [6] OPTIONAL, endtime [7], renew-till [8] OPTIONAL, srealm [9],
 * sname [10], caddr [11] OPTIONAL }.
 */
public class EncASRepPart {

	public EncryptionKey key;

	public int nonce;

	public TicketFlags flags;

	public KerberosTime authtime;

	public KerberosTime starttime;

	public KerberosTime endtime;

	public KerberosTime renewTill;

	public Realm srealm;

	public PrincipalName sname;

	public HostAddresses caddr;

	public EncASRepPart(DerValue der) throws Asn1Exception, IOException {
		// Both tag 25 and tag 26 are accepted, so AS and TGS replies share this parser.
		if (!der.isApplication(25) && !der.isApplication(26))
			throw new Asn1Exception("not an EncKDCRepPart");
		DerValue[] f = der.getFields();
		// last-req [1] and key-expiration [3] are neither required nor read.
		if (f[0] == null || f[2] == null || f[4] == null || f[5] == null || f[7] == null || f[9] == null
		    || f[10] == null)
			throw new Asn1Exception("EncKDCRepPart incomplete");
		key = new EncryptionKey(f[0]);
		nonce = f[2].getInteger();
		flags = new TicketFlags(f[4]);
		authtime = new KerberosTime(f[5]);
		// starttime, renew-till and caddr are left null when absent.
		starttime = f[6] == null ? null : new KerberosTime(f[6]);
		endtime = new KerberosTime(f[7]);
		renewTill = f[8] == null ? null : new KerberosTime(f[8]);
		srealm = new Realm(f[9]);
		sname = new PrincipalName(f[10]);
		caddr = f[11] == null ? null : new HostAddresses(f[11]);
	}
}
