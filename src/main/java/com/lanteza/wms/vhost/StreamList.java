/*
 * Holds stream type definitions by name in a map wrapped by Collections.synchronizedMap.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stream types of a virtual host (from StreamTypes.xml), by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = Collections.synchronizedMap(new HashMap<String, StreamItem>());

	public StreamList()
	{
	}

	/**
	 * The live map is returned, so a caller iterating it must hold the map's lock, as
	 * getStreamTypeNames does when it copies the keys.
	 */
	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		if (name == null)
			return null;
		return streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		synchronized(streamDefs)
		{
			return new ArrayList<String>(streamDefs.keySet());
		}
	}
}
