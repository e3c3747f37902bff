/*
 * Keeps packetizer definitions in a HashMap keyed by name; a null name returns null or false
 * without touching the map.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.HashMap;
import java.util.Map;

/**
 * The LiveStreamPacketizer definitions of a virtual host, by name.
 */
public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> defs = new HashMap<String, LiveStreamPacketizerItem>();

	public LiveStreamPacketizerList()
	{
	}

	/**
	 * Returns the backing map itself, so definitions are added or removed through it.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return defs;
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		if (name == null)
			return null;
		return defs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		if (name == null)
			return false;
		return defs.containsKey(name);
	}
}
