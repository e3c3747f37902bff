package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Task of the cache write pool: saves the blocks read from the source to the store.
 */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem item = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem item, MediaCacheBlockPtr blockPtr)
	{
		this.item = item;
		this.blockPtr = blockPtr;
	}

	public void run()
	{
		// Failures are logged, not rethrown, so a failed block save ends only this task.
		try
		{
			item.saveBlock(blockPtr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheWriter.class).error("MediaCacheWriter.run: " + item.getMediaName(), e);
		}
	}
}
