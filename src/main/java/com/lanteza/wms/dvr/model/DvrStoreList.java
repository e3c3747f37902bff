/*
 * Holds the DVR store definitions of a virtual host in a map keyed by store name.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR store definitions of a virtual host.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * Returns the live map, which is how definitions get added.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		// A null name gives null, or false below, without consulting the map.
		if (name == null)
			return null;
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		if (name == null)
			return false;
		return dvrStoreDefs.containsKey(name);
	}
}
