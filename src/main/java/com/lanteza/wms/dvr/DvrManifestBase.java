/*
 * Keeps a DVR store's manifest as one channel manifest per entry type in a sorted map, creating
 * channels on first use. Added entries go to the channel of their type and raise the next free
 * index of their group. serialize writes each channel with its type, and deserialize merges
 * channels back and recomputes those indexes. Lookups delegate to the channel of the requested
 * type and answer with null, -1, 0, an empty list or the unchanged time when that channel is
 * missing. The nested time map channel converts packet or UTC times into DVR time. Channel access
 * synchronizes on the channel map.
 */
package com.lanteza.wms.dvr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Manifest of a DVR stream store: one channel manifest per entry type (onMetadata 0, audio 8, video 9,
 * data 18, time map 998, codec 999).
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	public static final int TYPE_ONMETADATA = 0;
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;
	public static final int TYPE_TIMEMAP = 998;
	public static final int TYPE_CODEC = 999;

	/**
	 * Order in which initialize creates channels and importManifest copies entries; importManifest
	 * skips entries of types outside this list.
	 */
	public static final int[] CHANNEL_TYPES = {TYPE_ONMETADATA, TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA, TYPE_TIMEMAP, TYPE_CODEC};

	protected static final int DEFAULT_WINDOWSIZE = 10;
	protected static final int DEFAULT_SHORTENCOUNT = 2;

	protected IDvrStreamStore store = null;
	protected String contextStr = "";
	/**
	 * The TreeMap keeps channels in ascending type order, which is the order serialize writes them
	 * in; the map is also the lock for channel access.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected boolean manifestRefreshDisabled = false;

	/**
	 * Next free indexes, raised by updateNextIndexes as entries arrive; they are not lowered by
	 * purgeEntries and only reset when importManifest replaces the content.
	 */
	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;

	/**
	 * Time map channel: converts packet and UTC times to DVR time using the recorded time mappings.
	 */
	public static class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
	{
		public DvrTimeMap(int type, boolean supportsPlaylistShorter, int windowSize, int shortenCount)
		{
			super(type, supportsPlaylistShorter, windowSize, shortenCount);
		}

		/**
		 * Only time-map entries that carry a mapping are returned, in the channel's recorded
		 * order.
		 */
		public List<TimeMapRecord> getTimeMap()
		{
			List<TimeMapRecord> ret = new ArrayList<TimeMapRecord>();
			for (DvrManifestEntry entry : getRecordedEntries())
			{
				if (entry instanceof DvrManifestTimeMapEntry && ((DvrManifestTimeMapEntry)entry).getTimeMapping() != null)
					ret.add(((DvrManifestTimeMapEntry)entry).getTimeMapping());
			}
			return ret;
		}

		private static long recordTime(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
		{
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				return record.getPacketTimecode();
			if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				return record.getUtcTimecode();
			return record.getDvrTime();
		}

		/**
		 * The mapping in effect at the given time: the last one that starts at or before it.
		 */
		private TimeMapRecord findRecord(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			TimeMapRecord found = null;
			// Scans all mappings on each call. Among those starting at or before time in the given
			// scale, the one with the highest DVR time wins, and a later record wins a tie.
			for (TimeMapRecord record : getTimeMap())
			{
				if (recordTime(record, timeScale) <= time)
				{
					if (found == null || record.getDvrTime() >= found.getDvrTime())
						found = record;
				}
			}
			return found;
		}

		public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			// DVR time, or no scale at all, needs no mapping and is always contained.
			if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return true;
			return findRecord(time, timeScale) != null;
		}

		public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return time;
			TimeMapRecord record = findRecord(time, timeScale);
			if (record == null)
				return -1;
			// The offset from the mapping's start is carried into DVR time: a mapping of packet
			// 5000 to DVR 1000 turns packet time 5600 into 1600. A time before every mapping gives
			// -1.
			return record.getDvrTime() + (time - recordTime(record, timeScale));
		}
	}

	public DvrManifestBase()
	{
	}

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
		// Without a store or a context string, contextStr stays empty, so log lines and toString
		// never print null.
		if (store != null && store.getContextStr() != null)
			this.contextStr = store.getContextStr();
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void initialize()
	{
		synchronized(channels)
		{
			// Creates all six standard channels up front; getOrCreateChannel takes the same lock
			// again, which Java monitors allow.
			for (int i = 0; i < CHANNEL_TYPES.length; i++)
				getOrCreateChannel(CHANNEL_TYPES[i]);
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel = null;
		// Only the time map type gets a DvrTimeMap; getTimeMap casts that channel to IDvrTimeMap,
		// so an override of this method must keep that.
		if (type == TYPE_TIMEMAP)
			channel = new DvrTimeMap(type, false, DEFAULT_WINDOWSIZE, DEFAULT_SHORTENCOUNT);
		else
			channel = new DvrChannelManifest(type, false, DEFAULT_WINDOWSIZE, DEFAULT_SHORTENCOUNT);
		channel.setContextStr(contextStr);
		return channel;
	}

	protected DvrChannelManifest getOrCreateChannel(int type)
	{
		synchronized(channels)
		{
			Integer key = Integer.valueOf(type);
			DvrChannelManifest channel = channels.get(key);
			if (channel == null)
			{
				channel = createChannel(type);
				channels.put(key, channel);
			}
			return channel;
		}
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	public boolean isManifestRefreshDisabled()
	{
		return manifestRefreshDisabled;
	}

	public void refreshManifest()
	{
		// While disabled, refresh calls return without reloading.
		if (manifestRefreshDisabled)
			return;
		doRefreshManifest();
	}

	/**
	 * Reloads the manifest from its source; nothing to do for a manifest that is only kept in memory.
	 */
	protected void doRefreshManifest()
	{
	}

	/**
	 * Each counter becomes one past the highest index seen: video entries 3, 7 and 5 leave
	 * nextChunkIndex at 8. Audio, video and data share one counter, and other types are ignored.
	 * The callers shown hold the channels lock while calling this.
	 */
	protected void updateNextIndexes(DvrManifestEntry entry)
	{
		int next = entry.getIndex() + 1;
		switch (entry.getType())
		{
		case TYPE_AUDIO:
		case TYPE_VIDEO:
		case TYPE_DATA:
			if (next > nextChunkIndex)
				nextChunkIndex = next;
			break;
		case TYPE_CODEC:
			if (next > nextCodecIndex)
				nextCodecIndex = next;
			break;
		case TYPE_ONMETADATA:
			if (next > nextMetadataIndex)
				nextMetadataIndex = next;
			break;
		case TYPE_TIMEMAP:
			if (next > nextTimeMapIndex)
				nextTimeMapIndex = next;
			break;
		}
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		synchronized(channels)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;
				// A type outside CHANNEL_TYPES gets its own channel here on first use.
				getOrCreateChannel(entry.getType()).addToManifest(entry);
				updateNextIndexes(entry);
			}
		}
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null)
			return removed;
		// Ranges whose type has no channel are ignored, and the next-index counters are not
		// lowered.
		for (DvrManifestEntryRange range : rangeGroup.getRanges())
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	public void importManifest(IDvrManifest manifest, boolean replace)
	{
		if (manifest == null)
			return;
		synchronized(channels)
		{
			// Replace empties the map, resets the counters and recreates the six empty channels
			// before copying; without replace, entries are added to what is already there.
			if (replace)
			{
				channels.clear();
				nextChunkIndex = 0;
				nextCodecIndex = 0;
				nextMetadataIndex = 0;
				nextTimeMapIndex = 0;
				initialize();
			}
			for (int i = 0; i < CHANNEL_TYPES.length; i++)
				addToManifest(manifest.getRecordedEntries(CHANNEL_TYPES[i]));
		}
	}

	public byte[] serialize(boolean excludeEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream dos = new DataOutputStream(baos);
			List<DvrChannelManifest> list = null;
			synchronized(channels)
			{
				// The channel list is copied under the lock and serialized outside it.
				list = new ArrayList<DvrChannelManifest>(channels.values());
			}
			// Layout: version byte 1, channel count, then per channel its type, byte length and
			// bytes. After a write error, the bytes written so far are returned.
			dos.writeByte(1);
			dos.writeInt(list.size());
			for (DvrChannelManifest channel : list)
			{
				byte[] data = channel.serialize(excludeEntries);
				dos.writeInt(channel.getType());
				dos.writeInt(data.length);
				dos.write(data);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize[" + contextStr + "]: ", e);
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		if (data == null || data.length == 0)
			return;
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// The version byte is read and not checked.
			bb.get();
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				int type = bb.getInt();
				int len = bb.getInt();
				// A channel with length 0 or less carries no data and is skipped once its type has
				// been read.
				if (len <= 0)
					continue;
				byte[] channelData = new byte[len];
				bb.get(channelData, 0, len);
				// Data is merged into existing channels, not replaced; counters are recomputed
				// from each channel's entries and can only rise.
				DvrChannelManifest channel = getOrCreateChannel(type);
				channel.deserialize(channelData);
				synchronized(channels)
				{
					for (DvrManifestEntry entry : channel.getRecordedEntries())
						updateNextIndexes(entry);
				}
			}
		}
		catch (Exception e)
		{
			// A truncated buffer ends here; channels read before it stay loaded.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize[" + contextStr + "]: ", e);
		}
	}

	protected boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasAudio()
	{
		return hasEntries(TYPE_AUDIO);
	}

	public boolean hasVideo()
	{
		return hasEntries(TYPE_VIDEO);
	}

	public boolean hasData()
	{
		return hasEntries(TYPE_DATA);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(TYPE_ONMETADATA);
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized(channels)
		{
			return channels.get(Integer.valueOf(type));
		}
	}

	public IDvrTimeMap getTimeMap()
	{
		// Unlike the other getters, this creates the time map channel when it is missing, so the
		// default code never returns null here.
		return (IDvrTimeMap)getOrCreateChannel(TYPE_TIMEMAP);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	public int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	/**
	 * The entry in effect at the given time: the last one starting at or before it, else the first one.
	 */
	protected DvrManifestEntry getEntryForTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;
		// When time precedes every entry, the first entry is used instead of null: time 50 with
		// the first entry starting at 100 returns that entry.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryForTime(TYPE_CODEC, time);
		// Null when the entry found is of another class.
		return (entry instanceof DvrManifestCodecEntry) ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryForTime(TYPE_ONMETADATA, time);
		return (entry instanceof DvrManifestOnMetadataEntry) ? (DvrManifestOnMetadataEntry)entry : null;
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntries(time);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long inclusiveStart, long inclusiveEnd)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntries(inclusiveStart, inclusiveEnd);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntriesWithLimit(time, maxEntries);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getLiveEntries(time);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getLiveEntriesWithLimit(time, maxEntries);
	}

	public int getNumberLiveEntries(int type, long minTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(minTimecode);
	}

	public int getNumberRecordedEntries(int type, long minTimecode, long maxTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(minTimecode, maxTimecode);
	}

	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getClosestStartTime(time);
	}

	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel the time is returned unchanged, not -1 as in getClosestStartTime.
		return channel == null ? time : channel.expandStartTime(time);
	}

	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	public String toString()
	{
		return "DvrManifest[" + contextStr + "] nextChunkIndex:" + nextChunkIndex;
	}
}
