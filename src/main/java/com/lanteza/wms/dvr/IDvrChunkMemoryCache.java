/*
 * In-memory cache of raw DVR chunks keyed by manifest chunk entry, bound to one stream store
 * through init.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry cei);
	public void addToCache(DvrManifestChunkEntry cei, DvrChunk chunk);
}
