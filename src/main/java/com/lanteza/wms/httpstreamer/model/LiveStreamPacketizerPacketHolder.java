/*
 * A holder is one packet when it is built with a packet and a group when the packet is null; only
 * groups use the child list. The list is guarded by synchronizing on the list itself. A group's
 * duration adds the last child's own duration, which is zero for a single packet.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * Holds one packet (or, when created without a packet, a group of packet holders) queued for a live packetizer chunk.
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private int type = -1;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	private long timecode = -1;
	private long timecode90 = -1;
	private IMediaCodecInfo codecInfo = null;
	/**
	 * Always allocated, even for single packets. getHolders returns this live list, so code that
	 * iterates it should synchronize on it as this class does.
	 */
	private List<LiveStreamPacketizerPacketHolder> holders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public boolean isGroup()
	{
		return packet == null;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		// Null children are skipped. Adding to a single-packet holder is allowed, but its packet
		// count stays 1.
		if (holder == null)
			return;
		synchronized(holders)
		{
			holders.add(holder);
		}
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		if (!isGroup())
			return 1;
		synchronized(holders)
		{
			return holders.size();
		}
	}

	/**
	 * Span of a group from the first to the last packet (including the duration of the last one).
	 */
	public long getDuration()
	{
		if (!isGroup())
			return 0;
		synchronized(holders)
		{
			if (holders.isEmpty())
				return 0;
			LiveStreamPacketizerPacketHolder first = holders.get(0);
			LiveStreamPacketizerPacketHolder last = holders.get(holders.size() - 1);
			// Children at timecodes 1000, 1040 and 1080 that are all single packets give (1080 -
			// 1000) + 0 = 80. The last child adds its own span only when it is itself a group.
			return (last.getTimecode() - first.getTimecode()) + last.getDuration();
		}
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		// A group prints its child count, and a single holder prints its packet size.
		return "LiveStreamPacketizerPacketHolder type:" + type + " codec:" + codec + " key:" + isKey + " timecode:" + timecode + (isGroup() ? " group:" + holders.size() : " size:" + packet.getSize());
	}
}
