/*
 * Keeps sources by name with every method synchronized on the instance, so lookups and changes
 * from several threads don't interleave.
 */
package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache sources by name, in the order they were added.
 */
public class MediaCacheSources
{
	/**
	 * LinkedHashMap keeps insertion order, which getSource scans in.
	 */
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public synchronized void addSource(String name, IMediaCacheSource source)
	{
		// Putting an existing name replaces its source but keeps its first position in the order.
		sources.put(name, source);
	}

	public synchronized IMediaCacheSource removeSource(String name)
	{
		return sources.remove(name);
	}

	public synchronized IMediaCacheSource getSourceByName(String name)
	{
		return sources.get(name);
	}

	/**
	 * First source that can handle the media name.
	 */
	public synchronized IMediaCacheSource getSource(String mediaName)
	{
		Iterator<IMediaCacheSource> iter = sources.values().iterator();
		while (iter.hasNext())
		{
			IMediaCacheSource source = iter.next();
			if (source.canHandle(mediaName))
				return source;
		}
		// Null when no source can handle the name.
		return null;
	}

	public synchronized List<String> getSourceNames()
	{
		// A copy, so the caller can iterate it after the lock is released.
		return new ArrayList<String>(sources.keySet());
	}

	public synchronized int size()
	{
		return sources.size();
	}
}
