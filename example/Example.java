/*
 * Runs one call per library entry point through step, which prints a header line and then either
 * the call's result or the throwable that stopped it, so a failing step never keeps later steps
 * from running. All steps read the same byte array, and the last two share one consumer and one
 * property map. Their order matters: init is called on the map before invoke, and the invoke step
 * prints the map after the call, so any entries invoke adds show in the output.
 */
import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.KerberosTokenConsumer;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1Cipher;
import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1Crypto;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does a caller's part once for each job of the library and prints what each
 * call gives back, or where it stops. Run after the build:
 * java -cp target/classes example/Example.java
 */
public class Example {

    public static void main(String[] args) {
        // These bytes are traced as an array by both debug steps and, Base64-encoded, become the
        // consumer's "token" property.
        byte[] bytes = "Kerberos 5 example bytes".getBytes();

        step("Debug: a category on, a line and a byte array written", () -> {
            Debug debug = new Debug();
            debug.set(Debug.OPTS_CAT_CONTEXT);
            debug.out(Debug.OPTS_CAT_CONTEXT, "a line of context tracing");
            debug.out(Debug.OPTS_CAT_CONTEXT, bytes);
            return "on(CONTEXT) = " + debug.on(Debug.OPTS_CAT_CONTEXT);
        });

        step("Krb5Debug: a category on, a line and a byte array written", () -> {
            Krb5Debug debug = new Krb5Debug("example: ");
            debug.set(Krb5Debug.AS);
            debug.out(Krb5Debug.AS, "a line of AS exchange tracing");
            debug.out(Krb5Debug.AS, bytes);
            debug.out(Krb5Debug.AS, new Exception("an exception traced"));
            return "on(AS) = " + Krb5Debug.on(Krb5Debug.AS);
        });

        // The three key steps share one password and salt, so only the string-to-key algorithm
        // differs between their hex outputs.
        step("Des3EType.stringToKey", () ->
            HexFormat.of().formatHex(Des3EType.stringToKey("password", "EXAMPLE.COMuser")));

        step("Aes128CtsHmacSha1Cipher.stringToKey", () ->
            HexFormat.of().formatHex(Aes128CtsHmacSha1Cipher.stringToKey("password", "EXAMPLE.COMuser", Aes128CtsHmacSha1Cipher.DEFAULT_ITERATIONS)));

        step("Aes256CtsHmacSha1Crypto.pbkdf2Key", () ->
            HexFormat.of().formatHex(Aes256CtsHmacSha1Crypto.pbkdf2Key("password", "EXAMPLE.COMuser", Aes256CtsHmacSha1Crypto.DEFAULT_ITERATIONS)));

        // The 1 is the name type, the value Credentials calls KRB_NT_PRINCIPAL.
        step("KrbAsReq for user@EXAMPLE.COM", () ->
            new KrbAsReq(new PrincipalName("user@EXAMPLE.COM", 1)));

        KerberosTokenConsumer consumer = new KerberosTokenConsumer();
        Map<String, Object> props = new HashMap<>();
        // Base64.getEncoder().encode(byte[]) gives bytes, not a String, so the map holds the
        // Base64 text as a byte array.
        props.put("token", Base64.getEncoder().encode(bytes));
        step("KerberosTokenConsumer.init", () -> {
            consumer.init(props);
            return "done";
        });
        step("KerberosTokenConsumer.invoke", () -> {
            consumer.invoke(props);
            return props;
        });
    }

    /**
     * Catching Throwable also catches errors, such as a class the classpath lacks, so each step
     * reports one line and the run goes on.
     */
    private static void step(String name, Callable<Object> call) {
        System.out.println("== " + name);
        try {
            System.out.println("-> " + call.call());
        } catch (Throwable t) {
            System.out.println("stopped: " + t);
        }
    }
}
