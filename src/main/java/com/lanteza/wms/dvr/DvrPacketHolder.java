/*
 * Wraps one AMF packet for writing into a DVR chunk, with its type, codec, key and codec-config
 * flags, packet timecodes and optional encryption info. A holder made without a packet is a group:
 * addHolder appends child holders, which may themselves be groups, and the group takes its
 * timecodes from its first child. getFirstPacket searches the tree depth first, while
 * getPacketCount and getDuration look only at direct children. Inside the class, every access to
 * the child list is synchronized on that list.
 */
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * Holds one packet (or, when created without a packet, a group of packet holders) queued for a DVR chunk.
 */
public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private int type = -1;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = null;
	/**
	 * Children are kept in the order they were added; getPacketCount and getDuration read this
	 * list only when the holder is a group.
	 */
	private List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();

	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		// Returns the holder's own packet or, for a group, the first packet found depth first
		// across the children in order. Returns null when no holder in the tree has one.
		if (holder == null)
			return null;
		if (holder.packet != null)
			return holder.packet;
		synchronized(holder.holders)
		{
			for (DvrPacketHolder child : holder.holders)
			{
				AMFPacket packet = getFirstPacket(child);
				if (packet != null)
					return packet;
			}
		}
		return null;
	}

	public boolean isGroup()
	{
		// Any holder whose packet is null counts as a group, including one built with the packet
		// constructor and a null packet.
		return packet == null;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		if (holder == null)
			return;
		synchronized(holders)
		{
			// Only the first child fills in the group's timecodes, and only if none was set. For
			// example, an empty group at -1 given a child at 5000 takes 5000, and later children
			// leave it unchanged.
			if (holders.isEmpty() && packetTimecode < 0)
			{
				packetTimecode = holder.getPacketTimecode();
				packetTimecode90 = holder.getPacketTimecode90();
			}
			holders.add(holder);
		}
	}

	public List<DvrPacketHolder> getHolders()
	{
		// Returns the list itself, not a copy; code that iterates it should lock on it as this
		// class does.
		return holders;
	}

	public int getPacketCount()
	{
		// A single packet counts as 1; a group counts its direct children, not the packets nested
		// inside them.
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
			DvrPacketHolder first = holders.get(0);
			DvrPacketHolder last = holders.get(holders.size() - 1);
			// Single-packet children report a duration of 0, so children at 1000, 1040 and 1080
			// give 80. Only a nested group as the last child adds its own span.
			return (last.getPacketTimecode() - first.getPacketTimecode()) + last.getDuration();
		}
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionList)
	{
		if (encryptionList == null)
			return;
		// The encryption holder is created on first use; a null list leaves it null.
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encryptionList);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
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

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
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
		// For a non-group, the size comes from the wrapped packet.
		return "DvrPacketHolder type:" + type + " codec:" + codec + " key:" + isKey + " codecConfig:" + isCodecConfig + " timecode:" + packetTimecode + " utc:" + utcTimecode + (isGroup() ? " group:" + holders.size() : " size:" + packet.getSize());
	}
}
