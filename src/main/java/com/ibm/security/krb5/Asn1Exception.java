package com.ibm.security.krb5;

/**
 * A message whose encoding is not the one expected (KRB_AP_ERR_MSG_TYPE).
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(String text) {
        super(40, text, true);
    }
}
