/*
 * Builds a caption converter from a class name for a live timed-text context: it loads the class,
 * creates it through its no-argument constructor, then calls init.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextAMFConverterFactory
{
	private static final Class<LiveTimedTextAMFConverterFactory> loggerClass = LiveTimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(ITimedTextContext timedTextContext, String converterClass)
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
			// Exceptions are logged with the class name and not rethrown; Errors are not caught
			// and reach the caller.
			WMSLoggerFactory.getLogger(loggerClass).error("LiveTimedTextAMFConverterFactory.createInstance: " + converterClass + ": ", e);
		}
		return converter;
	}
}
