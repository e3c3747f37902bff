package com.lanteza.wms.mediacache.impl;

/**
 * Listener of per origin information added to or removed from a basic cache source.
 */
public interface IMediaCacheSourceBasicPerSourceInfoListener
{
	/**
	 * Called after an entry is added to the source.
	 */
	public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo sourceInfo);

	public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo sourceInfo);
}
