/*
 * Checks that Debug writes to System.out only for the categories set, and how it lays out byte
 * dumps; each test redirects System.out to a buffer.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DebugTest
{
	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
	private PrintStream saved;
	private final Debug debug = new Debug(new BitSet());

	@Before
	public void capture()
	{
		saved = System.out;
		System.setOut(new PrintStream(captured, true));
	}

	@After
	public void restore()
	{
		System.setOut(saved);
	}

	private String[] lines()
	{
		// \R matches any line break and limit -1 keeps the trailing empty string left by a final
		// newline.
		return captured.toString().split("\\R", -1);
	}

	// Labels and messages are hidden (blank): a line is the message, the dump, or empty for null bytes.
	@Test
	public void categoryOnWritesLineAndHexDump()
	{
		debug.set(Debug.OPTS_CAT_CONTEXT);
		// 17 bytes fill one 16-byte row at offset 0000 and leave one byte for row 0010, padded so
		// its character column lines up; 0x7f, 0x00 and 0xff print as dots.
		byte[] bytes = new byte[17];
		bytes[0] = 'A';
		bytes[1] = 0x7f;
		bytes[16] = (byte) 0xff;
		debug.out(Debug.OPTS_CAT_CONTEXT, "token read");
		debug.out(Debug.OPTS_CAT_CONTEXT, bytes);
		debug.out(Debug.OPTS_CAT_CONTEXT, (byte[]) null);
		assertArrayEquals(new String[] {
				"token read",
				"0000: 41 7F 00 00 00 00 00 00 00 00 00 00 00 00 00 00  A...............",
				"0010: FF" + " ".repeat(46) + " .",
				"",
				"" }, lines());
	}

	@Test
	public void onlyCategoriesSetWrite()
	{
		debug.set(Debug.OPTS_CAT_CONTEXT);
		debug.out(Debug.OPTS_CAT_WRAP, "off");
		debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 1 });
		debug.set(Debug.OPTS_OFF);
		debug.out(Debug.OPTS_CAT_CONTEXT, "cleared");
		assertEquals("", captured.toString());

		debug.set(Debug.OPTS_ALL);
		for(int category = Debug.OPTS_CAT_APPLICATION; category <= Debug.OPTS_CAT_QOP; category++)
			debug.out(category, "c" + category);
		// Categories 3 to 11 each print one line; the trailing space is the empty string after the
		// last newline.
		assertEquals("c3 c4 c5 c6 c7 c8 c9 c10 c11 ", String.join(" ", lines()));
	}
}
