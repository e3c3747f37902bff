/*
 * Defines how AMF packets of a media stream become RTP output written to an OutputStream. It is
 * set up with init for an application instance and session. handleAMFPacket and flushPackets write
 * packets for a track and return an int. getDescribeInfo builds the track's SDP data from the
 * first audio and video packets. Packet, byte and RTCP octet counts are exposed, and
 * RTPPacketizerRTCPSender puts the packet and octet counts into its sender reports. Sequence
 * numbers are handed out by getNextSequence and restarted by resetSequence.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track);
	public void extractStreamInfo(RTPTrack track, AMFPacket metaData, AMFPacket codecConfig);
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstAudioPacket, AMFPacket firstVideoPacket, int trackIndex, int timescale);
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
	public void resetSequence();
	public int getNextSequence();
}
