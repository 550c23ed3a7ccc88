/*
 * Holds AP options as KerberosFlags, and the no-argument form starts with 32 cleared bits.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

public class APOptions extends KerberosFlags {

    public APOptions() {
        super(new boolean[32]);
    }

    public APOptions(boolean[] bits) {
        super(bits);
    }

    public APOptions(DerValue der) throws IOException {
        super(der);
    }
}
