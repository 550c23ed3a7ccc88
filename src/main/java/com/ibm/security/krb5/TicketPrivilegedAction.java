package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;

/**
 * Picks the KerberosTicket whose client is the principal out of the consumer's Subject:
 * null when there is no Subject or it holds no such ticket.
 */
public class TicketPrivilegedAction implements PrivilegedExceptionAction<KerberosTicket> {

    private final KerberosTokenConsumer consumer;
    private final String principal;

    public TicketPrivilegedAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    @Override
    public KerberosTicket run() throws GSSException {
        Subject subject = KerberosTokenConsumer.getSubject(consumer);
        if (subject == null) {
            return null;
        }
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            if (principal.equals(ticket.getClient().getName())) {
                return ticket;
            }
        }
        return null;
    }
}
