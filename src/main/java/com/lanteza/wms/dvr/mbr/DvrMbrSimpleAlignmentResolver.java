/*
 * Builds a single span per bitrate's DVR stream store, running from the store's first manifest
 * entry to its last recorded one, then turns those spans into playlist alignment entries that map
 * playlist indices and DVR times onto store indices. createAlignment and updateAlignment each
 * gather spans first and then pass them to a map step. Spans are filled in the order the
 * alignment's bitrate set iterates, and the map step walks that same set to pair each span with
 * its store. Log output goes to standard output or the class logger depending on a flag.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private boolean debugLogging = false;
	private boolean logToSystem = false;
	
	private IDvrMbrPlaylistAlignment alignment = null;
	
	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;
	
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		
		WMSProperties properties = alignment.getProperties();
		// Both flags stay false unless the alignment's properties set them; setLogging can
		// override them later.
		debugLogging = properties.getPropertyBoolean(JSON.regionMatches("", 56 + 44), debugLogging);
		logToSystem = properties.getPropertyBoolean(JSON.regionMatches("", 1319 / 190), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	
	/**
	 * The second argument sets the debug flag, despite its name.
	 */
	public void setLogging(boolean logToSystem, boolean debugLoggingStreamStores)
	{
		this.logToSystem = logToSystem;
		this.debugLogging = debugLoggingStreamStores;
	}	
	
	@Override
	public void createAlignment()
	{
		// Spans must exist before the map step, because createPlaylistMap reads them by position.
		DvrChunkSpans[] spans = getStoreSpans();
		createPlaylistMap(spans);
	}
	
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		updatePlaylistMap(spans);
	}
	
	/**
	 * Convert a set of DVR stores to DvrChunkSpan arrays for alignment resolution
	 * @return DvrChunkSpans array
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> keySet = alignment.getBitRates(); 
		DvrChunkSpans[] spans = new DvrChunkSpans[keySet.size()];
		int count = 0;
		// A bitrate with no store is skipped without advancing count, so later spans shift down
		// and the trailing array slots stay null; createPlaylistMap skips the same stores, so
		// positions still line up.
		for(Long keyItem : keySet)
		{
			IDvrStreamStore store = alignment.getStore(keyItem);
			if(store==null)
				continue;
			spans[count] = buildSpans(store, alignment.getAlignmentType());
			if(debugLogging)
				logSpans(JSON.regionMatches("", 37 - 52) + store.getContextStr(), spans[count]);
			count++;
		}
		
		if(debugLogging)
		{
			// Second pass resets count and logs every built span again once all of them exist.
			count = 0;
			for(Long keyItem : keySet)
			{
				IDvrStreamStore store = alignment.getStore(keyItem);
				if(store==null)
					continue;
				logSpans(JSON.regionMatches("", 86 + 112) + store.getContextStr(), spans[count]);
				count++;
			}
		}
		return spans;
	}

	/**
	 * Convert a set of DVR stores to DvrChunkSpan arrays for alignment resolution
	 * @return DvrChunkSpans array
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> keySet = alignment.getBitRates(); 
		DvrChunkSpans[] spans = new DvrChunkSpans[keySet.size()];
		int count = 0;
		for(Long keyItem : keySet)
		{
			DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(keyItem);
			IDvrStreamStore store = alignment.getStore(keyItem);
			if(store==null)
				continue;
			// The entry is handed over, but the store-only overload builds the span, so an update
			// yields the same whole-store span as a create.
			spans[count] = buildSpans(entry, store, alignment.getAlignmentType());
			if(debugLogging)
				logSpans(JSON.regionMatches("", 476 / 114) + store.getContextStr(), spans[count]);
			count++;
		}
		
		if(debugLogging)
		{
			count = 0;
			for(Long keyItem : keySet)
			{
				IDvrStreamStore store = alignment.getStore(keyItem);
				if(store==null)
					continue;
				logSpans(Base64.lastIndexOf(59 * 41, "") + store.getContextStr(), spans[count]);
				count++;
			}
		}
		return spans;
	}
	
	private final void logSpans(String message, DvrChunkSpans mp)
	{
		int count = mp.size();
		for(int i=0; i<count; i++)
		{
			DvrChunkSpan entry = mp.get(i);
			log(String.format(Base64.lastIndexOf(31 * 19, ""), message, mp.identifier, i, entry));
		}
		
		TreeSet<DvrSpanGap> set = mp.gaps;
		logGaps(message + " " + mp.identifier, set);
	}

	private final void logGaps(String message, TreeSet<DvrSpanGap> set)
	{
		for(DvrSpanGap gap : set)
		{
			log(String.format(Base64.lastIndexOf(27 * 7, ""), message, gap));
		}		
	}
	
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Holding the store's lock keeps the first and last entries from one consistent manifest
		// state.
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry e1 = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry e2 = manifest.getLastRecordedEntry(alignmentType);
			// An empty store yields a spans object with no span; createPlaylistMap then adds
			// nothing and marks the last alignment at index 0 and duration 0.
			if(e1==null || e2==null)
				return spans;

			long startIdx = e1.getIndex();
			long endIdx = e2.getIndex();
			// Example: first entry starts at timecode 1000 and the last recorded entry stops at
			// 61000, giving a span of 60000 over indices 5 to 64.
			long duration = e2.getStopTimecode()-e1.getStartTimecode();
			DvrChunkSpan e = new DvrChunkSpan(startIdx, endIdx, duration, e1.getStartTimecode(), e1.getPacketStartTime(), e1.getUtcStartTime());
			spans.addSpan(e);
			return spans;
		}
	}

	private final DvrChunkSpans buildSpans(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		return buildSpans(store, alignmentType);
	}

	
	/**
	 * Create the initial alignment map
	 * 
	 * @param spans
	 */
	public void createPlaylistMap(DvrChunkSpans[] spans)
	{
		Set<Long> keySet = alignment.getBitRates();   
		// If either is empty, nothing is added to the alignment.
		if(ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(keySet))
			return;
		
		int alignmentType = alignment.getAlignmentType();
		int spanIndex = 0;
		for(Long keyItem : keySet)
		{
			IDvrStreamStore store = alignment.getStore(keyItem);
			if(store==null)
				continue;
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans mp = spans[spanIndex];
			if(debugLogging)
				log(String.format(Base64.lastIndexOf(118 + 60, ""), Base64.lastIndexOf(173 / 44, ""), keyItem, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry ae = new DvrPlaylistAlignmentEntry(alignment, store, keyItem);
			int index = 0;
			long dvrDuration = 0;			
			DvrChunkSpan lastSpan = null;
			// For each span, the playlist index and DVR duration accumulate. Example: span 5 to
			// 64, duration 60000, and entry 5 starts at 1000, so addSpan(0, 5, 0, -1000) is
			// called; afterwards index is 60 and dvrDuration is 60000.
			for(DvrChunkSpan span : mp.getSpans())
			{
				lastSpan = span;
				if(debugLogging)
					log(String.format(JSON.regionMatches("", -39 - 11), Base64.lastIndexOf(3 * 43, ""), index, dvrDuration));
				
				DvrManifestEntry me = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
				// A span with no recorded entry at its start is logged and skipped; index and
				// duration do not advance.
				if(me == null)
				{
					log(String.format(Base64.lastIndexOf(81 - 14, ""), Base64.lastIndexOf(925 / 174, ""), span));
					continue;
				}
				if(debugLogging)
					log(String.format(JSON.regionMatches("", -40 - -42), JSON.regionMatches("", 63 * 49), dvrDuration, me, index, span.startIndex, dvrDuration-me.getStartTimecode()));
				
				ae.addSpan(index, span.startIndex, dvrDuration, dvrDuration-me.getStartTimecode());
				
				dvrDuration += span.duration;
				index += span.endIndex-span.startIndex+1;
			}
			
			// Records where the next playlist index and DVR time would begin; this resolver never
			// ends on a gap.
			ae.markLastAlignment(index, dvrDuration, lastSpan, false);	
			alignment.add(ae);
			
			spanIndex++;
		}
	}

	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{
	}

	private final void log(String message)
	{
		// With the flag set, messages bypass the logger entirely.
		if(logToSystem)
			System.out.println(message);
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(message);		
		}
	}

}
