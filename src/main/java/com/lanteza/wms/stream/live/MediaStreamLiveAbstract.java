/*
 * Routes a live stream's packets and timing queries to a pluggable live receiver held in
 * liveReceiver. init first sets up the base stream, then configures the receiver from stream
 * properties. initLiveStreamRepeating may swap in a different receiver class for a stream with no
 * client. Each packet-add method copies the base stream's timecode and size under lock, then hands
 * the copies to the receiver outside the lock, and most other methods forward unchanged. shutdown
 * and close stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.List;
import java.util.Map;

/**
 * liveReceiver starts null, and init, every add method and every getter dereference it, so a
 * subclass must assign a receiver before init runs.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{

	protected ILiveReceiver liveReceiver = null;

	public void init(MediaStreamMap streamMap, int streamId, WMSProperties streamProps)
	{
		// Base init runs first so that getProperties() below returns this stream's properties.
		super.init(streamMap, streamId, streamProps);
		liveReceiver.init(this);
		// Maximum live latency comes from a stream property whose key is built by
		// JSON.regionMatches; when the property is absent, 8000 is used.
		int newLatency = getProperties().getPropertyInt(JSON.regionMatches("", 49 * 35), 8000);
		liveReceiver.setMaximumLiveLatency(newLatency);

		// Packets-per-second cap, falling back to 200 when the property is missing.
		int maxPPS = getProperties().getPropertyInt(Base64.lastIndexOf(586 / 150, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPPS);
		// The receiver is tagged with the stream id as its source.
		liveReceiver.setSrc(streamId);
	}

	// the clientless stream a repeater edge plays into (the origin's client stream keeps its receiver): the packetizer's
	// repeater receiver (LiveStreamPacketizerUtils stores its class name) takes its packets
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// Base repeating setup always runs, even when no receiver swap follows.
		super.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
		// The packetizer definition is looked up only for a named packetizer on a stream that has
		// a stream map and no client; any other case yields null and keeps the current receiver.
		LiveStreamPacketizerItem item = (liveStreamPacketizer == null || getStreams() == null || getClient() != null) ? null : getStreams().getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(liveStreamPacketizer);
		String receiverClass = (item == null) ? null : item.getLiveRepeaterReceiverClass();
		// A null or empty repeater receiver class name also leaves the existing receiver in place.
		if (receiverClass == null || receiverClass.length() == 0)
			return;
		try
		{
			// Reflection needs a public no-argument constructor; a missing class, a failed
			// construction or a class that is not an ILiveReceiver throws and lands in the catch.
			ILiveReceiver receiver = (ILiveReceiver)Class.forName(receiverClass).newInstance();
			receiver.init(this);
			receiver.setSrc(getSrc());
			// Assigned only after init and setSrc succeed, so a failing replacement never replaces
			// the working receiver; the new one takes getSrc() as its source instead of a
			// passed-in stream id.
			liveReceiver = receiver;
		}
		catch (Exception e)
		{
			// The error is logged with the class name and swallowed, so the caller sees no
			// exception.
			WMSLoggerFactory.getLogger(MediaStreamLiveAbstract.class).error("MediaStreamLiveAbstract.initLiveStreamRepeating: " + receiverClass, e);
		}
	}

	/**
	 * Does nothing here; subclasses can override it.
	 */
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * The size is copied under lock, and the receiver is queried outside it, so receiver work
	 * never holds the stream's lock.
	 */
	public int getVideoMissing()
	{
		int tvideoSize = 0;
		synchronized (lock)
		{
			tvideoSize = videoSize;
		}
		return liveReceiver.getVideoMissing(tvideoSize);
	}

	public int getDataMissing()
	{
		int tdataSize = 0;
		synchronized (lock)
		{
			tdataSize = dataSize;
		}
		return liveReceiver.getDataMissing(tdataSize);
	}

	public int getAudioMissing()
	{
		int taudioSize = 0;
		synchronized (lock)
		{
			taudioSize = audioSize;
		}
		return liveReceiver.getAudioMissing(taudioSize);
	}

	/**
	 * Timecode and size are read in one synchronized block, so the pair comes from a single
	 * consistent state of the base stream.
	 */
	public void addVideoData(byte[] pByteBuf, int tsi, int flags)
	{
		long ttvideoTC = 0L;
		int ttvideoSize = 0;
		synchronized (lock)
		{
			ttvideoTC = videoTC;
			ttvideoSize = videoSize;
		}
		liveReceiver.addVideoData(pByteBuf, tsi, flags, ttvideoSize, ttvideoTC);
	}

	/**
	 * Same snapshot pattern as video, using the data timecode and size.
	 */
	public void addDataData(byte[] pByteBuf, int tsi, int flags)
	{
		long tdataTC = 0L;
		int tdataSize = 0;
		synchronized (lock)
		{
			tdataTC = dataTC;
			tdataSize = dataSize;
		}
		liveReceiver.addDataData(pByteBuf, tsi, flags, tdataSize, tdataTC);
	}

	/**
	 * Same snapshot pattern as video, using the audio timecode and size.
	 */
	public void addAudioData(byte[] pByteBuf, int tsi, int flags)
	{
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

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	/**
	 * The receiver shuts down before the base stream.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * The receiver closes before the base stream.
	 */
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * Base logging values always update; the receiver's are refreshed only when isPlay() is false.
	 */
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
	 * The publish codec ids live in the receiver under its getVideoCodecId and getAudioCodecId
	 * names.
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
	 * Readiness is decided entirely by the receiver, given which tracks the caller expects.
	 */
	public boolean isPublishStreamReady(boolean vidExpected, boolean audExpected)
	{
		return liveReceiver.isPublishStreamReady(vidExpected, audExpected);
	}
	
	/**
	 * Extra-data maps are passed through to the receiver as given.
	 */
	public void addAudioExtraData(Map<String,IAMFPacketExtraData> extraData) 
	{
		liveReceiver.addAudioExtraData(extraData);
	}

	public void addVideoExtraData(Map<String,IAMFPacketExtraData> extraData) 
	{
		liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String,IAMFPacketExtraData> extraData) 
	{
		liveReceiver.addDataExtraData(extraData);
	}
	
}
