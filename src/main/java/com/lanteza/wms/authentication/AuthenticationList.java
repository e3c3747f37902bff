/*
 * Maps authentication method names to their items in insertion order. Each access is synchronized
 * on the list.
 */
package com.lanteza.wms.authentication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Authentication methods of a virtual host by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem get(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getNames()
	{
		// Returns a snapshot of the names in insertion order; later changes to the list do not
		// affect it.
		return new ArrayList<String>(items.keySet());
	}
}
