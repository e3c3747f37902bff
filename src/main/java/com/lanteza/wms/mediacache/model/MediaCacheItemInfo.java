/*
 * Holds a mutable snapshot of one cache item's state as plain fields with getters and setters. No
 * method checks or derives a value, so every field stays at zero or false until the caller sets
 * it. No access is synchronized, so one thread should fill an instance before it is handed on.
 */
package com.lanteza.wms.mediacache.model;

/**
 * Snapshot of the state of a cache item (used by the cache garbage collection and monitoring).
 */
public class MediaCacheItemInfo
{
	private int pendingReadAheadCount = 0;
	private int readerSize = 0;
	private long pendingWriteCount = 0;
	private boolean active = false;
	private long lastRelease = 0;
	private boolean inStore = false;
	/**
	 * Zero until set, which reads the same as an item of length zero.
	 */
	private long length = 0;
	private long minTimeToLive = 0;
	private long maxTimeToLive = 0;

	public int getPendingReadAheadCount()
	{
		return pendingReadAheadCount;
	}

	public void setPendingReadAheadCount(int pendingReadAheadCount)
	{
		this.pendingReadAheadCount = pendingReadAheadCount;
	}

	public int getReaderSize()
	{
		return readerSize;
	}

	public void setReaderSize(int readerSize)
	{
		this.readerSize = readerSize;
	}

	public long getPendingWriteCount()
	{
		return pendingWriteCount;
	}

	public void setPendingWriteCount(long pendingWriteCount)
	{
		this.pendingWriteCount = pendingWriteCount;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public long getLastRelease()
	{
		return lastRelease;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public boolean isInStore()
	{
		return inStore;
	}

	public void setInStore(boolean inStore)
	{
		this.inStore = inStore;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
}
