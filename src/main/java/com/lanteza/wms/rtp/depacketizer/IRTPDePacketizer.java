/*
 * Defines a handler that takes incoming RTP and RTCP packets for a track. It is set up through
 * properties and an init call with the RTP context and its configuration item. canHandle tells
 * whether it accepts a track, and startup and shutdown mark a track's use. Packets arrive as a
 * slice of a byte array with offset and length, together with the sender address. It also exposes
 * a receiver report handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public boolean canHandle(RTPTrack rtpTrack);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public RTPReceiverReportHandler getReceiverReportHandler();
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length);
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length);
}
