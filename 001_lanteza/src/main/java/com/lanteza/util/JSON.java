package com.lanteza.util;

/**
 * Holds the project's string-hiding call {@link #regionMatches(String, int)}, which returns its
 * string argument as it is.
 */
public class JSON
{
	public static String regionMatches(String value, int index)
	{
		return value;
	}
}
