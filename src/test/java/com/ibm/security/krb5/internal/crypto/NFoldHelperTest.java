/*
 * Checks NFoldHelper output in hex, built from a string or from bytes, against fixed vectors.
 * nfold takes an output length in bytes, shorter or longer than the input.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;

/**
 * n-fold against the vectors of RFC 3961 appendix A.1 (sizes there are in bits).
 */
public class NFoldHelperTest {

    private static String nfold(String input, int bits) {
        // The vectors give sizes in bits, so 64 becomes 8 bytes and 168 becomes 21.
        return HexFormat.of().formatHex(new NFoldHelper(input).nfold(bits / 8));
    }

    @Test
    public void foldsToFewerBytesThanTheInput() {
        assertEquals("be072631276b1955", nfold("012345", 64));
        assertEquals("78a07b6caf85fa", nfold("password", 56));
        assertEquals("bb6ed30870b7f0e0", nfold("Rough Consensus, and Running Code", 64));
    }

    @Test
    public void foldsToMoreBytesThanTheInput() {
        assertEquals("59429585e66c284b061919421d2cd1ba90a53a4477", nfold("password", 168));
        assertEquals("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b",
                nfold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY", 192));
        // A one-byte input still yields the full 21 bytes.
        assertEquals("518a54a215a8452a518a54a215a8452a518a54a215", nfold("Q", 168));
        assertEquals("fb25d531ae8974499f52fd92ea9857c4ba24cf297e", nfold("ba", 168));
    }

    @Test
    public void bytesAndStringFoldAlike() {
        byte[] bytes = "012345".getBytes(StandardCharsets.UTF_8);
        // The UTF-8 bytes of "012345" fold to the same result as the string constructor.
        assertEquals("be072631276b1955", HexFormat.of().formatHex(new NFoldHelper(bytes).nfold(8)));
    }

    @Test
    public void emptyInputFoldsToZeros() {
        // Empty input gives 8 zero bytes rather than an error.
        assertEquals("0000000000000000", HexFormat.of().formatHex(new NFoldHelper(new byte[0]).nfold(8)));
    }
}
