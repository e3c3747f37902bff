/*
 * Keeps several bitrate renditions of a DVR recording aligned, so that a playlist index or time
 * asked of one rendition resolves to a recorded manifest entry, either in that rendition's store
 * or in another bitrate's store. The constructor orders the stores by bitrate and registers this
 * object as a recording listener on each. It also reads gap sizes, debug flags and the time scale
 * from the first available application's DVR properties. Alignment entries are added per stream
 * and kept in two maps. Each lookup first checks whether the alignment is stale and, if so, calls
 * the subclass's recalculateAlignment. It then tries the requested store, and falls back to lower
 * bitrates, nearest first, and then to higher ones.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {
	private static final Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;

	/**
	 * Gap thresholds in the two time bases; getMinimumGapSize picks one by timeScale, and the
	 * constructor lets DVR properties override both.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;

	/**
	 * streamMap and sortedMap hold the same entries, keyed by stream name and by bitrate; add
	 * keeps them in step under this object's lock. Two entries with the same bitrate both stay in
	 * streamMap, but only the later one stays in sortedMap.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();

	/**
	 * Maps bitrate to store in ascending bitrate order; only the constructor fills it.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Channel type passed to every manifest lookup below; the constructor changes it when any
	 * store lacks video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	protected String id;

	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Pairs bitrates with stores by position, so stores needs at least as many elements as
	 * bitrates; a repeated bitrate keeps the later store. The id is derived from the ordered
	 * stores before any listener is registered.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitrates, List<IDvrStreamStore> stores) {
		int i = 0;
		for (Long bi : bitrates) {
			orderedStores.put(bi, stores.get(i++));
		}

		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());

		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);

		// Properties are copied from the first store that has an application instance; with none,
		// the field defaults stay in force.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores) {
			if (appInstance == null)
				appInstance = store.getAppInstance();

			// any store without video switches alignment to the audio channel
			if (!store.hasVideo())
				alignmentType = 8;
		}
		if (appInstance != null) {
			WMSProperties p = appInstance.getDvrProperties();
			properties.putAll(p);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.regionMatches("", 33 - -32), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.lastIndexOf(-64 - 37, ""), minimumUtcTimeGapSize);
		// The default here is doDebug's value before doDebug itself is read from the properties,
		// so it is the field's initial false.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.lastIndexOf(108 + 41, ""), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.lastIndexOf(20 + 37, ""), doDebug);

		// A DVR property can force UTC time; otherwise DvrMbrUtils chooses the time scale from the
		// stores.
		if (properties.getPropertyBoolean(JSON.regionMatches("", -23 + 24), false))
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);

	}

	@Override
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry entry) {
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}

	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName) {
		return streamMap.get(streamName);
	}

	@Override
	public synchronized int size() {
		return streamMap.size();
	}

	/**
	 * Walks entries in ascending bitrate and stops at the store's own stream, returning the
	 * lower-bitrate entries; if the stream has no entry, every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store) {
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : sortedMap.values()) {
			if (entry.getStreamName().equals(store.getStreamName()))
				break;

			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Returns the entries after the store's own stream in ascending bitrate; if the stream has no
	 * entry, the list is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store) {
		boolean shouldAdd = false;
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : sortedMap.values()) {
			if (entry.getStreamName().equals(store.getStreamName())) {
				shouldAdd = true;
				continue;
			}

			if (shouldAdd)
				entries.add(entry);
		}
		return entries;
	}

	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex) {
		if (doDebug) {
			synchronized (this) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1137 / 249, ""), store.getStreamName(), storeIndex));
				for (DvrPlaylistAlignmentEntry entry : sortedMap.values()) {
					logManifestEntries(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 37 * 63) + entry);
				}
			}
		}

		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());

		// -1 means the stream has no alignment entry.
		return entry != null ? entry.getPlaylistIndex(storeIndex) : -1;
	}

	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex) {
		long index = playlistIndex;
		long delta = 0L;
		IDvrStreamStore alignedStore = null;

		if (doDebug) {
			synchronized (this) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-54 - 35, ""), store.getStreamName(), index));
				for (DvrPlaylistAlignmentEntry entry : sortedMap.values()) {
					logManifestEntries(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(6 + 80, "") + entry);
				}
			}
		}

		// Makes sure the alignment covers playlistIndex before this stream's entry is read.
		recalculateIfEntryMissing(playlistIndex);

		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null) {
			boolean useAlternative = entry.hasAlternative(playlistIndex);

			if (!useAlternative) {
				index = entry.getStoreIndex(playlistIndex);
				delta = entry.getStoreDelta(playlistIndex);
				alignedStore = store;

				// A mapped store index with no recorded entry means the alignment is stale, so it
				// is recalculated and the lookup moves on to another bitrate. A negative index
				// skips this check and is returned unchanged.
				if (index >= 0 && alignedStore.getRecordedEntryByIndex(alignmentType, (int) index) == null) {
					if (doDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 255 / 38), playlistIndex, store.getStreamName(), index));
					useAlternative = true;

					recalculateAlignment(false);

					index = -1L;
					delta = 0L;
					alignedStore = null;
				}
			}

			if (useAlternative) {
				// Tries lower bitrates first, nearest one first, and then higher bitrates in
				// ascending order.
				DvrPlaylistAlignmentEntry alternative = findAlternativeByIndex(store, playlistIndex);
				if (alternative != null) {
					alignedStore = alternative.getStore();

					index = alternative.getStoreIndex(playlistIndex);
					delta = alternative.getStoreDelta(playlistIndex);

					DvrManifestEntry ae = alignedStore.getRecordedEntryByIndex(alignmentType, (int) index);
					if (doDebug) {
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(34 + 71, ""), playlistIndex, alignedStore, index, delta, ae));
					}
					// The alternative's index has no recorded entry, so the result is left
					// unresolved.
					if (ae == null) {
						alignedStore = null;
						index = -1L;
						delta = 0L;
					}
				} else {
					if (doDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -46 - 45), store, playlistIndex));
				}
			}
		}

		// If the stream has no entry, or hasAlternative was true and no alternative was found,
		// index still equals the requested playlistIndex while alignedStore is null.
		DvrMbrAlignedEntry ae = new DvrMbrAlignedEntry(store, playlistIndex, alignedStore, index, delta);

		if (doAlignmentResolutionDebug || doDebug) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 21 * 25), store.getStreamName(), playlistIndex, ae));
		}

		return ae;
	}

	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time) {
		int index = -1;
		IDvrStreamStore alignedStore = null;
		long nearestTime = time;

		if (doDebug) {
			synchronized (this) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1 + 78), store.getStreamName(), time));
				for (DvrPlaylistAlignmentEntry entry : sortedMap.values()) {
					logManifestEntries(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", -22 - 40) + entry);
				}
			}
		}

		// Time lookups check staleness through recalculateHighwater rather than by checking for
		// the requested index.
		this.recalculateHighwater();

		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null) {
			boolean useAlternative = entry.hasAlternativeByTime(time);

			if (!useAlternative) {
				// Converts the requested time into this store's time base before the manifest
				// lookup.
				nearestTime = entry.getStoreAdjustedTime(time);
				DvrManifestEntry mfEntry = store.getRecordedEntryByTime(alignmentType, nearestTime);

				if (mfEntry == null) {
					long closestTime = store.getClosestStartTime(alignmentType, nearestTime);

					// When no entry starts exactly at the adjusted time, the nearest start within
					// 500 is accepted. For example, adjusted 10000 and closest 10300 gives a
					// match, while closest 10600 falls through to an alternative.
					if (Math.abs(closestTime - nearestTime) < 500) {
						mfEntry = store.getRecordedEntryByTime(alignmentType, closestTime);
					}
				}

				if (mfEntry != null) {
					index = mfEntry.getIndex();
					alignedStore = store;
				} else {
					if (doDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(101 - 40, ""), time, store.getStreamName(), nearestTime));
					useAlternative = true;

					recalculateAlignment(false);
					alignedStore = null;
				}
			}

			if (useAlternative) {
				DvrPlaylistAlignmentEntry alternative = findAlternativeByTime(store, time);
				if (alternative != null) {
					nearestTime = alternative.getStoreAdjustedTime(time);

					alignedStore = alternative.getStore();

					DvrManifestEntry mfEntry = alignedStore.getRecordedEntryByTime(alignmentType, nearestTime);
					if (mfEntry == null) {
						alignedStore = null;
						index = -1;
					} else {
						index = mfEntry.getIndex();
					}

					if (doDebug) {
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(23 * 25, ""), time, alignedStore, nearestTime, mfEntry));
					}

				} else {
					if (doDebug) WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 55 - -49), store, time));
				}
			}
		}

		// The delta is the requested time minus the time used in the chosen store; for example,
		// time 20000 adjusted to 19800 gives 200. If no alternative was found, nearestTime still
		// holds this store's adjusted time.
		DvrMbrAlignedEntry mbrEntry = new DvrMbrAlignedEntry(store, time, alignedStore, index, time - nearestTime);

		if (doAlignmentResolutionDebug || doDebug) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 58 - 41), store.getStreamName(), time, mbrEntry));
		}

		return mbrEntry;
	}

	private final void logManifestEntries(IDvrStreamStore store) {
		if (!doDebug) return;

		DvrChannelManifest m = store.getManifest().getManifestChannel(9);

		DvrManifestEntry firstEntry = m.getFirstEntry();
		DvrManifestEntry lastEntry = m.getLastRecordedEntry();

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(44 - -61, ""), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
	}

	/**
	 * Copies the entries under the lock so that the checks and recalculateAlignment run without
	 * holding it. With fewer than two entries it never recalculates; otherwise any entry that is
	 * behind playlistIndex and lacks it triggers an incremental recalculation.
	 */
	private final void recalculateIfEntryMissing(long playlistIndex) {
		boolean recalculate = false;
		DvrPlaylistAlignmentEntry[] entries = null;

		synchronized (this) {
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}

		if (entries.length > 1) {
			for (DvrPlaylistAlignmentEntry entry : entries) {
				if (playlistIndex > entry.getLastPlaylistIndex() && !entry.hasEntry(playlistIndex)) {
					recalculate = true;
					break;
				}
			}
		}

		if (recalculate) recalculateAlignment(false);
	}

	@Override
	public void recalculateHighwater() {
		// A full rebuild takes precedence, and the incremental check runs only when no rebuild is
		// needed.
		if (this.needsFullRebuild()) {
			this.recalculateAlignment(true);
		} else if (this.needsRecalculated()) {
			this.recalculateAlignment(false);
		}
	}

	/**
	 * Subclasses rebuild the alignment entries here; the argument is true when needsFullRebuild
	 * found the existing alignment unusable.
	 */
	public abstract void recalculateAlignment(boolean fullRebuild);

	/**
	 * Returns false with fewer than two entries. Otherwise it returns true once some entry has
	 * ended on a gap and some entry has drifted more than 500 since its last alignment; both flags
	 * persist across entries. It also returns true when any two entries' drifts differ by more
	 * than 100; for example, drifts 40 and 180 differ by 140.
	 */
	public boolean needsRecalculated() {
		boolean found = false;
		boolean bigDelta = false;

		DvrPlaylistAlignmentEntry[] entries = null;

		synchronized (this) {
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entries.length <= 1) return false;
		}

		for (int i = 0; i < entries.length; i++) {
			DvrPlaylistAlignmentEntry entry = entries[i];
			if (entry.endedOnGap()) found = true;

			long myDelta = entry.getDeltaSinceLastAlignment(alignmentType);

			if (Math.abs(myDelta) > 500) bigDelta = true;

			if (found && bigDelta) return true;

			for (int j = i + 1; j < entries.length; j++) {
				DvrPlaylistAlignmentEntry other = entries[j];

				long theirTime = other.getDeltaSinceLastAlignment(alignmentType);
				if (Math.abs(myDelta - theirTime) > 100) return true;
			}
		}

		return false;
	}

	/**
	 * Zero entries never need a rebuild, and a sole entry needs one only when it has no store
	 * items. With several entries, a rebuild is needed when any entry's last aligned store index
	 * no longer resolves to a recorded entry in the alignment channel.
	 */
	public boolean needsFullRebuild() {
		DvrPlaylistAlignmentEntry[] entries = null;

		synchronized (this) {
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entries.length < 1) return false;
			if (entries.length == 1) {
				if (entries[0].getStoreItems().isEmpty()) return true;

				return false;
			}
		}

		for (DvrPlaylistAlignmentEntry entry : entries) {
			long lastIndex = entry.getLastAlignmentStoreIndex();
			try {
				DvrManifestEntry mfEntry = entry.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int) lastIndex);
				if (mfEntry != null) continue;
				return true;
			} catch (Exception ex) {
				// a failed lookup does not force a rebuild; keep checking the rest
			}
		}

		return false;
	}

	private final DvrPlaylistAlignmentEntry findAlternativeByIndex(IDvrStreamStore store, long playlistIndex) {
		DvrPlaylistAlignmentEntry alternative = null;
		List<DvrPlaylistAlignmentEntry> alignmentsBefore = getAlignmentsBefore(store);
		if (!alignmentsBefore.isEmpty()) {
			// Reversing puts the nearest lower bitrate first.
			Collections.reverse(alignmentsBefore);
			alternative = findEntryByIndex(playlistIndex, alignmentsBefore);
		}

		if (alternative == null) {
			List<DvrPlaylistAlignmentEntry> alignmentsAfter = getAlignmentsAfter(store);
			if (!alignmentsAfter.isEmpty()) {
				alternative = findEntryByIndex(playlistIndex, alignmentsAfter);
			}
		}
		return alternative;
	}

	private final DvrPlaylistAlignmentEntry findAlternativeByTime(IDvrStreamStore store, long playlistTime) {
		DvrPlaylistAlignmentEntry alternative = null;
		List<DvrPlaylistAlignmentEntry> alignmentsBefore = getAlignmentsBefore(store);
		if (!alignmentsBefore.isEmpty()) {
			Collections.reverse(alignmentsBefore);
			alternative = findEntryByTime(playlistTime, alignmentsBefore);
		}

		if (alternative == null) {
			List<DvrPlaylistAlignmentEntry> alignmentsAfter = getAlignmentsAfter(store);
			if (!alignmentsAfter.isEmpty()) {
				alternative = findEntryByTime(playlistTime, alignmentsAfter);
			}
		}
		return alternative;
	}

	/**
	 * Returns the first entry in list order that covers the time, or null if none does.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long playlistTime, List<DvrPlaylistAlignmentEntry> entries) {
		DvrPlaylistAlignmentEntry alternative = null;
		for (DvrPlaylistAlignmentEntry entry : entries) {
			if (entry.hasEntryByTime(playlistTime)) {
				alternative = entry;
				break;
			}
		}
		return alternative;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndex(long playlistIndex, List<DvrPlaylistAlignmentEntry> entries) {
		DvrPlaylistAlignmentEntry alternative = null;
		for (DvrPlaylistAlignmentEntry entry : entries) {
			if (entry.hasEntry(playlistIndex)) {
				alternative = entry;
				break;
			}
		}
		return alternative;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public int getAlignmentType() {
		return alignmentType;
	}

	@Override
	public synchronized Set<Long> getBitRates() {
		// Returns the map's own ascending key view rather than a copy.
		return orderedStores.keySet();
	}

	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitrate) {
		// headMap excludes the given bitrate, and the result is copied. With bitrates 300, 800 and
		// 1500, asking for 800 gives {300}.
		Set<Long> lower = orderedStores.headMap(bitrate).keySet();
		Set<Long> ret = new TreeSet<Long>();
		ret.addAll(lower);
		return ret;
	}

	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitrate) {
		// tailMap includes the given bitrate, so it is removed afterwards. With bitrates 300, 800
		// and 1500, asking for 800 gives {1500}; this also works when the bitrate itself is
		// absent.
		Set<Long> higher = orderedStores.tailMap(bitrate).keySet();
		Set<Long> ret = new TreeSet<Long>();
		ret.addAll(higher);
		ret.remove(bitrate);
		return ret;
	}

	@Override
	public synchronized IDvrStreamStore getStore(Long bitrate) {
		return orderedStores.get(bitrate);
	}

	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate) {
		return this.sortedMap.get(bitrate);
	}

	@Override
	public IDvrConstants.DvrTimeScale getTimeScale() {
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale) {
		this.timeScale = timeScale;
	}

	@Override
	public int getMinimumGapSize() {
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}

	@Override
	public void timeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord record) {
		// A timestamp reset can make the alignment stale, so staleness is checked right away.
		this.recalculateHighwater();
	}

	/**
	 * The other recording events leave the alignment unchanged.
	 */
	@Override
	public void recordingStopped(IDvrStreamStore store) {

	}

	@Override
	public void recordingStarted(IDvrStreamStore store) {

	}

	@Override
	public void recordingResumed(IDvrStreamStore store) {

	}

	@Override
	public void recordingReset(IDvrStreamStore store) {

	}

	@Override
	public void recordingPaused(IDvrStreamStore store) {

	}
}
