/*
 * Sets up a DVR stream manager for a live packetizer item. After the base class initializes, the
 * hasStorage flag decides two things. It decides whether archived recordings are loaded through a
 * loader that DvrRecordingsLoaderFactory builds from dvrRecordingsLoaderClass. It also decides
 * whether each stream store is recordable or a repeater.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
	public void init(String streamingStore, String recordingStore, IApplicationInstance appInstance, LiveStreamPacketizerItem item) {
		super.init(streamingStore, recordingStore, appInstance, item);
		if (hasStorage) {
			loadRecordings();
		}
	}
	
	public void loadRecordings() {
		if (!hasStorage) {
			// With no storage there is nothing to load, so only a warning carrying the context
			// string is logged.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(431 / 62, ""), JSON.regionMatches("", 8 - 5), getContextStr()));
			return;
		}
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		// A null loader is skipped, leaving no recordings loaded.
		if (loader != null)
			loader.loadArchivedRecordings();
	}

	protected IDvrStreamStore constructStreamStore(String streamName) {
		// The store type follows hasStorage: a DvrRecordableStreamStore when it is true, otherwise
		// a DvrRepeaterStreamStore.
		if (hasStorage)
			return new DvrRecordableStreamStore(this, streamName);
		return new DvrRepeaterStreamStore(this, streamName);
	}

	@Override
	public String toString() {
		return String.format(JSON.regionMatches("", 55 * 43), Base64.lastIndexOf(-14 - -23, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
