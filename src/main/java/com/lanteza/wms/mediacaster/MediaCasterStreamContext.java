/*
 * Loads a stream timeout and a reconnect wait time from server properties or a JSON object, and
 * reads a URI from JSON. A value that is missing or fails to parse leaves its field unset and
 * raises nothing.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	public static final String PROP_STREAMTIMEOUT = "streamTimeout";
	public static final String PROP_RECONNECTWAITTIME = "reconnectWaitTime";
	public static final String PROP_URI = "uri";

	/**
	 * Unset until a loader finds and reads the key.
	 */
	public Unitialized<Integer>						streamTimeout							= new Unitialized<Integer>();
	public Unitialized<Integer>						reconectWaitTime						= new Unitialized<Integer>();

	public MediaCasterStreamContext()
	{
	}

	/**
	 * Null gives 0, a Number is truncated by intValue, and anything else is parsed from its
	 * toString text.
	 */
	public static int getInt(Object value)
	{
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number)value).intValue();
		return getInt(value.toString());
	}

	public static int getInt(String value)
	{
		if (value == null)
			return 0;
		String str = value.trim();
		// Hex is parsed as a long and then cut to int: "0x1F" gives 31, while "0xFFFFFFFF" gives
		// -1.
		if (str.startsWith("0x") || str.startsWith("0X"))
			return (int)Long.parseLong(str.substring(2), 16);
		// Non-numeric text throws NumberFormatException, which the loaders catch.
		return Integer.parseInt(str);
	}

	/**
	 * Returns the stream URI of a JSON stream settings object, null when it has none
	 */
	public static String getURI(JSON jsonObj)
	{
		if (jsonObj == null)
			return null;

		try
		{
			// Any failure from getString is caught, and null is returned.
			if (jsonObj.containsKey(PROP_URI))
				return jsonObj.getString(PROP_URI);
		}
		catch(Exception e) {}

		return null;
	}

	public void loadSettings(WMSProperties wmsProperties)
	{
		if (wmsProperties == null)
			return;

		// Each key has its own try, so a bad stream timeout still lets the reconnect wait time
		// load.
		try
		{
			if (wmsProperties.containsKey(PROP_STREAMTIMEOUT))
				streamTimeout.set(getInt(wmsProperties.get(PROP_STREAMTIMEOUT)));
		}
		catch(Exception e) {}

		try
		{
			if (wmsProperties.containsKey(PROP_RECONNECTWAITTIME))
				reconectWaitTime.set(getInt(wmsProperties.get(PROP_RECONNECTWAITTIME)));
		}
		catch(Exception e) {}
	}

	/**
	 * The JSON path reads values with jsonObj.getInt and does not use the hex handling of
	 * getInt(String).
	 */
	public void loadSettings(JSON jsonObj)
	{
		if (jsonObj == null)
			return;

		try
		{
			if (jsonObj.containsKey(PROP_STREAMTIMEOUT))
				streamTimeout.set(jsonObj.getInt(PROP_STREAMTIMEOUT));
		}
		catch(Exception e) {}

		try
		{
			if (jsonObj.containsKey(PROP_RECONNECTWAITTIME))
				reconectWaitTime.set(jsonObj.getInt(PROP_RECONNECTWAITTIME));
		}
		catch(Exception e) {}
	}
}
