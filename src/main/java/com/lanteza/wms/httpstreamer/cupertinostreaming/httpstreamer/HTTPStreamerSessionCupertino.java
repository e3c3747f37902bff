/*
 * Runs one HLS (Cupertino) streaming session. It caches VOD index objects by key, tracks the
 * client's stream position from the chunks it serves, and builds a bitrate-keyed table of
 * transcoder VOD renditions. getIndex builds an index on its first request while holding the
 * indexes lock. It runs the steps create, init, open and index in that order and notifies VOD
 * listeners after each, and closeIndexes tears every index down at shutdown. indexTranscoderVOD
 * fills the shared order list and map from the transcoder session's destinations, adding an
 * audio-only rendition when multibitrate playlists are auto-created.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Maps each index key to its open index. It is guarded by synchronizing on the map itself and
	 * is emptied only by closeIndexes.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk index of the last VOD chunk logged. The value -1 means none yet, so the first chunk is
	 * never treated as a jump.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionCupertino()
	{
		super();

		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		// 20000 ms, that is 20 seconds.
		setSessionTimeout(20000);	//Expiration time for Cupertino (HLS)
	}
	
	private final void closeIndexes()
	{
		// Copies and clears the map under the lock, then closes the indexes outside it, so slow
		// close calls and listener callbacks do not block getIndex or containsIndex.
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		
		// The context is looked up once. If it is null, the indexes are still closed but no
		// destroy notification is sent.
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);
		for(IHTTPStreamerCupertinoIndex index : indexList)
		{
			index.close();
			
			if (appContext != null)
			{
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnDestroy(index);
			}
		}

	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base class shuts down.
		closeIndexes();
		
		super.shutdown();
		
		// Only validated sessions write the closing info entry (status 200, session id). Logging
		// values are set just before it and cleared right after.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.regionMatches("", 42 - 18),"",200,getSessionId());
			clearLoggingValues();			
		}
	}
	
	public boolean containsIndex(String indexKey)
	{
		boolean res = false;
		synchronized(indexes)
		{
			res = indexes.containsKey(indexKey);
		}
		return res;
	}
	
	/**
	 * Returns the cached index for the key, or builds, opens and indexes a new one, and returns
	 * null if any step throws. The whole build runs while holding the indexes lock. Concurrent
	 * requests for the same key therefore wait and reuse the first result, but builds for
	 * different keys are serialized too.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String mediaName, String indexKey, long startTimecodeLong, long endTimecodeLong, long indexTotalDuration, TimedTextRequest timedTextRequest, String queryString)
	{
		IHTTPStreamerCupertinoIndex index = null;

		IApplicationInstance appInstance = appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			
			// if we're stitching another file so we're trying to play a file that's not the same as the current index then clear the index
			if(index != null && httpStreamerSession != null && httpStreamerSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				// For an HTTP origin whose index asks for its media list to be reloaded, the
				// cached index is dropped and rebuilt below.
				index = null;
				indexes.remove(indexKey);
			}
			
			if (index == null)
			{
				boolean rc = false;
				try
				{
					// The reader content type picks between the playlist index and the single-file
					// index.
					int contentType = appInstance.getMediaReaderContentType(mediaName);
					// content type 2 is a playlist
					if (contentType == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnCreate(index, appContext, httpStreamerSession, streamName, mediaName, indexKey);

					index.init(appContext, httpStreamerSession, streamName, mediaName, indexKey, startTimecodeLong, endTimecodeLong, indexTotalDuration, timedTextRequest, queryString);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnInit(index, appContext, httpStreamerSession, streamName, mediaName, indexKey);
					
					index.open();

					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnOpen(index, appContext, httpStreamerSession, streamName, mediaName, indexKey);

					index.indexFile(httpStreamerSession);
					
					// The index is stored only after indexFile succeeds. If transcoder indexing or
					// the onIndex listener then throws, the cleanup below removes it from the map
					// again.
					indexes.put(indexKey, index);

					TranscoderVODSession transcoderSession = httpStreamerSession.getTranscoderVODSession();
					if (transcoderSession != null)
						transcoderSession.index(appContext, queryString);


					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnIndex(index, appContext, httpStreamerSession, streamName, mediaName, indexKey);

					rc = true;
				}
				catch (Exception e)
				{
					// Any failure is logged as a warning and leaves rc false, which triggers
					// cleanup.
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.lastIndexOf(-62 - -30, ""),e);	
				}
				
				if (!rc)
				{
					// Errors from close are swallowed, so the key is still removed and null is
					// returned.
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					
					indexes.remove(indexKey);
					index = null;
				}
			}
		}
		
		return index;
	}
	

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(490 / 129, ""),"");
 }

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// The position becomes the chunk's end, e.g. start 10000 plus duration 6000 gives
				// 16000.
				long chunkPos = chunk.getStartTimecode() + chunk.getDuration();
				setStreamPosition(chunkPos);				
	
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// A chunk that does not follow the previous one, e.g. last 4 then 7, first sets
				// the position to its start and logs an info entry with the stream name.
				// Afterwards the position still advances to the chunk's end.
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != lastChunkIndex+1)
					{
						setStreamPosition(startTimecode);

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 116 - 11),"",200,stream.getName());
					}
				}
					
				lastChunkIndex = chunkIndex;
				
				long chunkPos = startTimecode + duration;
				setStreamPosition(chunkPos);		
			}
		}
	}
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast means that passing any other session type throws ClassCastException.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);

	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);

	}	
	
	/**
	 * Does nothing without a transcoder session. A fresh transcoder VOD index is set, but the
	 * order list and map come from getters and are not cleared here, so entries from earlier calls
	 * remain and take part in the bitrate collision checks.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String queryString)
	{
		TranscoderVODSession transcoderSession = getTranscoderVODSession();
		if (transcoderSession == null)
			return;
		
		List<TranscoderVODDestination> destList = transcoderSession.getVODDestinations();

		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		
		boolean autoCreatePlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isAutoCreateMultibitratePlaylist();
		
		List<String> transcoderVODIndexDestinationsList = getTranscoderVODIndexDestinationsOrder();
		Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();

		HTTPStreamerCupertinoTranscoderVODIndex transcoderVODIndex = new HTTPStreamerCupertinoTranscoderVODIndex();

		boolean audioOnly = false;
		
		int sourceAudioBitrate = transcoderSession.getAudioBitrate();
		int sourceVideoBitrate = transcoderSession.getVideoBitrate();
		MediaCodecInfoAudio sourceAudioCodecInfo = transcoderSession.getCodecInfoAudio();
		MediaCodecInfoVideo sourceVideoCodecInfo = transcoderSession.getCodecInfoVideo();
		
		// Each destination with usable audio overwrites these, so they end up describing the last
		// such destination.
		TranscoderVODDestination firstAudioOnlyTranscoderVODDestination = null;
		int firstAudioOnlyBitrate = 0;
		String firstAudioOnlyCodecString = "";
		
		// The destination loop and the index assignment both run while holding the transcoder
		// session's lock.
		synchronized(transcoderSession.getLock())
		{
			setTranscoderVODIndex(transcoderVODIndex);
	
			for(TranscoderVODDestination transcoderVODDestination : destList)
			{
				TranscoderStreamDestination dest = transcoderVODDestination.getStreamDestination();
				if (dest == null)
					continue;
	
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				TranscoderStreamDestinationVideo video = dest.getVideo();
				
				HTTPStreamerCupertinoTranscoderVODDestinationIndex index = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
				index.setTranscoderVODDestination(transcoderVODDestination);

				int bitrate = 0;
				
				// If audio is enabled but unusable, the whole destination is skipped, even if it
				// has video. Unusable means passthrough without a source bitrate or codec info, or
				// transcoded audio that is not AAC or has a zero bitrate.
				if (audio != null && !audio.isDisable())
				{
					if (audio.isPassThrough())
					{
						if (sourceAudioBitrate > 0 && sourceAudioCodecInfo != null)
						{
							bitrate += sourceAudioBitrate;
	
							index.isAudio = true;
							
							firstAudioOnlyTranscoderVODDestination = transcoderVODDestination;
							firstAudioOnlyBitrate = sourceAudioBitrate;
							firstAudioOnlyCodecString = sourceAudioCodecInfo.toCodecsStr();
							
							// A separator is added only when codecStr already has content, so the
							// first codec entry has none.
							if (index.codecStr.length() > 0)
								index.codecStr += JSON.regionMatches("", 569 / 85);
							index.codecStr += sourceAudioCodecInfo.toCodecsStr();
						}
						else
							continue;
					}
					else
					{
						// codec 10 is AAC
						if (audio.getBitrate() > 0 && audio.getCodec() == 10)
						{
							bitrate += audio.getBitrate();
							
							index.isAudio = true;
							
							firstAudioOnlyTranscoderVODDestination = transcoderVODDestination;
							firstAudioOnlyBitrate = sourceAudioBitrate;
							firstAudioOnlyCodecString = JSON.regionMatches("", 125 - 94);
							
							if (index.codecStr.length() > 0)
								index.codecStr += Base64.lastIndexOf(55 * 13, "");
							index.codecStr += JSON.regionMatches("", 5 - 17);
						}
						else
							continue;
					}
				}
				
				// Video is ignored for destinations flagged audio-only.
				if (video != null && !video.isDisable() && !transcoderVODDestination.isAudioOnly())
				{
					if (video.isPassThrough())
					{
						if (sourceVideoBitrate > 0 && sourceVideoCodecInfo != null)
						{
							bitrate += sourceVideoBitrate;

							index.isVideo = true;
							
							if (index.codecStr.length() > 0)
								index.codecStr += JSON.regionMatches("", 11 * 11);
							
							index.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(sourceVideoCodecInfo, codecStringFormatId, false);
							
							// Resolution is set only when both display dimensions are positive.
							if (sourceVideoCodecInfo.getDisplayWidth() > 0 && sourceVideoCodecInfo.getDisplayHeight() > 0)
								index.resolutionStr = (sourceVideoCodecInfo.getDisplayWidth()+"") + (sourceVideoCodecInfo.getDisplayHeight()+""); 
						}
						else
							continue;
					}
					else
					{
						// codec 7 is H.264
						if (video.getBitrate() > 0 && video.getCodec() == 7)
						{
							bitrate += video.getBitrate();

							index.isVideo = true;
							
							// The profile name is mapped to an id and then to the number used in
							// the codec string.
							int profileId = TranscoderStreamUtils.videoProfileToId(video.getProfile());
							int profileNumber = TranscoderStreamUtils.videoProfileIdToNumber(profileId);
							
							// The 640x360 defaults feed only the level estimate when the actual
							// frame size is unknown. resolutionStr stays unset in that case.
							long width = 640;
							long height = 360;
							double frameRate = 0;
							if (sourceVideoCodecInfo != null)
								frameRate = sourceVideoCodecInfo.getFrameRate();
							
							// If the source codec info has no frame rate, the live transcoder's
							// source frame rate is used.
							if (frameRate <= 0.0)
								frameRate = transcoderSession.getLiveStreamTranscoder().getSourceStreamFrameRate();

							int skipFrameCount = video.getSkipFrameCount();
							// Frame skipping lowers the rate, e.g. 30 fps with a skip count of 2
							// gives 15.
							if (skipFrameCount > 0)
								frameRate = frameRate/(double)skipFrameCount;

							TranscoderVideoFrameSizeHolder frameSizeHolder = transcoderVODDestination.getVideoFrameSizeHolder();
							if (frameSizeHolder != null)
							{
								if (frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
								{
									width = frameSizeHolder.getActualWidth();
									height = frameSizeHolder.getActualHeight();
									index.resolutionStr = (width+"") + (height+"");
								}
							}

							// The H.264 level is estimated from frame size, frame rate and video
							// bitrate.
							int videoLevel = H264Utils.estimateLevel((int)width, (int)height, frameRate, video.getBitrate());
							
							if (index.codecStr.length() > 0)
								index.codecStr += Base64.lastIndexOf(15 * 41, "");
							
							index.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(video.getCodec(), profileNumber, videoLevel, codecStringFormatId);
						}
						else
							continue;				
					}		
				}
				
				// Destinations where neither track contributed a bitrate are dropped.
				if (bitrate <= 0)
					continue;
				
				// Any destination with audio but no video sets this flag, which suppresses the
				// extra audio-only rendition below.
				if (index.isAudio && !index.isVideo)
					audioOnly = true;
			
				// Bitrate strings are the map keys, so a collision bumps the value by one until it
				// is free, e.g. 800000 taken gives 800001. The stored bitrate is the bumped value.
				while(true)
				{
					if (!transcoderVODIndexDestinationsMap.containsKey(bitrate+""))
					{
						index.setBitrate(bitrate);
						transcoderVODIndexDestinationsList.add(bitrate+"");
						transcoderVODIndexDestinationsMap.put(bitrate+"", index);
						break;
					}
					else
						bitrate++;
				}
			}
		}
		
		// The extra audio-only rendition is added only for auto-created multibitrate playlists and
		// only when no destination was already audio-only.
		if (autoCreatePlaylist && !audioOnly)			// create audio-only index
		{
			if (firstAudioOnlyTranscoderVODDestination != null)
			{
				int bitrate = firstAudioOnlyBitrate;
				
				while(true)
				{
					if (!transcoderVODIndexDestinationsMap.containsKey(bitrate+""))
					{
						HTTPStreamerCupertinoTranscoderVODDestinationIndex index = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
						index.setTranscoderVODDestination(firstAudioOnlyTranscoderVODDestination);
						
						// Marks this entry as the added audio-only rendition, unlike those built
						// from destinations in the loop.
						index.addAudioOnlyParam = true;
						
						index.setBitrate(bitrate);
						
						transcoderVODIndexDestinationsList.add(bitrate+"");
						transcoderVODIndexDestinationsMap.put(bitrate+"", index);
						
						// The recorded audio codec string replaces codecStr only if it is
						// non-empty.
						if (firstAudioOnlyCodecString.length() > 0)
							index.codecStr = firstAudioOnlyCodecString;
						break;
					}
					else
						bitrate++;
				}
			}
		}
	}
	
}
