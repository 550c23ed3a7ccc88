/*
 * Tests PrincipalName as built from "component/component@REALM" strings plus a name type. It
 * covers the accessors and string forms, the salt, equality and the DER round trip.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.ibm.security.util.DerValue;

import org.junit.Test;

public class PrincipalNameTest {

    @Test
    public void parsesComponentsAndRealm() throws Exception {
        // The second constructor argument becomes the name type.
        PrincipalName p = new PrincipalName("HTTP/web.example.com@EXAMPLE.COM", 3);
        assertArrayEquals(new String[] {"HTTP", "web.example.com"}, p.getNameStrings());
        assertEquals(new Realm("EXAMPLE.COM"), p.getRealm());
        assertEquals("EXAMPLE.COM", p.getRealmString());
        assertEquals("HTTP/web.example.com", p.getNameString());
        assertEquals("HTTP/web.example.com@EXAMPLE.COM", p.toString());

        // A name without '@' has a null realm and prints without one until setRealm supplies it.
        PrincipalName bare = new PrincipalName("alice", 1);
        assertNull(bare.getRealm());
        assertEquals("alice", bare.toString());
        bare.setRealm(new Realm("EXAMPLE.COM"));
        assertEquals("alice@EXAMPLE.COM", bare.toString());
    }

    @Test
    public void saltIsRealmThenComponents() throws Exception {
        // The salt is the realm followed by each component, joined with no separators.
        assertEquals("EXAMPLE.COMHTTPweb.example.com",
            new PrincipalName("HTTP/web.example.com@EXAMPLE.COM", 3).getSalt());
        assertEquals("EXAMPLE.COMalice", new PrincipalName("alice@EXAMPLE.COM", 1).getSalt());
    }

    @Test
    public void equalityComparesComponentsAndRealmNotType() throws Exception {
        // Names with types 1 and 2 are equal, because only the components and the realm are
        // compared.
        assertEquals(new PrincipalName("a/b@R", 1), new PrincipalName("a/b@R", 2));
        assertNotEquals(new PrincipalName("a/b@R", 1), new PrincipalName("a/b@S", 1));
        assertNotEquals(new PrincipalName("a/b@R", 1), new PrincipalName("a/c@R", 1));
    }

    @Test
    public void derCarriesTypeAndComponentsButNoRealm() throws Exception {
        PrincipalName p = new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 2);
        // toDer carries only the name type and the components, so the decoded copy has no realm.
        PrincipalName back = new PrincipalName(new DerValue(p.toDer().toByteArray()));
        assertEquals(2, back.getNameType());
        assertArrayEquals(p.getNameStrings(), back.getNameStrings());
        assertNull(back.getRealm());
    }
}
