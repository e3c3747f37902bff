/*
 * Keeps DVR recorder definitions in a map keyed by name. The getter returns the map itself, so
 * entries put into it are visible to the lookups.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

/**
 * The DvrRecorder definitions of a virtual host, by name.
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> defs = new HashMap<String, DvrRecorderItem>();

	public DvrRecorderList()
	{
	}

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return defs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		// A null name returns null without consulting the map.
		if (name == null)
			return null;
		return defs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		if (name == null)
			return false;
		return defs.containsKey(name);
	}
}
