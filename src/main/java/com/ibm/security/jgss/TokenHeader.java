package com.ibm.security.jgss;

import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Reads the framing of an initial context token (RFC 2743 3.1): tag 0x60, the
 * DER length, the mechanism OID; the mechanism's token follows in the stream.
 */
public class TokenHeader
{
	private Oid mechanism;
	private int mechTokenLen;

	public TokenHeader(InputStream is) throws GSSException
	{
		try {
			if(is.read() != 0x60)
				throw new IOException();
			int length = readLength(is, OutputStream.nullOutputStream());

			ByteArrayOutputStream oid = new ByteArrayOutputStream();
			if(is.read() != DerValue.tag_ObjectId)
				throw new IOException();
			oid.write(DerValue.tag_ObjectId);
			int oidLength = readLength(is, oid);
			byte[] content = is.readNBytes(oidLength);
			if(content.length != oidLength)
				throw new IOException();
			oid.write(content);

			mechanism = new Oid(oid.toByteArray());
			mechTokenLen = length - oid.size();
			if(mechTokenLen < 0)
				throw new IOException();
		} catch (IOException | GSSException ex) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		}
	}

	public Oid getMechanism()
	{
		return mechanism;
	}

	public int getMechTokenLen()
	{
		return mechTokenLen;
	}

	// Reads a DER length (short or long form), copying its octets to out.
	private static int readLength(InputStream is, OutputStream out) throws IOException
	{
		int b = is.read();
		if(b < 0 || b == 0x80 || b > 0x84)
			throw new IOException();
		out.write(b);
		if(b < 0x80)
			return b;

		int length = 0;
		for(int n = b & 0x7f; n > 0; n--)
		{
			int next = is.read();
			if(next < 0)
				throw new IOException();
			out.write(next);
			length = (length << 8) | next;
		}
		if(length < 0)
			throw new IOException();
		return length;
	}
}
