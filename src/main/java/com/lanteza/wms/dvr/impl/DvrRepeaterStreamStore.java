package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;
	
	
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
		super.canRecord = false;
		super.canPlay = true;
		super.isRecording=false;
		super.isLive = false;
		super.isRecordingPaused=false;
	}
	
	public void init()
	{
		super.init();
	}
	
	protected void initializeStorageSystem()
	{
		// dummy
	}	
	
	protected void initPurgeController()
	{
		// no purge controller: this store does not remove any artifacts
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		// dummy - since the DvrRepeaterStreamStore is not storing any data, we cannot load a DvrChunk
		return null;
	}
	
	public void createManifest()
	{
		super.manifest = new DvrRepeaterManifest(this);	
		super.manifest.initialize();
	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> manifestEntries)
	{
		// since this implementation does not control any artifacts, this method does nothing.
	}
	
	public void setIsLive(boolean isLive)
	{
		super.isLive = isLive;
	}
	
	// Recording is not supported by this store; these methods only log a warning
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(13*63, ""), JSON.regionMatches("", 50-61), getContextStr()));
		return false; // it does not make sense to "canRecord"
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 400/89), Base64.lastIndexOf(1196/220, ""), getContextStr()));
		return false; // it does not make sense to "canRecord"
	}

	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 16+35), JSON.regionMatches("", -10-32), getContextStr()));
		return false; // it does not make sense to "canRecord"
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(45*15, ""), Base64.lastIndexOf(29*5, ""), getContextStr()));
		return false; // it does not make sense to "canRecord"
	}
}
