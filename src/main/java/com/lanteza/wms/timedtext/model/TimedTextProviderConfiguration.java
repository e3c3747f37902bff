/*
 * Keeps a vhost's timed text definitions in five maps keyed by name. Each map is a LinkedHashMap,
 * so iterating it follows the order its entries were put in. The map getters hand out the live
 * maps, which the code reading the configuration fills directly. The single-name lookups and the
 * contains check read those same maps.
 */
package com.lanteza.wms.timedtext.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

/**
 * The timed text types, output types, live ingest types and VOD/live providers a vhost defines.
 */
public class TimedTextProviderConfiguration
{
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new LinkedHashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new LinkedHashMap<String, TimedTextOutputTypeItem>();
	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = new LinkedHashMap<String, TimedTextLiveIngestTypeItem>();
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new LinkedHashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new LinkedHashMap<String, LiveTimedTextProviderItem>();

	public TimedTextProviderConfiguration()
	{
	}

	/**
	 * Returns the map itself, not a copy, so entries put through it are what later
	 * getTimedTextTypeDef calls find.
	 */
	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	/**
	 * Returns null for a name that was never put into the map.
	 */
	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.get(name);
	}

	/**
	 * Ingest types have only this whole-map getter; look one up by name through the returned map.
	 */
	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return timedTextLiveIngestTypeDefs;
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.get(name);
	}

	/**
	 * True only for a name in the VOD map; a live provider with the same name does not count.
	 */
	public boolean containsVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.containsKey(name);
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}

	public LiveTimedTextProviderItem getLiveTimedTextProviderDef(String name)
	{
		return liveTimedTextProviderDefs.get(name);
	}
}
