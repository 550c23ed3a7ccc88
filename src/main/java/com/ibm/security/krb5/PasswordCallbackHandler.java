/*
 * Answers JAAS name and password callbacks with the principal and password fixed at construction,
 * so a login module can authenticate without prompting anyone.
 */
package com.ibm.security.krb5;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Gives a JAAS login module the principal and password that KerberosTokenConsumer logs in with.
 */
public class PasswordCallbackHandler implements CallbackHandler {

    private final String principal;
    private final char[] password;

    public PasswordCallbackHandler(KerberosTokenConsumer consumer, String principal, char[] password) {
        this.principal = principal;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are filled in array order, and the first one that is neither a name nor a
        // password callback stops the loop.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(principal);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                // Callbacks earlier in the array have already been filled when this is thrown.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
