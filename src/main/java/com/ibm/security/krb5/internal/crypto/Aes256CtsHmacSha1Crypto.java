/*
 * Implements a Kerberos encryption type that uses AES with a 32-byte key and a 12-byte truncated
 * HMAC. encrypt puts a random 16-byte confounder in front of the plaintext, encrypts the result
 * and appends a MAC computed over the confoundered plaintext; decrypt splits that MAC off,
 * decrypts, verifies the MAC and strips the confounder. For each call, a cipher key and an HMAC
 * key are derived from the base key through deriveKey, which n-folds a constant and chains block
 * encryptions under the base key. Password keys come from pbkdf2Key, which runs an in-class PBKDF2
 * and then passes its output through deriveKey. Algorithm names and diagnostic texts are looked up
 * by index in the static messages table.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes256CtsHmacSha1Crypto extends EncryptionTypeBase {

	public static final int usage1 = 1;
	public static final int usage2 = 2;
	public static final int usage3 = 3;
	public static final int usage4 = 4;
	public static final int usage5 = 5;
	public static final int usage6 = 6;
	public static final int usage7 = 7;
	public static final int usage8 = 8;
	public static final int usage9 = 9;
	public static final int usage10 = 10;
	public static final int usage11 = 11;
	public static final int usage12 = 12;
	public static final int usage13 = 13;
	public static final int usage14 = 14;
	public static final int usage15 = 15;
	public static final int usage16 = 16;
	public static final int usage17 = 17;
	public static final int usage18 = 18;
	public static final int usage19 = 19;
	public static final int usage20 = 20;
	public static final int usage21 = 21;
	public static final int usage22 = 22;
	public static final int usage23 = 23;
	public static final int usage24 = 24;

	/**
	 * Marker bytes that go in the fifth byte of the usage buffer: encrypt and decrypt derive the
	 * cipher key with encryptionUsage and the HMAC key with integrityUsage, so one base key and
	 * usage number yield two different keys.
	 */
	public static final byte checksumUsage = (byte) 0x99;
	public static final byte encryptionUsage = (byte) 0xAA;
	public static final byte integrityUsage = (byte) 0x55;

	/**
	 * The confounder is one AES block, and the MAC is the first 12 bytes of the full HMAC output;
	 * decrypt relies on MAC_SIZE to split the trailing MAC off the cipher text.
	 */
	public static final int CONFOUNDER_SIZE = 16;
	public static final int MAC_SIZE = 12;
	public static final int CHECKSUM_SIZE = 12;
	public static final int DEFAULT_ITERATIONS = 4096;
	public static final int MAX_ITERATIONS = 1000000;

	/**
	 * Shared by every instance and thread: hmacWithMac stores the Mac here and hmacSha1Truncated
	 * reads it, which is why both methods are static synchronized on the class.
	 */
	public static Mac mac = null;

	public static final int KEY_SIZE_BYTES = 32;
	public static final int SEED_SIZE = KEY_SIZE_BYTES;

	// "kerberos", the constant of the string-to-key derivation (RFC 3962 4)
	private static final byte[] KERBEROS = new byte[] { 0x6b, 0x65, 0x72, 0x62, 0x65,
			0x72, 0x6f, 0x73 };
	/**
	 * All-zero 16-byte IV, used by the cipher helpers and by encrypt and decrypt whenever the
	 * caller passes a null iv.
	 */
	private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Built at class load by the same character helpers as messages; pbkdf2Key uses it to encode
	 * the password and salt.
	 */
	private static Charset charset = Charset.forName(fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))));

	private static String debugPrefix = fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars(""))));
	/**
	 * Indexed table of algorithm names and diagnostic texts; every lookup below, such as
	 * messages[6] for the Mac or messages[13] for the key algorithm, depends on these exact
	 * positions.
	 */
	private static String[] messages = {
	/* 0 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 1 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 2 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 3 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 4 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 5 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 6 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 7 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 8 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 9 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 10 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 11 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 12 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 13 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 14 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 15 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 16 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 17 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 18 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 19 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 20 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 21 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 22 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 23 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 24 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 25 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 26 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 27 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 28 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 29 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 30 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars("")))),
			/* 31 */fromXoredChars(toXoredChars(fromMaskedChars(toMaskedChars(""))))
	};

	/**
	 * Holds the plaintext of the last successful decrypt on this instance; it stays null until
	 * then, and a failed decrypt leaves the earlier value in place.
	 */
	private byte[] decrypted = null;

	public Aes256CtsHmacSha1Crypto() {
	}

	@Override
	public int eType() {
		return 18;
	}

	/**
	 * Ignores its argument and returns what the last decrypt stored, so it must be called after
	 * decrypt on the same instance.
	 */
	@Override
	public final byte[] decryptedData(byte[] data) {
		return decrypted;
	}

	@Override
	public int confounderSize() {
		return CONFOUNDER_SIZE;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return 16;
	}

	@Override
	public byte[] calculateChecksum(byte[] data, int usage)
			throws KrbCryptoException {
		return null;
	}

	@Override
	public int checksumSize() {
		return -1;
	}

	@Override
	public int checksumType() {
		return -1;
	}

	@Override
	public int keyType() {
		return 18;
	}

	@Override
	public int keySize() {
		return KEY_SIZE_BYTES;
	}

	/**
	 * Only the overloads that take a usage number do any work; the overloads without usage pass
	 * messages[11] to throwUnsupportedOperationException.
	 */
	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv)
			throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[11]);
		return null;
	}

	@Override
	public final void decrypt(byte[] ciphertext, byte[] key, byte[] iv)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[11]);
	}

	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] key)
			throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[11]);
		return null;
	}

	@Override
	public final void decrypt(byte[] cipherText, byte[] key)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[11]);
	}

	/**
	 * Passing a null iv makes the four-argument decrypt fall back to ZERO_IV.
	 */
	@Override
	public final void decrypt(byte[] cipherText, byte[] key, int usage)
			throws KrbApErrException, KrbCryptoException {
		this.decrypt(cipherText, key, null, usage);
	}

	/**
	 * Expects cipher text laid out as encrypt produces it: the encrypted confounder and plaintext,
	 * followed by the 12-byte MAC.
	 */
	@Override
	public final void decrypt(byte[] cipherText, byte[] key, byte[] iv,
			int usage) throws KrbApErrException, KrbCryptoException {

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug krb5debug = new Krb5Debug(messages[4]
					+ Thread.currentThread().getName() + messages[9]);
			krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[5] + usage);
		}

		checkArguments(cipherText, key, iv, usage);

		// The cipher text must at least hold the MAC; a 12-byte input therefore leaves an empty
		// part to decrypt.
		if (cipherText.length < MAC_SIZE) {
			I18NException.throwIllegalArgumentException(messages[10]);
		}

		if (iv == null) {
			iv = ZERO_IV;
		}

		byte[] keyToUse = null;
		byte[] hMacKey = null;

		try {
			// 4-byte big-endian usage followed by the key derivation marker byte
			byte[] usageBuffer = new byte[5];
			putIntBigEndian(usage, usageBuffer);

			// For a 60-byte cipher text, bytes 0 to 47 go to the cipher and bytes 48 to 59 are the
			// received MAC.
			int clearLen = cipherText.length - MAC_SIZE;
			byte[] encryptedPart = new byte[clearLen];
			System.arraycopy(cipherText, 0, encryptedPart, 0, encryptedPart.length);

			usageBuffer[4] = encryptionUsage;

			// The cipher key is derived first, because the MAC covers the decrypted text and can
			// only be checked after decryption.
			keyToUse = deriveKey(key, usageBuffer);
			byte[] confounderedPlainText = aesCrypt(encryptedPart, iv, keyToUse,
					Cipher.DECRYPT_MODE);

			// the trailing bytes of the cipher text carry the truncated HMAC
			byte[] receivedMac = new byte[CHECKSUM_SIZE];
			System.arraycopy(cipherText, cipherText.length - MAC_SIZE, receivedMac, 0,
					MAC_SIZE);

			// Only the marker byte changes; the first four usage bytes from putIntBigEndian are
			// reused for the HMAC key.
			usageBuffer[4] = integrityUsage;
			hMacKey = deriveKey(key, usageBuffer);

			// A new Mac instance is fetched for each call and handed to hmacWithMac, which stores
			// it in the shared static field under the class lock.
			byte[] expectedHmac = hmacWithMac(confounderedPlainText, hMacKey, Mac.getInstance(messages[6]));
			// MessageDigest.isEqual compares the two arrays in time that does not depend on where
			// they first differ, and a mismatch raises KrbApErrException with code 31 before any
			// plaintext is stored.
			if (!MessageDigest.isEqual(expectedHmac, receivedMac)) {
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug krb5debug = new Krb5Debug(messages[4]
							+ Thread.currentThread().getName() + messages[9]);
					krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[2]);
					krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[7]
							+ new HexDumpEncoder().encodeBuffer(receivedMac));
				}

				throw new KrbApErrException(31);
			}

			// This check comes after the MAC check, so a too-short plaintext with a valid MAC is
			// also reported with code 31.
			if (confounderedPlainText.length < CONFOUNDER_SIZE) {
				throw new KrbApErrException(31, messages[3], null);
			}

			byte[] plainText = new byte[confounderedPlainText.length
					- CONFOUNDER_SIZE];
			System.arraycopy(confounderedPlainText, CONFOUNDER_SIZE, plainText, 0,
					plainText.length);

			// The stored result is what decryptedData returns later.
			decrypted = plainText;

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5debug = new Krb5Debug(messages[4]
						+ Thread.currentThread().getName() + messages[9]);
				krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[8]);
				krb5debug.out(Krb5Debug.CRYPTO, decrypted);
			}

		} catch (KrbCryptoException kce) {
			// Kerberos exceptions pass through unchanged; any other failure, such as an unknown
			// algorithm name, is wrapped in a KrbCryptoException.
			throw kce;
		} catch (KrbApErrException kae) {
			throw kae;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			// The derived keys are zeroed on success and on failure alike; the caller's base key
			// is not touched.
			if (keyToUse != null) {
				Arrays.fill(keyToUse, (byte) 0);
			}
			if (hMacKey != null) {
				Arrays.fill(hMacKey, (byte) 0);
			}
		}
	}

	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] key, int usage)
			throws KrbCryptoException {
		return this.encrypt(plaintext, key, null, usage);
	}

	/**
	 * Returns the encrypted confounder and plaintext followed by a 12-byte MAC, the layout the
	 * usage-taking decrypt expects.
	 */
	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv,
			int usage) throws KrbCryptoException {

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug krb5debug = new Krb5Debug(messages[4]
					+ Thread.currentThread().getName() + messages[9]);
			krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[22] + usage);
		}

		checkArguments(plaintext, key, iv, usage);

		if (iv == null) {
			iv = ZERO_IV;
		}

		byte[] encryptedMessage = null;
		byte[] keyToUse = null;
		byte[] hMacKey = null;

		try {
			// Same five-byte buffer as in decrypt: the usage in bytes 0 to 3, then the marker byte
			// that is swapped between the two derivations.
			byte[] usageBuffer = new byte[5];
			putIntBigEndian(usage, usageBuffer);

			usageBuffer[4] = encryptionUsage;
			keyToUse = deriveKey(key, usageBuffer);

			usageBuffer[4] = integrityUsage;
			hMacKey = deriveKey(key, usageBuffer);

			// A fresh random confounder makes two encryptions of the same plaintext under the same
			// key and usage differ.
			byte[] confounder = ConfounderGenerator.randomBytes(CONFOUNDER_SIZE);
			// For a 20-byte plaintext this buffer is 36 bytes: confounder at 0 to 15, plaintext at
			// 16 to 35.
			byte[] confounderedPlainText = new byte[confounder.length
					+ plaintext.length];

			System.arraycopy(confounder, 0, confounderedPlainText, 0,
					confounder.length);
			System.arraycopy(plaintext, 0, confounderedPlainText, confounder.length,
					plaintext.length);

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5debug = new Krb5Debug(messages[4]
						+ Thread.currentThread().getName() + messages[9]);
				krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[25]
						+ confounder.length);
				krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[23]
						+ plaintext.length);
				krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[26]
						+ confounderedPlainText.length);
			}

			byte[] encrypted = aesCrypt(confounderedPlainText, iv, keyToUse,
					Cipher.ENCRYPT_MODE);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5debug = new Krb5Debug(messages[4]
						+ Thread.currentThread().getName() + messages[9]);
				krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[24]
						+ encrypted.length);
			}

			// The MAC is computed over the plaintext with its confounder, not over the cipher
			// output, matching what decrypt recomputes after decrypting.
			byte[] mac = hmacWithMac(confounderedPlainText, hMacKey, Mac.getInstance(messages[6]));

			encryptedMessage = new byte[encrypted.length + mac.length];
			System.arraycopy(encrypted, 0, encryptedMessage, 0, encrypted.length);
			System.arraycopy(mac, 0, encryptedMessage, encrypted.length, mac.length);

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5debug = new Krb5Debug(messages[4]
						+ Thread.currentThread().getName() + messages[9]);
				krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[27]);
				krb5debug.out(Krb5Debug.CRYPTO, encryptedMessage);
			}

		} catch (KrbCryptoException kce) {
			throw kce;
		} catch (Exception e) {
			// Any failure, including a missing algorithm, is rethrown as a KrbCryptoException
			// after the finally block has zeroed the derived keys.
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			if (keyToUse != null) {
				Arrays.fill(keyToUse, (byte) 0);
			}
			if (hMacKey != null) {
				Arrays.fill(hMacKey, (byte) 0);
			}
		}

		return encryptedMessage;
	}

	/**
	 * Shared precondition check for encrypt and decrypt: data and key must be non-null, the key
	 * must be exactly 32 bytes, and a non-null iv must be exactly 16 bytes; each failed check is
	 * passed to throwIllegalArgumentException with its message.
	 */
	private void checkArguments(byte[] data, byte[] key, byte[] iv, int usage) {

		if (data == null) {
			I18NException.throwIllegalArgumentException(messages[31]);
		}

		if (key == null) {
			I18NException.throwIllegalArgumentException(messages[20]);
		}

		if (key.length != KEY_SIZE_BYTES) {
			I18NException.throwIllegalArgumentException(
					messages[16], new Integer[] {
							KEY_SIZE_BYTES, key.length });
		}

		if (iv != null && (iv.length != 16)) {
			I18NException.throwIllegalArgumentException(
					messages[30], new Integer[] {
							16, iv.length });
		}
	}

	/**
	 * Runs one doFinal with the transformation named by messages[13] and is used only by deriveKey
	 * in the code shown; a null iv becomes ZERO_IV.
	 */
	public static final byte[] aesCbcCrypt(byte[] input, byte[] iv, byte[] keyIn,
			int mode) throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(messages[13]);
			SecretKeySpec keySpec = new SecretKeySpec(keyIn, messages[13]);
			if (iv == null) {
				iv = ZERO_IV;
			}
			cipher.init(mode, keySpec, new IvParameterSpec(iv), new SecureRandom());

			byte[] output = cipher.doFinal(input);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5debug = new Krb5Debug(messages[4]
						+ Thread.currentThread().getName() + messages[9]);
				krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[12]);
				krb5debug.out(Krb5Debug.CRYPTO, output);
			}

			return output;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Same as aesCbcCrypt, except that the transformation is messages[14] while the key algorithm
	 * stays messages[13]; encrypt and decrypt use this one for the message body.
	 */
	public static final byte[] aesCrypt(byte[] input, byte[] iv, byte[] keyIn,
			int mode) throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(messages[14]);
			SecretKeySpec keySpec = new SecretKeySpec(keyIn, messages[13]);
			if (iv == null) {
				iv = ZERO_IV;
			}
			cipher.init(mode, keySpec, new IvParameterSpec(iv), new SecureRandom());

			byte[] output = cipher.doFinal(input);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5debug = new Krb5Debug(messages[4]
						+ Thread.currentThread().getName() + messages[9]);
				krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[12]);
				krb5debug.out(Krb5Debug.CRYPTO, output);
			}

			return output;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Stores the given Mac in the shared static field and computes the truncated HMAC while
	 * holding the class lock, so no other thread can swap the Mac between these steps.
	 */
	static final synchronized byte[] hmacWithMac(byte[] data, byte[] key, Mac mac)
			throws KrbCryptoException {
		Aes256CtsHmacSha1Crypto.mac = mac;
		return hmacSha1Truncated(data, key);
	}

	/**
	 * Uses whatever Mac was last stored by hmacWithMac; if none has been stored, the null field
	 * fails inside the try and is reported as a KrbCryptoException.
	 */
	static final synchronized byte[] hmacSha1Truncated(byte[] data, byte[] key)
			throws KrbCryptoException {
		byte[] hmac = null;
		try {
			SecretKeySpec signingKey = new SecretKeySpec(key, messages[0]);
			mac.init(signingKey);
			mac.update(data);
			hmac = mac.doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		// Keeps the leading 12 bytes of the full HMAC output; the full output is zeroed once it
		// has been copied.
		byte[] out = new byte[CHECKSUM_SIZE];
		System.arraycopy(hmac, 0, out, 0, CHECKSUM_SIZE);

		Arrays.fill(hmac, (byte) 0);

		if (out.length != CHECKSUM_SIZE) {
			throw new KrbCryptoException(
					messages[1], new Integer[] {
							out.length, CHECKSUM_SIZE });
		}
		return out;
	}

	/**
	 * Writes only the first four bytes of ret, most significant first; for example, 258 gives 0,
	 * 0, 1, 2, and the fifth byte is left for the caller's marker.
	 */
	static final void putIntBigEndian(int n, byte[] ret) {
		ret[3] = (byte) (n >>> 0);
		ret[2] = (byte) (n >>> 8);
		ret[1] = (byte) (n >>> 16);
		ret[0] = (byte) (n >>> 24);
	}

	/**
	 * Same big-endian layout as putIntBigEndian, but returned in a new 4-byte array.
	 */
	private static final byte[] intToBytes(int n) {
		byte[] ret = new byte[4];
		ret[3] = (byte) (n >>> 0);
		ret[2] = (byte) (n >>> 8);
		ret[1] = (byte) (n >>> 16);
		ret[0] = (byte) (n >>> 24);
		return ret;
	}

	/**
	 * Encodes the password and salt with the static charset, runs PBKDF2 to produce 32 bytes, then
	 * feeds that through deriveKey with the KERBEROS constant, which is n-folded to one block.
	 */
	public static final byte[] pbkdf2Key(String password, String salt,
			int iterationCount) throws KrbCryptoException {

		if (password == null) {
			I18NException.throwIllegalArgumentException(messages[21]);
		}

		// Counts below MAX_ITERATIONS are used as given; a count of 1000000 or more falls back to
		// DEFAULT_ITERATIONS of 4096.
		int iterations = DEFAULT_ITERATIONS;
		if (iterationCount < MAX_ITERATIONS) {
			iterations = iterationCount;
		}

		Mac mac;
		try {
			mac = Mac.getInstance(messages[6]);
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		CharsetEncoder encoder = charset.newEncoder();
		encoder.onMalformedInput(CodingErrorAction.REPLACE);
		encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

		byte[] saltUtf16;
		if (salt == null) {
			saltUtf16 = null;
		} else {
			saltUtf16 = salt.getBytes(charset);
		}

		byte[] passwordUtf16 = password.getBytes(charset);

		return deriveKey(
				pbkdf2(mac, passwordUtf16, saltUtf16, iterations, KEY_SIZE_BYTES * 8),
				KERBEROS);
	}

	/**
	 * Derives the key with no salt and the default count of 4096.
	 */
	public static final byte[] stringToKey(String password)
			throws KrbCryptoException {
		return pbkdf2Key(password, null, DEFAULT_ITERATIONS);
	}

	public static final byte[] stringToKeyWithSalt(String password, String salt)
			throws KrbCryptoException {
		return pbkdf2Key(password, salt, DEFAULT_ITERATIONS);
	}

	/**
	 * Encodes the constant with the charset named by messages[28]; if that fails, the platform
	 * default encoding is used, so the derived key can then depend on the platform.
	 */
	public static final byte[] deriveKeyFromString(byte[] baseKey, String constant)
			throws KrbCryptoException {

		if (constant == null) {
			I18NException.throwIllegalArgumentException(messages[17]);
		}

		byte[] constantBytes = null;
		try {
			constantBytes = constant.getBytes(messages[28]);
		} catch (Exception e) {
			constantBytes = constant.getBytes();
		}
		return deriveKey(baseKey, constantBytes);
	}

	/**
	 * The usage number becomes a 4-byte big-endian constant, which deriveKey n-folds because it is
	 * not 16 bytes long; for example, n = 2 gives 0, 0, 0, 2.
	 */
	public static final byte[] deriveKeyForUsage(byte[] baseKey, int n)
			throws KrbCryptoException {
		return deriveKey(baseKey, intToBytes(n));
	}

	/**
	 * Produces a 32-byte key from a 32-byte base key and a constant of any length; the same base
	 * key and constant always yield the same result.
	 */
	public static final byte[] deriveKey(byte[] baseKey, byte[] constant)
			throws KrbCryptoException {
		if (baseKey == null) {
			I18NException.throwIllegalArgumentException(messages[20]);
		}

		if (constant == null) {
			I18NException.throwIllegalArgumentException(messages[17]);
		}

		if (baseKey.length != KEY_SIZE_BYTES) {
			I18NException.throwIllegalArgumentException(
					messages[16], new Integer[] {
							KEY_SIZE_BYTES, baseKey.length });
		}

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug krb5debug = new Krb5Debug(messages[4]
					+ Thread.currentThread().getName() + messages[9]);
			krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[18]);
			krb5debug.out(Krb5Debug.CRYPTO, baseKey);
			krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[15]);
			krb5debug.out(Krb5Debug.CRYPTO, constant);
		}

		byte[] result = null;
		byte[] key = new byte[KEY_SIZE_BYTES];
		byte[] ki = null;

		// the constant is n-folded to one block unless it already has block size
		byte[] plain;
		// A constant that is exactly 16 bytes is copied as it is, so the caller's array is never
		// overwritten by the chaining below.
		if (constant.length == CONFOUNDER_SIZE) {
			plain = new byte[CONFOUNDER_SIZE];
			System.arraycopy(constant, 0, plain, 0, CONFOUNDER_SIZE);
		} else {
			plain = new NFoldHelper(constant).nfold(CONFOUNDER_SIZE);
		}

		// chain block encryptions until the key length is filled
		for (int offset = 0; offset < KEY_SIZE_BYTES; offset += 16) {
			// With a 32-byte key the loop runs twice: at offset 0, ki is E(plain), its 16 bytes
			// fill key[0..15] and become the next input; at offset 16, E(ki) fills key[16..31],
			// and since 16 bytes remain the loop breaks.
			ki = aesCbcCrypt(plain, null, baseKey, Cipher.ENCRYPT_MODE);
			if ((KEY_SIZE_BYTES - offset) <= 16) {
				System.arraycopy(ki, 0, key, offset, (KEY_SIZE_BYTES - offset));
				break;
			} else {
				System.arraycopy(ki, 0, key, offset, 16);
				System.arraycopy(ki, 0, plain, 0, 16);
			}
		}

		// The n-folded block and the last cipher block are zeroed, because they hold intermediate
		// key material.
		Arrays.fill(plain, (byte) 0);
		Arrays.fill(ki, (byte) 0);

		result = new byte[KEY_SIZE_BYTES];
		System.arraycopy(key, 0, result, 0, KEY_SIZE_BYTES);

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug krb5debug = new Krb5Debug(messages[4]
					+ Thread.currentThread().getName() + messages[9]);
			krb5debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[19]);
			krb5debug.out(Krb5Debug.CRYPTO, result);
		}

		return result;
	}

	/**
	 * PBKDF2 with the given Mac as the pseudorandom function: each output block is the XOR of c
	 * chained MACs, starting from the MAC of the salt followed by the block number.
	 */
	private static byte[] pbkdf2(Mac mac, byte[] P, byte[] S, int c, int dkBitLen) {
		int dkLen = dkBitLen / 8;

		byte[] dk = new byte[dkLen];

		try {
			int hLen = mac.getMacLength();
			// l is the number of MAC-sized blocks, rounded up, and r is the number of bytes taken
			// from the last one; with a 20-byte MAC and dkLen 32, l = 2 and r = 12.
			int l = (dkLen + hLen - 1) / hLen;
			int r = dkLen - (l - 1) * hLen;

			byte[] U = new byte[hLen];
			byte[] T = new byte[hLen];

			// The password bytes are the MAC key for every iteration, and each doFinal resets the
			// Mac for the next update.
			mac.init(new SecretKeySpec(P, mac.getAlgorithm()));
			byte[] n = new byte[4];

			for (int i = 1; i <= l; i++) {
				mac.update(S);
				// The block number is appended in big-endian order; for example, block 1 is 0, 0,
				// 0, 1.
				n[3] = (byte) i;
				n[2] = (byte) ((i >> 8) & 0xFF);
				n[1] = (byte) ((i >> 16) & 0xFF);
				n[0] = (byte) ((i >> 24) & 0xFF);

				mac.update(n);

				mac.doFinal(U, 0);

				System.arraycopy(U, 0, T, 0, U.length);

				// Each further round feeds back the previous U, and T accumulates the XOR, so c =
				// 1 returns just the first MAC.
				for (int j = 2; j <= c; j++) {
					mac.update(U);
					mac.doFinal(U, 0);

					for (int k = 0; k < U.length; k++) {
						T[k] = (byte) (T[k] ^ U[k]);
					}
				}

				// Only the last block is cut to r bytes, so dk is filled exactly to dkLen.
				if (i == l) {
					System.arraycopy(T, 0, dk, (i - 1) * hLen, r);
				} else {
					System.arraycopy(T, 0, dk, (i - 1) * hLen, hLen);
				}
			}

			return dk;
		} catch (GeneralSecurityException e) {
			// A key or algorithm failure here becomes an unchecked RuntimeException, which
			// pbkdf2Key does not catch.
			throw new RuntimeException(messages[29]);
		}
	}
	
	/**
	 * Leaves strings that are not exactly one character long unchanged; a single character is
	 * XORed with 105.
	 */
	private static char[] toXoredChars(String str) {
		char[] xored = str.toCharArray();
		if (xored.length != 1) {
			return xored;
		}
		xored[0] ^= 105;
		return xored;
	}

	/**
	 * XORs each character in place with a mask picked by its position modulo 5, then returns the
	 * interned String.
	 */
	private static String fromXoredChars(char[] xored) {
		final int mod = 5;
		for (int i = 0, mask; i < xored.length; ++i) {
			switch(i % mod) {
				case 0: mask = 112; break;
				case 1: mask = 99; break;
				case 2: mask = 23; break;
				case 3: mask = 17; break;
				default: mask = 105; break;
			}
			xored[i] ^= mask;
		}
		return new String(xored).intern();
	}

	/**
	 * Leaves strings that are not exactly one character long unchanged; a single character is
	 * XORed with 44.
	 */
	private static char[] toMaskedChars(String str) {
		char[] masked = str.toCharArray();
		if (masked.length != 1) {
			return masked;
		}
		masked[0] ^= 44;
		return masked;
	}

	/**
	 * Works like fromXoredChars but cycles through its own five masks, and also returns the
	 * interned String.
	 */
	private static String fromMaskedChars(char[] masked) {
		final int mod = 5;
		for (int i = 0, mask; i < masked.length; ++i) {
			switch(i % mod) {
			case 0: mask = 90; break;
			case 1: mask = 103; break;
			case 2: mask = 116; break;
			case 3: mask = 21; break;
			default: mask = 44; break;
		}
		masked[i] ^= mask;
		}
		return new String(masked).intern();
	}
}
