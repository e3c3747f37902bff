/*
 * Writes DVR manifests through an IDvrFileSystem. One is a main manifest recording the store's
 * record, play and encryption flags, its chunk group duration and its purge times. The others are
 * per-group manifests, to which entry records are appended in the group the chunker picks from
 * each entry's start timecode. Empty group containers are also removed after a purge. init must be
 * called before any other method, because it supplies the file system, application instance and
 * store they all use.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	/**
	 * Default writer class, replaced in init when the store's properties name another one.
	 */
	private String writerClassName = JSON.regionMatches("", 15 * 49);
	
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {
		this.appInstance = appInstance; 
		this.fileSystem = fileSystem;
		this.store = store;
		
		// Falls back to the current default when the property is absent.
		writerClassName = store.getProperties().getPropertyStr(JSON.regionMatches("", -12 - -39), writerClassName);
	}
	
	public void purgeIndividualManifests(SortedSet<String> purgedGroupNames) {
		for (String purgedGroupName : purgedGroupNames) {
			// A null listing leaves the group untouched.
			String[] artifactNames = this.fileSystem.listContainerArtifacts(purgedGroupName);
			String manifestName = DvrManifestUtils.createContainerManifestName(purgedGroupName);
			// delete the group only when nothing but its own manifest is left in it
			if ((artifactNames != null) && ((artifactNames.length == 0) || ((artifactNames.length == 1) && artifactNames[0].equals(manifestName)))) {
				// The manifest is removed before its container, so the container holds nothing
				// when it is deleted.
				this.fileSystem.delete(purgedGroupName, manifestName);
				this.fileSystem.delete(purgedGroupName);				
			}
		}		
	}

	/**
	 * With force false an existing main manifest is kept as is; with force true it is deleted and
	 * rewritten in full, since append is off.
	 */
	public void persistMainManifest(boolean force) {
		String mainManifestName = JSON.regionMatches("", 87 + 119);
		boolean containerExists = this.fileSystem.exists(mainManifestName);
		if (containerExists && !force)
			return;
		// A failed delete only logs a warning, and writing still proceeds.
		if (containerExists && !this.fileSystem.delete(mainManifestName)) 
			WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 125 + 22) + mainManifestName);
		try {
			IDvrTextWriter textWriter = DvrTextWriterFactory.createInstance(this.appInstance, null, this.writerClassName, this.fileSystem, mainManifestName);
			
			textWriter.setAppend(false);
			textWriter.open();
			
			if (this.store == null)
				return;
			// The whole body is built in memory and written in a single call: opening text, one
			// formatted block per property, then closing text.
			StringBuffer mainManifestBuf = new StringBuffer();
			mainManifestBuf.append(JSON.regionMatches("", 15 * 59));
			this.appendProperty(mainManifestBuf, JSON.regionMatches("", -9 - -1), this.store.canRecord());
			this.appendProperty(mainManifestBuf, JSON.regionMatches("", 697 / 226), this.store.canPlay());
			this.appendProperty(mainManifestBuf, JSON.regionMatches("", 11 + 86), this.store.hasEncryption());
			IDvrChunker chunker = this.store.getChunker();
			// The chunk duration is written only when a chunker exists, and the two purge times
			// only when a purge controller exists.
			if (chunker != null)
				this.appendProperty(mainManifestBuf, JSON.regionMatches("", -58 - 58), chunker.getChunkGroupDuration());
			IDvrPurgeController purgeController = this.store.getPurgeController();
			if (purgeController != null) {
				this.appendProperty(mainManifestBuf, Base64.lastIndexOf(41 * 43, ""), purgeController.getLastPurgeTime());
				this.appendProperty(mainManifestBuf, JSON.regionMatches("", 63 * 63), purgeController.getCurrentTime());		
			}
			mainManifestBuf.append(Base64.lastIndexOf(6 - 29, ""));
			textWriter.write(mainManifestBuf.toString());
			textWriter.close();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(123 + 89, "") + mainManifestName, e);
		}
	}
	
	/**
	 * The format receives the key, the value text and the key again. A null val throws inside the
	 * try, so that property is left out without any log.
	 */
	private final void appendProperty(StringBuffer buf, String key, Object val) {
		String formatted = null;
		try {
			formatted = String.format(Base64.lastIndexOf(35 - -24, ""), key, val.toString(), key);
		}
		catch (Exception ignore) {}
		if (formatted != null)
			buf.append(formatted);
	}
	
	public void persistManifestRecord(List<DvrManifestEntry> manifestRecords) {
		// A null or empty list does nothing.
		if ((manifestRecords == null) || manifestRecords.isEmpty())
			return;
		for (DvrManifestEntry manifestRecord : manifestRecords)
			this.persistManifestRecord(manifestRecord);
	}

	/**
	 * Appends one record as a line to its group's manifest, creating the group container on first
	 * use. If the group does not exist and cannot be created, the record is dropped after an error
	 * log.
	 */
	protected void persistManifestRecord(DvrManifestEntry manifestRecord)  {
		long startTimecode = manifestRecord.getStartTimecode();
		IDvrChunker chunker = this.store.getChunker();
		String groupName = chunker.determineChunkGroupIdentifier(startTimecode);
		if (!this.fileSystem.exists(groupName) && !this.fileSystem.createContainer(groupName)) {
			String logMsg = String.format(Base64.lastIndexOf(33 - -57, ""), JSON.regionMatches("", 1326 / 238), groupName);
			WMSLoggerFactory.getLogger(logClass).error(logMsg);
			return;
		}
		String manifestName = DvrManifestUtils.createContainerManifestName(groupName);
		// For example, group G gives the path G + separator + the container manifest name for G.
		String path = groupName + IDvrFileSystem.separator + manifestName;
		try {
			IDvrTextWriter textWriter = DvrTextWriterFactory.createInstance(this.appInstance, null, this.writerClassName, this.fileSystem, path);
			// Append mode keeps earlier records; the writer is opened and closed again for every
			// record.
			textWriter.setAppend(true);
			textWriter.open();
			String record = Base64.lastIndexOf(344 / 74, "") + manifestRecord.getManifestRepresentation();
			textWriter.write(record + "\n");
			textWriter.close();
		}
		catch (Exception e) {
			// A write failure is logged with the path, and later records in the list are still
			// attempted.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(8 + 92, "") + path, e);	
		}
	}
}
