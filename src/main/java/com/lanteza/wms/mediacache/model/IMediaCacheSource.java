/*
 * Declares a media source the cache reads from: name, description and source path, a name test,
 * block size, read-ahead and pass-thru settings, time-to-live bounds and methods that build cache
 * items, optionally from an existing store item.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A source of media for the cache (local files, HTTP origin ...).
 */
public interface IMediaCacheSource
{
	public String getName();

	public void setName(String name);

	public String getDescription();

	public String getBaseClass();

	public String getSourcePath();

	public void setSourcePath(String sourcePath);

	/**
	 * MediaCacheSources.getSource returns the first registered source whose canHandle is true, so
	 * when sources overlap the order of registration decides.
	 */
	public boolean canHandle(String mediaName);

	public int getDefaultBlockSize();

	public WMSProperties getProperties();

	public String getReaderClass();

	public MediaCache getMediaCache();

	public void setMediaCache(MediaCache mediaCache);

	public MediaCachePerformanceCounter getPerformanceCount();

	public long getMinTimeToLive();

	public long getMaxTimeToLive();

	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem);

	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem, long mediaLength, long mediaModifiedTime);

	public IMediaCacheItem newCacheItem(String mediaName);

	public boolean isReadAhead();

	public int getReadAheadThreshold();

	public boolean isPassThru();
}
