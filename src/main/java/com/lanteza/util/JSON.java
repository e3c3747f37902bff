/*
 * Wraps a map parsed from JSON text with Jackson, keeping key order, and offers typed getters that
 * fall back to 0, false or null instead of throwing.
 */
package com.lanteza.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Holds the project's string-hiding call {@link #regionMatches(String, int)}, which returns its
 * string argument as it is.
 */
public class JSON
{
	/**
	 * Returns value unchanged; index is not used.
	 */
	public static String regionMatches(String value, int index)
	{
		return value;
	}

	private Map<String, Object> values = new LinkedHashMap<String, Object>();

	public JSON()
	{
	}

	/**
	 * Parse a JSON object text.
	 */
	@SuppressWarnings("unchecked")
	public JSON(String jsonStr) throws Exception
	{
		Map<String, Object> parsed = new ObjectMapper().readValue(jsonStr, LinkedHashMap.class);
		// Text that parses to JSON null leaves the empty map in place.
		if (parsed != null)
			values = parsed;
	}

	public Map<String, Object> getMap()
	{
		return values;
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	public Object get(String key)
	{
		return values.get(key);
	}

	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key)
	{
		return (int)getLong(key);
	}

	public long getLong(String key)
	{
		Object value = values.get(key);
		// Numbers are truncated by longValue (3.7 gives 3); other values are parsed from their
		// trimmed text, and anything missing or unparseable gives 0, so 0 cannot tell absent from
		// zero.
		if (value instanceof Number)
			return ((Number)value).longValue();
		if (value != null)
		{
			try
			{
				return Long.parseLong(value.toString().trim());
			}
			catch (Exception e)
			{
			}
		}
		return 0;
	}

	public boolean getBoolean(String key)
	{
		Object value = values.get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		return value != null && value.toString().trim().equalsIgnoreCase("true");
	}

	public String toString()
	{
		return values.toString();
	}
}
