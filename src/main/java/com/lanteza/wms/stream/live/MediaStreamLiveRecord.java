/*
 * Records a live stream and feeds the same packets to a LiveReceiver for live use. Each add method
 * first hands the packet to MediaStreamRecord, then copies timecode and size under lock and passes
 * them to the receiver. Data packets skip the recording step when recordDataPackets is false. init
 * makes the receiver the recording's metadata provider, and timing, packet and codec queries
 * forward to it. trim, shutdown, close and resetTimecodes act on both the recording base and the
 * receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the object, so it is non-null when init calls into it.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * Defaults to true, and init overwrites it from a stream property.
	 */
	protected boolean recordDataPackets = true;

	public void init( MediaStreamMap streamMap, int streamId, WMSProperties streamProps )
	{
		super.init(streamMap, streamId, streamProps);
		liveReceiver.init(this);
		// The latency and packets-per-second limits fall back to 8000 and 200 when their
		// properties are absent.
		int newLatency = getProperties().getPropertyInt(JSON.regionMatches("", -45 - -30), 8000);
		liveReceiver.setMaximumLiveLatency(newLatency);
		
		int maxPPS = getProperties().getPropertyInt(Base64.lastIndexOf(17 * 53, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPPS);
		liveReceiver.setSrc(streamId);
		// Recording takes its metadata from the receiver.
		setMetaDataProvider(liveReceiver);
		// Read after super.init so the properties exist; the current field value serves as the
		// default.
		recordDataPackets = getProperties().getPropertyBoolean(Base64.lastIndexOf(51 - -50, ""), recordDataPackets);
	}
	
	public void addVideoData(byte[] pByteBuf, int tsi, int flags)
	{
		// Recording sees the packet before the receiver, and the snapshot below is taken after
		// super.addVideoData returns, so it reflects any update that call makes.
		super.addVideoData(pByteBuf, tsi, flags);
		long ttvideoTC = 0L;
		int ttvideoSize = 0;
		synchronized (lock)
		{
			ttvideoTC = videoTC;
			ttvideoSize = videoSize;
		}
		liveReceiver.addVideoData(pByteBuf, tsi, flags, ttvideoSize, ttvideoTC);
	}

	public void addDataData(byte[] pByteBuf, int tsi, int flags)
	{
		// When false, data packets still reach the receiver but are not passed to recording.
		if (recordDataPackets)
			super.addDataData(pByteBuf, tsi, flags);
		long tdataTC = 0L;
		int tdataSize = 0;
		synchronized (lock)
		{
			tdataTC = dataTC;
			tdataSize = dataSize;
		}
		liveReceiver.addDataData(pByteBuf, tsi, flags, tdataSize, tdataTC);
	}

	public void addAudioData(byte[] pByteBuf, int tsi, int flags)
	{
		// Same order as video: record first, then snapshot and feed the receiver.
		super.addAudioData(pByteBuf, tsi, flags);
		long ttaudioTC = 0L;
		int taudioSize = 0;
		synchronized (lock)
		{
			ttaudioTC = audioTC;
			taudioSize = audioSize;
		}
		liveReceiver.addAudioData(pByteBuf, tsi, flags, taudioSize, ttaudioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void shutdown()
	{
		// The receiver stops before the recording base.
		liveReceiver.shutdown();
		super.shutdown();
	}

	public void close()
	{
		// Unlike shutdown, the base closes before the receiver.
		super.close();
		liveReceiver.close();
	}

	public void trim()
	{
		// Both the recording base and the receiver are trimmed, base first.
		super.trim();
		liveReceiver.trim();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (isPlay() == false)
			liveReceiver.updateLoggingValues();
	}
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}
	
	public void resetTimecodes()
	{
		// Resetting timecodes also resets recording state through resetRecord, before the receiver
		// clears its timecodes.
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, amfPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, amfPacket);	
	}
	
	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public  ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	/**
	 * Codec ids are held in the receiver, not in the recording base.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}	
	
	/**
	 * Readiness depends only on the receiver, given the expected tracks.
	 */
	public boolean isPublishStreamReady(boolean vidExpected, boolean audExpected)
	{
		return liveReceiver.isPublishStreamReady(vidExpected, audExpected);
	}
}
