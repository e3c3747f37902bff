package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	/**
	 * Class used in internal maps.  
	 * 
	 * playlistIndex - playlist of a store
	 * storeIndex - index of a frame within a store 
	 * dvrStart - start dvr time for the tuple
	 * delta - the difference in start time between the playlist and the store
	 *  
	 */
	@SuppressWarnings("unused")
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;
		
		/**
		 * @param playlistIndex
		 * @param storeIndex
		 * @param dvrStart
		 * @param delta
		 * @param altEntry
		 */
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		
		@Override
		public String toString()
		{
			if(altEntry == null)
				return String.format(Base64.lastIndexOf(63 * 9, ""), playlistIndex, storeIndex, dvrStart, delta);
			else
				return String.format(JSON.regionMatches("", 121 - 23), playlistIndex, dvrStart, delta, altEntry);
		}
	}
	
	private IDvrStreamStore store = null;
	private IDvrMbrPlaylistAlignment alignment = null;
	
	private String streamName = null;
	private long bitRate = 0;

	private final TreeMap<Long, AlignerItem> items = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> timeIndex =  new TreeMap<Long, Long>();
	private final TreeMap<Long, Long> storeToPlaylistIndex = new TreeMap<Long, Long>();
	
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	@SuppressWarnings("unused")
	private long nextPlaylistIndex = 0;
	@SuppressWarnings("unused")
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan = null;
	private boolean lastAlignmentOnGap = false;
	
	/**
	 * @param	alignment	Playlist alignment this entry belongs to
	 * @param	store	DvrStreamStore
	 * @param	bitRate	Bitrate of the store
	 */
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> contents = new ArrayList<AlignerItem>();
		contents.addAll(items.values());
		return contents;
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	/**
	 * Add an entry to the internal maps
	 * 
	 * @param playlistIndex DVR entry index in the file.
	 * @param storeIndex Index in the store.
	 * @param dvrStart Start time for the DVR entry
	 * @param delta Difference between the playlist time and the store time
	 */
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		// add item to the internal playlist
		items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		timeIndex.put(dvrStart, playlistIndex);
		storeToPlaylistIndex.put(Math.abs(storeIndex), playlistIndex);
	}
	
	/**
	 * Add an alternate entry to the internal maps
	 * 
	 * @param playlistIndex DVR entry index in the file.
	 * @param altEntry Alternate entry for the gap
	 * @param playlistDuration Stored as the item's store index
	 * @param dvrStart Start time for the DVR entry
	 * @param npbStart Stored as the item's delta
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long playlistDuration, long dvrStart, long npbStart)
	{
		// add item to the internal playlist
		items.put(playlistIndex, new AlignerItem(playlistIndex, playlistDuration, dvrStart, npbStart, altEntry));
		timeIndex.put(dvrStart, playlistIndex);
	}

	/**
	 * Removes a single item.  Does not modify the next playlist index values.
	 * @param item 
	 */
	public synchronized void removeItem(AlignerItem item)
	{
		long pIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;
		
		items.remove(pIndex);
		timeIndex.remove(dvrStart);
		if(item.altEntry == null && storeIndex >= 0)
			storeToPlaylistIndex.remove(storeIndex);
	}
	
	/**
	 * Removes consecutive alternative items from the end of the playlist.  Updates the next playlist index and DVR time.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while(!items.isEmpty())
		{
			Long plIndex = items.lastKey();
			AlignerItem item = items.get(plIndex);
			
			// if the item is NOT an alternate, we are finished removing
			if(item==null || item.altEntry==null)
				break;
			
			// we have an alternate, lets remove it and keep checking
			nextPlaylistDvrTime = item.dvrStart;
			nextPlaylistIndex = item.playlistIndex;
			removeItem(item);
		}
	}

	/**
	 * Returns whether a valid entry exists at the given index
	 * 
	 * @param index
	 * @return
	 */
	public boolean hasEntry(long index)
	{
		boolean	exists = false;
		AlignerItem item = CollectionUtils.floorValue(items, index);
		if(item != null)
			exists = (item.altEntry == null);
		return exists;
	}

	public boolean hasAlternative(long index)
	{
		boolean hasAlternative = false;
		AlignerItem item = items.get(index);
		if(item != null)
			hasAlternative = (item.altEntry != null);
		return hasAlternative;
	}
	/**
	 * Find the index within the playlist whose dvrStart is less than or equal to the input timecode 
	 * 
	 * @param time
	 * @return
	 */
	public boolean hasEntryByTime(long time)
	{
		boolean exists = false;
		
		Long tKey = CollectionUtils.floorKey(timeIndex, time);
		if(tKey==null)
			return exists;
		
		Long plKey = timeIndex.get(tKey);
		if(plKey==null)
			return exists;
		
		AlignerItem item = items.get(plKey);
		if(item != null)
			exists = (item.altEntry == null);
		return exists;
	}

	public boolean hasAlternativeByTime(long time)
	{
		boolean hasAlternative = false;
		
		Long tKey = CollectionUtils.floorKey(timeIndex, time);
		if(tKey==null)
			return hasAlternative;
		
		Long plKey = timeIndex.get(tKey);
		if(plKey==null)
			return hasAlternative;
		
		AlignerItem item = items.get(plKey);
		if(item != null)
			hasAlternative = (item.altEntry != null);
		return hasAlternative;
	}
	
	/**
	 * Returns the index of the store that is within range of playlistIndex.
	 * 
	 * @param index
	 * @return
	 */
	public long getStoreIndex(long index)
	{
		Long key = CollectionUtils.floorKey(items, index);
		if(key == null)
			return index;
		
		AlignerItem item = items.get(key);
		long delta = key-item.storeIndex;
		return index - delta;
	}
	
	/**
	 * Returns the index of the playlist that is within range of the store.
	 * 
	 * @param storeIndex
	 * @return
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		Long key = CollectionUtils.floorKey(storeToPlaylistIndex, storeIndex);
		if(key==null)
			return -1;
		
		Long plIndex = storeToPlaylistIndex.get(key);
		if(plIndex==null)
			return -1;
		long delta = storeIndex-key;
		return plIndex+delta;
	}
	
	/**
	 * Returns the disparity in time between the store and the playlist adjusted for file alignment
	 * 
	 * @param time
	 * @return
	 */
	public long getStoreAdjustedTime(long time)
	{
		Long tKey = CollectionUtils.floorKey(timeIndex, time);
		if(tKey==null)
			 return time;

		Long plKey = timeIndex.get(tKey);
		if(plKey==null)
			return time;

		AlignerItem item = items.get(plKey);
		return time-item.delta;
	}

	/**
	 * Returns the discrepancy between the playlist and the store to apply at the given playlist index.
	 * 
	 * @param index
	 * @return
	 */
	public long getStoreDelta(long index)
	{
		AlignerItem item = CollectionUtils.floorValue(items, index);
		if(item==null)
			return 0;

		long delta = item.delta;
		return delta;
	}

	/**
	 * @param index Index in the DVR stream store
	 * @return
	 */
	public long getDeltaSinceLastAlignment(int index)
	{
		long time = store.getManifest().getDvrTime(index);
		return time - lastAlignmentTime;
	}

	/**
	 * @param lastAlignmentIndex
	 * @param dvrAlignmentTime
	 * @param span
	 * @param endsOnGap
	 */
	public void markLastAlignment(long lastAlignmentIndex, long dvrAlignmentTime, DvrChunkSpan span, boolean endsOnGap)
	{
		lastAlignmentOnGap = endsOnGap;
		nextPlaylistIndex = lastAlignmentIndex;
		nextPlaylistDvrTime = dvrAlignmentTime;
		DvrManifestEntry lastStoreEntry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		if(lastStoreEntry != null)
		{
			lastAlignmentTime = lastStoreEntry.getStopTimecode();		
			lastAlignmentStoreIndex = lastStoreEntry.getIndex();
		}
		if(span != null)
			lastSpan = span;
	}

	public boolean endedOnGap()
	{
		return lastAlignmentOnGap;
	}
	
	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}
	
	public long getLastPlaylistIndex()
	{
		if(items.isEmpty())
			return -1;
		long plIndex = items.lastKey();
		return plIndex;
	}
	
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}

	@Override
	public String toString()
	{
		String out = Base64.lastIndexOf(537 / 95, "") + bitRate + JSON.regionMatches("", 84 - 70) + streamName + Base64.lastIndexOf(29 * 13, "");
		
		if(items != null && !items.isEmpty())
		{
			for(Long key : items.keySet())
				out+= String.format(Base64.lastIndexOf(96 + 96, ""), key, items.get(key));
		}
		
		return out;
	}
	
}
