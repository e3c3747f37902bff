package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Maps a stream request (context and key) to the media name used in the cache.
 */
public interface IMediaCacheContextMapper
{
	/**
	 * Called once, from MediaCache.init, right after the mapper is created from its class name.
	 */
	public void init(MediaCache mediaCache);

	/**
	 * When a mapper is set, it fully replaces the default name building in MediaCache.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String ctx, String key, String extension);
}
