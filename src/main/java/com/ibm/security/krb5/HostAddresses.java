/*
 * Converts between an array of InetAddress and the HostAddresses DER sequence. When reading, the
 * address type is checked and the address bytes go to InetAddress.getByAddress. When writing, the
 * type comes from each address's class. Both the constructor and the getter copy the array.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * HostAddresses ::= SEQUENCE OF HostAddress,
 * HostAddress ::= SEQUENCE { addr-type [0] Int32, address [1] OCTET STRING }.
 * Only IPv4 (2) and IPv6 (24) addresses are kept; other types are skipped when read.
 */
public class HostAddresses {

    private final InetAddress[] addresses;

    public HostAddresses(InetAddress[] addresses) {
        // Cloned, so later changes to the caller's array do not reach this object.
        this.addresses = addresses.clone();
    }

    public HostAddresses(DerValue der) throws IOException {
        List<InetAddress> list = new ArrayList<InetAddress>();
        for (DerValue entry : der.getSequence()) {
            DerValue[] f = entry.getFields();
            if (f[0] == null || f[1] == null) {
                throw new IOException("HostAddress incomplete");
            }
            int type = f[0].getInteger();
            if (type == 2 || type == 24) {
                // getByAddress takes 4 or 16 bytes; any other length throws UnknownHostException,
                // an IOException.
                list.add(InetAddress.getByAddress(f[1].getOctetString()));
            }
        }
        addresses = list.toArray(new InetAddress[list.size()]);
    }

    public DerValue toDer() {
        DerValue[] entries = new DerValue[addresses.length];
        for (int i = 0; i < entries.length; i++) {
            // An Inet6Address is written as type 24 and any other address as 2.
            int type = addresses[i] instanceof Inet6Address ? 24 : 2;
            entries[i] = DerValue.fields(DerValue.integer(type),
                DerValue.octetString(addresses[i].getAddress()));
        }
        return DerValue.sequence(entries);
    }

    public InetAddress[] getInetAddresses() {
        return addresses.clone();
    }
}
