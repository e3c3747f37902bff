package com.lanteza.wms.mediacache.model;

/**
 * Listener of cache store creation and removal.
 */
public interface IMediaCacheStoreNotify
{
	public void onMediaCacheStoreCreate(MediaCacheStore store);

	/**
	 * Called on cache shutdown for every store.
	 */
	public void onMediaCacheStoreDestory(MediaCacheStore store);
}
