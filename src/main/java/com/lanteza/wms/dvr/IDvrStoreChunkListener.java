/*
 * Callbacks around changes to a store's chunks: paired pre and post hooks for adding a chunk and
 * for purging a range group. Only the post-purge hook also receives the list of purged entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);

	public void postChunkAdded(IDvrStreamStore store);

	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgedEntryRangeGroup);

	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgedEntryRangeGroup, List<DvrManifestEntry> purgedEntries);
}
