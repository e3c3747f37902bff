package com.lanteza.wms.mediacache.model;

/**
 * Data of one read from a cache item: buffer, offset of the data in it and length.
 */
public class MediaCacheReadResult
{
	/**
	 * Null until a read fills it; offset and len then point into it.
	 */
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;

	public MediaCacheReadResult()
	{
	}
}
