/*
 * Builds a recordings loader by creating an instance of the named class through its no-argument
 * constructor, checking that it implements IDvrRecordingsLoader, and initializing it with the
 * stream manager. If the class has the wrong type or any exception is thrown, it logs an error and
 * returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className)
	{
		IDvrRecordingsLoader recordingsLoader = null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 23 * 13) + className + Base64.lastIndexOf(-63 - 2, ""));
				// Clearing obj makes the cast below yield null, so init is skipped.
				obj = null;
			}
			recordingsLoader = (IDvrRecordingsLoader)obj;
			if (recordingsLoader != null)
				recordingsLoader.init(streamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 1002 / 149), e);
		}

		return recordingsLoader;
	}

}
