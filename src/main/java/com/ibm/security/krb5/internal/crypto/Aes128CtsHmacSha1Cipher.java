package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption type 17: derived-key encryption of a confounded message followed
 * by a truncated HMAC.
 */
public final class Aes128CtsHmacSha1Cipher extends EncryptionTypeBase
	{

	// Constants
	public static final int	ENUM_ID_1						= 0x01;
	public static final int	ENUM_ID_2						= 0x02;
	public static final int	ENUM_ID_3						= 0x03;
	public static final int	ENUM_ID_4						= 0x04;
	public static final int	ENUM_ID_5						= 0x05;
	public static final int	ENUM_ID_6						= 0x06;
	public static final int	ENUM_ID_7						= 0x07;
	public static final int	ENUM_ID_8						= 0x08;
	public static final int	ENUM_ID_9						= 0x09;
	public static final int	ENUM_ID_10						= 0x0a;
	public static final int	ENUM_ID_11						= 0x0b;
	public static final int	ENUM_ID_12						= 0x0c;
	public static final int	ENUM_ID_13						= 0x0d;
	public static final int	ENUM_ID_14						= 0x0e;
	public static final int	ENUM_ID_15						= 0x0f;
	public static final int	ENUM_ID_16						= 0x10;
	public static final int	ENUM_ID_17						= 0x11;
	public static final int	ENUM_ID_18						= 0x12;
	public static final int	ENUM_ID_19						= 0x13;
	public static final int	ENUM_ID_20						= 0x14;
	public static final int	ENUM_ID_21						= 0x15;
	public static final int	ENUM_ID_22						= 0x16;
	public static final int	ENUM_ID_23						= 0x17;
	public static final int	ENUM_ID_24						= 0x18;
	public static final byte	CHECKSUM_USAGE_MARKER		= -103; // 0x99
	public static final byte	ENCRYPTION_USAGE_MARKER		= -86; // 0xAA
	public static final byte	INTEGRITY_USAGE_MARKER		= 85; // 0x55
	public static final int		BLOCK_SIZE				= 16;
	public static final int		CHECKSUM_LENGTH			= 12;
	public static final int		MAC_LENGTH				= 12;
	public static final int		DEFAULT_ITERATIONS		= 4096;
	public static final int		MAX_ITERATIONS			= 1000000;
	public static Mac			macInstance				= null;
	public static final int		KEY_SIZE				= 16;
	public static final int		CONFOUNDER_SIZE			= BLOCK_SIZE;
	// "kerberos", the constant of the string-to-key derivation (RFC 3962 4)
	private static final byte[]	KERBEROS				= new byte[]
																{0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};
	private static final byte[]	ZERO_IV					= new byte[]
																{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private static HexDumpEncoder	hexEncoder				= new HexDumpEncoder();
	private static Charset			charset					= Charset.forName(decodeStringXorA(charsXorB(decodeStringXor77(charsXor77(""))))); // $NON-NLS-1$

	private static String			debugPrefix				= decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))); // $NON-NLS-1$


	// Instance variables
	//
	private byte[] decryptedBytes = null;

	// Accessors
	//

	@Override
	public int eType()
		{
		return 0x11;
		}


	@Override
	public final byte[] decryptedData(byte[] message)
		{
		return decryptedBytes;
		}


	@Override
	public int confounderSize()
		{
		return CONFOUNDER_SIZE;
		}


	@Override
	public int minimumPadSize()
		{
		return 0;
		}


	@Override
	public int blockSize()
		{
		return BLOCK_SIZE;
		}


	/*
	 * Checksums are not calculated by this type.
	 */
	@Override
	public byte[] calculateChecksum(byte[] octetString, int usage) throws KrbCryptoException
		{
		return null;
		}


	@Override
	public int checksumSize()
		{
		return -1;
		}


	@Override
	public int checksumType()
		{
		return -1;
		}


	@Override
	public int keyType()
		{
		return ENUM_ID_17;
		}


	@Override
	public int keySize()
		{
		return KEY_SIZE;
		}


	// Methods, etc...
	//

	/*
	 * Unsupported; the overloads taking a key usage number must be used.
	 */
	@Override
	public final byte[] encrypt(byte[] preEncryptionData, byte[] key, byte[] ivec)
			throws KrbCryptoException
		{
		I18NException.throwUnsupportedOperationException(messages[12]);
		return null;
		}


	/*
	 * Unsupported; the overloads taking a key usage number must be used.
	 */
	@Override
	public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec) throws KrbApErrException,
			KrbCryptoException
		{
		I18NException.throwUnsupportedOperationException(messages[12]);
		}


	/*
	 * Unsupported; the overloads taking a key usage number must be used.
	 */
	@Override
	public final byte[] encrypt(byte[] preEncryptionData, byte[] key) throws KrbCryptoException
		{
		I18NException.throwUnsupportedOperationException(messages[12]);
		return null;
		}


	/*
	 * Unsupported; the overloads taking a key usage number must be used.
	 */
	@Override
	public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException,
			KrbCryptoException
		{
		I18NException.throwUnsupportedOperationException(messages[12]);
		}


	/*
	 * The usage is the key usage number.
	 */
	@Override
	public final void decrypt(byte[] cipherText, byte[] key, int usage) throws KrbApErrException,
			KrbCryptoException
		{
		decrypt(cipherText, key, null, usage);
		}


	/*
	 * The usage is the key usage number. The message is the encrypted data
	 * followed by the MAC. The plain text without its confounder is kept in
	 * decryptedBytes and returned by decryptedData().
	 */
	@Override
	public final void decrypt(byte[] message, byte[] key, byte[] ivec, int usage)
			throws KrbApErrException, KrbCryptoException
		{
		if (Krb5Debug.on(Krb5Debug.CRYPTO))
			{
			Krb5Debug debugInst = new Krb5Debug(messages[2]
					+ Thread.currentThread().getName() + messages[5]);
			debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[21] + usage);
			}

		/*
		 * Validate method arguments.
		 */
		validateArgs(message, key, ivec, usage);

		/*
		 * The input data must at least be the size of the checksum.
		 */
		if (message.length < CHECKSUM_LENGTH)
			{
			I18NException
					.throwIllegalArgumentException(messages[24]);
			}

		/*
		 * A missing iv is replaced by zeros.
		 */
		if (ivec == null)
			{
			ivec = ZERO_IV;
			}

		/*
		 * Split the data into the cipher text and the MAC that checks its
		 * integrity.
		 */
		byte[] integrityKey = null;
		byte[] encryptionKey = null;
		try
			{
			byte[] usageSeedByte = new byte[5];
			writeIntBigEndian(usage, usageSeedByte);

			int cipherTextLength = message.length - CHECKSUM_LENGTH;
			byte[] cipherText = new byte[cipherTextLength];
			System.arraycopy(message, 0, cipherText, 0, cipherTextLength);
			usageSeedByte[4] = ENCRYPTION_USAGE_MARKER; // 0xAA

			encryptionKey = deriveKey(key, usageSeedByte);

			/*
			 * Decrypt.
			 */
			byte[] plainText = messageCipher(cipherText, ivec, encryptionKey, Cipher.DECRYPT_MODE);

			/*
			 * The last CHECKSUM_LENGTH bytes of the message are the MAC sent
			 * with it.
			 */
			byte[] checksum = new byte[CHECKSUM_LENGTH];
			System.arraycopy(message, cipherTextLength, checksum, 0, CHECKSUM_LENGTH);

			/*
			 * Use the MAC key and see if the hashes are the same.
			 */
			usageSeedByte[4] = INTEGRITY_USAGE_MARKER; // 0x55
			integrityKey = deriveKey(key, usageSeedByte);

			byte[] validHash = hmacWith(plainText, integrityKey, Mac.getInstance(messages[3]));

			if (!MessageDigest.isEqual(validHash, checksum))
				{
				if (Krb5Debug.on(Krb5Debug.CRYPTO))
					{
					Krb5Debug debugInst = new Krb5Debug(messages[2]
							+ Thread.currentThread().getName() + messages[5]);
					debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[25]);
					debugInst
							.out(Krb5Debug.CRYPTO, debugPrefix + messages[22] + new HexDumpEncoder().encodeBuffer(checksum));
					}

				throw new KrbApErrException(31);
				}

			/*
			 * We have a valid hash, so strip the confounder.
			 */
			if (plainText.length < CONFOUNDER_SIZE)
				{
				throw new KrbApErrException(31,
						messages[26], null);
				}

			byte[] stripped = new byte[plainText.length - CONFOUNDER_SIZE];
			System.arraycopy(plainText, CONFOUNDER_SIZE, stripped, 0, stripped.length);

			decryptedBytes = stripped;

			if (Krb5Debug.on(Krb5Debug.CRYPTO))
				{
				Krb5Debug debugInst = new Krb5Debug(messages[2]
						+ Thread.currentThread().getName() + messages[5]);
				String stringRep = hexEncoder.encodeBuffer(decryptedBytes);
				debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[23] + stringRep);
				}
			}
		catch (KrbCryptoException ex)
			{
			throw ex;
			}
		catch (KrbApErrException ex)
			{
			throw ex;
			}
		catch (Exception ex2)
			{
			throw new KrbCryptoException(ex2.toString(), true);
			}
		finally
			{
			/*
			 * Zero out the derived keys.
			 */
			if (encryptionKey != null)
				{
				Arrays.fill(encryptionKey, (byte) 0);
				}
			if (integrityKey != null)
				{
				Arrays.fill(integrityKey, (byte) 0);
				}
			}
		}


	/*
	 * The usage is the key usage number.
	 */
	@Override
	public final byte[] encrypt(byte[] preEncryptionData, byte[] key, int usage)
			throws KrbCryptoException
		{
		return encrypt(preEncryptionData, key, null, usage);
		}


	/*
	 * The usage is the key usage number. The result is the encrypted confounder
	 * and message followed by a 12 byte MAC.
	 */
	@Override
	public final byte[] encrypt(byte[] preEncryptionData, byte[] key, byte[] ivec, int usage)
			throws KrbCryptoException
		{
		/*
		 * Debug.
		 */
		if (Krb5Debug.on(Krb5Debug.CRYPTO))
			{
			Krb5Debug debugInst = new Krb5Debug(messages[2]
					+ Thread.currentThread().getName() + messages[5]);
			debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[1] + usage);
			}

		/*
		 * Validate method arguments.
		 */
		validateArgs(preEncryptionData, key, ivec, usage);

		/*
		 * A missing iv is replaced by zeros.
		 */
		if (ivec == null)
			{
			ivec = ZERO_IV;
			}

		byte[] integrityKey = null;
		byte[] encryptionKey = null;
		try
			{
			byte[] usageSeedByte = new byte[5];
			writeIntBigEndian(usage, usageSeedByte);

			/*
			 * Derive the encryption key and then the integrity key for this
			 * usage.
			 */
			usageSeedByte[4] = ENCRYPTION_USAGE_MARKER; // 0xAA
			encryptionKey = deriveKey(key, usageSeedByte);

			usageSeedByte[4] = INTEGRITY_USAGE_MARKER; // 0x55
			integrityKey = deriveKey(key, usageSeedByte);

			/*
			 * Get the confounder and fill the first 16 bytes with it, and then
			 * add the input data.
			 */
			byte[] confounder = ConfounderGenerator.randomBytes(CONFOUNDER_SIZE);
			byte[] fullCipherText = new byte[confounder.length + preEncryptionData.length];
			System.arraycopy(confounder, 0, fullCipherText, 0, confounder.length);
			System.arraycopy(preEncryptionData, 0, fullCipherText, confounder.length,
					preEncryptionData.length);

			/*
			 * Encrypt the "confounded" message with the encryption key.
			 */
			byte[] encryptedPortion = messageCipher(fullCipherText, ivec, encryptionKey,
					Cipher.ENCRYPT_MODE);

			/*
			 * The MAC is taken over the confounded plain text, using the
			 * integrity key.
			 */
			byte[] mac = hmacWith(fullCipherText, integrityKey, Mac.getInstance(messages[3]));

			/*
			 * Build the final data set: the encrypted part followed by the MAC.
			 */
			byte[] fullEncryptedMessage = new byte[encryptedPortion.length + mac.length];
			System.arraycopy(encryptedPortion, 0, fullEncryptedMessage, 0,
					encryptedPortion.length);
			System.arraycopy(mac, 0, fullEncryptedMessage, encryptedPortion.length, mac.length);

			if (Krb5Debug.on(Krb5Debug.CRYPTO))
				{
				Krb5Debug debugInst = new Krb5Debug(messages[2]
						+ Thread.currentThread().getName() + messages[5]);
				String stringRep = hexEncoder.encodeBuffer(fullEncryptedMessage);
				debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[4] + stringRep);
				}

			return fullEncryptedMessage;
			}
		catch (KrbCryptoException ex)
			{
			throw ex;
			}
		catch (Exception ex2)
			{
			throw new KrbCryptoException(ex2.toString(), true);
			}
		finally
			{
			/*
			 * Zero out the derived keys.
			 */
			if (encryptionKey != null)
				{
				Arrays.fill(encryptionKey, (byte) 0);
				}
			if (integrityKey != null)
				{
				Arrays.fill(integrityKey, (byte) 0);
				}
			}
		}


	// Helpers, etc...
	//

	/*
	 * Validate the overloaded methods method arguments.
	 */
	private void validateArgs(byte[] data, byte[] key, byte[] ivec, int usage)
		{
		if (data == null)
			{
			I18NException.throwIllegalArgumentException(messages[13]);
			}
		if (key == null)
			{
			I18NException.throwIllegalArgumentException(messages[15]);
			}
		if (key.length != keySize())
			{
			I18NException.
					throwIllegalArgumentException(messages[14], new Integer
							[]
							{keySize(), key.length});
			}

		/*
		 * An iv, if given, must be the block size.
		 */
		if (ivec != null && ivec.length != blockSize())
			{
			I18NException.
					throwIllegalArgumentException(messages[16], new Integer
							[]
							{blockSize(), ivec.length});
			}
		}


	/*
	 * Cipher used for key derivation. A null ivec means a zero iv.
	 */
	public static final byte[] derivationCipher(byte[] input, byte[] ivec, byte[] key, int cipherMode)
			throws KrbCryptoException
		{
		try
			{
			Cipher cipher = Cipher.getInstance(messages[9]);
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, messages[9]);
			byte[] iv = ivec == null ? ZERO_IV : ivec;

			cipher.init(cipherMode, secretKeySpec, new IvParameterSpec(iv), new SecureRandom());
			byte[] encrypted = cipher.doFinal(input);
			if (Krb5Debug.on(Krb5Debug.CRYPTO))
				{
				Krb5Debug debugInst = new Krb5Debug(messages[2]
						+ Thread.currentThread().getName() + messages[5]);
				debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[11]);
				}

			return encrypted;
			}
		catch (Exception pe)
			{
			throw new KrbCryptoException(pe.toString(), true);
			}
		}


	/*
	 * Cipher used for message data. A null ivec means a zero iv.
	 */
	public static final byte[] messageCipher(byte[] data, byte[] ivec, byte[] key, int encMode)
			throws KrbCryptoException
		{
		try
			{
			Cipher cipher = Cipher.getInstance(messages[10]);
			SecretKeySpec eks = new SecretKeySpec(key, messages[9]);
			byte[] iv = ivec == null ? ZERO_IV : ivec;

			cipher.init(encMode, eks, new IvParameterSpec(iv), new SecureRandom());
			byte[] encrypted = cipher.doFinal(data);
			if (Krb5Debug.on(Krb5Debug.CRYPTO))
				{
				Krb5Debug debugInst = new Krb5Debug(messages[2]
						+ Thread.currentThread().getName() + messages[5]);
				String stringRep = hexEncoder.encodeBuffer(encrypted);
				debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[11] + stringRep);
				}
			return encrypted;
			}
		catch (Exception pe)
			{
			throw new KrbCryptoException(pe.toString(), true);
			}
		}


	/*
	 * Return a truncated HMAC computed with the given Mac.
	 */
	static final synchronized byte[] hmacWith(byte[] message, byte[] key, Mac mac) throws KrbCryptoException
		{
		macInstance = mac;

		return truncatedHmac(message, key);
		}


	/*
	 * Return a truncated HMAC. The HMAC is calculated over the input data with
	 * the given key and then truncated to the first CHECKSUM_LENGTH (12) bytes.
	 */
	static final synchronized byte[] truncatedHmac(byte[] dataToHash, byte[] rawEncKey)
			throws KrbCryptoException
		{
		byte[] fullHmac;

		try
			{
			SecretKeySpec newKeySpec = new SecretKeySpec(rawEncKey, messages[8]);
			macInstance.init(newKeySpec);
			macInstance.update(dataToHash);
			fullHmac = macInstance.doFinal();
			}
		catch (Exception pe)
			{
			throw new KrbCryptoException(pe.toString(), true);
			}

		/*
		 * Truncate to get the MAC code, which must be 12 bytes.
		 */
		byte[] checksum = new byte[CHECKSUM_LENGTH];
		System.arraycopy(fullHmac, 0, checksum, 0, CHECKSUM_LENGTH);

		// Clean up the temporary buffer.
		Arrays.fill(fullHmac, (byte) 0);

		if (checksum.length != CHECKSUM_LENGTH) // 12
			{
			throw new KrbCryptoException(messages[7], new Integer[]
					{checksum.length, CHECKSUM_LENGTH});
			}

		return checksum;
		}


	/*
	 * Write an integer (e.g., usage number) into the first 4 elements of an
	 * array, starting with the most significant byte.
	 */
	static final void writeIntBigEndian(int toWrite, byte[] writeInHere)
		{
		writeInHere[0] = (byte) (toWrite >>> 24);
		writeInHere[1] = (byte) (toWrite >>> 16);
		writeInHere[2] = (byte) (toWrite >>> 8);
		writeInHere[3] = (byte) toWrite;
		}


	/*
	 * Translate an integer, normally a key usage number, into a big-endian
	 * 4-byte array.
	 */
	private static final byte[] intToBytes(int toWrite)
		{
		byte[] bytes = new byte[4];

		bytes[0] = (byte) (toWrite >>> 24);
		bytes[1] = (byte) (toWrite >>> 16);
		bytes[2] = (byte) (toWrite >>> 8);
		bytes[3] = (byte) toWrite;

		return bytes;
		}


	// Key derivation
	//

	/*
	 * Create the key from a password and salt with PBKDF2, then pass the
	 * result through deriveKey() with the constant "kerberos".
	 */
	public static final byte[] stringToKey(String string, String salt, int iterations)
			throws KrbCryptoException
		{
		if (string == null)
			{
			I18NException.throwIllegalArgumentException(messages[6]);
			}

		/*
		 * Iteration counts of MAX_ITERATIONS or more fall back to the default.
		 */
		if (iterations >= MAX_ITERATIONS)
			{
			iterations = DEFAULT_ITERATIONS;
			}

		/*
		 * Encoder configuration.
		 */
		charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(
				CodingErrorAction.REPLACE);

		/*
		 * String to byte array.
		 */
		byte[] saltBytes = null;
		if (salt != null)
			{
			saltBytes = salt.getBytes(charset);
			}
		byte[] passwordBytes = string.getBytes(charset);

		Mac mac;
		try
			{
			mac = Mac.getInstance(messages[3]);
			}
		catch (Exception e)
			{
			throw new KrbCryptoException(e.toString(), true);
			}

		byte[] key = pbkdf2(mac, passwordBytes, saltBytes, iterations, KEY_SIZE * 8);

		return deriveKey(key, KERBEROS);
		}


	public static final byte[] stringToKeyDefault(String string) throws KrbCryptoException
		{
		return stringToKey(string, null, DEFAULT_ITERATIONS);
		}


	public static final byte[] stringToKeyWithSalt(String string, String salt)
			throws KrbCryptoException
		{
		return stringToKey(string, salt, DEFAULT_ITERATIONS);
		}


	/*
	 * Derive a key from the given string constant.
	 */
	public static final byte[] deriveKeyFromString(byte[] rawEncKey, String string)
			throws KrbCryptoException
		{
		if (string == null)
			{
			I18NException.throwIllegalArgumentException(messages[18]);
			}
		byte[] usageBytes = null;
		try
			{
			usageBytes = string.getBytes(messages[27]);
			}
		catch (Exception e)
			{
			usageBytes = string.getBytes();
			}

		return deriveKey(rawEncKey, usageBytes);
		}


	/*
	 * Derive a key for the given key usage.
	 */
	public static final byte[] deriveKeyFromUsage(byte[] rawEncKey, int usage)
			throws KrbCryptoException
		{
		return deriveKey(rawEncKey, intToBytes(usage));
		}


	/*
	 * Derive a key from the base key and a constant. A constant that is not
	 * block sized is first folded to the block size; the result is then
	 * encrypted with the base key and a zero iv, and the first KEY_SIZE bytes
	 * form the new key.
	 */
	public static final byte[] deriveKey(byte[] rawEncKey, byte[] constant) throws KrbCryptoException
		{
		/*
		 * Validate arguments.
		 */
		if (rawEncKey == null)
			{
			I18NException.throwIllegalArgumentException(messages[15]);
			}
		if (constant == null)
			{
			I18NException.throwIllegalArgumentException(messages[18]);
			}
		if (rawEncKey.length != KEY_SIZE)
			{
			I18NException.
					throwIllegalArgumentException(messages[14], new Integer
							[]
							{KEY_SIZE, rawEncKey.length});
			}

		if (Krb5Debug.on(Krb5Debug.CRYPTO))
			{
			Krb5Debug debugInst = new Krb5Debug(messages[2]
					+ Thread.currentThread().getName() + messages[5]);
			debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[19]);

			String stringRep = hexEncoder.encodeBuffer(constant);
			debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[17] + stringRep);
			}

		byte[] result = null;
		byte[] outputData = new byte[KEY_SIZE];

		byte[] data = null;
		if (constant.length == CONFOUNDER_SIZE)
			{
			data = new byte[CONFOUNDER_SIZE];
			System
					.arraycopy(constant, 0, data, 0, CONFOUNDER_SIZE);
			}
		else
			{
			data = (new NFoldHelper(constant)).nfold(CONFOUNDER_SIZE);
			}

		// Iterative part...
		byte[] temp = null;
		for (int outPosition = 0; outPosition < KEY_SIZE; outPosition += CONFOUNDER_SIZE)
			{
			temp = derivationCipher(data, null, rawEncKey, Cipher.ENCRYPT_MODE);

			if (KEY_SIZE - outPosition <= CONFOUNDER_SIZE)
				{
				// The final round.
				System.arraycopy(temp, 0, outputData, outPosition, KEY_SIZE
						- outPosition);
				break;
				}
			System.arraycopy(temp, 0, outputData, outPosition, CONFOUNDER_SIZE);

			// Prepare for next round.
			System.arraycopy(temp, 0, data, 0, CONFOUNDER_SIZE);
			}

		// Get rid of the temporaries.
		Arrays.fill(data, (byte) 0);
		Arrays.fill(temp, (byte) 0);

		result = new byte[KEY_SIZE];
		System.arraycopy(outputData, 0, result, 0, KEY_SIZE);

		if (Krb5Debug.on(Krb5Debug.CRYPTO))
			{
			Krb5Debug debugInst = new Krb5Debug(messages[2]
					+ Thread.currentThread().getName() + messages[5]);
			debugInst.out(Krb5Debug.CRYPTO, debugPrefix + messages[20]);
			}
		return result;
		}


	/**
	 * <p>
	 * Compute the PBKDF2(password, salt, c, dkLen) function.
	 * <p>
	 * Note that this implementation only generates numBits / 8 bytes of key
	 * material.
	 * 
	 * @param password the password used during the key derivation.
	 * @param salt a the cryptographic salt used during the key derivation.
	 * @param count the iteration count.
	 * @param numBits the number of bits to generate.
	 * @return the pseudo-random data generated by the algorithm.
	 */
	private static byte[] pbkdf2(Mac mac, byte[] password, byte[] salt, int count, int numBits)
		{
		byte[] result = new byte[numBits / 8];
		try
			{
			int macLen = mac.getMacLength();
			int totalLenOfAllBlocks = result.length;
			int numFullSizeBlocks = (totalLenOfAllBlocks + macLen - 1) / macLen;
			int numBytesOfTheLastBlock = totalLenOfAllBlocks - (numFullSizeBlocks - 1) * macLen;

			byte[] u = new byte[macLen];
			byte[] t = new byte[macLen];

			mac.init(new SecretKeySpec(password, mac.getAlgorithm()));

			byte[] i = new byte[4];
			for (int pos = 1; pos <= numFullSizeBlocks; pos++)
				{
				mac.update(salt);
				i[3] = (byte) pos;
				i[2] = (byte) (pos >> 8 & 0xff);
				i[1] = (byte) (pos >> 16 & 0xff);
				i[0] = (byte) (pos >> 24 & 0xff);
				mac.update(i);
				mac.doFinal(u, 0);
				System.arraycopy(u, 0, t, 0, u.length);

				// Further iterations, XORed into the block.
				for (int cnt = 2; cnt <= count; cnt++)
					{
					mac.update(u);
					mac.doFinal(u, 0);

					for (int j = 0; j < u.length; j++)
						{
						t[j] ^= u[j];
						}
					}

				if (pos == numFullSizeBlocks)
					System.arraycopy(t, 0, result, (pos - 1) * macLen, numBytesOfTheLastBlock);
				else
					System.arraycopy(t, 0, result, (pos - 1) * macLen, macLen);

				} // end of for pos

			}
		catch (GeneralSecurityException gse)
			{
			throw new RuntimeException(messages[0]);
			}
		return result;
		}


	/*
	 * String decoding step: a one-character string has its character XORed
	 * with 0x0B, other strings are returned unchanged.
	 */
	private static char[] charsXorB(String saltB)
		{
		char[] dataB = saltB.toCharArray();
		int length;
		do
			{
			length = dataB.length;
			if (length != 1)
				{
				return dataB;
				}
			}
		while (length == 0);
		dataB[0] = (char) (dataB[0] ^ 0x0B);
		return dataB;
		}


	/*
	 * String decoding step: XORs each character with a key that cycles through
	 * five values.
	 */
	private static String decodeStringXorA(char[] parts)
		{
		int cc = 0;
		int index = parts.length != 1 ? 1 : 0;
		for (;;)
			{
			if (index != 0)
				{
				if (cc >= parts.length)
					{
					return new String(parts).intern();
					}
				index = 0;
				}
			else
				{
				char c = parts[cc];
				int xored;
				switch (cc++ % 5)
					{
					case 0:
						xored = 16;
						break;
					case 1:
						xored = 56;
						break;
					case 2:
						xored = 66;
						break;
					case 3:
						xored = 102;
						break;
					default:
						xored = 11;
						break;
					}
				parts[cc - 1] = (char) (xored ^ c);

				index = 1;
				}
			}
		}


	/*
	 * String decoding step: a one-character string has its character XORed
	 * with 0x77, other strings are returned unchanged.
	 */
	private static char[] charsXor77(String saltB)
		{
		char[] dataB = saltB.toCharArray();
		int length;
		do
			{
			length = dataB.length;
			if (length != 1)
				{
				return dataB;
				}
			}
		while (length == 0);
		dataB[0] = (char) (dataB[0] ^ 0x77);
		return dataB;
		}


	/*
	 * String decoding step: XORs each character with a key that cycles through
	 * five values.
	 */
	private static String decodeStringXor77(char[] parts)
		{
		int cc = 0;

		int index = parts.length != 1 ? 1 : 0;
		for (;;)
			{
			if (index != 0)
				{
				if (cc >= parts.length)
					{
					return new String(parts).intern();
					}
				index = 0;
				}
			else
				{
				char c = parts[cc];
				int xored;
				switch (cc++ % 5)
					{
					case 0:
						xored = 105;
						break;
					case 1:
						xored = 78;
						break;
					case 2:
						xored = 90;
						break;
					case 3:
						xored = 127;
						break;
					default:
						xored = 119;
						break;
					}
				parts[cc - 1] = (char) (xored ^ c);

				index = 1;
				}
			}
		}


	private static String[]	messages	= {

										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 0
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 1

										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 2
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 3
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 4

										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 5
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 6
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 7
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 8
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 9

										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 10
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 11
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 12
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 13
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 14

										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 15
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 16
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 17
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 18
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 19

										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 20
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 21
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 22
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 23
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 24

										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 25
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 26
										decodeStringXorA(charsXorB(decodeStringXor77(charsXor77("")))),													// 27

										};
	}
