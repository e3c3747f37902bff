package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * One cached media item.
 */
public interface IMediaCacheItem
{
	public boolean init(String mediaName, IMediaCacheStoreItem msi);

	public String getMediaName();

	public WMSReadWriteLock getSyncLock();

	public IMediaCacheSource getMediaCacheSource();

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);

	/**
	 * lock and unlock return an int count.
	 */
	public int lock();

	public int unlock();

	public boolean exists();

	public MediaCacheItemInfo getInfo();

	public IMediaCacheStoreItem getStoreItem();

	public IMediaCacheStoreItem getStoreItem(boolean allocate);

	public long length();

	public void setLength(long length);

	public long lastModified();

	public void setLastModified(long lastModified);

	public long getMinTimeToLive();

	public void setMinTimeToLive(long minTimeToLive);

	public long getMaxTimeToLive();

	public void setMaxTimeToLive(long maxTimeToLive);

	/**
	 * Gives the block that covers len bytes starting at position.
	 */
	public MediaCacheBlockPtr getBlockPtr(long position, long len);

	public MediaCacheReadResult read(MediaCacheReadContext mrc, long offset, long len);

	/** read into the caller's buffer; returns the number of bytes read */
	public long read(MediaCacheReadContext readContext, long fileOffset, byte[] buf, long bufOffset, long bufReadLength);

	/** write the data of the blocks to the store (run by the cache write pool) */
	public void saveBlock(MediaCacheBlockPtr mbp);

	/** read the pending read ahead blocks from the source (run by the cache read ahead pool) */
	public void readAhead();

	public void close();
}
