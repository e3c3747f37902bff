/*
 * Turns incoming repeater chunks into calls on a Smooth Streaming live packetizer. Audio and data
 * chunks only move a fill counter. Video chunks are copied into a buffer until a full message of
 * the given size has arrived. That message is then deserialized as a SmoothStreamingRepeaterHolder
 * and sent to the packetizer looked up by streamName and packetizerName. init must run first,
 * because it sets those names and the stream. close and resetTimecodes only raise resetPending
 * under lock, and the next video chunk acts on it by dropping its partial buffer and rebuilding
 * the packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	@SuppressWarnings("unused")
	private int videoOffset = 0;
	/**
	 * Starts as true, so the first video chunk after init also rebuilds the packetizer as a
	 * repeater edge.
	 */
	private boolean resetPending = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
    	this.stream = stream;
    	appInstance = stream.getStreams().getAppInstance();
    	streamName = this.stream.getName();
		// The stream name is parsed as a caster id and its name part becomes the packetizer key.
		// If that part contains the marker string, it is decoded as a URL instead; if decoding
		// yields null, streamName keeps the full unparsed stream name, not the parsed part.
		String streamNameBase64 = MediaCasterItem.parseIdString(streamName).getName();
		
		if (streamNameBase64.indexOf(Base64.lastIndexOf(59 * 23, "")) >= 0)
		{
			String url = LiveMediaStreamURL.decodeURLToStreamName(streamNameBase64);
			if (url != null)
				streamName = url;
		}
		else
			streamName = streamNameBase64;
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Guards resetPending, videoBuffer and videoLevel, so a reset cannot land halfway through
	 * assembling a video message.
	 */
	private Object lock = new Object();
	
    /**
     * Only sets the flag; the packetizer is rebuilt later by addVideoData, outside this lock.
     */
    protected void internalResetStream()
    {
		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", -62 - -35) + getContextStr() + "" + packetizerName + "");
    	synchronized(lock)
		{
    		resetPending = true;
		}
    }
    
	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(43 - 24, "") + getContextStr() + "" + packetizerName + "");
		// The packetizer is removed here and the reset flag raised, so a video chunk arriving
		// later will recreate it.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}	
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(49 * 33, "") + getContextStr() + "" + packetizerName + "");		
		// Removing and recreating under the map's packetizer lock keeps other lookups from running
		// between the two steps and creating a packetizer that is not marked as a repeater edge.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			streamPacketizer.setRepeaterEdge(true);	
		}
	}
	
    /**
     * Bytes still needed to finish a message, e.g. size 1000 with audioLevel 400 gives 600.
     */
    public int getAudioMissing(int size)
    {
        return size - super.audioLevel;
    }

    public int getDataMissing(int size)
    {
        return size - super.dataLevel;
    }

    public int getVideoMissing(int size)
    {
		// Locked because addVideoData changes videoLevel under the same lock.
		synchronized(lock)
		{
        return size - super.videoLevel;
    	}
    }

    /**
     * The payload is ignored; only the level is kept, and it wraps to 0 once a whole message of
     * size bytes has been counted.
     */
    public void addAudioData(byte[] data, int offset, int length, int size, long delta)
    {
        super.audioLevel += length;
        if(super.audioLevel >= size)
        {
            super.audioLevel = 0;
        }
    }

    public void addDataData(byte[] data, int offset, int length, int size, long delta)
    {
        super.dataLevel += length;
        if(super.dataLevel >= size)
        {
            super.dataLevel = 0;
        }
    }

    public void addVideoData(byte[] data, int offset, int length, int size, long delta)
    {
		boolean reset=false;
		byte[] videoData = null;
		
		synchronized(lock)
		{
			// A pending reset throws away any partly assembled message.
			if(resetPending)
			{
				reset = true;
				videoBuffer = null;
				videoOffset = 0;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				// A fresh array for each message, because a finished buffer is handed off as
				// videoData and must not be overwritten.
				videoBuffer = new byte[size];
				super.videoLevel = 0;
			}

			try
			{
				// If the copy fails, for example because a chunk runs past size, the error is
				// logged but the level still advances by length.
				System.arraycopy(data, offset, videoBuffer, super.videoLevel, length);
			}
			catch(Exception e)
			{
        		WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 117 + 8)+getContextStr()+""+packetizerName+Base64.lastIndexOf(15 * 39, "")+e.toString());
			}
			
			super.videoLevel += length;
			// Example: size 300 in chunks of 100 gives levels 100, 200 and 300, and the third
			// chunk completes the message and clears the buffer.
			if (super.videoLevel >= size)
			{
				videoData = videoBuffer;
				super.videoLevel = 0;
				videoBuffer=null;
			}
		}
	
        // Called after the lock is released, so lock is never held while the map's packetizer lock
        // is taken.
        if(reset)
        {
			resetRepeaterEdge();
        }
        
    	int messageType = -1;
        
        try
        {
	    	if (videoData != null)
			{
				MediaStreamMap streams = stream.getStreams();
				// The packetizer is looked up with the create flag for each completed message;
				// touch stamps it with the current time.
				ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (streamPacketizer != null)
				{
					if (streamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
					{
						LiveStreamPacketizerSmoothStreaming smoothStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;
						smoothStreamPacketizer.touch(System.currentTimeMillis());

						SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(videoData, 0, videoData.length);
						
						// A holder that fails to deserialize to null is dropped without a log
						// entry.
						if (repeaterHolder != null)
						{
							messageType = repeaterHolder.getRepeaterType();
							
							// repeater control message
							if (messageType == 100)
							{
								boolean repeaterErrorDetected = false;
								// Only this one control message triggers a rebuild, the same steps
								// as resetRepeaterEdge, and the local packetizer variable is
								// repointed to the new instance.
								if (repeaterHolder.getRepeaterMessage().equals(Base64.lastIndexOf(-16 - 52, "")))
									repeaterErrorDetected = true;
								
								if (repeaterErrorDetected)
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										streamPacketizer.setRepeaterEdge(true);	
										smoothStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;						
									}
								}

							}
							else if (messageType == 6)
							{
								smoothStreamPacketizer.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
							}
							else
							{
								// video fragment messages
								if (repeaterHolder.getType() == 9)
								{
									switch (messageType)
									{
										case 1:
											smoothStreamPacketizer.startFragmentVideo(repeaterHolder.getStartTime());
											break;
										case 2:
											smoothStreamPacketizer.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
											break;
										case 3:
											smoothStreamPacketizer.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
											break;
										case 4:
											smoothStreamPacketizer.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
											break;
										case 5:
											smoothStreamPacketizer.clearFragmentVideo();
											break;
										default:
											WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(45 - 30, "")+messageType+""+getContextStr()+""+packetizerName+"");									
											break;
									}
								}
								// audio fragment messages
								else if (repeaterHolder.getType() == 8)
								{
									switch (messageType)
									{
										case 1:
											smoothStreamPacketizer.startFragmentAudio(repeaterHolder.getStartTime());
											break;
										case 2:
											smoothStreamPacketizer.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
											break;
										case 3:
											smoothStreamPacketizer.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
											break;
										case 4:
											smoothStreamPacketizer.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
											break;
										case 5:
											smoothStreamPacketizer.clearFragmentAudio();
											break;
										default:
											WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 38 - -49)+messageType+""+getContextStr()+""+packetizerName+"");									
											break;
									}
								}
							}
						}						
					}
				}
	        }
        }
        catch(Exception e)
        {
    		// messageType is still -1 here if the failure happened before the holder was read.
    		WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 1245 / 182)+messageType+""+getContextStr()+""+packetizerName+Base64.lastIndexOf(23 * 7, ""), e);        	
        }
    }
}
