/*
 * Holds a key type, its key bytes and an optional key version. A key is derived from a password
 * and salt by the etype's string-to-key function (etypes 16, 17 and 18 only), or built from raw
 * bytes or from a DER value. Password-derived and DER-read keys carry no key version.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1Cipher;
import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1Crypto;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A Kerberos key (RFC 4120 5.2.9):
 * EncryptionKey ::= SEQUENCE { keytype [0] Int32, keyvalue [1] OCTET STRING }
 */
public class EncryptionKey {

    // RFC 3962 4: the iteration count when no s2kparams are given
    private static final int DEFAULT_ITERATIONS = 4096;

    private final int keyType;

    private final byte[] keyValue;

    private final Integer kvno;

    public EncryptionKey(String password, String salt) throws KrbException {
        // The default etype 16 is des3-cbc-sha1-kd.
        this(password, salt, 16);
    }

    public EncryptionKey(String password, String salt, int etype) throws KrbException {
        this(password, salt, etype, null);
    }

    /**
     * Derives the key of the etype from the password (RFC 3961 string-to-key).
     *
     * @param s2kparams the AES iteration count, 4 bytes big-endian (RFC 3962); null: 4096
     */
    public EncryptionKey(String password, String salt, int etype, byte[] s2kparams)
            throws KrbException {
        // Only the first 4 bytes of s2kparams are read, big-endian; fewer than 4 throw
        // BufferUnderflowException. For example, {0,0,0x10,0} gives 4096. The count is used by
        // etypes 17 and 18 only.
        int iterations = s2kparams == null ? DEFAULT_ITERATIONS : ByteBuffer.wrap(s2kparams).getInt();
        switch (etype) {
        case 16:
            keyValue = Des3EType.stringToKey(password, salt);
            break;
        case 17:
            keyValue = Aes128CtsHmacSha1Cipher.stringToKey(password, salt, iterations);
            break;
        case 18:
            keyValue = Aes256CtsHmacSha1Crypto.pbkdf2Key(password, salt, iterations);
            break;
        default:
            // Any other etype fails with KDC_ERR_ETYPE_NOSUPP before a field is set.
            throw new KrbException(14);
        }
        keyType = etype;
        kvno = null;
    }

    public EncryptionKey(byte[] key, int etype, Integer kvno) {
        // Cloned, so the caller's array and destroy() do not affect each other.
        this.keyValue = key.clone();
        this.keyType = etype;
        this.kvno = kvno;
    }

    public EncryptionKey(DerValue der) throws Asn1Exception, IOException {
        DerValue[] f = der.getFields();
        if (f[0] == null || f[1] == null) {
            throw new Asn1Exception("EncryptionKey needs keytype and keyvalue");
        }
        keyType = f[0].getInteger();
        keyValue = f[1].getOctetString();
        kvno = null;
    }

    public DerValue toDer() {
        return DerValue.fields(DerValue.integer(keyType), DerValue.octetString(keyValue));
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        // The internal array itself, so destroy() also zeroes what callers hold.
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /**
     * Zeroes the key bytes.
     */
    public void destroy() {
        // The type and key version are kept; only the key bytes become zeros.
        Arrays.fill(keyValue, (byte) 0);
    }
}
