/*
 * Writes krb5.conf text through Krb5ConfRule, which points the config property at the file, then
 * loads it with Config.getInstance. The tests check how etype lists and realm kdc lists are read,
 * and that a missing file gives a KrbException.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.ibm.security.krb5.KrbException;

import org.junit.Rule;
import org.junit.Test;

public class ConfigTest {

    @Rule
    public Krb5ConfRule conf = new Krb5ConfRule();

    private Config read(String text) throws Exception {
        conf.write(text);
        return Config.getInstance();
    }

    @Test
    public void readsEtypeListsAndRealmKdcs() throws Exception {
        Config config = read("# comment\n[libdefaults]\n default_realm = EXAMPLE.COM\n"
            + " default_tkt_enctypes = aes256-cts des3-hmac-sha1, rc4-hmac,17 des-cbc-crc\n"
            + " permitted_enctypes = des3-cbc-sha1 aes128-cts-hmac-sha1-96 arcfour-hmac 3\n"
            + "[realms]\n EXAMPLE.COM = {\n  kdc = kdc1.example.com:750\n  kdc = kdc2.example.com\n"
            + "  admin_server = kdc1.example.com\n }\n OTHER.ORG = {\n  kdc = kdc.other.org\n }\n");
        // Names map to numbers (aes256-cts 18, des3-hmac-sha1 16, rc4-hmac 23, des-cbc-crc 1), a
        // literal 17 is kept, commas and spaces both separate entries, and the written order is
        // kept.
        assertArrayEquals(new int[] {18, 16, 23, 17, 1}, config.defaultEtype("default_tkt_enctypes"));
        // Alias names give the same numbers: des3-cbc-sha1 16, aes128-cts-hmac-sha1-96 17 and
        // arcfour-hmac 23.
        assertArrayEquals(new int[] {16, 17, 23, 3}, config.defaultEtype("permitted_enctypes"));
        // A key that is absent from libdefaults yields null, not an empty array.
        assertNull(config.defaultEtype("default_tgs_enctypes"));
        // Repeated kdc lines are kept in order with any port left in the string, and admin_server
        // is not added.
        assertArrayEquals(new String[] {"kdc1.example.com:750", "kdc2.example.com"},
            config.getKdcList("EXAMPLE.COM"));
        assertArrayEquals(new String[] {"kdc.other.org"}, config.getKdcList("OTHER.ORG"));
        assertNull(config.getKdcList("NONE.NET"));
    }

    @Test(expected = KrbException.class)
    public void unreadableFileIsAKrbException() throws Exception {
        // Null sets the property to a krb5.conf path that does not exist.
        conf.write(null);
        // The file is read by getInstance, so the KrbException comes from this call.
        Config.getInstance();
    }
}
