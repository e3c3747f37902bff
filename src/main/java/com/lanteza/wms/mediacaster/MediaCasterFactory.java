/*
 * Creates a media caster by loading the class named in the definition, building it with its
 * no-argument constructor, casting it to IMediaCaster and calling init with the given arguments. A
 * missing class, a failing constructor, a failed cast or an exception from init is logged, and the
 * method then returns null, so callers must check the result.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem msi, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		
		try
		{
			Class threadClass = Class.forName(mediaCasterDef.getBaseClass());
			if (threadClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.lastIndexOf(35, "") + mediaCasterDef.getBaseClass());
			}
			else
			{
				Object threadClassObj = threadClass.newInstance();
				if (threadClassObj == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("", 116) + mediaCasterDef.getBaseClass());
				}
				else
				{
					mediaCaster = (IMediaCaster)threadClassObj;
					mediaCaster.init(msi, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.regionMatches("", 8) + mediaCasterDef.getName() + "", e);
		}
		
		return mediaCaster;
	}

}
