/*
 * Each getter looks first in release.properties, then in the matching manifest attribute of this
 * class's package, and returns the empty string when neither has a value, so it never returns
 * null. The properties are read once under the class lock. If the resource is missing or
 * unreadable, an empty set is cached and later calls don't try again.
 */
package com.lanteza.wms.server;

import java.io.InputStream;
import java.util.Properties;

/**
 * Product, version and build of this server, read from the jar manifest or from release.properties next to this class.
 */
public class ReleaseInfo
{
	/**
	 * getResourceAsStream resolves this name relative to this class's package.
	 */
	public static final String RELEASE_PROPERTIES = "release.properties";

	private static Properties releaseProperties = null;

	private static synchronized Properties getReleaseProperties()
	{
		if (releaseProperties == null)
		{
			releaseProperties = new Properties();
			InputStream in = null;
			try
			{
				in = ReleaseInfo.class.getResourceAsStream(RELEASE_PROPERTIES);
				if (in != null)
					releaseProperties.load(in);
			}
			catch (Exception e)
			{
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return releaseProperties;
	}

	private static String getValue(String name, String manifestValue)
	{
		String value = getReleaseProperties().getProperty(name);
		if (value == null)
			value = manifestValue;
		return value == null ? "" : value;
	}

	public static String getProject()
	{
		Package pkg = ReleaseInfo.class.getPackage();
		return getValue("project", pkg == null ? null : pkg.getImplementationTitle());
	}

	public static String getVersion()
	{
		Package pkg = ReleaseInfo.class.getPackage();
		return getValue("version", pkg == null ? null : pkg.getImplementationVersion());
	}

	/**
	 * There is no manifest fallback here, so the result is empty unless release.properties has a
	 * "build" entry.
	 */
	public static String getBuildNumber()
	{
		return getValue("build", null);
	}
}
