package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE { pvno [0], msg-type [1], ctime [2] OPTIONAL,
 * cusec [3] OPTIONAL, stime [4], susec [5], error-code [6] Int32, crealm [7] OPTIONAL,
 * cname [8] OPTIONAL, realm [9], sname [10], e-text [11] KerberosString OPTIONAL,
 * e-data [12] OCTET STRING OPTIONAL }; error-code and e-text are read.
 */
public class KRBError {

	public int errorCode;

	public String eText;

	public KRBError(DerValue der) throws Asn1Exception, IOException {
		if (!der.isApplication(30))
			throw new Asn1Exception("not a KRB-ERROR");
		DerValue[] f = der.getFields();
		if (f[6] == null)
			throw new Asn1Exception("KRB-ERROR without error-code");
		errorCode = f[6].getInteger();
		eText = f[11] == null ? null : f[11].getGeneralString();
	}

	public int getErrorCode() {
		return errorCode;
	}
}
