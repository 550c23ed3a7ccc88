/*
 * Each test builds a KerberosTokenConsumer whose Subject holds only the given private credentials,
 * then calls run() on the privileged actions directly for one principal name. The keys action is
 * fed loose KerberosKeys or a KeyTab file, and the ticket action is fed tickets mixed with keys.
 * The callback handler is checked on its own with a fresh consumer.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JAAS side of KerberosTokenConsumer: the principal's keys and ticket taken out of
 * its Subject, and the login callbacks answered.
 */
public class SubjectActionsTest {

    /**
     * SERVICE and OTHER share a realm and differ only in host, so selection has to compare the
     * whole name.
     */
    private static final String SERVICE = "HTTP/www.example.com@EXAMPLE.COM";
    private static final String OTHER = "HTTP/other.example.com@EXAMPLE.COM";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static KerberosKey key(String principal, int etype) {
        // The first key byte is the etype, so keys of different types never have equal contents;
        // every key has version 2.
        return new KerberosKey(new KerberosPrincipal(principal), new byte[] {(byte) etype, 1}, etype, 2);
    }

    private static KerberosTicket ticket(String client) {
        // The session key is 16 zero bytes of type 17 with all 32 flags clear; the end time is one
        // hour (3600000 ms) after now, and renew-till and addresses are null.
        return new KerberosTicket(new byte[] {0x61, 0}, new KerberosPrincipal(client),
            new KerberosPrincipal("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), new byte[16], 17, new boolean[32],
            new Date(), new Date(), new Date(System.currentTimeMillis() + 3600000L), null, null);
    }

    private static KerberosTokenConsumer consumer(Object... credentials) {
        KerberosTokenConsumer k = new KerberosTokenConsumer();
        Set<Object> privates = new HashSet<Object>();
        for (Object c : credentials) {
            privates.add(c);
        }
        // The Subject is not read-only, and its principal and public credential sets are empty, so
        // only the private set carries credentials.
        KerberosTokenConsumer.setSubject(k, new Subject(false, new HashSet<>(), new HashSet<>(), privates));
        return k;
    }

    @Test
    public void keysActionPicksOnlyThePrincipalsKeys() throws Exception {
        KerberosKey aes128 = key(SERVICE, 17);
        KerberosKey aes256 = key(SERVICE, 18);
        // Another principal's key and a ticket are mixed in to show that both are skipped.
        KerberosTokenConsumer k = consumer(aes128, key(OTHER, 17), aes256, ticket(SERVICE));
        KerberosKey[] keys = new KeysPrivilegedAction(k, SERVICE).run();
        assertEquals(2, keys.length);
        // The keys are compared as sets, so the order they come back in does not matter.
        assertEquals(new HashSet<Object>(java.util.Arrays.asList(aes128, aes256)),
            new HashSet<Object>(java.util.Arrays.asList(keys)));
        // Both an unknown principal and a consumer with no Subject give null, not an empty array.
        assertNull(new KeysPrivilegedAction(k, "HTTP/nowhere.example.com@EXAMPLE.COM").run());
        assertNull(new KeysPrivilegedAction(new KerberosTokenConsumer(), SERVICE).run());
    }

    @Test
    public void keysActionTakesThePrincipalsKeysOutOfAKeyTab() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Keytab file format version 0x0502 header.
        out.writeShort(0x0502);
        byte[] aes128 = new byte[16];
        aes128[0] = 17;
        // Two entries with etype 17: one for SERVICE, whose key starts with 17, and one for the
        // other host, whose key is all zeros.
        CredentialsTest.entry(out, "EXAMPLE.COM", new String[] {"HTTP", "www.example.com"}, 2, -1, 17, aes128);
        CredentialsTest.entry(out, "EXAMPLE.COM", new String[] {"HTTP", "other.example.com"}, 2, -1, 17, new byte[16]);
        File file = tmp.newFile("krb5.keytab");
        Files.write(file.toPath(), bytes.toByteArray());
        // An unbound KeyTab is not tied to one principal, so the action must pick out the SERVICE
        // entries itself.
        KerberosTokenConsumer k = consumer(KeyTab.getUnboundInstance(file), ticket(SERVICE));
        KerberosKey[] keys = new KeysPrivilegedAction(k, SERVICE).run();
        assertEquals(1, keys.length);
        assertEquals(17, keys[0].getKeyType());
        // The leading 17 in the key bytes shows the SERVICE entry was used, not the zero key of
        // the other host.
        assertArrayEquals(aes128, keys[0].getEncoded());
    }

    @Test
    public void ticketActionPicksTheTicketWhoseClientIsThePrincipal() throws Exception {
        KerberosTicket mine = ticket(SERVICE);
        KerberosTokenConsumer k = consumer(ticket(OTHER), key(SERVICE, 17), mine);
        // assertSame demands the very ticket object whose client is SERVICE, with the other ticket
        // and the key passed over.
        assertSame(mine, new TicketPrivilegedAction(k, SERVICE).run());
        // A Subject that holds only another client's ticket yields null.
        assertNull(new TicketPrivilegedAction(consumer(ticket(OTHER)), SERVICE).run());
        assertNull(new TicketPrivilegedAction(new KerberosTokenConsumer(), SERVICE).run());
    }

    @Test
    public void callbackHandlerAnswersNameAndPasswordOnly() throws Exception {
        char[] password = "secret".toCharArray();
        PasswordCallbackHandler handler = new PasswordCallbackHandler(new KerberosTokenConsumer(), SERVICE, password);
        NameCallback name = new NameCallback("name");
        PasswordCallback pass = new PasswordCallback("password", false);
        handler.handle(new Callback[] {name, pass});
        assertEquals(SERVICE, name.getName());
        // The handler sets the password given at construction, with the same characters.
        assertArrayEquals(password, pass.getPassword());
        try {
            // Any callback other than a name or password callback must raise
            // UnsupportedCallbackException.
            handler.handle(new Callback[] {new TextOutputCallback(TextOutputCallback.INFORMATION, "hi")});
            fail("answered a TextOutputCallback");
        } catch (UnsupportedCallbackException expected) {
            // refused as it should be
        }
    }
}
