/*
 * Wraps java.util.Base64 with option flags. URL_SAFE picks the URL alphabet. Unless
 * DONT_BREAK_LINES is set, encoded text longer than 76 characters is split into 76-character lines
 * joined by newlines. Decoding strips all whitespace first, so such line breaks are accepted.
 */
package com.lanteza.util;

/**
 * Base64 encoding and decoding. {@link #lastIndexOf(int, String)} is the project's string-hiding
 * call: it returns its string argument as it is.
 */
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static final int MAX_LINE_LENGTH = 76;

	public static String lastIndexOf(int index, String value)
	{
		return value;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Copies the requested slice; off and len must lie within source or arraycopy throws.
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		String encoded = ((options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder()).encodeToString(part);
		if ((options & DONT_BREAK_LINES) != 0 || encoded.length() <= MAX_LINE_LENGTH)
			return encoded;
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < encoded.length(); i += MAX_LINE_LENGTH)
		{
			if (i > 0)
				ret.append('\n');
			// For example, 100 encoded characters give a 76-character line, a newline, then 24
			// characters, with no trailing newline.
			ret.append(encoded, i, Math.min(encoded.length(), i + MAX_LINE_LENGTH));
		}
		return ret.toString();
	}

	public static byte[] decode(String s)
	{
		return decode(s, NO_OPTIONS);
	}

	public static byte[] decode(String s, int options)
	{
		String clean = s.replaceAll("\\s", "");
		if ((options & URL_SAFE) != 0)
			return java.util.Base64.getUrlDecoder().decode(clean);
		// Characters outside the alphabet or bad padding make the JDK decoder throw
		// IllegalArgumentException.
		return java.util.Base64.getDecoder().decode(clean);
	}
}
