/*
 * Reads and writes single-byte-tag DER values. The private constructor decodes one
 * tag-length-content value from a window of a byte array and records the bytes it took;
 * getSequence steps by that count through a constructed value, and getFields maps its explicitly
 * tagged SEQUENCE fields to slots. Typed getters check the tag before decoding; the static writers
 * nest values through constructed, which drops null items so absent optional fields vanish.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One DER value (tag, length, contents), read from its encoding or built by
 * the static writers, as the Kerberos messages of RFC 4120 use it.
 */
public class DerValue {

	public static final byte tag_Integer = 0x02;
	public static final byte tag_BitString = 0x03;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_ObjectId = 0x06;
	public static final byte tag_GeneralizedTime = 0x18;
	public static final byte tag_GeneralString = 0x1b;
	public static final byte tag_Sequence = 0x30;

	public final byte tag;
	private final byte[] content;
	/**
	 * Bytes the parsed value took, header included; getSequence adds it to step to the next item,
	 * and values made from tag and content leave it 0.
	 */
	private int encodedLength;

	/**
	 * Reads the first DER value of the bytes; what follows it is ignored.
	 */
	public DerValue(byte[] encoding) throws IOException {
		this(encoding, 0, encoding == null ? 0 : encoding.length);
	}

	/**
	 * end is exclusive; getSequence passes the enclosing content length, so an item can never be
	 * read past its parent.
	 */
	private DerValue(byte[] buf, int offset, int end) throws IOException {
		if (buf == null || end - offset < 2)
			throw new IOException("DER value too short");
		int pos = offset;
		tag = buf[pos++];
		if ((tag & 0x1f) == 0x1f)
			throw new IOException("DER multi-byte tags are not supported");
		int length = buf[pos++] & 0xff;
		// Long form: the low seven bits count the length bytes, so 82 01 0b gives count 2 and
		// length 267.
		if (length > 0x80) {
			int count = length & 0x7f;
			if (count > 4 || end - pos < count)
				throw new IOException("DER length too long");
			length = 0;
			for (int i = 0; i < count; i++)
				length = (length << 8) | (buf[pos++] & 0xff);
			// Four length bytes with the top bit set overflow int into a negative number.
			if (length < 0)
				throw new IOException("DER length too long");
		} else if (length == 0x80) {
			throw new IOException("DER indefinite length");
		}
		if (length > end - pos)
			throw new IOException("DER value truncated");
		content = Arrays.copyOfRange(buf, pos, pos + length);
		// Header plus content, e.g. 30 03 02 01 05 takes 2 + 3 = 5 bytes.
		encodedLength = pos + length - offset;
	}

	public DerValue(byte tag, byte[] content) {
		this.tag = tag;
		this.content = content.clone();
	}

	public byte[] getContent() {
		return content.clone();
	}

	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			// Fewest big-endian length bytes: 300 content bytes give 82 01 2c; write(int) keeps
			// only the low 8 bits of each shift.
			int count = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--)
				out.write(length >>> (8 * i));
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	public boolean isApplication(int n) {
		return tag == (byte) (0x60 | n);
	}

	/**
	 * Returns the values inside this constructed value.
	 */
	public DerValue[] getSequence() throws IOException {
		if ((tag & 0x20) == 0)
			throw new IOException("DER value is not constructed");
		List<DerValue> items = new ArrayList<DerValue>();
		for (int pos = 0; pos < content.length;) {
			DerValue item = new DerValue(content, pos, content.length);
			items.add(item);
			pos += item.encodedLength;
		}
		return items.toArray(new DerValue[items.size()]);
	}

	/**
	 * Returns the fields of a SEQUENCE of explicitly tagged values, indexed by
	 * their context tag number; an APPLICATION wrapper is taken off first.
	 */
	public DerValue[] getFields() throws IOException {
		DerValue seq = this;
		// Class bits 011 mark an APPLICATION wrapper, which must hold exactly one value, the
		// SEQUENCE.
		if ((tag & 0xe0) == 0x60) {
			DerValue[] inner = getSequence();
			if (inner.length != 1)
				throw new IOException("DER APPLICATION value holds no single value");
			seq = inner[0];
		}
		if (seq.tag != tag_Sequence)
			throw new IOException("DER SEQUENCE expected");
		// Sixteen slots for tags [0] to [15]; an absent field stays null and a repeated tag keeps
		// the later value.
		DerValue[] fields = new DerValue[16];
		for (DerValue item : seq.getSequence()) {
			int n = item.tag & 0x1f;
			if ((item.tag & 0xe0) != 0xa0 || n >= fields.length)
				throw new IOException("DER context tag expected");
			DerValue[] inner = item.getSequence();
			if (inner.length != 1)
				throw new IOException("DER context tag holds no single value");
			fields[n] = inner[0];
		}
		return fields;
	}

	private void expect(byte expected) throws IOException {
		if (tag != expected)
			throw new IOException("DER tag " + expected + " expected, found " + tag);
	}

	public int getInteger() throws IOException {
		expect(tag_Integer);
		if (content.length == 0 || content.length > 5)
			throw new IOException("DER INTEGER out of range");
		// The first byte is sign-extended and the rest shifted in unsigned: 00 b4 gives 180, ff
		// gives -1.
		int value = content[0];
		for (int i = 1; i < content.length; i++)
			value = (value << 8) | (content[i] & 0xff);
		return value;
	}

	public byte[] getOctetString() throws IOException {
		expect(tag_OctetString);
		return content.clone();
	}

	public String getGeneralString() throws IOException {
		expect(tag_GeneralString);
		return new String(content, StandardCharsets.UTF_8);
	}

	public Date getGeneralizedTime() throws IOException {
		expect(tag_GeneralizedTime);
		try {
			return timeFormat().parse(new String(content, StandardCharsets.US_ASCII));
		} catch (ParseException e) {
			throw new IOException("DER GeneralizedTime malformed", e);
		}
	}

	public boolean[] getBitString() throws IOException {
		expect(tag_BitString);
		if (content.length == 0 || content[0] < 0 || content[0] > 7)
			throw new IOException("DER BIT STRING malformed");
		// The first content byte counts unused trailing bits, so 5 content bytes with a leading 0
		// give 4 * 8 - 0 = 32 flags, taken most significant bit first.
		boolean[] bits = new boolean[(content.length - 1) * 8 - content[0]];
		for (int i = 0; i < bits.length; i++)
			bits[i] = (content[1 + i / 8] & (0x80 >>> (i % 8))) != 0;
		return bits;
	}

	/**
	 * A fresh formatter per call, so no SimpleDateFormat state is shared between callers; strict
	 * parsing rejects out-of-range fields.
	 */
	private static SimpleDateFormat timeFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	public static DerValue integer(long v) {
		int count = 1;
		// Adds bytes while the value doesn't fit in count signed bytes: 180 needs 2 (00 b4), 5
		// needs 1, -1 needs 1 (ff).
		while (count < 8 && (v >> (8 * count - 1)) != 0 && (v >> (8 * count - 1)) != -1)
			count++;
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++)
			b[i] = (byte) (v >> (8 * (count - 1 - i)));
		return new DerValue(tag_Integer, b);
	}

	public static DerValue octetString(byte[] b) {
		return b == null ? null : new DerValue(tag_OctetString, b);
	}

	public static DerValue generalString(String s) {
		return s == null ? null : new DerValue(tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
	}

	public static DerValue generalizedTime(Date d) {
		return d == null ? null
				: new DerValue(tag_GeneralizedTime, timeFormat().format(d).getBytes(StandardCharsets.US_ASCII));
	}

	public static DerValue bitString(boolean[] bits) {
		byte[] b = new byte[1 + (bits.length + 7) / 8];
		// Unused bits in the last byte: 32 flags give 0 and 5 bytes, 5 flags give 3 and 2 bytes.
		b[0] = (byte) ((8 - bits.length % 8) % 8);
		for (int i = 0; i < bits.length; i++)
			if (bits[i])
				b[1 + i / 8] |= 0x80 >>> (i % 8);
		return new DerValue(tag_BitString, b);
	}

	public static DerValue sequence(DerValue... items) {
		return constructed(tag_Sequence, items);
	}

	public static DerValue context(int n, DerValue inner) {
		return inner == null ? null : constructed((byte) (0xa0 | n), inner);
	}

	public static DerValue application(int n, DerValue inner) {
		return constructed((byte) (0x60 | n), inner);
	}

	public static DerValue fields(DerValue... f) {
		// Position i becomes context tag [i]; a null entry leaves tag i absent, so fields(a, null,
		// c) yields [0] and [2] only.
		DerValue[] tagged = new DerValue[f.length];
		for (int i = 0; i < f.length; i++)
			tagged[i] = context(i, f[i]);
		return sequence(tagged);
	}

	private static DerValue constructed(byte tag, DerValue... items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (DerValue item : items)
			if (item != null) {
				byte[] b = item.toByteArray();
				out.write(b, 0, b.length);
			}
		return new DerValue(tag, out.toByteArray());
	}
}
