/*
 * Writes a store's manifest to its file system once bound by init. It persists the main manifest
 * (optionally forced) and batches of manifest records, and removes per-group manifests for purged
 * group names.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void purgeIndividualManifests(SortedSet<String> purgedGroupNames);
	public void persistMainManifest(boolean force);
	public void persistManifestRecord(List<DvrManifestEntry> manifestRecords);
}
