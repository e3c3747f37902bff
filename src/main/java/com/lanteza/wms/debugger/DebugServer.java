package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Debug server settings loaded from its configuration file.
 */
public class DebugServer
{
	/**
	 * Starts as an empty property set that is never replaced, so getProperties never returns null.
	 */
	private WMSProperties properties = new WMSProperties();

	public DebugServer()
	{
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
