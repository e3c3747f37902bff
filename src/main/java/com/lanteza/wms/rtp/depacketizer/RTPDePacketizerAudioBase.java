/*
 * Base for audio depacketizers that adds sendPacket. sendPacket converts a packet's RTP timecode
 * to milliseconds through the shared rtcpHandler at the track's timescale. It then writes the
 * packet with the key-frame flag and logs any failure instead of throwing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	public RTPDePacketizerAudioBase()
	{
		super();
	}

	public void init(RTPContext stream, RTPDePacketizerItem ditem)
	{
		super.init(stream, ditem);
	}
	
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean isKeyFrame)
    {
        try
        {
            int clockRate = rtpTrack.getTimescale();
            // A timescale of zero or less is handled inside convertTimeSyncTimecode, which falls
            // back to 1000.
            long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), clockRate);
            if (debugLog)
                packet.setDebugLog(true);
            packet.write(rtpTrack, timecode, isKeyFrame);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.regionMatches("", -43 - -52), e);
        }
    }


}
