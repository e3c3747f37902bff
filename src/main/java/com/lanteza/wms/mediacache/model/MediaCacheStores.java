/*
 * Holds a list of cache stores and picks the one a new item should go to. Adding, clearing,
 * copying and choosing all lock the list. getNextStore returns the least full store that would
 * stay under 100 percent, or null if there is none.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheStores {

	private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();
	
	public MediaCacheStores()
	{
		
	}

	public void add(MediaCacheStore item)
	{
		synchronized(this.stores)
		{
			stores.add(item);
		}
	}
	
	public void clear()
	{
		synchronized(this.stores)
		{
			stores.clear();
		}
	}

	
	/**
	 * Returns a copy, so callers can iterate over it while others add or clear.
	 */
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> res = new ArrayList<MediaCacheStore>();
		synchronized(this.stores)
		{
			res.addAll(stores);
		}
		return res;
	}
	
	/**
	 * Stops each store's throttler; if one store fails, the error is logged and the rest still
	 * shut down.
	 */
	public void shutdown()
	{
		for(MediaCacheStore store:stores)
		{
			try
			{
				store.shutdown();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCacheStores.class).error(JSON.regionMatches("", 21*11), ex);
			}
		}
	}
	
	/**
	 * Starting the bar at 100 means a store that would be full is never chosen. On a tie the
	 * earlier store wins, since only a strictly lower percentage replaces the current choice.
	 */
	public MediaCacheStore getNextStore(long reqLen)
	{
		MediaCacheStore res = null;
		synchronized(this.stores)
		{
			int next = 100;
			for(MediaCacheStore store:stores)
			{
				if (store.getPercentFull(reqLen) < next)
				{
					next = store.getPercentFull(reqLen);
					res = store;
				}
			}
		}
		return res;
	}
	
}
