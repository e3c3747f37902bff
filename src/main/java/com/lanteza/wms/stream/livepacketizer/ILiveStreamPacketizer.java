/*
 * Contract for a live stream packetizer, partly implemented by LiveStreamPacketizerBase. It is set
 * up by init and takes stream starts, packets and resets. It holds an id, properties and a
 * repeater-edge flag, and reports whether it is still active.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void resetStream();
	public void shutdown();
	public WMSProperties getProperties();
	public String getContextStr();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int liveStreamPacketizerId);
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public long getRepeaterLastSeqence();
	public void touch(long currentTimeMillis);
	/**
	 * LiveStreamPacketizerRunner swaps out a packetizer that returns false here for a fresh one
	 * from the stream map.
	 */
	public boolean isActive();
}
