/*
 * Keeps one HTTP streaming session's cache of index objects, keyed by urlId, plus the playback
 * position reported by the chunks it serves. getIndexLive and getIndex build an index on a cache
 * miss by calling init, open and indexFile in that order, and cache it only if all succeed.
 * shutdown closes every cached index before the base session shuts down. logLiveChunk and
 * logVODChunk move the stream position forward, and logVODChunk treats a jump in chunk numbers as
 * a seek. indexTranscoderVOD turns the transcoder VOD session's destinations into per-bitrate
 * destination entries keyed by a unique bitrate string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cached indexes keyed by urlId; every read and write synchronizes on this map, so only one
	 * thread at a time can create the entry for a key.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Index of the last VOD chunk passed to logVODChunk; -1 means none yet, so the first chunk is
	 * never treated as a seek.
	 */
	private long lastChunkIndex = -1;

	/**
	 * URL keys already marked through addFirstABSTRequest; isFirstABSTRequest returns true only
	 * for keys not in this set.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		
		setSessionTimeout(20000); // 20s
	}
	
	/**
	 * Copies and clears the map while holding its lock, then calls close outside the lock so a
	 * slow close does not block getIndex callers; any later lookup after the clear builds a new
	 * index.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> closeIndexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized(indexes)
		{
			closeIndexList.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerSanJoseIndex index:closeIndexList)
			index.close();
	}
	
	/**
	 * Indexes are closed before the base shutdown. The disconnect entry is written only for
	 * validated sessions, with the logging values set just before it and cleared just after.
	 */
	public void shutdown()
	{
		closeAllIndexes();
		
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.lastIndexOf(20 - -3, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlId)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(urlId);
		}
	}
	
	/**
	 * Builds a live index with fixed range arguments (start 0, end -1, seek 0, no timed text, no
	 * transcode group). Any exception is logged as a warning, the partly built index is closed
	 * with close errors ignored, and null is returned, so callers must check for null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession liveStreamHTTPSession, String indexPrefix, String urlId, String cupertinoNGRP)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		boolean isCreated = false;
		
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(httpStreamerContext, liveStreamHTTPSession, indexPrefix, urlId, cupertinoNGRP, 0L, -1, 0L, null, null);
			index.open();
			index.indexFile(liveStreamHTTPSession);
			isCreated = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.lastIndexOf(42 - 2, ""), e);
		}
		
		if (!isCreated)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}
		
		return index;
	}
	
	/**
	 * Returns the cached live index for urlId, building one when none is cached. For a session
	 * whose isHTTPOrigin is true, an index that reports isReloadMediaList is dropped and rebuilt
	 * on this call. A failed build is not cached, so the next call tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpSession, String indexPrefix, String urlId, String cupertinoNGRP)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index != null)
			{
				if (httpSession != null && httpSession.isHTTPOrigin())
				{
					if (index.isReloadMediaList())
					{
						index = null;
						indexes.remove(urlId);
					}
				}
			}
			
			if (index == null)
			{
				// Creation runs inside the map lock, so two concurrent requests for the same urlId
				// cannot both build an index.
				index = createIndexLive(httpStreamerContext, httpSession, indexPrefix, urlId, cupertinoNGRP);
				if (index != null)
					indexes.put(urlId, index);
			}
		}
		
		return index;
	}
	
	/**
	 * VOD counterpart of getIndexLive: an index is built only on a cache miss and, once cached, is
	 * kept until shutdown. httpSession must be non-null because its transcoder VOD session is read
	 * during creation.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpSession, String indexPrefix, String urlId, String cupertinoNGRP, long startMin, long endMin, long seekMinute, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerSanJoseIndex index = null;
		httpStreamerContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index == null)
			{
				boolean isCreated = false;
				
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(httpStreamerContext,httpSession, indexPrefix, urlId, cupertinoNGRP, startMin, endMin, seekMinute, timedTextRequest, vodTranscodeNGRP);
					index.open();
					index.indexFile(httpSession);
					
					// When the session has a transcoder VOD session, that session is indexed
					// before the index is cached; an exception there discards the new index as
					// well.
					TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
					if (vodSession != null)
					{
						vodSession.index(httpStreamerContext,vodTranscodeNGRP);
					}
					
					indexes.put(urlId, index);
					isCreated = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.regionMatches("",111 + 79), e);
				}

				if (!isCreated)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}

		return index;
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(28 - 36, ""), "http (sanjose)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * Sets the position to the end of the chunk; for example start 10000 and duration 4000 give
	 * 14000. A null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{	
			synchronized(lock)
			{
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}					
		}
	}

	/**
	 * Consecutive chunks only move the position to the end of each chunk. Any other index after
	 * the first chunk, forward or backward, counts as a seek: after chunk 5, chunk 9 first sets
	 * the position to chunk 9's start, logs a seek, then sets its end.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{	
			synchronized(lock)
			{
				long index = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
			
				if (lastChunkIndex >= 0 && index != lastChunkIndex + 1)
				{
					setStreamPosition(startTimecode);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, JSON.regionMatches("",1122/165), "seek", 200, super.stream.getName());
				}

				lastChunkIndex = index;
				
				setStreamPosition(startTimecode + chunkDuration);
			}
		}
	}

	/**
	 * A key reads as first until addFirstABSTRequest stores it; the two calls lock separately.
	 */
	public boolean isFirstABSTRequest(String urlKey)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(urlKey);
		}
	}
	
	public void addFirstABSTRequest(String urlKey)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(urlKey);
		}
	}

	/**
	 * Casts httpSession to this class, so a session of any other type throws ClassCastException
	 * here.
	 */
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

	/**
	 * Builds a new transcoder VOD index for this session and fills the shared destination key list
	 * and map. Each destination's bitrate is the sum of its enabled audio and video parts. A
	 * destination is skipped when it has no stream destination, or when an enabled part can't be
	 * described: pass-through without a positive source bitrate and codec info, or a transcode
	 * with a non-positive bitrate or a codec id other than 10 for audio or 7 for video.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerContext, String vodTranscodeNGRP)
	{
		TranscoderVODSession vodSession = getTranscoderVODSession();
		
		if (vodSession != null)
		{
			List<TranscoderVODDestination> vodDestinationList = vodSession.getVODDestinations();
			
			
			List<String> vodDestinationKeys = getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerSanJoseTranscoderVODDestinationIndex> vodDestinations = getTranscoderVODIndexDestinationsMap();
			
			HTTPStreamerSanJoseTranscoderVODIndex vodIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
			int audioBitrate = vodSession.getAudioBitrate();
			int videoBitrate = vodSession.getVideoBitrate();
			
			MediaCodecInfoAudio audioCodecInfo = vodSession.getCodecInfoAudio();
			MediaCodecInfoVideo videoCodecInfo = vodSession.getCodecInfoVideo();

			synchronized(vodSession.getLock())
			{
				// The new index is installed while the VOD session lock is held, and the
				// destinations are added to it under that same lock.
				setTranscoderVODIndex(vodIndex);
				
				for(TranscoderVODDestination vodDest:vodDestinationList)
				{
					TranscoderStreamDestination streamDest = vodDest.getStreamDestination();				
					if (streamDest == null)
						continue;
					
					TranscoderStreamDestinationAudio streamDestAudio = streamDest.getAudio();
					TranscoderStreamDestinationVideo streamDestVideo = streamDest.getVideo();

					HTTPStreamerSanJoseTranscoderVODDestinationIndex cupertinoDest = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
					cupertinoDest.setTranscoderVODDestination(vodDest);
				
					int bitrate = 0;
					
					if (streamDestAudio != null && !streamDestAudio.isDisable())
					{
						if (streamDestAudio.isPassThrough())
						{
							// Pass-through audio borrows the source audio bitrate, so it needs
							// both that bitrate and the source codec info.
							if (audioBitrate <= 0 || audioCodecInfo == null)
								continue;
							
							bitrate += audioBitrate;
							cupertinoDest.isAudio = true;
						}
						else if (streamDestAudio.getBitrate() > 0 && streamDestAudio.getCodec() == 10)
						{
							bitrate += streamDestAudio.getBitrate();
							cupertinoDest.isAudio = true;
							cupertinoDest.isAudioTranscode = true;
						}
						else
						{
							continue;
						}
					}
					
					// Video is left out for audio-only destinations, even when the stream
					// destination has enabled video.
					if (streamDestVideo != null && !streamDestVideo.isDisable() && !vodDest.isAudioOnly())
					{
						if (streamDestVideo.isPassThrough())
						{
							if (videoBitrate <= 0 || videoCodecInfo == null)
								continue;
							
							bitrate += videoBitrate;
							cupertinoDest.isVideo = true;

							// Pass-through video takes the source display size only when both
							// sides are positive; otherwise width and height keep their defaults.
							if (videoCodecInfo.getDisplayWidth() > 0 && videoCodecInfo.getDisplayHeight() > 0)
							{
								cupertinoDest.width = videoCodecInfo.getDisplayWidth();
								cupertinoDest.height = videoCodecInfo.getDisplayHeight();
							}
						}
						else if (streamDestVideo.getBitrate() > 0 && streamDestVideo.getCodec() == 7)
						{
							bitrate += streamDestVideo.getBitrate();
							cupertinoDest.isVideo = true;	
							cupertinoDest.isVideoTranscode = true;
							cupertinoDest.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(streamDestVideo.getProfile()));
							
							// Frame rate comes from the source codec info, then from the
							// transcoder's source stream if still not positive, and is divided by
							// the skip frame count; 30 fps with a skip count of 2 gives 15.
							cupertinoDest.frameRate = 0;
							
							if (videoCodecInfo != null)
								cupertinoDest.frameRate = videoCodecInfo.getFrameRate();
							
							if (cupertinoDest.frameRate <= 0)
							{
								LiveStreamTranscoder sourceTranscoder = vodSession.getLiveStreamTranscoder();
								cupertinoDest.frameRate = sourceTranscoder.getSourceStreamFrameRate();
							}
							
							int skipFrameCount = streamDestVideo.getSkipFrameCount();
							if (skipFrameCount > 0)
								cupertinoDest.frameRate = cupertinoDest.frameRate / (double)skipFrameCount;
							
							TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(streamDestVideo.getProfile()));
							
							// 640x360 is used unless the frame size holder reports a positive
							// actual width and height.
							cupertinoDest.width = 640;
							cupertinoDest.height = 360;
							
							TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDest.getVideoFrameSizeHolder();
							if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
							{
								cupertinoDest.width = (int)videoFrameSizeHolder.getActualWidth();
								cupertinoDest.height = (int)videoFrameSizeHolder.getActualHeight();
							}

							// The level estimate uses this destination's video bitrate alone, not
							// the combined audio and video bitrate.
							cupertinoDest.level = H264Utils.estimateLevel(cupertinoDest.width, cupertinoDest.height, cupertinoDest.frameRate, streamDestVideo.getBitrate());
						}
						else
						{
							continue;
						}
					}
					
					// A destination with no usable audio or video adds nothing to the bitrate and
					// is skipped.
					if (bitrate <= 0)
						continue;
					
					// Tracks the destination with the largest pixel area; 1280x720 (921600)
					// replaces 640x360 (230400).
					if (cupertinoDest.width * cupertinoDest.height > vodIndex.maxWidth * vodIndex.maxHeight)
					{
						vodIndex.maxWidth = cupertinoDest.width;
						vodIndex.maxHeight = cupertinoDest.height;
					}
					
					// bump the bitrate until the key is unique
					while (vodDestinations.containsKey(bitrate + ""))
					{
						bitrate++;
					}
					
					// Two destinations at 800000 end up keyed 800000 and 800001. The key list
					// keeps the order in which entries are added to the map.
					cupertinoDest.setBitrate(bitrate);
					vodDestinationKeys.add(bitrate + "");
					vodDestinations.put(bitrate + "", cupertinoDest);
				}
			}
		}
	}
}
