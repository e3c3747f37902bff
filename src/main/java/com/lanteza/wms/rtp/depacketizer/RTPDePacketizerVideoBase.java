/*
 * Common send path for video depacketizers, where sendPacket converts a frame's RTP timecode
 * through RTCP time sync and writes the frame to the track. Subclasses override isCodecConfig and
 * getCodecConfig to supply codec configuration. Frames of codecs 7, 12 and 8 are dropped until a
 * config exists, and the first written frame is preceded by that config.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

abstract public class RTPDePacketizerVideoBase extends RTPDePacketizerBase 
{
	/**
	 * Set until the first frame is written, so the codec config is written only once.
	 */
	protected boolean isFirstPacket = true;

	public RTPDePacketizerVideoBase()
	{
    }	

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerDefinition)
	{
		super.init(rtpContext, dePacketizerDefinition);
	}
	
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}

	/**
	 * Frames are written only after RTCP time sync is ready for their timecode; earlier frames are
	 * dropped, and any exception is logged and not rethrown.
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket h264Packet, boolean keyFrame)
	{
		try
		{
		    int timescale = rtpTrack.getTimescale();
			boolean hasTimecode = false;
			boolean hasCodecConfig = isCodecConfig(rtpTrack);

			if (rtcpHandler.isTimeSyncReady(rtpTrack, h264Packet.getTimecode()))
				hasTimecode = true;

			// overwrite the codec config if sps/ppss are in the stream
			if (h264Packet.getCodec() == 7 && !hasCodecConfig)
			{
				RTPPacketCodecConfigInfo avcConfigInfo = h264Packet.getH264CodecConfigInfo(rtpTrack);
				if (avcConfigInfo != null)
				{
					byte[] profileLevel = rtpTrack.getProfileLevelIdBytes();
	            	byte[] codecConfig = RTPUtils.formatH264CodecConfig(avcConfigInfo.sps, avcConfigInfo.ppss, profileLevel);
					rtpTrack.setCodecConfig(codecConfig);
					hasCodecConfig = true;
				}
			}

			if (!hasTimecode && !hasTimecode)
				checkRTCPMissingWarning();

			if (hasTimecode)
			{
				// drop packets until we know there's a codec config
				if ((h264Packet.getCodec() != 7 && h264Packet.getCodec() != 12 && h264Packet.getCodec() != 8) || hasCodecConfig)
				{
					long timecode = rtcpHandler.convertTimeSyncTimecode(h264Packet.getTimecode(), timescale);

					// The config is written at the same converted timecode as the first frame; the
					// flag is cleared even when no config was available.
					if (isFirstPacket)
					{
						if (h264Packet.getCodec() == 7 || h264Packet.getCodec() == 12)
						{
							byte[] h264CodecConfig = getCodecConfig(rtpTrack);

							if (debugLog)
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.regionMatches("", 947 / 140) + (h264CodecConfig == null ? Base64.lastIndexOf(940 / 139, "") : DebugUtils.formatBytes(h264CodecConfig)));

							if (h264CodecConfig != null)
								RTPUtils.writeCodecConfig(rtpTrack, timecode, h264CodecConfig);
						}
						else if (h264Packet.getCodec() == 8)
						{
							byte[] h264CodecConfig = getCodecConfig(rtpTrack);

							if (debugLog)
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.regionMatches("", 10 + 87) + (h264CodecConfig == null ? JSON.regionMatches("", 50 - -57) : DebugUtils.formatBytes(h264CodecConfig)));

							if (h264CodecConfig != null)
								RTPUtils.writeCodecConfig(rtpTrack, timecode, h264CodecConfig, h264Packet.getCodec());
						}						
						
						isFirstPacket = false;
					}

					if (debugLog)
						h264Packet.setDebugLog(true);

					h264Packet.write(rtpTrack, timecode, keyFrame);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.regionMatches("", 31 * 27), e);
		}
	}
}
