/*
 * Answers DVR playback questions for HTTP streaming: which stored stream version to serve, whether
 * enough entries exist to build a playlist, which manifest entries a request covers, average
 * bitrate, and how manifest entries map onto shifted, timecode-relative entries. Debug switches
 * start from instance fields and are then overridden by application properties and then by DVR
 * properties. The shifting path runs from the protected overload, which reads the debug flags, to
 * a static overload that either copies entries directly or finds the store's alignment entry. When
 * an alignment entry is found, a third overload walks its aligner items. Every log helper writes
 * either to standard output or to the logger, chosen by a console flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/**
	 * Class key handed to WMSLoggerFactory by every helper here that obtains a logger.
	 */
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * Computed once at class load; it is the first format argument of the missing-manager warning
	 * in isPlaylistReady.
	 */
	private static final Object placeholderText = Base64.lastIndexOf(27 * 3, "");

	/**
	 * Fallback passed to the delegate-name property lookup in both getDvrPlaylistRequest
	 * overloads.
	 */
	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = ""; 
	
	/**
	 * Instance defaults for the four debug switches; each matching is-method starts from its field
	 * before consulting properties.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	public DvrPlayerAdapterBase()
	{
	}
	
	/**
	 * Result order: the field value, then the application property, then the DVR property of the
	 * application instance; each lookup receives the value so far as its fallback. A null context
	 * returns the field unchanged.
	 */
	protected  boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean flagDebug = debug;
		if (appContext != null)
		{
			flagDebug=appContext.getProperties().getPropertyBoolean(JSON.regionMatches("", -38 - 16), flagDebug);
			// DVR properties are read only when an application instance exists and are read last,
			// so their lookup gets the application-level result as its fallback.
			if (appContext.getAppInstance() != null)
				flagDebug=appContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.regionMatches("", 90 - 57), flagDebug);
		}
		return flagDebug;
	}
	
	/**
	 * Same layered lookup as isDebug, starting from debugDvrShifted; it decides whether shifting
	 * logs its progress.
	 */
	protected  boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean flagDebug = debugDvrShifted;
		if (appContext != null)
		{
			flagDebug=appContext.getProperties().getPropertyBoolean(JSON.regionMatches("", 17 * 31), flagDebug);
			if (appContext.getAppInstance() != null)
				flagDebug=appContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.regionMatches("", 26 - 28), flagDebug);
		}
		return flagDebug;
	}
	
	/**
	 * Same layered lookup as isDebug, starting from debugOnEmptyDvrShifted.
	 */
	protected  boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext appContext)
	{
		boolean flagDebug = debugOnEmptyDvrShifted;
		if (appContext != null)
		{
			flagDebug=appContext.getProperties().getPropertyBoolean(JSON.regionMatches("", 57 - 3), flagDebug);
			if (appContext.getAppInstance() != null)
				flagDebug=appContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.regionMatches("", 354 / 80), flagDebug);
		}
		return flagDebug;
	}
	
	/**
	 * Same layered lookup as isDebug, starting from debugDvrDetailsOnRecordDNE; it enables the
	 * extra dump when a recorded entry cannot be found during shifting.
	 */
	protected  boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appContext)
	{
		boolean flagDebug = debugDvrDetailsOnRecordDNE;
		if (appContext != null)
		{
			flagDebug=appContext.getProperties().getPropertyBoolean(JSON.regionMatches("", 49 * 31), flagDebug);
			if (appContext.getAppInstance() != null)
				flagDebug=appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(114 + 13, ""), flagDebug);
		}
		return flagDebug;
	}
	
	
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName)
	{
		// Stores are tried in a fixed order: the store named by streamName (only if it carries a
		// version), then the default streaming store, then the highest versioned store. The first
		// non-null store's stream name is returned, or null when the manager is null or no store
		// is found.
		IDvrStreamStore storeTarget=null;
		String streamVersion = null;
		if (dvrManager != null)
		{
			// A result above -1 means the name carries a version, so an exact store lookup is
			// attempted; otherwise that lookup is skipped.
			int iVS = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (iVS > -1)
				storeTarget=dvrManager.getStreamStore(streamName);
			
			if (storeTarget == null)
				storeTarget=dvrManager.getDefaultStreamingStore();

			if (storeTarget == null)
				storeTarget=dvrManager.getHighestVersionedStore();
			
			if (storeTarget != null)
				streamVersion=storeTarget.getStreamName();
		}
		
		return streamVersion;
	}
	
	
	/**
	 * Picks media type 9 unless the store is audio-only, in which case 8, and delegates to the
	 * three-argument overload. A null store returns the timecode unchanged.
	 */
	protected long determineDvrStartTime(long timecode, IDvrStreamStore dvrStore)
	{
		long startTime = timecode;
		
		if (dvrStore == null)
			return startTime;
		
		int mediaType = 9;
		if (!dvrStore.hasVideo() && dvrStore.hasAudio())
			mediaType = 8;
		
		startTime = determineDvrStartTime(mediaType, timecode, dvrStore);
		
		return startTime;
	}
	
	/**
	 * Unlike the start time, the end is not clamped to the storage window; it is only snapped to
	 * the closest start time of the chosen media type. A null store returns timecodeEnd unchanged.
	 */
	protected long determineDvrEndTime(long timecodeEnd, IDvrStreamStore dvrStore)
	{
		long endTime = timecodeEnd;
		
		if (dvrStore == null)
			return endTime;
		
		int mediaType = 9;
		if (!dvrStore.hasVideo() && dvrStore.hasAudio())
			mediaType = 8;
		
		endTime = dvrStore.getClosestStartTime(mediaType, timecodeEnd);

		return endTime;
	}
	
	/**
	 * Clamps the requested start into the storage window and then snaps it to the closest start
	 * time of mediaType. A window of zero or less skips the clamp. Example: purge-controller time
	 * 500,000,000 gives 500,000; a 60 s window gives an earliest value of 440,000. A timecode of
	 * 400,000 is raised to 440,000 before snapping.
	 */
	protected long determineDvrStartTime(int mediaType, long timecode, IDvrStreamStore videoStreamStore) 
	{
		long dvrStartTime = timecode;
		
		if (videoStreamStore == null)
			return dvrStartTime;
		
		int dvrWindowDurationInSeconds = videoStreamStore.getDvrStorageWindowSeconds();
		if (dvrWindowDurationInSeconds > 0)
		{
			long currentTime = videoStreamStore.getPurgeController().getCurrentTime() / 1000L;
			long earliestPossibleTimecodeInMS = currentTime - (dvrWindowDurationInSeconds * 1000);
			// A window longer than the elapsed time would give a negative bound, so it is floored
			// at 0.
			if (earliestPossibleTimecodeInMS < 0)
				earliestPossibleTimecodeInMS = 0;
			if (timecode < earliestPossibleTimecodeInMS)
				dvrStartTime = earliestPossibleTimecodeInMS;
		}
		
		// Snapping happens whether or not the clamp applied, so even an in-window timecode may
		// move to a nearby entry start.
		dvrStartTime = videoStreamStore.getClosestStartTime(mediaType, dvrStartTime);

		return dvrStartTime;

	}
	
	@Override
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		// Ready means at least one entry exists for the request. The store must be loaded and have
		// a manager and a manifest, otherwise the result is false.
		boolean fPlaylistReady = false;
		
		if (dvrStore != null && dvrStore.isLoaded())
		{
			
			// A loaded store without a manager is logged as a warning and treated as not ready.
			IDvrStreamManager dvrManager = dvrStore.getDvrManager();
			if (dvrManager == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.warn(String.format(Base64.lastIndexOf(5 * 61, ""), placeholderText, dvrStore));
				return false;
			}
			
			IDvrManifest manifest=dvrStore.getManifest();
			
			if (manifest == null)
				return false;
			
			// A null request is replaced by a default request so the time-scale conversion and the
			// live check always have an object.
			if (playlistRequest == null)
				playlistRequest = new DvrPlaylistRequest();
			
			// convert to DvrTimeScale
			DvrPlaylistRequest playlistRequestTranslated = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
			if (playlistRequestTranslated == null)
				playlistRequestTranslated = new  DvrPlaylistRequest();
			
			long playlistTimeStart = playlistRequestTranslated.getPlaylistStart();
			long playlistTimeEnd = playlistRequestTranslated.getPlaylistEnd();
			
			// Counts video entries when the store has video, otherwise audio entries (type 8).
			int audioVideoMediaType = 8;
			if (dvrStore.hasVideo())
				audioVideoMediaType = 9;
			
			int entriesAvail=0;
			// The live decision reads the request as passed in (or its default), not the
			// translated copy. Live requests count entries from the start onward; recorded
			// requests count between start and end.
			if (playlistRequest.isLiveRequest())
				entriesAvail = manifest.getNumberLiveEntries(audioVideoMediaType, playlistTimeStart);
			else
				entriesAvail = manifest.getNumberRecordedEntries(audioVideoMediaType, playlistTimeStart, playlistTimeEnd);
			
			if (entriesAvail > 0)
				fPlaylistReady=true;
		}
		
		return fPlaylistReady;
		
	}

	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStoreList, DvrPlaylistRequest playlistRequest)
	{
		// An empty list is never ready. Otherwise every store must pass the single-store check,
		// and the loop returns false at the first one that does not.
		if (CollectionUtils.isEmpty(dvrStoreList))
			return false;
		
		boolean fPlaylistReady = false;
		
		for(IDvrStreamStore dvrStore : dvrStoreList)
		{
			fPlaylistReady = isPlaylistReady(dvrStore, playlistRequest);
			if (!fPlaylistReady)
				return false;
		}
		
		return true;
	}

	
	/**
	 * Duration is the last entry's stop minus the first entry's start, e.g. first start 1000 and
	 * last stop 7000 give 6000. A null list or a list of fewer than two entries gives 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> dvrList)
	{
		
		// total duration 
		long duration = 0;
		
		if (dvrList != null)
		{
			int size = dvrList.size();
			if (size > 1)
			{
				DvrMbrShiftedEntry first = dvrList.get(0);
				DvrMbrShiftedEntry last = dvrList.get(size-1);
				
				duration=(last.stop - first.start);
				
			}
		}
		
		return duration;
	}
	

	/**
	 * This calculates the bitrate of up to five recorded chunks within the time limit.
	 * 
	 * @param dvrStore
	 * @param mediaType
	 * @param timeLimit
	 */
	@Override
	public int calcBitrate(IDvrStreamStore dvrStore, int mediaType, long timeLimit)
	{
		// Takes at most five recorded entries of mediaType within timeLimit from the store's
		// manifest and averages them with the list overload.
		IDvrManifest manifest = dvrStore.getManifest();
		List<DvrManifestEntry> manifestEntryList = manifest.getRecordedEntriesWithLimit(mediaType, timeLimit, 5);
		int fileBitrate = calcBitrate(manifestEntryList);
		return fileBitrate;
	}
	
	/** 
	 * Calculate the bandwidth of a list specified of manifest entry objects.
	 * 
	 * @param manifestEntryList
	 */
	public int calcBitrate(List<DvrManifestEntry> manifestEntryList)
	{
		// Only DvrManifestChunkEntry items contribute bytes and duration; other entry kinds are
		// skipped. A null or empty list, or a zero total duration, yields 0.
		int fileBitrate = 0;
		if (manifestEntryList != null && !manifestEntryList.isEmpty())
		{
			long totalBytes=0;
			long totalDuration=0;
			for(DvrManifestEntry me : manifestEntryList)
			{
				if (me instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry mce = (DvrManifestChunkEntry)me;
					int sizeInBytes = mce.getDvrArtifact().size;
					long duration = mce.getDuration();
					totalDuration += duration;
					totalBytes += sizeInBytes;
				}
			}
			
			if (totalDuration > 0)
			{
				long totalBits = (totalBytes * 8L);
				// Bits per duration unit scaled by 1000. Example: 250,000 bytes over a total
				// duration of 2000 gives 2,000,000 bits × 1000 / 2000 = 1,000,000.
				fileBitrate = (int)((totalBits * 1000L) / totalDuration);
			}
			
		}
			
		return fileBitrate;
	}
	
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, boolean adjustEndTime)
	{
		List<DvrManifestEntry> list=null;
		
		if (dvrStore == null)
			return list;
		
		// Video (9) is preferred whenever present; audio (8) is used only for audio-only stores. A
		// store with neither returns null, as does a null store.
		if (dvrStore.hasVideo())
			list=getEntries(9, dvrStore, playlistRequest, adjustEndTime);
		else if (dvrStore.hasAudio())
			list=getEntries(8, dvrStore, playlistRequest, adjustEndTime);
		
		
		return list;
	}
	
	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, boolean adjustEndTime)
	{
		
		if (dvrStore == null)
			return null;
		
		// Without a request, every live entry from time 0 is returned.
		IDvrManifest manifest = dvrStore.getManifest();
		if (playlistRequest == null)
			return manifest.getLiveEntries(mediaType, 0);
		
		// Entries are treated as live only when the request asks for live and the store is
		// actually live; a live request on a finished store falls through to recorded lookups.
		boolean fLive = playlistRequest.isLiveRequest() && dvrStore.isLive();
		
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), playlistRequest);
		
		// setup playlist parameters
		long playlistStartTime = dvrRequest.getPlaylistStart();
		
		// The adjustEndTime flag also widens the start through expandStartTime, not just the end.
		if (adjustEndTime)
			playlistStartTime = manifest.expandStartTime(mediaType, playlistStartTime);
		
		// Live case -- get whatever is available
		if (fLive)
			return manifest.getLiveEntries(mediaType, playlistStartTime);
		
		// i.e. we know the end time of the entries requested
		if (dvrRequest.hasSpecifiedEnd())
		{
			long playlistEndTime = dvrRequest.getPlaylistEnd();
			if (adjustEndTime)
				playlistEndTime = manifest.expandEndTime(mediaType, playlistEndTime);
			return manifest.getRecordedEntries(mediaType, playlistStartTime, playlistEndTime);
		}
		
		// With no specified end, every recorded entry from the start onward is returned.
		return manifest.getRecordedEntries(mediaType, playlistStartTime);
	}
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
	{
		// Never returns null: a fresh, empty WMSProperties is returned when the context, its
		// application instance or that instance's DVR properties are missing.
		WMSProperties defProperties = new WMSProperties();
		
		if (appCtx == null)
			return defProperties;
		
		IApplicationInstance appInstance = appCtx.getAppInstance();
		if (appInstance == null)
			return defProperties;
		
		WMSProperties props = appInstance.getDvrProperties();
		if (props == null)
			return defProperties;
		else
			return props;
	}
	
	/**
	 * Create a DvrPlaylistRequestDelegate instance named by the DVR properties and build the playlist request with it.
	 * 
	 * @param appCtx
	 * @param dvrStore
	 * @param query
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, Map<String, String> query)
	{
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		
		// The built-in delegate name is used unless the DVR property supplies a non-empty name.
		String delegateName=Base64.lastIndexOf(53 * 55, "");
		String storedDelegateValue = getDvrProperties(appCtx).getPropertyStr(Base64.lastIndexOf(84 - 55, ""), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if (!StringUtils.isEmpty(storedDelegateValue))
			delegateName = storedDelegateValue;
		
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateName);
		// When the factory returns null for the name, the default request built at the top is
		// returned unfilled.
		if (delegate != null)
			dvrPlaylistRequest = delegate.getDvrPlaylistRequest(appCtx, dvrStore, query);
		
		return dvrPlaylistRequest;
	}
	
	
	/**
	 * Create a DvrPlaylistRequestDelegate instance named by the DVR properties and build the playlist request with it.
	 * 
	 * @param appCtx
	 * @param dvrStoreList
	 * @param query
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStoreList, Map<String, String> query)
	{
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		
		// Same delegate selection as the single-store overload, but the chosen delegate receives
		// the whole store list.
		String delegateName=JSON.regionMatches("", 27 * 17);
		String storedDelegateValue = getDvrProperties(appCtx).getPropertyStr(Base64.lastIndexOf(92 + 54, ""), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if (!StringUtils.isEmpty(storedDelegateValue))
			delegateName = storedDelegateValue;
		
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateName);
		if (delegate != null)
			dvrPlaylistRequest = delegate.getDvrPlaylistRequest(appCtx, dvrStoreList, query);
		
		return dvrPlaylistRequest;
	}
	
	/**
	 * Returns the manager's encryption delegate, or null when the store or its manager is null.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		
		if (dvrStreamStore != null)
		{
			IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
			if (dvrManager != null)
				return dvrManager.getEncryptionDelegate();
		}
		
		return null;
		
	}

	/**
	 * 
	 * This translates a manifest entry list into a timecode-relative list based upon the playlist alignment specified.
	 * 
	 * @param appCtx
	 * @param dvrStore
	 * @param dvrEntryList
	 * @param playlistRequest
	 * @param dvrMbrAlignManager
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntryList, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMbrAlignManager)
	{
		// Reads both debug flags from the context and routes output to the logger (isConsole
		// false).
		boolean isDvrShift = isMbrShiftDebug(appCtx);
		boolean isDvrShiftRDNE = isDebugDetailsOnRecordDNE(appCtx);
		
		return dvrEntriesToShiftedEntries(isDvrShift, isDvrShiftRDNE, false, dvrStore, dvrEntryList, playlistRequest, dvrMbrAlignManager);
	}
	
	
	/**
	 * This translates a manifest entry list into a timecode-relative list, using the alignment entry of the store when an alignment is specified.
	 * 
	 * @param isDvrShift
	 * @param isDvrShiftRDNE
	 * @param isConsole
	 * @param dvrStore 
	 * @param dvrEntryList
	 * @param playlistRequest
	 * @param dvrMbrAlignManager
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean isDvrShift, boolean isDvrShiftRDNE, boolean isConsole, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntryList, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMbrAlignManager)
	{
		List<DvrMbrShiftedEntry> dvrShiftedEntryList=new ArrayList<DvrMbrShiftedEntry>();
		
		// The context string prefixes every log line; a null store gets a fixed label instead.
		String contextStr=(dvrStore == null) ? JSON.regionMatches("", 594 / 127):dvrStore.getContextStr();
		
		int size = dvrEntryList.size();
		if (size > 0)
		{
			// The first entry's type is used for every record lookup. Its index and the last
			// entry's index bound which store records the alignment path considers.
			DvrManifestEntry dvrMeFirst=dvrEntryList.get(0);
			int entryType = dvrMeFirst.type;
			int packetIndexStart=dvrMeFirst.getIndex();
			int packetIndexEnd=dvrEntryList.get(size-1).getIndex();
			
			// With no request, packet time and start 0 apply, so the range checks pass every
			// non-null entry unless its packet time is below -100.
			DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
			long start=0;
			
			// We have a playlist request so we should retrieve the values accordingly
			if (playlistRequest != null)
			{
				timeScale=playlistRequest.getTimeScale();
				start=playlistRequest.getPlaylistStart();
			}
			
			// If the Align Manager is specified we use it to populate the return list
			if (dvrMbrAlignManager != null)
			{
				// The alignment path uses only the type and index bounds taken above; it rebuilds
				// entries from store records rather than copying the list's entry objects.
				dvrMbrAlignManager.recalculateHighwater();
				
				DvrPlaylistAlignmentEntry alignmentEntry = dvrMbrAlignManager.get(dvrStore.getStreamName());
				
				// If the manager is specified but the alignment entry isn't specified we just return an empty list.
				if (alignmentEntry == null)
					return dvrShiftedEntryList;
				
				List<AlignerItem> storeItems = alignmentEntry.getStoreItems();
				return dvrEntriesToShiftedEntries(isDvrShift, isDvrShiftRDNE, isConsole, dvrStore, playlistRequest, contextStr, entryType, packetIndexStart, packetIndexEnd, timeScale, start, storeItems);
			}
				
			// Each manifest entry provides a start and end timecode.
			for(int x= 0; x < size; x++)
			{
				// Without an alignment manager, each non-null entry passing both range checks is
				// copied with its own index and start/stop timecodes.
				DvrManifestEntry dvrMe = dvrEntryList.get(x);
				if (dvrMe != null)
				{
					long startTC = dvrMe.getStartTimecode();
					
					if (isEntryInRange(timeScale, start, dvrMe) && isInRange(timeScale, start, startTC))
					{
						long stopTC = dvrMe.getStopTimecode();
						long index = dvrMe.getIndex();
						
						dvrShiftedEntryList.add(new DvrMbrShiftedEntry(dvrStore, dvrMe, index, startTC, stopTC));
					}
				}
			}
		}

		return dvrShiftedEntryList;
	}
	
	// storeItems must be a sorted list of items.
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean isDvrShift, boolean isDvrShiftRDNE, boolean isConsole, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, String contextStr, int entryType, int packetIndexStart, int packetIndexEnd, DvrTimeScale timeScale, long start, List<AlignerItem> storeItems)
	{
		// Builds shifted entries by walking aligner items from the one covering packetIndexStart.
		// Each item is handled by its kind: an alternate item, the last item, or a middle item
		// bounded by the next item.
		List<DvrMbrShiftedEntry> dvrShiftedEntryList=new ArrayList<DvrMbrShiftedEntry>();
		
		// Debugging support information
		if (isDvrShift)
		{
			String contextHeader=JSON.regionMatches("", -2 - 44) + contextStr + "";
			logMessage(isConsole, String.format(Base64.lastIndexOf(3 * 7, ""), contextHeader, start, timeScale, playlistRequest));
			logMessage(isConsole, String.format(Base64.lastIndexOf(7 - -51, ""), contextHeader, packetIndexStart, packetIndexEnd));
			
			// Log the alignment items to the logger...
			logAlignerItems(isConsole, contextHeader, storeItems);
		}
		
		
		int size = storeItems.size();
		if (size > 0)
		{
			int index = 0;
			// When the requested start lies past the first item, the scan runs backward for the
			// last item whose storeIndex is non-negative and below packetIndexStart, stopping at 0
			// if none is found. Example: storeIndex values 0, 10, 20 and packetIndexStart 15 start
			// the walk at item 1.
			if (packetIndexStart > storeItems.get(0).storeIndex)
			{
				// Start search from the end of list of items.
				for(index = size-1; index > 0; index--)
				{
					if (storeItems.get(index).storeIndex >= 0 && storeItems.get(index).storeIndex < packetIndexStart)
						break;
				}
			}
			else
				index = 0;		// Seek to the beginning of the list
			
			if (isDvrShift)
				logMessage(isConsole, String.format(JSON.regionMatches("", 679 / 168), contextStr, index, size));
			
			boolean isExit = false;
			
			// The isExit flag lets the middle-item branch end the outer walk once it reaches an
			// index past packetIndexEnd.
			for(int mapAlignerIndex = index; mapAlignerIndex < size && !isExit; mapAlignerIndex++)
			{
				AlignerItem item = storeItems.get(mapAlignerIndex);
				DvrMbrShiftedEntry dvrShiftedEntry;
				DvrMbrAlternateEntry altEntry;

				// If the item is not an empty reference it is an alternate stream entry we are traversing.
				if (item.altEntry != null)
				{
					// An alternate item yields at most one entry: the record at the alternate
					// entry's index, fetched from the alternate store, placed at the item's
					// dvrStart with the item's playlistIndex. Its end is dvrStart plus that
					// record's duration.
					altEntry = item.altEntry;
					
					// The items we are interested are contained within an alternate stream entry.
					long dvrStart=item.dvrStart;
					if (isEntryInRange(timeScale, start, altEntry.entry) && isInRange(timeScale, start, dvrStart))
					{
						IDvrStreamStore store = altEntry.store;
						
						DvrManifestEntry me = store.getRecordedEntryByIndex(entryType, altEntry.entry.getIndex());
						if (me != null)
						{
							long dvrEnd=dvrStart + me.getDuration();
							dvrShiftedEntry=new DvrMbrShiftedEntry(altEntry.store, me, item.playlistIndex, dvrStart, dvrEnd);
							
							if (isDvrShift)
								logShiftedEntry(isConsole, contextStr + Base64.lastIndexOf(40 + 31, ""), dvrShiftedEntry);
							dvrShiftedEntryList.add(dvrShiftedEntry);
							
						}
						else
						{
							// A missing record in the alternate store is logged even with shift
							// debugging off; the request and the alignment dump are added only
							// when isDvrShiftRDNE is set.
							logMessage(isConsole, String.format(Base64.lastIndexOf(1477 / 231, ""), contextStr,entryType, altEntry));
	
							if (isDvrShiftRDNE)
							{
								logMessage(isConsole, String.format(JSON.regionMatches("", 125 - 72), contextStr, playlistRequest));
								logAlignmentFailure(isConsole, storeItems, altEntry.store, altEntry.entry.getIndex());
							}
						}
					}
				}
				else if (mapAlignerIndex == size-1)
				{
					// We are at the end of list we are aware of.  We assume the completion of all remaining records in the destination store.
					long timeDelta = item.delta;
					// The last item covers every store index from max(storeIndex,
					// packetIndexStart) through packetIndexEnd. Times are shifted by delta and
					// indexes by playlistIndex minus storeIndex. Example: storeIndex 20,
					// playlistIndex 25, delta 3000; record 22 at dvrStart 44000 becomes entry 27
					// starting at 47000.
					long playlistIndexDelta=item.playlistIndex - item.storeIndex;
					
					// Keep interating the store until we find we have processed all the records specified by this index.
					for(int x= (int)Math.max(item.storeIndex, packetIndexStart); x <= packetIndexEnd; x++)
					{
						
						// Indexes with no recorded entry are skipped without logging.
						DvrManifestEntry me = dvrStore.getRecordedEntryByIndex(entryType, x);
						if (me != null)
						{
							long dvrStart=me.dvrStart + timeDelta; 
							if (isEntryInRange(timeScale, start, me) && isInRange(timeScale, start, dvrStart))
							{
								
								long dvrEnd=dvrStart + me.getDuration();
								long entryIndex=me.getIndex() + playlistIndexDelta;
								
								dvrShiftedEntry=new DvrMbrShiftedEntry(dvrStore, me, entryIndex, dvrStart, dvrEnd);
								
								if (isDvrShift)
									logShiftedEntry(isConsole, contextStr + Base64.lastIndexOf(29 * 45, ""), dvrShiftedEntry);
								dvrShiftedEntryList.add(dvrShiftedEntry);
							}
						}
					}
				}
				else
				{
					// In order to shift the entry we must find the next item and append the delta to this item to gather the intended range of elements.
					AlignerItem nextItem = storeItems.get(mapAlignerIndex+1);
					// A middle item covers as many consecutive store indexes, starting at its
					// storeIndex, as the next item's playlistIndex exceeds its own. Example:
					// storeIndex 10, playlistIndex 12, next playlistIndex 17 covers store indexes
					// 10 to 14.
					long sizeRange=nextItem.playlistIndex - item.playlistIndex;
					
					long timeDelta = item.delta;
					long playlistIndexDelta=item.playlistIndex - item.storeIndex;
					
					// Keep interating the store until we find we have processed all the records specified by this index.
					for(int z= 0; z < sizeRange; z++)
					{
						// A failure on one record is caught so the remaining records still get
						// processed; it is logged only when shift debugging is on.
						try
						{
							long adjustedStoreIndex = item.storeIndex + z;
							
							// Do not process the record until we found the first record asked for. The clustering may be inclusive of some entries outside of the range
							if (adjustedStoreIndex >= packetIndexStart)
							{
								// An index beyond the last requested one ends both this loop and
								// the outer item walk.
								if (adjustedStoreIndex > packetIndexEnd)
								{
									// found the last record to process so exit all traversals
									isExit=true;
									break;
								}
								
								DvrManifestEntry me = dvrStore.getRecordedEntryByIndex(entryType, (int)adjustedStoreIndex);
								if (me != null)
								{
									long dvrStart=me.dvrStart + timeDelta; 
									if (isEntryInRange(timeScale, start, me) && isInRange(timeScale, start, dvrStart))
									{
										
										long dvrEnd=dvrStart + me.getDuration();
										long entryIndex=me.getIndex() + playlistIndexDelta;
										
										dvrShiftedEntry=new DvrMbrShiftedEntry(dvrStore, me, entryIndex, dvrStart, dvrEnd);
										
										if (isDvrShift)
											logShiftedEntry(isConsole, contextStr + JSON.regionMatches("", 11 - 54), dvrShiftedEntry);
										dvrShiftedEntryList.add(dvrShiftedEntry);
									}
								}
							}
						}
						catch(Exception e)
						{ 
							if (isDvrShift)
								logMessage(isConsole, String.format(Base64.lastIndexOf(-18 - 41, ""), contextStr, e.toString(), DebugUtils.stackTraceToString(e)));
						}
					}
				}
			}

		}
		
		// Dumps the final list, or a single line when nothing was produced.
		if (isDvrShift)
			logShiftedEntries(isConsole, contextStr, dvrShiftedEntryList);
		return dvrShiftedEntryList;
	}
	
	private static void logMessage(boolean startOnConsole, String msg)
	{
		
		// Empty messages are dropped. Otherwise the flag selects standard output or the logger at
		// info level.
		if (StringUtils.isEmpty(msg))
			return;
		
		if (startOnConsole)
		{
			System.out.println(msg);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(msg);
		}
	}
	
	protected void logDetailsWhenShiftingFails(IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntryList, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMbrAlignManager)
	{
		// Logs the store's ranges and the requested records, then reruns shifting with both debug
		// flags on; the returned list is discarded and the call is made only for its log output.
		logStoreDetails(false, dvrStore);
		logStoreRecords(false, dvrEntryList);
		dvrEntriesToShiftedEntries(true, true, false, dvrStore, dvrEntryList, playlistRequest, dvrMbrAlignManager);
	}
	
	private static void logAlignmentFailure(boolean startOnConsole, List<AlignerItem> mapAlignerIndex, IDvrStreamStore dvrStore, int manifestIndex)
	{
 
		try
		{
			// Dumps the audio and video records at the failing index, the store's ranges and the
			// aligner items. Any exception is printed to standard error so the caller's shifting
			// continues.
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			
			DvrManifestEntry manifestAudio = dvrStore.getRecordedEntryByIndex(8, manifestIndex);
			DvrManifestEntry manifestVideo = dvrStore.getRecordedEntryByIndex(9, manifestIndex);
			
			logMessage(startOnConsole, Base64.lastIndexOf(-2 - -52, ""));
			logMessage(startOnConsole, String.format(Base64.lastIndexOf(141 / 39, ""), manifestIndex, manifestAudio));
			logMessage(startOnConsole, String.format(Base64.lastIndexOf(11 * 49, ""), manifestIndex, manifestVideo));
			logStoreDetails(startOnConsole, dvrStore);
			logAlignerItems(startOnConsole, "", mapAlignerIndex);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
	}

	
	/**
	 * This logs the DVR Store's first and last entries for audio/video 
	 * @param dvrStore
	 */
	public static void logStoreDetails(boolean startOnConsole, IDvrStreamStore dvrStore)
	{
		// Dump the information for audio and video stores and their first and last entries.
		if (dvrStore.hasAudio())
			logStoreRange(startOnConsole, dvrStore, 8);
		// A store with both audio and video is dumped twice, once per media type.
		if (dvrStore.hasVideo())
			logStoreRange(startOnConsole, dvrStore, 9);
	}
	
	/**
	 * This dumps the stored manifest entries into the logger if available. 
	 * @param dvrEntryList
	 */
	public static void logStoreRecords(boolean startOnConsole, List<DvrManifestEntry> dvrEntryList)
	{
		// Any exception, including the NullPointerException a null list raises in the for-each
		// loop, ends the dump and is printed instead of propagating.
		try
		{
			for(DvrManifestEntry dvrItem : dvrEntryList)
			{
	
				logMessage(startOnConsole, dvrItem.getManifestRepresentation());
			}
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * This logs the range of the specified store.
	 * 
	 * @param dvrStore
	 * @param type
	 */
	private static void logStoreRange(boolean startOnConsole, IDvrStreamStore dvrStore, int type)
	{

		WMSLogger logger=WMSLoggerFactory.getLogger(logClass);
		try
		{
			// The range spans the manifest's first entry through its last recorded entry, logged
			// as index, start timecode, packet start time and UTC start time.
			DvrManifestEntry dvrmeFirst = dvrStore.getManifest().getFirstEntry(type);
			DvrManifestEntry dvrmeLast = dvrStore.getManifest().getLastRecordedEntry(type);
			
			// log -- first and last entries
			String playlistName=dvrStore.getStreamName();
			logMessage(startOnConsole, String.format(Base64.lastIndexOf(35 * 53, ""),playlistName, type, dvrmeFirst.getIndex(), dvrmeLast.getIndex()));
			logMessage(startOnConsole, String.format(Base64.lastIndexOf(-6 - 51, ""),playlistName, type, (dvrmeFirst.getStartTimecode()), (dvrmeLast.getStartTimecode())));
			logMessage(startOnConsole, String.format(JSON.regionMatches("", 27 * 43),playlistName, type, (dvrmeFirst.getPacketStartTime()), (dvrmeLast.getPacketStartTime())));
			logMessage(startOnConsole, String.format(Base64.lastIndexOf(-33 - 34, ""), playlistName, type, (dvrmeFirst.getUtcStartTime()), (dvrmeLast.getUtcStartTime())));
			
			// Check the manifest entries for gaps between adjacent indexes.
			boolean fMissingPackets = false;
			// Starting at -1 skips the gap test for the first entry. Any index that is not one
			// above its predecessor is reported, so gaps and out-of-order indexes both show up; 4,
			// 5, 7 reports 5 to 7.
			int lastIndex = -1;
			
			// we log additional details when the index is received out of order or missing.
			List<DvrManifestEntry> dvrList=dvrStore.getManifest().getRecordedEntries(type);
			for(DvrManifestEntry dvrme : dvrList)
			{
				int currIndex = dvrme.getIndex();
				if (lastIndex != -1 && (lastIndex+1) != currIndex)
				{
					fMissingPackets = true;
					logMessage(startOnConsole, String.format(Base64.lastIndexOf(41 * 13, ""), playlistName, type, lastIndex, currIndex));
				}
				lastIndex = currIndex;
			}
			
			if (!fMissingPackets)
				logMessage(startOnConsole, String.format(JSON.regionMatches("", 43 * 41),playlistName));
			
		}
		catch(Exception e)
		{
			// A store with no entry of this type makes the first/last lookups fail; the exception
			// is printed and the rest of the range dump is skipped.
			e.printStackTrace();
		}
	} 
		
	private static void logShiftedEntries(boolean startOnConsole, String contextStr, List<DvrMbrShiftedEntry> dvrShiftedEntryList)
	{
		
		// A null or empty list logs one line; otherwise each entry gets its own line.
		if (CollectionUtils.isEmpty(dvrShiftedEntryList))
		{
			String header=JSON.regionMatches("", 57 - -31);
			String msg = (header + contextStr + Base64.lastIndexOf(26 - -39, ""));
			logMessage(startOnConsole, msg);
		}
		else
		{
			for(DvrMbrShiftedEntry entry : dvrShiftedEntryList)
			{
				String header=Base64.lastIndexOf(536 / 119, "");
				String msg = (header + contextStr + Base64.lastIndexOf(9 - -53, "") + entry);
				logMessage(startOnConsole, msg); 
				
			}
		}
	}
	
	private static void logShiftedEntry(boolean startOnConsole, String contextStr, DvrMbrShiftedEntry entry)
	{
		
		// Logs one entry; callers append a branch-specific suffix to contextStr so the log shows
		// which path produced the entry.
		String header=Base64.lastIndexOf(-7 - -55, "");
		String msg = (header + contextStr + Base64.lastIndexOf(51 - -45, "") + entry);
		logMessage(startOnConsole, msg); 
	}

	
	
	/**
	 * This logs the AlignerItems objects requested as a list.
	 * 
	 * @param contextStr
	 * @param mapAlignerIndex
	 */
	private static void logAlignerItems(boolean startOnConsole, String contextStr, List<AlignerItem> mapAlignerIndex)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		// Items are logged with their zero-based position so they can be matched against indexes
		// in other log lines.
		long x=0;
		String header=contextStr + JSON.regionMatches("", 652 / 97);
		for(AlignerItem item : mapAlignerIndex)
		{
			logMessage(startOnConsole, header + x + JSON.regionMatches("", -3 - -26) + item);
			x++;
		}
	}
	
	/**
	 * Only the DVR time scale is checked here; other scales always pass. A timecode may fall up to
	 * 100 below the start. With start 5000, 4900 passes and 4899 fails.
	 */
	private static boolean isInRange(DvrTimeScale timeScale, long playlistTimeStart,	long timeCode)
	{
		
		if (timeScale != DvrTimeScale.DVR_TIME)
			return true;
		
		if (timeCode + 100 < playlistTimeStart)
			return false;
		
		return true;
	}
	
	/**
	 * Null entries fail. Packet time allows 100 below the start, and UTC time allows 1000, so with
	 * a UTC start of 10000 an entry at 8999 fails. The DVR time scale always passes here because
	 * isInRange checks it.
	 */
	private static boolean isEntryInRange(DvrTimeScale timeScale, long playlistTimeStart,	DvrManifestEntry entry)
	{
		if (entry == null)
			return false;
		
		if (timeScale == DvrTimeScale.PACKET_TIME && (entry.packetTime + 100 < playlistTimeStart))
			return false;
		
		if (timeScale == DvrTimeScale.UTC_TIME && (entry.utcTime + 1000 < playlistTimeStart))
			return false;
		
		return true;
	}
	
	
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		// Null session or null DVR session info yields null; otherwise the alignment is found in
		// the shared manager by the session's alignment id.
		if (httpSession == null)
			return null;
		
		DvrSessionInfo playerSessionInfo=httpSession.getDvrSessionInfo();
		if (playerSessionInfo == null)
			return null;
		
		String dvrAlignId=playerSessionInfo.getPlaylistAlignmentId(); 
		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(dvrAlignId);
		
	}

	
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		// An empty chunk yields null. The bytes are parsed into an atom tree, a top-level atom is
		// found by type, and within it the child identified by type plus
		// DVR_HEADER_INFO_GUID_BYTES. Either lookup failing returns null before parsing the
		// header.
		byte[] chunkData = chunk.getBytes();
		if (chunkData.length == 0)
			return null;
		
		UUIDDvrHeaderData header=null;
		
		AtomBytesToTree atomTree = new AtomBytesToTree();
		IAtom uuidAtom = atomTree.bytesToAtoms(chunkData).getAtom(JSON.regionMatches("", 412 / 66));
		if (uuidAtom==null)
			return null;
		IAtom dvrHeaderInfo=uuidAtom.getAtom(Base64.lastIndexOf(-7 - 21, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (dvrHeaderInfo == null)
			return null;
		header = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderInfo);
		return header;
	}
	
	
	
	/**
	 * Orders packets by their absolute timecode.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket> 
	{
		/**
		 * Orders packets by ascending absolute timecode. The sign of the long difference is mapped
		 * to -1, 0 or 1 because casting the difference to int could drop high bits and flip the
		 * sign.
		 */
		@Override
		public int compare(AMFPacket packet1, AMFPacket packet2) 
		{
			long packetTime1 = packet1.getAbsTimecode();
			long packetTime2 = packet2.getAbsTimecode();							
			long difference = packetTime1 - packetTime2;
			if (difference < 0)
				return -1;
			else if (difference > 0)
				return 1;
			else
				return 0;
		}
	};
	
}
