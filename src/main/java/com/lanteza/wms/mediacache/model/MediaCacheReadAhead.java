package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Task of the cache read ahead pool: reads the pending read ahead blocks of an item.
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem item = null;

	public MediaCacheReadAhead(IMediaCacheItem item)
	{
		this.item = item;
	}

	public void run()
	{
		try
		{
			item.readAhead();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheReadAhead.class).error("MediaCacheReadAhead.run: " + item.getMediaName(), e);
		}
	}
}
