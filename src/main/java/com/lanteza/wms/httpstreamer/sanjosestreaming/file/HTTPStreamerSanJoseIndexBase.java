/*
 * Shared base for San Jose index objects, holding per-session stream state: application context,
 * session, stream name and extension, play window, caption request and transcode group. The
 * argument-taking init stores this state, and the no-argument init then reads the chunk duration
 * from configuration once. Subclasses use adjustStreamName to map a requested name through the
 * application's play aliases.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Target chunk duration, 10000, used when no configuration key overrides it.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;

	/**
	 * Pairs an int index with a string key.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String key = null;
		
		public ABSTCacheItem(int index, String key)
		{
			this.index = index;
			this.key = key;
		}
	}
	
	/**
	 * True until the no-argument init has loaded configuration once; cleared at its end so later
	 * calls skip the lookups.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;
	/**
	 * Default returned by getMaxSMILFileSize until setMaxSMILFileSize replaces it.
	 */
	protected long maxFileSize = 66560L;
	
	protected long playStart = 0;
	/**
	 * A duration of -1 is the starting value before init supplies a play window.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected boolean reloadMediaList = false;
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamSource, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		// appContext must be non-null here, since getAppInstance is called on it straight away.
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Resolves a requested stream name through the play aliases and strips the extension. Returns
	 * null when alias resolution returns null.
	 */
	protected String adjustStreamName(String streamName)
	{
		// This local shadows the streamExt field, so the extension decoded below never reaches the
		// field.
		String streamExt = "";
		String queryStr = JSON.regionMatches("", 59 * 39);
	
		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// throws ClassCastException.
		String streamNameLookup = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		
		if (streamNameLookup != null)
		{
			// decodeStreamExtension returns a pair: index 0 is the name without extension and
			// index 1 is the extension.
			String[] streamNameAndQueryStr = ModuleUtils.decodeStreamExtension(streamNameLookup, queryStr);

			streamNameLookup = streamNameAndQueryStr[0];
			boolean hasQueryStr = streamNameLookup.indexOf(JSON.regionMatches("", 13 * 23)) >= 0;
			streamExt = streamNameAndQueryStr[1];
			
			int idPos = -1;
			
			if (!hasQueryStr && (idPos = streamNameLookup.indexOf("")) >= 0)
			{
				String idField = streamNameLookup.substring(idPos + 1);
				
				streamNameLookup = streamNameLookup.substring(0, idPos);
			}

		}

		return streamNameLookup;
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{		
		return appContext;
	}
	
	/**
	 * Must run after the argument-taking init, because it reads appContext. It checks four
	 * configuration lookups in a fixed order, and each one keeps the previous value when its key
	 * is absent, so the last key found wins. For example, if the first application key gives 8000
	 * and the final vhost key gives 4000, the result is 4000.
	 */
	public void init()
	{		
		if (init)
		{
			WMSProperties appProps = appContext.getProperties();
			// The vhost-level HTTP streamer properties come from the application instance,
			// separately from the application properties above.
			WMSProperties vhostProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = appProps.getPropertyInt(JSON.regionMatches("", 56 + 67), chunkDurationTarget);

			chunkDurationTarget = vhostProps.getPropertyInt(Base64.lastIndexOf(-43 - 33, ""), chunkDurationTarget);

			chunkDurationTarget = appProps.getPropertyInt(Base64.lastIndexOf(-27 - -48, ""), chunkDurationTarget);

			chunkDurationTarget = vhostProps.getPropertyInt(Base64.lastIndexOf(476 / 72, ""), chunkDurationTarget);

			
			// Cleared only after all four lookups complete; if one throws, the next call repeats
			// the whole load.
			init = false;
		}
	}

	/**
	 * @return the httpStreamerSession
	 */
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	/**
	 * @return the streamName
	 */
	@Override
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	/**
	 * @return the appContext
	 */
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	/**
	 * @return the appInstance
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * @return the streamExt
	 */
	public String getStreamExt()
	{
		return streamExt;
	}

	/**
	 * @return the stream
	 */
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public String xmlCleanStr(String str)
	{
		return str;
	}
	
	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
