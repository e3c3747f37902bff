package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{

	/**
	 * Looks through the list of stream stores to find the best time scale to use to align the tracks
	 * If all stores have monotonically increasing packet times, PACKET_TIME is returned
	 * Otherwise UTC_TIME is returned
	 * 
	 * @param storeList
	 * @return
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> storeList)
	{
		IDvrConstants.DvrTimeScale chosenTimeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for(IDvrStreamStore store : storeList)
		{
			if(store == null)
				continue;
			
			if(!arePacketTimesIncreasing(store))
			{
				chosenTimeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
				break;
			}
		}
		return chosenTimeScale;
	}
	
	/**
	 * Looks through a list of stores to find the one with the earliest start time
	 * 
	 * @param timeScale
	 * @param storeList
	 * @return
	 */
	public static IDvrStreamStore getEarliestStore(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> storeList)
	{
		IDvrStreamStore minStore = null;
		long minStoreTime = -1;
		for(IDvrStreamStore store : storeList)
		{
			if(store == null)
				continue;
			
			// find the earliest start time for the store
			long earliestStoreTime = DvrMbrUtils.getEarliestStartTime(timeScale, store);
			if(earliestStoreTime == -1)
				continue;
			
			// save the minimum
			if(minStore == null || earliestStoreTime < minStoreTime)
			{
				minStore = store;
				minStoreTime = earliestStoreTime;
			}
		}
		return minStore;
	}

	/**
	 * Finds the first audio or video entry in a store by time based on the time scale
	 * 
	 * @param timeScale
	 * @param store
	 * @return
	 */
	public static long getEarliestStartTime(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrManifestEntry firstManifestEntry = getEarliestEntry(timeScale, store); 
		if(firstManifestEntry == null)
			return -1;
		
		return getEntryTime(timeScale, firstManifestEntry);
	}
	
	public static DvrManifestEntry getEarliestEntry(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrManifestEntry earliestEntry = null;
		long earliestTime = -1;

		if(store == null)
			return null;
		
		IDvrManifest manifest = store.getManifest();
		if(manifest == null)
			return null;
		
		if(manifest.hasAudio())
		{
			DvrManifestEntry firstAudioEntry = manifest.getFirstEntry(8);
			if(firstAudioEntry != null)
			{
				long firstAudioEntryTime = getEntryTime(timeScale, firstAudioEntry);
				if(firstAudioEntryTime != -1)
				{
					earliestEntry = firstAudioEntry;
					earliestTime = firstAudioEntryTime;
				}
			}
		}
		
		if(manifest.hasVideo())
		{
			DvrManifestEntry firstVideoEntry = manifest.getFirstEntry(9);
			if(firstVideoEntry != null)
			{
				long firstVideoEntryTime = getEntryTime(timeScale, firstVideoEntry);
				if(firstVideoEntryTime != -1)
				{
					if(earliestEntry == null || firstVideoEntryTime < earliestTime)
					{
						earliestEntry = firstVideoEntry;
						long earliestVideoTime = firstVideoEntryTime;
					}
				}
			}
		}
		return earliestEntry;
	}

	/**
	 * Returns the time component of the current entry based on the time scale
	 * 
	 * @param timeScale
	 * @param entry
	 * @return
	 */
	private static long getEntryTime(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		if(entry == null)
			return -1;
		
		switch(timeScale)
		{
			case DVR_TIME: {
						return entry.getStartTimecode();
					}
			case PACKET_TIME: {
						return entry.getPacketStartTime();
					}
			case UTC_TIME: {
						return entry.getUtcStartTime();
					}
		}
		return -1;
	}

	/**
	 * Determine whether packet times are monotonically increasing for a store 
	 *  
	 * @param store
	 * @return
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if(store == null)
			return true;
		
		IDvrManifest manifest = store.getManifest();
		if(manifest == null)
			return true;
		
		IDvrTimeMap timeMap = manifest.getTimeMap();
		return isTimeMapIncreasing(timeMap);
		
	}

	/**
	 * Looks through a time map to identify whether the packet timecodes are montonically increasing
	 * 
	 * @param timeMap
	 * @return
	 */
	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap)
	{
		if(timeMap == null)
			return true;
		
		List<TimeMapRecord> map = timeMap.getTimeMap();
		if(CollectionUtils.isEmpty(map))
			return true;
		
		if(map.size() < 2)
			return true;
		
		long compare = map.get(0).packetTimecode; 
		for(int i=1; i<map.size(); i++)
		{
			if(map.get(i).packetTimecode <= compare)
				return false;
			
			compare = map.get(i).packetTimecode;
		}
		
		return true;		
	}
}
