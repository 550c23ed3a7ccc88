/*
 * Holds a Kerberos principal as its name type, '/'-separated components and an optional realm.
 * Text names are split into a realm and components, and DER values are read into or written from
 * the name type and components alone. The realm is never encoded, so a name read from DER has a
 * null realm until setRealm or the array constructor supplies one. Equality and salt both depend
 * on that realm, so code that reads a name must attach its realm before comparing it or deriving a
 * key.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A principal name, "a/b@REALM": PrincipalName ::= SEQUENCE { name-type [0] Int32,
 * name-string [1] SEQUENCE OF KerberosString }. The realm travels beside it.
 */
public class PrincipalName {

    private final int nameType;
    private final String[] components;
    private Realm realm;

    public PrincipalName(String name, int type) throws RealmException {
        // The last '@' splits off the realm, so "a@b@EX" gives realm "EX" and name "a@b".
        int at = name.lastIndexOf('@');
        if (at >= 0) {
            // A trailing '@' is rejected instead of giving an empty realm, while a name with no
            // '@' keeps a null realm.
            if (at == name.length() - 1) {
                throw new RealmException("empty realm: " + name);
            }
            realm = new Realm(name.substring(at + 1));
            name = name.substring(0, at);
        }
        nameType = type;
        // The limit -1 keeps empty components, so "host/" gives ["host", ""] rather than ["host"].
        components = name.split("/", -1);
    }

    public PrincipalName(String[] components, int type, Realm realm) {
        // Cloning stops later changes to the caller's array from changing this name.
        this.components = components.clone();
        nameType = type;
        this.realm = realm;
    }

    public PrincipalName(DerValue der) throws IOException {
        DerValue[] f = der.getFields();
        // Fields are indexed by context tag, and both name-type [0] and name-string [1] are
        // required.
        if (f[0] == null || f[1] == null) {
            throw new IOException("PrincipalName incomplete");
        }
        nameType = f[0].getInteger();
        DerValue[] names = f[1].getSequence();
        components = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            components[i] = names[i].getGeneralString();
        }
    }

    public DerValue toDer() {
        DerValue[] names = new DerValue[components.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = DerValue.generalString(components[i]);
        }
        return DerValue.fields(DerValue.integer(nameType), DerValue.sequence(names));
    }

    public int getNameType() {
        return nameType;
    }

    /**
     * Returns a copy, so callers cannot change the components.
     */
    public String[] getNameStrings() {
        return components.clone();
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public void setRealm(Realm realm) throws RealmException {
        this.realm = realm;
    }

    /**
     * The default salt of RFC 4120 4: the realm followed by the components.
     */
    public String getSalt() {
        // Example: realm "EX.COM" with components ["host", "a"] gives "EX.COMhosta", and a null
        // realm gives just "hosta".
        StringBuilder salt = new StringBuilder(realm == null ? "" : realm.toString());
        for (String component : components) {
            salt.append(component);
        }
        return salt.toString();
    }

    public String getNameString() {
        return String.join("/", components);
    }

    @Override
    public String toString() {
        return realm == null ? getNameString() : getNameString() + "@" + realm;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrincipalName)) {
            return false;
        }
        PrincipalName other = (PrincipalName) o;
        // Name type plays no part in equality, and hashCode uses the components alone, which keeps
        // it consistent with equals.
        return Arrays.equals(components, other.components)
            && (realm == null ? other.realm == null : realm.equals(other.realm));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }
}
