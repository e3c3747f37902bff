/*
 * Pairs a name-to-definition map with a separate list of names. Nothing here keeps the two in
 * step, so callers filling one through its getter must update the other.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streamer definitions of a virtual host, with the order they were configured in.
 */
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	private List<String> order = new ArrayList<String>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public List<String> getOrder()
	{
		return order;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		// A null name returns null without a lookup, even though a HashMap would accept a null
		// key.
		if (name == null)
			return null;
		return httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		if (name == null)
			return false;
		return httpStreamerDefs.containsKey(name);
	}
}
