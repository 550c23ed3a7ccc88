package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.Ticket;

/**
 * What an AS exchange gave: the client, its ticket and the decrypted reply part.
 */
public class CredentialCache {

	private final PrincipalName client;

	private final Ticket ticket;

	private final EncASRepPart encPart;

	public CredentialCache(ASRep rep) {
		client = rep.cname;
		ticket = rep.ticket;
		encPart = rep.encKDCRepPart;
	}

	public PrincipalName getClient() {
		return client;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public EncASRepPart getEncPart() {
		return encPart;
	}
}
