package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KRBError;

/**
 * A Kerberos error, with its RFC 4120 error code.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int returnCode;

    private KRBError error;

    public KrbException(int code) {
        this(code, "error code " + code, true);
    }

    /**
     * @param text the message; already plain text, such as a KDC's e-text
     * @param literal true when the text is shown as it is
     */
    public KrbException(int code, String text, boolean literal) {
        super(text);
        returnCode = code;
    }

    /**
     * Hands the KDC's error on to the caller, e.g. 25 PREAUTH_REQUIRED.
     */
    public KrbException(int code, KRBError error) {
        this(code);
        this.error = error;
    }

    public int returnCode() {
        return returnCode;
    }

    public KRBError getError() {
        return error;
    }
}
