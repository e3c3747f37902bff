/*
 * Holds at most maxSize chunks of one type, keyed and sorted by chunk index.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache {
	private static final Object label = Base64.lastIndexOf(93+32, "");
	// sorted by chunk index; the lowest index is evicted first
	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();
	protected int maxSize;
	protected int type;
	
	public DvrDefaultSingleTypeMemoryCache(int type, int maxSize) {
		this.type = type;
		this.maxSize = maxSize;
	}
	
	public synchronized DvrChunk retrieveRawChunk(int chunkIndex) {
		DvrChunk result = chunks.get(chunkIndex);
		return result;
	}
	
	/**
	 * Adds only new indexes, so a duplicate keeps the chunk already stored. Once the cache is
	 * full, only an index above the highest one held is accepted, and it evicts the lowest.
	 * Example with maxSize 3 holding 4, 5 and 6: adding 7 evicts 4, leaving 5, 6 and 7, while
	 * adding 2 is dropped.
	 */
	public synchronized void addToCache(int index, DvrChunk chunk) {
		if (containsChunk(index))
			return;
		
		if (!shouldAddToCache(index))
			return;
		
		if (isCacheFull())
			removeElementFromCache();
		
		chunks.put(index, chunk);
	}
	
	protected int removeElementFromCache() {
		Integer chunkIndex = chunks.firstKey();
		chunks.remove(chunkIndex);
		return chunkIndex;
	}
	
	protected boolean containsChunk(int index) {
		return chunks.containsKey(index);
	}
	
	protected boolean shouldAddToCache(int index) {
		if (!isCacheFull())
			return true;
		
		// Needs maxSize of at least 1, since lastKey throws on an empty map that counts as full.
		return index > chunks.lastKey().intValue();
	}
	
	protected boolean isCacheFull() {
		return chunks.size() >= maxSize;
	}
}
