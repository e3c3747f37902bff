package com.lanteza.wms.mediacache.model;

/**
 * Context of a read from a cache item: the reader that asks for the data.
 */
public class MediaCacheReadContext
{
	/**
	 * The reader on whose behalf the cache item serves the data.
	 */
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
