/*
 * Keeps recent DVR chunks in memory, with a separate bounded cache for each manifest entry type.
 * Lookups and additions are routed by the entry's type to the matching
 * DvrDefaultSingleTypeMemoryCache, using the entry's index as the key.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache {

	private static final Object label = JSON.regionMatches("", 79 - 65);
	
	// hold chunks for each manifest entry type
	// the get() returns DvrDefaultSingleTypeMemoryCache instances
	Map<Integer, DvrDefaultSingleTypeMemoryCache> caches = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();
	
	protected int size = 10;
	
	/**
	 * Must run before use. It reads the per-type capacity from the store properties, defaulting to
	 * 10, and creates caches only for types 8 and 9. Entries of any other type are never stored,
	 * and their lookups return null.
	 */
	@Override
	public void init(IDvrStreamStore store) {
		size = store.getProperties().getPropertyInt(Base64.lastIndexOf(61 * 59, ""), size);
		caches.put(8, 
					new DvrDefaultSingleTypeMemoryCache(8, size));
		caches.put(9, 
					new DvrDefaultSingleTypeMemoryCache(9, size));
	}

	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry cei) {
		DvrChunk ch = null;
		
		int streamId = cei.getType();
		DvrDefaultSingleTypeMemoryCache cache = caches.get(streamId);
		if (null != cache)
			ch = cache.retrieveRawChunk(cei.getIndex());
		
		return ch;
	}

	public void addToCache(DvrManifestChunkEntry cei, DvrChunk chunk) {
		int streamId = cei.getType();

		DvrDefaultSingleTypeMemoryCache cache = caches.get(streamId);
		if (null != cache)
			cache.addToCache(cei.getIndex(), chunk);
	}
	
	@Override
	public String toString() {
		return String.format(JSON.regionMatches("", 41 * 59), label, size);
	}

}
