/*
 * Tracks one MPEG-DASH playback session, namely a map from stream name to an open index and the
 * stream position reported as chunks are served. getIndex builds and caches a VOD index on the
 * first request for a stream and returns the cached one afterwards. getIndexLive rebuilds a live
 * index on every call. Both build an index by calling init, then open, then indexFile, and close
 * and drop it when any step throws or indexFile returns false. Map access is synchronized on the
 * map, and position updates on the inherited lock. shutdown closes every index before the base
 * shutdown runs.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MPEG-DASH HTTP streaming session; keeps one index per stream name.
 *
 */
public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * One index per stream name, and this map is also the monitor for every read and write of it.
	 */
	private Map<String,IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String,IHTTPStreamerMPEGDashIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionMPEGDash()
	{
		super();
		// MPEG-DASH connection type and session protocol ids
		this.connectionHolder.setConnectionType(6);
		this.setSessionProtocol(4);
	}

	private final void closeIndexes()
	{
		// The map is copied and cleared under the lock, and the indexes are closed outside it, so
		// close calls never hold the map lock and later lookups see an empty map.
		List<IHTTPStreamerMPEGDashIndex> indexesRemove = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized (indexes)
		{
			indexesRemove.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerMPEGDashIndex index : indexesRemove)
			index.close();
		
		return;
	}	

	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();
		// The disconnect is logged only for validated sessions, with the logging values set just
		// before and cleared just after.
		if (isValidated())
		{
			this.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, JSON.regionMatches("", 53 + 21), "disconnect", 200, this.getSessionId());
			this.clearLoggingValues();
		}
		return;
	}
	
	public boolean containsIndex(String streamName)
	{
		boolean hasIndex = false;
		synchronized (indexes)
		{
			hasIndex = indexes.containsKey(streamName);
		}
		return hasIndex;
	}
	
	/**
	 * Returns a fully indexed live index, or null on any failure; it neither reads nor changes a
	 * session's map.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstName, String streamName)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean success = false;

		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			// Live defaults are zero start, -1 duration, zero seek, and no timed text or
			// transcoder name.
			index.init(appContext, httpSession, appName, appInstName, streamName, 0, -1, 0, null, null);
			index.open();
			success = index.indexFile(httpSession, streamName);
		}
		catch (Exception e)
		{
			// A thrown exception is logged and leaves success false, which sends the partly built
			// index to the cleanup below.
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.regionMatches("", 554 / 122), e);
		}

		if (!success)
		{
			// Errors from close are swallowed, so the caller sees only the null result.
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
	
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstName, String streamName)
	{
		IHTTPStreamerMPEGDashIndex index = null;

		synchronized (indexes)
		{
			// The old entry is removed before rebuilding, so if the rebuild fails the stream has
			// no entry at all.
			indexes.remove(streamName);
			index = createIndexLive(appContext, httpSession, appName, appInstName, streamName);
			if (index != null)
			{
				indexes.put(streamName, index);
			}
		}
		return index;
	}

	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstName, String streamName, long startTimecode, long duration, long seek, TimedTextRequest timedTextRequest, String transcoderName)
	{
		IHTTPStreamerMPEGDashIndex index = null;

		synchronized (indexes)
		{
			// A cached index is returned unchanged, so startTimecode, duration, seek,
			// timedTextRequest and transcoderName only take effect on the first request for a
			// stream name.
			index = indexes.get(streamName);
			if (index == null)
			{
				boolean success = false;

				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(appContext, httpSession, appName, appInstName, streamName, startTimecode, duration, seek, timedTextRequest, transcoderName);
					index.open();

					success = index.indexFile(httpSession, streamName);
					if (success)
					{
						// The transcoder VOD session is indexed only after the file indexed
						// successfully, and before the index is cached.
						TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
						if (transcoderVODSession != null)
						{
							transcoderVODSession.index(appContext, transcoderName);
						}
						indexes.put(streamName, index);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.regionMatches("", 55 * 45), e);
				}

				if (!success)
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
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(105 - 41, ""), "http (mpegdash)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(MPEGDashDashChunk packet)
	{
		if (packet == null)
			return;

		synchronized (this.lock)
		{
			// The position moves to the chunk's end, for example timecode 10000 plus duration 2000
			// gives 12000.
			this.setStreamPosition(packet.getTimecode() + packet.getDuration());
		}
		return;
	}

	public void logVODChunk(MPEGDashDashChunk packet)
	{
		if (packet == null)
			return;

		synchronized (this.lock)
		{
			long chunkNum = packet.getChunkIndex();
			long startPos = packet.getTimecode();
			long dur = packet.getDuration();

			// A chunk that doesn't follow the previous one is treated as a seek. After chunk 4,
			// chunk 7 (or chunk 4 again) sets the position to that chunk's start and logs a seek,
			// while chunk 5 does not.
			if (lastChunkIndex >= 0 && chunkNum != lastChunkIndex + 1)
			{
				this.setStreamPosition(startPos);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.regionMatches("", 3 * 29), "seek", 200, this.stream.getName());
			}
			lastChunkIndex = chunkNum;

			// The position always ends at the end of the current chunk, whether or not a seek was
			// detected.
			this.setStreamPosition(startPos + dur);
		}

		return;
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires httpSession to be an HTTPStreamerSessionMPEGDash; any other session
		// type throws ClassCastException.
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash) httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash) httpSession);
	}

	/**
	 * Does nothing here, because getIndex already indexes the transcoder VOD session after a
	 * successful file index.
	 */
	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String transcoderName)
	{
	}
}
