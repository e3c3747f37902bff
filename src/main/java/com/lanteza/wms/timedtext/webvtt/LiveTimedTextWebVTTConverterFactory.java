/*
 * Creates a WebVTT converter from a class name. It loads the class reflectively, instantiates it
 * through its no-argument constructor, casts it to ITimedTextWebVTTConverter and initializes it
 * with the given timed-text context. Any failure is logged, and the caller receives null instead
 * of an exception.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory
{
	private static final Class<LiveTimedTextWebVTTConverterFactory> selfClass = LiveTimedTextWebVTTConverterFactory.class;
	public static ITimedTextWebVTTConverter createInstance(ITimedTextContext timedTextContext, String className)
	{
		ITimedTextWebVTTConverter converter = null;

		try
		{
			// Class.forName throws ClassNotFoundException for an unknown name instead of returning
			// null, so that case ends in the catch block.
			Class cls = Class.forName(className);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", -52 - 53) + className);
			}
			else
			{
				Object obj = cls.newInstance();
				// A class that does not implement ITimedTextWebVTTConverter throws
				// ClassCastException here, which is also caught below.
				converter = (ITimedTextWebVTTConverter) obj;
				if (converter == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(-14 - 34, "") + className);
				}
				else
				{
					converter.init(timedTextContext);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(-13 - -32, ""), e);
		}
		
		// Null whenever loading, instantiation, casting or init fails, so callers must check the
		// result before use.
		return converter;
	}	

}
