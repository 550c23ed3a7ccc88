/*
 * Holds either a ticket with its session key, built from the parts of a JAAS KerberosTicket, or a
 * principal's long-term keys with no ticket. getServiceCreds reads a keytab into a buffer, walks
 * its length-prefixed entries, keeps the keys whose principal equals the wanted one, and wraps
 * them with the keys-only constructor. getServiceKey then picks from those keys by etype and
 * highest key version. serviceKeys is the only field that can change after construction;
 * setServiceKeys replaces it.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A ticket with its session key, and/or the long-term keys of a service principal.
 */
public class Credentials {

    private static final String DEFAULT_KEYTAB = "/etc/krb5.keytab";
    private static final int KRB_NT_PRINCIPAL = 1;
    private static final int KRB_NT_SRV_INST = 2;
    /* KRB_AP_ERR_NOKEY: service key not available */
    private static final int NO_KEY = 45;

    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final TicketFlags flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;
    private final HostAddresses addresses;
    /**
     * Not final because the keys-only constructor and setServiceKeys assign it after construction;
     * while it is null, getServiceKey throws 45.
     */
    private EncryptionKey[] serviceKeys;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
            TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, HostAddresses addresses) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.addresses = addresses;
    }

    /**
     * From the parts of a JAAS KerberosTicket; absent times and addresses may be null.
     */
    public Credentials(byte[] ticket, String client, String server, byte[] sessionKey, int keyType,
            boolean[] flags, Date authTime, Date startTime, Date endTime, Date renewTill,
            InetAddress[] addresses) throws KrbException, IOException {
        // The client gets name type 1 and the server type 2. Null flags become an empty
        // TicketFlags, and the session key carries no key version.
        this(new Ticket(ticket), new PrincipalName(client, KRB_NT_PRINCIPAL),
            new PrincipalName(server, KRB_NT_SRV_INST), new EncryptionKey(sessionKey, keyType, null),
            flags == null ? new TicketFlags() : new TicketFlags(flags), time(authTime), time(startTime),
            time(endTime), time(renewTill), addresses == null ? null : new HostAddresses(addresses));
    }

    /**
     * The long-term keys of a principal, without a ticket.
     */
    public Credentials(String principal, EncryptionKey[] keys) throws KrbException {
        // Every ticket field, the session key included, is null here, so getSessionKey gives null
        // for these credentials.
        this(null, new PrincipalName(principal, KRB_NT_PRINCIPAL), null, null, null, null, null, null, null, null);
        serviceKeys = keys;
    }

    private static KerberosTime time(Date date) {
        return date == null ? null : new KerberosTime(date);
    }

    /**
     * Reads the keys of a principal ("name/instance@REALM") from an MIT keytab file
     * (format version 0x0502); a null file is the default keytab. A principal with
     * no key there gives KrbException(45).
     */
    public static Credentials getServiceCreds(String principal, File keytab) throws KrbException, IOException {
        PrincipalName wanted = new PrincipalName(principal, KRB_NT_PRINCIPAL);
        File file = keytab != null ? keytab : new File(DEFAULT_KEYTAB);
        // The whole file is read into memory. ByteBuffer defaults to big-endian, which the
        // keytab's shorts and ints are read as.
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        List<EncryptionKey> keys = new ArrayList<EncryptionKey>();
        try {
            if (in.getShort() != 0x0502) {
                throw new IOException("not a keytab of version 0x0502: " + file);
            }
            // Each entry starts with a 4-byte size; fewer trailing bytes end the walk without
            // error.
            while (in.remaining() >= 4) {
                int size = in.getInt();
                if (size == 0) {
                    break;
                }
                if (size < 0) {
                    // a hole left by a deleted entry
                    in.position(in.position() - size);
                    continue;
                }
                // The slice gives readEntry exactly size bytes, so it cannot read into the next
                // entry; slice does not move in's position, hence the explicit advance. A size
                // beyond the buffer throws IndexOutOfBoundsException.
                ByteBuffer entry = in.slice(in.position(), size);
                in.position(in.position() + size);
                EncryptionKey key = readEntry(entry, wanted);
                if (key != null) {
                    keys.add(key);
                }
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            // Short reads give BufferUnderflowException, and a position past the limit gives
            // IllegalArgumentException; all become this IOException.
            throw new IOException("keytab malformed: " + file, e);
        }
        // Also reached for a keytab with no entries at all.
        if (keys.isEmpty()) {
            throw new KrbException(NO_KEY);
        }
        return new Credentials(principal, keys.toArray(new EncryptionKey[keys.size()]));
    }

    /**
     * One keytab entry: its key when the entry is the wanted principal's, else null.
     */
    private static EncryptionKey readEntry(ByteBuffer entry, PrincipalName wanted) {
        // The component count is an unsigned 16-bit value, and the realm is stored before the
        // components.
        String[] components = new String[entry.getShort() & 0xffff];
        Realm realm = new Realm(counted(entry));
        for (int i = 0; i < components.length; i++) {
            components[i] = counted(entry);
        }
        int nameType = entry.getInt();
        entry.getInt(); // timestamp
        // The 8-bit key version gives way to the trailing 32-bit one when at least 4 bytes remain
        // and it is nonzero. For example, version 259 is stored as byte 3 and int 259, and 259 is
        // kept.
        int kvno = entry.get() & 0xff;
        int keyType = entry.getShort() & 0xffff;
        byte[] keyBytes = new byte[entry.getShort() & 0xffff];
        entry.get(keyBytes);
        if (entry.remaining() >= 4) {
            int kvno32 = entry.getInt();
            if (kvno32 != 0) {
                kvno = kvno32;
            }
        }
        // The entry is read in full before the comparison, so non-matching entries are skipped
        // only after parsing.
        if (!new PrincipalName(components, nameType, realm).equals(wanted)) {
            return null;
        }
        return new EncryptionKey(keyBytes, keyType, Integer.valueOf(kvno));
    }

    private static String counted(ByteBuffer entry) {
        // A counted string is an unsigned 16-bit length followed by that many UTF-8 bytes.
        byte[] b = new byte[entry.getShort() & 0xffff];
        entry.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The service key of the etype; of several, the one of the highest key version.
     * None of that etype gives KrbException(45).
     */
    public EncryptionKey getServiceKey(int etype) throws KrbException {
        EncryptionKey found = null;
        if (serviceKeys != null) {
            for (EncryptionKey key : serviceKeys) {
                // Strictly greater, so of keys with equal versions the first one read is kept.
                if (key.getEType() == etype && (found == null || version(key) > version(found))) {
                    found = key;
                }
            }
        }
        if (found == null) {
            throw new KrbException(NO_KEY);
        }
        return found;
    }

    private static long version(EncryptionKey key) {
        Integer kvno = key.getKeyVersionNumber();
        // The version is treated as unsigned 32-bit, so int -1 ranks as 4294967295, above all
        // positive versions. A null version gives -1 and ranks below every other.
        return kvno == null ? -1 : kvno.intValue() & 0xffffffffL;
    }

    public void setServiceKeys(EncryptionKey[] keys) {
        serviceKeys = keys;
    }

    /**
     * The ticket's session key, or null for credentials of keys only.
     */
    public EncryptionKey getSessionKey() {
        return sessionKey;
    }
}
