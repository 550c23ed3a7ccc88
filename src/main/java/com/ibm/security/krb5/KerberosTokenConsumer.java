/*
 * Validates a Kerberos V5 AP-REQ token received by a service and writes the keys and values
 * derived from it into a caller-supplied map. A caller first passes a property map to init, which
 * records where the token comes from (base64 text as bytes, raw bytes or a base64 string) plus
 * optional keytab, subject, JAAS login and charset settings; invoke then uses them. invoke may log
 * in through JAAS, decodes the token, strips any GSS-API framing, and finds the service key from
 * the subject, a keytab or the default source. It then decrypts the ticket and authenticator,
 * checks the authenticator and the RFC 4121 checksum layout, and hands the results to putResults.
 * Property keys and messages come from a static string table built once at class load, and all
 * instances share one static replay cache.
 */
package com.ibm.security.krb5;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class encapsulates the properties which may be set prior to the call to the
 * invoke() method. If addition information is required from the keytab, the keytab
 * path is also a property.
 */
public class KerberosTokenConsumer {

    /**
     * RFC 4120 key usage 2, passed when decrypting the ticket's encrypted part with the service
     * key.
     */
    private static final int ticketKeyUsage = 2;

    private static final int asReqKeyUsage = 1;
    private static final int kdcReqKeyUsage = 2;
    private static final int kdcRepKeyUsage = 2;
    private static final int tgsReqKeyUsage = 2;
    private static final int tgsRepKeyUsage = 2;

    /* Key usage for Authenticator enc-part of AP-REQ. */
    private static final int authenticatorKeyUsage = 11;
    private static final int apRepKeyUsage = 11;
    private static final int safeKeyUsage = 11;
    private static final int privKeyUsage = 11;

    /**
     * Second key usage, tried only for ticket etypes outside DES, AES128 and AES256 when
     * decryption with usage 2 throws KrbException.
     */
    private static final int altKeyUsage = 8;
    private static final int zeroKeyUsage = 0;

    /**
     * Length that the first four bytes of the authenticator checksum must declare: the checksum
     * parsing in invoke rejects any other value.
     */
    public static final int CB_SIZE = 16;
    /**
     * RFC 4121 checksum type for GSS-API Kerberos authenticator checksums.
     */
    public static final int CKSUMTYPE_KRB = 0x8003;
    /**
     * Smallest accepted checksum: 4 length bytes + 16 binding bytes + 4 flag bytes = 24. Exactly
     * 24 means no extra data follows.
     */
    public static final int CKSUM_SIZE_MIN = CB_SIZE + 8;

    /**
     * Set by the static initializer from a string table entry and compared with the mechanism of
     * GSS-wrapped tokens; if parsing that entry fails, it stays null and the failure is only
     * logged.
     */
    public static Oid MECH_TYPE_KRB5;

    /**
     * Assigned once in the static initializer; no shown code reads it.
     */
    private static final String ignoredLabel;

    /**
     * Two-byte token ID that must start the inner mechanism token of a GSS-wrapped token; per RFC
     * 1964 these bytes mark an AP-REQ.
     */
    private static final byte[] krb5TokenId = {0x01, 0};
    /**
     * Holds the 68 entries built in the static initializer; code reads them only by fixed index,
     * as map keys in init and putResults, as log prefixes and as message keys for exceptions.
     */
    private static String[] stringTable;

    /* Authenticators accepted within the clock skew, each with the time it leaves the skew (RFC 4120 3.2.3). */
    private static final Map<String, Long> replayCache = new HashMap<String, Long>();

    /**
     * Reset to false at the start of each token decode, set true only when the 0x60 framing was
     * found and removed; putResults reports it as 1 or 0.
     */
    private boolean gssWrapped = false;

    /**
     * Filled by init from the property map. The token source fields are mutually exclusive, and
     * the login fields matter only when no subject was supplied.
     */
    private String keytabPath;
    private String serviceName;
    private String realm;
    private String charsetName;
    private Subject subject;
    private boolean useSubjectCreds;

    /**
     * Populated step by step in invoke: the service key from the credentials, then the session key
     * from the ticket, then the subkey from the authenticator. putResults reads them afterwards.
     */
    private EncryptionKey serviceKey;
    private EncryptionKey sessionKey;
    private EncryptionKey subKey;
    /**
     * Extra data after the 28-byte checksum prefix; stays null when the checksum has none.
     */
    private byte[] checksumBytes;
    private byte[] sessionKeyBytes;
    private byte[] subKeyBytes;
    private Authenticator authenticator = null;
    private Credentials credentials = null;

    private Debug debug = new Debug();

    private String encodedToken;
    private String principalName;
    private String password;
    private String realmSuffix;
    private String loginConfigName;

    /**
     * tokenBytes holds base64 text as bytes and takes precedence; rawTokenBytes holds an already
     * decoded token and is read only when tokenBytes is absent.
     */
    private byte[] tokenBytes;
    private byte[] rawTokenBytes;

    static {
        // Decode the string table
        String[] table = new String[68];
        // Each entry goes through the same pipeline: the input literal is transformed by the two
        // scrambling helpers, then by the two descrambling helpers, and the interned result is
        // stored.
        ignoredLabel = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[0] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[1] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[2] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[3] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[4] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[5] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[6] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[7] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[8] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[9] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[10] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[11] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[12] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[13] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[14] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[15] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[16] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[17] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[18] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[19] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[20] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[21] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[22] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[23] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[24] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[25] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[26] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[27] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[28] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[29] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[30] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[31] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[32] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[33] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[34] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[35] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[36] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[37] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[38] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[39] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[40] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[41] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[42] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[43] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[44] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[45] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[46] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[47] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[48] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[49] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[50] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[51] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[52] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[53] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[54] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[55] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[56] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[57] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[58] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[59] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[60] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[61] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[62] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[63] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[64] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[65] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[66] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        table[67] = descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars(""))));
        // The table is published only after all 68 entries are built, so every later index lookup
        // sees a complete table.
        stringTable = table;

        // The mechanism OID is parsed from the last table entry; a failure is logged through a
        // fresh Debug because no instance exists in a static block.
        try {
            MECH_TYPE_KRB5 = new Oid(stringTable[67]);
        } catch (Exception e) {
            Debug d = new Debug();
            d.out(Debug.OPTS_CAT_CREDENTIAL, descrambledCharsToString(stringToDescrambledChars(scrambledCharsToString(stringToScrambledChars("")))) + e);
        }
    }

    /**
     * Initializes the properties to be used by the invoke method.
     *
     * @param props
     * @throws Exception
     */
    public void init(Map props) throws Exception {
        // The keytab path is optional; without it the default service credentials are used.

        keytabPath = (String)props.get(stringTable[3]);
        subject = (Subject)props.get(stringTable[2]);
        charsetName = (String)props.get(stringTable[1]);
        // Token sources are read in order of precedence: encoded bytes first, then raw bytes (only
        // if no encoded bytes), then the base64 string (only if no raw bytes). invoke decodes them
        // in the same order.
        tokenBytes = (byte[])props.get(stringTable[0]);
        rawTokenBytes = null;
        if (tokenBytes == null) {
            rawTokenBytes = (byte[])props.get(stringTable[10]);
        }
        encodedToken = null;
        if (rawTokenBytes == null) {
            encodedToken = (String)props.get(stringTable[9]);
        }

        // At least one token source is required; with none, init fails before any login settings
        // are read.
        if (tokenBytes == null && rawTokenBytes == null && encodedToken == null) {
            throw new RuntimeException(stringTable[8]);
        }

        // Optional JAAS login inputs; invoke uses them only when no subject was supplied and the
        // login config name, principal and password are all present.
        principalName = (String)props.get(stringTable[7]);
        password = (String)props.get(stringTable[6]);
        realmSuffix = (String)props.get(stringTable[5]);
        loginConfigName = (String)props.get(stringTable[4]);

    }

    /**
     * The invoke() method decodes and validates the Kerberos V5 AP-REQ token.
     * This method populates the given properties with the results.
     *
     * @param props
     * @throws Exception
     */
    public void invoke(Map<String, Object> props) throws Exception {

        // A null result map is rejected before any login or decoding work.
        if (props == null) {
            throw new RuntimeException(stringTable[35]);
        }
        // When a realm suffix is given, it is appended to the principal name to form the login
        // principal; otherwise the name is used as is.
        String loginPrincipal = principalName;
        
        // If realmSuffix is present, then we need to treat it as the realm suffix
        // to suffix onto the principal name caller has send us.
        if (principalName != null && realmSuffix != null) {
            loginPrincipal = principalName + "" + realmSuffix;
        }
        
        // A JAAS login is attempted only when no subject was passed in. A failed login is logged
        // and turns subject credentials off, so lookup falls back to the keytab or the default
        // source. If neither branch runs, the flag keeps its previous value, which the public
        // setter may have changed.
        if (subject == null && loginConfigName != null && loginPrincipal != null && password != null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[46] + loginPrincipal);
            try {
                LoginContext loginContext = new LoginContext(loginConfigName, new PasswordCallbackHandler(this,loginPrincipal,password.toCharArray()));
                loginContext.login();
                // The logged-in subject replaces the null one; the privileged actions in
                // loadCredentials reach it through the static accessors, and putResults returns
                // it.
                subject = loginContext.getSubject();
                setUseSubjectCreds(true);
            } catch (Exception loginFailure) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[52] + loginPrincipal);
                setUseSubjectCreds(false);
            }
        } else if (subject != null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[58]);
            setUseSubjectCreds(true);
        }

        // Any failure from here to the key extraction is printed and rethrown wrapped in
        // RuntimeException, so putResults runs only after a fully validated token.
        try {
            byte[] decodedBytes = null;
            if (tokenBytes != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[38]);
                String s = null;
                // Base64 text bytes are turned into a String with the caller's charset, or with
                // the charset named by a table entry when none was given.
                if (charsetName != null) {
                    s = new String(tokenBytes, charsetName);
                } else {
                    s = new String(tokenBytes, stringTable[43]);
                }
                decodedBytes = (new BASE64Decoder()).decodeBuffer(s);
            } else if (rawTokenBytes != null) {

                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[49]);
                decodedBytes = rawTokenBytes;

            } else if (encodedToken != null) {

                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[55]);
                decodedBytes = (new BASE64Decoder()).decodeBuffer(encodedToken);

            }

            // At this point, you have the decoded bytes, now pass it off to a Kerb factory

            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[34] + (new HexDumpEncoder()).encodeBuffer(decodedBytes));

            APReq apReq = null;
            gssWrapped = false;
            // The first byte picks the format: 0x6e is the DER tag of a bare AP-REQ (RFC 4120
            // APPLICATION 14), 0x60 the GSS-API InitialContextToken framing. Any other byte is
            // rejected. An empty decoded buffer fails at the index access and is wrapped by the
            // outer catch.
            if (decodedBytes[0] == 0x6e) {
                // Straight up APReq message
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[40]);
                apReq = new APReq(decodedBytes);
            } else if (decodedBytes[0] == 0x60) {
                // GSS-wrapped
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[45]);
                gssWrapped = true;

                ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
                // TokenHeader reads the framing from the stream, and the mechanism token is then
                // read from the same stream, so the order of these reads matters.
                TokenHeader th = new TokenHeader(bais);
                Oid mechOid = th.getMechanism();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[51] + mechOid.toString());
                // Only the Kerberos V5 mechanism is accepted; the BAD_MECH error carries both the
                // received OID and the expected one.
                if (!mechOid.equals(MECH_TYPE_KRB5)) {
                    String mechs[] = new String[] {
                        mechOid.toString(),
                        MECH_TYPE_KRB5.toString()
                    };
                    I18NException.throwGSSException(GSSException.BAD_MECH, 0, stringTable[57], mechs);
                }

                int mechTokenLen = th.getMechTokenLen();
                byte[] mechTokenBytes = readFully(bais, mechTokenLen);
                byte[] mechToken = new byte[mechTokenLen];
                System.arraycopy(mechTokenBytes, 0, mechToken, 0, mechTokenLen);
                // The mechanism token is split into a 2-byte ID and the AP-REQ body; for example,
                // a 300-byte mechanism token gives a 298-byte tokenData. A token shorter than 2
                // bytes fails in arraycopy.
                byte[] tokenIdBytes = new byte[2];
                System.arraycopy(mechToken, 0, tokenIdBytes, 0, 2);
                byte[] tokenData = new byte[mechToken.length - 2];
                System.arraycopy(mechToken, 2, tokenData, 0, tokenData.length);

                if (!Arrays.equals(tokenIdBytes, krb5TokenId)) {
                    throw new RuntimeException(stringTable[37]);
                }
                apReq = new APReq(tokenData);
            } else {
                throw new RuntimeException(stringTable[42]);
            }

            // The ticket's realm and server name identify which service key to look up;
            // servicePrincipal joins them for the credential sources.
            Ticket ticket = apReq.getTicket();
            APOptions options = apReq.getOptions();
            EncryptedData ticketEncData = ticket.getEncryptedPart();
            realm = ticket.getRealm().toString();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[48] + realm);
            serviceName = ticket.getServer().getNameString();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[54] + serviceName);
            String servicePrincipal = serviceName + "" + realm;
            // Try to get the service credentials from the subject
            credentials = null;
            // Subject credentials are tried first only when enabled. Any exception is printed and
            // logged, and credentials are cleared so that the fallback below runs.
            try {
                if (isUseSubjectCreds()) {
                    credentials = loadCredentials(servicePrincipal);
                    if (credentials != null) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[60] + servicePrincipal);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[39]);
                credentials = null;
            }

            // If not available, fallback on standard non-JAAS attempt to retrieve

            if (credentials == null && keytabPath != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[44]);
                credentials = Credentials.getServiceCreds(servicePrincipal, new File(keytabPath));
            } else if (credentials == null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[50]);
                credentials = Credentials.getServiceCreds(servicePrincipal, null);
            }

            // The service key is picked to match the ticket's encryption type, so a subject or
            // keytab holding several keys still yields the right one.
            serviceKey = credentials.getServiceKey(ticketEncData.getEType());

            byte[] rawDecrypted;
            byte[] decrypted;
            // DES, AES128 and AES256 ciphertext is decrypted with usage 2 and then passed through
            // reset before parsing. Other etypes use the decrypted bytes directly and retry with
            // usage 8 if usage 2 throws KrbException.
            if (ticketEncData.isDesEncType()) {
                rawDecrypted = ticketEncData.decrypt(serviceKey, ticketKeyUsage);
                decrypted = ticketEncData.reset(rawDecrypted, true);
            } else if (ticketEncData.isAES128EncType()) {
                rawDecrypted = ticketEncData.decrypt(serviceKey, ticketKeyUsage);
                decrypted = ticketEncData.reset(rawDecrypted, true);
            } else if (ticketEncData.isAES256EncType()) {
                rawDecrypted = ticketEncData.decrypt(serviceKey, ticketKeyUsage);
                decrypted = ticketEncData.reset(rawDecrypted, true);
            } else {
                try {
                    rawDecrypted = ticketEncData.decrypt(serviceKey, ticketKeyUsage);
                    decrypted = rawDecrypted;
                } catch (KrbException krbe) {
                    rawDecrypted = ticketEncData.decrypt(serviceKey,altKeyUsage);
                    decrypted = rawDecrypted;
                }
            }

            // The decrypted ticket part supplies the session key that the authenticator is
            // encrypted with, and the client name, times and flags that checkAuthenticator checks.
            EncTicketPart encTicketDataPart = new EncTicketPart(decrypted);
            sessionKey = encTicketDataPart.getEncryptionKey();
            // use-session-key option
            if (options.get(1)) {
                // AP option bit 1 (RFC 4120 use-session-key) means the ticket was encrypted for a
                // user-to-user exchange, so the session key comes from the held credentials
                // instead of the ticket.
                sessionKey = credentials.getSessionKey();
            }

            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[56] + "****");

            EncryptedData encAuthenticator = apReq.getEncryptedAuthenticator();
            subKey = null;
            checksumBytes = null;
            // The authenticator is decrypted with the session key, following the same etype split
            // as the ticket: DES and both AES types go through reset, and other types use the raw
            // decrypted bytes.
            if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                rawDecrypted = encAuthenticator.decrypt(sessionKey, authenticatorKeyUsage);
                decrypted = encAuthenticator.reset(rawDecrypted, true);
            } else if (EncryptedData.isAES128EncType(sessionKey.getEType())) {
                rawDecrypted = encAuthenticator.decrypt(sessionKey, authenticatorKeyUsage);
                decrypted = encAuthenticator.reset(rawDecrypted, true);
            } else if (EncryptedData.isAES256EncType(sessionKey.getEType())) {
                rawDecrypted = encAuthenticator.decrypt(sessionKey, authenticatorKeyUsage);
                decrypted = encAuthenticator.reset(rawDecrypted, true);
            } else {
                rawDecrypted = encAuthenticator.decrypt(sessionKey, authenticatorKeyUsage);
                decrypted = rawDecrypted;
            }

            authenticator = new Authenticator(decrypted);
            // The subkey is captured before validation; if checkAuthenticator throws, the
            // exception leaves invoke through the outer catch and no results are written.
            subKey = authenticator.getSubKey();
            checkAuthenticator(authenticator, encTicketDataPart);

            // The checksum follows the RFC 4121 layout: 4-byte little-endian length (must be 16),
            // 16 binding bytes, 4 flag bytes, then optionally 2 skipped bytes, a 2-byte
            // little-endian length and that many data bytes.
            if (authenticator.getChecksum()!= null) {
                try {
                    int index = 0;
                    byte[] cb = authenticator.getChecksum().getBytes();
                    int cksumSize = 0;
                    byte[] cksum = null;

                    // For example, leading bytes 10 00 00 00 read as 16 and pass; any other
                    // declared length is rejected.
                    cksumSize = readLittleEndianInt4(cb);
                    if (cksumSize != CB_SIZE) {
                        throw new RuntimeException(stringTable[36]+cksumSize+stringTable[41]+CB_SIZE);
                    }
                    index += 4;
                    cksum = new byte[cksumSize];
                    System.arraycopy(cb, index, cksum, 0, cksum.length);
                    index += cksum.length;

                    byte[] delegOptionBytes = new byte[4];
                    System.arraycopy(cb, index, delegOptionBytes, 0, delegOptionBytes.length);
                    index += delegOptionBytes.length;

                    // Exactly 24 bytes means nothing follows the flags. Lengths 25 to 27 are too
                    // short for the optional 4-byte header and are rejected. A checksum shorter
                    // than 24 bytes fails earlier in arraycopy.
                    if (cb.length == CKSUM_SIZE_MIN) {
                        // Default settings
                    } else if (cb.length < CKSUM_SIZE_MIN + 4) {
                        // Something's wrong
                        throw new RuntimeException(stringTable[47]);
                    } else {
                        index += 2; // skip 2 bytes - not used

                        byte[] dlgBytes = new byte[2];
                        System.arraycopy(cb, index, dlgBytes, 0, dlgBytes.length);
                        int datalen = readLittleEndianInt(dlgBytes, 2);
                        index += 2;

                        // The declared length must use every remaining byte exactly: for a
                        // 128-byte checksum it must be 128 − 24 − 4 = 100, and checksumBytes then
                        // holds bytes 28 to 127.
                        if (datalen != cb.length - CKSUM_SIZE_MIN - 4) {
                            throw new RuntimeException(stringTable[53]);
                        }
                        checksumBytes = new byte[datalen];
                        System.arraycopy(cb, index, checksumBytes, 0, checksumBytes.length);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            // Raw key bytes are captured for putResults. subKeyBytes is reset first so that a
            // subkey from an earlier call cannot leak into this call's results.
            sessionKeyBytes = sessionKey.getBytes();
            subKeyBytes = null;
            if (subKey != null) {
                subKeyBytes = subKey.getBytes();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[59] + "****");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Results are written only after the whole token validated; on failure the map gets
        // nothing from this call.
        putResults(props);
    }

    /**
     * Copies results into the caller's map. Most values are paired with a second key holding the
     * value's class name; the checksum has no such companion. Each entry is written only when its
     * value exists, apart from the wrap flag, which is always written as 1 or 0.
     */
    private void putResults(Map<String, Object> props) {
        // Test if the gss wrapper was found and removed
        if (isGssWrapped()) {
            Integer gssWrappedToken = 1;
            props.put(stringTable[24], gssWrappedToken);
            props.put(stringTable[22], gssWrappedToken.getClass().getName());
        } else {
            Integer gssWrappedToken = 0;
            props.put(stringTable[24], gssWrappedToken);
            props.put(stringTable[22], gssWrappedToken.getClass().getName());
        }
        if (sessionKeyBytes != null) {
            // Set session key bytes
            props.put(stringTable[21], sessionKeyBytes);
            props.put(stringTable[20], sessionKeyBytes.getClass().getName());
        }
        if (subKeyBytes != null) {
            // Set subkey bytes
            props.put(stringTable[19], subKeyBytes);
            props.put(stringTable[33], subKeyBytes.getClass().getName());
        }
        if (checksumBytes != null) {
            // Set checksum
            props.put(stringTable[32], checksumBytes);
        }
        // The service key is wrapped as a KerberosKey at this point, so a failure there drops only
        // that entry instead of aborting the other results.
        KerberosKey serviceKey = buildServiceKey();
        if (serviceKey != null) {
            // set service key
            props.put(stringTable[31], serviceKey);
            props.put(stringTable[30], serviceKey.getClass().getName());
        }
        if (sessionKey != null) {
            // set session etype
            Integer etype = getSessionEType();
            props.put(stringTable[29], etype);
            props.put(stringTable[28], etype.getClass().getName());
        }
        if (subKey != null) {
            // set subkey etype
            Integer etype = getSubKeyEType();
            props.put(stringTable[27], etype);
            props.put(stringTable[26], etype.getClass().getName());
        }
        if (subject != null) {
            // set subject
            props.put(stringTable[25], subject);
            props.put(stringTable[23], subject.getClass().getName());
        }
    }

    /**
     * Public setter; invoke overrides the value whenever it attempts a login or is given a
     * subject.
     */
    public void setUseSubjectCreds(boolean useSubjectCreds) {
        this.useSubjectCreds = useSubjectCreds;
    }

    private boolean isUseSubjectCreds() {
        return useSubjectCreds;
    }

    private boolean isGssWrapped() {
        return gssWrapped;
    }

    /**
     * Reads the first four bytes as a little-endian int by walking from index 3 down to 0,
     * shifting the result left 8 bits per byte: {0x10,0,0,0} gives 16. The array must hold at
     * least 4 bytes.
     */
    static int readLittleEndianInt4(byte[] b) {
        int value = 0;
        for (int i = 4; --i >= 0;) {
            value = value << 8 | b[i] & 0xff;
        }
        return value;
    }

    /**
     * Little-endian read of the first nbytes bytes, capped at 4; a negative or zero count gives 0.
     * For example {0x2c,0x01} with nbytes 2 gives 0x012c = 300.
     */
    static int readLittleEndianInt(byte[] b, int nbytes) {
        int n = nbytes;
        if (n > 4) {
            n = 4;
        } else if (n < 0) {
            return 0;
        }
        int value = 0;
        for (int i = n; --i >= 0;) {
            value = value << 8 | b[i] & 0xff;
        }
        return value;
    }


    /*
     *  Returns KerberosKey generated from caller Kerberos V5 service key
     */
    private KerberosKey buildServiceKey() {
        // Builds a JAAS KerberosKey for the ticket's service principal from the service key's
        // bytes and etype. A missing key version becomes 0. Any exception is printed and gives
        // null, which putResults treats as no key.
        KerberosKey key = null;
        try {
            if (serviceKey != null) {
                Integer vno = serviceKey.getKeyVersionNumber();
                key = new KerberosKey(new KerberosPrincipal(serviceName + "" + realm), serviceKey.getBytes(),
                                serviceKey.getEType(), vno != null ? vno.intValue() : 0);
            }
            return key;
       } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /*
     *  Get the etype of the established session key
     */
    private int getSessionEType() {
        // Returns 0 when no session key is set; putResults calls this only after checking
        // sessionKey, so 0 does not reach the map from there.
        if (sessionKey != null) {
            return sessionKey.getEType();
        }
        return 0;
    }

    /*
     *  Get the etype of the established subkey (if enabled)
     */
    private int getSubKeyEType() {
        if (subKey != null) {
            return subKey.getEType();
        }
        return 0;
    }

    /*
     *  Checks the validity of the authenticator
     */
    private void checkAuthenticator(Authenticator auth, EncTicketPart encPart)
        throws GSSException {
        // Checks that the authenticator and the ticket name the same client, that the
        // authenticator time is within clock skew and not replayed, and that the ticket is
        // currently usable and not flagged invalid; each failure throws GSSException.
        KerberosTime ctime = auth.getTime();
        PrincipalName cname = auth.getClient();
        PrincipalName ticketCname = encPart.getClient();

        // set compatible client realms
        try {
            // Adding the microseconds gives ctime full precision before the skew check and the
            // replay key use it. Missing realms are filled in on both names so that the equality
            // check compares complete principals.
            ctime.setMicroSeconds(auth.getMicroSeconds());
            if (cname.getRealm() == null) {
                cname.setRealm(auth.getRealm());
            }
            if (ticketCname.getRealm() == null) {
                ticketCname.setRealm(encPart.getClientRealm());
            }
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE,
                ke.returnCode(), stringTable[11], new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
            0, stringTable[15], new String[] { e.toString() });
        }

        // compare client info in ticket & authenticator
        if (!cname.equals(ticketCname)) {
            // When the ticket's client name is available, the mismatch message shows both names;
            // otherwise it shows only the authenticator's.
            String part = null;
            if (ticketCname != null) {
                part = ticketCname.toString();
            }

            // 36: client name mismatch
            if (part != null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    36, stringTable[12],
                        new String[] { cname.toString(), part });
            } else {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    36, stringTable[16],
                        new String[] { cname.toString() });
            }
        }

        // validate time In Seconds (37: clock skew too great)
        if (!ctime.inClockSkew()) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                37, stringTable[13],
                        new Date[] { ctime.toDate() });
        }

        // reject an authenticator seen before (34: request is a replay)
        String replayKey = cname + " " + ctime.getTime() + " " + auth.getMicroSeconds() + " " + serviceName + " " + realm;
        // The static map is shared by all instances, so the expiry sweep and the insert run under
        // its own lock as one step. Expired entries are removed first, and put returning a
        // previous value means a duplicate. For example, with a 300-second skew an authenticator
        // stamped 10:00:00 is remembered until 10:05:00.
        synchronized (replayCache) {
            long nowMillis = System.currentTimeMillis();
            replayCache.values().removeIf(leavesSkew -> leavesSkew < nowMillis);
            if (replayCache.put(replayKey, ctime.getTime() + KerberosTime.CLOCK_SKEW * 1000L) != null) {
                throw new GSSException(GSSException.DUPLICATE_TOKEN, 34, cname + " " + ctime.toDate());
            }
        }

        // okay, now check applicability of ticket

        KerberosTime startTime = encPart.getStartTime();
        // A ticket without a start time is treated as valid from its auth time.
        if (startTime == null) {
            startTime = encPart.getAuthTime();
        }
        // Both time checks allow clock skew: the ticket fails only if it starts later than now
        // plus skew, or if now is later than its end time plus skew.
        KerberosTime now = new KerberosTime(true);
        // check tkt reasonableness (33: not yet valid, 32: expired)
        if (startTime.greaterThanWRTClockSkew(now)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                33, stringTable[17],
                new Date[] { startTime.toDate(),now.toDate() });
        }
        if (now.greaterThanWRTClockSkew(encPart.getEndTime())) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                32, stringTable[14],
                new Date[] { now.toDate(), encPart.getEndTime().toDate() });
        }
        // check if ticket is invalid
        TicketFlags flags = encPart.getTicketFlags();
        // Bit 7 of the ticket flags is the RFC 4120 invalid flag. When the flag set is null, this
        // check is skipped.
        if (flags != null && flags.get(7)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                33, stringTable[18]);
        }
    }

    /**
     * Makes a single read call for len bytes. If that call throws or returns any other count, a
     * DEFECTIVE_TOKEN GSSException is raised that reports the expected and actual counts.
     */
    private byte[] readFully(InputStream is, int len) throws GSSException {
        byte[] data = new byte[len];
        int nb = 0;
        try {
            nb = is.read(data, 0, len);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
              0, stringTable[61], new String[] { e.toString() });
        }
        if (nb != len) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
              0, stringTable[62], new Integer[] { len,
                                                         nb});
        }
        return data;
    }

    /**
     * Builds service credentials from the subject through two privileged actions, one returning
     * keys and one returning a ticket. Checked failures from either are unwrapped and rethrown as
     * the GSSException they carry.
     */
    private Credentials loadCredentials(final String princName) throws GSSException {
        Credentials creds = null;

        // These two operations fetch the JAAS Kerberos V5 service keys and
        // Kerberos V5 ticket from the subject.

        EncryptionKey[] encKeys = null;
        KerberosTicket krbTicket = null;
        KerberosKey[] krbKeys = null;
        try {
            krbKeys = AccessController.doPrivileged(new KeysPrivilegedAction(this, princName));
        } catch (PrivilegedActionException e) {
            throw (GSSException)e.getException();
        }
        try {
            krbTicket = AccessController.doPrivileged(new TicketPrivilegedAction(this, princName));
        } catch (PrivilegedActionException e) {
            throw (GSSException)e.getException();
        }

        // Construct the service keys by taking the JAAS service key instances which
        // have key version and etype accessor methods and build the underlying service
        // keys from the encryption key constructor.

        if (krbTicket != null) {
            if (krbKeys != null) {
                encKeys = new EncryptionKey[krbKeys.length];
                for (int i = 0; i < krbKeys.length; i++) {
                    encKeys[i] = new EncryptionKey(krbKeys[i].getEncoded(), krbKeys[i].getKeyType(),
                        krbKeys[i].getVersionNumber());
                }
            }

            try {
                creds = new Credentials(krbTicket.getEncoded(), krbTicket.getClient().getName(),
                    krbTicket.getServer().getName(), krbTicket.getSessionKey().getEncoded(),
                    krbTicket.getSessionKeyType(), krbTicket.getFlags(),
                    krbTicket.getAuthTime(), krbTicket.getStartTime(),
                    krbTicket.getEndTime(), krbTicket.getRenewTill(),
                    krbTicket.getClientAddresses());
            } catch (KrbException krbErr) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[65], new String[] {krbErr.toString()});
            } catch (Exception exc) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[63], new String[] {exc.toString()});
            }
            if (creds != null && encKeys != null) {
                try {
                    creds.setServiceKeys(encKeys);
                } catch (Exception exc) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, stringTable[66], new String[] {exc.toString()});
                }
            }
        } else if (krbKeys != null) {
            encKeys = new EncryptionKey[krbKeys.length];
            for (int i = 0; i < krbKeys.length; i++) {
                encKeys[i] = new EncryptionKey(krbKeys[i].getEncoded(), krbKeys[i].getKeyType(),
                    krbKeys[i].getVersionNumber());
            }
            try {
                creds = new Credentials(krbKeys[0].getPrincipal().getName(), encKeys);
            } catch (KrbException krbErr) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[65], new String[] {krbErr.toString()});
            }
        }

        // At this point, in obtaining the Kerberos ticket and/or Kerberos keys, if
        // they're still null, then something's wrong with caller Subject.

        if (creds == null) {
                // Neither a ticket nor keys produced credentials, so the call fails with NO_CRED
                // naming the requested principal.
                I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[64], new String[] {princName});
        }
        return creds;
    }

    /**
     * Static accessors let helper classes that receive this instance (the privileged actions and
     * the password callback handler) read and change its subject, logger and credential flag;
     * setSubject returns the subject it stored.
     */
    static Subject getSubject(KerberosTokenConsumer k) {
        return k.subject;
    }

    static Subject setSubject(KerberosTokenConsumer k, Subject s) {
        return k.subject = s;
    }

    static Debug getDebug(KerberosTokenConsumer k) {
        return k.debug;
    }

    static boolean getUseSubjectCreds(KerberosTokenConsumer k) {
        return k.useSubjectCreds;
    }

    /**
     * Changes only a one-character input, XORing that character with 'R'; longer or empty inputs
     * come back unchanged. The array is modified in place and returned.
     */
    private static char[] stringToDescrambledChars(String input) {
        char[] charArray = input.toCharArray();
        int charArrayLen = charArray.length;
        if (charArrayLen < 2) {
            if (charArrayLen != 0) {
                charArray[0] ^= 'R';
            }
        }
        return charArray;
    }

    /**
     * XORs each character in place with a key chosen by its index mod 5; for example, index 7
     * gives 7 % 5 = 2 and key 41. The result is returned as an interned String.
     */
    private static String descrambledCharsToString(char[] charArray) {
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 82;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray).intern();
    }

    /**
     * Same shape as the descrambling step: a one-character input is XORed with 0x16 and any other
     * input is left unchanged.
     */
    private static char[] stringToScrambledChars(String input) {
        char[] charArray = input.toCharArray();
        int charArrayLen = charArray.length;
        if (charArrayLen < 2) {
            if (charArrayLen != 0) {
                charArray[0] ^= 0x16;
            }
        }
        return charArray;
    }

    /**
     * XORs each character in place with its own five-key cycle chosen by index mod 5, for example
     * index 3 uses key 6, and returns an interned String that then feeds stringToDescrambledChars.
     */
    private static String scrambledCharsToString(char[] charArray) {
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 22;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray).intern();
    }
}
