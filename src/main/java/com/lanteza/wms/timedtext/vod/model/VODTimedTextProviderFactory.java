/*
 * Creates a VOD timed-text provider by reflection: it loads the class named by the item's base
 * class and instantiates it through its no-argument constructor. It then casts the instance to
 * IVODTimedTextProvider and calls init with the item's name, the item, the media reader and the
 * context. A failure while loading, creating or casting is logged and leaves the result null, so
 * callers must check for null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory> logClass = com.lanteza.wms.timedtext.vod.model.VODTimedTextProviderFactory.class;
	
	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextReaderCtx, VODTimedTextProviderItem timedTextItem)
	{
		IVODTimedTextProvider timedTextProvider = null;
		try
		{
			String timedTextProviderName = timedTextItem.getName();
			String timedTextProviderModelBaseClass = timedTextItem.getBaseClass();
			
		    Class<?> baseExportClass = Class.forName(timedTextProviderModelBaseClass);
		    if (baseExportClass == null)
		    {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(49*21, "")+timedTextProviderModelBaseClass);		    	
		    }
		    else
		    {
				// Class.newInstance needs an accessible no-argument constructor; the cast fails
				// before assignment when the class does not implement IVODTimedTextProvider.
				timedTextProvider = (IVODTimedTextProvider)baseExportClass.newInstance(); 
			    if (timedTextProvider == null)
			    {
					WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", -43-(-56))+timedTextProviderModelBaseClass);		    	
			    }
			    else
			    {
			    	// Initialized before being returned, so callers receive a provider whose
			    	// getters and caption lookup can be used at once.
			    	timedTextProvider.init(timedTextProviderName, timedTextItem, mediaReader, timedTextReaderCtx);
			    }
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 922/147), e);
		}
		
		return timedTextProvider;
	}
}
