/*
 * Carries one source packet with what is needed to write it as a tag: type, codec, whether it is
 * codec configuration or a key frame, timecode, duration and an optional metadata packet. Type,
 * codec, the config flag and timecode are fixed at construction. Key, duration, metadata and codec
 * info are set afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// A source packet waiting to be written into a San Jose chunk, with its type, codec and timing.
public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private int type = 0;
	private int codec = -1;
	private boolean codecConfig = false;
	private boolean key = false;
	private long timecode = 0;
	private long duration = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		// dataLen stays 0 for codec configuration packets or a null packet, so only media payload
		// is counted.
		if (packet != null && !codecConfig)
			this.dataLen = packet.getSize();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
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
		return codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	/**
	 * Both overloads store into the one IMediaCodecInfo field, so the later call replaces the
	 * earlier one whatever its kind.
	 */
	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
