/*
 * Implements the live receiver interface while storing no media. Codec config, extra data and
 * flushing are ignored, the timecode getters return -1, and packet and codec lookups return null
 * or -1. Its one piece of state is a running byte count per audio, video and data packet. That
 * count lets the get*Missing methods tell how much of the current packet has yet to arrive. init
 * stores the stream that getStream returns.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.IMediaStream;
import java.util.List;
import java.util.Map;

/**
 * Live receiver that keeps nothing: base for the repeater receivers that override what they need.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;

	// bytes received so far of the packet being assembled
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public NullLiveReceiver()
	{
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addAudioData(byte[] data, int offset, int size, int packetSize, long unadjustedTimecode)
	{
		// Example: a packetSize of 300 sent as chunks of 128, 128 and 44 gives levels of 128, 256,
		// then 300, which resets to 0 for the next packet; the bytes themselves are dropped.
		audioLevel += size;
		// Because the test is >=, a chunk that overshoots packetSize also resets to 0, so no
		// excess is carried into the next packet.
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataData(byte[] data, int offset, int size, int packetSize, long unadjustedTimecode)
	{
		dataLevel += size;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addVideoData(byte[] data, int offset, int size, int packetSize, long unadjustedTimecode)
	{
		videoLevel += size;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void close()
	{
	}

	public void flush()
	{
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public int getAudioCodecId()
	{
		return -1;
	}

	public int getAudioMissing(int missing)
	{
		// With missing 300 and 128 audio bytes counted, this returns 172; right after a full
		// packet the level is 0, so missing comes back unchanged.
		return missing - audioLevel;
	}

	public int getDataMissing(int missing)
	{
		return missing - dataLevel;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		// Unlike the other flush getters, this returns 0, not -1.
		return 0;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Callers get null here, not an empty list.
		return null;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return -1;
	}

	public int getVideoMissing(int missing)
	{
		return missing - videoLevel;
	}

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isPublishStreamReady(boolean bAudio, boolean bVideo)
	{
		// Reports ready whatever the audio and video flags are, since nothing here waits for codec
		// config.
		return true;
	}

	public void resetTimecodes()
	{
		// Forgets any partly received packet, so the next chunk starts a new count.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void setAudioCodecId(int audioCodecId)
	{
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
	}

	public void setSrc(int src)
	{
	}

	public void setVideoCodecId(int videoCodecId)
	{
	}

	public void shutdown()
	{
	}

	public void startAudioPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void trim()
	{
	}

	public void updateLoggingValues()
	{
	}
}
