/*
 * Creates a playlist request delegate by reflection from a class name. It returns null for a null
 * or empty name, for a class of the wrong type, and for any failure while loading or
 * instantiating.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Instantiates a playlist request delegate from its class name.
 */
public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		if (className == null || className.length() == 0)
			return null;
		try
		{
			// Needs a public no-argument constructor; any reflection failure lands in the catch
			// below.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBasePlaylistRequestDelegate)
				return (DvrBasePlaylistRequestDelegate)obj;
			// The loaded class is not a delegate, so this is logged and the method falls through
			// to null.
			WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: not a playlist request delegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: " + className, e);
		}
		return null;
	}
}
