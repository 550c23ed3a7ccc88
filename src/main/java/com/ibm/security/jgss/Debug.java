package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
	// out categories
	public static final int OPTS_ALL					= 0x01;
	public static final int OPTS_OFF					= 0x02;
	public static final int OPTS_CAT_APPLICATION		= 0x03;
	public static final int OPTS_CAT_CONTEXT			= 0x04;
	public static final int OPTS_CAT_CREDENTIAL			= 0x05;
	public static final int OPTS_CAT_MARSHAL			= 0x06;
	public static final int OPTS_CAT_MIC				= 0x07;
	public static final int OPTS_CAT_PROVIDER			= 0x08;
	public static final int OPTS_CAT_WRAP				= 0x09;
	public static final int OPTS_CAT_UNMARSHAL			= 0x0a;
	public static final int	OPTS_CAT_QOP				= 0x0b;
	private final int categoryCount						= 12;

	private BitSet options								= new BitSet(categoryCount);
	private HexDumpEncoder hexEncoder					= new HexDumpEncoder();

	// The property value in string form
	private static String debugProperty;

	private static String exitMessage;
	private static final String[] categoryLabels;
	private static String[] messages = {
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))),
		keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars(""
		)))) };

	static {
		categoryLabels = new String[] {
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					(""))))//$NON-NLS-1$
			,
			keyCharsToString(stringToKeyChars(maskCharsToString(stringToMaskChars
					("")))) };//$NON-NLS-1$

		// Get the property value through AccessController and print a
		// message on failure.
		try {
			debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
		} catch (Exception ex) {
			System.err.println(keyCharsToString(stringToKeyChars
					(maskCharsToString(stringToMaskChars(""))))+ ex.toString());//$NON-NLS-1$
			Debug.debugProperty = null;
		}

		exitMessage =  keyCharsToString(stringToKeyChars(maskCharsToString
				(stringToMaskChars(""))));//$NON-NLS-1$
	}

	/**
	 * Constructs an object for outputting debugging lines.
	 */
	public Debug()
	{
		try {
			loadOptions();
		} catch (Exception ex) {
			System.out.println(messages[0] + ex.toString());
			options = new BitSet(categoryCount);
		}
	}

	/**
	 * Constructs an object for outputting debugging lines.
	 *
	 * @param options The BitSet structure which tells which categories will output
	 * debugging lines. If set to null, the options are loaded from the
	 * debug property.
	 */
	public Debug(BitSet options)
	{
		try {
			if (options != null)
				this.options = options;
			else
				loadOptions();
		} catch (Exception ex) {
			System.out.println(messages[0] + ex.toString());
			this.options = new BitSet(categoryCount);
		}
	}

	/**
	 * Prints the passed string if the appropriate level of debugging is turned
	 * on for the category.
	 *
	 * @param category The debugging category of the string to be printed.
	 * @param msgString The string to be printed.
	 */
	public void out(int category, String msgString)
	{
		if ((category == OPTS_ALL) || (category == OPTS_OFF))
			return;

		try {
			if(on(category))
			{
				System.out.println(categoryLabels[category]
						+ msgString);
				System.out.flush();
			}
		} catch (Exception ex) {
			System.out.println(messages[1] + ex.toString());
			options = new BitSet(categoryCount);
		}
	}

	/**
	 * Prints the passed byte[] if the appropriate level of debugging is turned
	 * on for the category. The output is a hex dump.
	 *
	 * @param category The debugging category of the string to be printed.
	 * @param msgBytes The bytes to be printed.
	 */
	public void out(int category, byte[] msgBytes)
	{
		if ((category == OPTS_ALL) || (category == OPTS_OFF))
			return;

		try {
			if(on(category))
			{
				if (msgBytes != null)
				{
					// Get the hex dump of the bytes passed in.
					String strBytes = hexEncoder.encodeBuffer(msgBytes);

					System.out.println(categoryLabels[category]
							+ strBytes);
					System.out.flush();
				}
				else
				{
					System.out.println(categoryLabels[category]
							+ messages[25]);
					System.out.flush();
				}

			}
		} catch (Throwable ex) {
			options = new BitSet(categoryCount);
		}
	}

	/**
	 * Prints the passed byte array if the appropriate level of debugging is
	 * turned on for the category. The string tag is ignored.
	 *
	 * @param category The debugging category of the string to be printed.
	 * @param msgBytes The bytes to be printed.
	 * @param msgString The string tag, not printed.
	 */
	void outBytesTagged(int category, byte[] msgBytes, String msgString)
	{ 
		out(category, msgBytes); 
	}

	/**
	 * Checks if the logging level is turned on for any category.
	 *
	 * @return true if any logging levels are turned on. False otherwise.
	 */
	public boolean on()
	{
		return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
				|| options.get(OPTS_CAT_CONTEXT)	|| options.get(OPTS_CAT_CREDENTIAL)
				|| options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
				|| options.get(OPTS_CAT_PROVIDER)
				|| options.get(OPTS_CAT_WRAP)
				|| options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP));
	}

	/**
	 * Checks if logging is turned on for the specific category.
	 *
	 * @param category The category for which to check if logging is on.
	 * @return true if logging is on for the specified category. False otherwise.
	 */
	public boolean on(int category)
	{
		return (options.get(category) || options.get(OPTS_ALL));
	}

	
	/**
	 * Enables logging for the category; OPTS_OFF disables all logging.
	 */
	public void set(int category)
	{
		if(category == OPTS_OFF)
			options = new BitSet(categoryCount);
		else
			options.set(category);
	}

	/**
	 * Disables logging for the category; OPTS_ALL disables all logging.
	 */
	public void unset(int category)
	{
		if(category == OPTS_OFF)
			return;
		else if(category == OPTS_ALL)
			options = new BitSet(categoryCount);
		else
			options.clear(category);
	}

	/**
	 * Creates a String representation of this object.
	 *
	 * @return String corresponding to debugging status of this object.
	 */
	@Override
	public String toString()
	{
		String retString = this.getClass().getName() + "";

		// Check if all categories are turned on.
		if (options.get(OPTS_ALL))
		{
			// If yes, then any other categories won't be output.
			PropertyResource prop = PropertyResource.getGeneralInstance();
			retString += prop.getString(messages[26]) + "";
		}
		// Else check to see if all categories are turned off.
		else if (!on())
		{
			// If yes, then any other categories won't be output.
			PropertyResource prop = PropertyResource.getGeneralInstance();
			retString += prop.getString(messages[35]) + "";
		}
		else // go through the list and check those that are on
		{
			if (options.get(OPTS_CAT_APPLICATION))
				retString += messages[20];
			if (options.get(OPTS_CAT_CONTEXT))
				retString += messages[34];
			if (options.get(OPTS_CAT_CREDENTIAL))
				retString += messages[33];
			if (options.get(OPTS_CAT_MARSHAL))
				retString += messages[32];
			if (options.get(OPTS_CAT_MIC))
				retString += messages[31];
			if (options.get(OPTS_CAT_PROVIDER))
				retString += messages[30];
			if (options.get(OPTS_CAT_WRAP))
				retString += messages[29];
			if (options.get(OPTS_CAT_UNMARSHAL))
				retString += messages[28];
			if (options.get(OPTS_CAT_QOP))
				retString += messages[27];
		}

		return retString + "";
	}

	// Loads the logging options from the debug property value into the
	// BitSet structure.
	private void loadOptions()
	{
		// If property is null, then set the default category.
		if (debugProperty == null)
		{
			options.set(OPTS_CAT_APPLICATION);
			return; // We're out of here!
		}

		// Split the property into its options which are delimited by separators
		for(StringTokenizer tokens = new StringTokenizer(debugProperty, messages[19]);
		tokens.hasMoreTokens();)
		{
			String token = tokens.nextToken();

			// Now put on/off any specific options.
			if(token.equalsIgnoreCase(messages[2]))
			{
				options = new BitSet(categoryCount);
				return; // We're out of here!
			}
			else if(token.equalsIgnoreCase(messages[7]))
			{
				options.set(OPTS_ALL);
				return; // We're out of here!
			}
			else if(token.equalsIgnoreCase(messages[12]) ||
					token.equalsIgnoreCase(messages[20]))
				options.set(OPTS_CAT_APPLICATION);
			else if(token.equalsIgnoreCase(messages[16]) ||
					token.equalsIgnoreCase(messages[22]))
				options.set(OPTS_CAT_CONTEXT);
			else if(token.equalsIgnoreCase(messages[4]))
				options.set(OPTS_CAT_WRAP);
			else if(token.equalsIgnoreCase(messages[9]))
				options.set(OPTS_CAT_MIC);
			else if(token.equalsIgnoreCase(messages[14]) ||
					token.equalsIgnoreCase(messages[18]))
				options.set(OPTS_CAT_MARSHAL);
			else if(token.equalsIgnoreCase(messages[24]) ||
					token.equalsIgnoreCase(messages[6]))
				options.set(OPTS_CAT_UNMARSHAL);
			else if(token.equalsIgnoreCase(messages[11]) ||
					token.equalsIgnoreCase(messages[15]) ||
					token.equalsIgnoreCase(messages[21]) ||
					token.equalsIgnoreCase(messages[3]))
				options.set(OPTS_CAT_PROVIDER);
			else if(token.equalsIgnoreCase(messages[8]) ||
					token.equalsIgnoreCase(messages[13]) ||
					token.equalsIgnoreCase(messages[17]) ||
					token.equalsIgnoreCase(messages[23]))
				options.set(OPTS_CAT_CREDENTIAL);
			else if(token.equalsIgnoreCase(messages[5]))
				options.set(OPTS_CAT_QOP);
			else if(token.equalsIgnoreCase(messages[10]))
			{
				// Print the exit message and terminate.
				System.out.println(exitMessage);
				System.out.flush();
				System.exit(1);
			}
		}

		// If no options set by user, use default.
		if(options.isEmpty())
			options.set(OPTS_CAT_APPLICATION);
	}

	static private char[] stringToKeyChars(String msg)
	{
		char[] chars = msg.toCharArray();

		// single-character strings carry an extra mask
		if(chars.length == 1)
			chars[0] = (char) (chars[0] ^ 0x0E);
		return chars;
	}

	// Removes the position-dependent xor mask.
	static private String keyCharsToString(char[] chars)
	{
		for(int i = chars.length; i-- > 0;)
			switch(i % 5)
			{
			case 0:
				chars[i] = (char)(chars[i] ^ 0x13);
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ 0x1C);
				break;

			case 2:
				chars[i] = (char)(chars[i] ^ 0x51);
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ 0x7B);
				break;
			default:
				chars[i] = (char)(chars[i] ^ 0x0E);
			break;
			}

		return new String(chars).intern();
	}

	static private char[] stringToMaskChars(String msg) {
		char[] chars = msg.toCharArray();

		// single-character strings carry an extra mask
		if(chars.length == 1)
			chars[0] = (char) (chars[0] ^ 0x21);

		return chars;
	}

	// Removes the position-dependent xor mask.
	static private String maskCharsToString(char[] chars) {
		for(int i = chars.length; i-- > 0;)
			switch(i % 5)
			{
			case 0:
				chars[i] = (char) (chars[i] ^ 0x38);
				break;

			case 1:
				chars[i] = (char) (chars[i] ^ 0x1B);
				break;

			case 2:
				chars[i] = (char) (chars[i] ^ 0x03);
				break;

			case 3:
				chars[i] = (char) (chars[i] ^ 0x7F);
				break;

			default:
				chars[i] = (char) (chars[i] ^ 0x21);
			break;
			}

		return new String(chars).intern();
	}
}
