/*
 * Creates a fresh RTCP sender with the default five-second interval on every call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		return new RTPPacketizerRTCPSender();
	}
}
