/*
 * Builds a multi-bitrate DVR playlist alignment, in which every bitrate's playlist shares one
 * index and DVR-time line and holes in one bitrate are filled with chunks from another bitrate's
 * store. For each bitrate store it turns the manifest and time map into ordered chunk spans, then
 * works out gaps inside each span list and at its ends against the overall time range. Gaps that
 * every bitrate shares are subtracted, since no store can fill them. The remaining spans and gaps
 * are written into per-bitrate alignment entries, with each gap filled from the closest alternate
 * bitrate. A full build starts every playlist at index 0; an update appends after what each
 * existing entry already holds.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the alignment being built or extended, plus logging switches read from its properties at
 * construction; the spans it works on are passed between methods as arrays ordered like the
 * alignment's bitrate set.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Cached from the alignment at construction; a gap is kept or filled only when it is longer
	 * than this many time units.
	 */
	private int minimumGapSize;
	private IDvrMbrPlaylistAlignment alignment;
	/**
	 * Logging switches: span listings, alternate search and gap detail, gap intersection detail,
	 * and whether messages go to standard output instead of the logger.
	 */
	private boolean logSpans = false;
	private boolean logAlternates = false;
	private boolean logGapMerge = false;
	private boolean logToSystem = false;

	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
	/**
	 * Largest time difference at which an alternate entry counts as aligned with the wanted time;
	 * 1000 unless a property overrides it.
	 */
	private int maxAlignmentDelta = 1000;
	
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		this.minimumGapSize = this.alignment.getMinimumGapSize(); 
		WMSProperties props = this.alignment.getProperties();
		// Each flag keeps its field default unless the alignment's properties set it.
		this.logSpans = props.getPropertyBoolean(JSON.regionMatches("", -44 - -47),this.logSpans);
		this.logAlternates = props.getPropertyBoolean(Base64.lastIndexOf(46 - 5, ""),this.logAlternates);
		this.logGapMerge = props.getPropertyBoolean(JSON.regionMatches("", -28 - -62),this.logGapMerge);
		this.logToSystem = props.getPropertyBoolean(Base64.lastIndexOf(185 / 60, ""),this.logToSystem);
		// Read last, so the 1000 default above is used only when no property gives a value.
		this.maxAlignmentDelta = props.getPropertyInt(JSON.regionMatches("", 1043 / 250),this.maxAlignmentDelta);
	}
	

	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	
	/**
	 * Replaces all four switches at once, overriding any values read from properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logAlternates, boolean logGapMerge)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logAlternates = logAlternates;
		this.logGapMerge = logGapMerge;
	}

	
	/**
	 * Full rebuild. The order matters: spans must exist before gaps are found, interior and
	 * exterior gaps must all be present before duplicates are removed across bitrates, and only
	 * the final gap sets reach the playlist map.
	 */
	@Override
	public void createAlignment()
	{
		DvrChunkSpans spans[] = getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}
	
	/**
	 * Same pipeline as createAlignment, but spans cover only store entries after each bitrate's
	 * last aligned index and the map is extended in place.
	 */
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans spans[] = getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
		
	}

	/**
	 * Builds one span list per bitrate, in the iteration order of the bitrate set. A bitrate with
	 * no store is skipped without advancing i, so later lists move up and the array's tail stays
	 * null.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = this.alignment.getBitRates();
		DvrChunkSpans spans[] = new DvrChunkSpans[bitrates.size()];
		
		int i = 0;
		for(long bitrate : bitrates)
		{
			IDvrStreamStore store = this.alignment.getStore(bitrate);
			if (store == null)
				continue;
			
			// The alignment type chooses which manifest entries are read; the bitrate is stored on
			// the spans so later steps can look up that bitrate's alignment entry.
			spans[i] = buildSpansFromStore(store, this.alignment.getAlignmentType());
			spans[i].setBitrate(bitrate);
			
			if (this.logSpans)
				this.logSpans(JSON.regionMatches("", 248 / 64)+store.getContextStr(), spans[i]);
			
			i++;
		}

		// Second logging pass that walks the bitrates again with the same skip rule, so each
		// context string lines up with the span list built for that store.
		if (this.logSpans)
		{
			i = 0;
			for(long bitrate : bitrates)
			{
				IDvrStreamStore store = this.alignment.getStore(bitrate);
				if (store == null)
					continue;
				this.logSpans(Base64.lastIndexOf(125 - 95, "")+store.getContextStr(), spans[i]);
			
				i++;
			}
		}
		
		return spans;
	}

	/**
	 * Update variant of getStoreSpans: same ordering and skip rule, but each bitrate's existing
	 * alignment entry limits the spans to chunks recorded after the last aligned one.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = this.alignment.getBitRates();
		DvrChunkSpans spans[] = new DvrChunkSpans[bitrates.size()];
		
		int i = 0;
		for(long bitrate : bitrates)
		{
			// Looked up before the null-store check; buildSpansForUpdate dereferences it, so every
			// bitrate with a store needs an existing entry.
			DvrPlaylistAlignmentEntry entry = this.alignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = this.alignment.getStore(bitrate);
			if (store == null)
				continue;
			
			spans[i] = buildSpansForUpdate(entry, store, this.alignment.getAlignmentType());
			spans[i].setBitrate(bitrate);
			
			if (this.logSpans)
				this.logSpans(JSON.regionMatches("", 3 * 35)+store.getContextStr(), spans[i]);
			
			i++;
		}

		if (this.logSpans)
		{
			i = 0;
			for(long bitrate : bitrates)
			{
				IDvrStreamStore store = this.alignment.getStore(bitrate);
				if (store == null)
					continue;
				this.logSpans(Base64.lastIndexOf(1591 / 240, "")+store.getContextStr(), spans[i]);
			
				i++;
			}
		}
		
		return spans;
	}

	
	/**
	 * Logs every span with its position and then the span list's gaps, prefixed by the context and
	 * stream identifier.
	 */
	private final void logSpans(String contextStr, DvrChunkSpans chunkSpans)
	{
		int len = chunkSpans.size();
		for(int i = 0; i < len; i++)
		{
			DvrChunkSpan span = chunkSpans.get(i);
			this.logInfo(String.format(JSON.regionMatches("", -3 - -33), contextStr, chunkSpans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = chunkSpans.gaps;
		logGaps(contextStr + " " + chunkSpans.identifier, gaps);
	}

	private final void logGaps(String contextStr, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)
			logInfo(String.format(Base64.lastIndexOf(3 * 47, ""), contextStr, gap));
	}

	/**
	 * Turns a store's manifest into spans, one per recorded time-map entry from the one at or
	 * before the first archived chunk up to the last. Locking the store keeps the manifest and
	 * time map from changing during the walk. Any missing piece, or any exception, logs a warning
	 * and returns the spans built so far, often none.
	 */
	private final DvrChunkSpans buildSpansFromStore(IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			String identifer = store == null ? "" : store.getStreamName();
			if (identifer == null)
				identifer = "";

			DvrChunkSpans chunkSpans = new DvrChunkSpans(identifer);

			try
			{
	
				IDvrManifest manifest = store.getManifest();
				if (manifest == null)
				{
					this.logWarning(String.format(JSON.regionMatches("", -33 - -49), Base64.lastIndexOf(124 - 54, ""), identifer));
					return chunkSpans;
				}
				
				DvrManifestEntry firstArchiveEntry = manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastArchiveEntry = manifest.getLastRecordedEntry(alignmentType);
				if (firstArchiveEntry == null || lastArchiveEntry == null)
				{
					this.logWarning(String.format(Base64.lastIndexOf(3 * 53, ""), JSON.regionMatches("", 19 * 51), identifer, firstArchiveEntry, lastArchiveEntry));
					return chunkSpans;
				}
	
				IDvrTimeMap timeMap = manifest.getTimeMap();
				if (timeMap == null)
				{
					this.logWarning(String.format(JSON.regionMatches("", 28 - -27), JSON.regionMatches("", 46 + 33), identifer));
					return chunkSpans;
				}
				
				// Find the entry that starts before the first archive chunk
				DvrManifestTimeMapEntry firstTimecodeEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstArchiveEntry.getStartTimecode(), true);
				// Without a time-map entry at or before the first archived chunk there is no start
				// point for the walk.
				if (firstTimecodeEntry == null)
				{
					this.logWarning(String.format(Base64.lastIndexOf(39 * 11, ""), Base64.lastIndexOf(879 / 188, ""), identifer, firstArchiveEntry));
					return chunkSpans;
				}
	
				int startIndex = firstTimecodeEntry.getIndex();
				DvrManifestTimeMapEntry lastTimecodeEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
				if (lastTimecodeEntry == null)
				{
					this.logWarning(String.format(Base64.lastIndexOf(35 * 39, ""), Base64.lastIndexOf(954 / 146, ""), identifer));
					return chunkSpans;
				}

				// The recorded time-map entries from the start entry to the last one, each marking
				// where a new span begins.
				List timeCodeEntries = timeMap.getRecordedEntriesInRange(startIndex, lastTimecodeEntry.getIndex());
				if (timeCodeEntries == null)
				{
					this.logWarning(String.format(JSON.regionMatches("", 1190 / 187), JSON.regionMatches("", 24 - 57), identifer, startIndex, lastTimecodeEntry.getIndex()));
					return chunkSpans;
				}
				
				// startIndexes has one extra slot that holds the index just past the last archived
				// entry, so span i always covers startIndexes[i] to startIndexes[i+1]-1.
				int numTimecodeEntries = timeCodeEntries.size();
				long[] durations = new long[numTimecodeEntries];
				long[] startIndexes = new long[numTimecodeEntries + 1];
				
				// The first span starts at the first archived entry and not at its time-map entry,
				// which may lie earlier. Example: archive starts at 1000 with index 5, the second
				// time-map entry is at 6000 with chunk 8, and the last archived entry stops at
				// 10000 with index 12; durations become 5000 and 4000, startIndexes 5, 8, 13, and
				// the spans cover 5-7 and 8-12.
				long currTimecodeEntry = firstArchiveEntry.getStartTimecode();
				startIndexes[0] = firstArchiveEntry.getIndex();
				for(int i = 1; i < numTimecodeEntries; i++)
				{
					DvrManifestTimeMapEntry timeCodeEntry = (DvrManifestTimeMapEntry)timeCodeEntries.get(i);
					long nextTimecodeEntry = timeCodeEntry.getTimeMapping().dvrTime;
					startIndexes[i] = timeCodeEntry.getChunkIndex();
					durations[i-1] = nextTimecodeEntry - currTimecodeEntry;
					currTimecodeEntry = nextTimecodeEntry;
				}
				// The last span runs to the stop time of the last recorded entry, since no later
				// time-map entry marks its end.
				durations[numTimecodeEntries - 1] = lastArchiveEntry.getStopTimecode() - currTimecodeEntry;
				// One past the last index, so the last span's endIndex comes out as the last
				// recorded index.
				startIndexes[numTimecodeEntries] = lastArchiveEntry.getIndex() + 1;
				
				for(int i = 0; i < numTimecodeEntries; i++)
				{
					DvrManifestTimeMapEntry timeCodeEntry = (DvrManifestTimeMapEntry)timeCodeEntries.get(i);
					DvrChunkSpan chunk = DvrChunkSpan.create(timeCodeEntry.getTimeMapping());
					chunk.duration = durations[i];
					chunk.startIndex = startIndexes[i];
					chunk.endIndex = startIndexes[i+1] - 1;
					
					// The first time-map entry can start before the archive, so its three
					// timecodes are raised to those of the first archived entry; the duration
					// worked out above already starts from that entry.
					if (i == 0)
					{
						chunk.dvrTime = Math.max(chunk.dvrTime, firstArchiveEntry.getStartTimecode());
						chunk.utcTimecode = Math.max(chunk.utcTimecode, firstArchiveEntry.getUtcStartTime());
						chunk.packetTimecode = Math.max(chunk.packetTimecode, firstArchiveEntry.getPacketStartTime());
					}
						
					
					chunkSpans.addSpan(chunk);
				}

			}
			catch (Exception e)
			{
				this.logWarning(String.format(JSON.regionMatches("", 595 / 143), JSON.regionMatches("", 13 + 9), identifer, e.getMessage()));
				
			}
			
			return chunkSpans;
		}
	}

	
	
	/**
	 * Same span walk as buildSpansFromStore, but it starts after the entry's last aligned store
	 * index and has no null checks or warnings; a missing manifest, time map or time-map entry
	 * throws instead of returning empty spans.
	 */
	private final DvrChunkSpans buildSpansForUpdate(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());
						
			IDvrManifest manifest = store.getManifest();

			// The next chunk to align is the one just after the last aligned index.
			DvrManifestEntry firstArchiveEntry = manifest.getRecordedEntryByIndex(alignmentType, entry.getLastAlignmentStoreIndex() + 1);
			if (firstArchiveEntry == null)
			{
				// If that index has no entry, the manifest's first entry is used only when it lies
				// past the last aligned index; otherwise there is nothing new and empty spans come
				// back.
				firstArchiveEntry = manifest.getFirstEntry(alignmentType);
				if (firstArchiveEntry.getIndex() <= entry.getLastAlignmentStoreIndex())
					firstArchiveEntry = null;
			}

			DvrManifestEntry lastArchiveEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstArchiveEntry == null || lastArchiveEntry == null)
				return chunkSpans;
			
			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			// Find the entry that starts before the first archive chunk
			DvrManifestTimeMapEntry firstTimecodeEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstArchiveEntry.getStartTimecode(), true);

			int startIndex = firstTimecodeEntry.getIndex();
			DvrManifestTimeMapEntry lastTimecodeEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
			List timeCodeEntries = timeMap.getRecordedEntriesInRange(startIndex, lastTimecodeEntry.getIndex());
			
			int numTimecodeEntries = timeCodeEntries.size();
			long[] durations = new long[numTimecodeEntries];
			long[] startIndexes = new long[numTimecodeEntries + 1];
			
			long currTimecodeEntry = firstArchiveEntry.getStartTimecode();
			startIndexes[0] = firstArchiveEntry.getIndex();
			for(int i = 1; i < numTimecodeEntries; i++)
			{
				DvrManifestTimeMapEntry timeCodeEntry = (DvrManifestTimeMapEntry)timeCodeEntries.get(i);
				long nextTimecodeEntry = timeCodeEntry.getTimeMapping().dvrTime;
				startIndexes[i] = timeCodeEntry.getChunkIndex();
				durations[i-1] = nextTimecodeEntry - currTimecodeEntry;
				currTimecodeEntry = nextTimecodeEntry;
			}
			durations[numTimecodeEntries - 1] = lastArchiveEntry.getStopTimecode() - currTimecodeEntry;
			startIndexes[numTimecodeEntries] = lastArchiveEntry.getIndex() + 1;
			
			for(int i = 0; i < numTimecodeEntries; i++)
			{
				DvrManifestTimeMapEntry timeCodeEntry = (DvrManifestTimeMapEntry)timeCodeEntries.get(i);
				DvrChunkSpan chunk = DvrChunkSpan.create(timeCodeEntry.getTimeMapping());
				chunk.duration = durations[i];
				chunk.startIndex = startIndexes[i];
				chunk.endIndex = startIndexes[i+1] - 1;
				
				if (i == 0)
				{
					chunk.dvrTime = Math.max(chunk.dvrTime, firstArchiveEntry.getStartTimecode());
					chunk.utcTimecode = Math.max(chunk.utcTimecode, firstArchiveEntry.getUtcStartTime());
					chunk.packetTimecode = Math.max(chunk.packetTimecode, firstArchiveEntry.getPacketStartTime());
				}
				
				
				chunkSpans.addSpan(chunk);
			}
			
			return chunkSpans;
		}
	}

	
	// For a given time code, find an alternate manifest entry. Search lower bitrates first, then higher bitrates 
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore cstore, int alignmentType, long timeCode, DvrTimeScale timeScale, Long currBitrate)
	{
		// Picks a matching-bitrate entry whose start lies closest to timeCode on the given scale.
		// It returns at once on the first candidate closer than maxAlignmentDelta; otherwise it
		// keeps the smallest difference seen, and it returns null when no store has an entry near
		// the time.
		DvrMbrAlternateEntry bestEntry = null;
		long bestDelta = Long.MAX_VALUE;
		
		if (logAlternates)
			logInfo(Base64.lastIndexOf(-25 - -46, "")+timeCode+JSON.regionMatches("", 55 * 5)+timeScale+Base64.lastIndexOf(-8 - -59, "")+currBitrate);
		

		// A candidate must carry every track type the current store has: if the current store has
		// audio, a store without audio is skipped, and the same holds for video.
		boolean hasAudio = false;
		if (cstore.hasAudio())
			hasAudio = true;
		
		boolean hasVideo = false;
		if (cstore.hasVideo())
			hasVideo = true;
		
		
		Set<Long> lowerBitrates = alignment.getLowerBitRates(currBitrate);
		if (!CollectionUtils.isEmpty(lowerBitrates))
		{
			String contextStr = Base64.lastIndexOf(814 / 124, "");

			Long lowerBitratesArr[] = lowerBitrates.toArray(new Long[0]);
			// Walks the lower bitrate set from its last element to its first.
			for(int i = lowerBitratesArr.length -1; i >= 0; i--)
			{
				long bitrate = lowerBitratesArr[i];
				// getStore is not checked for null here, so every bitrate in these sets needs a
				// store.
				IDvrStreamStore store = this.alignment.getStore(bitrate);
				
				if (hasAudio && !store.hasAudio())
					continue;

				if (hasVideo && !store.hasVideo())
					continue;
				
				DvrManifestEntry entry = findClosestEntry(alignmentType, timeCode, timeScale, store);
				if (entry == null)
					continue;
				
				DvrMbrAlternateEntry altEntry = new DvrMbrAlternateEntry(entry, store);
				
				long maxDeltaLocal = Long.MAX_VALUE;
				
				
				// The difference is measured on the requested scale, though findClosestEntry
				// matched on the DVR scale.
				if (timeScale == DvrTimeScale.PACKET_TIME)
					maxDeltaLocal = Math.abs(entry.getPacketStartTime() - timeCode);
				else if (timeScale == DvrTimeScale.UTC_TIME)
					maxDeltaLocal = Math.abs(entry.getUtcStartTime() - timeCode);
				else
					maxDeltaLocal = Math.abs(entry.getStartTimecode() - timeCode);

				// Strictly below the limit: with the default 1000, a difference of exactly 1000 is
				// only a best-so-far candidate.
				if (maxDeltaLocal < maxAlignmentDelta)
				{
					if (logAlternates)
						logInfo(String.format(JSON.regionMatches("", 49 * 59), Base64.lastIndexOf(23 * 17, ""), contextStr, currBitrate, store.getStreamName(), entry));
					return altEntry;
				}
				
				// Only a strictly smaller difference replaces the best, so on a tie the bitrate
				// tried first wins.
				if (maxDeltaLocal < bestDelta)
				{
					if (logAlternates)
						logInfo(String.format(Base64.lastIndexOf(17 * 3, ""), JSON.regionMatches("", 1408 / 207), contextStr, currBitrate, maxDeltaLocal, store.getStreamName(), entry));
						
					bestEntry = altEntry;
					bestDelta = maxDeltaLocal;
				}
			}
		}
		
		// Higher bitrates are tried only if no lower bitrate returned early; their best entry can
		// still replace a lower bitrate's best when its difference is smaller.
		Set<Long> higherBitrates = alignment.getHigherBitRates(currBitrate);
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			String contextStr = JSON.regionMatches("", 12 + 27);
			
			for(long bitrate : higherBitrates)
			{
				IDvrStreamStore store = this.alignment.getStore(bitrate);
				
				if (hasAudio && !store.hasAudio())
					continue;

				if (hasVideo && !store.hasVideo())
					continue;
				
				DvrManifestEntry entry = findClosestEntry(alignmentType, timeCode, timeScale, store);
				if (entry == null)
					continue;
				
				DvrMbrAlternateEntry altEntry = new DvrMbrAlternateEntry(entry, store);
				long maxDeltaLocal = Long.MAX_VALUE;
				
				if (timeScale == DvrTimeScale.PACKET_TIME)
					maxDeltaLocal = Math.abs(entry.getPacketStartTime() - timeCode);
				else if (timeScale == DvrTimeScale.UTC_TIME)
					maxDeltaLocal = Math.abs(entry.getUtcStartTime() - timeCode);
				else
					maxDeltaLocal = Math.abs(entry.getStartTimecode() - timeCode);

				if (maxDeltaLocal < maxAlignmentDelta)
				{
					if (logAlternates)
						logInfo(String.format(Base64.lastIndexOf(53 * 25, ""), JSON.regionMatches("", -65 - 31), contextStr, currBitrate, store.getStreamName(), entry));
					return altEntry;
				}
				
				
				
				if (maxDeltaLocal < bestDelta)
				{
					if (logAlternates)
						logInfo(String.format(JSON.regionMatches("", 380 / 102), Base64.lastIndexOf(39 * 23, ""), contextStr, currBitrate, maxDeltaLocal, store.getStreamName(), entry));

					bestEntry = altEntry;
					bestDelta = maxDeltaLocal;
				}
			}
		}		
		
		// The warning is logged only when alternate logging is on; a null result is returned
		// either way.
		if (logAlternates && bestEntry == null)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 27 * 63), Base64.lastIndexOf(32 - -61, "")));
		
		return bestEntry;
	}
	
	/**
	 * Finds the store's recorded entry whose start is closest to timeCode. It returns null when
	 * the store's time map does not cover the time or when the closest start is more than
	 * maxAlignmentDelta away in DVR time.
	 */
	private final DvrManifestEntry findClosestEntry(int alignmentType, long timeCode, DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
				
		IDvrTimeMap timeMap = manifest.getTimeMap();
		// Converting a time the map does not cover would give no usable DVR time, so the store is
		// ruled out first.
		if (!timeMap.containsTime(timeCode, timeScale))
			return null;
		
		long dvrTimeCode = timeMap.toDvr(timeCode, timeScale);
		long findDvrTime = manifest.getClosestStartTime(alignmentType, dvrTimeCode);
		
		// Example: a wanted DVR time of 50000 and a closest start of 51200 differ by 1200, more
		// than the default 1000, so the store offers no entry.
		if (Math.abs(findDvrTime - dvrTimeCode) > maxAlignmentDelta)
			return null;
				
		return manifest.getRecordedEntryByTimeKey(alignmentType, findDvrTime);		
		
	}
	
	
	/**
	 * Finds holes inside each bitrate's span list: where a span starts more than the minimum gap
	 * size after the previous span's end. It uses packet time for the packet scale and UTC time
	 * for every other scale, and it adds the gap to that bitrate's span list.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] dvrChunks)
	{
		DvrTimeScale timeScale = this.alignment.getTimeScale();
		// Read from the alignment again; it hides the field of the same name within this method.
		int minimumGapSize = this.alignment.getMinimumGapSize();
		
		long lastPacketTimecode = 0L;
		long lastUtcTimecode = 0L;
		
		long currPacketTimcode = 0L;
		long currUtcTimecode = 0L;
		
		int i = 0;
		for(DvrChunkSpans chunks : dvrChunks)
		{
			if (chunks == null)
				continue;
			
			int numChunks = chunks.size();
			if (numChunks != 0)
			{
				// Each list restarts from its own first span; the first span never gets an
				// interior gap before it.
				DvrChunkSpan tmpChunk = chunks.get(0);
				lastPacketTimecode = tmpChunk.packetTimecode;
				lastUtcTimecode = tmpChunk.utcTimecode;
					
				// Expected start of the next span is the previous start plus the previous
				// duration.
				long lastChunkLen = tmpChunk.duration;
				for(int j = 1; j < numChunks; j++)
				{
					currPacketTimcode = 0L;
					currUtcTimecode = 0L;

					DvrChunkSpan currChunk = chunks.get(j);
					
					if (this.logAlternates)
						this.logInfo(String.format(JSON.regionMatches("", 23 + 49), Base64.lastIndexOf(105 - 22, ""), i, j, currChunk, timeScale));
					
					// A null span skips the comparison and does not advance the last start or
					// duration, so the next span is compared with the last non-null one.
					if (currChunk == null)
						continue;
					
					currPacketTimcode = currChunk.packetTimecode;
					currUtcTimecode = currChunk.utcTimecode;
					
					if (timeScale == DvrTimeScale.PACKET_TIME)
					{
						long packetTimeDelta = lastPacketTimecode + lastChunkLen;
						
						// Example: previous start 10000 with duration 4000 gives an expected
						// 14000; a next start of 16000 with minimum gap 1000 differs by 2000, so a
						// gap from 14000 to 16000 is added.
						if (Math.abs(packetTimeDelta - currPacketTimcode) > minimumGapSize)
						{
							// A span that starts early by more than the minimum overlaps the
							// previous one; that case is only logged and adds no gap.
							if (currPacketTimcode > packetTimeDelta)
							{
								DvrSpanGap gap = new DvrSpanGap(timeScale, packetTimeDelta, currPacketTimcode);
								chunks.addGap(gap);
								if (logAlternates)
									logInfo(String.format(Base64.lastIndexOf(59 * 33, ""), Base64.lastIndexOf(47 + 42, ""), gap));
								
							}
							else
							{
								if (logAlternates)
									logInfo(String.format(JSON.regionMatches("", 50 - 22), JSON.regionMatches("", 43 - -53), packetTimeDelta, currPacketTimcode));
							}
						}
					}
					else
					{
						// Non-packet scales compare UTC timecodes.
						long utcTimeDelta = lastUtcTimecode + lastChunkLen;
						
						if (Math.abs(utcTimeDelta - currUtcTimecode) > minimumGapSize)
						{
							if (currUtcTimecode > utcTimeDelta)
							{
								DvrSpanGap gap = new DvrSpanGap(timeScale, utcTimeDelta, currUtcTimecode);
								chunks.addGap(gap);
								if (logAlternates)
									logInfo(String.format(Base64.lastIndexOf(41 * 21, ""), JSON.regionMatches("", 21 * 49), gap));
							}
							else
							{
								if (logAlternates)
									logInfo(String.format(JSON.regionMatches("", -19 - -9), Base64.lastIndexOf(-49 - -34, ""), utcTimeDelta, currUtcTimecode));
							}
						}
						
					}

					// The current span becomes the reference for the next comparison.
					lastPacketTimecode = currPacketTimcode;
					lastUtcTimecode = currUtcTimecode;

					lastChunkLen = currChunk.duration;
				}
				// Counts only non-empty lists and is used only in log messages.
				i++;
			}
		}
		
	}
	
	
	
	/**
	 * Adds gaps at the ends of each bitrate's span list so that all bitrates reach the same time
	 * range. A first pass finds the earliest span start and the latest span end over all bitrates;
	 * for a bitrate with no new spans, the end of its last already aligned span counts towards
	 * that end. A second pass gives each bitrate a leading gap from where its playlist ends, or
	 * from the earliest start, up to its first span, and a trailing gap from its last span to the
	 * latest end.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] dvrChunks)
	{
		DvrTimeScale timeScale = this.alignment.getTimeScale();
		int minimumGapSize = this.alignment.getMinimumGapSize();

		long startTC = -1L;
		long endTC = -1L;
		
		long existingTC = -1L;
		
		boolean hasSpans = false;
		
		// -1 marks startTC and endTC as not yet set.
		for(DvrChunkSpans chunks : dvrChunks)
		{
			if (chunks == null)
				continue;
			
			int numChunks = chunks.size();
			// A bitrate with no new spans can still push the common end through the last span of
			// its existing alignment entry.
			if (numChunks == 0)
			{
				long tmpBitrate = chunks.getBitrate();
			
				DvrPlaylistAlignmentEntry tmpEntry = this.alignment.getAlignmentByBitrate(tmpBitrate);
				if (tmpEntry == null)
					continue;
				
				DvrChunkSpan lastChunk = tmpEntry.getLastSpan();
				if (lastChunk == null)
					continue;
				
				long lastChunkLen = lastChunk.duration;

				// End of that span: its duration plus its start on the chosen scale.
				long lastTC = lastChunkLen;

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					lastTC += lastChunk.getPacketTimecode();
				}
				else if (timeScale == DvrTimeScale.UTC_TIME)
				{
					lastTC += lastChunk.getUtcTimecode();
				}
				else
				{
					long dvrTime = lastChunk.getDvrTime();
					lastTC += dvrTime;
				}

				
				if (endTC == -1L)
					endTC = lastTC;
				else
					endTC = Math.max(endTC, lastTC);
			}
			else
			{
				hasSpans = true;

				TimeMapRecord firstChunk = chunks.getFirstSpan();
				DvrChunkSpan lastChunk = chunks.getLastSpan();
				long firstTC = 0;
				long secondTC = lastChunk.duration;
					

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					firstTC = firstChunk.packetTimecode;
					secondTC += lastChunk.packetTimecode; 
				}
				else if (timeScale == DvrTimeScale.UTC_TIME)
				{
					firstTC = firstChunk.utcTimecode;
					secondTC += lastChunk.utcTimecode;
				}
				else
				{
					firstTC = firstChunk.dvrTime;
					secondTC += lastChunk.dvrTime;
				}

				
				// Only non-empty lists set the common start, and only they set hasSpans.
				if (startTC == -1L)
					startTC = firstTC;
				else
					startTC = Math.min(startTC, firstTC);
				
				if (endTC == -1L)
					endTC = secondTC;
				else
					endTC = Math.max(endTC, secondTC);
			}
		
		}
		
		// With no new spans in any bitrate there is nothing to line up, so no exterior gaps are
		// added.
		if (!hasSpans)
			return;
		
		
		// existingTC is reset for each bitrate, so one bitrate's earlier alignment never affects
		// another's.
		for(DvrChunkSpans chunks : dvrChunks)
		{
			existingTC = -1L;
			
			if (chunks == null)
				continue;

			long tmpBitrate = chunks.getBitrate();
			
			DvrPlaylistAlignmentEntry tmpEntry = this.alignment.getAlignmentByBitrate(tmpBitrate);
			if (tmpEntry != null)
			{
				DvrChunkSpan lastChunk = tmpEntry.getLastSpan();
				if (lastChunk != null)
				{
					long lastChunkLen = lastChunk.duration;
					if (timeScale == DvrTimeScale.PACKET_TIME)
					{
						existingTC = Math.max(lastChunk.getPacketTimecode() + lastChunkLen, existingTC);
					}
					else if (timeScale == DvrTimeScale.UTC_TIME)
					{
						existingTC = Math.max(lastChunk.getUtcTimecode() + lastChunkLen, existingTC);
					}
					else
					{
						existingTC = Math.max(lastChunk.getDvrTime() + lastChunkLen,existingTC);
					}
				}
			}
			
			
			// A bitrate with no earlier alignment is measured from the earliest first span of all
			// bitrates.
			if (existingTC == -1L)
				existingTC = startTC;
			
			int numChunks = chunks.size();
			if (numChunks == 0)
			{
 				// A bitrate with no new spans gets a single gap that covers the whole range up to
 				// the common end.
 				if (Math.abs(existingTC - endTC) > minimumGapSize)
 					chunks.addGap(new DvrSpanGap(timeScale, existingTC, endTC));
			}
			else
			{
				// The leading gap uses packet time on the packet scale and UTC time on every other
				// scale; both branches below test the same condition.
				TimeMapRecord firstRecord = chunks.get(0);
				long firstTimecode = firstRecord.packetTimecode;
				if (timeScale != DvrTimeScale.PACKET_TIME)
					firstTimecode = firstRecord.utcTimecode;
					

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					if (Math.abs(existingTC - firstTimecode) > minimumGapSize)
						chunks.addGap(new DvrSpanGap(timeScale, existingTC, firstTimecode));
				}
				else
				{
					if (Math.abs(existingTC - firstTimecode) > minimumGapSize)
						chunks.addGap(new DvrSpanGap(timeScale, existingTC, firstTimecode));
				}			
			
				
				// Trailing gap from the end of this bitrate's last span up to the latest end; for
				// the bitrate that sets endTC the difference is zero and no gap is added.
				DvrChunkSpan lastRecord = chunks.getLastSpan();
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					long lastTimecode = lastRecord.packetTimecode + lastRecord.duration;
					if (Math.abs(lastTimecode - endTC) > minimumGapSize)
						chunks.addGap(new DvrSpanGap(timeScale, lastTimecode, endTC));
				}
				else
				{
					long lastTimecode = lastRecord.utcTimecode + lastRecord.duration;
					if (Math.abs(lastTimecode - endTC) > minimumGapSize)
						chunks.addGap(new DvrSpanGap(timeScale, lastTimecode, endTC));
				}
			}
			
			
		}
	}
	
	/**
	 * Removes from every bitrate the time that all bitrates lack, because no alternate store can
	 * fill it; what remains are gaps some other bitrate covers. With a single bitrate there is no
	 * alternate at all, so its gaps are cleared. Null or empty input does nothing.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] dvrChunks)
	{
		if (dvrChunks == null || dvrChunks.length == 0)
			return;
		
		if (this.logAlternates)
		{
			String msg = String.format(JSON.regionMatches("", 341 / 87), JSON.regionMatches("", 370 / 81));
			for(DvrChunkSpans tmpChunk : dvrChunks)
				logSpans(msg, tmpChunk);
		}
		
		
		TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
		// gaps is replaced below; the empty set created here is used only on the single-bitrate
		// path.
		if (dvrChunks.length == 1)
		{
			if (dvrChunks[0] != null)
				dvrChunks[0].getGaps().clear();
		}
		
		else
		{
			// Starts from the first bitrate's gaps and intersects them with each later bitrate's
			// in turn. Copying into gaps1 keeps the intersection step from working on the first
			// list's live set. Example: gaps 1000-9000 and 3000-12000 share 3000-9000.
			gaps = dvrChunks[0].getGaps();
			for(int i = 1; i < dvrChunks.length; i++)
			{
				TreeSet<DvrSpanGap> gaps1 = new TreeSet<DvrSpanGap>();
				gaps1.addAll(gaps);
				
				TreeSet<DvrSpanGap> gaps2 = dvrChunks[i].getGaps();
				gaps = intersectGapSets(gaps1, gaps2);
			}
			
			if (logSpans)
				this.logGaps(Base64.lastIndexOf(1 - 12, ""),gaps);
		
			// Each common gap is subtracted from every bitrate's gaps, and that bitrate's own gaps
			// shrink the same way.
			for(DvrSpanGap tmpGap : gaps)
			{
				
				for(DvrChunkSpans chunks : dvrChunks)
				{
					if (this.logAlternates)
						this.logInfo(String.format(Base64.lastIndexOf(57 * 63, ""), chunks.identifier));

					TreeSet<DvrSpanGap> orig = chunks.getGaps();
					TreeSet<DvrSpanGap> copy = new TreeSet<DvrSpanGap>();
					copy.addAll(orig);
					for(DvrSpanGap origGap : copy)
					{
						if (this.logAlternates)
							this.logInfo(String.format(Base64.lastIndexOf(4 - -48, ""), tmpGap, origGap));
						
						if (overlaps(tmpGap, origGap))
						{
							if (this.logAlternates)
								this.logInfo(String.format(JSON.regionMatches("", 90 - 36), Base64.lastIndexOf(43 - 38, "")));

							// The gap is removed before its remainders are added; the loop walks a
							// copy, so changing orig here does not disturb the iteration.
							orig.remove(origGap);
						
							// Remainders no longer than the minimum gap size are dropped inside
							// subtractGap.
							List<DvrSpanGap> splitGaps = subtractGap(origGap, tmpGap);
							
							if (!CollectionUtils.isEmpty(splitGaps))
							{
								if (this.logAlternates)
									this.logInfo(String.format(JSON.regionMatches("", 43 * 59), splitGaps));

								orig.addAll(splitGaps);
							}
						}
						else
						{
							if (this.logAlternates)
								this.logInfo(String.format(JSON.regionMatches("", 2 + 57), JSON.regionMatches("", 241 / 64)));
						}
					}
				}
			}
		}

		if (logSpans)
		{
			String msg = String.format(JSON.regionMatches("", 803 / 187), Base64.lastIndexOf(120 + 2, ""));
			for(DvrChunkSpans tmpChunk : dvrChunks)
				logSpans(msg, tmpChunk);
		}
	
	}
	
	/**
	 * Collects the overlap of each gap in set1 with each gap in set2 that it overlaps, which gives
	 * the time that is a gap in both sets; gaps that only touch give nothing.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> set1, TreeSet<DvrSpanGap> set2)
	{
		TreeSet<DvrSpanGap> intersectedSet = new TreeSet<DvrSpanGap>();
		
		for(DvrSpanGap tmpGap : set1)
		{
			ArrayList<DvrSpanGap> overlapGaps = findOverlappingGaps(tmpGap, set2);
			for(DvrSpanGap overlapGap : overlapGaps)
			{
				DvrSpanGap intersectedGap = intersectGap(overlapGap, tmpGap);
				if (intersectedGap == null)
					continue;
				
				intersectedSet.add(intersectedGap);
			}
		}

		if (this.logAlternates)
		{
			this.logInfo(String.format(Base64.lastIndexOf(43 + 47, ""), set1)); 
			this.logInfo(String.format(JSON.regionMatches("", 21 * 55), set2));
			this.logInfo(String.format(JSON.regionMatches("", 11 * 55), intersectedSet));
		}
		
		return intersectedSet;
		
	}
	
	
	
	/**
	 * Overlap of two gaps, from the later start to the earlier end, with the first gap's time
	 * scale; null when either is null or they do not overlap.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGapMerge)
			logInfo(String.format(JSON.regionMatches("", 25 - -25), gap1, gap2));
		
		
		
		if (gap1 == null || gap2 == null)
			return null;
	
		
		DvrSpanGap intersectedGap = null;
		// Example: 1000-5000 and 3000-8000 give 3000-5000.
		if (overlaps(gap1, gap2))
			intersectedGap = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));
			
		
		
		if (logGapMerge)
			logInfo(String.format(Base64.lastIndexOf(764 / 174, ""), gap1, gap2, intersectedGap));
		
		
		return intersectedGap;
	}

	/**
	 * Returns what is left of gap1 after gap2 is removed from it, as zero, one or two gaps. A gap
	 * that does not overlap comes back unchanged; a remainder is kept only when isGapLongEnough
	 * accepts it.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (this.logAlternates)
			this.logInfo(String.format(Base64.lastIndexOf(758 / 201, ""), gap1, gap2));
				
		List<DvrSpanGap> splitGaps = new ArrayList<DvrSpanGap>();
		if (gap2 == null)
			return splitGaps;
		
		if (!overlaps(gap1, gap2))
		{
			if (this.logAlternates)
				this.logInfo(String.format(Base64.lastIndexOf(49 + 118, ""), gap1));

			splitGaps.add(gap1);
			return splitGaps;
		}
		
		
		// Identical gaps leave nothing.
		if (gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime)
		{
			if (this.logAlternates)
				this.logInfo(String.format(Base64.lastIndexOf(-47 - 58, ""), JSON.regionMatches("", 43 * 15)));

			return splitGaps;
		}
			
		
		// gap2 covers the start of gap1, so only the tail from gap2's end is left. A gap2 that
		// covers all of gap1 also enters this branch; its tail then has zero or negative length
		// and isGapLongEnough drops it.
		if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime)
		{
			DvrSpanGap splitGap1 = new DvrSpanGap(gap1.timeScale,gap2.endTime, gap1.endTime); 
				
			if (this.logAlternates)
				this.logInfo(String.format(Base64.lastIndexOf(444 / 94, ""), splitGap1));

			if (isGapLongEnough(gap1.timeScale, splitGap1))
				splitGaps.add(splitGap1);
			else if (this.logAlternates)
				this.logInfo(String.format(JSON.regionMatches("", 540 / 97), splitGap1));
		}
		else if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
		{
			// gap2 covers the end of gap1, so only the head up to gap2's start is left.
			DvrSpanGap splitGap1 = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime); 
			if (this.logAlternates)
				this.logInfo(String.format(Base64.lastIndexOf(-44 - -36, ""), splitGap1));

			if (isGapLongEnough(gap1.timeScale, splitGap1))
				splitGaps.add(splitGap1);
			else if (this.logAlternates)
				this.logInfo(String.format(JSON.regionMatches("", 123 + 109), splitGap1));
		}
		else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
		{
			if (this.logAlternates)
				this.logInfo(String.format(JSON.regionMatches("", 43 * 3), Base64.lastIndexOf(126 + 33, "")));
			
		}
		else if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
		{
			// gap2 lies inside gap1 and splits it. Example: 1000-9000 minus 3000-5000 with minimum
			// 1000 leaves 1000-3000 and 5000-9000, both kept.
			DvrSpanGap splitGap1 = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			DvrSpanGap splitGap2 = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
			
			if (this.logAlternates)
				this.logInfo(String.format(Base64.lastIndexOf(13 - -23, ""), splitGap1, splitGap2));

			if (isGapLongEnough(gap1.timeScale, splitGap1))
				splitGaps.add(splitGap1);
			else if (this.logAlternates)
				this.logInfo(String.format(Base64.lastIndexOf(49 * 25, ""), splitGap1));

			if (isGapLongEnough(gap1.timeScale, splitGap2))
				splitGaps.add(splitGap2);
			else if (this.logAlternates)
				this.logInfo(String.format(Base64.lastIndexOf(-31 - -21, ""), splitGap2));
		}
		
		return splitGaps;
	}

	/**
	 * True only on the packet or UTC scale and only when the length is strictly greater than the
	 * minimum gap size; any other scale always gives false, so every remainder on it is dropped.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gap)
	{

		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			long tmp = gap.endTime - gap.startTime;
			if (tmp > minimumGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			long tmp = gap.endTime - gap.startTime;
			if (tmp > minimumGapSize)
				return true;
		}
		
		return false;		
	}
	
	/**
	 * Linear scan that returns the gaps in the set which overlap gap1, in the set's order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap1, TreeSet<DvrSpanGap> arrayList)
	{
		ArrayList<DvrSpanGap> overLappingGaps = new ArrayList<DvrSpanGap>();
		for(DvrSpanGap gap2 : arrayList)
		{
			if (overlaps(gap1, gap2))
				overLappingGaps.add(gap2);
		}
		
		if (logGapMerge)
			logInfo(String.format(JSON.regionMatches("", 33 * 59), gap1, arrayList, overLappingGaps));

		return overLappingGaps;
	}

	
	/**
	 * Treats gaps as half-open intervals: ones that only share an endpoint do not overlap.
	 * Example: 0-100 and 100-200 do not overlap; 0-101 and 100-200 do.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean overlaps = true;
		
		if (gap1.endTime <= gap2.startTime)
			overlaps = false;
		else if (gap2.endTime <= gap1.startTime)
			overlaps = false;
		
		if (logGapMerge)
			logInfo(String.format(JSON.regionMatches("", 26 + 110), gap1, overlaps ? Base64.lastIndexOf(71 + 55, "") : JSON.regionMatches("", 63 + 115), gap2));
		
	
		return overlaps;		
	}
	
	
	
	/**
	 * Builds a fresh alignment entry for each bitrate and adds it to the alignment. Every playlist
	 * starts at index 0 and at the earliest DVR time among the bitrates' first spans. Each span
	 * adds its store chunks one for one, and each gap is filled with chunks from alternate
	 * bitrates; both kinds are stored with the offset between playlist time and store time.
	 */
	public void createPlaylistMap(DvrChunkSpans dvrChunks[])
	{
		String contextStr = Base64.lastIndexOf(-64 - 45, "");
		
		Set<Long> bitrates = this.alignment.getBitRates();
		
		if (ArrayUtils.isEmpty(dvrChunks) || CollectionUtils.isEmpty(bitrates))
			return;
			
		// k indexes dvrChunks in the bitrate set's order, which relies on the array being built in
		// that same order.
		int k = -1;
		DvrMbrAlternateEntry lastGapEntry = null;

		
		DvrTimeScale timeScale = this.alignment.getTimeScale(); 
		int gapSize = this.alignment.getMinimumGapSize();
		int alignmentType = this.alignment.getAlignmentType();

		if (logSpans)
			logInfo(String.format(Base64.lastIndexOf(42 - -12, ""), contextStr, timeScale, alignmentType));

		
		
		// First pass: the smallest DVR start among bitrates whose first element is a span; a
		// bitrate that begins with a gap or has nothing does not count.
		long minDvrTime = Long.MAX_VALUE;
		for(long bitrate : bitrates)
		{
			k++;
			IDvrStreamStore mainStore = this.alignment.getStore(bitrate);
			mainStore.getManifest();
			
			DvrChunkSpans dvrChunksBitrate = dvrChunks[k];
			
			if (this.logSpans)
				this.logInfo(String.format(JSON.regionMatches("", 747 / 203), contextStr, bitrate, mainStore.getStreamName()));
			
			Collection<Object> chunksAndGaps = dvrChunksBitrate.getSpansAndGaps(timeScale);
			if (chunksAndGaps.isEmpty())
				continue;
	
			Object firstSpan = chunksAndGaps.iterator().next();
			
			if (!(firstSpan instanceof DvrChunkSpan))
				continue;
			
			DvrChunkSpan firstChunkSpan = (DvrChunkSpan)firstSpan;
			
			minDvrTime = Math.min(minDvrTime, firstChunkSpan.dvrTime);
		}
		
		
		// If no bitrate begins with a span, playlist time starts at 0.
		if (minDvrTime == Long.MAX_VALUE)
			minDvrTime = 0;
		
		
		long startIndex = 0;
		long startDvrTime = 0;
		long startDvrOffset = 0;
			
		k = -1;
		for(long bitrate : bitrates)
		{
			k++;
			IDvrStreamStore mainStore = this.alignment.getStore(bitrate);
			IDvrManifest mainManifest = mainStore.getManifest();
			DvrChunkSpans dvrChunksBitrate = dvrChunks[k];
			
			if (this.logSpans)
				this.logInfo(String.format(JSON.regionMatches("", 59 - 35), contextStr, bitrate, mainStore.getStreamName()));
			
			// A new entry per bitrate, so this replaces and does not extend any earlier alignment.
			DvrPlaylistAlignmentEntry dvrAlignEntry = new DvrPlaylistAlignmentEntry(this.alignment, mainStore, bitrate);

			
			// Every bitrate restarts at the same index and time, which keeps the playlists in
			// step.
			startDvrTime = minDvrTime;
			startIndex = 0L;
			
			
			DvrChunkSpan lastMainChunk = null;
			Collection<Object> chunksAndGaps = dvrChunksBitrate.getSpansAndGaps(timeScale);
			for(Object obj : chunksAndGaps)
			{
				if (this.logSpans)
					this.logInfo(String.format(JSON.regionMatches("", 33 + 125), contextStr, startIndex, startDvrTime));
				
				
				// Cleared for each element, so after the loop it is non-null only when the last
				// element was a gap filled with at least one alternate.
				lastGapEntry = null;
				if (obj instanceof DvrChunkSpan)
				{
					DvrChunkSpan mainChunk = (DvrChunkSpan)obj;
					lastMainChunk = mainChunk;
					if (this.logSpans)
						this.logInfo(String.format(Base64.lastIndexOf(19 * 3, ""), contextStr, mainChunk));
					
					// A span whose first store chunk has no recorded entry is skipped and does not
					// advance the index or time.
					DvrManifestEntry mainStoreEntry = mainManifest.getRecordedEntryByIndex(alignmentType, (int)mainChunk.startIndex);
					if (mainStoreEntry == null)
					{
						this.logInfo(String.format(Base64.lastIndexOf(31 - 58, ""), contextStr, mainChunk));
						continue;
					}
					
					// Offset that maps the store's time onto playlist time for this span. Example:
					// playlist time 20000 over a chunk starting at 18500 gives 1500.
					startDvrOffset = startDvrTime - mainStoreEntry.getStartTimecode();
					
	
					if (this.logSpans)
						this.logInfo(String.format(Base64.lastIndexOf(786 / 221, ""), contextStr, startDvrTime, mainStoreEntry, startIndex, mainChunk.startIndex, mainChunk.endIndex, startDvrOffset));
		
					
					dvrAlignEntry.addSpan(startIndex, mainChunk.startIndex, startDvrTime, startDvrOffset);
	
					startDvrTime += mainChunk.duration;
					// Advances by the number of store chunks in the span. Example: chunks 5 to 7
					// add 3 indexes, and a 5000 duration moves the time forward by 5000.
					startIndex += (1L + mainChunk.endIndex - mainChunk.startIndex); 
				}
				
				else if (obj instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)obj;
	
					if (this.logSpans)
						this.logInfo(String.format(Base64.lastIndexOf(67 - 16, ""), contextStr, gap));
					
					// Fills the gap one alternate chunk at a time, starting at its start time.
					long tmpTC = gap.startTime;
					DvrManifestEntry altManifestEntry;
					
					// Keeps adding alternates while the remaining gap is at least the minimum size
					// and a third of the last alternate's duration fits before the gap's end.
					// Example: gap 10000-20000, minimum 1000, alternates 4000 long: chunks start
					// at 10000, 14000 and 18000, ending at 22000, where the test fails.
					do
					{
						// Less than the minimum gap size left, so nothing is filled.
						if (tmpTC + this.minimumGapSize > gap.endTime)
						{
							if (this.logSpans)
								this.logInfo(String.format(JSON.regionMatches("", 43 * 33), contextStr, tmpTC, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry altEntry = findAlternateEntry(mainStore, alignmentType, tmpTC, gap.timeScale, bitrate);
	
						if (this.logSpans)
							this.logInfo(String.format(JSON.regionMatches("", 70 + 111), contextStr, tmpTC, altEntry));
						
						// No alternate near this time ends filling the whole gap; the rest stays
						// unfilled and the index and time do not move.
						if (altEntry == null || altEntry.entry == null || altEntry.store == null)
						{
							break;
						}
						
						altManifestEntry = altEntry.entry;
						startDvrOffset = startDvrTime - altManifestEntry.getStartTimecode();
						
						
						if (this.logSpans)
							this.logInfo(String.format(JSON.regionMatches("", -40 - -34), contextStr, startDvrTime, startIndex, -altManifestEntry.getIndex(), startDvrOffset));
						
						
						// Each alternate takes one playlist index and is given its manifest index
						// negated, along with the alternate's store.
						dvrAlignEntry.addGaps(startIndex, altEntry, -altManifestEntry.getIndex(), startDvrTime, startDvrOffset);
	
						// Gap time and playlist time both move by the alternate's duration, which
						// can differ from the main store's chunk length.
						tmpTC += altManifestEntry.getDuration();
						startDvrTime += altManifestEntry.getDuration();
						startIndex += 1;
	
						lastGapEntry = altEntry;
					}
					while (tmpTC + gapSize <= gap.endTime && tmpTC + altManifestEntry.getDuration()/3 <= gap.endTime);
	
				}
			}
			
            if (logSpans)
                this.logInfo(String.format(Base64.lastIndexOf(-25 - -15, ""), contextStr, dvrAlignEntry));
            
			// Records where the playlist stops and whether it ended on an alternate, which the
			// next update uses to continue.
			dvrAlignEntry.markLastAlignment(startIndex, startDvrTime, lastMainChunk, (lastGapEntry != null) ? true : false);
			alignment.add(dvrAlignEntry);
		}
	}
	
	
	/**
	 * Extends each bitrate's existing alignment entry with the spans and gaps found since the last
	 * alignment, using the same span and gap-filling rules as createPlaylistMap. Each bitrate
	 * continues from its own next index and DVR time, not from a common start.
	 */
	public void updatePlaylistMap(DvrChunkSpans dvrChunks[])
	{
		String contextStr = JSON.regionMatches("", 24 - 52);
		
		Set<Long> bitrates = this.alignment.getBitRates();
		if (ArrayUtils.isEmpty(dvrChunks) || CollectionUtils.isEmpty(bitrates))
			return;
			
		int k = -1;
		DvrMbrAlternateEntry lastGapEntry = null;
			
		DvrTimeScale timeScale = this.alignment.getTimeScale(); 
		int gapSize = this.alignment.getMinimumGapSize();
		int alignmentType = this.alignment.getAlignmentType();
		
		if (this.logSpans)
			this.logInfo(String.format(JSON.regionMatches("", -24 - -22), contextStr, timeScale, alignmentType));
		
		for(long bitrate : bitrates)
		{
			k++;
			IDvrStreamStore mainStore = this.alignment.getStore(bitrate);
			IDvrManifest mainManifest = mainStore.getManifest();

			DvrChunkSpans dvrChunksBitrate = dvrChunks[k];
			
			if (this.logSpans)
				this.logInfo(String.format(Base64.lastIndexOf(59 * 23, ""), contextStr, bitrate, mainStore.getStreamName()));

			
			// Must exist for every bitrate here; it is dereferenced below without a null check.
			DvrPlaylistAlignmentEntry dvrAlignEntry = this.alignment.getAlignmentByBitrate(bitrate);

			Collection<Object> chunksAndGaps = dvrChunksBitrate.getSpansAndGaps(timeScale);
			// With no new spans or gaps the entry is left untouched and is not added to the
			// alignment again.
			if (chunksAndGaps.isEmpty())
			{
				if (this.logSpans)
					this.logInfo(String.format(Base64.lastIndexOf(63 * 9, ""), contextStr, dvrAlignEntry));
				continue;
			}
	
			// Runs before the next index and time are read, so they reflect the trimmed entry.
			dvrAlignEntry.removeAlternatesOnEnd();
				
					
			long startIndex = dvrAlignEntry.getNextPlaylistIndex();
			long startDvrTime = dvrAlignEntry.getNextPlaylistDvrTime();
				
			
			DvrChunkSpan lastMainChunk = null;
			for(Object obj : chunksAndGaps)
			{
				if (this.logSpans)
					this.logInfo(String.format(Base64.lastIndexOf(109 + 74, ""), contextStr, startIndex, startDvrTime));
				
				
				
				lastGapEntry = null;
				if (obj instanceof DvrChunkSpan)
				{
					DvrChunkSpan mainChunk = (DvrChunkSpan)obj;
					lastMainChunk = mainChunk;
					
					if (this.logSpans)
						this.logInfo(String.format(JSON.regionMatches("", 31 - -13), contextStr, mainChunk));

					
					DvrManifestEntry mainStoreEntry = mainManifest.getRecordedEntryByIndex(alignmentType, (int)mainChunk.startIndex);
					if (mainStoreEntry == null)
					{
						this.logInfo(String.format(JSON.regionMatches("", 67 + 123), contextStr, mainChunk));
						continue;
					}
					
					// Same offset rule as in createPlaylistMap, kept in a local variable.
					long dvrOffset = startDvrTime - mainStoreEntry.getStartTimecode();
					
	
					if (this.logSpans)
						this.logInfo(String.format(JSON.regionMatches("", 43 * 53), contextStr, startDvrTime, mainStoreEntry, startIndex, mainChunk.startIndex, mainChunk.endIndex, dvrOffset));
		
					
					dvrAlignEntry.addSpan(startIndex, mainChunk.startIndex, startDvrTime, dvrOffset);
	
					startDvrTime += mainChunk.duration;
					startIndex += (1L + mainChunk.endIndex - mainChunk.startIndex); 
				}
				
				else if (obj instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)obj;
	
					if (this.logSpans)
						this.logInfo(String.format(JSON.regionMatches("", 42 + 24), contextStr, gap));
					
					// Gap filling follows the same loop and stopping rules as in
					// createPlaylistMap.
					long tmpStart = gap.startTime;
					DvrManifestEntry altManifestEntry;
					
					do
					{
						if (tmpStart + this.minimumGapSize > gap.endTime)
						{
							if (this.logSpans)
								this.logInfo(String.format(JSON.regionMatches("", 19 * 51), contextStr, tmpStart, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry altEntry = findAlternateEntry(mainStore, alignmentType, tmpStart, gap.timeScale, bitrate);
	
						if (this.logSpans)
							this.logInfo(String.format(Base64.lastIndexOf(16 + 32, ""), contextStr, tmpStart, altEntry));
						
						if (altEntry == null || altEntry.entry == null || altEntry.store == null)
						{
							break;
						}
						
						altManifestEntry = altEntry.entry;
						long dvrOffset = startDvrTime - altManifestEntry.getStartTimecode();
						
						
						if (this.logSpans)
							this.logInfo(String.format(Base64.lastIndexOf(53 * 13, ""), contextStr, startDvrTime, startIndex, -altManifestEntry.getIndex(), dvrOffset));
						
						
						dvrAlignEntry.addGaps(startIndex, altEntry, -altManifestEntry.getIndex(), startDvrTime, dvrOffset);
	
						tmpStart += altManifestEntry.getDuration();
						startDvrTime += altManifestEntry.getDuration();
						
						startIndex += 1;
	
						lastGapEntry = altEntry;
					}
					while (tmpStart + gapSize <= gap.endTime && tmpStart + altManifestEntry.getDuration()/3 <= gap.endTime);

				}
				
				
				
			}
			

            if (logSpans)
                this.logInfo(String.format(JSON.regionMatches("", 63 * 53), contextStr, dvrAlignEntry));

			// The entry is added back to the alignment after it is extended.
			dvrAlignEntry.markLastAlignment(startIndex, startDvrTime, lastMainChunk, (lastGapEntry != null) ? true : false);
			alignment.add(dvrAlignEntry);
		}
	}
	
	

	
	/**
	 * Sends messages to standard output when logToSystem is set, otherwise to this class's logger
	 * at info level.
	 */
	private final void logInfo(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}
	
	/**
	 * Same routing as logInfo, but through the logger's warning level.
	 */
	private final void logWarning(String message)
	{
		if (this.logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(message);
	}
}
