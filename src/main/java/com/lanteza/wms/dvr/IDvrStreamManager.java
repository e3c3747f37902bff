/*
 * Contract of the object that manages a live stream's DVR stores, extending the live packetizer
 * contract. It holds a recording store and a default streaming store among stores looked up by
 * stream id. It starts, stops, pauses and resumes recording, and each of these returns a store. It
 * takes chunk and onMetadata data to store, registers recording and store listeners, and declares
 * notify methods that mirror the listener callbacks. It also carries the repeater side: state
 * changes, initial manifests and attributes, manifest entries to add or purge, and heartbeat
 * items.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import java.util.List;

public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getStreamBaseName();
	public IDvrStreamStore getRecordingStreamStore();
	public IDvrStreamStore getDefaultStreamingStore();
	public void removeStreamStore(String streamId);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String streamId);
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore loadArchivedStore(String streamId, DvrManifestHolder params);
	public void resetStream(IMediaStream stream);
	public void resetStream();
	public boolean isRecording();
	public boolean isRecordingPaused();
	/**
	 * Takes the video, audio and timecode packet holders in one call, each with its own duration
	 * or offset argument, and returns storage info describing what was stored.
	 */
	public DvrChunkStorageInfo storeChunks(int minChunkDuration, DvrPacketHolder videoHolder, int minChunkFragmentDuration, DvrPacketHolder audioHolder, int timecodeOffset, DvrPacketHolder timecodeHolder);
	public boolean storeOnMetadata(long startTC, long endTC, AMFPacket metaData);
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	/**
	 * Counterpart of IDvrRecordingListener.timeReset; the store, both times and the time-map
	 * record are passed through to listeners of that type.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long value, long resetUnderflowValue, TimeMapRecord timeRecord);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean isComplete);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public void addRepeaterHeartBeatItem();
	/**
	 * Repeater calls name the repeater stream first. The two item getters below fill a list the
	 * caller supplies instead of returning one.
	 */
	public void stateChange(String repeaterStreamName, DvrStreamStoreState state);
	public void initialManifest(String repeaterStreamName, IDvrManifest manifest);
	public void initialManifestEnd(String repeaterStreamName);
	public void initialAttributes(String repeaterStreamName, int size);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> items);
	public void purgeManifestEntries(String repeaterStreamName, DvrManifestEntryRangeGroup group);
	public void addManifestEntries(String repeaterStreamName, List<DvrManifestEntry> entries, String eventListId);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long lastSequenceId);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public void setRecordingStreamStore(IDvrStreamStore streamStore);
	public void setDefaultStreamingStore(IDvrStreamStore streamStore);
	public void deleteArchivedStore(String streamId);
	public boolean canRecord();
	public void removeDvrRecordingListener(IDvrRecordingListener listener);
	public void addDvrStoreListener(IDvrStoreListener listener);
	public void removeDvrStoreListener(IDvrStoreListener listener);
	/**
	 * Counterparts of the IDvrStoreListener callbacks of the same names.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store);
	public void notifyDvrStreamStoreInit(IDvrStreamStore store);
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store);
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store);
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);
	public String getDvrFileSystemClass();
}
