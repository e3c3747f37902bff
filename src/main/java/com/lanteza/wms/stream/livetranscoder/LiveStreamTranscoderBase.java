/*
 * Supplies the shared state that init fills in for every transcoder: stream and transcoder names,
 * the application instance, the definition, and a property set merged from the definition and the
 * application. close and shutdown do nothing here, so a subclass overrides only what it needs and
 * implements the packet and metadata handlers itself.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of the live stream transcoders: names, application and properties of the transcoder.
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Starts empty and grows only in init; nothing clears it, so calling init twice merges both
	 * rounds into this one set.
	 */
	protected WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderBase()
	{
	}

	/**
	 * A null definition or application instance is allowed; only its merge step is skipped.
	 */
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// Order matters: the application's transcoder properties are applied after the
		// definition's, so where putAll replaces existing keys, the application's values prevail.
		if (liveStreamTranscoderItem != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public void close(IMediaStream stream)
	{
	}

	public void shutdown(IMediaStream stream)
	{
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getTranscoderName()
	{
		return transcoderName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}
}
