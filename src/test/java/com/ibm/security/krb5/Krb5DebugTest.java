/*
 * Tests Krb5Debug by sending System.out into a byte buffer before each test and comparing the
 * captured text after calls to set and the out overloads. Categories are switched to OFF both
 * before and after each test, so no test starts with categories left on by another.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5DebugTest {

	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
	private PrintStream saved;
	private final Krb5Debug debug = new Krb5Debug("p:");

	@Before
	public void capture() {
		debug.set(Krb5Debug.OFF); // categories are static: shared by all instances
		saved = System.out;
		// Auto-flush is on, so each line written reaches the buffer before lines() reads it.
		System.setOut(new PrintStream(captured, true));
	}

	@After
	public void restore() {
		debug.set(Krb5Debug.OFF);
		System.setOut(saved);
	}

	private String[] lines() {
		// The limit of -1 keeps the empty string after the final line break, which is why each
		// expected array ends with "".
		return captured.toString().split("\\R", -1);
	}

	// Category prefixes and messages are hidden (blank): a line is prefix + message or dump.
	@Test
	public void categoryOnWritesLineHexDumpAndException() {
		debug.set(Krb5Debug.AS);
		debug.out(Krb5Debug.AS, "reply");
		debug.out(Krb5Debug.AS, new byte[] { 0x30, 0x61 });
		debug.out(Krb5Debug.AS, (byte[]) null);
		debug.out(Krb5Debug.AS, new IllegalStateException("bad"));
		// With the category on, a string and a hex dump each get the prefix, a null array writes
		// the prefix alone, and an exception is written without any prefix.
		assertArrayEquals(new String[] {
				"p:reply",
				"p:0000: 30 61" + " ".repeat(43) + " 0a",
				"p:",
				"java.lang.IllegalStateException: bad",
				"" }, lines());
	}

	@Test
	public void onlyCategoriesSetWrite() {
		debug.set(Krb5Debug.AS);
		debug.out(Krb5Debug.KDC, "off");
		debug.out(Krb5Debug.KDC, new byte[] { 1 });
		debug.out(Krb5Debug.KDC, new Exception("off"));
		debug.set(Krb5Debug.OFF);
		debug.out(Krb5Debug.AS, "cleared");
		assertEquals("", captured.toString());

		// EXCEPTION-typed exceptions are written even with every category off
		debug.out(Krb5Debug.EXCEPTION, new Exception("always"));
		assertEquals("java.lang.Exception: always", lines()[0]);

		captured.reset();
		debug.set(Krb5Debug.ALL);
		// The joined result shows that CCACHE through LAST are types 3 to 13, all eleven written
		// under ALL; the trailing space comes from the empty last element.
		for (int type = Krb5Debug.CCACHE; type <= Krb5Debug.LAST; type++)
			debug.out(type, "t" + type);
		assertEquals("p:t3 p:t4 p:t5 p:t6 p:t7 p:t8 p:t9 p:t10 p:t11 p:t12 p:t13 ", String.join(" ", lines()));
	}
}
