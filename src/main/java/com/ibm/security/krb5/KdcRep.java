package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

/**
 * Base of the KDC replies: the checks of RFC 4120 3.1.5.
 */
public class KdcRep {

	/**
	 * The reply's cname/crealm (clear part), sname/srealm and nonce (decrypted
	 * part) must match the request, else KRB_AP_ERR_MODIFIED (41).
	 */
	protected void check(ASReq req, ASRep rep) throws KrbApErrException {
		KDCReqBody body = req.getRequestBody();
		if (!sameName(body.getClient(), rep.cname) || !body.getRealm().equals(rep.crealm)
		    || !sameName(body.getServer(), rep.encKDCRepPart.sname)
		    || !body.getRealm().equals(rep.encKDCRepPart.srealm)
		    || body.getNonce() != rep.encKDCRepPart.nonce)
			throw new KrbApErrException(41);
	}

	private static boolean sameName(PrincipalName a, PrincipalName b) {
		return b != null && Arrays.equals(a.getNameStrings(), b.getNameStrings());
	}
}
