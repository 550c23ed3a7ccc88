/*
 * Filters and prints Kerberos diagnostic output by category, using one static BitSet of enabled
 * categories that every instance shares. A static initializer fetches a debug property string with
 * privileges, parseDebugProperty turns its tokens into set bits, and updateDebugString caches a
 * summary that toString returns. The out and exception methods check on(type), then print a
 * category prefix, the instance prefix and the text, a hex dump or an exception to standard
 * output. If printing fails, they replace the set with an empty one and rebuild the summary. The
 * text tables are built at class load by passing each literal through toCharsB, toStringB,
 * toCharsA and toStringA in that order.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Debug output for the Kerberos 5 subsystem, filtered by category.
 */
public class Krb5Debug {

	/** debug type **/
	public static final int ALL = 1;
	/**
	 * ALL and OFF act as commands rather than message categories: set(OFF) empties the set,
	 * unset(OFF) does nothing, unset(ALL) empties the set, and the String and byte[] out methods
	 * drop messages of either type.
	 */
	public static final int OFF = 2;
	public static final int CCACHE = 3;
	public static final int AS = 4;
	public static final int CONFIG = 5;
	public static final int EXCEPTION = 6;
	public static final int CRYPTO = 7;
	public static final int KTAB = 8;
	public static final int KDC = 9;
	public static final int RCACHE = 10;
	public static final int TGS = 11;
	public static final int TOOL = 12;
	public static final int UTIL = 13;

	/**
	 * Upper bound checked by isValidCategory; a new category needs LAST raised, CATEGORY_COUNT
	 * kept one above it and a matching categoryPrefixes entry.
	 */
	public static final int LAST = 13;

	/**
	 * Covers indices 0 to 13 so that categoryPrefixes[type] exists for every type up to LAST;
	 * BitSet grows on demand, so this is only an initial size.
	 */
	private static final int CATEGORY_COUNT = 14;
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();
	/**
	 * Static, so enabling a category through one instance enables it for all; reset paths replace
	 * the object with a fresh empty BitSet instead of clearing it.
	 */
	private static BitSet enabledCategories = new BitSet(CATEGORY_COUNT);
	/**
	 * Never null once a constructor has run.
	 */
	private String prefix;
	/**
	 * Raw value fetched at class load; null means no value came back, and it is also set to null
	 * when initialization fails.
	 */
	private static String debugProperty;
	/**
	 * Printed just before System.exit when parseDebugProperty meets a token from its last branch,
	 * so it is assigned before parsing.
	 */
	private static String debugPropertyName;
	/**
	 * Cached summary returned by toString; only updateDebugString writes it.
	 */
	private static String debugString;

	/**
	 * Indexed directly by the type value, so slot 9 belongs to KDC and slot 0 matches no constant.
	 */
	private static final String[] categoryPrefixes = {
		/*Slot 0*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 1*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 2*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 3*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 4*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 5*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 6*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 7*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 8*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 9*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 10*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 11*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 12*/toStringA(toCharsA(toStringB(toCharsB("")))),
		/*Slot 13*/toStringA(toCharsA(toStringB(toCharsB("")))) };
	/**
	 * Addressed by fixed indices: 0, 1, 16 and 37 by the output handlers, 2 to 15 by
	 * updateDebugString, 33 as tokenizer delimiters and the rest of 17 to 36 as property tokens;
	 * reordering entries changes which text each site uses.
	 */
	private static String[] messages = {
			/*Slot  0*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot  1*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot  2*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot  3*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot  4*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot  5*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot  6*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot  7*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot  8*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot  9*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 10*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 11*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 12*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 13*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 14*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 15*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 16*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 17*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 18*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 19*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 20*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 21*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 22*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 23*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 24*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 25*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 26*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 27*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 28*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 29*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 30*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 31*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 32*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 33*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 34*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 35*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 36*/toStringA(toCharsA(toStringB(toCharsB("")))),
			/*Slot 37*/toStringA(toCharsA(toStringB(toCharsB(""))))

	};
	static {
		debugPropertyName = toStringA(toCharsA(toStringB(toCharsB(""))));
		try {
			// doPrivileged runs the read with this class's own permissions rather than those of
			// the code that triggered class loading.
			debugProperty = AccessController
					.doPrivileged(new GetDebugPropertyAction());
			// Parsing must come first because the summary is built from the bits it sets.
			parseDebugProperty();
			updateDebugString();
		} catch (Exception e) {
			// On any failure, debugging falls back to KDC only, the same default an unrecognised
			// property gives, and the property value is forgotten.
			System.err.println(toStringA(toCharsA(toStringB(toCharsB("")))) + e.toString());
			enabledCategories.set(KDC);
			debugProperty = null;
		}
	}

	/**
	 * Constructor - output to the standard output stream, no prefix.
	 * 
	 */
	public Krb5Debug() {
		// A null prefix is turned into the empty string by the other constructor.
		this(null);
	}

	/**
	 * Output to the standard output stream, with a prefix.
	 * 
	 * @param prefix
	 *            the prefix
	 */

	public Krb5Debug(String prefix) {
		// Because prefix is private and only assigned here, the prefix != null checks in the
		// output methods always take their first branch.
		if (prefix != null)
			this.prefix = prefix;
		else
			this.prefix = "";
	}

	/**
	 * Output a byte buffer based on the debug level; the message is ignored.
	 * 
	 * @param type
	 *            the debug level
	 * @param buffer
	 *            data to be dumped
	 * @param message
	 *            unused
	 */
	void outLabeled(int type, byte[] buffer, String message) {
		// Delegates to the byte[] overload, so the label text never appears in the output.
		out(type, buffer);
	}

	/**
	 * Output a message based on the type.
	 * 
	 * @param type
	 *            the debug level
	 * @param message
	 *            Message to be logged
	 */
	public void out(int type, String message) {
		if ((type == ALL) || (type == OFF))
			return;

		String msg = "out";
		try {
			// on(type) is true if the type's own bit or the ALL bit is set; with only KDC enabled,
			// out(KDC, "x") prints categoryPrefixes[9] + prefix + "x", and out(AS, "x") prints
			// nothing.
			if (on(type)) {
				if (prefix != null)
					msg = categoryPrefixes[type] + prefix + message;
				else
					msg = categoryPrefixes[type] + message;

				System.out.println(msg);
				System.out.flush();
			}
		} catch (Exception e) {
			// A type outside the table triggers this path: with ALL set, out(14, s) passes on()
			// and then overruns categoryPrefixes, and a negative type makes BitSet.get throw.
			// Either way, debugging is switched off for every instance.
			System.out.println(messages[16] + e.toString());
			enabledCategories = new BitSet(CATEGORY_COUNT);
			updateDebugString();
		}
	}

	/**
	 * Output a hex dump of the data based on the type.
	 * 
	 * @param type
	 *            the debug level
	 * @param data
	 *            data to be dumped
	 */
	public void out(int type, byte[] data) {
		if ((type == ALL) || (type == OFF))
			return;

		String msg = "out";
		try {
			if (on(type)) {

				if (data != null) {
					// encodeBuffer renders the whole array as a multi-line dump, appended after
					// the prefixes on one println.
					String tmp = hexEncoder.encodeBuffer(data);
					if (prefix != null)
						msg = categoryPrefixes[type] + prefix + tmp;
					else
						msg = categoryPrefixes[type] + tmp;
				} else {
					// A null array prints the fixed messages[1] text instead of a dump.
					if (prefix != null)
						msg = categoryPrefixes[type] + prefix + messages[1];
					else
						msg = categoryPrefixes[type] + messages[1];
				}

				System.out.println(msg);
				System.out.flush();
			}
		} catch (Throwable e) {
			// Catches Throwable, unlike the other handlers, and resets without printing anything.
			enabledCategories = new BitSet(CATEGORY_COUNT);
			updateDebugString();
		}
	}

	/**
	 * Is the <CODE>Debug</CODE> sub-system on for <CODE>any</CODE> of the
	 * levels?
	 */
	public static boolean on() {
		// Tests every category bit except OFF (and index 0), so the OFF bit that
		// parseDebugProperty sets for a null property reads as debugging off.
		return (enabledCategories.get(ALL)) || (enabledCategories.get(KDC))
				|| (enabledCategories.get(CCACHE)) || (enabledCategories.get(CONFIG))
				|| (enabledCategories.get(EXCEPTION)) || (enabledCategories.get(CRYPTO))
				|| (enabledCategories.get(AS)) || (enabledCategories.get(TGS))
				|| (enabledCategories.get(KTAB)) || (enabledCategories.get(RCACHE))
				|| (enabledCategories.get(UTIL)) || (enabledCategories.get(TOOL));
	}

	/**
	 * Is the <CODE>Debug</CODE> sub-system on for this specific debug level?
	 */
	public static boolean on(int category) {

		// ALL works as a wildcard: once set, on(x) is true for every x, including values outside 1
		// to 13.
		return ((enabledCategories.get(category)) || (enabledCategories.get(ALL)));
	}

	/**
	 * Values outside 1 to 13 are ignored; set(ALL) is accepted and enables all output through the
	 * wildcard in on(int).
	 */
	public synchronized void set(int category) {
		if (category == OFF) {
			enabledCategories = new BitSet(CATEGORY_COUNT);

		} else {

			if (isValidCategory(category)) {
				enabledCategories.set(category);
			}
		}
	}

	private boolean isValidCategory(int category) {
		// Inclusive range 1 to 13, so OFF passes; set and unset handle OFF before calling this.
		if ((category < ALL) || (category > LAST)) {

			return false;
		}
		return true;
	}

	public void unset(int category) {
		if (category == OFF) {
			return;
		}

		// Unsetting ALL empties the whole set, so individually enabled categories are dropped too.
		if (category == ALL) {
			enabledCategories = new BitSet(CATEGORY_COUNT);
		} else {
			if (isValidCategory(category)) {
				enabledCategories.clear(category);
			}
		}
	}

	/**
	 * Returns a string representation of this <code>Krb5Debug</code> object.
	 * 
	 * @return the string representation.
	 */
	@Override
	public String toString() {
		// Reflects the set as of the last updateDebugString call, which runs at class load and
		// after an output failure.
		return debugString;
	}

	private static synchronized void updateDebugString() {
		String str = messages[2];
		// ALL and the nothing-enabled case each get a single fixed tail instead of a list.
		if (enabledCategories.get(ALL)) {
			debugString = str + messages[15];
		} else {
			if (!on()) {
				debugString = str + messages[14];
			} else {
				// Pieces are appended in a fixed order (KDC, CONFIG, EXCEPTION, CCACHE, AS, TGS,
				// CRYPTO, KTAB, RCACHE, UTIL, TOOL) that differs from the numeric order of the
				// constants.
				StringBuffer sb = new StringBuffer(str);
				if (enabledCategories.get(KDC))
					sb.append(messages[13]);
				if (enabledCategories.get(CONFIG))
					sb.append(messages[12]);
				if (enabledCategories.get(EXCEPTION))
					sb.append(messages[11]);
				if (enabledCategories.get(CCACHE))
					sb.append(messages[10]);
				if (enabledCategories.get(AS))
					sb.append(messages[9]);
				if (enabledCategories.get(TGS))
					sb.append(messages[8]);
				if (enabledCategories.get(CRYPTO))
					sb.append(messages[7]);
				if (enabledCategories.get(KTAB))
					sb.append(messages[6]);
				if (enabledCategories.get(RCACHE))
					sb.append(messages[5]);
				if (enabledCategories.get(UTIL))
					sb.append(messages[4]);
				if (enabledCategories.get(TOOL))
					sb.append(messages[3]);
				int end = sb.length() - 1;
				// A trailing space left by the last piece is replaced by a closing bracket.
				if (sb.charAt(end) == ' ')
					sb.setCharAt(end, ']');
				else {

					sb.append("");
				}

				debugString = sb.toString();
			}
		}
	}

	/**
	 * Output an exception based on the filter of the type of the exception. No
	 * stacktrace is printed in this case
	 */

	public void out(int type, Exception e) {
		// A null exception is ignored before any filtering.
		if (e == null)
			return;

		String msg = "out";
		try {
			// EXCEPTION always passes this gate whatever bits are set; only e.toString() is
			// printed, with no prefixes and no stack trace.
			if ((type == EXCEPTION) || (on(type))) {

				msg = e.toString();
				System.out.println(msg);
				System.out.flush();
			}
		} catch (Exception ex) {
			System.out.println(messages[0] + ex.toString());
			enabledCategories = new BitSet(CATEGORY_COUNT);
			updateDebugString();
		}
	}

	/**
	 * Output an exception based on the category with full stack trace.
	 * 
	 * @param type
	 *            the debug level or category
	 * @param e
	 *            the exception to be logged
	 */
	public void exception(int type, Exception e) {
		if (e == null)
			return;

		String msg = "exception";
		try {
			// Same gate as out(int, Exception): EXCEPTION always prints, and other types need
			// their bit or ALL.
			if ((type != EXCEPTION) && (!on(type)))
				return;
			if (prefix != null)
				msg = categoryPrefixes[type] + prefix;
			else
				msg = categoryPrefixes[type];

			// The header goes to System.out, while printStackTrace writes the trace to System.err,
			// so the two can interleave differently on a console.
			System.out.println(msg);
			e.printStackTrace();
			System.out.flush();
		} catch (Exception ex) {
			System.out.println(messages[37] + ex.toString());
			enabledCategories = new BitSet(CATEGORY_COUNT);
			updateDebugString();
		}
	}

	/**
	 * Parses the debug property into the set of enabled categories.
	 */
	private static void parseDebugProperty() {
		// Only the OFF bit is set, which on() ignores, and the early return skips the KDC default
		// below.
		if (debugProperty == null) {
			enabledCategories.set(OFF);
			return;
		} else {

			// Each character of messages[33] acts as a separator, and runs of separators yield no
			// empty tokens.
			StringTokenizer st = new StringTokenizer(debugProperty, messages[33]);

			while (st.hasMoreTokens()) {
				String word = st.nextToken();
				// Tokens read so far are discarded; the emptiness check below then leaves KDC as
				// the only category.
				if (word.equalsIgnoreCase(messages[31])) {
					enabledCategories = new BitSet(CATEGORY_COUNT);
					break;
				} else if (word.equalsIgnoreCase(messages[29])) {
					// Enables everything and stops, so later tokens are never examined.
					enabledCategories.set(ALL);
					break;
				} else if (word.equalsIgnoreCase(messages[27]))
					enabledCategories.set(KDC);
				else if (word.equalsIgnoreCase(messages[25]))
					enabledCategories.set(CCACHE);
				else if (word.equalsIgnoreCase(messages[23]))
					enabledCategories.set(AS);
				else if (word.equalsIgnoreCase(messages[22]))
					enabledCategories.set(TGS);
				else if (word.equalsIgnoreCase(messages[20]))
					enabledCategories.set(CRYPTO);
				else if ((word.equalsIgnoreCase(messages[19]))
						|| (word.equalsIgnoreCase(messages[18])))
					enabledCategories.set(CONFIG);
				else if (word.equalsIgnoreCase(messages[17]))
					enabledCategories.set(KTAB);
				else if ((word.equalsIgnoreCase(messages[36]))
						|| (word.equalsIgnoreCase(messages[35])))
					enabledCategories.set(EXCEPTION);
				else if (word.equalsIgnoreCase(messages[34]))
					enabledCategories.set(RCACHE);
				else if (word.equalsIgnoreCase(messages[32]))
					enabledCategories.set(UTIL);
				else if ((word.equalsIgnoreCase(messages[30]))
						|| (word.equalsIgnoreCase(messages[28])))
					enabledCategories.set(TOOL);
				else if ((word.equalsIgnoreCase(messages[26]))
						|| (word.equalsIgnoreCase(messages[24]))
						|| (word.equalsIgnoreCase(""))
						|| (word.equalsIgnoreCase(messages[21]))) {
					// Ends the whole JVM during class initialization, after printing the property
					// name.
					System.out.println(debugPropertyName);
					System.out.flush();
					System.exit(0);
				}

			}

			// Unrecognised tokens are skipped silently; if nothing matched, KDC becomes the
			// default.
			if (enabledCategories.isEmpty())
				enabledCategories.set(KDC);
		}
	}

	// String decoding helpers: two XOR passes applied to each encoded literal.

	private static char[] toCharsA(String s) {
		// Only input of length exactly 1 is changed, by XOR with 'D'; empty or longer input comes
		// back unchanged, and the loop body runs at most once.
		char[] c = s.toCharArray();
		while (c.length < 2) {
			if (c.length == 0) {
				break;
			}
			int i = 'D';
			c[0] = (char) (c[0] ^ i);
			break;
		}
		return c;
	}

	private static String toStringA(char[] arr) {

		// XORs each character with a key chosen by position modulo 5; for example, index 7 gives 7
		// % 5 = 2 and uses '@'. XOR is its own inverse, so a second pass restores the input.
		for (int i = 0; i < arr.length;) {
			switch (i % 5) {
				case 0 :
					arr[i] = (char) (arr[i] ^ 'V');
					break;
				case 1 :
					arr[i] = (char) (arr[i] ^ '}');
					break;
				case 2 :
					arr[i] = (char) (arr[i] ^ '@');
					break;
				case 3 :
					arr[i] = (char) (arr[i] ^ '$');
					break;
				default :
					arr[i] = (char) (arr[i] ^ 'D');
			}
			i++;
			if (i >= arr.length) {
				break;
			}
		}
		// intern returns the pooled canonical instance for equal content.
		return new String(arr).intern();
	}

	private static char[] toCharsB(String s) {
		// Same single-character rule as toCharsA, but with 'C' as the key.
		char[] c = s.toCharArray();
		while (c.length < 2) {
			if (c.length == 0) {
				break;
			}
			int i = 'C';
			c[0] = (char) (c[0] ^ i);
			break;
		}
		return c;
	}

	private static String toStringB(char[] arr) {

		// Same positional scheme as toStringA with a different five-key cycle; for example, index
		// 4 uses 'C' and index 9 also uses 'C'.
		for (int i = 0; i < arr.length;) {
			switch (i % 5) {
				case 0 :
					arr[i] = (char) (arr[i] ^ ',');
					break;
				case 1 :
					arr[i] = (char) (arr[i] ^ '9');
					break;
				case 2 :
					arr[i] = (char) (arr[i] ^ '\030');
					break;
				case 3 :
					arr[i] = (char) (arr[i] ^ '\r');
					break;
				default :
					arr[i] = (char) (arr[i] ^ 'C');
			}
			i++;
			if (i >= arr.length) {
				break;
			}
		}
		return new String(arr).intern();
	}
}
