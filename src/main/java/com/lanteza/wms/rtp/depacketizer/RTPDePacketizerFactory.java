/*
 * Builds a depacketizer by reflection. It copies the item's properties and then the application
 * instance's RTP properties into one set, in that order. If a wrapper class is configured, the
 * wrapper is placed around the new instance. The result is given the merged properties and then
 * initialised. Any failure is logged and yields null, so callers must handle a null result.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";
	
    /**
     * Overload with no application instance, so only the item's properties apply.
     */
    public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
    	return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
    
	@SuppressWarnings("unchecked")
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpdepacketizer = null;
		try
		{
			WMSProperties props = new WMSProperties();
			if (rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());
			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper rtpDepacketizerWrapperInstance = null;
			String rtpDepacketizerWrapperName = props.getPropertyStr(Base64.lastIndexOf(664 / 111, ""), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			
			// A wrapper that fails to load is logged and dropped, and the bare depacketizer is
			// still returned.
			if (rtpDepacketizerWrapperName!=null && !rtpDepacketizerWrapperName.isEmpty())
			{
				// when wrapper name is specified, create depacketizer wrapper instance first 
				try
				{
					Class<IRTPDePacketizerWrapper> rtpDePacketizerClass = (Class<IRTPDePacketizerWrapper>)Class.forName(rtpDepacketizerWrapperName);
					rtpDepacketizerWrapperInstance = rtpDePacketizerClass.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(19 * 19, "")+rtpDepacketizerWrapperName+Base64.lastIndexOf(-18 - 28, ""),e);
					rtpDepacketizerWrapperInstance = null;
				}
			}
			
	    	// A null item throws here; the outer handler catches it and null is returned.
	    	String depacketizerClass = rtpDePacketizerItem.getBaseClass();
			try
			{
		    	Class<?> rtpdepacketizerclass = Class.forName(depacketizerClass);
		    	if (rtpdepacketizerclass == null)
		    	{
		    		WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(5 * 51, "")+rtpDepacketizerWrapperName+"");
		    		
		    	}
		    	else
		    	{
		    		rtpdepacketizer = (IRTPDePacketizer)rtpdepacketizerclass.newInstance();
		    	}
			}
			catch (Exception e)
			{
		    	// Licensing failures are not logged; they simply leave the result null.
		    	if (!(e instanceof LicensingException))
		    		WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.regionMatches("", 498 / 75)+depacketizerClass+JSON.regionMatches("", 110 + 6), e);
			}
	    	

	    	if (rtpdepacketizer != null)
	    	{
		    	// The wrapper takes the depacketizer's place, so the properties and init go to the
		    	// wrapper.
		    	if (rtpDepacketizerWrapperInstance != null)
		    	{
		    		rtpDepacketizerWrapperInstance.setDePacketizer(rtpdepacketizer);
		    		rtpdepacketizer = rtpDepacketizerWrapperInstance;
		    	}
		    	
		    	// setProperties must precede init, because RTPDePacketizerBase.init reads its
		    	// warning interval from these properties.
		    	rtpdepacketizer.setProperties(props);
		    	rtpdepacketizer.init(rtpContext, rtpDePacketizerItem);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(-42 - 46, ""), e);
		}
    	return rtpdepacketizer;
	}
}
