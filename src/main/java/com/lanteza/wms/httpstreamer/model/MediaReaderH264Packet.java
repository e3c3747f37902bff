package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One packet read from an MP4 file for an HTTP streaming chunk, with its 90kHz timecode.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private int sample = -1;
	private int compositionOffset = 0;
	private boolean isKeyFrame = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int sample, int compositionOffset, boolean isKeyFrame)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.compositionOffset = compositionOffset;
		this.isKeyFrame = isKeyFrame;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		// Returns -1 when the entry has no packet, so it never matches a real packet type.
		return packet == null ? -1 : packet.getType();
	}

	/**
	 * Timecode in milliseconds.
	 */
	public long getTimecode()
	{
		// With no packet, the 90kHz value is divided by 90 to give milliseconds, e.g. 180000
		// becomes 2000. Otherwise the packet's own absolute timecode is used.
		return packet == null ? timecodeAlt / 90L : packet.getAbsTimecode();
	}

	/**
	 * Timecode in 90kHz units.
	 */
	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public int getSample()
	{
		return sample;
	}

	public int getCompositionOffset()
	{
		return compositionOffset;
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame;
	}
}
