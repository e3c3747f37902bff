/*
 * Sends an RTCP message for a track using the given packetizer's counters, and returns an int
 * result.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	public int sendRTCP(OutputStream outStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);
}
