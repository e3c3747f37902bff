/*
 * Creates a stream object for a stream type from the virtual host's stream type list. The host
 * comes from the stream map or, failing that, from its application instance. The type's base class
 * is instantiated, given its type, and initialized with the map, id and type properties. If a play
 * class is named, it is instantiated, attached and initialized last.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

public class MediaStreamFactory
{
	/**
	 * Create a stream of the given stream type: the base class and the play class come from the
	 * stream type list of the virtual host.
	 */
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamId)
	{
		IMediaStream stream = null;

		try
		{
			// A null stream map throws here; the exception is caught below and null is returned.
			IVHost vhost = streams.getVHost();
			if (vhost == null)
			{
				IApplicationInstance appInstance = streams.getAppInstance();
				if (appInstance != null)
					vhost = appInstance.getVHost();
			}

			StreamList streamTypes = vhost == null ? null : vhost.getStreamTypes();
			StreamItem streamItem = streamTypes == null ? null : streamTypes.getStreamDef(streamType);
			// A missing host, type list or type definition all end here.
			if (streamItem == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: stream type not found: " + streamType);
				return null;
			}

			stream = (IMediaStream)Class.forName(streamItem.getBaseClass()).newInstance();
			stream.setStreamType(streamType);

			WMSProperties props = streamItem.getProperties();
			stream.init(streams, streamId, props);

			String playClass = streamItem.getPlayClass();
			if (playClass != null && playClass.length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass).newInstance();
				stream.setPlayer(player);
				// The player is attached to the stream before its own init runs.
				player.init(stream, streams);
			}
		}
		catch (Exception e)
		{
			// Once the stream object exists, a later failure, such as an unloadable play class,
			// still returns that partly set-up stream rather than null.
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
		}

		return stream;
	}
}
