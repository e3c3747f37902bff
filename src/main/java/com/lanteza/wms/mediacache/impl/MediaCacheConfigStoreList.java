/*
 * Ordered list of store config entries that MediaCacheServerListener walks to build stores; log
 * writes each entry in braces at info level.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Store entries of the media cache configuration.
 */
public class MediaCacheConfigStoreList
{
	/**
	 * getItems returns this list directly, so callers share it and can change it.
	 */
	List<MediaCacheConfigStoreItem> items = new ArrayList<MediaCacheConfigStoreItem>();

	public List<MediaCacheConfigStoreItem> getItems()
	{
		return items;
	}

	public void addItem(MediaCacheConfigStoreItem item)
	{
		items.add(item);
	}

	public void log()
	{
		// Nothing is logged for an empty list.
		for (MediaCacheConfigStoreItem item : items)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info("{" + item.toString() + "}");
	}
}
