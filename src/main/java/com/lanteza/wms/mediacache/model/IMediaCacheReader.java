/*
 * Declares a reader over one cache item with open and close, length and modification time, random
 * access by seek and read, and links to its item and a per-reader opaque object.
 */
package com.lanteza.wms.mediacache.model;

/**
 * Reader of one cache item.
 */
public interface IMediaCacheReader
{
	public void open();

	public void close();

	public long length();

	public long lastModified();

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte[] buf, int offset, int len);

	public MediaCacheItemBase getMediaCacheItem();

	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem);

	public Object getOpaqueObject();

	public void setOpaqueObject(Object opaqueObject);
}
