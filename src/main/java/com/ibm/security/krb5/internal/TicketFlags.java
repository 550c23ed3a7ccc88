/*
 * Ticket flags read from DER or given as bits; the no-argument form starts with 32 cleared flags.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

public class TicketFlags extends KerberosFlags {

    public TicketFlags() {
        super(new boolean[32]);
    }

    public TicketFlags(boolean[] bits) {
        super(bits);
    }

    public TicketFlags(DerValue der) throws IOException {
        super(der);
    }
}
