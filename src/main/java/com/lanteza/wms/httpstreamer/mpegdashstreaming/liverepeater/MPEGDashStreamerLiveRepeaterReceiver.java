/*
 * Rebuilds a local MPEG-DASH live packetizer from repeater messages that arrive as video data. The
 * pieces of each message are collected in workBuffer until totalLen bytes are present, and then
 * the message is deserialized into a holder and applied to the packetizer by its repeater type.
 * Close, resetTimecodes and the initial state each set resetPending; the next video data then
 * drops any partial message and recreates the packetizer as a repeater edge. lock guards
 * workBuffer, videoLevel and resetPending between the video path and these resets, while audio and
 * data only advance their level counters.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class MPEGDashStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<MPEGDashStreamerLiveRepeaterReceiver> logClass = MPEGDashStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	private byte[]       workBuffer = null;
	private String		 streamName = null;
	private String		 packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts add-to-chunk items since the last end-chunk.
	 */
	private int			 chunkCount=0;
	/**
	 * Starts true so that the first video data creates a fresh edge packetizer.
	 */
	private boolean		 resetPending=true;
	
	boolean active=false;
	int lastIndex=-1;

	private Object lock = new Object();
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		MediaStreamMap streams = mediaStream.getStreams();
		appInstance = streams.getAppInstance();
		streamName = mediaStream.getName();
		// The stream name is parsed as a media caster id. A name containing the marker string is
		// decoded from URL form, keeping the current name if decoding returns null; any other name
		// is used as parsed.
		MediaCasterItem item = MediaCasterItem.parseIdString(streamName);
		String name = item.getName();
		
		if (name.indexOf(Base64.lastIndexOf(-38-5,"")) >= 0)
		{
			String s = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (s != null)
				streamName = s;
		}
		else
			streamName = name;
		
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("",5+116)+getContextStr()+""+packetizerName+"");
		synchronized(lock)
		{
			resetPending = true;
		}
	}
	
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(2+80, "")+getContextStr()+""+streamName+""+packetizerName+"");
		MediaStreamMap streams = mediaStream.getStreams();
		// Drops the packetizer, then flags a reset so that any later video data rebuilds it.
		streams.removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removal, re-creation and marking as repeater edge all happen under one hold of the map's
	 * packetizer lock.
	 */
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("",16+102)+getContextStr()+""+streamName+""+packetizerName+"");
		
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to complete the current message; e.g. timeScale 1000 with level 300 gives
	 * 700.
	 */
	public int getAudioMissing(int timeScale)
	{
		return timeScale-audioLevel;
	}

	public int getDataMissing(int timeScale)
	{
		return timeScale-dataLevel;
	}

	public int getVideoMissing(int timeScale)
	{
		// Read under lock because addVideoData changes videoLevel under it.
		synchronized(lock)
		{
			return timeScale-videoLevel;
		}
	}

	/**
	 * Audio and data payloads are not kept; only the level advances, and it wraps to 0 once it
	 * reaches totalLen.
	 */
	public void addAudioData(byte[] audioBuffer, int audioBufferOffset, int audioBufferLen, int totalLen, long deltaTimecode)
	{
		audioLevel+=audioBufferLen;
		if (audioLevel >= totalLen)
			audioLevel=0;
	}

	public void addDataData(byte[] dataBuffer, int dataBufferOffset, int dataBufferLen, int totalLen, long deltaTimecode)
	{
		dataLevel+=dataBufferLen;
		if (dataLevel >= totalLen)
			dataLevel=0;
	}

	/**
	 * Appends a piece at videoLevel, and once the level reaches totalLen it hands the whole buffer
	 * on and starts over; e.g. pieces of 4096, 4096 and 818 for totalLen 9010 complete on the
	 * third piece.
	 */
	public void addVideoData(byte[] videoBuffer, int videoBufferOffset, int videoBufferLen, int totalLen, long deltaTimecode)
	{
		byte[] dataBuffer = null;
		boolean resetFlag = false;
		synchronized(lock)
		{
			if (resetPending)
			{
				workBuffer = null;
				chunkCount=0;
				resetPending = false;
				resetFlag = true;
			}
			if (workBuffer == null)
			{
				// A new buffer takes its size from totalLen of the first piece of a message.
				workBuffer = new byte[totalLen];
				videoLevel = 0;
			}
			
			try
			{
				System.arraycopy(videoBuffer, videoBufferOffset, workBuffer, videoLevel, videoBufferLen);
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(33-49,"")+getContextStr()+""+packetizerName+Base64.lastIndexOf(111-103, "")+e.toString());
			}
			// The level advances even when the copy failed, so message boundaries stay aligned
			// with totalLen.
			videoLevel+=videoBufferLen;
			if (videoLevel >= totalLen)
			{
				dataBuffer = workBuffer;
				videoLevel=0;
				workBuffer = null;
			}
		}
		int repeaterType = -1;
		
		// The packetizer is rebuilt outside the lock, using the flag captured while holding it.
		if (resetFlag)
			resetPacketizerEdge();
		
		try
		{
			if (dataBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				
				if (streamPacketizer != null)
				{
					if (streamPacketizer instanceof LiveStreamPacketizerMPEGDash)
					{
						LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash)streamPacketizer;
						// Records the current time on the packetizer before the message is
						// applied.
						livePacketizer.touch(System.currentTimeMillis());
						
						MPEGDashRepeaterHolder holder = MPEGDashRepeaterHolder.deserialize(dataBuffer, 0, dataBuffer.length);
						
						if (holder != null)
						{
							repeaterType = holder.getRepeaterType();
							
							switch(repeaterType)
							{
								case 1:
									livePacketizer.startChunk(
											holder.getStreamMode(), 
											holder.getVideoCodec(), holder.getAudioCodec(), 
											holder.getTimecode(), 
											holder.getOriginRepeaterContext(), 
											holder.getEncInfo());
									break;
								case 2:
									chunkCount=0;
									livePacketizer.endChunk(holder.getTimecode());
									break;
								case 3:
									chunkCount++;
									livePacketizer.addToChunk(holder.getHolder());
									break;
								case 4:
									livePacketizer.resetStream();
									break;
								case 5:
									livePacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
									break;
								case 6:
									livePacketizer.setCodecInfoAudio(holder.getCodecInfoAudio());
									break;
								case 100:
									String msg = holder.getRepeaterMessage();
									if (msg.equals(JSON.regionMatches("",95+34)))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerName);
											streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
											streamPacketizer.setRepeaterEdge(true);
											livePacketizer = (LiveStreamPacketizerMPEGDash)streamPacketizer;
										}
									}
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(753/176,"")+repeaterType+""+getContextStr()+""+packetizerName+"");
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",26-60)+repeaterType+""+getContextStr()+""+packetizerName+Base64.lastIndexOf(27*57,""),e);
		}
	}
}
