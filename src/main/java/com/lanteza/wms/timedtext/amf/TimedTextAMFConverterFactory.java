/*
 * Builds a caption converter from a class name for a file-reader timed-text context: it loads the
 * class by reflection, creates an instance and calls init.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextAMFConverterFactory
{
	private static final Class<TimedTextAMFConverterFactory> loggerClass = TimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(TimedTextMediaReaderContext timedTextContext, String converterClass)
	{
		ITimedTextAMFConverter converter = null;
		try
		{
			Class<?> cls = Class.forName(converterClass);
			converter = (ITimedTextAMFConverter)cls.newInstance();
			converter.init(timedTextContext);
		}
		catch (Exception e)
		{
			// Exceptions are logged with the class name and swallowed; if the class cannot be
			// found or created, the result is null.
			WMSLoggerFactory.getLogger(loggerClass).error("TimedTextAMFConverterFactory.createInstance: " + converterClass + ": ", e);
		}
		return converter;
	}
}
