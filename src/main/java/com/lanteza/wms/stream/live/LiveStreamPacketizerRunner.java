/*
 * Forwards the events queued by LiveStreamRunnerBase to each named packetizer in its map, first
 * making sure that packetizer is present and active. A missing or inactive packetizer is fetched
 * again from the media stream's stream map. The new one is written back into the map entry and
 * started before it receives the current event. Only packets and timecode resets are forwarded;
 * other event types are ignored.
 */
package com.lanteza.wms.stream.live;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * Feeds the packets of a live stream to its live stream packetizers (made on the first packet).
 */
public class LiveStreamPacketizerRunner extends LiveStreamRunnerBase
{
	/**
	 * Keyed by packetizer name; a null or inactive value is replaced on the next event.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	public LiveStreamPacketizerRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		super(mediaStream, threadPool);
	}

	@SuppressWarnings("unchecked")
	public void setLiveStreamPacketizers(Map liveStreamPacketizers)
	{
		synchronized (runnerLock)
		{
			this.liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>(liveStreamPacketizers);
		}
	}

	public Map<String, ILiveStreamPacketizer> getLiveStreamPacketizers()
	{
		return liveStreamPacketizers;
	}

	protected void processEvent(int type, AMFPacket packet, long timecode, boolean flag)
	{
		MediaStreamMap streams = mediaStream.getStreams();
		Iterator<Map.Entry<String, ILiveStreamPacketizer>> iter = liveStreamPacketizers.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, ILiveStreamPacketizer> entry = iter.next();
			ILiveStreamPacketizer packetizer = entry.getValue();
			if (packetizer != null && !packetizer.isActive())
				packetizer = null;
			if (packetizer == null)
			{
				// If the stream map returns null, this packetizer skips this event and is looked
				// up again on the next one.
				packetizer = streams.getLiveStreamPacketizer(mediaStream.getName(), entry.getKey(), true);
				if (packetizer == null)
					continue;
				// Writing back into the entry means later events reuse this packetizer instead of
				// looking it up again; startStream is queued before the packet, so the packetizer
				// sees the start first.
				entry.setValue(packetizer);
				packetizer.startStream(mediaStream);
			}

			switch (type)
			{
				case EVENT_PACKET:
					packetizer.handlePacket(mediaStream, packet);
					break;
				case EVENT_RESETTIMECODES:
					packetizer.resetStream(mediaStream);
					break;
				default:
					break;
			}
		}
	}
}
