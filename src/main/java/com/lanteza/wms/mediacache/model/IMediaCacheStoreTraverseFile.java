package com.lanteza.wms.mediacache.model;

import java.io.File;

/**
 * Called for each file found while walking a cache store.
 */
public interface IMediaCacheStoreTraverseFile
{
	/**
	 * Called once for each file found in the store.
	 */
	public void onFile(File file);
}
