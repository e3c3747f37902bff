/*
 * Holds the renditions of a multi-bitrate live playlist in a map keyed by bitrate string, plus the
 * audio stream and bitrate totals for the playlist as a whole. Map access goes through methods
 * synchronized on this object, so lookups by key or position, listing and remapping each see the
 * map in one consistent state. The audio and bitrate-total accessors are plain and not
 * synchronized. Entries get their index from put, and remapBitrates later rekeys them and writes
 * each new key back into the entry's playlist bitrate.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Smooth Streaming multi-bitrate live playlist: video renditions keyed by bitrate (in insert order) plus the audio stream.
public class SmoothStreamingLivePlaylist
{
	/**
	 * LinkedHashMap keeps first-insertion order, which get(int), getBitrates and getStreamNames
	 * walk; putting a value under an existing key keeps that key's position.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Only a new key gets an index, equal to the entry count before insertion, so entries put
		// as "300", "600", "900" get 0, 1, 2; an entry put under an existing key keeps whatever
		// index it already carries.
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Position comes from map order, not from the entry's index field; the values are copied
		// into a fresh list on every call.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized int size()
	{
		return entries.size();
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so callers can iterate it without holding this object's lock.
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			ret.add(entry.getStreamName());
		return ret;
	}

	// replaces bitrate keys (old to new); entries without a mapping keep their key
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		// Builds a new map in the old order instead of changing keys in place. Example: keys
		// "300", "600" with the map {"300":"350"} give keys "350", "600", and the entries get
		// playlist bitrates "350" and "600". If two old keys map to the same new key, the later
		// entry replaces the earlier one at the earlier position.
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> mapEntry : entries.entrySet())
		{
			String newBitrate = bitrateMap.get(mapEntry.getKey());
			if (newBitrate == null)
				newBitrate = mapEntry.getKey();
			SmoothStreamingLivePlaylistEntry entry = mapEntry.getValue();
			entry.setPlaylistBitrate(newBitrate);
			newEntries.put(newBitrate, entry);
		}
		entries = newEntries;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
