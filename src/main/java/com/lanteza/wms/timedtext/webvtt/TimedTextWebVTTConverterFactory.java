/*
 * Builds a converter by class name through reflection and initializes it with the given context.
 * It returns null after logging when loading, construction or the cast fails.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{
	private static final Class<TimedTextWebVTTConverterFactory> loggerClass = TimedTextWebVTTConverterFactory.class;
	
	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext timedTextContext, String converterClass)
	{
		ITimedTextWebVTTConverter converter = null;
		try
		{
			Class<?> cls = Class.forName(converterClass);
			if (cls == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(9 * 39,"")+converterClass);
			else
			{
				// newInstance needs an accessible no-argument constructor, and the cast fails
				// unless the class implements ITimedTextWebVTTConverter.
				converter = (ITimedTextWebVTTConverter)cls.newInstance();
				if (converter == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1289 / 220,"")+converterClass);
				else
					converter.init(timedTextContext);
			}
		}
		catch (Exception e)
		{
			// Every failure lands here, is logged at error level and leaves converter null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 692 / 168),e);
		}
		return converter;
	}
}
