/*
 * Rebuilds a live stream's segmented-streaming packetizer state from repeated messages that arrive
 * as fragments on the video channel. Fragments are collected until the frame's timelen bytes have
 * arrived. Each complete message is deserialized as a CupertinoRepeaterHolder and replayed on the
 * stream's LiveStreamPacketizerCupertino. close and resetTimecodes only raise a pending-reset
 * flag. The next addVideoData then clears the partial buffer and counters and rebuilds the
 * packetizer as a repeater edge. The lock guards the video buffer, videoLevel and the flag, while
 * the packetizer calls run after the lock is released. Audio and data fragments only move their
 * levels.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass = CupertinoStreamerLiveRepeaterReceiver.class; 

	private IMediaStream stream = null;

	/**
	 * Holds the partly received message; null means the next fragment allocates a fresh buffer of
	 * timelen bytes.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	private int audioChunkCount = 0;
	private int videoChunkCount = 0;
	/**
	 * Starts true, so the first video message rebuilds the packetizer before anything is replayed
	 * into it.
	 */
	private boolean resetPending = true;
	private Object lock = new Object();

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		
		// The parsed name is used directly unless it contains the marker string. In that case the
		// decoded URL name is used, and if decoding returns null the unparsed stream name is kept.
		String goalStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (goalStreamName.indexOf(Base64.lastIndexOf(35 * 23,"")) >= 0)
		{
			String tmpStreamName = LiveMediaStreamURL.decodeURLToStreamName(goalStreamName);
			if (tmpStreamName != null)
				streamName = tmpStreamName;
		}
		else
		{
			streamName = goalStreamName;
		}
		
		packetizerId = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Context prefix for every log line of this receiver.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * Only raises the flag; the actual packetizer rebuild is deferred to the next addVideoData
	 * call.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(11 * 31,"") + getContextStr() + "" + packetizerId + "");
		synchronized(lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(33 - 48,"") + getContextStr() + "" + packetizerId + "");
		// Drops the packetizer from the stream map before flagging a reset, so a later message
		// recreates it.
		stream.getStreams().removeLiveStreamPacketizer(streamName,packetizerId);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removes and re-requests the packetizer with the flag set to true and marks it as a repeater
	 * edge. All of this is done under the map's packetizer lock, so no other thread sees the step
	 * in between.
	 */
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("",730/116) + getContextStr() + "" + packetizerId + "");

		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerId);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}		
	}
	
	/**
	 * Bytes still needed for the current audio frame; for example, needed 100 with audioLevel 40
	 * gives 60.
	 */
	public int getAudioMissing(int needed)
	{
		return needed - super.audioLevel;
	}

	public int getDataMissing(int needed)
	{
		return needed - super.dataLevel;
	}

	/**
	 * Reads videoLevel under the same lock that addVideoData uses when it changes it.
	 */
	public int getVideoMissing(int needed)
	{
		synchronized(lock)
		{
			return needed - super.videoLevel;
		}
	}

	public void addAudioData(byte[] data, int offset, int len, int timelen, long ts)
	{
		// Audio bytes are counted but not stored; with len 40 and timelen 100 the level goes 40,
		// 80, then 120 wraps to 0.
		audioLevel += len;
		if (audioLevel >= timelen)
			audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int timelen, long ts)
	{
		dataLevel += len;
		if (dataLevel >= timelen)
			dataLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int len, int timelen, long ts)
	{
		// Receives the completed message so that deserialization and dispatch happen outside the
		// lock.
		byte[] videoBufferTmp = null;
		boolean doReset = false;

		synchronized(lock)
		{
			// A pending reset discards any half-received message so stale fragments are not joined
			// to new ones.
			if (resetPending)
			{
				doReset = true;
				videoBuffer = null;
				chunkCount = 0;
				audioChunkCount = 0;
				videoChunkCount = 0;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				// The buffer is sized to the whole message, and each fragment is copied at offset
				// videoLevel.
				videoBuffer = new byte[timelen];
				videoLevel = 0;
			}

			try
			{
				// A failed copy is only logged; videoLevel still advances, so the frame can still
				// complete.
				System.arraycopy(data, offset, videoBuffer, videoLevel, len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(912 / 164,"") + getContextStr() + "" + packetizerId + Base64.lastIndexOf(59 - -42,"") + e.toString());
			}

			videoLevel += len;
			// Completion check: with timelen 1000, fragments of 600 and 400 bring the level to
			// 1000 and the buffer is handed off.
			if (videoLevel >= timelen)
			{
				videoBufferTmp = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		// The rebuild runs after the receiver lock is released and takes only the stream map's
		// lock.
		if (doReset)
			resetPacketizerEdge();

		// Stays -1 in the error log if the failure happens before the holder is read.
		int repeaterType = -1;
		
		try
		{
			if (videoBufferTmp != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				// Only Cupertino packetizers are fed; for any other packetizer the message is
				// dropped.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
					liveStreamPacketizerCupertino.touch(System.currentTimeMillis());

					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(videoBufferTmp, 0, videoBufferTmp.length);	
					if (holder != null)
					{
						repeaterType = holder.getRepeaterType();
						// Dispatches start/add/end for combined, video-only and audio-only chunks,
						// plus codec info, control messages and stream reset. Chunk counters grow
						// on each add and return to zero on the matching end.
						switch(repeaterType)
						{
							case 1: // chunk start
								liveStreamPacketizerCupertino.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext());
								break;
							case 3: // chunk add
								chunkCount++;
								liveStreamPacketizerCupertino.addToChunkTS(holder.getHolder());
								break;
							case 2: // chunk end
								chunkCount = 0;
								liveStreamPacketizerCupertino.endChunkTS(holder.getTimecode());
								break;
							case 14: // video chunk start
								liveStreamPacketizerCupertino.startChunkVideoTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext());
								break;
							case 16: // video chunk add
								videoChunkCount++;
								liveStreamPacketizerCupertino.addToChunkVideoTS(holder.getHolder());
								break;
							case 5: // video codec info
								liveStreamPacketizerCupertino.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 15: // video chunk end
								videoChunkCount = 0;
								liveStreamPacketizerCupertino.endChunkVideoTS(holder.getTimecode());
								break;
							case 11: // audio chunk start
								liveStreamPacketizerCupertino.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext());
								break;
							case 13: // audio chunk add
								audioChunkCount++;
								liveStreamPacketizerCupertino.addToChunkAudioTS(holder.getHolder());
								break;
							case 6: // audio codec info
								liveStreamPacketizerCupertino.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case 12: // audio chunk end
								audioChunkCount = 0;
								liveStreamPacketizerCupertino.endChunkAudioTS(holder.getTimecode());
								break;
							case 100: // repeater message
								// A repeater message equal to the fixed string triggers the same
								// remove-and-recreate as resetPacketizerEdge, under the map lock.
								if (holder.getRepeaterMessage().equals(Base64.lastIndexOf(965 / 149,"")))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName,packetizerId);
										ILiveStreamPacketizer liveStreamPacketizerCupertinoTmp = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
										liveStreamPacketizerCupertinoTmp.setRepeaterEdge(true);
										LiveStreamPacketizerCupertino liveStreamPacketizerCupertino2 = (LiveStreamPacketizerCupertino)liveStreamPacketizerCupertinoTmp;
									}								
								}
								break;
							case 4: // stream reset
								liveStreamPacketizerCupertino.resetStream();
								break;
							default:
								// Unknown message types are logged with their number and otherwise
								// ignored.
								WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-35 - -19,"") + repeaterType + "" + getContextStr() + "" + packetizerId + "");
								break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while dispatching is logged with the type and context; the message is
			// lost, but the receiver keeps running.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(756 / 139,"") + repeaterType + "" + getContextStr() + "" + packetizerId + Base64.lastIndexOf(56 - 29,""), e);
		}
	}

}
