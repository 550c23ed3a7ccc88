/*
 * Provides Kerberos triple-DES encryption and decryption, using an encryption key and an integrity
 * key that are both derived from one 24-byte base key and a usage number. encrypt puts an 8-byte
 * confounder in front of the data, zero-pads it to the block size, encrypts it and appends a
 * 20-byte HMAC of the plaintext. decrypt reverses these steps, checks the HMAC and stores the
 * result in an instance field, and decryptedData returns that field, so it must be called after
 * decrypt on the same instance. deriveKey and stringToKey turn a usage value or a password into a
 * 24-byte key through n-folding, chained encryption and makeKey. Algorithm names, the charset name
 * and the error and debug texts come from a static string table that is built at class load by the
 * four character helpers at the end.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionTypeBase
{
  /**
   * Key-usage numbers. The usage-taking encrypt, decrypt and deriveKey(byte[], int) turn a usage
   * into four big-endian bytes, so 2 becomes 00 00 00 02.
   */
  public static final int KD_AS_REQ_PA_ENC_TS = 1;
  public static final int KD_KDC_REP_TICKET = 2;
  public static final int KD_AS_REP_ENCPART = 3;
  public static final int KD_TGS_REQ_AD_SESSKEY = 4;
  public static final int KD_TGS_REQ_AD_SUBKEY = 5;
  public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
  public static final int KD_TGS_REQ_AUTH = 7;
  public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
  public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
  public static final int KD_AP_REQ_AUTH_CKSUM = 10;
  public static final int KD_AP_REQ_AUTH = 11;
  public static final int KD_AP_REP_ENCPART = 12;
  public static final int KD_KRB_PRIV_ENCPART = 13;
  public static final int KD_KRB_CRED_ENCPART = 14;
  public static final int KD_KRB_SAFE_CKSUM = 15;
  public static final int KD_APP_DATA_ENCRYPT = 16;
  public static final int KD_APP_DATA_CKSUM = 17;
  public static final int KD_KRB_ERROR_CKSUM = 18;
  public static final int KD_AD_KDCISSUED_CKSUM = 19;
  public static final int KD_AD_MTE = 20;
  public static final int KD_AD_ITE = 21;
  public static final int KD_GSS_DES_WRAP = 22;
  public static final int KD_GSS_DES_MIC = 23;
  public static final int KD_GSS_DES_SEQ = 24;
  /**
   * A selector byte placed after the four usage bytes: KD_ENCRYPTION (0xAA) picks the encryption
   * key and KD_INTEGRITY (0x55) picks the HMAC key. For usage 3, the two keys come from 00 00 00
   * 03 AA and 00 00 00 03 55.
   */
  public static final byte KD_CHECKSUM = -103;
  public static final byte KD_ENCRYPTION = -86;
  public static final byte KD_INTEGRITY = 85;
  /**
   * A key is three 8-byte DES keys. 21 is 3 x 7 bytes of key material, which makeKey widens to 24,
   * and 20 is the only MAC length that hmacSha1 accepts.
   */
  public static final int KEY_SIZE = 24;
  public static final int NFOLD_SIZE = 21;
  public static final int BLOCK_SIZE = 8;
  public static final int SHA1_DIGEST_SIZE = 20;
  // "kerberos", the constant of the string-to-key derivation (RFC 3961 6.3.1)
  private static final byte[] KERBEROS = { 0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73 };
  /**
   * Used when a caller passes a null ivec, and by deriveKey, which always passes null to
   * des3encrypt.
   */
  private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Prefix for the text lines this class writes to the debug output.
   */
  private static String DES3 = unscrambleString(scrambleChars(unmaskString(maskChars(""))));
  /**
   * Plaintext from the last successful usage-taking decrypt on this instance. It stays null until
   * one succeeds, and a later failed decrypt leaves the earlier value in place.
   */
  private byte[] decrypted = null;
  /**
   * Entries are looked up by index throughout the class and supply cipher, key and MAC algorithm
   * names, the charset name, and error and debug texts.
   */
  private static String[] messages =
  { unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))),
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))),
    unscrambleString(scrambleChars(unmaskString(maskChars("")))),
    unscrambleString(scrambleChars(unmaskString(maskChars("")))),
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))),
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars("")))), 
    unscrambleString(scrambleChars(unmaskString(maskChars(""))))};
  
  @Override
  public int eType()
  {
    return 16;
  }
  
  /**
   * Ignores its argument and returns whatever the last successful decrypt on this instance stored.
   */
  @Override
  public final byte[] decryptedData(byte[] encrypted)
  {
    return this.decrypted;
  }
  
  @Override
  public int confounderSize()
  {
    return BLOCK_SIZE;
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
  
  @Override
  public byte[] calculateChecksum(byte[] data, int usage)
    throws KrbCryptoException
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
    return 16;
  }
  
  @Override
  public int keySize()
  {
    return KEY_SIZE;
  }
  
  @Override
  public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
    throws KrbCryptoException
  {
    // Encryption and decryption need a usage number to derive their keys. Each overload without
    // one passes messages[7] to I18NException.throwUnsupportedOperationException.
    I18NException.throwUnsupportedOperationException(messages[7]);
    return null;
  }
  
  @Override
  public final void decrypt(byte[] cipher, byte[] key, byte[] ivec)
    throws KrbApErrException, KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(messages[7]);
  }
  
  @Override
  public final byte[] encrypt(byte[] data, byte[] key)
    throws KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(messages[7]);
    return null;
  }
  
  @Override
  public final void decrypt(byte[] cipher, byte[] key)
    throws KrbApErrException, KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(messages[7]);
  }
  
  @Override
  public final void decrypt(byte[] cipher, byte[] key, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    // Delegates with a null ivec, which the four-argument form replaces with ZERO_IV.
    decrypt(cipher, key, null, usage);
  }
  
  @Override
  public final void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    // The trace line includes the current thread's name and is built only when CRYPTO debugging is
    // on.
    if (Krb5Debug.on(Krb5Debug.CRYPTO))
    {
      Krb5Debug dbg = new Krb5Debug(messages[14] + Thread.currentThread().getName() + messages[11]);
      dbg.out(Krb5Debug.CRYPTO, DES3 + messages[15] + usage);
    }
    // Rejects a null cipher or key, a key that is not 24 bytes, and an ivec that is neither null
    // nor 8 bytes, all before any key is derived.
    checkInputs(cipher, key, ivec, usage);
    // The input must end with a 20-byte HMAC, so anything shorter cannot be valid.
    if (cipher.length < SHA1_DIGEST_SIZE) {
      I18NException.throwIllegalArgumentException(messages[18]);
    }
    if (ivec == null) {
      ivec = ZERO_IV;
    }
    byte[] encKey = null;byte[] integKey = null;
    try
    {
      // Slots 0 to 3 hold the big-endian usage and slot 4 holds the selector. The same array
      // serves both derivations, and only slot 4 changes between them.
      byte[] usageData = new byte[5];
      intToBytesMSBF(usage, usageData);
      
      // Splits the input. For 44 bytes, bytes 0 to 23 are ciphertext and bytes 24 to 43 are the
      // HMAC.
      int datalen = cipher.length - SHA1_DIGEST_SIZE;
      byte[] data = new byte[datalen];
      System.arraycopy(cipher, 0, data, 0, datalen);
      
      usageData[4] = KD_ENCRYPTION;
      encKey = deriveKey(key, usageData);
      // Decryption has to come before the check because encrypt computed the HMAC over the
      // plaintext, confounder and padding included, not over the ciphertext.
      byte[] decrypted = des3encrypt(data, ivec, encKey, Cipher.DECRYPT_MODE);
      
      byte[] sgn = new byte[SHA1_DIGEST_SIZE];
      System.arraycopy(cipher, datalen, sgn, 0, SHA1_DIGEST_SIZE);
      
      usageData[4] = KD_INTEGRITY;
      integKey = deriveKey(key, usageData);
      Krb5Debug dbg;
      // MessageDigest.isEqual compares the recomputed HMAC with the received one. On a mismatch,
      // KrbApErrException with code 31 is thrown and the decrypted field is not updated.
      if (!MessageDigest.isEqual(hmacSha1(decrypted, integKey), sgn))
      {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
          dbg = new Krb5Debug(messages[14] + Thread.currentThread().getName() + messages[11]);
          dbg.out(Krb5Debug.CRYPTO, DES3 + messages[16]);
          dbg.out(Krb5Debug.CRYPTO, DES3 + messages[19] + new HexDumpEncoder().encodeBuffer(sgn));
        }
        throw new KrbApErrException(31);
      }
      // Strips the 8-byte confounder. With 24 decrypted bytes from 13 bytes of data, the result is
      // 16 bytes, and it still ends with the 3 zero bytes that encrypt added as padding.
      if (decrypted.length < BLOCK_SIZE) {
        throw new KrbApErrException(31, messages[17], null);
      }
      byte[] retval = new byte[decrypted.length - BLOCK_SIZE];
      System.arraycopy(decrypted, BLOCK_SIZE, retval, 0, retval.length);
      
      this.decrypted = retval;
      if (Krb5Debug.on(Krb5Debug.CRYPTO))
      {
        dbg = new Krb5Debug(messages[14] + Thread.currentThread().getName() + messages[11]);
        dbg.out(Krb5Debug.CRYPTO, DES3 + messages[20]);
        dbg.out(Krb5Debug.CRYPTO, this.decrypted);
      }
    }
    catch (KrbCryptoException krbce)
    {
      throw krbce;
    }
    catch (KrbApErrException krbae)
    {
      throw krbae;
    }
    catch (Exception e)
    {
      // KrbCryptoException and KrbApErrException pass through unchanged. Any other exception, such
      // as one from the JCE, is wrapped using its toString text.
      throw new KrbCryptoException(e.toString(), true);
    }
    finally
    {
      // Runs on success and on every exception path, so the derived keys are wiped before the
      // method returns. The caller's key array is not touched.
      if (encKey != null) {
        Arrays.fill(encKey, (byte)0);
      }
      if (integKey != null) {
        Arrays.fill(integKey, (byte)0);
      }
    }
  }
  
  @Override
  public final byte[] encrypt(byte[] data, byte[] key, int usage)
    throws KrbCryptoException
  {
    return encrypt(data, key, null, usage);
  }
  
  @Override
  public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage)
    throws KrbCryptoException
  {
    if (Krb5Debug.on(Krb5Debug.CRYPTO))
    {
      Krb5Debug dbg = new Krb5Debug(messages[14] + Thread.currentThread().getName() + messages[11]);
      dbg.out(Krb5Debug.CRYPTO, DES3 + messages[24] + usage);
    }
    // Uses the same checks as decrypt. Empty data is allowed and gives a single 8-byte confounder
    // block to encrypt.
    checkInputs(data, key, ivec, usage);
    
    if (ivec == null) {
      ivec = ZERO_IV;
    }
    byte[] encKey = null;byte[] integKey = null;
    try
    {
      byte[] usageData = new byte[5];
      intToBytesMSBF(usage, usageData);
      
      usageData[4] = KD_ENCRYPTION;
      encKey = deriveKey(key, usageData);
      
      usageData[4] = KD_INTEGRITY;
      Krb5Debug dbg;
      integKey = deriveKey(key, usageData);
      // Pads to a multiple of 8. Thirteen bytes leave a remainder of 5 and need 3 zeros, while a
      // length already divisible by 8 gets no padding.
      int padsize = 0;
      int remainderSize = data.length % BLOCK_SIZE;
      if (remainderSize != 0) {
        padsize = BLOCK_SIZE - remainderSize;
      }
      // This 8-byte block goes first, and decrypt drops these first 8 bytes once the HMAC has been
      // verified.
      byte[] confounder = ConfounderGenerator.randomBytes(BLOCK_SIZE);
      
      // The layout is confounder, then data, then zero padding: 8 + 13 + 3 = 24 bytes for 13 bytes
      // of data.
      byte[] dataToEncrypt = new byte[confounder.length + data.length + padsize];
      System.arraycopy(confounder, 0, dataToEncrypt, 0, confounder.length);
      System.arraycopy(data, 0, dataToEncrypt, confounder.length, data.length);
      if (padsize != 0) {
        Arrays.fill(dataToEncrypt, confounder.length + data.length, dataToEncrypt.length, (byte)0);
      }
      byte[] encrypted = des3encrypt(dataToEncrypt, ivec, encKey, Cipher.ENCRYPT_MODE);
      
      // The HMAC is computed over the plaintext block. The output is the ciphertext followed by
      // the 20 HMAC bytes, which is the layout decrypt splits.
      byte[] sgn = hmacSha1(dataToEncrypt, integKey);
      byte[] retval = new byte[encrypted.length + sgn.length];
      System.arraycopy(encrypted, 0, retval, 0, encrypted.length);
      System.arraycopy(sgn, 0, retval, encrypted.length, sgn.length);
      if (Krb5Debug.on(Krb5Debug.CRYPTO))
      {
        dbg = new Krb5Debug(messages[14] + Thread.currentThread().getName() + messages[11]);
        dbg.out(Krb5Debug.CRYPTO, DES3 + messages[25]);
        dbg.out(Krb5Debug.CRYPTO, retval);
      }
      return retval;
    }
    catch (KrbCryptoException krbce)
    {
      throw krbce;
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
    finally
    {
      if (encKey != null) {
        Arrays.fill(encKey, (byte)0);
      }
      if (integKey != null) {
        Arrays.fill(integKey, (byte)0);
      }
    }
  }
  
  /**
   * Shared argument check for the usage-taking encrypt and decrypt; when encrypt calls it, the
   * first parameter is the plaintext. Each failure goes to an I18NException helper with a message
   * index and, for length errors, the expected and actual sizes.
   */
  private void checkInputs(byte[] cipher, byte[] key, byte[] ivec, int usage)
  {
    if (cipher == null) {
      I18NException.throwIllegalArgumentException(messages[2]);
    }
    if (key == null) {
      I18NException.throwIllegalArgumentException(messages[4]);
    }
    if (key.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(messages[3], new Integer[] { KEY_SIZE, key.length });
    }
    if ((ivec != null) && (ivec.length != BLOCK_SIZE)) {
      I18NException.throwIllegalArgumentException(messages[5], new Integer[] { BLOCK_SIZE, ivec.length });
    }
  }
  
  /**
   * Runs a single encrypt or decrypt pass, chosen by operation, with the transformation and key
   * algorithm named in the message table. A null ivec means ZERO_IV. It serves encrypt, decrypt
   * and deriveKey, and it wraps any exception in KrbCryptoException.
   */
  public static final byte[] des3encrypt(byte[] plain, byte[] ivec, byte[] key, int operation)
    throws KrbCryptoException
  {
    try
    {
      Cipher c = Cipher.getInstance(messages[12]);
      SecretKeySpec keySpec = new SecretKeySpec(key, messages[10]);
      if (ivec == null) {
        ivec = ZERO_IV;
      }
      IvParameterSpec newIvec = new IvParameterSpec(ivec);
      c.init(operation, keySpec, newIvec, new SecureRandom());
      
      byte[] ret = c.doFinal(plain);
      if (Krb5Debug.on(Krb5Debug.CRYPTO))
      {
        Krb5Debug dbg = new Krb5Debug(messages[14] + Thread.currentThread().getName() + messages[11]);
        dbg.out(Krb5Debug.CRYPTO, DES3 + messages[13]);
        dbg.out(Krb5Debug.CRYPTO, ret);
      }
      return ret;
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
  }
  
  /**
   * Computes a MAC under the given key using the algorithm named by messages[26]. Any result that
   * is not 20 bytes is rejected, so encrypt and decrypt can count on a 20-byte trailer.
   */
  static final byte[] hmacSha1(byte[] plain, byte[] key)
    throws KrbCryptoException
  {
    byte[] ret = null;
    try
    {
      Mac mac = Mac.getInstance(messages[26]);
      SecretKeySpec keySpec = new SecretKeySpec(key, messages[28]);
      mac.init(keySpec);
      mac.update(plain);
      ret = mac.doFinal();
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
    if (ret.length != SHA1_DIGEST_SIZE) {
      throw new KrbCryptoException(messages[27], new Integer[] { ret.length, SHA1_DIGEST_SIZE });
    }
    if (Krb5Debug.on(Krb5Debug.CRYPTO))
    {
      Krb5Debug dbg = new Krb5Debug(messages[14] + Thread.currentThread().getName() + messages[11]);
      dbg.out(Krb5Debug.CRYPTO, DES3 + messages[29]);
      dbg.out(Krb5Debug.CRYPTO, ret);
    }
    return ret;
  }
  
  /**
   * Writes the big-endian form of value into bytes[0..3] and leaves later slots alone, which lets
   * encrypt and decrypt set slot 4 separately. For example, 16 gives 00 00 00 10. The array needs
   * at least four slots.
   */
  static final void intToBytesMSBF(int value, byte[] bytes)
  {
    bytes[0] = ((byte)(value >>> 24));
    bytes[1] = ((byte)(value >>> 16));
    bytes[2] = ((byte)(value >>> 8));
    bytes[3] = ((byte)value);
  }
  
  /**
   * Same encoding, but into a new 4-byte array. deriveKey(byte[], int) uses it.
   */
  private static final byte[] intToBytesMSBF(int value)
  {
    byte[] bytes = new byte[4];
    bytes[0] = ((byte)(value >>> 24));
    bytes[1] = ((byte)(value >>> 16));
    bytes[2] = ((byte)(value >>> 8));
    bytes[3] = ((byte)value);
    return bytes;
  }
  
  /**
   * Folds the string to 21 bytes, widens them to a 24-byte key with makeKey, then derives the
   * final key from it. The KERBEROS constant is exactly one block long, so deriveKey uses it
   * without folding.
   */
  public static final byte[] stringToKey(String str)
    throws KrbCryptoException
  {
    if (str == null) {
      I18NException.throwIllegalArgumentException(messages[6]);
    }
    byte[] prestring = new NFoldHelper(str).nfold(NFOLD_SIZE);
    
    byte[] key = makeKey(prestring);
    return deriveKey(key, KERBEROS);
  }
  
  public static final byte[] stringToKey(String password, String salt)
    throws KrbCryptoException
  {
    // The salt is appended to the password; a null salt means the password is used alone.
    return salt != null ? stringToKey(password + salt) : stringToKey(password);
  }
  
  /**
   * Converts the constant with the charset named by messages[0]. If that throws, the platform
   * default charset is used instead.
   */
  public static final byte[] deriveKey(byte[] seedkey, String constant)
    throws KrbCryptoException
  {
    if (constant == null) {
      I18NException.throwIllegalArgumentException(messages[1]);
    }
    byte[] data = null;
    try
    {
      data = constant.getBytes(messages[0]);
    }
    catch (Exception e)
    {
      data = constant.getBytes();
    }
    return deriveKey(seedkey, data);
  }
  
  /**
   * Four bytes are not a full block, so deriveKey n-folds them to 8.
   */
  public static final byte[] deriveKey(byte[] seedkey, int usage)
    throws KrbCryptoException
  {
    return deriveKey(seedkey, intToBytesMSBF(usage));
  }
  
  /**
   * Encrypts an 8-byte block under seedkey, chains the outputs into 21 bytes and widens those with
   * makeKey. Input of exactly 8 bytes is used unchanged and any other length is n-folded to 8, so
   * the 5-byte usage arrays from encrypt and decrypt are folded.
   */
  public static final byte[] deriveKey(byte[] seedkey, byte[] usageBytes)
    throws KrbCryptoException
  {
    if (seedkey == null) {
      I18NException.throwIllegalArgumentException(messages[4]);
    }
    if (usageBytes == null) {
      I18NException.throwIllegalArgumentException(messages[1]);
    }
    if (seedkey.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(messages[3], new Integer[] { KEY_SIZE, seedkey.length });
    }
    Krb5Debug dbg;
    if (Krb5Debug.on(Krb5Debug.CRYPTO))
    {
      dbg = new Krb5Debug(messages[14] + Thread.currentThread().getName() + messages[11]);
      dbg.out(Krb5Debug.CRYPTO, DES3 + messages[22]);
      dbg.out(Krb5Debug.CRYPTO, seedkey);
      dbg.out(Krb5Debug.CRYPTO, DES3 + messages[21]);
      dbg.out(Krb5Debug.CRYPTO, usageBytes);
    }
    byte[] workingKey = null;
    
    byte[] randomTemp = new byte[NFOLD_SIZE];
    
    byte[] input = null;
    if (usageBytes.length == BLOCK_SIZE)
    {
      input = new byte[BLOCK_SIZE];
      System.arraycopy(usageBytes, 0, input, 0, BLOCK_SIZE);
    }
    else
    {
      input = new NFoldHelper(usageBytes).nfold(BLOCK_SIZE);
    }
    // Chain 8-byte encryptions of the input until 21 bytes of key material are produced
    for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE)
    {
      // Only the first 8 bytes of each output are copied below.
      workingKey = des3encrypt(input, null, seedkey, Cipher.ENCRYPT_MODE);
      // i runs through 0, 8 and 16. The first two passes each copy 8 bytes and feed the output
      // back in as the next input; the third copies the last 5 and stops, so three encryptions
      // give 21 bytes.
      if (NFOLD_SIZE - i > BLOCK_SIZE)
      {
        System.arraycopy(workingKey, 0, randomTemp, i, BLOCK_SIZE);
        System.arraycopy(workingKey, 0, input, 0, BLOCK_SIZE);
      }
      else
      {
        System.arraycopy(workingKey, 0, randomTemp, i, NFOLD_SIZE - i);
        break;
      }
    }
    // Wipes the chaining block and the last cipher output before the final key is built.
    Arrays.fill(input, (byte)0);
    Arrays.fill(workingKey, (byte)0);
    
    workingKey = makeKey(randomTemp);
    if (Krb5Debug.on(Krb5Debug.CRYPTO))
    {
      dbg = new Krb5Debug(messages[14] + Thread.currentThread().getName() + messages[11]);
      dbg.out(Krb5Debug.CRYPTO, DES3 + messages[23]);
      dbg.out(Krb5Debug.CRYPTO, workingKey);
    }
    return workingKey;
  }
  
  // Expands 21 bytes into a 24-byte triple-DES key: each eighth byte is built from the
  // low bits of the seven before it, then parity is set on the 8-byte block.
  private static final byte[] makeKey(byte[] stringbytes)
  {
    if (stringbytes == null) {
      I18NException.throwIllegalArgumentException(messages[9]);
    }
    if (stringbytes.length != NFOLD_SIZE) {
      I18NException.throwIllegalArgumentException(messages[8], new Integer[] { stringbytes.length, NFOLD_SIZE });
    }
    byte[] key = new byte[KEY_SIZE];
    for (int i = 0; i < 3; i++)
    {
      // Group i copies source bytes 7i to 7i+6 into key bytes 8i to 8i+6. For i = 1, source bytes
      // 7 to 13 go into key bytes 8 to 14, and key byte 15 is built next.
      System.arraycopy(stringbytes, i * 7, key, i * 8, 7);
      
      // Bit 0 of key byte 8i+k, for k = 0 to 6, becomes bit k+1 of byte 8i+7, leaving bit 0 of
      // that byte zero. setParity is then called with offset 8i.
      key[(i * 8 + 7)] = ((byte)(((key[(i * 8)] & 0xFF) & 0x1) << 1 | ((key[(i * 8 + 1)] & 0xFF) & 0x1) << 2 | ((key[(i * 8 + 2)] & 0xFF) & 0x1) << 3 | ((key[(i * 8 + 3)] & 0xFF) & 0x1) << 4 | ((key[(i * 8 + 4)] & 0xFF) & 0x1) << 5 | ((key[(i * 8 + 5)] & 0xFF) & 0x1) << 6 | ((key[(i * 8 + 6)] & 0xFF) & 0x1) << 7));
      DesKeyParity.setParity(key, i * 8);
    }
    return key;
  }
  
  // String table decoding: maskChars/unmaskString run first, then scrambleChars/unscrambleString.
  private static char[] scrambleChars(String clear)
  {
    // An array of two or more chars comes back unchanged. Only a one-char array has its char XORed
    // with 0x2B, and an empty array is returned as is.
    char[] randChars = clear.toCharArray();
    if (randChars.length >= 2) {
      return randChars;
    }
    if (randChars.length != 0) {
      randChars[0] = ((char)(randChars[0] ^ 0x2B));
    }
    return randChars;
  }
  
  /**
   * XORs each char in place with one of five values chosen by its index modulo 5, which changes
   * the caller's array, then returns the interned string.
   */
  private static String unscrambleString(char[] scramble)
  {
    for (int i = 0; i < scramble.length; i++) {
      switch (i % 5)
      {
      case 0: 
        scramble[i] = ((char)(scramble[i] ^ 'N'));
        break;
      case 1: 
        scramble[i] = ((char)(scramble[i] ^ 0x1F));
        break;
      case 2: 
        scramble[i] = ((char)(scramble[i] ^ 'q'));
        break;
      case 3: 
        scramble[i] = ((char)(scramble[i] ^ 'N'));
        break;
      default: 
        scramble[i] = ((char)(scramble[i] ^ 0x2B));
      }
    }
    return new String(scramble).intern();
  }
  
  private static char[] maskChars(String clear)
  {
    // Same length rule as scrambleChars, but a single char is XORed with 0x2C.
    char[] randChars = clear.toCharArray();
    if (randChars.length >= 2) {
      return randChars;
    }
    if (randChars.length != 0) {
      randChars[0] = ((char)(randChars[0] ^ 0x2C));
    }
    return randChars;
  }
  
  /**
   * Same in-place, index-modulo-5 XOR as unscrambleString but with its own five values, and it
   * also returns an interned string.
   */
  private static String unmaskString(char[] scramble)
  {
    for (int i = 0; i < scramble.length; i++) {
      switch (i % 5)
      {
      case 0: 
        scramble[i] = ((char)(scramble[i] ^ 0x36));
        break;
      case 1: 
        scramble[i] = ((char)(scramble[i] ^ 0x3D));
        break;
      case 2: 
        scramble[i] = ((char)(scramble[i] ^ 'T'));
        break;
      case 3: 
        scramble[i] = ((char)(scramble[i] ^ 'g'));
        break;
      default: 
        scramble[i] = ((char)(scramble[i] ^ 0x2C));
      }
    }
    return new String(scramble).intern();
  }
}
