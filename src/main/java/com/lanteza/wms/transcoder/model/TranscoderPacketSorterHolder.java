/*
 * Holds one encoded packet's type, timecode, extra data and bytes until the packet sorter passes
 * it to its sender.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

/**
 * An encoded packet (type 8 audio, 9 video, 18 data) waiting in the packet sorter for its sender.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sorterSender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sorterSender = sorterSender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
	}

	/**
	 * Copies the given slice into a new array before adding it, so the caller may reuse its buffer
	 * once this returns. Each call appends one fragment after the earlier ones.
	 */
	public void addFragment(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		fragmentList.addPacketFragment(new PacketFragment(copy, 0, len));
	}
}
