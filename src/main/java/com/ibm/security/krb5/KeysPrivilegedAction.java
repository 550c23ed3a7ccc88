package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSException;

/**
 * Picks the KerberosKeys of a principal out of the consumer's Subject, and out of the
 * KeyTabs a keytab login leaves there: null when there is no Subject or it holds none
 * of that principal.
 */
public class KeysPrivilegedAction implements PrivilegedExceptionAction<KerberosKey[]> {

    private final KerberosTokenConsumer consumer;
    private final String principal;

    public KeysPrivilegedAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    @Override
    public KerberosKey[] run() throws GSSException {
        Subject subject = KerberosTokenConsumer.getSubject(consumer);
        if (subject == null) {
            return null;
        }
        List<KerberosKey> keys = new ArrayList<KerberosKey>();
        for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
            if (principal.equals(key.getPrincipal().getName())) {
                keys.add(key);
            }
        }
        for (KeyTab keyTab : subject.getPrivateCredentials(KeyTab.class)) {
            for (KerberosKey key : keyTab.getKeys(new KerberosPrincipal(principal))) {
                keys.add(key);
            }
        }
        return keys.isEmpty() ? null : keys.toArray(new KerberosKey[keys.size()]);
    }
}
