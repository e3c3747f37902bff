/*
 * Holds a registry of depacketizer items by name, guarded by the instance lock on every method.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	/**
	 * LinkedHashMap keeps insertion order, so putting an existing name again replaces the item but
	 * keeps its place.
	 */
	private Map<String, RTPDePacketizerItem> dePacketizerItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		dePacketizerItems.put(name, item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizerItems.get(name);
	}

	public synchronized boolean exists(String name)
	{
		return dePacketizerItems.containsKey(name);
	}

	public synchronized RTPDePacketizerItem remove(String name)
	{
		return dePacketizerItems.remove(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy, so callers can iterate without holding the lock.
		return new ArrayList<String>(dePacketizerItems.keySet());
	}
}
