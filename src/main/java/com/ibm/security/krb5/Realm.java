/*
 * Wraps a realm name as a string and moves it to and from its DER form. Equality and hash use the
 * exact, case-sensitive string.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos realm, a KerberosString on the wire.
 */
public class Realm {

    private final String name;

    /**
     * The name must not be null, because equals and hashCode dereference it.
     */
    public Realm(String name) {
        this.name = name;
    }

    public Realm(DerValue der) throws IOException {
        name = der.getGeneralString();
    }

    public DerValue toDer() {
        return DerValue.generalString(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Realm && name.equals(((Realm) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
