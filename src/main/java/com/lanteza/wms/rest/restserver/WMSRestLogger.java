package com.lanteza.wms.rest.restserver;

import org.apache.log4j.Logger;

/**
 * Holds the log4j logger shared by the REST interface.
 */
public class WMSRestLogger
{
	private static Logger logger = null;

	public WMSRestLogger()
	{
		getLogger();
	}

	/**
	 * Created once on first use. synchronized so that concurrent first calls share one logger.
	 */
	public static synchronized Logger getLogger()
	{
		if (logger == null)
			logger = Logger.getLogger(WMSRestLogger.class);
		return logger;
	}
}
