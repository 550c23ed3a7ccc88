package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AS-REP ::= [APPLICATION 11] KDC-REP, KDC-REP ::= SEQUENCE { pvno [0], msg-type [1],
 * padata [2] SEQUENCE OF PA-DATA OPTIONAL, crealm [3] Realm, cname [4] PrincipalName,
 * ticket [5] Ticket, enc-part [6] EncryptedData }.
 */
public class ASRep {

	public PAData[] pAData;

	public Realm crealm;

	/** The client, with crealm as its realm. */
	public PrincipalName cname;

	public Ticket ticket;

	public EncryptedData encPart;

	/** The decrypted enc-part, set by the receiver. */
	public EncASRepPart encKDCRepPart;

	public ASRep(DerValue der) throws Asn1Exception, IOException {
		if (!der.isApplication(11))
			throw new Asn1Exception("not an AS-REP");
		DerValue[] f = der.getFields();
		if (f[3] == null || f[4] == null || f[5] == null || f[6] == null)
			throw new Asn1Exception("AS-REP incomplete");
		if (f[2] != null) {
			DerValue[] items = f[2].getSequence();
			pAData = new PAData[items.length];
			for (int i = 0; i < items.length; i++)
				pAData[i] = new PAData(items[i]);
		}
		crealm = new Realm(f[3]);
		PrincipalName name = new PrincipalName(f[4]);
		cname = new PrincipalName(name.getNameStrings(), name.getNameType(), crealm);
		ticket = new Ticket(f[5]);
		encPart = new EncryptedData(f[6]);
	}
}
