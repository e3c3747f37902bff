/*
 * Creates an ITimedTextCEA608Converter by reflection from a fully qualified class name, then
 * initialises it with the given context.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> loggerClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(TimedTextMediaReaderContext timedTextContext, String converterClass)
	{
		ITimedTextCEA608Converter converter = null;
		// Failures are logged, not thrown; a failure before the assignment below leaves the result
		// null, so callers must check for null.
		try
		{
			Class<?> cls = Class.forName(converterClass);
			converter = (ITimedTextCEA608Converter)cls.newInstance();
			converter.init(timedTextContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("TimedTextCEA608ConverterFactory.createInstance: " + converterClass + ": ", e);
		}
		return converter;
	}
}
