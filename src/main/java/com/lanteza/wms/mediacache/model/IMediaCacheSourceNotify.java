package com.lanteza.wms.mediacache.model;

/**
 * Listener of cache source creation and removal.
 */
public interface IMediaCacheSourceNotify
{
	public void onMediaCacheSourceCreate(IMediaCacheSource source);

	/**
	 * Called on cache shutdown for every source.
	 */
	public void onMediaCacheSourceDestory(IMediaCacheSource source);
}
