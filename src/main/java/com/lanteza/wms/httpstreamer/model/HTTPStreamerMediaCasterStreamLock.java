/*
 * Holds at most one acquired stream item per stream name. lockRepeaterStreams acquires only names
 * that are neither null nor already held; a null result is not stored, so a later call tries
 * again. Failures are logged per name and the loop moves on. unlockRepeaterStreams takes a
 * snapshot of the items and clears the map under the lock, then releases each item outside it and
 * logs any failure without stopping.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

/**
 * Keeps the repeater (MediaCaster) streams a session or player uses acquired until they are unlocked.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	private static final Class<HTTPStreamerMediaCasterStreamLock> logClass = HTTPStreamerMediaCasterStreamLock.class;

	private Map<String, MediaCasterStreamItem> lockedStreams = new HashMap<String, MediaCasterStreamItem>();

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, liveStreamPacketizer, liveStreamRepeater, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		// Without a name list, an application instance or its stream map, nothing is acquired.
		if (streamNames == null || appInstance == null)
			return;
		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		if (mediaCasterStreams == null)
			return;

		synchronized(lockedStreams)
		{
			for (String streamName : streamNames)
			{
				if (streamName == null || lockedStreams.containsKey(streamName))
					continue;
				try
				{
					MediaCasterStreamItem item = mediaCasterStreams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater, streamType);
					if (item != null)
						lockedStreams.put(streamName, item);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams: " + streamName, e);
				}
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> items = null;
		synchronized(lockedStreams)
		{
			items = new ArrayList<MediaCasterStreamItem>(lockedStreams.values());
			lockedStreams.clear();
		}
		// The map is already empty at this point, so without an application instance or stream map
		// the items are dropped with no release call.
		if (appInstance == null || items.isEmpty())
			return;
		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		if (mediaCasterStreams == null)
			return;
		for (MediaCasterStreamItem item : items)
		{
			try
			{
				mediaCasterStreams.release(item);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams: ", e);
			}
		}
	}

	public boolean isLocked(String streamName)
	{
		synchronized(lockedStreams)
		{
			return lockedStreams.containsKey(streamName);
		}
	}
}
