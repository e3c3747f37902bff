/*
 * Stream store that can both record and play, keeping chunk artifacts and manifest records in a
 * DVR file system built from a configurable class and a base path. initializeStorageSystem creates
 * that file system and the manifest writer. addManifestEntries adds entries to the inherited
 * manifest, then writes them through the writer. retrieveChunkFromDvrStore reads a chunk back by
 * its container and artifact name, and removeArtifacts deletes the files of chunk entries. The
 * purge controller is built by reflection from a configured class name.
 */
package com.lanteza.wms.dvr.impl;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Stream store that records: chunks and manifests are kept in the DVR file system of the stream.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	public static final String PROP_FILESYSTEMCLASS = "dvrFileSystemClass";

	public DvrRecordableStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
		super.canRecord = true;
		super.canPlay = true;
	}

	protected void initializeStorageSystem()
	{
		String basePath = null;
		// The base path comes first from the stream manager's DVR storage dir. Only if that yields
		// null does it come from the application's DVR context; with neither, null is passed to
		// the factory.
		if (dvrManager instanceof DvrStreamManagerBase)
			basePath = ((DvrStreamManagerBase)dvrManager).getDvrStorageDir();
		if (basePath == null && getAppInstance() != null && getAppInstance().getDvrApplicationContext() != null)
			basePath = getAppInstance().getDvrApplicationContext().getStorageDir();

		// The dvrFileSystemClass property picks the implementation; without the property, null is
		// passed to the factory.
		String fileSystemClass = properties.getPropertyStr(PROP_FILESYSTEMCLASS, null);
		fileSystem = DvrFileSystemFactory.createInstance(getAppInstance(), fileSystemClass, basePath, streamName);
		// Returns before the manifest writer is created, so this call leaves manifestWriter
		// untouched.
		if (fileSystem == null)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: no file system: " + basePath);
			return;
		}
		// Storage is created only when missing. A failed create is only logged, and the manifest
		// writer is still set up on this file system.
		if (!fileSystem.doesFileSystemExist() && !fileSystem.createFileSystem())
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: cannot create file system: " + fileSystem.getBasePath());

		manifestWriter = DvrManifestWriterFactory.createInstance(getAppInstance(), manifestPersisterClass, fileSystem, this);
	}

	protected void initPurgeController()
	{
		// Cleared first, so a blank class name, a class of the wrong type or a reflection failure
		// all leave no purge controller.
		purgeController = null;
		if (StringUtils.isEmpty(purgeControlClass))
			return;
		try
		{
			Object obj = Class.forName(purgeControlClass).newInstance();
			if (obj instanceof IDvrPurgeController)
				purgeController = (IDvrPurgeController)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initPurgeController[" + getContextStr() + "]: not a purge controller: " + purgeControlClass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initPurgeController[" + getContextStr() + "]: " + purgeControlClass, e);
		}
	}

	public void createManifest()
	{
		super.manifest = new DvrManifestBase(this);
		super.manifest.initialize();
	}

	/**
	 * Adds the entries to the manifest and persists them (and the main manifest) in the file system.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		super.addManifestEntries(entries);
		// Persists only non-empty batches: the main manifest first (not forced), then the records.
		// Without a writer nothing is persisted here.
		if (manifestWriter != null && entries != null && !entries.isEmpty())
		{
			manifestWriter.persistMainManifest(false);
			manifestWriter.persistManifestRecord(entries);
		}
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		if (chunkEntry == null)
			return null;
		DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
		if (artifact == null)
			return null;
		// The media name joins container and artifact with the separator, so container dir and
		// artifact chunk1 give dir/chunk1.
		String mediaName = artifact.container + IDvrFileSystem.separator + artifact.artifact;
		return DvrChunkReaderUtils.retrieveChunk(this, getAppInstance(), mediaName);
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries == null || fileSystem == null)
			return;
		for (DvrManifestEntry entry : manifestEntries)
		{
			// Only chunk entries with an artifact have a file to delete; other entry kinds, and
			// chunk entries without an artifact, are skipped.
			if (!(entry instanceof DvrManifestChunkEntry))
				continue;
			DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			// Deletes only files that exist. A failed delete is logged as a warning and the loop
			// goes on with the next entry.
			if (fileSystem.exists(artifact.container, artifact.artifact) && !fileSystem.delete(artifact.container, artifact.artifact))
				WMSLoggerFactory.getLogger(logClass).warn("DvrRecordableStreamStore.removeArtifacts[" + getContextStr() + "]: cannot delete: " + artifact);
		}
	}
}
