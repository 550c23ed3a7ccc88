/*
 * Carries a Kerberos AP error code, optionally with a message looked up by key in the general
 * resource bundle.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

import java.text.MessageFormat;

public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        // The looked-up text is a MessageFormat pattern, so args fill placeholders such as {0}.
        super(code, MessageFormat.format(PropertyResource.getGeneralInstance().getString(key), args), false);
    }
}
