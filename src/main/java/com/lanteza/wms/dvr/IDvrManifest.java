/*
 * The whole DVR manifest of a stream: one channel manifest per entry type, a time map, and
 * counters for the next chunk, codec, metadata and time map indexes. Entries are added in lists
 * and purged by a DvrManifestEntryRangeGroup, and purging returns the removed entries. serialize
 * can leave the entries out, and importManifest takes entries from another manifest, with a flag
 * to replace. Most queries take the entry type first and then a time or an index.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> entries);

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	public void importManifest(IDvrManifest manifest, boolean replace);

	public byte[] serialize(boolean excludeEntries);

	public void deserialize(byte[] data);

	public boolean hasAudio();

	public boolean hasVideo();

	public boolean hasData();

	public boolean hasOnMetadata();

	public DvrChannelManifest getManifestChannel(int type);

	/**
	 * DvrTimeScaleUtils uses this map's toDvr to turn packet-time or UTC-time request bounds into
	 * DVR time.
	 */
	public IDvrTimeMap getTimeMap();

	public long getDvrTime(int type);

	public int getNextChunkIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public int getNextTimeMapIndex();

	public DvrManifestCodecEntry getCodecEntryForTime(long time);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long time);

	public List<DvrManifestEntry> getRecordedEntries(int type, long inclusiveStart, long inclusiveEnd);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int maxEntries);

	public List<DvrManifestEntry> getLiveEntries(int type, long time);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int maxEntries);

	public int getNumberLiveEntries(int type, long minTimecode);

	public int getNumberRecordedEntries(int type, long minTimecode, long maxTimecode);

	public long getClosestStartTime(int type, long time);

	public long expandStartTime(int type, long time);

	public long expandEndTime(int type, long time);
}
