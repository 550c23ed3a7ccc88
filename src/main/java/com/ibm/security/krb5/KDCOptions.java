/*
 * Kerberos KDC option flags, built empty, from a boolean array, or from DER, all by KerberosFlags.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class KDCOptions extends KerberosFlags {

    public KDCOptions() {
        // Thirty-two false bits: every option off.
        super(new boolean[32]);
    }

    public KDCOptions(boolean[] bits) {
        super(bits);
    }

    public KDCOptions(DerValue der) throws IOException {
        super(der);
    }
}
