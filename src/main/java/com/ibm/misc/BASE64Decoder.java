package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 decoding; line breaks are allowed in the input.
 */
public class BASE64Decoder {

	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
