/*
 * Builds and encodes a Kerberos AS-REQ for a client principal, can attach pre-authentication data,
 * and turns the KDC's reply into a KrbAsRep. Every constructor goes through initRequest, which
 * checks the KDC options, builds encrypted-timestamp pre-auth entries from the key or password and
 * any hints the KDC sent, then calls buildAsReq and stores the encoding in the inherited
 * requestBytes field. send looks up the realm from the stored principal and hands off to the
 * superclass, and getReply then decodes the inherited replyBytes. Both send and
 * getReply(StringBuffer) read the principal that initRequest records, so a request must be built
 * before either is used.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.PAEtypeInfo;
import com.ibm.security.krb5.internal.PAEtypeInfo2;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Nonce;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 *  A KrbAsReq represents an AS_REQ exchange with a KDC.
 * <p>
 * The encryption types requested are read from the configuration;
 * when none are configured, a built-in default list is used.
 */
public class KrbAsReq extends KrbKdcReq {

    /**
     * Set once by initRequest and returned by getAsReq.
     */
    private ASReq asReq;

    /**
     * Client principal recorded by initRequest; send reads its realm, and getReply(StringBuffer)
     * salts each candidate key with it.
     */
    private PrincipalName principal;

    // Default KDC options used when none are supplied.
    private static KDCOptions defaultOptions = new KDCOptions();

    // Default encryption algorithms used when none are configured.
    private static int[] defaultEtypes = new int[3];

    // Strings decoded at class load.
    private static String[] messages =
        { decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        , decryptStringB(decryptCharsB(decryptStringA(decryptCharsA(""))))
        };

    /**
     * Used in initRequest to turn raw salt bytes from a type-3 hint into a String; it is resolved
     * when the class loads, so an unsupported name makes class initialization fail.
     */
    private static final Charset charset =
        Charset.forName(decryptStringB(decryptCharsB(decryptStringA(decryptCharsA("")))));

    static {
        // Built-in etype list in preference order. getDefaultEtypes falls back to it and returns
        // this same shared array, so callers must not change the array they receive.
        defaultEtypes[0] = 16;
        defaultEtypes[1] = 3;
        defaultEtypes[2] = 1;
    }

    /**
     * No key and no password. preAuth is true but paData is null, so no key is available and the
     * request carries no pre-auth data at all.
     */
    public KrbAsReq(PrincipalName principal)
                        throws KrbException, IOException {
        this((EncryptionKey) null, defaultOptions,
                principal, null, null, null,
            null, null, null, null, true, null);
    }

    /**
     * Key-based request with default options; when preAuth is true and in_paData is null, one
     * encrypted timestamp is built under key.
     */
    public KrbAsReq(PrincipalName principal,
            EncryptionKey key,
                    boolean preAuth,
                    PAData[] in_paData)
        throws KrbException, IOException {
        this(key, defaultOptions, principal, null,
             null, null, null,
             null, null, null, preAuth, in_paData);
    }

    /**
     * Password-based request with default options; the password constructor derives its own key
     * from the principal's salt, so principal must be non-null.
     */
    public KrbAsReq(PrincipalName principal,
            StringBuffer password,
                    boolean preAuth,
                    PAData[] in_paData)
        throws KrbException, IOException {
        this(password, defaultOptions, principal, null,
             null, null, null,
             null, null, null, preAuth, in_paData);
    }

    public KrbAsReq(StringBuffer password,
            KDCOptions options,
            PrincipalName principal,
            PrincipalName sname,
            KerberosTime from,
            KerberosTime till,
            KerberosTime rtime,
            int[] eTypes,
            HostAddresses addresses,
            Ticket[] additionalTickets,
                    boolean preAuth,
                    PAData[] paData)
        throws KrbException, IOException {
        // A key is derived only when a password is supplied, using the principal's salt through
        // the two-argument EncryptionKey constructor.
        EncryptionKey key = null;

        if(password != null) {
            key = new EncryptionKey(new String(password), principal.getSalt());
        }

        // Trace the principal's salt
        if (Krb5Debug.on(Krb5Debug.AS)) {
            Krb5Debug db = new Krb5Debug(
                messages[1] + Thread.currentThread().getName() + messages[3]);
            db.out(Krb5Debug.AS, messages[9] +
                principal.getSalt());
        }

        // The derived key exists only for initRequest; finally destroys it even when building
        // fails. The password itself is still passed on because the salt-hint cases must derive
        // keys of their own.
        try {
            initRequest(password, key, options, principal, sname, from, till,
                rtime, eTypes, addresses, additionalTickets, preAuth, paData);
        }  finally {
            // Destroy secret key
            if (key != null) {
                key.destroy();
            }
        }

    }

    /**
     * No password is passed, so hints of types 3, 11 and 19 produce no entry and leave their slot
     * null; only a type-2 hint, answered with key, yields data.
     */
    public KrbAsReq(EncryptionKey key,
            KDCOptions options,
            PrincipalName cname,
            PrincipalName sname,
            KerberosTime from,
            KerberosTime till,
            KerberosTime rtime,
            int[] eTypes,
            HostAddresses addresses,
            Ticket[] additionalTickets,
                    boolean preAuth,
                    PAData[] paData)
        throws KrbException, IOException {

        initRequest(null, key, options, cname, sname, from, till,
                rtime, eTypes, addresses, additionalTickets, preAuth, paData);
    }

    /**
     * Neither key nor password: preAuth with null paData gives no pre-auth data, and each hint of
     * type 2, 3, 11 or 19 leaves a null slot.
     */
    KrbAsReq(
            KDCOptions options,
            PrincipalName cname,
            PrincipalName sname,
            KerberosTime from,
            KerberosTime till,
            KerberosTime rtime,
            int[] eTypes,
            HostAddresses addresses,
            Ticket[] additionalTickets,
                    boolean preAuth,
                    PAData[] paData)
        throws KrbException, IOException {

        initRequest(null, null, options, cname, sname, from, till,
                rtime, eTypes, addresses, additionalTickets, preAuth, paData);
    }

    /**
     * Shared path of all constructors: checks options, drops unusable times, records the
     * principal, builds the pre-auth array, then encodes the request. key is only read here and
     * never destroyed, so it still belongs to the caller.
     */
    private void initRequest(StringBuffer password,
            EncryptionKey key,
            KDCOptions options,
            PrincipalName cname,
            PrincipalName sname,
            KerberosTime from,
            KerberosTime till,
            KerberosTime rtime,
            int[] eTypes,
            HostAddresses addresses,
            Ticket[] additionalTickets,
                    boolean preAuth,
                    PAData[] paData)
         throws KrbException, IOException {

        // check passed-in parameters
        if (options.get(2)
            || options.get(4)
            || options.get(28)
            || options.get(30)
            || options.get(31)) {
            // Setting any of option bits 2, 4, 28, 30 or 31 rejects the request before anything is
            // built.
            throw new KrbException(101);
        }
        // from is kept only when option bit 6 is set, and rtime only when bit 8 is set; otherwise
        // they are quietly cleared rather than rejected.
        if (!options.get(6) && from != null)
            from = null;
        if (!options.get(8) && rtime != null)
            rtime = null;
        // Recorded for send and getReply(StringBuffer).
        principal = cname;
        PAData[] preAuthData = null;
        if (preAuth) {
            // With no hints, a single entry is built from a fresh timestamp; if key is null,
            // preAuthData stays null and the request goes out without pre-auth.
            if (paData == null) {
                byte[] timestamp = (new PAEncTSEnc()).asn1Encode();
                EncryptedData encPAData = null;
                if (key != null) {
                    // Each etype branch encrypts the timestamp the same way, under key with usage
                    // 1.
                    if (EncryptedData.isDesEncType(key.getEType()))
                    encPAData = new EncryptedData(key, timestamp, 1);
                    else if (EncryptedData.isAES128EncType(key.getEType()))
                    encPAData = new EncryptedData(key, timestamp, 1);
                    else if (EncryptedData.isAES256EncType(key.getEType()))
                    encPAData = new EncryptedData(key, timestamp, 1);
                    else
                    encPAData = new EncryptedData(key, timestamp, 1);
                    preAuthData = new PAData[1];
                    // The entry is typed 2 and holds the DER encoding of the encrypted timestamp.
                    preAuthData[0] = new PAData(2, encPAData.asn1Encode());
                }
            } else {
                // The output array matches paData index for index. An answered hint always becomes
                // a type-2 entry, a hint that cannot be answered leaves its slot null, and an
                // unknown hint type aborts the whole request.
                preAuthData = new PAData[paData.length];
                for (int i=0; i < paData.length; i++) {
                    switch(paData[i].getType()) {
                    case 2:
                        // Type-2 hint: answered with key and key's own etype, as in the no-hint
                        // path; skipped when key is null.
                        byte[] timestamp = (new PAEncTSEnc()).asn1Encode();
                        EncryptedData encPAData = null;
                        if (key != null) {
                            if (EncryptedData.isDesEncType(key.getEType()))
                                encPAData = new EncryptedData(key, timestamp, 1);
                            else if (EncryptedData.isAES128EncType(key.getEType()))
                            encPAData = new EncryptedData(key, timestamp, 1);
                            else if (EncryptedData.isAES256EncType(key.getEType()))
                            encPAData = new EncryptedData(key, timestamp, 1);
                            else
                            encPAData = new EncryptedData(key, timestamp, 1);
                            preAuthData[i] = new PAData(2, encPAData.asn1Encode());
                        }
                        break;
                    case 3:
                        // Type-3 hint: the raw hint bytes are decoded with charset as the salt and
                        // combined with the password under key's etype; this needs both a password
                        // and a key.
                        if (password != null && key != null) {
                            String passwordString = new String(password);
                            timestamp = (new PAEncTSEnc()).asn1Encode();
                            EncryptionKey key1 = null;
                            charset.newEncoder().
                                onMalformedInput(CodingErrorAction.REPLACE).
                                    onUnmappableCharacter(CodingErrorAction.REPLACE);
                            // Any failure while decoding the salt or deriving the key is printed
                            // and reported as KrbException 24.
                            try {
                                byte[] saltBytes = paData[i].getValue();
                                String salt = new String(saltBytes, charset);
                                key1 = new EncryptionKey(passwordString, salt, key.getEType());
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new KrbException(24);
                            }
                            // An AES128 or AES256 etype aborts with error 24; a DES etype encrypts
                            // under the freshly salted key1.
                            if (EncryptedData.isDesEncType(key1.getEType()))
                                encPAData = new EncryptedData(key1, timestamp, 1);
                            else if (EncryptedData.isAES128EncType(key1.getEType()))
                            throw new KrbException(24);
                            else if (EncryptedData.isAES256EncType(key1.getEType()))
                            throw new KrbException(24);
                            else
                            encPAData = new EncryptedData(key, timestamp, 1);
                            // Stored at the hint's own index, typed 2.
                            preAuthData[i] = new PAData(2, encPAData.asn1Encode());
                        }
                        break;
                    case 11:
                        // Type-11 hint: the value is parsed as a DER PAEtypeInfo, and its salt
                        // bytes and etype give a new key, so the caller's key etype plays no part
                        // in key1.
                        if (password != null) {
                            String passwordString = new String(password);
                            timestamp = (new PAEncTSEnc()).asn1Encode();
                            EncryptionKey key1 = null;
                            try {
                                DerValue val = new DerValue(paData[i].getValue());
                                PAEtypeInfo info = new PAEtypeInfo(val);
                                String salt = new String(info.getSalt());
                                key1 = new EncryptionKey(passwordString, salt, info.getEtype());
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new KrbException(24);
                            }
                            // As with type 3, an AES etype named by the hint aborts, while a DES
                            // etype encrypts under key1.
                            if (EncryptedData.isDesEncType(key1.getEType()))
                                encPAData = new EncryptedData(key1, timestamp, 1);
                            else if (EncryptedData.isAES128EncType(key1.getEType()))
                            throw new KrbException(24);
                            else if (EncryptedData.isAES256EncType(key1.getEType()))
                            throw new KrbException(24);
                            else
                            encPAData = new EncryptedData(key, timestamp, 1);
                            preAuthData[i] = new PAData(2, encPAData.asn1Encode());
                        }
                        break;
                    case 19:
                        // Type-19 hint: PAEtypeInfo2 also supplies string-to-key parameters, which
                        // go to the four-argument EncryptionKey constructor together with its salt
                        // string and etype.
                        if (password != null) {
                            String passwordString = new String(password);
                            timestamp = (new PAEncTSEnc()).asn1Encode();
                            EncryptionKey key1 = null;
                            try {
                                DerValue val = new DerValue(paData[i].getValue());
                                PAEtypeInfo2 info = new PAEtypeInfo2(val);
                                key1 = new EncryptionKey(passwordString, info.getSalt(), info.getEtype(), info.s2kparams());
                            }  catch (Exception e) {
                                e.printStackTrace();
                                throw new KrbException(24);
                            }
                            // Unlike types 3 and 11, only AES128 and AES256 are accepted here; any
                            // other etype aborts with error 24.
                            if (EncryptedData.isAES128EncType(key1.getEType()))
                            encPAData = new EncryptedData(key1, timestamp, 1);
                            else if (EncryptedData.isAES256EncType(key1.getEType()))
                            encPAData = new EncryptedData(key1, timestamp, 1);
                            else
                            throw new KrbException(24);
                            preAuthData[i] = new PAData(2, encPAData.asn1Encode());
                        }
                        break;
                    default:
                        // Any other hint type fails the whole request, even if earlier hints were
                        // answered.
                        throw new KrbException(24);
                    }
                }
            }
        }

        if (Krb5Debug.on(Krb5Debug.AS)) {
            Krb5Debug db = new Krb5Debug(
                messages[1] + Thread.currentThread().getName() + messages[3]);
            db.out(Krb5Debug.AS, messages[4]);
        }

        // build a AS-REQ
        asReq = buildAsReq(preAuthData, options, cname, cname.getRealm(),
                        sname, from, till, rtime, eTypes,
                        addresses, additionalTickets);

        // The encoded request is kept in the requestBytes field inherited from KrbKdcReq.
        requestBytes = asReq.asn1Encode();
    }

    /**
     * Tries each preferred etype in order. For each one it derives a key from the password and the
     * principal's salt, returns the first reply that getReply accepts, and destroys that attempt's
     * key in finally. With the built-in three etypes, a KrbException on the first retries with the
     * second; if all three fail, the last exception is rethrown.
     */
    public KrbAsRep getReply(StringBuffer password) throws KrbException, IOException {

        if (password == null) {
            // A null password is rejected through I18NException before any key is derived.
            I18NException.throwIllegalArgumentException(messages[10]);
        }

        KrbException ke = null;
        KrbAsRep result = null;
        EncryptionKey key = null;

        // The same list buildAsReq falls back to: the configured etypes, or else the built-in
        // three.
        int[] preferedETypes = getDefaultEtypes();

        for (int j = 0; j < preferedETypes.length; j++) {
            try {
                key = new EncryptionKey(new String(password),
                        principal.getSalt(), preferedETypes[j]);
                result = getReply(key, new String(password));
            } catch (KrbException e) {
                ke = e;
                continue;
            } finally {
                 // Destroy secret key
                 if (key != null) {
                         key.destroy();
                 }
            }
            // Reached only after getReply succeeds, so the search stops at the first etype that
            // works; an IOException is not caught and ends the loop at once.
            break;
        }
        // Returning null is possible only when the etype list is empty and the loop never runs.
        if (result != null)
            return result;
        else if (ke != null)
            throw ke;
        else
            return null;
    }


    /**
     * Targets the KDC of the client's realm; if no principal is recorded, the superclass receives
     * a null realm.
     */
    public String send() throws IOException, KrbException {
               String realm = null;
               if(principal != null){
                       realm = principal.getRealmString();
               }
               return send(realm);
    }

    /**
     * Decodes whatever is already in the inherited replyBytes with the given key, passing the
     * password along as well.
     */
    public KrbAsRep getReply(EncryptionKey key,String password) throws KrbException, IOException {
        return new KrbAsRep(replyBytes, key, this,password);
    }

    /**
     * Build an AS request.
     */
    ASReq buildAsReq(PAData[] paData,
            KDCOptions options,
            PrincipalName cname,
            Realm crealm,
            PrincipalName sname,
            KerberosTime from,
            KerberosTime till,
            KerberosTime rtime,
            int[] eTypes,
            HostAddresses addresses,
            Ticket[] additionalTickets)
        throws Asn1Exception, KrbApErrException, RealmException, UnknownHostException, IOException {

        // build a KDC-REQ-BODY of the ASN.1 definition
        // KDC-REQ-BODY       ::= SEQUENCE {
        //      kdc-options             [0] KDCOptions,
        //      cname                   [1] PrincipalName OPTIONAL,
        //              -- Used only in AS-REQ --
        //      realm                   [2] Realm,      -- Server's realm
        //                      -- Also client's in AS-REQ --
        //      sname                   [3] PrincipalName OPTIONAL,
        //      from                    [4] KerberosTime OPTIONAL,
        //      till                    [5] KerberosTime,
        //      rtime                   [6] KerberosTime OPTIONAL,
        //      nonce                   [7] INTEGER,
        //      etype                   [8] SEQUENCE OF INTEGER, -- EncryptionType,
        //                      -- in preference order --
        //      addresses               [9] HostAddresses OPTIONAL,
        //      enc-authorization-data  [10] EncryptedData OPTIONAL,
        //                      -- Encrypted AuthorizationData encoding --
        //      additional-tickets      [11] SEQUENCE OF Ticket OPTIONAL,
        // }

        if (Krb5Debug.on(Krb5Debug.AS)) {
            Krb5Debug db = new Krb5Debug(
                messages[1] + Thread.currentThread().getName() + messages[3]);
            db.out(Krb5Debug.AS, messages[8]);
        }

        PrincipalName krbtgtPrincipal = null;
        // With no server name, the target principal is a fixed prefix plus the client realm, built
        // with name type 0; otherwise sname is used as given.
        if (sname == null) {
           krbtgtPrincipal = new PrincipalName(messages[7] +
                                       crealm.toString(),
                                       0);
        } else {
           krbtgtPrincipal = sname;
        }

        KerberosTime kerbTime = null;
        // till is required in the body, so a missing end time becomes a KerberosTime from the
        // no-argument constructor.
        if (till == null) {
            kerbTime = new KerberosTime(); // use default value
        } else {
            kerbTime = till;
        }

        int[] eTypesToUse = null;
        // The caller's etypes come first; otherwise getDefaultEtypes supplies the configured list
        // or the built-in one.
        if (eTypes == null) {
            eTypesToUse = getDefaultEtypes();
        } else {
            eTypesToUse = eTypes;
        }

        // Trace the encryption types to be requested
        if (Krb5Debug.on(Krb5Debug.AS)) {
            if (eTypesToUse != null) {
                StringBuffer syntax = new StringBuffer(messages[5]);
                Krb5Debug db =
                    new Krb5Debug(messages[1] +
                        Thread.currentThread().getName() + messages[3]);

                for (int i = 0; i < eTypesToUse.length; i++) {

                    // Each etype is traced with a 1-based position; for example, the built-in list
                    // prints positions 1, 2 and 3 in preference order.
                    syntax.append("" + (i + 1) + messages[6] +
                        EncryptedData.encTypeToString(eTypesToUse[i]));

                }
                db.out(Krb5Debug.AS, syntax.toString());
            }
        }

        // Each body gets a fresh nonce from Nonce.value(), and enc-authorization-data is always
        // left out.
        KDCReqBody kdcReqBody =
            new KDCReqBody(options,
                cname,
                crealm,
                krbtgtPrincipal,
                from,
                kerbTime,
                rtime,
                Nonce.value(),
                eTypesToUse,
                addresses,
                null, // EncAuthorizationData
                additionalTickets); // additional tickets

           return new ASReq(paData, kdcReqBody);
        }

        /**
         * Package-level access to the request built when the object was constructed.
         */
        ASReq getAsReq() {
           return asReq;
        }

    /**
     * Reads the configured default etypes. A KrbException from the configuration is only traced,
     * and the built-in list is used instead, just as when the configuration returns null.
     */
    private int[] getDefaultEtypes() {
        int[] etypes = null;

        try {
            etypes = Config.getInstance().defaultEtype(messages[2]);
        } catch (KrbException ke) {
            if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
                Krb5Debug db =
                    new Krb5Debug(messages[1] +
                        Thread.currentThread().getName() + messages[3]);
                db.out(Krb5Debug.AS,
                        messages[0] + ke.getMessage());
            }
        }
        if (etypes == null) etypes = defaultEtypes;

        return etypes;
    }

    // XOR each character with a five-value rotating mask
    private static String decryptStringB(char[] ca) {
        // XORs each character in place with a mask that repeats every five positions, so positions
        // 0 and 5 share a mask; the result is interned.
        int i = 0;
        while (i < ca.length) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 77;
                break;
            case 1:
                mask = 28;
                break;
            case 2:
                mask = 34;
                break;
            case 3:
                mask = 62;
                break;
            default:
                mask = 102;
                break;
            }
            ca[i] = (char) (ca[i] ^ mask);
            i++;
        }
        return new String(ca).intern();
    }

    // Single-character input gets its character masked
    private static char[] decryptCharsB(String es) {
        // The loop body runs once: any length other than one returns the characters unchanged, and
        // a single character is XORed with one fixed mask.
        char[] ca = es.toCharArray();
        int length;
        do {
            length = ca.length;
            if (length != 1) {
                return ca;
            }
        } while (length == 0);
        ca[0] ^= 0x66;
        return ca;
    }

    // XOR each character with a five-value rotating mask
    private static String decryptStringA(char[] ca) {
        // Same in-place XOR as decryptStringB, cycling every five positions but with its own five
        // masks; the result is interned.
        int i = 0;
        while (i < ca.length) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 46;
                break;
            case 1:
                mask = 80;
                break;
            case 2:
                mask = 5;
                break;
            case 3:
                mask = 18;
                break;
            default:
                mask = 120;
                break;
            }
            ca[i] = (char) (ca[i] ^ mask);
            i++;
        }
        return new String(ca).intern();
    }

    // Single-character input gets its character masked
    private static char[] decryptCharsA(String es) {
        // Like decryptCharsB, it only changes a one-character input, using its own mask, and
        // returns every other length unchanged.
        char[] ca = es.toCharArray();
        int length;
        do {
            length = ca.length;
            if (length != 1) {
                return ca;
            }
        } while (length == 0);
        ca[0] ^= 0x78;
        return ca;
    }
}
