/*
 * Builds a timed-text delegate by loading the named class through reflection and calling its
 * no-argument constructor, then initializes it with the media reader and context. Passing null as
 * the interface leaves the delegate's preset interface unchanged. Any failure is logged as an
 * error and null is returned, so callers must check the result.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory {

	private static final Class<VODTimedTextDelegateFactory> loggerClass = VODTimedTextDelegateFactory.class;
	
	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String className){
		
		IVODTimedTextDelegate delegate = null;
		try
		{
			Class<?> providerClass = Class.forName(className);
			if (providerClass == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("",-32 - -15)+className);
			else
			{
				delegate = (IVODTimedTextDelegate)providerClass.newInstance();
				if (delegate == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(25 * 49, "")+className);
				else
				{
					delegate.init(mediaReader, ctx, null);
				}
			}
		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("",900 / 251), ex);
        }
		return delegate;
	}
}
