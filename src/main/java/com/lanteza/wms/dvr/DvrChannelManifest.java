/*
 * Keeps a sliding-window manifest of DVR media entries for one channel and answers live and
 * recorded queries over it. Every entry is stored twice: in entriesByTime, keyed by start
 * timecode, and in indexMap, keyed by manifest index. putEntry and removeEntry always change both
 * maps together under the object lock. purge moves liveStartIndex and liveStartTime forward and
 * drops older entries; the live views start from those values and, when playlist shortening is on,
 * also leave out the newest shortenCount entries. Queries return sorted copies built while holding
 * the lock, and serialize and deserialize turn the settings and entries into a flat binary layout
 * and back.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest {
	
	/**
	 * Used in every logger lookup, so all error messages from this class are logged under one
	 * logger.
	 */
	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;
	
	protected static final boolean debugManifest = false;
	/**
	 * Start timecode to entry; every time-based query is built as a copy of a head, tail or sub
	 * view of this map.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime;
	/**
	 * Manifest index to entry, holding the same entries as entriesByTime; index-based queries and
	 * the live window bounds read from it.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap;
	/**
	 * purge subtracts this from the new liveStartIndex, so at least this many indexes before the
	 * live start are kept.
	 */
	private int windowSize = 10;
	/**
	 * Number of newest entries that the live views leave out when supportsPlaylistShorter is true.
	 */
	private int shortenCount = 2;
	/**
	 * Set by putEntry to the stop timecode of the most recently added entry, which may not be the
	 * latest one in time.
	 */
	protected long dvrTime = 0L;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Start of the live window in timecode units. While it is 0, the live time views cover every
	 * entry with a non-negative start timecode.
	 */
	private long liveStartTime = 0L;
	/**
	 * First index of the live window; getFirstIndex never reports a lower index than this.
	 */
	private int liveStartIndex = 0;
	/**
	 * Added to the error log messages so they can be traced to a channel.
	 */
	protected String contextStr = "";
	
    /**
     * Both maps start empty, and liveStartIndex and liveStartTime stay 0 until purge or
     * deserialize sets them.
     */
    public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int windowSize, int shortenCount){
    	entriesByTime = new TreeMap<Long, DvrManifestEntry>();
    	indexMap = new TreeMap<Integer, DvrManifestEntry>();
    	this.type = type;
    	this.windowSize = windowSize;
    	this.shortenCount = shortenCount;
    	this.supportsPlaylistShorter = supportsPlaylistShorter;
    	if (!this.supportsPlaylistShorter) {
    		shortenCount = 0;
    	}
    }

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
	
	/**
	 * The entry's start timecode becomes its key in entriesByTime and its index its key in
	 * indexMap. An entry with an index or timecode already present replaces the earlier one in
	 * that map only.
	 */
	public void addToManifest(DvrManifestEntry entry){
		Long key = entry.getStartTimecode();
		putEntry(entry.getIndex(), key, entry);
	}
	
	/**
	 * Both maps and dvrTime change inside one lock, so readers never see an entry in one map but
	 * not in the other.
	 */
	private final void putEntry(Integer index, Long key, DvrManifestEntry entry) {
		synchronized (this) {
			indexMap.put(index, entry);
			entriesByTime.put(key, entry);
			dvrTime = entry.getStopTimecode();			
		}
	}
	
	/**
	 * Synchronized function handling the sliding window for the main manifest index map.
	 * @return the purged entries, if any; otherwise, an empty List 
	 */
	public synchronized List<DvrManifestEntry> purge(int minWindowSize) {
		// Every early return and the catch path return this list, so the caller always gets a
		// list, empty when nothing was purged.
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		int firstKey = 0;
		try {
			firstKey = indexMap.firstKey();
			Integer oldLiveStartIndex = minWindowSize + 1;
			// The value returned for minWindowSize + 1 becomes the new live start index. A null
			// means no such key exists, and then nothing changes.
			Integer newLiveStartIndex = TreeMapUtils.ceilingKey(indexMap, oldLiveStartIndex);
			if (newLiveStartIndex == null) {
				return removed;
			}
			liveStartIndex = newLiveStartIndex.intValue();
			DvrManifestEntry newLiveStartEntry = indexMap.get(liveStartIndex);
			if (newLiveStartEntry == null) {
				return removed;
			}
			// liveStartTime follows the new live start entry, so the time-based live views move
			// forward with the index window.
			liveStartTime = newLiveStartEntry.dvrStart;
			// Example: with minWindowSize 20, windowSize 10 and a new liveStartIndex of 21,
			// upperBound is min(11, 20) = 11, and indexes firstKey through 11 are removed, both
			// inclusive.
			int upperBound = Math.min(liveStartIndex - windowSize, minWindowSize);
			// Nothing is removed when the bound falls below the oldest index or below zero, for
			// example when liveStartIndex is less than windowSize.
			if (upperBound < firstKey || upperBound < 0) {
				return removed;
			}
			range = new DvrManifestEntryRange(type, firstKey, upperBound);
			removed = remove(range);
		} catch (Exception ex) {
			// Failures, such as firstKey on an empty indexMap, are logged; the caller still gets
			// the list of entries removed so far.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(122 + 30, ""), JSON.regionMatches("", 668 / 142), contextStr, type,minWindowSize, ex.getMessage()) , ex);
		}
		return removed;
	}
	
	/**
	 * Removes every entry whose index lies in the range, both ends inclusive, and returns them in
	 * index order.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range) {
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		try {
			if (range == null || range.isEmpty()) {
				return removed;
			}
	    	synchronized (this) {
		    	// getIndexRange returns a copy, so removeEntry can change indexMap while this loop
		    	// walks the copied values.
		    	Collection<DvrManifestEntry> entriesToRemove = getIndexRange(range.getStartIndex(), range.getEndIndex()).values();
		    	for (DvrManifestEntry entry:entriesToRemove) {
		    		removed.add(entry);
		    		removeEntry(entry);
		    	}
	    	}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 20 + 67), JSON.regionMatches("", 1454 / 246), contextStr, ex.getMessage()) , ex);
		}
		return removed;
	}
	
	/**
	 * If the given entry exists, remove it from both the index map and the entries by time.
	 */
	private final void removeEntry(DvrManifestEntry entry) {
		try {
			if (entry == null) {
				return;
			}
	    	synchronized (this) {
	    		// The entry is removed by its own index and start timecode, so the maps must still
	    		// key it by those values for both removals to work.
	    		int index = entry.getIndex();
	    		long time = entry.getStartTimecode();
				indexMap.remove(index);
				entriesByTime.remove(time);
	    	}
		} catch (Exception ex) {
	    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 90 - 86), Base64.lastIndexOf(29 + 34, ""), contextStr, entry, ex.getMessage()), ex);
		}
	}
	
	@Override
	public boolean isEmpty(){
		// Reads the map without taking the lock.
		return entriesByTime.isEmpty();
	}
	
	public long getDvrTime(){
		return dvrTime;
	}
	
	@Override
	public int getType(){
		return type;
	}
	
	public void setDvrTime(long dvrTime){
		this.dvrTime = dvrTime;
	}
	
	@Override
	public int getLastRecordedIndex(){
		if(indexMap.isEmpty()){
			return 0;
		}
		return indexMap.lastKey();
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntries(){
		ArrayList<DvrManifestEntry> selectedEntries = new ArrayList<>();
		synchronized (this) {
			try {
				selectedEntries.addAll(getRecordedIndexMap().values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(1113 / 217, ""), Base64.lastIndexOf(112 + 5, ""), contextStr, type, ex.getMessage()) , ex);
			}
		}
		return selectedEntries;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int lowerIndex, int upperIndex){
		ArrayList<DvrManifestEntry> selectedEntries = new ArrayList<>();
		synchronized (this) {
			try {
				selectedEntries.addAll(getIndexRange(lowerIndex, upperIndex).values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 13 * 21), Base64.lastIndexOf(453 / 67, ""), contextStr, type, lowerIndex, upperIndex, ex.getMessage()) , ex);
			}
		}
		return selectedEntries;
	}
	
	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap(){
		// A read-only view backed by indexMap, so later puts and purges show through it. Reads
		// through it do not take this object's lock.
		return Collections.unmodifiableMap(indexMap);
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode){
		DvrManifestEntry entry = null;
		synchronized (this) { 
			entry = entriesByTime.get(timecode);
		}
		return entry;
	}
	
	/**
	 * Get the entry starting at the given time or, if there is none, the last entry starting before it.
	 * Returns null if no such entry exists.
	 */
	private final DvrManifestEntry getEntryAtOrBeforeTime(long timecode) {
		DvrManifestEntry entry = null;
		synchronized (this) {
			try {
				// An exact start-time match is preferred; otherwise the nearest earlier key is
				// used.
				entry = entriesByTime.get(timecode);
				if (entry == null) {
					// When no key is lower than timecode, lastKey throws NoSuchElementException,
					// which is caught silently, so the method returns null.
					long candidate = entriesByTime.headMap(timecode).lastKey();
					entry = entriesByTime.get(candidate);
				}
			} catch (Exception ex) {
				
			}
		}
		return entry;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int manifestIndex){
		DvrManifestEntry entry = null;
		synchronized (this) {
			try {
				entry = indexMap.get(manifestIndex);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(51 * 17, ""), Base64.lastIndexOf(565 / 112, ""), contextStr, type, manifestIndex, ex.getMessage()) , ex);
			}
		}
		return entry;
	}
	
	/**
	 * Get the DvrManifestEntry which starts before the time requested.
	 * @param time
	 * @param inclusive true to also accept an entry starting exactly at the time requested
	 * @return a DvrManifestEntry which is the latest entry starting before the time requested.
	 * Returns null if no such entry exists.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive){
		DvrManifestEntry targetEntry = null;
		synchronized (this) {
			try {
				// The map is a sorted copy, so its last key is the latest start at or before time.
				SortedMap<Long,DvrManifestEntry> map = getEntriesBeforeTime(time, inclusive);
				if (!map.isEmpty()){
					targetEntry = map.get(map.lastKey());
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 17 * 61), Base64.lastIndexOf(-42 - 27, ""), contextStr, type, time, ex.getMessage()) , ex);
			}
		}
		return targetEntry;
	}
	
	/**
	 * Get the recorded entries starting at or after given time
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long time) {
		ArrayList<DvrManifestEntry> selectedEntries = new ArrayList<>();
		synchronized (this) {
			try {
				// The tail map is inclusive, so an entry starting exactly at time is included.
				selectedEntries.addAll(getRecordedTimeMapTail(time, true).values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 159 / 40), JSON.regionMatches("", 951 / 228), contextStr, type, time, ex.getMessage()) , ex);
			}
		}
		return selectedEntries;
	}
	
	/**
	 * Get the recorded entries starting at or after the given start time and before the given end time.
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long inclusiveStart, long inclusiveEnd) {
		ArrayList<DvrManifestEntry> selectedEntries = new ArrayList<>();
		synchronized (this) {
			try {
				// The start is inclusive and the end exclusive. Example: with starts 0, 10, 20 and
				// 30, the arguments (10, 30) select the entries starting at 10 and 20.
				selectedEntries.addAll(getRecordedTimeSubMap(inclusiveStart, true, inclusiveEnd, false).values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 1390 / 229), JSON.regionMatches("", 32 - -1), contextStr, type, inclusiveStart, ex.getMessage()) , ex);
			}
		}
		return selectedEntries;
	}

	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long inclusiveStart, boolean startInclusive, long exclusiveEnd, boolean endInclusive) {
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<>();
		synchronized (this) {
			try {
				// TreeMap.subMap throws IllegalArgumentException when from is greater than to, so
				// a reversed range gives an empty map instead.
				if (inclusiveStart <= exclusiveEnd) {
					entries.putAll(entriesByTime.subMap(inclusiveStart, exclusiveEnd));
					// subMap always includes the start key, so exclusion is done by removing it
					// afterwards.
					if (!startInclusive && entries.containsKey(inclusiveStart)) {
						entries.remove(inclusiveStart);
					}
					if (endInclusive) {
						// subMap always leaves out the end key, so inclusion is done by looking it
						// up and adding it back.
						DvrManifestEntry manifestEntry = entriesByTime.get(exclusiveEnd);
						if (manifestEntry != null) { entries.put(exclusiveEnd, manifestEntry); }
					}
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 3 * 15), Base64.lastIndexOf(39 * 13, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return entries;
	}
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntriesWithLimit(long, int)
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long time, int maxEntries) {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				List<DvrManifestEntry> allEntries = getRecordedEntries(time);
				// subList is a view of a fresh list that only this call holds. Example: 7 entries
				// with maxEntries 5 gives the first 5 by start time; a negative maxEntries makes
				// subList throw, which is logged, and the empty list is returned.
				entries =  allEntries.subList(0, Math.min(allEntries.size(), maxEntries));
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(1081 / 179, ""), JSON.regionMatches("", 54 + 121), contextStr, type, time, maxEntries, ex.getMessage()), ex);
			}
		}
		return entries;
	}

	@Override
	public long getRecordedDuration(){
		// Stays -1 when either end entry is missing, for example when the manifest is empty.
		long selectedDuration = -1;
		synchronized (this) {
			try {
				// getFirstEntry starts at max(liveStartIndex, first index), so the duration counts
				// from the live start, not from the oldest stored entry.
				DvrManifestEntry first = getFirstEntry();
				DvrManifestEntry last = getLastRecordedEntry();
				if (first != null && last != null) { selectedDuration = last.getStopTimecode() - first.getStartTimecode(); }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(5 * 5, ""), Base64.lastIndexOf(61 * 31, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return selectedDuration;		
	}
	
	@Override
	public long getLiveDuration() {
		long selectedDuration = -1;
		synchronized (this) {
			try {
				DvrManifestEntry first = getFirstEntry();
				// Unlike getRecordedDuration, this ends at the last live entry, which lies
				// shortenCount indexes before the newest when shortening is on.
				DvrManifestEntry last = getLastLiveEntry();
				if (first != null && last != null) { selectedDuration = last.getStopTimecode() - first.getStartTimecode(); }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(39 * 39, ""), Base64.lastIndexOf(33 * 43, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return selectedDuration;		
	}
	

	@Override
	public long getClosestStartTime(long time){
		long useTime = time;
		synchronized (this) {
			try {
				// With no entries there is nothing to snap to, so the requested time is returned
				// unchanged.
				if (entriesByTime.isEmpty()) {
					return time;
				}
				// late defaults to the last key and early to the first key, so a time past either
				// end snaps to the nearest end.
				long late = entriesByTime.lastKey();
				try {
					// tailMap is inclusive, so an exact match gives late == time and a distance of
					// 0.
					late = entriesByTime.tailMap(time).firstKey();
				} catch (Exception e) { } //no later entry; keep the last key
				long early = entriesByTime.firstKey();
				try {
					early = entriesByTime.headMap(time).lastKey();
				} catch (Exception e) { } //no earlier entry; keep the first key
				long lateDistance = Math.abs(time - late);
				long earlyDistance = Math.abs(time - early);
				// Ties go to the later start. Example: with starts 0, 10 and 20, time 14 gives
				// distances 6 and 4 and returns 10, while time 15 gives 5 and 5 and returns 20.
				if (lateDistance == 0 || lateDistance <= earlyDistance) {
					useTime = late;
				} else {
					useTime = early;
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(12 + 108, ""), JSON.regionMatches("", 825 / 235), contextStr, type, time, ex.getMessage()), ex);
			}
		}
		return useTime;
	}	

	@Override
	public List<DvrManifestEntry> getLiveEntries(){
		ArrayList<DvrManifestEntry> entries = new ArrayList<>();
		synchronized (this) {
			try {
				// The live index tail starts at liveStartIndex and, when shortening is on, leaves
				// out the last shortenCount entries.
				entries.addAll(getLiveIndexMap().values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(614 / 119, ""), JSON.regionMatches("", 41 * 59), contextStr, type, ex.getMessage()), ex);
			}
		}
		return entries;
	}
	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveTailEntries(int)
	 */
	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int minIndex){
		ArrayList<DvrManifestEntry> entriesList = new ArrayList<>();
		synchronized (this) {
			try {
				entriesList.addAll(getIndexTail(minIndex).values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 29 * 55), Base64.lastIndexOf(-62 - -31, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return entriesList;
	}
	
	@Override
	public int getNumberLiveEntries(long minTimecode) {
		int numEntries = 0;
		synchronized (this) {
			// Counts the same entries getLiveEntries(long) would return, including the shortening
			// trim.
			numEntries = getLiveTimeMap(minTimecode, true).size();
		}
		return numEntries;
	}
	
	@Override
	public int getNumberLiveEntries(long minTimecode, long maxTimecode) {
		int numEntries = 0;
		synchronized (this) {
			// The count uses an inclusive minimum and an exclusive maximum, after applying the
			// live start and the shortening trim.
			numEntries = getLiveTimeRange(minTimecode, true, maxTimecode, false).size();
		}
		return numEntries;
	}

	
	@Override
	public int getNumberRecordedEntries(long minTimecode) {
		int numEntries = 0;
		synchronized (this) {
			// Counts every stored entry starting at or after minTimecode; the live window and
			// shortening are not applied.
			numEntries = getRecordedTimeMapTail(minTimecode, true).size();
		}
		return numEntries;
	}
	
	@Override
	public int getNumberRecordedEntries(long minTimecode, long maxTimecode) {
		int numEntries = 0;
		synchronized (this) {
			numEntries = getRecordedTimeSubMap(minTimecode, true, maxTimecode, false).size();
		}
		return numEntries;
	}
	
	/**
	 * Get the live DvrManifestEntry objects at or after the given time.
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries(long time){
		ArrayList<DvrManifestEntry> selectedEntries = new ArrayList<>();
		synchronized (this) {
			try {
				// The start is raised to liveStartTime when it is earlier, so entries before the
				// live window never appear.
				selectedEntries.addAll(getLiveTimeMap(time, true).values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(29 * 63, ""), Base64.lastIndexOf(57 - 36, ""), contextStr, type, time, ex.getMessage()), ex);
			}
		}
		return selectedEntries;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntriesWithLimit(long, int)
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long time, int maxEntries) {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				List<DvrManifestEntry> allEntries = getLiveEntries(time);
				entries =  allEntries.subList(0, Math.min(allEntries.size(), maxEntries));
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-33 - -36, ""), Base64.lastIndexOf(13 * 15, ""), contextStr, type, time, maxEntries, ex.getMessage()), ex);
			}
		}
		return entries;
	}

	
	@Override
	public int getFirstIndex() {
		// indexMap.firstKey throws NoSuchElementException on an empty map, so callers must check
		// emptiness first, as getFirstEntry does.
		return Math.max(liveStartIndex, indexMap.firstKey());
	}
	
	
	@Override
	public DvrManifestEntry getFirstEntry(){
		synchronized (this) {
			if(indexMap.isEmpty()){
				return null;
			}
			// Can still return null when the index from getFirstIndex has no entry in indexMap.
			return indexMap.get(getFirstIndex());
		}
	}
	
	@Override
	public DvrManifestEntry getLastLiveEntry(){
		synchronized (this) {
			if (indexMap.isEmpty()) {
				return null;
			}
			// The last live index is the newest index minus shortenCount. Example: with newest
			// index 30 and shortenCount 2 this gives entry 28, or null if index 28 is absent.
			int lastIdx = indexMap.lastKey();
			if (supportsPlaylistShorter) {
				lastIdx -= shortenCount;
			}
			return indexMap.get(lastIdx);			
		}
	}
	
	@Override
	public DvrManifestEntry getLastRecordedEntry(){
		synchronized (this) {
			if(!indexMap.isEmpty()){
				return indexMap.get(indexMap.lastKey());
			}
			return null;
		}
	}
	
	/**
	 * Get the index range of the live entries which end before the given time.
	 * @param inclusiveStart
	 * @return the range of those entries, or an empty range if there are none.
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long inclusiveStart) {
		// Ranges use entry indexes, taken from the first and last of the selected entries by start
		// time.
		SortedMap<Long, DvrManifestEntry> entries = getEntriesEndingBeforeTime(inclusiveStart);
		if (entries.isEmpty()) {
			return new DvrManifestEntryRange(type);
		}
		int startIndex = entries.get(entries.firstKey()).index;
		int endIndex = entries.get(entries.lastKey()).index;
		DvrManifestEntryRange range = new DvrManifestEntryRange(type, startIndex, endIndex);
		return range;
	}
	
	/**
	 * Get the index range of the live entries which end before the given time.
	 * @param inclusiveStart
	 * @param useRecording true to leave out the last of those entries; at least two entries are then needed
	 * @return the range of those entries, or an empty range if there are not enough.
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long inclusiveStart, boolean useRecording) {
		SortedMap<Long, DvrManifestEntry> entries = getEntriesEndingBeforeTime(inclusiveStart);
		// In recording mode the last complete entry is dropped, so at least two are needed for a
		// non-empty range.
		if (entries.isEmpty() || useRecording && entries.size() < 2) {
			return new DvrManifestEntryRange(type);
		}
		if (useRecording) {
			// Example: if entries starting at 0 and 10 end before the time, only the one starting
			// at 0 is kept, and the range covers just its index.
			entries.remove(entries.lastKey());
		}
		int startIndex = entries.get(entries.firstKey()).index;
		int endIndex = entries.get(entries.lastKey()).index;
		DvrManifestEntryRange range = new DvrManifestEntryRange(type, startIndex, endIndex);
		return range;
	}
	
	/**
	 * Get a SortedMap of the entries which start before the given timecode, optionally including
	 * the entry starting at it.
	 * If no entries are available, the SortedMap is empty.
	 */
	private final SortedMap<Long,DvrManifestEntry> getEntriesBeforeTime(long time, boolean inclusive){
		SortedMap<Long, DvrManifestEntry> useEntries = new TreeMap<>();
		synchronized (this) {
			try {
				// headMap is exclusive, so the entry starting exactly at time is added only when
				// inclusive is set.
				useEntries.putAll(entriesByTime.headMap(time));
				if (inclusive){
					DvrManifestEntry manifestEntry = entriesByTime.get(time);
					if (manifestEntry != null) { useEntries.put(time, manifestEntry); }
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(755 / 128, ""), Base64.lastIndexOf(769 / 222, ""), contextStr, type, time, inclusive, ex.getMessage()), ex);
			}
		}
		return useEntries;
	}
	
	/**
	 * Get a SortedMap of the live entries from liveStartTime which start before the given timecode
	 * and stop before it.
	 * If no entries are available, the SortedMap is empty.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesEndingBeforeTime(long inclusiveStart){
		SortedMap<Long, DvrManifestEntry> useEntries = new TreeMap<>();
		synchronized (this) {
			// Starts from liveStartTime and stops before the given time; the shortening trim is
			// already applied.
			useEntries = getTimeMapFromLiveStart(inclusiveStart, false);
			try {
				//remove the last entry if it STARTS before the given time but ENDS at or after it
				if (!useEntries.isEmpty()) {
					// Only the last entry can overlap the time, because entries are ordered by
					// start time. Example: entries 0-10, 10-20 and 20-30 with time 25 keep only
					// the first two, since the third stops at 30.
					long entryTime = useEntries.lastKey();
					DvrManifestEntry entry = useEntries.get(entryTime);
					long stopTime = entry.getStopTimecode();
					if (stopTime >= inclusiveStart) { useEntries.remove(entryTime); }
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(1617 / 232, ""), JSON.regionMatches("", 1179 / 184), contextStr, type, inclusiveStart, ex.getMessage()), ex);
			}
		}
		return useEntries;
	}
	
	/**
	 * Get a SortedMap of the recorded entries starting at or after the given time
	 * (after it only, if not inclusive).
	 * If no entries are available, the SortedMap is empty.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long inclusiveStart, boolean inclusive){
		SortedMap<Long, DvrManifestEntry> useEntries = new TreeMap<>();
		synchronized (this) {
			try {
				// tailMap is inclusive, so exclusion is done by removing the start key afterwards.
				useEntries.putAll(entriesByTime.tailMap(inclusiveStart));
				if (!inclusive && useEntries.containsKey(inclusiveStart)) {
					useEntries.remove(inclusiveStart);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 32 - -17), JSON.regionMatches("", 7 + 24), contextStr, type, inclusiveStart, inclusive, ex.getMessage()), ex);
			}
		}
		return useEntries;
	}

	/**
	 * Get a SortedMap of the live entries starting at or after Max(liveStartTime, inclusiveStart).
	 * If no entries are available, the SortedMap is empty.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMap(long inclusiveStart, boolean inclusive){
		SortedMap<Long, DvrManifestEntry> useEntries = new TreeMap<>();
		synchronized (this) {
			try {
				// A start before the live window is raised to liveStartTime; exclusion then
				// applies to that raised start.
				long actualStart = Math.max(liveStartTime, inclusiveStart);
				useEntries.putAll(entriesByTime.tailMap(actualStart));
				if (!inclusive && useEntries.containsKey(actualStart)) {
					useEntries.remove(actualStart);
				}
				if (supportsPlaylistShorter) {
					trimShortenedTail(useEntries);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 295 / 70), JSON.regionMatches("", -14 + 67), contextStr, type, inclusiveStart, inclusive, ex.getMessage()), ex);
			}
		}
		return useEntries;
	}

	/**
	 * Get a SortedMap of the entries starting from liveStartTime and before inclusiveStop,
	 * optionally including the entry starting at inclusiveStop.
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeMapFromLiveStart(long inclusiveStop, boolean inclusive){
		SortedMap<Long, DvrManifestEntry> useEntries = new TreeMap<>();
		synchronized (this) {
			try {
				// When liveStartTime is past the stop time the map stays empty, which also avoids
				// subMap's IllegalArgumentException.
				if (liveStartTime <= inclusiveStop){
					useEntries.putAll(entriesByTime.subMap(liveStartTime, inclusiveStop));
					if (inclusive) {
						DvrManifestEntry manifestEntry = entriesByTime.get(inclusiveStop);
						if (manifestEntry != null) { useEntries.put(inclusiveStop, manifestEntry); }
					}
				}
				if (supportsPlaylistShorter) {
					trimShortenedTail(useEntries);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 230 / 44), Base64.lastIndexOf(347 / 107, ""), contextStr, type, inclusiveStop, inclusive, ex.getMessage()), ex);
			}
		}
		return useEntries;
	}

	/**
	 * Get a SortedMap of the live entries starting from Max(liveStartTime, inclusiveStart) and before inclusiveEnd.
	 * If no entries are available, the SortedMap is empty.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long inclusiveStart, boolean startInclusive, long inclusiveEnd, boolean endInclusive){
		SortedMap<Long, DvrManifestEntry> useEntries = new TreeMap<>();
		synchronized (this) {
			try {
				//if inclusiveStart > liveStartTime, then we're asking for only the cached entries
				long actualStart = Math.max(liveStartTime, inclusiveStart);
				if (actualStart <= inclusiveEnd) {
					useEntries.putAll(entriesByTime.subMap(actualStart, inclusiveEnd));
					// Removes inclusiveStart, not actualStart, so exclusion only has an effect
					// when inclusiveStart is at or after liveStartTime.
					if (!startInclusive && useEntries.containsKey(inclusiveStart)) {
						useEntries.remove(inclusiveStart);
					}
					if (endInclusive) {
						DvrManifestEntry manifestEntry = entriesByTime.get(inclusiveEnd);
						if (manifestEntry != null) { useEntries.put(inclusiveEnd, manifestEntry); }
					}
				}
				if (supportsPlaylistShorter) {
					trimShortenedTail(useEntries);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 921 / 185), Base64.lastIndexOf(61 + 2, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return useEntries;
	}
	
	/**
	 * Remove from the given SortedMap the entries belonging to the last shortenCount indexes of indexMap.
	 * Call only within synchronized block
	 * @param sameEntriesByTime
	 */
	private final void trimShortenedTail(SortedMap<Long, DvrManifestEntry> sameEntriesByTime) {
		// The entries to drop are chosen from indexMap, so with no indexes there is nothing to
		// match against.
		if (CollectionUtils.isEmpty(indexMap)) {
			return;
		}
		int count = 0;
		int lastKey = indexMap.lastKey();
		// Walks back through shortenCount indexes from the newest. Example: with newest index 30
		// and shortenCount 2, indexes 30 and 29 are checked; an index that is missing still counts
		// as one step.
		while (count < shortenCount && !sameEntriesByTime.isEmpty()) {
			//find the matching time entry, by its value in the indexMap
			DvrManifestEntry entryToRemove = indexMap.get(lastKey);
			if (entryToRemove != null) {
				// The entry's dvrStart is used as the key into the given time-keyed map.
				long mapEntryKey = entryToRemove.dvrStart;
				if (sameEntriesByTime.containsKey(mapEntryKey)) {
					DvrManifestEntry actuallyRemoved = sameEntriesByTime.remove(mapEntryKey);
				}
			}
			count++;
			lastKey--;
		}
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap() {
		return getIndexTail(liveStartIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getIndexTail(int minIndex) {
		SortedMap<Integer, DvrManifestEntry> useEntries = new TreeMap<>();
		synchronized (this) {
			try {
				// The tail is inclusive of minIndex.
				useEntries.putAll(indexMap.tailMap(minIndex));
				if (supportsPlaylistShorter) {
					int count = 0;
					while (count < shortenCount && !useEntries.isEmpty()) {
						// Removes the last keys of this tail copy, so the newest shortenCount
						// indexes at or above minIndex are dropped. Example: indexes 1..30 with
						// minIndex 25 and shortenCount 2 give 25..28.
						useEntries.remove(useEntries.lastKey());
						count++;
					}
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 1299 / 207), Base64.lastIndexOf(51 * 59, ""), contextStr, type, ex.getMessage()), ex);
			}
		}
		return useEntries;
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int lowerIndex, int upperIndex) {
		SortedMap<Integer, DvrManifestEntry> useEntries = new TreeMap<>();
		synchronized (this) {
			try {
				if (lowerIndex <= upperIndex){
					// subMap leaves out the upper key, and adding it back makes both bounds
					// inclusive. Example: indexes 5..8 first give 5, 6 and 7, then 8.
					useEntries.putAll(indexMap.subMap(lowerIndex, upperIndex));
					DvrManifestEntry manifestEntry = indexMap.get(upperIndex);
					if (manifestEntry != null) { useEntries.put(upperIndex, manifestEntry); }
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(124 + 47, ""), JSON.regionMatches("", 350 / 73), contextStr, type, lowerIndex, upperIndex, ex.getMessage()), ex);
			}
		}
		return useEntries;
	}
	
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap(){
		SortedMap<Integer, DvrManifestEntry> useEntries = new TreeMap<>();
		synchronized (this) {
			try {
				// tailMap(0) copies only non-negative indexes, so entries with negative indexes
				// never count as recorded.
				useEntries.putAll(indexMap.tailMap(0));
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(33 * 57, ""), JSON.regionMatches("", 1304 / 239), contextStr, type, ex.getMessage()), ex);
			}
		}
		return useEntries;
	}
	
	public void serialize(DataOutputStream dos, boolean excludeEntries){
		try{
			// The layout is one byte 1, int type, int shortenCount, int windowSize, one flag byte,
			// int liveStartIndex, long liveStartTime, int entry count, then a length-prefixed byte
			// block for each entry. deserialize reads these fields in the same order.
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(shortenCount);
			dos.writeInt(windowSize);
			byte tmp = supportsPlaylistShorter ? (byte) 1 : (byte) 0;
			dos.writeByte(tmp);
			dos.writeInt(liveStartIndex);
			dos.writeLong(liveStartTime);
			if (excludeEntries){
				// A count of zero keeps the layout the same, so a header-only manifest can be read
				// by the same deserialize.
				dos.writeInt(0);
			} else {
				// The copy is taken under the lock, so entries added during writing are not
				// included; only non-negative indexes are written.
				Collection<DvrManifestEntry> entries = getRecordedEntries();
				if (entries == null || entries.isEmpty()){
					dos.writeInt(0);
				} else {
					dos.writeInt(entries.size());
					for(DvrManifestEntry entry : entries){
						byte[] entryData = entry.serialize();
						dos.writeInt(entryData.length);
						dos.write(entryData);
					}
				}
			}			
		} catch (Exception ex) {
			// IO failures are logged and the stream may be left holding a partly written manifest.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(43 * 19, ""), ex);
		}
	}
	
	public byte[] serialize(boolean excludeEntries){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The DataOutputStream writes straight into the byte array stream, so the array holds
		// everything serialize wrote before it returned or failed.
		serialize(new DataOutputStream(baos), excludeEntries);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data){
		ByteBuffer bb = ByteBuffer.wrap(data);
		deserialize(bb);
	}
	
	public void deserialize(ByteBuffer bb){
		int tmpType = -1;
		int tmpShortenCount = 2;
		int tmpWindowSize = 10;
		boolean tmpSupportsPlaylistShorter = false;
		int tmpLiveStartIndex = 0;
		long tmpLiveStartTime = 0;
		try{
			// Fields are read in the order serialize writes them, and each read moves the buffer
			// position forward.
			byte signature = bb.get();
			tmpType = bb.getInt();
			tmpShortenCount = bb.getInt();
			tmpWindowSize = bb.getInt();
			byte tmpSupportByte = bb.get();
			tmpLiveStartIndex = bb.getInt();
			tmpLiveStartTime = bb.getLong();
			int numEntries = bb.getInt();
			for(int x=0;x<numEntries;x++){
				int entryLength = bb.getInt();
				// A zero or negative length reads no bytes, and its entry is skipped.
				if (entryLength > 0){
					byte[] entryData = new byte[entryLength];
					bb.get(entryData, 0, entryLength);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryData);
					// Entries are added through addToManifest, so both maps and dvrTime are
					// updated as if the entries had been appended live.
					addToManifest(entry);
				}
			}
			// Settings change only after every entry has been read. If reading fails part way, for
			// example with BufferUnderflowException, the old settings stay while the entries
			// already read remain added.
			type = tmpType;
			shortenCount = tmpShortenCount;
			windowSize = tmpWindowSize;
			// Any nonzero flag byte turns shortening on, matching the 1 or 0 that serialize
			// writes.
			supportsPlaylistShorter = tmpSupportsPlaylistShorter = (tmpSupportByte != (byte) 0);
			liveStartIndex = tmpLiveStartIndex;
			liveStartTime = tmpLiveStartTime;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -50 - 45) + bb.capacity() +  "" + bb.position() + Base64.lastIndexOf(78 - 76, "") , ex);
		}
	}

	@Override
	public long expandStartTime(long time) {
		long useTime = time;
		synchronized (this) {
			// Snaps the time back to the start of the entry containing or preceding it. Example:
			// with entries 0-10 and 10-20, time 14 gives 10; a time before the first entry is
			// returned unchanged.
			DvrManifestEntry candidate = getEntryAtOrBeforeTime(time);
			if (candidate != null) {
				useTime = candidate.getStartTimecode();
			}
		}
		return useTime;
	}

	@Override
	public long expandEndTime(long time) {
		long useTime = time;
		synchronized (this) {
			// Uses the same entry lookup as expandStartTime but returns its stop time. Example:
			// with entries 0-10 and 10-20, time 14 gives 20, and time 25 also gives 20, from the
			// last entry.
			DvrManifestEntry candidate = getEntryAtOrBeforeTime(time);
			if (candidate != null) {
				useTime = candidate.getStopTimecode();
			}
		}
		return useTime;
	}
	
}
