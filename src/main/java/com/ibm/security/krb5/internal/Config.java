/*
 * Reads a krb5.conf line by line into two maps. [libdefaults] key/value pairs feed defaultEtype,
 * which turns etype names or numbers into etype numbers. The kdc entries of each realm block in
 * [realms] feed getKdcList. Other sections and keys are ignored.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The krb5.conf named by the system property java.security.krb5.conf, else
 * /etc/krb5.conf: the [libdefaults] values and the kdc entries of each realm in [realms].
 */
public class Config {

    private final Map<String, String> libdefaults = new HashMap<String, String>();

    private final Map<String, List<String>> kdcs = new HashMap<String, List<String>>();

    private Config(List<String> lines) {
        // section holds the whole header line, such as "[realms]", and realm names the realm whose
        // "{" block is open.
        String section = "";
        String realm = null;
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with '#' or ';' are skipped.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[")) {
                section = line;
                // A new section header closes any open realm block.
                realm = null;
                continue;
            }
            int eq = line.indexOf('=');
            // A line without '=' keeps the whole line as key and "" as value.
            String key = eq < 0 ? line : line.substring(0, eq).trim();
            String value = eq < 0 ? "" : line.substring(eq + 1).trim();
            // eq > 0 requires a non-empty key, and a repeated key overwrites the earlier value.
            if (section.equals("[libdefaults]") && eq > 0) {
                libdefaults.put(key, value);
            } else if (section.equals("[realms]")) {
                // "EX.COM = {" opens the block for EX.COM, and a lone "}" closes it.
                if (value.equals("{")) {
                    realm = key;
                } else if (line.equals("}")) {
                    realm = null;
                } else if (realm != null && key.equals("kdc")) {
                    // Each kdc line in a block is appended in file order, so a realm can list
                    // several KDCs.
                    kdcs.computeIfAbsent(realm, r -> new ArrayList<String>()).add(value);
                }
            }
        }
    }

    public static Config getInstance() throws KrbException {
        String file = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        try {
            return new Config(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Any read failure, including a missing file, becomes a KrbException with code 60.
            throw new KrbException(60, "cannot read " + file + ": " + e, true);
        }
    }

    /**
     * The etype list of a [libdefaults] key (names or numbers, separated by
     * spaces or commas); null when the key is absent or names no known etype.
     */
    public int[] defaultEtype(String key) {
        String value = libdefaults.get(key);
        if (value == null) {
            return null;
        }
        List<Integer> etypes = new ArrayList<Integer>();
        // Runs of spaces or commas separate entries, so "aes256-cts, rc4-hmac 17" gives [18, 23,
        // 17].
        for (String name : value.split("[\\s,]+")) {
            int etype = etypeOf(name);
            // Unknown names give -1 and "0" gives 0, and both are dropped, so a value naming
            // nothing known returns null.
            if (etype > 0) {
                etypes.add(etype);
            }
        }
        return etypes.isEmpty() ? null : etypes.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int etypeOf(String name) {
        switch (name.toLowerCase()) {
        case "des-cbc-crc":
            return 1;
        case "des-cbc-md5":
            return 3;
        case "des3-cbc-sha1":
        case "des3-hmac-sha1":
            return 16;
        case "aes128-cts-hmac-sha1-96":
        case "aes128-cts":
            return 17;
        case "aes256-cts-hmac-sha1-96":
        case "aes256-cts":
            return 18;
        case "rc4-hmac":
        case "arcfour-hmac":
            return 23;
        default:
            // At most nine digits are accepted, so parseInt cannot overflow.
            return name.matches("\\d{1,9}") ? Integer.parseInt(name) : -1;
        }
    }

    /**
     * The kdc entries (host[:port]) of the realm, or null.
     */
    public String[] getKdcList(String realm) {
        List<String> list = kdcs.get(realm);
        // Returns a fresh array each call, so callers cannot change the stored list.
        return list == null ? null : list.toArray(new String[list.size()]);
    }
}
