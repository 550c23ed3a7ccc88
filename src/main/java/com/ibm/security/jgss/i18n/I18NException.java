/*
 * Each method looks up the key's text through text() and throws it at once; the void methods never
 * return normally. With null args the text is used unformatted. Otherwise MessageFormat fills its
 * placeholders; since PropertyResource gives a key back as its own text, key "bad {0}" with args
 * {"x"} yields "bad x".
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose text is the PropertyResource text of a key.
 */
public class I18NException
{
	public static void throwIllegalArgumentException(String key)
	{
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] args)
	{
		throw new IllegalArgumentException(text(key, args));
	}

	public static void throwUnsupportedOperationException(String key)
	{
		throw new UnsupportedOperationException(text(key, null));
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException
	{
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] args)
			throws GSSException
	{
		throw new GSSException(major, minor, text(key, args));
	}

	private static String text(String key, Object[] args)
	{
		String text = PropertyResource.getGeneralInstance().getString(key);
		return (args == null) ? text : MessageFormat.format(text, args);
	}
}
