package com.lanteza.wms.mediacache.model;

/**
 * Called for each item found while walking a cache store.
 */
public interface IMediaCacheStoreTraverseItem
{
	/**
	 * Called once for each stored item found in the store.
	 */
	public void onItem(IMediaCacheStoreItem storeItem);
}
