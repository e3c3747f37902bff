/*
 * Keeps the cache's running totals of data read from the cache and from the source, plus hit and
 * miss counts, each in its own AtomicLong so threads add without a shared lock. Each getter reads
 * a single counter, so values read one after another are not one consistent snapshot.
 */
package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache hit/miss and byte counters.
 */
public class MediaCachePerformanceCounter
{
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong readSource = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();

	/**
	 * Each inc method adds with addAndGet and returns the new total, so concurrent updates are
	 * never lost; with a total of 100, incReadCache(50) returns 150. A negative argument lowers
	 * the count.
	 */
	public long incReadCache(long bytes)
	{
		return readCache.addAndGet(bytes);
	}

	public long incReadSource(long bytes)
	{
		return readSource.addAndGet(bytes);
	}

	public long incHitStore(long count)
	{
		return hitStore.addAndGet(count);
	}

	public long incHitPendingWrites(long count)
	{
		return hitPendingWrites.addAndGet(count);
	}

	public long incMissNotInCache(long count)
	{
		return missNotInCache.addAndGet(count);
	}

	public long incMissStoreFull(long count)
	{
		return missStoreFull.addAndGet(count);
	}

	public long incMissWriteFull(long count)
	{
		return missWriteFull.addAndGet(count);
	}

	public long getReadCache()
	{
		return readCache.get();
	}

	public long getReadSource()
	{
		return readSource.get();
	}

	public long getHitStore()
	{
		return hitStore.get();
	}

	public long getHitPendingWrites()
	{
		return hitPendingWrites.get();
	}

	public long getMissNotInCache()
	{
		return missNotInCache.get();
	}

	public long getMissStoreFull()
	{
		return missStoreFull.get();
	}

	public long getMissWriteFull()
	{
		return missWriteFull.get();
	}
}
