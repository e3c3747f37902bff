/*
 * Keeps track of the stream names this manager has started, each tied to an item acquired from a
 * shared MediaCasterStreamMap for a media caster definition on the application's virtual host.
 * startStream looks up the definition, then checks, acquires and records the item under a lock on
 * the streams map. stopStream removes the entry under that lock and releases the item after the
 * lock is dropped.
 */
package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	/**
	 * Keyed by stream name; every read and write is synchronized on this map.
	 */
	private Map<String, MediaCasterStreamItem> streams = new HashMap<String, MediaCasterStreamItem>();

	public MediaCasterStreamManager(MediaCasterStreamMap mediaCasterStreamMap)
	{
		this.mediaCasterStreamMap = mediaCasterStreamMap;
	}

	public MediaCasterStreamMap getMediaCasterStreamMap()
	{
		return mediaCasterStreamMap;
	}

	public boolean startStream(String streamName, String mediaCasterName)
	{
		MediaCasterItem mediaCasterDef = mediaCasterStreamMap.getApplicationInstance().getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterName);
		if (mediaCasterDef == null)
			return false;

		// The duplicate check, acquire and put share one lock, so a second start of the same name
		// sees the first entry and returns false instead of acquiring again.
		synchronized(streams)
		{
			if (streams.containsKey(streamName))
				return false;

			MediaCasterStreamItem item = mediaCasterStreamMap.acquire(streamName, mediaCasterDef);
			if (item == null)
				return false;

			streams.put(streamName, item);
		}
		return true;
	}

	public boolean stopStream(String streamName)
	{
		MediaCasterStreamItem item = null;
		synchronized(streams)
		{
			item = streams.remove(streamName);
		}

		if (item == null)
			return false;

		// Runs outside the lock, so releasing does not hold up other starts or stops; a name never
		// started or already stopped returns false above.
		mediaCasterStreamMap.release(item, true);
		return true;
	}

	public List<String> getStreamList()
	{
		synchronized(streams)
		{
			// Returns a copy, so callers can iterate it while streams start and stop.
			return new ArrayList<String>(streams.keySet());
		}
	}
}
