/*
 * Keeps configured source items in a HashMap keyed by source name and logs them one entry at a
 * time.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	Map<String,MediaCacheConfigSourceItem> items = new HashMap<String,MediaCacheConfigSourceItem>();

	/**
	 * Returns the live map, so changes made through it are seen by every other method.
	 */
	public Map<String,MediaCacheConfigSourceItem> getItems()
	{
		return items;
	}
			
	/**
	 * A later put under the same name replaces the earlier item.
	 */
	public void putSource(String name, MediaCacheConfigSourceItem item)
	{
		items.put(name, item);
	}
		
	/**
	 * Returns null when no item has that name.
	 */
	public MediaCacheConfigSourceItem getSource(String name)
	{
		return items.get(name);
	}
	
	public boolean containsKey(String name)
	{
		return items.containsKey(name);
	}
	
	public void log()
	{
		// HashMap order is unspecified, so entries may log in a different order from insertion;
		// each entry is one brace-wrapped line holding the name, a helper string and the item's
		// toString.
		Iterator<String> sourceKeys = items.keySet().iterator();
		while(sourceKeys.hasNext())
		{
			String sourceName = sourceKeys.next();
			MediaCacheConfigSourceItem item = items.get(sourceName);
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{" + sourceName + JSON.regionMatches("", 30 + 63) + item.toString() + "}" );    				
		}
	}
	
}
