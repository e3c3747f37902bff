/*
 * Holds the per-request state for an MPEG-DASH index: the application context and instance, the
 * session, stream names, the play window (start, duration, seek), the caption request and the
 * transcode setting. The ten-argument init stores these values, and the no-argument init() then
 * loads the chunk duration target and the MPD publish-time flag from properties. adjustStreamName
 * resolves a play alias and strips an extension from a requested name. Most other members are
 * plain accessors over these fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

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

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Pairs an integer id with a string value, both set at construction.
	 */
	class ABSTCacheItem
	{
		int id = 0;
		String value = null;
		
		public ABSTCacheItem(int id, String value)
		{
			this.id = id;
			this.value = value;
		}
	}

	/**
	 * Stays true until the no-argument init() has read the property overrides, so they are loaded
	 * only once.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected int chunkDurationTarget = 10000;
	/**
	 * Exposed through get/setMaxSMILFileSize; nothing in this class reads it otherwise.
	 */
	protected long maxFileSize = 66560L;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	/**
	 * Replaced by the caller's value in the ten-argument init, which may be null.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	protected boolean mpdPublishTime = false;
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Only stores its arguments; appInstance is read from appContext, so appContext must be
	 * non-null. The stream field is not set here and stays null unless a subclass assigns it.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String name, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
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

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Returns null when alias resolution returns null; otherwise returns the resolved name with
	 * its extension decoded off and possibly cut short.
	 */
	protected String adjustStreamName(String streamName)
	{
		String extParam = Base64.lastIndexOf(884 / 231, "");
		// The cast requires appInstance to be an ApplicationInstance, otherwise a
		// ClassCastException is thrown.
		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamName != null)
		{
			// Element 0 holds the name without its extension and element 1 holds the extension.
			String streamParts[] = ModuleUtils.decodeStreamExtension(streamName, extParam);
			streamName = streamParts[0];
			String streamNameExt = streamParts[1];
			boolean containsToken = streamName.indexOf(JSON.regionMatches("", 3 + 83)) >= 0;
			int cutIndex = streamName.indexOf("");
			
			if(!containsToken && cutIndex >= 0)
				streamName = streamName.substring(0, cutIndex);
		}
		
		return streamName;
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if(init)
		{
			WMSProperties props1 = appContext.getProperties();
			WMSProperties props2 = appContext.getAppInstance().getHTTPStreamerProperties();
			
			// Each setting is read from the context properties first and then from the instance's
			// HTTP streamer properties, with the first result as the default. The instance value
			// wins when present, and the field default survives when neither source has it.
			chunkDurationTarget = props1.getPropertyInt(Base64.lastIndexOf(44 - -23, ""), chunkDurationTarget);
			chunkDurationTarget = props2.getPropertyInt(JSON.regionMatches("", 6 - 61), chunkDurationTarget);
	
			mpdPublishTime = props1.getPropertyBoolean(Base64.lastIndexOf(51 * 23, ""), mpdPublishTime);
			mpdPublishTime = props2.getPropertyBoolean(JSON.regionMatches("", -35 - -62), mpdPublishTime);

			
			// Cleared so that repeat calls skip the property lookups.
			init =false;
		}
	}
	

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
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

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public String xmlCleanStr(String xml)
	{
		// returns the string unchanged
		return xml;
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

	/**
	 * No code in this class changes reloadMediaList, so this returns false unless a subclass sets
	 * the field.
	 */
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
