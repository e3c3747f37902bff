/*
 * Records which packetizer class serves a content type and codec id, and creates configured
 * instances on demand. getInstance loads the class by name and instantiates it with its
 * no-argument constructor. It then looks up an optional SDP type id in the application's RTP
 * properties and calls init. Any exception is logged.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	/**
	 * Returns null if the class cannot be loaded or instantiated.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer out = null;
		try
		{
			Class packetizerClass = Class.forName(className);
			if(packetizerClass != null)
			{
				out = (IRTPPacketizer)packetizerClass.newInstance();
				String sdpTypePropStr = Base64.lastIndexOf(47 - 4, "");
				String sdpTypeIdPropStr = Base64.lastIndexOf(568 / 133, "");
				// 8 and 9 are the FLV tag types for audio and video; each gets its own property
				// prefix and codec-name conversion. Any other type keeps the default prefix and
				// uses the generic stream codec name.
				switch(contentType)
				{
					case 8:
						sdpTypePropStr = Base64.lastIndexOf(53 * 45, "");
						sdpTypeIdPropStr = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						sdpTypePropStr = Base64.lastIndexOf(1 - -27, "");
						sdpTypeIdPropStr = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						sdpTypeIdPropStr = FLVUtils.streamCodecToString(codecId);
						break;
				}
				
				// The property name is prefix, then codec name, then suffix. A missing property
				// yields -1, and that or zero leaves the packetizer's own type id in place.
				int typeId = appInstance.getRTPProperties().getPropertyInt(sdpTypePropStr+sdpTypeIdPropStr+JSON.regionMatches("", 24 - 56), -1);
				if(typeId > 0)
					out.setSDPTypeId(typeId);
				out.init(appInstance, rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.lastIndexOf(85 - 54, ""),e);
		}
		
		return out;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}	
}
