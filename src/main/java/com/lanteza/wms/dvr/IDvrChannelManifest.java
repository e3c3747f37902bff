package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * Gives read access to the manifest entries of one channel, whose type getType reports, split into
 * recorded entries and live entries. Entries can be looked up by manifest index, by time key, by
 * time range with inclusive bounds, or from a start time with an entry limit. Entry counts and
 * durations are available for both the recorded and the live sets.
 */
public interface IDvrChannelManifest
{
	public boolean isEmpty();
	public int getType();
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	/**
	 * The bounds here are int manifest indexes, whereas the two-long getRecordedEntries takes
	 * times.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int lowerIndex, int upperIndex);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode);
	public DvrManifestEntry getRecordedEntryByIndex(int manifestIndex);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public List<DvrManifestEntry> getRecordedEntries(long time);
	public List<DvrManifestEntry> getRecordedEntries(long inclusiveStart, long inclusiveEnd);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long time, int maxEntries);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long time);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int minIndex);
	public int getNumberLiveEntries(long minTimecode);
	public int getNumberLiveEntries(long minTimecode, long maxTimecode);
	public int getNumberRecordedEntries(long minTimecode);
	public int getNumberRecordedEntries(long minTimecode, long maxTimecode);
	public List<DvrManifestEntry> getLiveEntries(long time);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long time, int maxEntries);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long inclusiveStart);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long inclusiveStart, boolean useRecording);
	public long expandStartTime(long time);
	public long expandEndTime(long time);
}
