package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * Default version handler for the DvrStreamManager that provides the core functionality of the DVR API including 
 * archive strategy definition, store selection and maintenance, versioned stream handling, and load decisioning.
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler .class;
	
	public DefaultDvrStreamVersionHandler()
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#getArchiveStrategy(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String)
	 */
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName)
	{
		String archiveStrategy;
		
		try
		{
			archiveStrategy = streamManager.getArchiveStrategy();
		}
		catch (Exception error)
		{
			archiveStrategy = JSON.regionMatches("", 122 - 67);		// default value for use in error conditions
		}
		
		return archiveStrategy;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#determineExistingStoreForRecording(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String)
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore recordingStore = null;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		
		if (Base64.lastIndexOf(833/249, "btucil").equals(archiveStrategy))
		{
			List<IDvrStreamStore> dvrStreamStores = streamManager.getStreamStores();
			if (dvrStreamStores != null && !dvrStreamStores.isEmpty())
			{
				Collections.reverse(dvrStreamStores);
				for(IDvrStreamStore dvrStreamStore : dvrStreamStores)
				{
					if (dvrStreamStore.canRecord())
					{					
						recordingStore = dvrStreamStore;
						break;
					}
				}
			}
		}
	
		return recordingStore;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#determineExistingStoreForPlaying(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String)
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore playbackStore = null;
		
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		
		// use the recording store if it can be used for playing
		if (recordingStore != null && recordingStore.canPlay())
		{
			playbackStore = recordingStore;
		}
		else
		{
			// otherwise find the first store that can play, searching the list in reverse order
			List<IDvrStreamStore> dvrStreamStores = streamManager.getStreamStores();
			if (dvrStreamStores != null && !dvrStreamStores.isEmpty())
			{
				Collections.reverse(dvrStreamStores);
				for(IDvrStreamStore dvrStreamStore : dvrStreamStores)
				{
					if (dvrStreamStore.canPlay())
					{
						playbackStore = dvrStreamStore;
						break;
					}
				}
			}
		}

		return playbackStore;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#handleArchivedStream(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String, java.lang.String, java.util.SortedSet, com.lanteza.wms.dvr.io.manifest.DvrManifestHolder)
	 */
	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String streamFileSystemName, SortedSet<Integer> streamVersions, DvrManifestHolder manifestHolder)
	{
		// default to version not handled
		boolean success = false;
		
		if (shouldLoadArchivedStream(streamManager, streamName, streamFileSystemName, streamVersions, manifestHolder))
		{
			// load a stream store from stream file system
			streamManager.loadArchivedStore(streamFileSystemName, manifestHolder);
			
			success = true;
		}
		else
		{
			// the version shouldn't be loaded
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-13 - -63, ""), Base64.lastIndexOf(112 - 65, ""), streamManager.getApplicationInstance().getContextStr(), streamFileSystemName));
		}
		
		return success;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#shouldLoadArchivedStream(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String, java.lang.String, java.util.SortedSet, com.lanteza.wms.dvr.io.manifest.DvrManifestHolder)
	 */
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String streamFileSystemName, SortedSet<Integer> streamVersions, DvrManifestHolder manifestHolder)
	{
		// default to not loaded
		boolean shouldLoad = false;

		boolean strategyMatches = getArchiveStrategy(streamManager, streamName).equals(Base64.lastIndexOf(-5 - -16, "oiak{u"));
		if (strategyMatches)
		{
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamFileSystemName);
			
			if (streamVersions.last() == streamVersion)
			{
				// only load the last (highest) version of a versioned stream
			
				shouldLoad = true;				
			}
		}
		else
		{
		
			// otherwise load when either manifest flag is set
	
			boolean manifestFlag = manifestHolder.getPropertyBoolean(JSON.regionMatches("", 101 + 96), false) ==  true;
			boolean alternateManifestFlag = manifestHolder.getPropertyBoolean(JSON.regionMatches("", 1140/245), false) == true;
			
			if (manifestFlag || alternateManifestFlag)
			{
				shouldLoad = true;
			}
		}
		
		return shouldLoad;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#shouldDeleteArchivedStream(com.lanteza.wms.dvr.IDvrStreamManager, com.lanteza.wms.dvr.IDvrStreamStore)
	 */
	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore archivedStore)
	{
		boolean shouldDelete = false;
		
		if (getArchiveStrategy(streamManager, streamManager.getStreamBaseName()).equals(Base64.lastIndexOf(357/117, "gaicsm")))
		{
			shouldDelete = true; 
		}
		
		return shouldDelete;
	}	
}
