package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1Cipher;
import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1Crypto;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EncryptionTypeBase;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * Encrypted data (RFC 4120 5.2.9):
 * EncryptedData ::= SEQUENCE { etype [0] Int32, kvno [1] UInt32 OPTIONAL, cipher [2] OCTET STRING }
 */
public class EncryptedData {

    private final int etype;

    private final Integer kvno;

    private final byte[] cipher;

    /**
     * Encrypts plain with the key for the key usage (RFC 4120 7.5.1).
     */
    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        etype = key.getEType();
        kvno = key.getKeyVersionNumber();
        cipher = cipherFor(etype).encrypt(plain, key.getBytes(), usage);
    }

    public EncryptedData(DerValue der) throws Asn1Exception, IOException {
        DerValue[] f = der.getFields();
        if (f[0] == null || f[2] == null) {
            throw new Asn1Exception("EncryptedData needs etype and cipher");
        }
        etype = f[0].getInteger();
        kvno = f[1] == null ? null : Integer.valueOf(f[1].getInteger());
        cipher = f[2].getOctetString();
    }

    public DerValue toDer() {
        return DerValue.fields(DerValue.integer(etype),
                kvno == null ? null : DerValue.integer(kvno),
                DerValue.octetString(cipher));
    }

    public byte[] asn1Encode() {
        return toDer().toByteArray();
    }

    /**
     * Decrypts the cipher text with the key for the key usage.
     *
     * @return the plain text, which for the block ciphers may carry padding (see reset)
     */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        EncryptionTypeBase type = cipherFor(etype);
        if (key.getEType() != etype) {
            throw new KrbCryptoException("key etype " + key.getEType() + " is not the data's etype " + etype, true);
        }
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(cipher);
    }

    /**
     * Cuts the padding that follows the first DER value of data.
     *
     * @param derEncoded false: data is not DER and is given back as it is
     */
    public byte[] reset(byte[] data, boolean derEncoded) {
        if (!derEncoded || data.length < 2) {
            return data;
        }
        int length = data[1] & 0xff;
        int headerLength = 2;
        if (length > 0x80) {
            int count = length & 0x7f;
            if (count > 3 || data.length < 2 + count) {
                return data;
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[2 + i] & 0xff);
            }
            headerLength += count;
        }
        int end = headerLength + length;
        return end < data.length ? Arrays.copyOf(data, end) : data;
    }

    public int getEType() {
        return etype;
    }

    public boolean isDesEncType() {
        return isDesEncType(etype);
    }

    public boolean isAES128EncType() {
        return isAES128EncType(etype);
    }

    public boolean isAES256EncType() {
        return isAES256EncType(etype);
    }

    /**
     * The padded DES family: des-cbc-crc, des-cbc-md4, des-cbc-md5 and des3-cbc-sha1-kd.
     */
    public static boolean isDesEncType(int etype) {
        return etype == 1 || etype == 2 || etype == 3 || etype == 16;
    }

    public static boolean isAES128EncType(int etype) {
        return etype == 17;
    }

    public static boolean isAES256EncType(int etype) {
        return etype == 18;
    }

    public static boolean isRc4HMacEncType(int etype) {
        return etype == 23;
    }

    /**
     * The etype's name as RFC 3961/3962/4757 give it.
     */
    public static String encTypeToString(int etype) {
        switch (etype) {
        case 1:
            return "des-cbc-crc";
        case 2:
            return "des-cbc-md4";
        case 3:
            return "des-cbc-md5";
        case 16:
            return "des3-cbc-sha1-kd";
        case 17:
            return "aes128-cts-hmac-sha1-96";
        case 18:
            return "aes256-cts-hmac-sha1-96";
        case 23:
            return "rc4-hmac";
        default:
            return "etype " + etype;
        }
    }

    /**
     * The cipher class of the etype; none: KrbException(14, KDC_ERR_ETYPE_NOSUPP).
     */
    private static EncryptionTypeBase cipherFor(int etype) throws KrbException {
        switch (etype) {
        case 16:
            return new Des3EType();
        case 17:
            return new Aes128CtsHmacSha1Cipher();
        case 18:
            return new Aes256CtsHmacSha1Crypto();
        default:
            throw new KrbException(14);
        }
    }
}
