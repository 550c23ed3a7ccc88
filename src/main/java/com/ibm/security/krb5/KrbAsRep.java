/*
 * Decodes a KDC's reply to an authentication-service request into client credentials. The
 * package-private constructor parses the DER bytes as an AS-REP, or as a KRB-ERROR that it always
 * rethrows as a KrbException. It then scans the reply's pre-authentication entries for a salt or
 * etype hint to derive a password key, and falls back to the caller's key when no entry decrypted
 * the encrypted part. The decrypted EncASRepPart is checked against the original request and kept,
 * and getCreds and setCredentials expose the result afterwards.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAEtypeInfo;
import com.ibm.security.krb5.internal.PAEtypeInfo2;
import com.ibm.security.krb5.internal.ccache.CredentialCache;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Encapsulates a KRB_AS_REP message that is sent from the KDC to the client.
 * 
 * @see KrbAsReq
 */
public class KrbAsRep extends KdcRep {

	private ASRep asRep;

	private Credentials credentials;

	/**
	 * Set once a pre-authentication entry has produced the plaintext; it ends the scan loop early
	 * and decides whether the fallback decryption runs.
	 */
	private boolean preAuthDone;

	/**
	 * Charset used to turn PA-PW-SALT bytes into the salt string, built once at class load through
	 * the paired keyed-char helpers.
	 */
	private static final Charset saltCharset = Charset.forName(fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))));

	/**
	 * Debug texts picked by index in the constructor, each built through the same helper chain;
	 * indexes used below must stay within these twelve entries.
	 */
	private static String[] debugMessages =
	 {fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt("")))),
			  fromKeyedChars(toKeyedChars(fromKeyedCharsAlt(toKeyedCharsAlt(""))))};

	/**
	 * Constructs a KRB_AS_REP message.
	 * 
	 * @param replyBytes
	 *          the received KRB-AS-REP message.
	 * @param key
	 *          the secret key of the client.
	 * @param asReq
	 *          the AS REQ previously sent out.
	 * @param password
	 *          the password being used.
	 * @throws KrbException
	 *           if an error occurs while reading the encoding.
	 * @throws Asn1Exception
	 *           if an error occurs while decoding an ASN1 encoded data.
	 * @throws IOException
	 *           if an I/O error occurs while reading encoded message.
	 * @see KrbAsReq
	 */
	KrbAsRep(byte[] replyBytes, EncryptionKey key, KrbAsReq asReq, String password) throws KrbException,
	    Asn1Exception, IOException {

		ASRep rep;
		KRBError er;
		DerValue kerberosReply;
		byte[] plainText = null;
		if (key == null)
			throw new KrbException(400);

		// Parsed once so the same DerValue serves both the AS-REP attempt and the KRB-ERROR
		// fallback.
		kerberosReply = new DerValue(replyBytes);
		ASReq req = asReq.getAsReq();
		er = null;
		try {
			// Every path out of the catch below throws, so rep is always assigned when execution
			// continues past this try.
			rep = new ASRep(kerberosReply);

		} catch (Asn1Exception ae) {

			er = new KRBError(kerberosReply);
			String errText = "";
			// KDC_ERR_PREAUTH_REQUIRED: hand the error object to the caller
			if (er.getErrorCode() == 25) {
				throw new KrbException(er.errorCode, er);
			}
			if ((er.eText != null) && (er.eText.length() > 0)) {
				// strip a trailing NUL character
				if (er.eText.charAt(er.eText.length() - 1) == 0)
					errText = er.eText.substring(0, er.eText.length() - 1);
				else
					errText = er.eText;
			}
			// An absent eText, or one that was only a trailing NUL, gives a code-only exception;
			// otherwise the cleaned text is attached.
			if (errText.equals(""))
				throw new KrbException(er.errorCode);
			else
				throw new KrbException(er.errorCode, errText, true);
		}

		// The etype of the caller's key, not the reply's hint, decides which branch in each
		// pre-auth case may decrypt.
		int etype = key.getEType();
		Krb5Debug krbDebug = new Krb5Debug(debugMessages[6] + Thread.currentThread().getName() + debugMessages[5]);
		if (rep.pAData != null) {
			krbDebug.out(Krb5Debug.AS, debugMessages[4]);

			// The first entry that decrypts wins; unknown types, or etypes that don't match, leave
			// preAuthDone false and the loop moves on.
			for (int i = 0; (i < rep.pAData.length) && !preAuthDone; i++) {

				switch (rep.pAData[i].getType()) {

					case 3: { // PA-PW-SALT

						krbDebug.out(Krb5Debug.AS, debugMessages[3]);
						if (password != null && key != null) {

							EncryptionKey pakey;

							try {
								byte[] saltBytes = rep.pAData[i].getValue();
								// Any failure deriving the salted key is printed and turned into
								// KrbException(24).
								String salt = new String(saltBytes, saltCharset);
								pakey = new EncryptionKey(password, salt, key.getEType());
							} catch (Exception re) {
								re.printStackTrace();
								throw new KrbException(24);
							}
							// Only a DES pair uses the salted key; AES client keys leave
							// preAuthDone false for the fallback, and RC4 decrypts with the
							// caller's key under usage 8 rather than with pakey.
							if (EncryptedData.isDesEncType(etype) && EncryptedData.isDesEncType(pakey.getEType())) {
								plainText = rep.encPart.decrypt(pakey, 3);
								plainText = rep.encPart.reset(plainText, true);
								preAuthDone = true;

							} else if (EncryptedData.isAES128EncType(etype)) {
								preAuthDone = false;

							} else if (EncryptedData.isAES256EncType(etype)) {
								preAuthDone = false;

							} else if (EncryptedData.isRc4HMacEncType(etype) && EncryptedData.isRc4HMacEncType(pakey.getEType())) {

								plainText = rep.encPart.decrypt(key, 8);
								preAuthDone = true;
							} else
								preAuthDone = false;
						}

						break;
					}
					case 11: { // PA-ETYPE-INFO

						krbDebug.out(Krb5Debug.AS, debugMessages[2]);
						if (password != null) {
							EncryptionKey pakey;

							try {
								DerValue val = new DerValue(rep.pAData[i].getValue());
								PAEtypeInfo info = new PAEtypeInfo(val);
								// Unlike PA-PW-SALT, the salt here is decoded with the platform
								// default charset and the derived key's etype comes from the hint.
								String salt = new String(info.getSalt());
								pakey = new EncryptionKey(password, salt, info.getEtype());
							} catch (Exception re) {
								re.printStackTrace();
								throw new KrbException(24);
							}
							if (EncryptedData.isDesEncType(etype) && EncryptedData.isDesEncType(pakey.getEType())) {

								plainText = rep.encPart.decrypt(pakey, 3);
								plainText = rep.encPart.reset(plainText, true);
								preAuthDone = true;

							} else if (EncryptedData.isAES128EncType(etype)) {
								preAuthDone = false;

							} else if (EncryptedData.isAES256EncType(etype)) {
								preAuthDone = false;

							} else if (EncryptedData.isRc4HMacEncType(etype) && EncryptedData.isRc4HMacEncType(pakey.getEType())) {

								plainText = rep.encPart.decrypt(key, 8);
								preAuthDone = true;
							} else
								preAuthDone = false;
						}

						break;
					}
					case 19: { // PA-ETYPE-INFO2

						krbDebug.out(Krb5Debug.AS, debugMessages[1]);
						if (password != null) {

							EncryptionKey pakey;

							try {
								DerValue val = new DerValue(rep.pAData[i].getValue());
								PAEtypeInfo2 info = new PAEtypeInfo2(val);

								// For DES or RC4 client keys this break leaves the switch before
								// any key is derived, so the loop continues to the next entry.
								if (EncryptedData.isDesEncType(etype) || EncryptedData.isRc4HMacEncType(etype)) {
									preAuthDone = false;
									break;
								}

								// The hint's s2kparams go to the string-to-key step along with its
								// salt and etype.
								pakey = new EncryptionKey(password, info.getSalt(), info.getEtype(), info.s2kparams());

							} catch (Exception re) {
								re.printStackTrace();
								throw new KrbException(24);
							}
							// AES decrypts only when both etypes have the same size; a caller
							// AES256 key with an AES128 hint, for example, leaves preAuthDone
							// false and the fallback uses the caller's key.
							if (EncryptedData.isDesEncType(etype)) {
								preAuthDone = false;

							} else if (EncryptedData.isAES128EncType(etype) && EncryptedData.isAES128EncType(pakey.getEType())) {
								plainText = rep.encPart.decrypt(pakey, 3);
								plainText = rep.encPart.reset(plainText, true);
								preAuthDone = true;

							} else if (EncryptedData.isAES256EncType(etype) && EncryptedData.isAES256EncType(pakey.getEType())) {
								plainText = rep.encPart.decrypt(pakey, 3);
								plainText = rep.encPart.reset(plainText, true);
								preAuthDone = true;
							} else

							if (EncryptedData.isRc4HMacEncType(etype))
								preAuthDone = false;

							else
								preAuthDone = false;
						}

						break;
					}
					default: {
						preAuthDone = false;
						break;
					}
				}

			}
		} else {

			preAuthDone = false;
			krbDebug.out(Krb5Debug.AS, debugMessages[0]);
		}

		// Reached with no pa-data, no matching entry, or a null password.
		if (!preAuthDone) {

			krbDebug.out(Krb5Debug.AS, debugMessages[11]);
			if (EncryptedData.isDesEncType(etype)) {
				plainText = rep.encPart.decrypt(key, 3);
				plainText = rep.encPart.reset(plainText, true);

			} else if (EncryptedData.isAES128EncType(key.getEType())) {
				plainText = rep.encPart.decrypt(key, 3);
				plainText = rep.encPart.reset(plainText, true);

			} else if (EncryptedData.isAES256EncType(key.getEType())) {
				plainText = rep.encPart.decrypt(key, 3);
				plainText = rep.encPart.reset(plainText, true);

			} else {
				// Any etype other than DES or AES, such as RC4, is decrypted with usage 8 and is
				// not passed through reset.
				plainText = rep.encPart.decrypt(key, 8);
			}
		}

		if (Krb5Debug.on(Krb5Debug.AS)) {
			krbDebug.out(Krb5Debug.AS, debugMessages[10] + (new HexDumpEncoder()).encodeBuffer(plainText));
		}
		DerValue enc_as_rep_part = new DerValue(plainText);
		EncASRepPart enc_part = new EncASRepPart(enc_as_rep_part);

		// Copies the ticket's realm onto its server principal, which the Credentials below take as
		// the server.
		rep.ticket.getServer().setRealm(rep.ticket.getRealm());

		// The decrypted part is attached to rep before check receives req and rep.
		rep.encKDCRepPart = enc_part;
		check(req, rep);

		// The client name comes from the request, while the session key, flags and times come from
		// the decrypted part.
		credentials = new Credentials(rep.ticket, req.getRequestBody().getClient(), rep.ticket.getServer(), enc_part.key,
		    enc_part.flags, enc_part.authtime, enc_part.starttime, enc_part.endtime, enc_part.renewTill, enc_part.caddr);

		if (Krb5Debug.on(Krb5Debug.AS)) {

			krbDebug.out(Krb5Debug.AS, debugMessages[9] + req.getRequestBody().getClient().getNameString());
			krbDebug.out(Krb5Debug.AS, debugMessages[8] + EncryptedData.encTypeToString(enc_part.key.getEType()));
			krbDebug.out(Krb5Debug.AS, debugMessages[7] + (new HexDumpEncoder()).encodeBuffer(enc_part.key.getBytes()));
		}
		// Stored only after decryption and check succeed, so setCredentials sees a reply from a
		// completed construction.
		asRep = rep;

	}

	public Credentials getCreds() {
		return credentials;
	}

	/**
	 * Builds a new cache from the stored reply on every call.
	 */
	public CredentialCache setCredentials() {
		return new CredentialCache(asRep);

	}

	// Decoding helpers for the obfuscated string constants above.

	private static char[] toKeyedChars(String s) {
		// Only a single-character string is changed; any other length, empty included, comes back
		// as its plain char array.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x78;
		}
		return chars;
	}

	private static String fromKeyedChars(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask is picked by position modulo five, so it repeats every five characters;
			// because XOR is its own inverse, running this twice restores the input.
			switch (i % 5) {
				case 0:
					mask = 16;
					break;
				case 1:
					mask = 108;
					break;
				case 2:
					mask = 3;
					break;
				case 3:
					mask = 90;
					break;
				default:
					mask = 120;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interned so equal results share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Same one-character rule as toKeyedChars with a different constant.
	 */
	private static char[] toKeyedCharsAlt(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x71;
		}
		return chars;
	}

	/**
	 * Same positional XOR scheme as fromKeyedChars, with its own five masks.
	 */
	private static String fromKeyedCharsAlt(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 18;
					break;
				case 1:
					mask = 72;
					break;
				case 2:
					mask = 43;
					break;
				case 3:
					mask = 28;
					break;
				default:
					mask = 113;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
