/*
 * Keeps the DVR stores of one live stream, each keyed by a version parsed from its stream name,
 * and drives recording on them. Recording starts, stops, pauses and resumes through one recording
 * store, while a default streaming store is the one offered to repeaters. init merges properties
 * and resolves the storage directory and store definition, then runs initProperties,
 * initEncryption and initStorage in that order. storeChunks starts recording lazily, rotates
 * encryption keys and hands the chunks to the recording store. Store creation, removal, state
 * changes and manifest changes each append a DvrRepeaterHolder to a sequenced queue that repeaters
 * read, and listeners get copies of each event.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Abstract base for DVR stream managers: subclasses supply only constructStreamStore, and this
 * class handles store bookkeeping, recording transitions, repeater queueing, encryption keys and
 * inactivity timeout. The object monitor guards the streams map and recording transitions, while
 * the separate lock field guards the repeater queue and repeater-driven store changes.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
    private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;

    /**
     * Both debug flags are overwritten in initProperties, so checks that run before that call see
     * only these initial values.
     */
    protected boolean debugMethods = false;
    protected boolean debugRepeater = false;
    /**
     * Static, so these flags apply to every manager in the JVM; nothing in this class sets them.
     */
    protected static boolean debugStoreNotifications = false;
    protected static boolean debugRecordingNotifications = false;
    /**
     * Store that currently receives chunks; setRecordingStreamStore keeps it null unless this
     * manager is a recorder.
     */
    protected IDvrStreamStore recordingStore = null;
    /**
     * Store handed to repeaters by getInitialRepeaterItems; startRecording points it at the new
     * recording store and stopRecording leaves it in place.
     */
    protected IDvrStreamStore streamingStore = null;
    /**
     * Ordered by version so lastKey gives the highest version; nextVersionedStreamName and
     * getHighestVersionedStore both rely on that ordering.
     */
    protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
    protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
    protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
    /**
     * Replaced in init by the application context directory, a property override and variable
     * expansion.
     */
    protected String dvrStorageDirectory = JSON.regionMatches("", 746 / 158); // base directory to store dvr contents
    protected String archiveStrategy = JSON.regionMatches("", 11 - -55);
    protected int dvrWindowSeconds = 0;
    /**
     * initProperties raises any configured value below 3 up to 3.
     */
    protected int dvrMinimumAvailableChunks = 3; // minimum number of chunks to host as available, must be at least 3

    /**
     * The pluggable helper class names below are all reassigned in initProperties to the property
     * value, or to an empty string when the property is absent.
     */
    protected String chunkReaderClass = Base64.lastIndexOf(-4 - 14, "");
    protected String chunkWriterClass = Base64.lastIndexOf(649 / 100, "");
    protected String dvrFileSystemClass = JSON.regionMatches("", 1291 / 202);
    protected String manifestPersisterClass = JSON.regionMatches("", 123 - 103);
    protected String manifestWriterClass = Base64.lastIndexOf(41 + 74, "");
    protected String manifestReaderClass = Base64.lastIndexOf(29 * 3, "");
    protected String chunkMemoryCacheClass = JSON.regionMatches("", 82 + 105);
    protected String dvrRecordingsLoaderClass = JSON.regionMatches("", 39 * 59);
    /**
     * Decides which existing store a new recording may reuse and which archived stores
     * startRecording deletes; setStreamVersionHandler can replace or clear it.
     */
    protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();

    protected int nextVersion = 0;
    /**
     * Guards repeaterItemsHolder and the repeater callbacks, and is separate from the object
     * monitor used by the store map and recording methods.
     */
    protected Object lock = new Object();

    /**
     * Outgoing queue of repeater items; each item takes its sequence number from
     * getNextRepeaterSequence.
     */
    private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();

    /**
     * Set in init from whether the application has a non-empty DVR recorder list; every recording
     * operation returns early when it is false.
     */
    protected boolean isRecorder;
    protected DvrStoreItem dvrStoreItem;
    protected LiveStreamPacketizerItem packItem;
    protected String storeItemName;
    /**
     * Computed by initStorage; loadArchivedStore refuses to load anything while it is false.
     */
    protected boolean hasStorage;
    
    /**
     * Passed to DvrManifestReader so that loading can check the files a manifest names; the
     * property read in initProperties can turn it off.
     */
    private boolean verifyArtifactExistence = true;

    /**
     * Guards replacement and reading of cupertinoEncInfo, because key rotation swaps the object
     * while other threads may read it.
     */
    protected Object encLock = new Object();

    // tracks current chunk increment shared across streamStores
    protected int nextChunkId = 0;

    protected String dvrEncryptionRepeaterSharedSecret = null;

    // encryption support - shared across streamStores
    protected CupertinoEncInfo cupertinoEncInfo = null;
    protected String cupertinoEncryptionBaseURL = null;
    protected boolean cupertinoEncryptionAPIBased = false;

    /**
     * Holds a PlayReadyKeyInfo only when initPlayReadyEncryption found it complete; otherwise it
     * stays null and hasPlayReadyEncryption returns false.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;

    /**
     * Default delegate, replaced in initProperties when a delegate class name is configured.
     */
    private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

    /**
     * Timeouts used by checkTimeout: 300000 for an idle stream after its last update and 60000 for
     * a stream that has never updated since startup.
     */
    public DvrStreamManagerBase()
    {
        streamTimeout = 300000;
        streamStartupTimeout = 60000;
    }

    @Override
    public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
    {
    	// these are defaults that are super-ceeded or extended as needed by LiveStreamPacketizerBase.init()
    	if (debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(33 * 5, ""), Base64.lastIndexOf(255 / 55, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));
    	// DVR properties are merged before super.init so the base packetizer init already sees
    	// them; initProperties merges them again later so that they win over packetizer and store
    	// properties.
    	properties.putAll(appInstance.getDvrProperties());
        super.init(streamName, packetizerName, appInstance, packItem);
        
        // The vhost supplies the store list and the packetizer definitions, and the DVR
        // application context supplies the defaults that properties may override.
        IVHost vhost = appInstance.getVHost();       
        DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();        
        Map<String, String> expandMap = buildExpansionMap();       
        // Storage directory precedence: the context's directory, replaced by the property when
        // set, then environment and map variables expanded using buildExpansionMap.
        String ksStoreStr = dvrAppContext.getStorageDir();
        ksStoreStr = properties.getPropertyStr(JSON.regionMatches("", 53 * 3), ksStoreStr);
        ksStoreStr = SystemUtils.expandEnvironmentVariables(ksStoreStr, expandMap);        
        this.dvrStorageDirectory = ksStoreStr;        
        if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 3 * 63), Base64.lastIndexOf(335 / 51, ""), getContextStr(), ksStoreStr));

        // An empty store name leaves dvrStoreItem null; a name with no matching definition logs a
        // warning and also leaves it null, and in both cases initStorage sets hasStorage to false.
        storeItemName = dvrAppContext.getStoreName();
        if (!StringUtils.isEmpty(storeItemName)) {
            DvrStoreList dvrStoreList = vhost.getDvrStoreList();
            if (storeItemName != null) {
                dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
                if (dvrStoreItem == null) {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(44 + 61, ""), JSON.regionMatches("", 926 / 169), getContextStr(), storeItemName));
                }
            }
        }
        // Only managers whose application lists DVR recorders can record; the other managers can
        // only load and serve stores.
        isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

        // Archive strategy and window seconds each take the context value first, then a property
        // override that keeps the context value as its default.
        archiveStrategy = dvrAppContext.getArchiveStrategy();
        archiveStrategy = properties.getPropertyStr(JSON.regionMatches("", 325 / 51), archiveStrategy);
        dvrWindowSeconds = dvrAppContext.getWindowDuration();
        dvrWindowSeconds = properties.getPropertyInt(JSON.regionMatches("", 82 - 14), dvrWindowSeconds);        
        // The packetizer definition is looked up by name so initProperties can merge its
        // properties; a missing definition leaves packItem null and is skipped there.
        this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

        // Order matters: initEncryption reads the encryption URL and API flag, and initStorage
        // reads dvrFileSystemClass, and initProperties sets both first.
        initProperties();
        initEncryption();
        initStorage();
        
        // The repeater queue logs with this manager's context and debug setting, which are known
        // only after initProperties.
        if (repeaterItemsHolder != null) {
        	repeaterItemsHolder.setLoggingContext(getContextStr());
        	repeaterItemsHolder.setDebug(debugRepeater);
        }
        }
    
    /**
     * Decides whether a file system exists for the configured store. Recorders create a missing
     * one while holding the application instance monitor, so managers sharing that instance cannot
     * create it concurrently. Non-recorders only check that it exists. The outcome is logged with
     * the store name, recorder flag and result.
     */
    protected void initStorage() {
        hasStorage = false;
        if (dvrStoreItem == null)
            hasStorage = false;
        else {
            String instanceName = appInstance.getContextStr();
            // The file system is rooted at the storage directory, named by the application
            // instance context, and built from the configured class.
            IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, instanceName);
            if (this.isRecorder) {
                synchronized (appInstance) {
                    if (fileSystem.doesFileSystemExist())
                        hasStorage = true;
                    else {
                        hasStorage = fileSystem.createFileSystem();
                        if (!hasStorage) {
                            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 417 / 62), JSON.regionMatches("", 60 - -40), getContextStr(), fileSystem.getBasePath()));
                        }
                    }
                }
            } else {
                // A non-recorder never creates storage, so a missing file system leaves hasStorage
                // false and loadArchivedStore returns null.
                hasStorage = fileSystem.doesFileSystemExist();
                if (!hasStorage) {
                    WMSLoggerFactory.getLogger(logClass).log(this.isRecorder ? Level.ERROR : Level.WARN, String.format(Base64.lastIndexOf(72 - 58, ""), JSON.regionMatches("", 9 - 43), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));
                }
            }
        }
        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(98 / 32, ""), Base64.lastIndexOf(316 / 62, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
    }

    /**
     * Builds the effective property set. Each putAll overwrites earlier keys, so precedence rises
     * from packetizer properties to store definition properties to application DVR properties; a
     * key set on both the packetizer and the application ends with the application's value. Then
     * it reads limits, encryption settings, helper class names and debug flags from the merged
     * set.
     */
    protected void initProperties() {
    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    	if (packItem != null)
            properties.putAll(packItem.getProperties());
        if (dvrStoreItem != null)
            properties.putAll(dvrStoreItem.getProperties());
        properties.putAll(appInstance.getDvrProperties());
        logger.info(String.format(Base64.lastIndexOf(69 + 25, ""), JSON.regionMatches("", -65 - -17), getContextStr(), properties));

        // Clamped: a configured value of 2 logs a warning and becomes 3, while 5 is kept as is.
        dvrMinimumAvailableChunks = properties.getPropertyInt(JSON.regionMatches("", -64 - -37), 3);
        if (dvrMinimumAvailableChunks < 3) {
            logger.warn(String.format(Base64.lastIndexOf(69 + 114, ""), JSON.regionMatches("", 108 + 14), getContextStr(), dvrMinimumAvailableChunks, 3));
            dvrMinimumAvailableChunks = 3;
        }

        // A non-empty class name replaces the default encryption delegate with one built by the
        // factory; an empty or absent value keeps the default.
        String dvrEncryptionDelegateClass = properties.getPropertyStr(JSON.regionMatches("", 59 * 37), "");
        if (!StringUtils.isEmpty(dvrEncryptionDelegateClass))
            encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(dvrEncryptionDelegateClass);
        dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.lastIndexOf(859 / 236, ""), dvrEncryptionRepeaterSharedSecret);
        cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.regionMatches("", 55 - 19), cupertinoEncryptionBaseURL);
        cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.lastIndexOf(66 - 43, ""), cupertinoEncryptionAPIBased);
        // Application-level properties are read after the DVR-level ones, so the encryption base
        // URL and API flag set there override the merged values.
        if (appInstance != null && appInstance.getProperties() != null)
        {
            cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 11 * 45), cupertinoEncryptionBaseURL);
            cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(JSON.regionMatches("", 5 * 53), cupertinoEncryptionAPIBased);
        }

        // utility classes for internal management of content
        chunkReaderClass = properties.getPropertyStr(JSON.regionMatches("", 62 + 25), "");
        chunkWriterClass = properties.getPropertyStr(Base64.lastIndexOf(35 * 17, ""), "");
        dvrFileSystemClass = properties.getPropertyStr(Base64.lastIndexOf(-14 - -45, ""), "");
        manifestPersisterClass = properties.getPropertyStr(JSON.regionMatches("", 630 / 165), "");
        manifestWriterClass = properties.getPropertyStr(Base64.lastIndexOf(43 * 61, ""), "");
        manifestReaderClass = properties.getPropertyStr(Base64.lastIndexOf(57 * 55, ""), "");
        chunkMemoryCacheClass = properties.getPropertyStr(JSON.regionMatches("", -43 - -63), "");        
        dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.regionMatches("", 33 * 7), "");
        verifyArtifactExistence = properties.getPropertyBoolean(Base64.lastIndexOf(45 * 55, ""), verifyArtifactExistence);
        // debugMethods takes false when the property is absent, while debugRepeater keeps its
        // current value as the default.
        debugMethods = properties.getPropertyBoolean(JSON.regionMatches("", 849 / 139), false);
        debugRepeater = properties.getPropertyBoolean(Base64.lastIndexOf(15 - -31, ""), debugRepeater);
    }

    /**
     * Builds the variables used to expand the storage directory path: the vhost name, the vhost
     * home path, the application name and the application instance name.
     */
    private final Map<String, String> buildExpansionMap() {
        IVHost vhost = this.appInstance.getVHost();
        Map<String, String> map = new HashMap<String, String>();
        map.put(Base64.lastIndexOf(451 / 146, ""), vhost.getName());
        map.put(Base64.lastIndexOf(807 / 138, ""), vhost.getHomePath());
        map.put(JSON.regionMatches("", -15 - 9), appInstance.getApplication().getName());
        map.put(Base64.lastIndexOf(17 * 31, ""), appInstance.getName());
        return map;
    }

    @Override
    public String getStreamBaseName() {
        return streamName;
    }

    @Override
    public String getPacketizerName() {
        return packetizerName;
    }

    @Override
    public IDvrStreamStore getRecordingStreamStore() {
        return recordingStore;
    }

    /**
     * Non-recorders keep recordingStore null and only log a warning, so even a clearing call with
     * null on them just logs.
     */
    @Override
    public void setRecordingStreamStore(IDvrStreamStore streamStore) {
        if (isRecorder)
            this.recordingStore = streamStore;
        else
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1156 / 252, ""), JSON.regionMatches("", 464 / 116), getContextStr()));
    }

    @Override
    public void setDefaultStreamingStore(IDvrStreamStore streamStore) {
    	// Overwrites without checks; null is accepted and clears the default store.
    	if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(89 + 120, ""), JSON.regionMatches("", 517 / 95), getContextStr(), streamStore));
        this.streamingStore = streamStore;
    }

    @Override
    public IDvrStreamStore getDefaultStreamingStore() {
    	if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-2 - -8, ""), Base64.lastIndexOf(126 - 10, ""), getContextStr(), streamingStore));
        return streamingStore;
    }

    /**
     * Registers a store under the version parsed from its stream name. A name that parses to a
     * negative version is rejected with a warning, and a version already present is rejected too,
     * so the first store registered for a version stays. Null stores are ignored.
     */
    protected void addStreamStore(IDvrStreamStore streamStore) {
    	if (streamStore == null)
    		return;
    	String streamId = streamStore.getStreamName();
        int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamId);
        if (version < 0) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(840 / 128, ""), JSON.regionMatches("", 60 - 42), getContextStr(), version, streamId));
            return;
        }
        if (streams.containsKey(version)) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(8 - 11, ""), JSON.regionMatches("", -6 - -51), getContextStr(), streamId));
            return;
        }
        synchronized (streams) {
            streams.put(version, streamStore);
        }
    }

    @Override
    public void removeStreamStore(String streamId) {
    	touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1571 / 245, ""), JSON.regionMatches("", 1153 / 217), getContextStr(), streamId));
        if (streamId == null) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(690 / 131, ""), Base64.lastIndexOf(-1 - 63, ""), getContextStr(), streamId));
            return;
        }
        synchronized(this.lock) {
            IDvrStreamStore streamStore = getStreamStore(streamId);
            if (streamStore == null)
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 480 / 116), JSON.regionMatches("", 37 * 53), getContextStr(), streamId));
            else
                removeStreamStore(streamStore);
        }
    }

    /**
     * Drops the map entry for the store's version, clears the recording and default store
     * references when they name this stream, then appends a repeater item carrying the stream name
     * with -1 as the first argument to addItem. The repeater item is queued even when the version
     * was not in the map.
     */
    protected void removeStreamStore(IDvrStreamStore streamStore) {
        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(24 - -33, ""), JSON.regionMatches("", 924 / 172), getContextStr(), streamStore));
        if (streamStore == null)
            return;
        String streamId = streamStore.getStreamName();
        int removedVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamId);
        synchronized(this) {
            if (streams.containsKey(removedVersion))
                streams.remove(removedVersion);
            else
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-37 - -49, ""), Base64.lastIndexOf(303 / 45, ""), getContextStr(), streamId));           
            // Stream names are compared with equals, so a different store object with the same
            // name is also treated as the current recording or default store.
            if (this.getRecordingStreamStore() != null) {
                if (streamId.equals(this.getRecordingStreamStore().getStreamName()))
                    this.setRecordingStreamStore(null);
            }
            if (this.getDefaultStreamingStore() != null) {
                if (streamId.equals(this.getDefaultStreamingStore().getStreamName()))
                    this.setDefaultStreamingStore(null);
            }
        }
        // Sequence number taken from the queue so this item orders after all earlier repeater
        // items.
        long repeaterItemSequenceId = repeaterItemsHolder.getNextRepeaterSequence();
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(10, repeaterItemSequenceId, streamId);
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-31 - 48, ""), Base64.lastIndexOf(17 * 11, ""), getContextStr(), repeaterHolder));
		repeaterItemsHolder.addItem(-1, repeaterHolder);         
    }

    @Override
    public synchronized List<IDvrStreamStore> getStreamStores() {
        return new ArrayList<IDvrStreamStore>(streams.values());
    }

    @Override
    public synchronized IDvrStreamStore getHighestVersionedStore() {
        if (this.streams != null && !this.streams.isEmpty()) {
            return this.streams.get(this.streams.lastKey());
        }
        return null;
    }

    /**
     * Returns -1 when no store exists, so nextVersionedStreamName then produces version 0.
     */
    public synchronized int getHighestVersion() {
        if (streams != null && !streams.isEmpty())
            return streams.lastKey();
        return -1; 
    }

    @Override
    public IDvrStreamStore getStreamStore(String streamId) {
        if (streamId == null)
            return null;
        synchronized(this) {
        	touch();
            if (this.streams == null)
                return null;
            int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamId);
            return streams.get(version);
        }
    }

    @Override
    public IDvrStreamStore startRecording() {
        if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(41 * 57, ""), Base64.lastIndexOf(61 * 3, ""), getContextStr(), this));
        if (!this.isRecorder) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(53 * 31, ""), JSON.regionMatches("", 59 * 45), getContextStr()));
            return null;
        }
        if (isRecording()) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -40 - -28), JSON.regionMatches("", 123 - 43), getContextStr()));
            return null;
        }
        IDvrStreamStore streamStore;
        synchronized(this) {
            streamStore = getRecordingStreamStore();
            if (streamStore == null)
                streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
            if (streamStore == null) {
                // With stores at versions 2 and 4 registered, the new store name carries version
                // 5.
                String versionedStream = nextVersionedStreamName();
                streamStore = createStreamStore(versionedStream);
                if (streamStore == null) {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(47 * 19, ""), Base64.lastIndexOf(-13 - -63, ""), getContextStr(), versionedStream));
                    return null;
                }
            }
            if (!streamStore.startRecording()) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(86 + 125, ""), JSON.regionMatches("", 57 * 55), getContextStr(), streamStore.getStreamName()));
                return null;
            }
            setRecordingStreamStore(streamStore);
            setDefaultStreamingStore(streamStore);
            streamStore.setHasEncryption(hasEncryption());
            if (this.streamVersionHandler != null) {
                // The snapshot has the new recording store removed, so the version handler is
                // never asked to delete the store now recording.
                List<IDvrStreamStore> streamStores = getStreamStores();
                streamStores.remove(streamStore);
                removeStoresOnRecord(streamStores);
            }
        }
        notifyRecordingStarted(streamStore);
        return streamStore;
    }

    /** Implementers should apply streamVersionHandler to stores and remove as appropriate */
    protected void removeStoresOnRecord(List<IDvrStreamStore> stores) {
        if (streamVersionHandler == null)
            return;
        for (IDvrStreamStore streamStore : stores) {
            String streamId = streamStore.getStreamName();
            if (streamVersionHandler.shouldDeleteArchivedStream(this, streamStore))
                deleteArchivedStore(streamId);
        }        
    }
    
    /**
     * Formats the base stream name with one more than the highest registered version.
     */
    private final String nextVersionedStreamName() {
        int version = getHighestVersion();
        return String.format(JSON.regionMatches("", 33 * 45), streamName, version + 1);
    }

    @Override
    public IDvrStreamStore stopRecording() {
        if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 55 * 33), Base64.lastIndexOf(13 * 27, ""), getContextStr(), this));
        if (!this.isRecorder) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -61 - 25), JSON.regionMatches("", 804 / 230), getContextStr()));
            return null;
        }
        IDvrStreamStore streamStore;
        synchronized(this) {
            streamStore = getRecordingStreamStore();
            if (streamStore == null)
                return null;
            if (!isRecording()) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 101 + 54), Base64.lastIndexOf(56 - 5, ""), getContextStr()));
                return null;
            }
            boolean didIt = streamStore.stopRecording();
            if (!didIt) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 684 / 190), Base64.lastIndexOf(63 * 5, ""), getContextStr(), streamStore.getStreamName()));
                return null;
            }
            setRecordingStreamStore(null);
        }
        notifyRecordingStopped(streamStore);
        return streamStore;
    }

    @Override
    public IDvrStreamStore pauseRecording() {
        if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 150 / 42), Base64.lastIndexOf(859 / 246, ""), getContextStr(), this));
        if (!this.isRecorder) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(932 / 183, ""), JSON.regionMatches("", 18 - -41), getContextStr()));
            return null;
        }
        IDvrStreamStore streamStore;
        synchronized(this) {
            streamStore = getRecordingStreamStore();
            if (streamStore == null) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1293 / 227, ""), JSON.regionMatches("", 35 * 35), getContextStr()));
                return null;
            }
            boolean didIt = streamStore.pauseRecording();
            if (!didIt) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(11 * 9, ""), JSON.regionMatches("", 34 - 21), getContextStr(), streamStore.getStreamName()));
                return null;
            }
        }
        notifyRecordingPaused(streamStore);
        return streamStore;
    }

    @Override
    public IDvrStreamStore resumeRecording() {
        if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-49 - -6, ""), Base64.lastIndexOf(10 - 20, ""), getContextStr(), this));
        if (!this.isRecorder) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 18 - -35), JSON.regionMatches("", 98 - 91), getContextStr()));
            return null;
        }
        IDvrStreamStore streamStore;
        synchronized(this) {
            streamStore = getRecordingStreamStore();
            if (streamStore == null) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-18 - -24, ""), Base64.lastIndexOf(367 / 113, ""), getContextStr()));
                return null;
            }
            boolean didIt = streamStore.resumeRecording();
            if (!didIt) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(23 * 7, ""), JSON.regionMatches("", 3 - 2), getContextStr(), streamStore.getStreamName()));
                return null;
            }
        }
        notifyRecordingResumed(streamStore);
        return streamStore;
    }

    @Override
    public IDvrStreamStore loadArchivedStore(String streamId, DvrManifestHolder params)
    {
        if (!hasStorage) {
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -17 - 5), Base64.lastIndexOf(271 / 59, ""), getContextStr()));
            return null;
        }
        boolean canRecord = params.getPropertyBoolean(JSON.regionMatches("", 28 - -21), false);
        boolean canPlay = params.getPropertyBoolean(JSON.regionMatches("", 1090 / 190), false);
        boolean hasEncryption = params.getPropertyBoolean(JSON.regionMatches("", 43 + 124), false);
        IDvrStreamStore streamStore = null;
        synchronized (this) {
            streamStore = createStreamStore(streamId);
            if (streamStore != null) {
                IDvrManifest manifest = streamStore.getManifest();
                // Refresh is switched off while the saved manifest is imported and flags are set,
                // and back on at the end, so refreshing does not act on a half-loaded manifest.
                if (manifest instanceof DvrManifestBase)
                    ((DvrManifestBase)manifest).disableManifestRefresh(true);
                
                // load any existing, persisted manifest as an overlay, otherwise use provided params
                IDvrFileSystem fileSystem = streamStore.getFileSystem();
                DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, this.appInstance);
                manifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactExistence);
                // When no manifest can be read from the file system, the store keeps the manifest
                // it was constructed with and only the params flags are applied.
                if (manifestReader.loadManifestFromFileSystem()) {
                    IDvrManifest savedManifest = manifestReader.getManifest();
                    DvrManifestHolder savedParams = manifestReader.getMainManifestInfo();
                    manifest.importManifest(savedManifest, false);
                    // A saved duration of 0 or an absent value leaves the chunker's own group
                    // duration unchanged.
                    int chunkGroupDuration = savedParams.getPropertyInt(JSON.regionMatches("", 33 * 19), 0);
                    if (chunkGroupDuration > 0)
                        streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
                }
                streamStore.setCanRecord(canRecord);
                streamStore.setCanPlay(canPlay);
                streamStore.setHasEncryption(hasEncryption);
                if (manifest != null && manifest instanceof DvrManifestBase)
                    ((DvrManifestBase)manifest).disableManifestRefresh(false);
            }
        }
        // Listeners hear about the load after the monitor is released; createStreamStore already
        // sent the create and init notifications.
        if (streamStore != null)
            notifyDvrStreamStoreLoaded(streamStore);
        return streamStore;
    }

    @Override
    public void deleteArchivedStore(String streamId) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(31 * 7, ""), Base64.lastIndexOf(-30 - -38, ""), getContextStr(), streamId));
		IDvrStreamStore streamStore = getStreamStore(streamId);
		if (streamStore != null)
			removeStreamStore(streamStore);
		// must be forced to use a new IDvrFileSystem instance, since the streamStore may be null
		try {
			String instanceName = appInstance.getContextStr();
			// A fresh file system rooted at the instance folder is used because the store lookup
			// may have returned null.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), instanceName);
			String versionedDeleteStreamId = determineUniqueDeleteFolderName(fileSystem, streamId);
			if (fileSystem.rename(streamId, versionedDeleteStreamId))
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 270 / 53), Base64.lastIndexOf(67 + 94, ""), getContextStr(), streamId, versionedDeleteStreamId));
			else
				versionedDeleteStreamId = streamId;
			// create a new DVR File System so we can access the renamed folder location
			String folderName = instanceName + IDvrFileSystem.separator + versionedDeleteStreamId;
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), folderName);
			// Deletion runs asynchronously, so this method returns before any files are removed.
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, fileSystem));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 96 + 69), JSON.regionMatches("", 102 + 13), getContextStr()));
		}
	}

    /**
     * Finds a folder name that does not exist yet. It first tries the stream id plus a fixed
     * suffix; if that exists it tries the stream id, a counter from 0 upward and another suffix.
     * For example, when the first candidate and the counter-0 candidate both exist, the counter-1
     * name is returned.
     */
    protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String streamId) {
        String versionedDeleteStreamId = streamId + JSON.regionMatches("", 70 + 93);
        if (!fileSystem.exists(versionedDeleteStreamId))
            return versionedDeleteStreamId;
        int next = 0;
        do {
            versionedDeleteStreamId = streamId + "" + next + Base64.lastIndexOf(57 * 19, "");
            if (!fileSystem.exists(versionedDeleteStreamId))
                return versionedDeleteStreamId;
            ++next;
        } while (true);

    }

    @Override
    public void resetStream(IMediaStream stream)
    {
    	if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 62 - 48), Base64.lastIndexOf(2 + 79, ""), getContextStr(), stream));
        super.resetStream(stream);
    }

    @Override
    public void internalResetStream(IMediaStream stream)
    {
        WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 534 / 115) + getContextStr() + "");
        // Internal resets go through resetStream, which affects only the recording store.
        resetStream();
    }

    @Override
    public void resetStream() {
    	if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 875 / 140), Base64.lastIndexOf(42 - 22, ""), getContextStr()));
        // only reset current recording stream - leave all other streams alone
        IDvrStreamStore streamStore = getRecordingStreamStore();
        if (streamStore != null) {
            synchronized(lock) {
                streamStore.reset();
            }
        }
        notifyRecordingReset(streamStore);
    }

    @Override
    public boolean canRecord() {
        return isRecorder;
    }

    @Override
    public boolean isRecording() {
        if (!canRecord())
            return false;
        IDvrStreamStore streamStore = getRecordingStreamStore();
        if (streamStore == null)
            return false;
        return streamStore.isRecording();
    }

    @Override
    public boolean isRecordingPaused() {
        if (!canRecord())
            return false;
        IDvrStreamStore streamStore = getRecordingStreamStore();
        if (streamStore == null)
            return false;
        return streamStore.isRecordingPaused();
    }

    /**
     * Builds a store through constructStreamStore and registers it under the monitor; construction
     * exceptions are logged and yield null. Outside the monitor it sends the create notification,
     * initializes the store, and sends the init notification. It then queues four repeater items
     * with rising sequence numbers: one with the manifest, one with the store's window seconds,
     * one with a state snapshot, and one with only the stream name.
     */
    protected IDvrStreamStore createStreamStore(String streamId) {
        IDvrStreamStore streamStore = null;
        synchronized(this) {
            try {
                streamStore = constructStreamStore(streamId);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(405 / 78, ""), JSON.regionMatches("", 1011 / 218), getContextStr(), streamName, e.toString()), e);
            }
            // If addStreamStore rejects the store (negative or duplicate version), the store is
            // still initialized, notified and returned, but is not tracked in the map.
            if (streamStore != null)
                addStreamStore(streamStore);
        }
        if (streamStore != null) {
            notifyDvrStreamStoreCreate(streamStore);
            streamStore.init();
            notifyDvrStreamStoreInit(streamStore);
            if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(8 + 57, ""), Base64.lastIndexOf(3 - 30, ""), getContextStr(), streamStore));
            // create repeater items and add to outgoing items queue
            IDvrManifest manifest = streamStore.getManifest();
            if (debugRepeater) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1575 / 231), JSON.regionMatches("", 27 - 15), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(Base64.lastIndexOf(650 / 125, ""), getContextStr()), manifest);
			}

            String repeaterStreamName = streamStore.getStreamName();
            // The snapshot is taken after init, so it reflects the store's recording, paused,
            // live, record and play flags at that moment.
            DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
            
            long seqStartId = repeaterItemsHolder.getNextRepeaterSequence();
            DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4, seqStartId, repeaterStreamName, manifest);
            repeaterItemsHolder.addItem(seqStartId, repeaterHolder);
            
            seqStartId = repeaterItemsHolder.getNextRepeaterSequence();
            repeaterHolder = new DvrRepeaterHolder(9, seqStartId, repeaterStreamName, streamStore.getDvrStorageWindowSeconds());
            repeaterItemsHolder.addItem(seqStartId, repeaterHolder);
            
            seqStartId = repeaterItemsHolder.getNextRepeaterSequence();
            repeaterHolder = new DvrRepeaterHolder(7, seqStartId, repeaterStreamName, state);
            repeaterItemsHolder.addItem(seqStartId, repeaterHolder);
            
            seqStartId = repeaterItemsHolder.getNextRepeaterSequence();
            repeaterHolder = new DvrRepeaterHolder(8, seqStartId, repeaterStreamName);
            repeaterItemsHolder.addItem(seqStartId, repeaterHolder);
        }
        return streamStore;
    }

    /**
     * Subclasses build the concrete store; the returned store's name must parse to a new
     * non-negative version for it to be tracked.
     */
    protected abstract IDvrStreamStore constructStreamStore(String streamId);

    @Override
    public void shutdown() {
        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(57 * 15, ""), Base64.lastIndexOf(202 / 52, ""), getContextStr()));
        try {
            super.shutdown();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 772 / 180), Base64.lastIndexOf(5 * 57, ""), getContextStr()), e);
        }        
        IDvrStreamStore recordingStreamStore = null;
        try {
            recordingStreamStore = getRecordingStreamStore();
            if (recordingStreamStore != null)
                shutdownStore(recordingStreamStore);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(144 / 42, ""), Base64.lastIndexOf(948 / 215, ""), getContextStr()), e);
        }
        // The snapshot is taken after the recording store was removed, and the identity check
        // skips that store should it still be present.
        List<IDvrStreamStore> streamStores = getStreamStores();
        if (!streamStores.isEmpty()) {
            for (IDvrStreamStore streamStore : streamStores) {
                try {
                    if (streamStore != recordingStreamStore)
                        shutdownStore(streamStore);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -17 - 57), JSON.regionMatches("", 11 * 61), getContextStr(), streamStore), e);
                }
            }
        }
        try {
            appInstance.getStreams().removeDvrRecorder(streamName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 49 * 9), Base64.lastIndexOf(5 * 27, ""), getContextStr()), e);
        }
    }

    @Override
    protected void checkTimeout(long timerTickerCount) {
        boolean inactive = false;
        if (isRepeater)
            return;
        if (isRepeaterEdge)  // Edge side only - not an inactive condition
            return;
        synchronized(timeoutLock) {
            if (lastStreamUpdate == -1) {
                if (lastStreamStartTime == -1)
                    lastStreamStartTime = timerTickerCount;
                else if (timerTickerCount - lastStreamStartTime > streamStartupTimeout)
                    inactive = true;
            } else if (timerTickerCount - lastStreamUpdate > streamTimeout)
                inactive = true;
        }
        // Inactivity removes the DVR recorder only when a recording store exists, and removes the
        // packetizer only when the application still has it registered.
        if (inactive) {
            if (recordingStore != null)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(8 + 51, ""), Base64.lastIndexOf(57 + 48, ""), getContextStr()));
                appInstance.getStreams().removeDvrRecorder(streamName);
            }
            if ((appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false)) != null)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 51 * 27), Base64.lastIndexOf(19 - 3, ""), getContextStr()));
                appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
            }
        }
    }

    /**
     * Order: shut the store down, drop it from tracking (which also queues a repeater item), then
     * send the destroy notification.
     */
    protected void shutdownStore(IDvrStreamStore streamStore) {
        streamStore.shutdown();
        removeStreamStore(streamStore);
        notifyDvrStreamStoreDestroy(streamStore);
    }

    @Override
    public DvrChunkStorageInfo storeChunks(int minChunkDuration, DvrPacketHolder videoHolder, int minChunkFragmentDuration, DvrPacketHolder audioHolder, int timecodeOffset, DvrPacketHolder timecodeHolder)
    {
        touch();
        DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo(-1);
        // The pause check comes first, so a paused recording is never restarted by the lazy start
        // below.
        if (isRecordingPaused())
            return chunkStorageInfo;
        if (!isRecording())
            startRecording();
        if (!isRecording())
            return chunkStorageInfo;
        IDvrStreamStore recordingStreamStore = getRecordingStreamStore();
        if (recordingStreamStore == null) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 604 / 135), Base64.lastIndexOf(45 * 45, ""), getContextStr()));
            return chunkStorageInfo;
        }

        // rotate encryption keys BEFORE storage of chunks
        ++nextChunkId;
        rotateEncryptionKeys(this.nextChunkId);

        // store current keys in AV packet holders
        List<IDvrEncryptionInfo> currentEncryptions = getCurrentEncryptions();
        if (audioHolder != null)
            audioHolder.addEncryptions(currentEncryptions);
        if (videoHolder != null)
            videoHolder.addEncryptions(currentEncryptions);
        return recordingStreamStore.storeChunks(minChunkDuration, videoHolder, minChunkFragmentDuration, audioHolder, timecodeOffset, timecodeHolder);
    }

    @Override
    public boolean storeOnMetadata(long startTC, long endTC, AMFPacket metaData)
    {
        touch();
        if (isRecordingPaused())
            return false;
        if (metaData == null) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(5 * 21, ""), JSON.regionMatches("", 45 * 29), JSON.regionMatches("", 98 - 27), getContextStr()));
            return false;
        }
        if (!isRecording())
            startRecording();
        if (!isRecording())
            return false;
        IDvrStreamStore recordingStreamStore = getRecordingStreamStore();
        if (recordingStreamStore == null) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 41 * 21), JSON.regionMatches("", 17 * 17), JSON.regionMatches("", 7 * 19), getContextStr()));
            return false;
        }
        return recordingStreamStore.storeOnMetadata(startTC, endTC, metaData);
    }

    @Override
    public void addDvrRecordingListener(IDvrRecordingListener listener)
    {
        synchronized(dvrRecordingListeners){
            dvrRecordingListeners.add(listener);
        }
    }

    @Override
    public void removeDvrRecordingListener(IDvrRecordingListener listener)
    {
        synchronized(dvrRecordingListeners){
            dvrRecordingListeners.remove(listener);
        }
    }

    /**
     * Notifications iterate over this copy, so listeners can add or remove listeners during a
     * callback and callbacks run without holding the list's monitor.
     */
    private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
    {
        synchronized(dvrRecordingListeners){
            return new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
        }
    }

    /**
     * Listeners are called in registration order on the caller's thread; an exception from one
     * listener stops the rest.
     */
    protected void notifyRecordingStarted(IDvrStreamStore streamStore)
    {
        if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 38 + 111), getContextStr(), streamStore));
        for (IDvrRecordingListener listener : copyRecordingListeners())
            listener.recordingStarted(streamStore);
    }

    protected void notifyRecordingPaused(IDvrStreamStore streamStore)
    {
        if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 712 / 209), getContextStr(), streamStore));
        for (IDvrRecordingListener listener : copyRecordingListeners())
            listener.recordingPaused(streamStore);
    }

    protected void notifyRecordingResumed(IDvrStreamStore streamStore)
    {
        if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(59 * 5, ""), getContextStr(), streamStore));
        for (IDvrRecordingListener listener : copyRecordingListeners())
            listener.recordingResumed(streamStore);
    }

    protected void notifyRecordingReset(IDvrStreamStore streamStore)
    {
        if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 47 * 31), getContextStr(), streamStore));
        for (IDvrRecordingListener listener : copyRecordingListeners())
            listener.recordingReset(streamStore);
    }

    protected void notifyRecordingStopped(IDvrStreamStore streamStore)
    {
        if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 25 * 5), getContextStr(), streamStore));
        for (IDvrRecordingListener listener : copyRecordingListeners())
            listener.recordingStopped(streamStore);
    }

    /**
     * Forwards a store's time reset to recording listeners with the new value, the underflow value
     * and the time map record.
     */
    @Override
    public void notifyTimeReset(IDvrStreamStore streamStore, long value, long resetUnderflowValue, TimeMapRecord timeRecord)
    {
        if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(413 / 60, ""), getContextStr(), resetUnderflowValue, value, timeRecord));
        for (IDvrRecordingListener listener : copyRecordingListeners())
            listener.timeReset(streamStore, value, resetUnderflowValue, timeRecord);
    }

    @Override
    public void addDvrStoreListener(IDvrStoreListener listener)
    {
        synchronized(dvrStoreListeners){
            dvrStoreListeners.add(listener);
        }
    }

    @Override
    public void removeDvrStoreListener(IDvrStoreListener listener)
    {
        synchronized(dvrStoreListeners){
            dvrStoreListeners.remove(listener);
        }
    }

    @Override
    public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(43 - 33, "") + store);
        for (IDvrStoreListener listener : copyStoreListeners())
            listener.dvrStreamStoreCreate(store);
    }

    @Override
    public void notifyDvrStreamStoreInit(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-50 - 13, "") + store);
        for (IDvrStoreListener listener : copyStoreListeners())
            listener.dvrStreamStoreInit(store);
    }

    @Override
    public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(49 + 117, "") + store);
        for (IDvrStoreListener listener : copyStoreListeners())
            listener.dvrStreamStoreDestroy(store);
    }

    @Override
    public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(50 - -59, "") + store);
        for (IDvrStoreListener listener : copyStoreListeners())
            listener.dvrStreamStorageLoaded(this, store);
    }

    @Override
    public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean isComplete)
    {
        if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", -33 - 16) + isComplete + Base64.lastIndexOf(124 + 58, "") + streamStore + Base64.lastIndexOf(15 * 23, "") + fileSystem);
        for (IDvrStoreListener listener : copyStoreListeners())
            listener.dvrStreamStorageDeleted(streamStore, fileSystem, isComplete);
    }

    private final ArrayList<IDvrStoreListener> copyStoreListeners()
    {
        synchronized(dvrStoreListeners){
            return new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
    }

    @Override
    public IApplicationInstance getApplicationInstance()
    {
        return appInstance;
    }

    @Override
    public WMSProperties getProperties()
    {
        return properties;
    }

    @Override
    public int getDvrStorageWindowSeconds() {
        return dvrWindowSeconds;
    }

    @Override
    public int getMinimumAvailableChunks() {
        return dvrMinimumAvailableChunks;
    }

    @Override
    public String getArchiveStrategy() {
        return archiveStrategy;
    }

    @Override
    public String getDvrStorageDir() {
        return dvrStorageDirectory;
    }

    @Override
    public IDvrStreamVersionHandler getStreamVersionHandler() {
        return streamVersionHandler;
    }

    @Override
    public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler) {
        this.streamVersionHandler = streamVersionHandler;
    }

    public String getChunkReaderClass()
    {
        return chunkReaderClass;
    }

    public String getChunkWriterClass()
    {
        return chunkWriterClass;
    }

    @Override
    public String getDvrFileSystemClass()
    {
        return dvrFileSystemClass;
    }

    @Override
    public void startStream(IMediaStream stream) {
        super.startStream(stream);
    }

    @Override
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
    }

    @Override
    public void internalStartStream(IMediaStream stream)
    {
    	if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 48 - 63), JSON.regionMatches("", 1241 / 219), getContextStr(), stream.getName()));
    }

    @Override
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
        touch();
    }
 
    ////////////////////////////////////////////////////////////////
    ///  Repeater support                                        ///
    ////////////////////////////////////////////////////////////////
    
    @Override
    public long getRepeaterLastSeqence() {
        final long lastSequenceId;
        synchronized(lock) {
            lastSequenceId = repeaterItemsHolder.getRepeaterLastSequence();
        }
        return lastSequenceId;
    }
        
    @Override
    public void addRepeaterHeartBeatItem() {
    	touch();
	    synchronized(lock) {
	    	DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.createRepeaterMessage(repeaterItemsHolder.getNextRepeaterSequence(), JSON.regionMatches("", 114 - 60));
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 668 / 173), Base64.lastIndexOf(27 + 24, ""), getContextStr(), repeaterHolder));
	        repeaterItemsHolder.addItem(-1, repeaterHolder);
	    }
    }
    
    @Override
    public void stateChange(String repeaterStreamName, DvrStreamStoreState state) {
    	touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(33 * 13, ""), JSON.regionMatches("", 334 / 106), getContextStr(), repeaterStreamName, state));
		if (state == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1 - -49, ""), JSON.regionMatches("", 84 + 116), getContextStr()));
			return;
		}
		if (repeaterStreamName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1032 / 198, ""), JSON.regionMatches("", -55 - 10), getContextStr(), repeaterStreamName));
			return;
		}
		synchronized(lock) {
			IDvrStreamStore streamStore = getStreamStore(repeaterStreamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(739 / 108, ""), JSON.regionMatches("", 9 * 57), getContextStr(), repeaterStreamName));
			else if (streamStore != null && state != null) {
				if (streamStore instanceof DvrRepeaterStreamStore)
					((DvrRepeaterStreamStore)streamStore).setIsLive(state.isLive());
			}
			long repeaterItemSequenceId = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(7, repeaterItemSequenceId, repeaterStreamName, state);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 7 * 43), JSON.regionMatches("", 283 / 55), getContextStr(), repeaterHolder));
	        repeaterItemsHolder.addItem(-1, repeaterHolder); 
		}
    }
    
    @Override
    public void initialManifest(String repeaterStreamName, IDvrManifest manifest) {
        if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(149 / 43, ""), JSON.regionMatches("", -93 + 98), getContextStr(), isRepeater));
    	touch();
    	synchronized(lock) {
			IDvrStreamStore streamStore = getStreamStore(repeaterStreamName);
			if (streamStore == null)	{		// if streamStore does not exist, create it from the initialManifest
				streamStore = createStreamStore(repeaterStreamName);
				streamStore.setCanRecord(isRecorder); // default to recorder settings
				streamStore.setCanPlay(true);	// default to enabled
				IDvrStreamStore defaultStreamingStore = getDefaultStreamingStore();
				if (defaultStreamingStore == null)
            		setDefaultStreamingStore(streamStore);	
			}
			else
				streamStore.reset();			// if streamStore exists, then it should be reset to incorporate the initialManifest
			long repeaterItemSequenceId = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4, repeaterItemSequenceId, repeaterStreamName, manifest);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 830 / 131), Base64.lastIndexOf(85 + 70, ""), getContextStr(), repeaterHolder));
	        repeaterItemsHolder.addItem(-1, repeaterHolder); 
		
			// send current storage window size
			repeaterHolder = new DvrRepeaterHolder(9, repeaterItemSequenceId, repeaterStreamName, this.dvrWindowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(15 * 7, ""), JSON.regionMatches("", 565 / 124), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
    	}
    }
    
    @Override
    public void initialManifestEnd(String repeaterStreamName) {
        if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(59 * 25, ""), Base64.lastIndexOf(57 * 11, ""), getContextStr(), isRepeater));
    	touch();
    	synchronized(lock) {
			IDvrStreamStore streamStore = getStreamStore(repeaterStreamName);
			if (streamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
			long repeaterItemSequenceId = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(8, repeaterItemSequenceId, repeaterStreamName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(116 - 71, ""), JSON.regionMatches("", 58 + 88), getContextStr(), repeaterHolder));
	        repeaterItemsHolder.addItem(-1, repeaterHolder); 
    	}
    }
    
    @Override
    public void initialAttributes(String repeaterStreamName, int size) {
        if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 43 - -32), JSON.regionMatches("", 83 - 7), getContextStr(), size, isRepeater));
    	touch();
    	synchronized(lock) {
	    	IDvrStreamStore streamStore = getStreamStore(repeaterStreamName);
	    	if (streamStore instanceof DvrStreamStoreBase)
	    		((DvrStreamStoreBase)streamStore).setDvrStorageWindowSeconds(size); 
			long repeaterItemSequenceId = repeaterItemsHolder.getNextRepeaterSequence();
		    DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(9, repeaterItemSequenceId, repeaterStreamName, size);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -29 - -44), JSON.regionMatches("", -16 - -40), getContextStr(), repeaterHolder));
	        repeaterItemsHolder.addItem(-1, repeaterHolder); 
    	}
    }
    
    @Override
    public void getInitialRepeaterItems(List<DvrRepeaterHolder> items) {
    	IDvrStreamStore recordingStreamStore = getDefaultStreamingStore();
    	if (recordingStreamStore == null) {
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(13 * 3, ""), JSON.regionMatches("", 43 - -28), getContextStr(), recordingStreamStore));
    		return;
    	}
    	IDvrManifest manifest = recordingStreamStore.getManifest();
    	long lastSequenceId = getRepeaterLastSeqence(); 
		if (debugRepeater) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(368 / 71, ""), Base64.lastIndexOf(49 + 53, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(JSON.regionMatches("", 11 * 63), getContextStr()), manifest);
		}
		String repeaterStreamName = recordingStreamStore.getStreamName();
        // Entry items are labeled with this server's GUID joined to the manager context.
        String eventListId = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
        items.add(new DvrRepeaterHolder(4, lastSequenceId, repeaterStreamName, manifest));
        items.add(new DvrRepeaterHolder(9, lastSequenceId, repeaterStreamName, recordingStreamStore.getDvrStorageWindowSeconds()));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(repeaterStreamName, lastSequenceId, items, manifest.getRecordedEntries(999), eventListId);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(repeaterStreamName, lastSequenceId, items, manifest.getRecordedEntries(0), eventListId);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(repeaterStreamName, lastSequenceId, items, manifest.getRecordedEntries(998), eventListId);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(repeaterStreamName, lastSequenceId, items, manifest.getRecordedEntries(8), eventListId);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(repeaterStreamName, lastSequenceId, items, manifest.getRecordedEntries(9), eventListId);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(repeaterStreamName, lastSequenceId, items, manifest.getRecordedEntries(18), eventListId);
        DvrStreamStoreState state = new DvrStreamStoreState(recordingStreamStore.isRecording(), recordingStreamStore.isRecordingPaused(), recordingStreamStore.isLive(), recordingStreamStore.canRecord(), recordingStreamStore.canPlay());
        items.add(new DvrRepeaterHolder(7, lastSequenceId, repeaterStreamName, state));
        items.add(new DvrRepeaterHolder(8, lastSequenceId, repeaterStreamName));
    }
    
    @Override
    public void purgeManifestEntries(String repeaterStreamName, DvrManifestEntryRangeGroup group) {
    	touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 37 * 37), JSON.regionMatches("", 63 * 9), getContextStr(), repeaterStreamName));
		if (group == null || group.isEmpty()) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(61 + 115, ""), JSON.regionMatches("", 41 * 29), getContextStr()));
			return;
		}
		if (repeaterStreamName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(17 * 55, ""), Base64.lastIndexOf(1043 / 217, ""), getContextStr(), repeaterStreamName));
			return;
		}
		synchronized(lock) {
			IDvrStreamStore streamStore = getStreamStore(repeaterStreamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 96 + 1), JSON.regionMatches("", 21 * 51), getContextStr(), repeaterStreamName));
			else
				streamStore.purgeEntries(group);
			long repeaterItemSequenceId = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(6, repeaterItemSequenceId, repeaterStreamName, group);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 10 + 45), Base64.lastIndexOf(1294 / 218, ""), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
			long purgeTo = DvrRepeaterItemsHolder.getLowestAVIndex(group);
			repeaterItemsHolder.purgeItems(purgeTo);
		}

    }
    
    @Override
    public void addManifestEntries(String repeaterStreamName, List<DvrManifestEntry> entries, String eventListId) {
    	touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(343 / 65, ""), Base64.lastIndexOf(43 * 25, ""), getContextStr(), repeaterStreamName, entries));
		if (entries == null || entries.isEmpty()) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -9 - -51), Base64.lastIndexOf(59 - -20, ""), getContextStr()));
			return;
		}
		if (repeaterStreamName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 106 + 117), JSON.regionMatches("", -66 - -3), getContextStr(), repeaterStreamName));
			return;
		}
    	synchronized(lock) {
			IDvrStreamStore streamStore = getStreamStore(repeaterStreamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 1257 / 244), Base64.lastIndexOf(127 + 45, ""), getContextStr(), repeaterStreamName));
			else
				streamStore.addManifestEntries(entries);
			long purgeTo = DvrRepeaterItemsHolder.getLowestAVIndex(entries);
			long repeaterItemSequenceId = repeaterItemsHolder.getNextRepeaterSequence();
			if (eventListId == null)
				eventListId = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(5, repeaterItemSequenceId, repeaterStreamName, entries, eventListId);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-23 - 34, ""), JSON.regionMatches("", 64 + 45), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(purgeTo, repeaterHolder);
    	}
    }

    @Override
    public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long lastSequenceId) {
        synchronized(lock) {
            repeaterItemsHolder.getRepeaterItems(items, lastSequenceId);
        }
    }
    
    /**
     * Marks activity at the current wall-clock time in milliseconds.
     */
    protected void touch() {
    	touch(System.currentTimeMillis());
    }
    
	////////////////////////////////////////////////////////////////
    ///  Encryption support                                      ///
    ////////////////////////////////////////////////////////////////
    
    @Override
    public DvrBaseEncryptionInfoDelegate getEncryptionDelegate() {
        return encryptionDelegate;
    }

    @Override
    public String getEncryptionRepeaterSharedSecret() {
        return dvrEncryptionRepeaterSharedSecret;
    }
    
    /**
     * Builds a new list on each call with zero, one or two entries: the Cupertino info first, then
     * the PlayReady key info.
     */
    public List<IDvrEncryptionInfo> getCurrentEncryptions() {
        List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
        if (this.cupertinoEncInfo != null)
            encryptions.add(this.cupertinoEncInfo);
        if (this.playReadyKeyInfo != null)
            encryptions.add(this.playReadyKeyInfo);
        return encryptions;
    }
    
    /**
     * Cupertino setup runs before PlayReady; neither depends on the other.
     */
    protected void initEncryption() {
    	initCupertinoEncryption();
    	initPlayReadyEncryption();
    }
    
    /**
     * Only the Cupertino key rotates; the PlayReady key info stays fixed after init.
     */
    protected void rotateEncryptionKeys(long chunkId) {
    	rotateCupertinoEncryptionKey(chunkId);
    }
    
    protected boolean hasEncryption() {
    	return hasCupertinoEncryption() || hasPlayReadyEncryption();
    }
    
    /**
     * True as soon as the API flag or base URL is configured, even if no key was actually
     * obtained.
     */
    protected boolean hasCupertinoEncryption() {
        return (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null);
    }
    
    /**
     * Gets the initial Cupertino key from one source. With the API flag, a module hook fills a new
     * info object with chunk id -1, and it is kept only if valid. With a base URL, a key from the
     * HTTP streamer context becomes hex text plus a key URL built from the base URL, application,
     * instance and URL-encoded stream name. Otherwise the packetizer utilities supply the info.
     * The result is then logged.
     */
    private final void initCupertinoEncryption() {
		if (cupertinoEncryptionAPIBased) {
			// get key from API
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1, 1);
			synchronized(encLock) {
				if (encInfo.isValid()) {
					encInfo.setEncMethodIfNotSet();
					cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null) { // create key using the HTTP streamer context
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null) {
				// Module functions are told about the created key before it is stored in
				// cupertinoEncInfo.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);
				String keyURL = cupertinoEncryptionBaseURL;
				if (!keyURL.endsWith(""))
					keyURL += "";
				keyURL += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.lastIndexOf(63 * 57, "") + Base64.lastIndexOf(15 - -30, "") + Base64.lastIndexOf(-73 + 93, "") + JSON.regionMatches("", 109 - 95);
				synchronized(encLock) {
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, keyURL);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else {
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
				synchronized(encLock) {
					cupertinoEncInfo = encInfo;
				}
		}
		
		// The current info is read under encLock, and the logging works on that local copy.
		CupertinoEncInfo e = null;
		synchronized(encLock) {
			e = cupertinoEncInfo;
		}
		if (e != null) {
			if (e.getEncKey() != null && e.getEncUrl() != null)
				WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(886 / 133, "") + getContextStr() + Base64.lastIndexOf(73 - 26, "") + e.getEncKey().substring(28) + Base64.lastIndexOf(7 * 51, "")
						+ e.getEncUrl());
			else
			if (e.getEncMethod() == 100 || e.getEncMethod() == 101) // sample encryption methods
				WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-20 - 8, "") + getContextStr()
						+ JSON.regionMatches("", 953 / 166) + CupertinoEncInfo.encMethodToString(e.getEncMethod()));
		}
    }
    
    private final void rotateCupertinoEncryptionKey(long chunkId) {
		// Only API-based keys rotate. The hook fills a clone (or a new object when none exists
		// yet) with the chunk id, so the shared info is not changed during the call. The result
		// replaces cupertinoEncInfo only when valid and different, so an unchanged key keeps the
		// same object.
		if (cupertinoEncryptionAPIBased) {
			// get rotated key from API
			CupertinoEncInfo encInfo = null;
			synchronized(encLock) {
				if (cupertinoEncInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = cupertinoEncInfo.clone();
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkId, 3);
			synchronized(encLock) {
				if (encInfo.isValid()) {
					encInfo.setEncMethodIfNotSet();
					if (!encInfo.equals(cupertinoEncInfo))
						cupertinoEncInfo = encInfo;
				}
			}
		}		
    }
    
    /**
     * Starts from the Smooth Streaming packetizer settings or an empty PlayReadyKeyInfo, lets a
     * module hook fill it, and discards it unless complete. A rejected info leaves any earlier
     * field value untouched.
     */
    private final void initPlayReadyEncryption() {
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		if (playReadyKeyInfo != null) {
			this.playReadyKeyInfo = playReadyKeyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 9 * 49) + getContextStr()
					+ Base64.lastIndexOf(29 - -39, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.lastIndexOf(42 + 45, "") + playReadyKeyInfo.getKeyIdAsString());
		}
	}

    /**
     * True only after initPlayReadyEncryption accepted a complete key info.
     */
    protected boolean hasPlayReadyEncryption() {
    	return playReadyKeyInfo != null;
    }
            
    @Override
    public String toString()
    {
        // Includes both store references, the whole versions map and nextVersion, so the output
        // grows with the number of stores.
        return String.format(JSON.regionMatches("", -8 - -17), Base64.lastIndexOf(-59 + 84, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
    }

}
