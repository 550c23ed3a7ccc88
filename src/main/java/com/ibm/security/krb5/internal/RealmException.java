/*
 * Signals a realm error as a KrbException with code 0 and the given text.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(String text) {
        super(0, text, true);
    }
}
