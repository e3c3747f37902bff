package com.lanteza.wms.mediacache.model;

/**
 * Common state of cache item readers: the item, the read position and an object the item keeps per reader.
 */
public class MediaCacheReaderBase
{
	protected MediaCacheItemBase mediaCacheItem = null;
	/**
	 * Only stored: seek does no bounds check against the item, so callers keep it in range.
	 */
	protected long pos = 0;
	/**
	 * Kept for the cache item; this class never reads or interprets it.
	 */
	protected Object opaqueObject = null;

	public MediaCacheItemBase getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}
}
