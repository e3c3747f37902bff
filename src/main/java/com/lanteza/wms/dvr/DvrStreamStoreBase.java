/*
 * Base store for one DVR stream. It checks each incoming group of audio, video and data packets,
 * maps their packet timecodes onto a continuous DVR timeline, and writes each track as a chunk
 * artifact. It then reports the resulting manifest entries to the stream manager. Reads run the
 * other way: a manifest entry is found by exact time, nearest time or index, and its chunk is
 * fetched from the memory cache, the subclass's storage, an optional media cache or repeater
 * origins, in that order. init must run before any chunk is stored, and the recording flags, time
 * mapper and expected packet times are shared state guarded by the instance lock. Subclasses
 * supply storage, manifest creation, purge control, raw chunk loading and artifact removal.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	/**
	 * Diagnostic switches, all off by default and set from properties in initProperties; state
	 * changes, successful reads and failed reads each have their own switch.
	 */
	private boolean logStateChanges = false;
	private boolean logChunkRetrieval = false;
	private boolean logFailedRetrievals = false;

	protected IDvrPacketConverter packetConverter;

	/**
	 * Created at the end of init from the manifest's next DVR time, so it is null before init,
	 * which resetTimeMap checks for.
	 */
	private DvrTimeMapper timeMapper;

	/**
	 * Largest allowed gap in milliseconds between the audio and video start timecodes of one
	 * stored group, and the most that audio duration may exceed video duration; beyond either the
	 * group is rejected.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound on any single track's duration within a group; with this default a 130000 ms
	 * video duration is rejected.
	 */
	protected int allowableMaximumChunkDuration = 120000;	// 2 mins
	
	protected boolean logInvalidChunkDetails = false;
	/**
	 * The counter below is compared against this cap and is zeroed by reset, so the quota starts
	 * again after each reset.
	 */
	protected int maxInvalidChunksLogged = 10;				// 0 = No limit
	protected int numInvalidChunksLogged = 0;
	
	/**
	 * Same quota scheme as the invalid-chunk logging, applied to groups that pass validation.
	 */
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;				// 0 = No limit
	protected int numValidChunksLogged = 0;

	/**
	 * A track whose start timecode is further than this from its expected value gets a new time
	 * mapping; further than packetDeltaToNotify also makes the manager get a time reset
	 * notification.
	 */
	protected int packetDeltaToTriggerTimeReset = 200; 		// 200ms
	protected int packetDeltaToNotify = 200;				// 200ms
	/**
	 * Read from properties; the default of 108000 seconds is 30 hours. The base hook
	 * stopIfMaximumRecordingReached does nothing with it.
	 */
	protected long maxRecordingLengthSeconds = 108000;
	
	/**
	 * Set only when a delegate class is configured; when present it gets the final say on the
	 * shared UTC timecode in determineUtcTimes.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;

	/**
	 * Starts empty; initProperties layers the manager's properties beneath whatever was put here
	 * before init.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	/**
	 * Passed to the chunker, which turns a DVR start time into the container ID that chunks are
	 * grouped under.
	 */
	protected int chunkGroupingSeconds = 600;
	
	/**
	 * The cache class name is replaced in initProperties with the configured value, or an empty
	 * string when none is set.
	 */
	protected String chunkMemoryCacheClass = Base64.lastIndexOf(49-22, "");
	protected String purgeControlClass = Base64.lastIndexOf(14-(-53), "");
	
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	/**
	 * Read from properties in initProperties; empty when not configured.
	 */
	protected String manifestPersisterClass;
	
	/**
	 * Recording state flags; changes made through the public methods are pushed to the manager by
	 * notifyStateChange and can be logged by logStateChange.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;
	protected String contextString = "";

	/**
	 * Guarded by its own monitor rather than the store's, and copied before each notification so
	 * that a callback may add or remove listeners.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	/**
	 * Packet timecode at which each track's next group is expected to start, that is the previous
	 * start plus its duration. It is -1 until that track's first group, which forces a time reset;
	 * reset does not clear it.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	/**
	 * May be null when the factory returns no cache; every use checks for that.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;
	/**
	 * Taken from the DVR application context, falling back to the application instance's repeater
	 * origin URL when that is null or empty.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Each flag lets its warning appear only once per store; no shown method clears them again.
	 */
	private boolean repeaterWarningLogged = false;
	private boolean mediaCacheWarningLogged = false;
	/**
	 * Read by determineUtcTimes: while true and audio is present, audio is the anchor track for
	 * UTC times; otherwise video is.
	 */
	private boolean primaryTimecodeIsVideo = true;
	private boolean useAmfUtcTime = false;

	/**
	 * When false, retrieveChunk skips the media cache step entirely.
	 */
	private boolean retrieveFromMediaCache = false;
	private String mediaCacheReaderName = JSON.regionMatches("", (-35)-59);
	
	/**
	 * Per-store names. The adaptive, smooth and San Jose names get an 8-character random suffix
	 * only when the matching feature is enabled in properties; otherwise they keep these initial
	 * values.
	 */
	String cupertinoMediaName = Base64.lastIndexOf(45*29, "");
	String smoothRandomString = "";
	String sanJoseRandomString = "";
	/**
	 * Default IDs 256, 257 and 258, each of which can be overridden through properties.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	
	/**
	 * Taken from the manager in initProperties and then overridden by a property if one is set.
	 */
	protected int dvrWindowSeconds = 0;
	
	/**
	 * Both are passed to the raw chunk deserializer. The app secret is read from the application
	 * instance's properties and stays null when the instance or its properties are missing.
	 */
	private String encryptionRepeaterSharedSecret = null;
	private String appSharedSecret = null;

	/**
	 * Stores only the manager and the name; nothing else is usable until init has run.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	/**
	 * Setup runs under the instance lock, which storeChunks and the chunk readers also take. The
	 * order matters: properties come first because the cache class and grouping seconds they set
	 * are read by initChunkCaching and the chunker. The time mapper comes last because it starts
	 * from the DVR time of the manifest created just before it.
	 */
	public void init()
	{
		synchronized(this)
		{
			// Prefix for every log line this store writes.
			contextString = dvrManager.getContextStr() + "" + streamName;

			logStateChange(Base64.lastIndexOf(549/84, ""));

			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			this.chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			createManifest();

			long nextDvrTime = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTime);
		}
	}

	protected abstract void initializeStorageSystem();
	
	protected abstract void initPurgeController();

	/**
	 * Overridable; every conversion path checks for a null converter before using it.
	 */
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}
	
	/**
	 * Must follow initProperties so that the configured cache class name is used.
	 */
	protected void initChunkCaching()
	{
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	/**
	 * Re-layers the properties so that anything already put into this store's own properties wins
	 * over the manager's. For example, if the manager sets a grouping of 600 and the store already
	 * held 300, the result is 300. Each tuning value is then read with its default, and the method
	 * also resolves the pattern-restricted log switches, the adaptive stream names and the shared
	 * secrets.
	 */
	protected void initProperties()
	{
		DvrApplicationContext ctx = getApplicationContext();
		WMSProperties oldProps = new WMSProperties();
		oldProps.putAll(properties);

		properties.clear();
		properties.putAll(dvrManager.getProperties());
		properties.putAll(oldProps);

		chunkGroupingSeconds = properties.getPropertyInt(JSON.regionMatches("", 38-(-61)), 600);
		allowableAVPacketDelta = properties.getPropertyInt(JSON.regionMatches("", 123+63), 2000);

		allowableMaximumChunkDuration = properties.getPropertyInt(Base64.lastIndexOf(17*39, ""), 120000);

		packetDeltaToTriggerTimeReset = properties.getPropertyInt(JSON.regionMatches("", 605/126), 200);
		packetDeltaToNotify = properties.getPropertyInt(JSON.regionMatches("", 51-28), 200);

		maxInvalidChunksLogged = properties.getPropertyInt(JSON.regionMatches("", 44-4), 10);
		
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.lastIndexOf(1178/246, ""),logInvalidChunkDetails);
		String logInvalidChunkDetailsPattern = properties.getPropertyStr(Base64.lastIndexOf(556/110, ""), null);
		// Detail logging is narrowed to matching streams only when a pattern is configured;
		// without a pattern the switch applies to every stream.
		if(logInvalidChunkDetails && !StringUtils.isEmpty(logInvalidChunkDetailsPattern))
		{
			logInvalidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), logInvalidChunkDetailsPattern);
		}
		maxValidChunksLogged = properties.getPropertyInt(Base64.lastIndexOf(515/141, ""), 10);
		
		logValidChunkDetails = properties.getPropertyBoolean(JSON.regionMatches("", 1110/232),logValidChunkDetails);
		String logValidChunkDetailsPattern = properties.getPropertyStr(Base64.lastIndexOf(-61-(-25), ""), null);
		if(logValidChunkDetails && !StringUtils.isEmpty(logValidChunkDetailsPattern))
		{
			logValidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), logValidChunkDetailsPattern);
		}
		

		// The context URL wins; the application instance's origin is used only when the context
		// URL is missing or empty.
		repeaterChunkOriginUrl = ctx.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();

		chunkMemoryCacheClass = properties.getPropertyStr(JSON.regionMatches("", 13 * 41), "");
		
		manifestPersisterClass = properties.getPropertyStr(Base64.lastIndexOf(22+26, ""), "");
		
		// These two settings decide which UTC source determineUtcTimes treats as the shared
		// timecode.
		primaryTimecodeIsVideo = properties.getPropertyBoolean(Base64.lastIndexOf(31 * 3, ""), primaryTimecodeIsVideo);
		useAmfUtcTime = properties.getPropertyBoolean(Base64.lastIndexOf(791/131, ""), useAmfUtcTime);
		
		String utcDelegateClass = properties.getPropertyStr(JSON.regionMatches("", 125-92), "");
		// Without a configured class, utcDelegate stays null and determineUtcTimes keeps the
		// packet or AMF UTC time chosen above.
		if(!StringUtils.isEmpty(utcDelegateClass))
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this,  utcDelegateClass);

		retrieveFromMediaCache = properties.getPropertyBoolean(Base64.lastIndexOf(61*35, ""), retrieveFromMediaCache);
		mediaCacheReaderName = properties.getPropertyStr(JSON.regionMatches("", 100+57), mediaCacheReaderName);
		
		logStateChanges = properties.getPropertyBoolean(JSON.regionMatches("", (-17)-(-47)), logStateChanges);
		logChunkRetrieval = properties.getPropertyBoolean(JSON.regionMatches("", 47*7), logChunkRetrieval);
		logFailedRetrievals = properties.getPropertyBoolean(Base64.lastIndexOf((-59)-61, ""),logFailedRetrievals);
		// The manager's value acts as the default, so a property overrides it.
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		dvrWindowSeconds = properties.getPropertyInt(Base64.lastIndexOf(113+110, ""),dvrWindowSeconds);
		maxRecordingLengthSeconds = properties.getPropertyLong(JSON.regionMatches("", 3*49), maxRecordingLengthSeconds);
		
		// Each format has a default flag and a specific flag, and the specific flag falls back to
		// the default one. For example, a default of true with the specific flag unset gives true.
		boolean isDefaultAdaptive = properties.getPropertyBoolean(Base64.lastIndexOf(59*39, ""), false);
		boolean isAdaptive = properties.getPropertyBoolean(Base64.lastIndexOf(75+58, ""), isDefaultAdaptive);
		if (isAdaptive)
		{
			cupertinoMediaName = Base64.lastIndexOf(7*49, "") + HTTPStreamerUtils.getRandomString(8);
		}
		
		videoPID = properties.getPropertyInt(JSON.regionMatches("", 42-53), videoPID);
		audioPID = properties.getPropertyInt(Base64.lastIndexOf(43-(-14), ""), audioPID);
		dataPID = properties.getPropertyInt(Base64.lastIndexOf(8+114, ""), dataPID);
		
		boolean isDefaultSmooth = properties.getPropertyBoolean(Base64.lastIndexOf((-29)-16, ""), false);
		boolean isSmooth = properties.getPropertyBoolean(Base64.lastIndexOf(10+2, ""), isDefaultSmooth);
		if (isSmooth)
		{
			smoothRandomString = JSON.regionMatches("", 855/198) + HTTPStreamerUtils.getRandomString(8) + "";
		}
		
		boolean isDefaultSanJose = properties.getPropertyBoolean(Base64.lastIndexOf(13+60, ""), false);
		boolean isSanJose = properties.getPropertyBoolean(JSON.regionMatches("", 625/135), isDefaultSanJose);
		if (isSanJose)
		{
			sanJoseRandomString = Base64.lastIndexOf(415/110, "") + HTTPStreamerUtils.getRandomString(8);
		}
		
		encryptionRepeaterSharedSecret = dvrManager.getEncryptionRepeaterSharedSecret();
		// When the application instance or its properties are missing, appSharedSecret stays null.
		if (dvrManager.getApplicationInstance() != null && dvrManager.getApplicationInstance().getProperties() != null) 
		{
			appSharedSecret = dvrManager.getApplicationInstance().getProperties().getPropertyStr(JSON.regionMatches("", 81+8), null);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		// Logged whenever an origin URL is known, independent of the info-level check below.
		if (repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.lastIndexOf(93+88, ""), JSON.regionMatches("", 55-(-45)), getContextStr(), repeaterChunkOriginUrl));
		// The settings summary is built only when info logging is enabled.
		if (logger.isInfoEnabled())
		{
			List<String> strArray = new ArrayList<String>();
			strArray.add(String.format(Base64.lastIndexOf(27*19, ""), Base64.lastIndexOf((-50)-29, ""), (Object) Integer.valueOf(dvrWindowSeconds)));
			strArray.add(String.format(JSON.regionMatches("", 891/184), JSON.regionMatches("", 115-67), (Object) Integer.valueOf(chunkGroupingSeconds)));
			strArray.add(String.format(Base64.lastIndexOf(744/130, ""), Base64.lastIndexOf(1388/225, ""), (Object) Integer.valueOf(allowableAVPacketDelta)));
			strArray.add(String.format(JSON.regionMatches("", 21*33), Base64.lastIndexOf(956/247, ""), (Object) Integer.valueOf(packetDeltaToTriggerTimeReset)));
			strArray.add(String.format(JSON.regionMatches("", 6-(-45)), JSON.regionMatches("", 1492/214), (Object) Integer.valueOf(packetDeltaToNotify)));
			if (isAdaptive)
				strArray.add(String.format(Base64.lastIndexOf(1202/246, ""), cupertinoMediaName));
			if (isSmooth)
				strArray.add(String.format(JSON.regionMatches("", 703/116), smoothRandomString));
			if (isSanJose)
				strArray.add(String.format(JSON.regionMatches("", 116+35), sanJoseRandomString));
			
			logger.info(String.format(Base64.lastIndexOf(24 + 117, ""), JSON.regionMatches("", 51+37), getContextStr(), strArray));
		}
	}

	/**
	 * Returns true for an empty pattern, an exact name match or a regular expression match.
	 * String.matches must cover the whole name, so "live.*" matches "live1" but "ive" does not. A
	 * malformed pattern, or a null name, throws inside the try and yields false.
	 */
	private final boolean matchesStreamPattern(String streamBaseName,String logInvalidChunkDetailsPattern)
	{
		if(StringUtils.isEmpty(logInvalidChunkDetailsPattern))
			return true;
		
		if(logInvalidChunkDetailsPattern.equals(streamBaseName))
			return true;
		
		try
		{
			if(streamBaseName.matches(logInvalidChunkDetailsPattern))
				return true;
		}
		catch(Exception ex)
		{
			return false;
		}
		
		return false;
	}

	/**
	 * With no application instance, a context built with null is returned so that initProperties
	 * can still read from it.
	 */
	private final DvrApplicationContext getApplicationContext()
	{
		IApplicationInstance appInst = getAppInstance();
		if (appInst == null)
			return new DvrApplicationContext(null);
		else
			return appInst.getDvrApplicationContext();
	}

	public void shutdown()
	{
		// deliberately empty
	}

	/**
	 * Returns the later of the DVR times recorded for manifest channels 8 and 9; for example,
	 * 120000 and 119500 give 120000. It returns 0 when there is no manifest or neither channel
	 * exists. init and resetTimeMap start the time mapper from this value, and time resets anchor
	 * new data at it.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long nextDvrTime = 0;

		long anextDvrTime = 0;
		long vnextDvrTime = 0;

		if (manifest != null)
		{
			DvrChannelManifest chMan = manifest.getManifestChannel(8);
			if (chMan != null)
				anextDvrTime = chMan.getDvrTime();

			chMan = manifest.getManifestChannel(9);
			if (chMan != null)
				vnextDvrTime = chMan.getDvrTime();
		}

		if (anextDvrTime > vnextDvrTime)
			nextDvrTime = anextDvrTime;
		else
			nextDvrTime = vnextDvrTime;

		return nextDvrTime;
	}

	public abstract void createManifest();

	/**
	 * Removes every match of a configured regular expression from the name.
	 */
	protected String normalizeStreamName(String streamName)
	{
		String streamNameNormalized = streamName.replaceAll(JSON.regionMatches("", 1+125), "");
		return streamNameNormalized;
	}

	/**
	 * These four queries report false until a manifest exists; after that they defer to it.
	 */
	public boolean hasVideo()
	{
		if (manifest != null)
			return manifest.hasVideo();			
		return false;
	}

	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();			
		return false;
	}

	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();			
		return false;
	}
	
	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();			
		return false;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	/**
	 * Refused with a warning while recording, so recording can only be disallowed after stop. The
	 * manifest must exist because it is refreshed after the change. The state is logged whether or
	 * not the change was applied.
	 */
	public void setCanRecord(boolean value)
	{
		if (!isRecording())
		{
			canRecord = value;
			manifest.refreshManifest();
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(469/112, ""), JSON.regionMatches("", 2+78), getContextStr()));

		logStateChange(JSON.regionMatches("", 330/69));
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies at any time; the manifest must already exist for the
	 * refresh.
	 */
	public void setCanPlay(boolean value)
	{
		canPlay = value;
		manifest.refreshManifest();

		logStateChange(Base64.lastIndexOf(626/93, ""));
	}

	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	public void setHasEncryption(boolean value)
	{
		hasEncryption = value;
		manifest.refreshManifest();

		logStateChange(Base64.lastIndexOf(376/74, ""));
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean isLoaded()
	{
		return isManifestLoaded;
	}

	/**
	 * Succeeds only when recording is allowed and not already running; it then marks the stream
	 * live and tells the manager. The two failure branches log which of the two conditions blocked
	 * it.
	 */
	public boolean startRecording()
	{
		boolean success = false;
		if (canRecord() && !isRecording())
		{
			isRecording = true;
			isLive = true;
			notifyStateChange();

			success = true;
		}
		else if(!canRecord())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(330/65, ""), JSON.regionMatches("", 864/133), getContextStr()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 71+21), JSON.regionMatches("", 173/45), getContextStr()));
		}

		logStateChange(JSON.regionMatches("", (20)-(-18)));
		return success;
	}

	/**
	 * Sends a snapshot of the five flags, so the manager sees their values as they are at the time
	 * of the call.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, state);
	}

	/**
	 * Succeeds whenever the store is not already paused, whether or not it is recording.
	 * resetTimeMap hands the time mapper the manifest's next DVR time before recording continues.
	 */
	public boolean pauseRecording()
	{
		boolean success = false;
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;
			notifyStateChange();

			resetTimeMap();

			success = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 66), JSON.regionMatches("", 70), getContextStr()));

		logStateChange(Base64.lastIndexOf(11*61, ""));

		return success;
	}

	/**
	 * Only clears the paused flag and leaves the time mapping alone. A gap in packet timecodes
	 * larger than packetDeltaToTriggerTimeReset makes the next stored group create a new mapping.
	 */
	public boolean resumeRecording()
	{
		boolean success = false;
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
			notifyStateChange();

			success = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 1472/238), JSON.regionMatches("", 51), getContextStr()));

		logStateChange(JSON.regionMatches("", 5-51));

		return success;
	}

	/**
	 * Requires an active recording; it clears the paused, recording and live flags together.
	 */
	public boolean stopRecording()
	{
		boolean success = false;
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();

			success = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 41+53), Base64.lastIndexOf(5-38, ""), getContextStr()));

		logStateChange(Base64.lastIndexOf((-21)-(-22), ""));

		return success;
	}
	
	public void start()
	{		
	}
	
	/**
	 * Restarts both detail-log quotas and the time map. The counters are zeroed outside the lock
	 * and the time map is reset under it. The expected packet times are left as they are.
	 */
	public void reset()
	{
		numInvalidChunksLogged = 0;
		numValidChunksLogged = 0;
		
		synchronized(this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Stores one group of packets under a single chunk index; a null holder marks an absent track.
	 * The result is built with -1 when the store is not recording or is paused, or when a present
	 * track's duration is not positive or is above the maximum. The same happens when audio and
	 * video start too far apart, when audio outlasts video by too much, or when a mapped DVR time
	 * is negative. Entries are built under the instance lock and handed to the manager after the
	 * lock is released.
	 */
	public DvrChunkStorageInfo storeChunks
	(
		int videoDuration,
		DvrPacketHolder vPacketHolder,
		int audioDuration,
		DvrPacketHolder aPacketHolder,
		int dataDuration,
		DvrPacketHolder dPacketHolder
	)
	{
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean isInvalidChunk = false;
		boolean shouldTimeReset = false; // should we do a check for time reset
		boolean shouldSendNetReset = false; // only sent a notification if the reset error was significant
		boolean hasData = false;
		boolean chunksHaveDifferentCodecs = false;
		long previousPacketTime = 0;
		long previousDvrTime = 0;
		long packetTimecodeFcValue = 0;
		TimeMapRecord previousTimeMapRecord = null;
		MediaCodecInfoVideo videoCodecInfo = null;
		MediaCodecInfoAudio audioCodecInfo = null;
		List<DvrManifestEntry> addedMetaEntries = new ArrayList<DvrManifestEntry>();
		DvrChunkStorageInfo storageInfo = new DvrChunkStorageInfo();
		storageInfo.index = -1;

		// Largest start timecode among the entries stored in this call, or -1 if none; it is
		// passed to the purge controller at the end.
		long prevStartTimecode = -1;

		
		
		// Stopped, paused or disallowed streams take the else branch, which logs and returns -1.
		if(canRecord() && isRecording() && !isRecordingPaused())
		{
			
			synchronized(this)
			{
				long vPacketTime = 0;
				long aPacketTime = 0;
				long dPacketTime = 0;

				if (aPacketHolder != null)
				{
					hasAudio = true;
					aPacketTime = aPacketHolder.getPacketTimecode();
				}

				if (vPacketHolder != null)
				{
					hasVideo = true;
					vPacketTime = vPacketHolder.getPacketTimecode();
				}

				if (dPacketHolder != null)
				{
					hasData = true;
					dPacketTime = dPacketHolder.getPacketTimecode();
				}
				
				// UTC times are computed for every present track before validation, so they are
				// ready for whichever tracks are stored.
				DvrRelatedTimecodes chunkTimecodes = determineUtcTimes(aPacketHolder,vPacketHolder,dPacketHolder);
				
				// Data duration is not checked here; storeDataChunk only rejects negative values.
				if (hasVideo && videoDuration <= 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.lastIndexOf(854/144, ""), JSON.regionMatches("", 38-62), getContextStr(), videoDuration));
					isInvalidChunk = true;
				}
				if (hasAudio && audioDuration <= 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 25*5), Base64.lastIndexOf(828/218, ""), getContextStr(), audioDuration));
					isInvalidChunk = true;
				}
				if (hasVideo && videoDuration > allowableMaximumChunkDuration)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 7-(-46)), JSON.regionMatches("", 1174/218), getContextStr(), videoDuration, allowableMaximumChunkDuration));
					isInvalidChunk = true;
				}
				if (hasAudio && audioDuration > allowableMaximumChunkDuration)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 43*35), JSON.regionMatches("", 15*19), getContextStr(), audioDuration, allowableMaximumChunkDuration));
					isInvalidChunk = true;
				}

				// With the 2000 ms default, audio at 5000 and video at 7500 differ by 2500, so the
				// group is rejected. When the starts are close, the duration check is one-sided:
				// only audio lasting more than the delta longer than video is rejected.
				if (hasAudio && hasVideo)
				{
					long timeDiff = Math.abs(aPacketTime - vPacketTime); 
					if (timeDiff > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 354/75), JSON.regionMatches("", 114-82), getContextStr(), timeDiff, allowableAVPacketDelta, aPacketTime, vPacketTime));		
						isInvalidChunk = true;
					}
					else
					{
						long durationDiff = audioDuration - videoDuration;
						if(durationDiff > allowableAVPacketDelta)
						{
							WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.lastIndexOf((-4)-3, ""), Base64.lastIndexOf(46+54, ""), getContextStr(), durationDiff, allowableAVPacketDelta, audioDuration, videoDuration));
							isInvalidChunk = true;
						}
					}
				}

				if (isInvalidChunk)
				{
					// The detailed dump of a rejected group is limited by maxInvalidChunksLogged
					// unless that value is 0; the group is rejected either way.
					if(logInvalidChunkDetails 
						&& 
						(numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0)
					)
					{
						numInvalidChunksLogged++;
						
						logChunk(Level.WARN, Base64.lastIndexOf((24) - (-15), ""), videoDuration, vPacketHolder, audioDuration, aPacketHolder, dataDuration, dPacketHolder);
					}
					return new DvrChunkStorageInfo(-1);
				}
				
				if(logValidChunkDetails 
					&& 
					(numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0)
				)
				{
					numValidChunksLogged++;
					
					logChunk(Level.INFO, Base64.lastIndexOf(35*43, ""), videoDuration, vPacketHolder, audioDuration, aPacketHolder, dataDuration, dPacketHolder);
				}

				// A track needs a new mapping when it has no expected time yet, or when its start
				// is more than packetDeltaToTriggerTimeReset off. For example, expected 10000 and
				// actual 10300 are 300 apart, which is above 200, so the mapping is reset; with
				// packetDeltaToNotify at 200 the manager is also notified. A 150 ms drift keeps
				// the current mapping.
				if (hasVideo)
				{
					if (vNextExpectedPacketTime == -1)
					{
						shouldTimeReset = true;
						shouldSendNetReset = true;
					}
					else
					{
						long vPacketDelta = Math.abs(vNextExpectedPacketTime - vPacketTime);
						if (vPacketDelta > this.packetDeltaToTriggerTimeReset)
						{
							shouldTimeReset = true;

							if (vPacketDelta > this.packetDeltaToNotify)
								shouldSendNetReset = true;
						}
					}
				}

				if (hasAudio)
				{
					if (aNextExpectedPacketTime == -1)
					{
						shouldTimeReset = true;
						shouldSendNetReset = true;
					}
					else
					{
						long aPacketDelta = Math.abs(aNextExpectedPacketTime - aPacketTime);
						if (aPacketDelta > this.packetDeltaToTriggerTimeReset)
						{
							shouldTimeReset = true;

							if (aPacketDelta > this.packetDeltaToNotify)
								shouldSendNetReset = true;
						}
					}
				}

				// One index is shared by every track stored from this group, so audio, video and
				// data entries of the same group carry the same index.
				int index = manifest.getNextChunkIndex();

				// Re-anchors the timeline by pairing the manifest's next DVR time with the
				// earliest present media track's packet timecode. For example, with audio at 5000
				// and video at 5040, audio is used. A time map entry records this pairing,
				// together with the matching UTC value, in the manifest.
				if (shouldTimeReset)
				{
					long manifestDvrTime = getNextDvrTimeFromManifest();

					boolean useTimecodeFromAudio = false;

					if (hasAudio && hasVideo)
					{
						if (aPacketTime < vPacketTime)
							useTimecodeFromAudio = true;
					}
					else if (hasVideo)
					{
						useTimecodeFromAudio = false;
					}
					else if (hasAudio)
					{
						useTimecodeFromAudio = true;
					}

					// The previous mapping is captured for the log line and for the time reset
					// notification sent later.
					previousPacketTime = timeMapper.getPacketTime();
					previousDvrTime = timeMapper.getDvrTime();
					long contextPacketTimecode;

					
					if (useTimecodeFromAudio)
					{
						contextPacketTimecode = aPacketTime;
						packetTimecodeFcValue = chunkTimecodes.a;
					}
					else
					{
						contextPacketTimecode = vPacketTime;
						packetTimecodeFcValue = chunkTimecodes.v;
					}

					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(Base64.lastIndexOf(61*21, ""), JSON.regionMatches("", 43*17), getContextStr(), previousDvrTime, previousPacketTime, manifestDvrTime, contextPacketTimecode, packetTimecodeFcValue));			
					timeMapper.setMapping(manifestDvrTime, contextPacketTimecode);
					TimeMapRecord timeMapRecord = new TimeMapRecord(manifestDvrTime, contextPacketTimecode, packetTimecodeFcValue);
					addedMetaEntries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), index, manifestDvrTime, contextPacketTimecode, packetTimecodeFcValue, timeMapRecord));
				}

				// store the chunks
				long vDvrStartTime = -1;
				long aDvrStartTime = -1;
				long dDvrStartTime = -1;

				// The next expected time is the start plus the duration; for example, 10300 + 2000
				// gives 12300 for the next video group. A negative mapped DVR time rejects the
				// whole group, and any entries collected so far in this call are never reported,
				// although the new mapping and expected times remain set.
				if (hasVideo)
				{
					vDvrStartTime = timeMapper.getDvrTime(vPacketTime);
					vNextExpectedPacketTime = vPacketTime + videoDuration;

					if (vDvrStartTime < 0)
					{
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 71+114), Base64.lastIndexOf((-30)-4, ""), getContextStr(), vDvrStartTime));
						return new DvrChunkStorageInfo(-1);
					}
				}

				if (hasAudio)
				{
					aNextExpectedPacketTime = aPacketTime + audioDuration;

					aDvrStartTime = timeMapper.getDvrTime(aPacketTime);

					if (aDvrStartTime < 0)
					{
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 23*61), JSON.regionMatches("", 76), getContextStr(), aDvrStartTime));
						return new DvrChunkStorageInfo(-1);
					}
				}
				
				if(hasData)
				{
					dDvrStartTime = timeMapper.getDvrTime(dPacketTime);
					
					if (dDvrStartTime < 0)
					{
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 284/47), Base64.lastIndexOf(45*21, ""), getContextStr(), dDvrStartTime));
						return new DvrChunkStorageInfo(-1);
					}					
				}

				IMediaCodecInfo videoInfo = null;
				IMediaCodecInfo audioInfo = null;
				// A codec entry is needed when no codec entry covers this track's start time, or
				// when the covering entry holds a different codec as judged by the codec info's
				// equals.
				if (hasVideo)
				{
					if(vPacketHolder != null)
					{
						videoInfo = vPacketHolder.getCodecInfo();

						if (videoInfo != null && videoInfo instanceof MediaCodecInfoVideo)
						{
							videoCodecInfo = (MediaCodecInfoVideo)videoInfo;
							DvrManifestEntry lastEntry = manifest.getCodecEntryForTime(vDvrStartTime);
							if (lastEntry == null)
								chunksHaveDifferentCodecs = true;
							else if (lastEntry instanceof DvrManifestCodecEntry)
								if (!videoCodecInfo.equals(((DvrManifestCodecEntry)lastEntry).getVideoCodec()))
									chunksHaveDifferentCodecs = true;
						}
					}
					
					// The storage info and the running start time are updated only when the chunk
					// was actually written; a track that fails to store leaves its fields unset.
					DvrManifestEntry vEntry = this.storeVideoChunk(index, vDvrStartTime, vPacketTime, chunkTimecodes.v, videoDuration, vPacketHolder);
					if (vEntry != null)
					{
						addedMetaEntries.add(vEntry);
						storageInfo.index = index;
						storageInfo.vDvrStartTime = vDvrStartTime;
						storageInfo.vPacketTime = vPacketTime;
						storageInfo.vUtcTime = chunkTimecodes.v;
						prevStartTimecode = advanceToStartTimecode(prevStartTimecode, vEntry);
					}
				}

				if (hasAudio)
				{
					if(aPacketHolder != null)
					{
						audioInfo = aPacketHolder.getCodecInfo();

						if (audioInfo != null && audioInfo instanceof MediaCodecInfoAudio)
						{
							audioCodecInfo = (MediaCodecInfoAudio)audioInfo;

							DvrManifestEntry lastEntry = manifest.getCodecEntryForTime(aDvrStartTime);
							if (lastEntry == null)
								chunksHaveDifferentCodecs = true;
							else if (lastEntry instanceof DvrManifestCodecEntry)
								if (!audioCodecInfo.equals(((DvrManifestCodecEntry)lastEntry).getAudioCodec()))
									chunksHaveDifferentCodecs = true;
						}
					}
					
					DvrManifestEntry aEntry = this.storeAudioChunk(index, aDvrStartTime, aPacketTime, chunkTimecodes.a, audioDuration, aPacketHolder);
					if (aEntry != null)
					{
						addedMetaEntries.add(aEntry);
						storageInfo.index = index;
						storageInfo.aDvrStartTime = aDvrStartTime;
						storageInfo.aPacketTime = aPacketTime;
						storageInfo.aUtcTime = chunkTimecodes.a;
						prevStartTimecode = advanceToStartTimecode(prevStartTimecode, aEntry);
					}
				}

				// The codec entry starts at the earlier of the audio and video times when both
				// exist, at the audio time when only audio exists, and at the video time
				// otherwise. It holds both codec infos, either of which may be null.
				if (chunksHaveDifferentCodecs)
				{
					long codecDvrStartTime = vDvrStartTime;
					long codecDvrPacketTime = vPacketTime;
					long codecDvrUtcTime = chunkTimecodes.v;

					if(hasAudio && hasVideo)
					{
						codecDvrStartTime = Math.min(aDvrStartTime, vDvrStartTime);
						codecDvrPacketTime = Math.min(aPacketTime, vPacketTime);
						codecDvrUtcTime = Math.min(chunkTimecodes.a, chunkTimecodes.v);
					}
					else if (hasAudio)
					{
						codecDvrStartTime = aDvrStartTime;
						codecDvrPacketTime = aPacketTime;
						codecDvrUtcTime = chunkTimecodes.a;
					}

					DvrManifestEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecDvrStartTime, codecDvrPacketTime, codecDvrUtcTime, audioCodecInfo, videoCodecInfo);
					if (codecEntry != null)
						addedMetaEntries.add(codecEntry);
				}

				// Data chunks take the video duration if it is positive, then the audio duration,
				// and only otherwise their own. For example, video 2000 with data 0 gives 2000.
				if(hasData)
				{
					int durationToUse = dataDuration;
					if(hasVideo && videoDuration > 0)
						durationToUse = videoDuration;
					else if(hasAudio && audioDuration > 0)
						durationToUse = audioDuration;
					
					DvrManifestEntry dataEntry = this.storeDataChunk(index, dDvrStartTime, dPacketTime, chunkTimecodes.d, durationToUse, dPacketHolder);
					if (dataEntry != null)
					{
						addedMetaEntries.add(dataEntry);
						storageInfo.index = index;
						storageInfo.dDvrStartTime = dDvrStartTime;
						storageInfo.dPacketTime = dPacketTime;
						storageInfo.dUtcTime = chunkTimecodes.d;
						prevStartTimecode = advanceToStartTimecode(prevStartTimecode, dataEntry);
					}
				}

				// Moves the purge controller forward to the latest start time stored in this call.
				changeCurrentTime(prevStartTimecode);
			}

			// Entries are reported outside the instance lock, after the purge controller has been
			// updated.
			dvrManager.addManifestEntries(streamName, addedMetaEntries, null);
			
			// Only large jumps, or the first group of a track, produce a notification. Such a
			// notification always follows a time reset, so the previous mapping values captured
			// above are set.
			if (shouldSendNetReset)
			{
				dvrManager.notifyTimeReset(this, previousDvrTime, previousPacketTime, previousTimeMapRecord);
			}
			
			stopIfMaximumRecordingReached();
			
		}
		else
		{
			long logTimecode = vPacketHolder != null ? vPacketHolder.getPacketTimecode() : -1;
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(Base64.lastIndexOf((3)-61, ""), JSON.regionMatches("", 49*37), getContextStr(), logTimecode, videoDuration));
			logStateChange(JSON.regionMatches("", 105+95));
			
			return new DvrChunkStorageInfo(-1);
		}

		return storageInfo;
	}
	
	/**
	 * Hook run after each accepted group; it is empty at this level.
	 */
	protected void stopIfMaximumRecordingReached(){
		
	}

	/**
	 * Chooses one anchor track and takes its UTC timecode, then derives the other tracks' UTC
	 * times by adding their packet-timecode offsets from the anchor. Audio is the anchor when
	 * present and primaryTimecodeIsVideo is true; otherwise video is. Example: an audio anchor at
	 * UTC 1000000, with audio at 5000, video at 5040 and data at 5100, gives video 1000040 and
	 * data 1000100. An absent audio or data track keeps -1.
	 */
	protected DvrRelatedTimecodes determineUtcTimes
	(
		DvrPacketHolder aPacketHolder,
		DvrPacketHolder vPacketHolder,
		DvrPacketHolder dPacketHolder
	)
	{
		long aPacketUtcTime = -1;
		long vPacketUtcTime = -1;
		
		long audioAmfUtcTime = -1;	
		long videoAmfUtcTime = -1;

		long aPacketTime = 0;
		long vPacketTime = 0;
		long dPacketTime = 0;

		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;

		if(aPacketHolder != null)
		{
			hasAudio = true;
			
			aPacketTime = aPacketHolder.getPacketTimecode();
			aPacketUtcTime = aPacketHolder.getUtcTimecode();
			audioAmfUtcTime = getAmfUtcTime(aPacketHolder);
		}

		if(vPacketHolder != null)
		{
			hasVideo = true;
			
			vPacketTime = vPacketHolder.getPacketTimecode();
			vPacketUtcTime = vPacketHolder.getUtcTimecode();
			videoAmfUtcTime = getAmfUtcTime(vPacketHolder);
		}
		
		if (dPacketHolder != null)
		{
			hasData = true;
			
			dPacketTime = dPacketHolder.getPacketTimecode();
		}

		DvrRelatedTimecodes relatedTimecodes = new DvrRelatedTimecodes(aPacketUtcTime, vPacketUtcTime, -1);
		
		long sharedUtcTimecode = aPacketUtcTime;
		if(hasAudio && primaryTimecodeIsVideo)
		{
			sharedUtcTimecode = aPacketUtcTime;
			
			// With useAmfUtcTime, the UTC time carried in the holder's first packet replaces the
			// holder's own UTC timecode; it is -1 when that packet carries none.
			if(useAmfUtcTime)
				sharedUtcTimecode = audioAmfUtcTime;
		}
		else
		{
			sharedUtcTimecode = vPacketUtcTime;
			if(useAmfUtcTime)
				sharedUtcTimecode = videoAmfUtcTime;
		}
		
		
		// The delegate receives the chosen value together with both tracks' raw and AMF UTC times
		// and first packets, and its return value replaces the choice.
		if(utcDelegate != null)
		{
			sharedUtcTimecode = utcDelegate.determineUtcTime
			(
				sharedUtcTimecode,
				
				aPacketUtcTime,
				audioAmfUtcTime,
				DvrPacketHolder.getFirstPacket(aPacketHolder),
				
				vPacketUtcTime,
				videoAmfUtcTime,
				DvrPacketHolder.getFirstPacket(vPacketHolder)
			);
		}
		
		if(hasAudio && primaryTimecodeIsVideo)
		{
			relatedTimecodes.a = sharedUtcTimecode;
			
			if(hasVideo)
			{
				long utcOffset = vPacketTime - aPacketTime;
				relatedTimecodes.v = sharedUtcTimecode + utcOffset;
			}
			
			if(hasData)
			{
				long utcOffset = dPacketTime - aPacketTime;
				relatedTimecodes.d = sharedUtcTimecode + utcOffset;				
			}
		}
		else
		{
			relatedTimecodes.v = sharedUtcTimecode;
			
			if(hasAudio)
			{
				long utcOffset = aPacketTime - vPacketTime;
				relatedTimecodes.a = sharedUtcTimecode + utcOffset;
			}

			if(hasData)
			{
				long utcOffset = dPacketTime - vPacketTime;
				relatedTimecodes.d = sharedUtcTimecode + utcOffset;				
			}
		}
		
		return relatedTimecodes;
	}

	/**
	 * Returns -1 unless the holder's first packet is a DvrAMFPacket, in which case that packet's
	 * own UTC time is used.
	 */
	private final long getAmfUtcTime(DvrPacketHolder packetHolder)
	{
		AMFPacket amfPacket = DvrPacketHolder.getFirstPacket(packetHolder);
		if(amfPacket != null && (amfPacket instanceof DvrAMFPacket))
		{
			return ((DvrAMFPacket)amfPacket).getUtcTime();
		}
		
		return -1;
	}

	protected void logChunk(Level logLevel,String label,int videoDuration,DvrPacketHolder vPacketHolder,int audioDuration,DvrPacketHolder aPacketHolder, int dataDuration, DvrPacketHolder dPacketHolder)
	{
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass),logLevel,String.format(Base64.lastIndexOf((97) - 15, ""),getContextStr(),label),videoDuration,vPacketHolder,audioDuration,aPacketHolder, dataDuration, dPacketHolder);
	}

	/**
	 * Stores a metadata packet only while recording is allowed, running and not paused; otherwise
	 * it logs and returns false. The metadata is placed at the DVR time the manifest reports for
	 * channel 9, and a negative value is logged as an error. Returns true only when the converter
	 * produced a chunk and the chunk was added.
	 */
	public boolean storeOnMetadata(long amfTimecode, long timecode, AMFPacket onMeta)
	{
		if(onMeta == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(46+8, ""), JSON.regionMatches("", 31*43), getContextStr(), Long.valueOf(amfTimecode)));
			return false;
		}
		else
		{
			// True means the packet is not stored at this time.
			boolean playRecordPackets = !canRecord() || !isRecording() || isRecordingPaused() ? true : false;

			if (!playRecordPackets)
			{
				long dvrTime = manifest.getDvrTime(9);
				if(dvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(271/82, ""), (Object) JSON.regionMatches("", 683/159), (Object) getContextStr(), (Object) dvrTime));
				}
				else
				{
					DvrChunk dvrChunk = null;
					if(packetConverter != null)
					{
						dvrChunk = packetConverter.createDvrOnMetadataChunk(dvrTime, amfTimecode, onMeta);
					}
					
					if(dvrChunk == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(596/143, ""), JSON.regionMatches("", 1360/209), getContextStr(), Long.valueOf(amfTimecode)));
					}			
					else
					{
						this.addOnMetadataChunk(dvrTime, amfTimecode, timecode, dvrChunk, onMeta);
						return true;
					}					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(29*7, ""), Base64.lastIndexOf(18-6, ""), getContextStr(), Long.valueOf(onMeta.getAbsTimecode())));
				
				logStateChange(Base64.lastIndexOf((-3)-(-12), ""));
			}
		}
		
		return false;
	}

	/**
	 * A null or empty holder produces a warning and no entry. A missing converter is treated like
	 * a failed conversion. The converted chunk is written through addChunk, and the returned entry
	 * carries the holder's encryption details.
	 */
	protected DvrManifestEntry storeAudioChunk
	(
		int index,
		long dvrStartTime, 
		long packetTimecode, 
		long fcTimecode,
		int audioDuration,
		DvrPacketHolder aPacketHolder
	)
	{
		DvrChunk dvrChunk = null;
		if (aPacketHolder != null && aPacketHolder.getPacketCount() > 0)
		{
			if(packetConverter != null)
			{
				dvrChunk = packetConverter.createDvrAudioChunk(dvrStartTime, index, audioDuration, aPacketHolder);
			}
			if (dvrChunk == null)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.lastIndexOf(-53+122, ""), Base64.lastIndexOf(25*15, ""), (Object) JSON.regionMatches("", 49*27), (Object) getContextStr(), (Object) dvrStartTime, (Object) audioDuration));
				return null;
			}			
			DvrManifestChunkEntry chunkEntry = this.addChunk(aPacketHolder.getType(), dvrStartTime, packetTimecode, fcTimecode, audioDuration, index, dvrChunk);
			chunkEntry.setEncryptions(aPacketHolder.getEncryptions());
			return chunkEntry;
		}
		else
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 43*15), JSON.regionMatches("", 369/54), (Object) JSON.regionMatches("", 10-(-1)), (Object) getContextStr(), (Object) audioDuration));
		}
		return null;
	}

	/**
	 * Same steps as storeAudioChunk, applied to the video holder.
	 */
	protected DvrManifestEntry storeVideoChunk
	(
		int index,
		long dvrStartTime, 
		long packetTimecode, 
		long fcTimecode,
		int videoDuration,
		DvrPacketHolder vPacketHolder
	)
	{
		DvrChunk dvrChunk = null;
		if (vPacketHolder != null && vPacketHolder.getPacketCount() > 0)
		{
			if(packetConverter != null)
			{
				dvrChunk = packetConverter.createDvrVideoChunk(dvrStartTime, index, videoDuration, vPacketHolder);
			}
			if (dvrChunk == null)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.lastIndexOf((12)-1, ""), JSON.regionMatches("", 29*49), (Object) Base64.lastIndexOf(116+114, ""), (Object) getContextStr(), (Object) dvrStartTime, (Object) videoDuration));
				return null;
			}
			
			DvrManifestChunkEntry chunkEntry = this.addChunk(vPacketHolder.getType(), dvrStartTime, packetTimecode, fcTimecode, videoDuration, index, dvrChunk);
			chunkEntry.setEncryptions(vPacketHolder.getEncryptions());
			return chunkEntry;
		}
		else
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", (-2)-55), JSON.regionMatches("", -9+90), (Object) JSON.regionMatches("", 792/142), (Object) getContextStr(), (Object) videoDuration));
		}
		return null;
	}
	
	
	/**
	 * Like the audio and video versions, but a negative duration is rejected first; zero is
	 * accepted, and no encryption details are set on the entry.
	 */
	protected DvrManifestEntry storeDataChunk
	(
		int index,
		long dvrStartTime, 
		long packetTimecode, 
		long fcTimecode,
		int duration,
		DvrPacketHolder dPacketHolder
	)
	{
		DvrChunk dvrChunk = null;
		if (dPacketHolder != null && dPacketHolder.getPacketCount() > 0)
		{
			if(duration < 0)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).error(String.format(JSON.regionMatches("", 59*17), Base64.lastIndexOf(41*31, ""), JSON.regionMatches("", (-37)-54), getContextStr(), duration));
				return null;
			}
			
			if(packetConverter != null)
			{
				dvrChunk = packetConverter.createDvrDataChunk(dvrStartTime, index, duration, dPacketHolder);
			}
			
			if (dvrChunk == null)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 806/120), Base64.lastIndexOf(19*5, ""), JSON.regionMatches("", 62-(-63)), getContextStr(), dvrStartTime, duration));
				return null;
			}
			
			DvrManifestChunkEntry chunkEntry = this.addChunk(dPacketHolder.getType(), dvrStartTime, packetTimecode, fcTimecode, duration, index, dvrChunk);
			return chunkEntry;
		}
		else
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.regionMatches("", 4-13), Base64.lastIndexOf((-16)-9, ""), JSON.regionMatches("", 1122/162), getContextStr(), duration));
		}
		return null;
	}

	/**
	 * Writes the chunk artifact and builds its manifest entry, which spans from the start to the
	 * start plus the duration; for example, 60000 with 2000 ends at 62000. The chunk is also
	 * cached so that reads find it before going to storage. The entry is not added to the manifest
	 * here: callers collect it and report it to the manager. Listeners are called once more after
	 * the entry is cached.
	 */
	protected DvrManifestChunkEntry addChunk
	(
		int type,
		long dvrStartTime,
		long packetTimecode,
		long fcTimecode,
		int duration,
		int index,
		DvrChunk dvrChunk
	)
	{
		// listeners are told before the chunk is written
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact dvrChunkArtifact = createChunkArtifact
		(
			type,
			dvrStartTime,
			dvrChunk
		);

		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type,index, dvrStartTime, dvrStartTime+duration, packetTimecode, fcTimecode, dvrChunkArtifact);
		if (chunkCache != null)
			chunkCache.addToCache(entry, dvrChunk);

		notifyPostChunkAdded(this);

		return entry;
	}
	
	/**
	 * Unlike addChunk, this reports its single entry to the manager at once and does not cache the
	 * chunk. Type 0 selects the metadata file name pattern in buildChunkFileName, and the index
	 * comes from the manifest's separate metadata counter.
	 */
	protected void addOnMetadataChunk(long dvrStartTime, long packetTimecode, long fcTimecode, DvrChunk dvrChunk, AMFPacket onMeta)
	{
		// listeners are told before the chunk is written
		notifyPreChunkAdded(this);
		
		int type = 0;
		
		DvrChunkArtifact dvrChunkArtifact = createChunkArtifact
		(
			type,
			dvrStartTime,
			dvrChunk
		);

		int index = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index, dvrStartTime, packetTimecode, fcTimecode, dvrChunkArtifact, onMeta.getData());
		List<DvrManifestEntry> addedMetaEntries = new ArrayList<DvrManifestEntry>();
		addedMetaEntries.add(entry);
		dvrManager.addManifestEntries(streamName, addedMetaEntries, null);
		
		notifyPostChunkAdded(this);
	}	

	/**
	 * Chunks are grouped into containers chosen by the chunker from the DVR start time. A missing
	 * container is created, and if that fails null is returned. An existing file at the same path
	 * is deleted first so the new chunk replaces it. A persistence error is logged and the path is
	 * set to null before the size is read.
	 */
	protected DvrChunkArtifact createChunkArtifact
	(
		int type,
		long dvrStartTime,
		DvrChunk dvrChunk
	)
	{
		String containerID = chunker.determineChunkGroupIdentifier(dvrStartTime);
		if (!fileSystem.exists(containerID))
		{
			if (!fileSystem.createContainer(containerID))
			{
				String errorMsg = String.format(Base64.lastIndexOf((337/85), ""), JSON.regionMatches("", (41)*39), getContextStr(), containerID);
				WMSLoggerFactory.getLogger(logClass).error(errorMsg);
				return null;
			}
		}

		String chunkID = buildChunkFileName(type,dvrStartTime, dvrChunk);

		String fullChunkPath = containerID + IDvrFileSystem.separator + chunkID;

		if (fileSystem.exists(fullChunkPath))
		{
			if (!fileSystem.delete(fullChunkPath))
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(730/215,""), getContextStr(), fullChunkPath));
		}

		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), fullChunkPath, dvrChunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(67-37, ""), JSON.regionMatches("", 542/104), getContextStr(), fullChunkPath), e);
			fullChunkPath = null;
		}

		long chunkSize = fileSystem.getSize(fullChunkPath);
		return new DvrChunkArtifact(containerID, chunkID, (int)chunkSize);
	}

	/**
	 * Splits a millisecond timecode into hours, minutes, seconds and milliseconds, then formats
	 * them with a pattern chosen by chunk type. For example, 3723456 gives 1 hour (3600000), the
	 * remainder 123456 gives 2 minutes, and the remainder 3456 gives 3 seconds and 456 ms. Unknown
	 * types keep the initial format, and hours are not wrapped, so 90000000 gives 25.
	 */
	private final String buildChunkFileName(int type,long timecode, DvrChunk dvrChunk)
	{

		long hour = timecode/3600000;
		long remainder = timecode%3600000;

		long minute = remainder/60000;
		remainder = remainder%60000;

		long second = remainder/1000;
		long ms = remainder%1000;

		// the file name pattern depends on the chunk type
		String sFmt = JSON.regionMatches("", 31*13);

		switch(type)
		{
			case 0:
				sFmt = JSON.regionMatches("", (-48)-(-5));
				break;
			case 8:
				sFmt = JSON.regionMatches("", (-42)-62);
				break;
			case 9:
				sFmt = Base64.lastIndexOf(19+68, "");
				break;
			case 18:
				sFmt = Base64.lastIndexOf(47*41, "");
				break;
			default:
				break;
		}

		return String.format(sFmt, Long.valueOf(hour), Long.valueOf(minute), Long.valueOf(second), Long.valueOf(ms));
	}
	

	/**
	 * Needs an entry whose time key equals the target exactly; a miss or a non-chunk entry gives
	 * null. Lookup and fetch run under the instance lock, so a read waits for any store in
	 * progress.
	 */
	public DvrChunk getDvrChunkAtTime(int type,long targetDvrTimecode)
	{
		DvrChunk dvrChunk = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 9-30), JSON.regionMatches("", 6+80), getContextStr(), Integer.valueOf(type), targetDvrTimecode));
			return null;
		}
		
		synchronized(this)
		{
			DvrManifestEntry manifestEntry = manifest.getRecordedEntryByTimeKey(type,targetDvrTimecode);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) manifestEntry;
				dvrChunk = retrieveChunk(chunkEntry);
			}

			
			if (logChunkRetrieval)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(6-55, ""), Base64.lastIndexOf(872/144, ""), getContextStr(), Integer.valueOf(type), Long.valueOf(targetDvrTimecode), manifestEntry, dvrChunk));
		}

		return dvrChunk;
	}

	/**
	 * Finds the closest start time for the type and fetches that chunk only if it lies within the
	 * tolerance. A target of 10000 with closest 9800 and tolerance 500 is 200 away and is fetched;
	 * a closest of 9000 is 1000 away and gives null.
	 */
	public DvrChunk getDvrChunkNearTime(int type,long targetDvrTimecode, long tolerance)
	{
		DvrChunk dvrChunk = null;
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 1046/204), JSON.regionMatches("", 1044/204), getContextStr(), Integer.valueOf(type), targetDvrTimecode, tolerance));
			return null;
		}
		synchronized(this)
		{
			long closestDvrTime = this.getClosestStartTime(type,targetDvrTimecode);
			if(Math.abs(targetDvrTimecode - closestDvrTime) <= tolerance)
			{
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByTimeKey(type,closestDvrTime);
				if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) manifestEntry;
					dvrChunk = retrieveChunk(chunkEntry);
				}
				
				if (logChunkRetrieval)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1090/245, ""), JSON.regionMatches("", 42+29), getContextStr(), type, targetDvrTimecode, tolerance, closestDvrTime, manifestEntry, dvrChunk));
			}
			else
			{
				if (logChunkRetrieval)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", (-5)-10), Base64.lastIndexOf((-49)-(-53), ""), getContextStr(), type, targetDvrTimecode, tolerance, closestDvrTime));
			}
		}
		return dvrChunk;
	}

	/**
	 * Same as getDvrChunkAtTime, but the entry is looked up by its chunk index.
	 */
	public DvrChunk getDvrChunkByIndex(int type,int targetIndex)
	{
		DvrChunk dvrChunk = null;
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf((-25)-59, ""), Base64.lastIndexOf((-59)-(-52), ""), getContextStr(), Integer.valueOf(type), Integer.valueOf(targetIndex)));
			return null;
		}
		synchronized(this)
		{
			DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(type,targetIndex);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) manifestEntry;
				dvrChunk = retrieveChunk(chunkEntry);
			}

			if (logChunkRetrieval)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 717/106), Base64.lastIndexOf(459/124, ""), getContextStr(), Integer.valueOf(type), Integer.valueOf(targetIndex), manifestEntry, dvrChunk));
		}
		return dvrChunk;
	}

	/**
	 * Tries the sources in order: memory cache, the subclass's storage, the media cache when
	 * enabled, and then the repeater origins. Any chunk found, even one taken from the memory
	 * cache, is put back into the cache. With retrieval logging on, each source that succeeds is
	 * logged under its own label; a total failure is logged when failed-retrieval logging is on.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk dvrChunk = null;
		if(entry == null)
			return dvrChunk;

		dvrChunk = retrieveChunkFromMemoryCache(entry);

		if ((logChunkRetrieval) && (dvrChunk != null))
			logRetrieval(JSON.regionMatches("", 64-(-8)), entry, dvrChunk);

		if (dvrChunk == null)
		{
			dvrChunk = retrieveChunkFromDvrStore(entry);

			if ((logChunkRetrieval) && (dvrChunk != null))
				logRetrieval(JSON.regionMatches("", 43-2), entry, dvrChunk);
		}
		
		if (dvrChunk == null && retrieveFromMediaCache)
		{
			dvrChunk = retrieveChunkFromMediaCache(entry);
			
			if ((logChunkRetrieval) && (dvrChunk != null))
				logRetrieval(Base64.lastIndexOf((99)-85, ""), entry, dvrChunk);
		}

		if (dvrChunk == null)
		{
			dvrChunk = retrieveChunkFromRepeater(entry);

			if ((logChunkRetrieval) && (dvrChunk != null))
				logRetrieval(JSON.regionMatches("", (-35)-43), entry, dvrChunk);
		}

		if (dvrChunk != null)
		{
			addChunkToMemoryCache(entry, dvrChunk);
		}

		if (logFailedRetrievals && dvrChunk == null)
			logFailedRetrieval(JSON.regionMatches("", 15*31), entry);

		return dvrChunk;
	}

	/**
	 * Null when no cache exists or the cache does not hold the entry.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		DvrChunk dvrChunk = null;

		if (entry == null)
			return dvrChunk;

		if (chunkCache != null)
			dvrChunk = chunkCache.retrieveRawChunk(entry);

		return dvrChunk;
	}

	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk dvrChunk)
	{
		if (entry != null && dvrChunk != null && chunkCache != null)
			chunkCache.addToCache(entry, dvrChunk);
	}

	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);

	/**
	 * Asks each origin URL derived from repeaterChunkOriginUrl in turn for the raw chunk of this
	 * entry's type and index, and stops at the first one that deserializes to a chunk. An
	 * exception from one origin is logged and the next origin is tried. The reader is closed in
	 * every case. Total-failure warnings, with the origin list, appear only on the first failure
	 * for this store.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		String streamFullName = dvrManager.getStreamBaseName();					
		LiveMediaStreamURL[] liveStreamURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamFullName);

		if (liveStreamURLs != null && liveStreamURLs.length != 0)
		{
			byte[] rawChunkData = null;
			DvrChunk dvrChunk = null;

			for (LiveMediaStreamURL liveStreamURL : liveStreamURLs)
			{
				// The path is built from the origin's application and instance, this stream's
				// name, and the entry's type and index.
				String chunkLocalPath = String.format(Base64.lastIndexOf(119+55, ""), liveStreamURL.getApplication(),liveStreamURL.getAppInstance(), streamName, entry.type, entry.index);

				String domainUrl = String.format(Base64.lastIndexOf(754/163, ""), liveStreamURL.getDomain(), liveStreamURL.getPort());
				String baseUrl = String.format(Base64.lastIndexOf(9*11, ""), domainUrl);

				HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
				boolean gotChunk = false;
				try
				{
					reader.init(baseUrl, chunkLocalPath);
					reader.open();
					rawChunkData = reader.read();

					dvrChunk = deserializeChunk(rawChunkData);
					if (dvrChunk != null)
						gotChunk = true;
				}

				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(770/133, ""), Base64.lastIndexOf(80+116, ""), getContextStr(), ex.getMessage()));
				}
				finally
				{
					try { reader.close(); } catch (IOException e) {}
				}

				if (gotChunk)
					break;
			}

			if (dvrChunk == null && repeaterWarningLogged == false)
			{
				repeaterWarningLogged = true;

				String logStr = String.format(Base64.lastIndexOf(1263/247, ""), JSON.regionMatches("", 47+104), getContextStr());
				WMSLoggerFactory.getLogger(logClass).warn(logStr);
				
				for (LiveMediaStreamURL url : liveStreamURLs)
				{
					logStr = String.format(JSON.regionMatches("", 39*15), Base64.lastIndexOf(59+90, ""), getContextStr(), url.toString().replace(Base64.lastIndexOf(16-(-1), ""), ""));
					WMSLoggerFactory.getLogger(logClass).warn(logStr);
				}
			}

			return dvrChunk;
		}
		else
		{
			if (repeaterWarningLogged == false)
			{
				repeaterWarningLogged = true;

				String logStr = String.format(Base64.lastIndexOf((-43)-30, ""), Base64.lastIndexOf(775/186, ""), getContextStr());
				WMSLoggerFactory.getLogger(logClass).warn(logStr);
			}

			return null;
		}

	}

	/**
	 * Works like the repeater loop, but reads each chunk through a random access reader that the
	 * configured reader name selects. Origins for which no reader can be created are skipped. When
	 * the reader reports that the chunk exists, its whole length is read into one buffer and
	 * deserialized.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		if(!retrieveFromMediaCache)
			return null;
		
		String streamFullName = dvrManager.getStreamBaseName();					
		LiveMediaStreamURL[] liveStreamURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamFullName);

		if (liveStreamURLs != null && liveStreamURLs.length != 0)
		{
			DvrChunk dvrChunk = null;

			for (LiveMediaStreamURL liveStreamURL : liveStreamURLs)
			{
				String chunkLocalPath = String.format(Base64.lastIndexOf(94-16, ""), liveStreamURL.getApplication(), streamName, entry.type, entry.index);
				byte[] chunkData = null;
				
				String domainUrl = String.format(JSON.regionMatches("", 51*63), liveStreamURL.getDomain(), liveStreamURL.getPort());
				String.format(JSON.regionMatches("", (-44)-(-32)), domainUrl);

				try
				{
					IApplicationInstance appInstance = dvrManager.getApplicationInstance();
					
		         	String streamStorageDir = appInstance.getStreamStoragePath();                     
                    MediaStreamMap streams =  appInstance.getStreams();

                    String name = JSON.regionMatches("", 72+67) + "" + domainUrl + "" + chunkLocalPath;
                    String extension = null;
                    String contentType = Base64.lastIndexOf(36-15, "");
                    String parameters = "";
                    // A disconnected media stream is created to pass the name and content type to
                    // the reader factory.
                    IMediaStream mediaStream = new MediaStreamDisconnected();
                    mediaStream.init(streams, 0, new WMSProperties());
                    mediaStream.setName(name, extension, contentType, parameters, 0.0, -1.0, 1);
                    
                    IRandomAccessReader reader = RandomAccessReaderFactory.createInstance
	                (
	                		appInstance,
	                		mediaCacheReaderName,
	                        streamStorageDir,
	                        name,
	                        contentType,
	                        mediaStream
	                );
	                
	                if (reader == null)
	                {
	                	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(20+23, ""), JSON.regionMatches("", 55-30), getContextStr(), mediaCacheReaderName));
	                	continue;
	                }
	                
	                if (reader.exists())
	                {
	                    try 
	                    {
	                        reader.open();
	                    } 
	                    catch (IOException e) {
	                    	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf((-2)-27, ""), Base64.lastIndexOf(86-50, ""), (Object) getContextStr(), (Object) e.getMessage()), e);
	                    }
	                    
	                    int length = (int)reader.length();
	                    chunkData = new byte[length];
	                    reader.read(chunkData, 0, length);
	                    try 
	                    {
	                        reader.close();
	                    } 
	                    catch (IOException ioe) {}
	                    
	                    dvrChunk = deserializeChunk(chunkData);
	                }
				}

				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 587/145), Base64.lastIndexOf(39*15 ,""), getContextStr(), ex.getMessage()), ex);
					dvrChunk = null;
				}

				if (dvrChunk != null)
					break;
			}

			if (dvrChunk == null && mediaCacheWarningLogged == false)
			{
				mediaCacheWarningLogged = true;

				String logStr = String.format(Base64.lastIndexOf(59-(-14), ""), JSON.regionMatches("", 37*29), getContextStr());
				WMSLoggerFactory.getLogger(logClass).warn(logStr);
				
				for (LiveMediaStreamURL url : liveStreamURLs)
				{
					logStr = String.format(JSON.regionMatches("", 702/155), Base64.lastIndexOf(15+8, ""), getContextStr(), url.toString().replace(JSON.regionMatches("", 780/209), ""));
					WMSLoggerFactory.getLogger(logClass).warn(logStr);
				}
			}

			return dvrChunk;
		}
		else
		{
			if (mediaCacheWarningLogged == false)
			{
				mediaCacheWarningLogged = true;

				String logStr = String.format(JSON.regionMatches("", (-17)-(-38)), JSON.regionMatches("", (-25)-2), getContextStr());
				WMSLoggerFactory.getLogger(logClass).warn(logStr);
			}

			return null;
		}

	}
	
	/**
	 * Writes an info line with the source label, type, index, entry and chunk.
	 */
	protected void logRetrieval(String retrievalType, DvrManifestChunkEntry entry, DvrChunk dvrChunk)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(61+114, ""), Base64.lastIndexOf((-19)-9, ""), retrievalType, getContextStr(), Integer.valueOf(entry.getType()), Integer.valueOf(entry.getIndex()), entry, dvrChunk));
	}

	/**
	 * Besides the failed entry, logs the first and last recorded entries of the same type, so the
	 * requested index can be compared with the range the manifest still holds.
	 */
	protected void logFailedRetrieval(String retrievalType, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(47*37, ""), Base64.lastIndexOf(47*19, ""), retrievalType, getContextStr(), Integer.valueOf(entry.getType()), Integer.valueOf(entry.getIndex()), entry));

		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{
			String typeAIdx = "";

			DvrManifestEntry typeAManifestEntry = manifest.getFirstEntry(entry.getType());
			if (typeAManifestEntry != null)
			{
				typeAIdx = String.format(Base64.lastIndexOf(950/171, ""), Integer.valueOf(typeAManifestEntry.getIndex()), typeAManifestEntry);
			}											

			String typeBIdx = "";
			DvrManifestEntry typeBManifestEntry = manifest.getLastRecordedEntry(entry.getType());
			if (typeBManifestEntry != null)
			{
				typeBIdx = String.format(JSON.regionMatches("", 72+37), Integer.valueOf(typeBManifestEntry.getIndex()), typeBManifestEntry);
			}

			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(531/93, ""), Base64.lastIndexOf((-31)-14, ""), retrievalType, getContextStr(), typeAIdx, typeBIdx));
		}
	}

	/**
	 * Null or empty data gives null. The raw holder is decoded with the repeater and application
	 * shared secrets, and only the first block's chunk is returned; any later blocks are ignored.
	 */
	private final DvrChunk deserializeChunk(byte[] chunkData) {
		DvrChunk chunk = null;
		
		if (chunkData != null && chunkData.length > 0) {
			
			DvrRawChunksHolder rawChunksHolder = new DvrRawChunksHolder();
			rawChunksHolder.deserialize(chunkData, encryptionRepeaterSharedSecret, appSharedSecret);
			List<DvrRawChunkBlock> chunkList = rawChunksHolder.getBlockList();
			if (chunkList.isEmpty() == false) {
				chunk = chunkList.get(0).getChunk();
			}
		}
		
		return chunk;
	}

	/**
	 * Not synchronized, unlike the list queries below; a missing manifest or a miss gives null
	 * with a debug line.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int targetIndex)
	{
		DvrManifestEntry mEntry = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 7*33), Base64.lastIndexOf(24-11, ""), getContextStr(), Integer.valueOf(type), Integer.valueOf(targetIndex)));
			return mEntry;
		}

		mEntry =  manifest.getRecordedEntryByIndex(type, targetIndex);
		if (mEntry == null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(561/142, ""), Base64.lastIndexOf((-49)-47, ""), getContextStr(), Integer.valueOf(type), Integer.valueOf(targetIndex)));
		
		return mEntry;
	}
	
	/**
	 * Exact time key lookup; a missing manifest or a miss gives null with a debug line.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTime(int type, long time)
	{
		DvrManifestEntry mEntry = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 984/253), JSON.regionMatches("", 477/133), getContextStr(), Integer.valueOf(type), time));
			return mEntry;
		}

		mEntry =  manifest.getRecordedEntryByTimeKey(type, time);
		if (mEntry == null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(25+28, ""), Base64.lastIndexOf(117-10, ""), getContextStr(), Integer.valueOf(type), time));
		
		return mEntry;
	}

		/**
		 * Both list queries return null when no manifest exists, and read the manifest under the
		 * instance lock.
		 */
		public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long fromTime, int limit) {
			
			List<DvrManifestEntry> mList = null;
			
			if(manifest == null)
			{
				WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(62-(-56), ""), Base64.lastIndexOf((-45)-(-54), ""), getContextStr(), Integer.valueOf(type), fromTime));
				return mList;
			}
			
			synchronized(this)
			{
				mList =  manifest.getLiveEntriesWithLimit(type, fromTime, limit);
			}
			
			return mList;
		}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit)
	{
		List<DvrManifestEntry> mList = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(110+27, ""), JSON.regionMatches("", 335/86), getContextStr(), Integer.valueOf(type), time));
			return mList;
		}
		
		synchronized(this)
		{
			mList =  manifest.getRecordedEntriesWithLimit(type, time, limit);
		}
		
		return mList;
	}

	/**
	 * Does nothing before init has created the time mapper. Otherwise it gives the mapper the
	 * manifest's next DVR time, the later of channels 8 and 9, as its new starting point.
	 */
	protected void resetTimeMap()
	{
		if (this.timeMapper == null)
			return;

		long nextDvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(51+39, ""), Base64.lastIndexOf(63-58, ""), getContextStr(), nextDvrTime));
		this.timeMapper.resetNextDvrTime(nextDvrTime);
	}

	/**
	 * Requires a manifest; unlike the chunk getters, there is no null check here.
	 */
	public long getClosestStartTime(int type, long timecode)
	{
		return manifest.getClosestStartTime(type, timecode);
	}

	/**
	 * Keeps the larger of the running value and the entry's start timecode, and a null entry
	 * leaves it unchanged. For example, -1, then 60000, then 59960 ends at 60000.
	 */
	private final long advanceToStartTimecode(long prevStartTimecode, DvrManifestEntry entry)
	{
		if (entry != null)
		{
			long currentStartTimecode = entry.getStartTimecode();
			if (currentStartTimecode > prevStartTimecode)
				return currentStartTimecode;
		}
		return prevStartTimecode;
	}

	/**
	 * Only moves the purge controller forward: a start time behind its current time is logged and
	 * ignored, for example 59000 when the current time is 60000. Without a purge controller
	 * nothing happens.
	 */
	protected void changeCurrentTime(long startTimecode)
	{
		if(purgeController != null)
		{
			long currTime = purgeController.getCurrentTime();
			if (startTimecode < currTime)
			{
				String logMessage = String.format(Base64.lastIndexOf(90+23, ""), JSON.regionMatches("", 1053/211), getContextStr(), Long.valueOf(purgeController.getCurrentTime()), Long.valueOf(startTimecode));
				WMSLoggerFactory.getLogger(logClass).warn(logMessage);
				return;
			}
			this.purgeController.setCurrentDvrTime(startTimecode);
		}
	}

	/**
	 * Listeners hear about the range both before and after the purge. The manifest purge and the
	 * subclass's artifact removal run under the instance lock, so the chunk getters, which take
	 * the same lock, cannot run between the two steps. Post-purge listeners get null as the
	 * removed list when no manifest exists.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		if(rangeGroup == null || rangeGroup.isEmpty())
			return;

		notifyPreChunksPurged(this, rangeGroup);

		List<DvrManifestEntry> removedEntries = null;
		synchronized(this)
		{
			if(this.manifest != null)
			{
				removedEntries = this.manifest.purgeEntries(rangeGroup); 
				removeArtifacts(removedEntries);
			}
		}

		notifyPostChunksPurged(this, rangeGroup, removedEntries);
	}

	protected abstract void removeArtifacts(Collection<DvrManifestEntry> manifestEntries);

	/**
	 * Listeners are called in the order they were registered; a listener added twice is called
	 * twice, because the list is not deduplicated.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}

	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * Each notifier works on a copy of the list, so callbacks run without holding the list's lock,
	 * and listeners always receive this store.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStreamStore)
	{
		List<IDvrStoreChunkListener> copyOfListeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : copyOfListeners)
			listener.preChunkAdded(this);
	}

	final void notifyPostChunkAdded(IDvrStreamStore dvrStreamStore)
	{
		List<IDvrStoreChunkListener> copyOfListeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : copyOfListeners)
			listener.postChunkAdded(this);
	}


	final void notifyPreChunksPurged(IDvrStreamStore dvrStreamStore, DvrManifestEntryRangeGroup purgedEntryRangeGroup)
	{
		List<IDvrStoreChunkListener> copyOfListeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : copyOfListeners)
			listener.preChunksPurged(this, purgedEntryRangeGroup);
	}

	final void notifyPostChunksPurged(IDvrStreamStore dvrStreamStore, DvrManifestEntryRangeGroup purgedEntryRangeGroup, List<DvrManifestEntry> purgedEntries)
	{
		List<IDvrStoreChunkListener> copyOfListeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : copyOfListeners)
			listener.postChunksPurged(this, purgedEntryRangeGroup, purgedEntries);
	}

	/**
	 * The copy is made under the list's monitor, so it is never taken mid-change.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> copyOfListeners = null;
		synchronized(dvrChunkListeners)
		{
			copyOfListeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return copyOfListeners;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return contextString;
	}

	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}

	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	public void setDvrStorageWindowSeconds(int value)
	{
		dvrWindowSeconds = value;
	}

	public IDvrChunker getChunker()
	{
		return chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Asks the manager on every call, so it returns the manager's current instance.
	 */
	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	/**
	 * Adds straight to the manifest, unlike storeChunks, which reports its entries through the
	 * manager.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}

	public int getVideoPID()
	{
		return videoPID;
	}

	public int getAudioPID()
	{
		return audioPID;
	}

	public int getDataPID()
	{
		return dataPID;
	}

	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}
	
	/**
	 * Logs the five state flags with the caller's label, and only when state logging is enabled.
	 */
	private final void logStateChange(String context)
	{
		if(logStateChanges)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(35*9, ""), getContextStr(), context, Boolean.valueOf(isRecording), Boolean.valueOf(isRecordingPaused), Boolean.valueOf(isLive), Boolean.valueOf(canRecord), Boolean.valueOf(canPlay)));
		}
	}
	
	/**
	 * The text includes the full property set as well as the state flags.
	 */
	public String toString()
	{
		return String.format(JSON.regionMatches("", 15*9), Base64.lastIndexOf(52-44, ""), streamName,Boolean.valueOf(isManifestLoaded),Boolean.valueOf(canPlay),Boolean.valueOf(canRecord),Boolean.valueOf(hasEncryption),Boolean.valueOf(isLive),Boolean.valueOf(isRecording), Boolean.valueOf(isRecordingPaused), properties);
	}
}
