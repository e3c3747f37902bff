package com.lanteza.wms.dvr;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Repeater items of a DVR stream manager waiting to be fetched by repeaters, by sequence id. Each item may carry
 * the lowest audio/video manifest index it refers to, so it can be dropped once those entries are purged.
 */
public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> logClass = DvrRepeaterItemsHolder.class;

	private static class Item
	{
		long avIndex = -1;
		DvrRepeaterHolder holder = null;

		Item(long avIndex, DvrRepeaterHolder holder)
		{
			this.avIndex = avIndex;
			this.holder = holder;
		}
	}

	/**
	 * Sorted by sequence, so tailMap in getRepeaterItems yields items in sequence order.
	 */
	private TreeMap<Long, Item> items = new TreeMap<Long, Item>();
	/**
	 * Starts at -1, so the first item added without a higher sequence gets 0.
	 */
	private long lastSequence = -1;
	private boolean debug = false;
	private String loggingContext = "";

	/**
	 * Lowest manifest index of the audio and video entries in the list, -1 if there is none.
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> entries)
	{
		long ret = -1;
		if (entries == null)
			return ret;
		for (DvrManifestEntry entry : entries)
		{
			// Null entries and types other than 8 and 9 are skipped. If none are left, the result
			// stays -1.
			if (entry == null || (entry.getType() != 8 && entry.getType() != 9))
				continue;
			if (ret < 0 || entry.getIndex() < ret)
				ret = entry.getIndex();
		}
		return ret;
	}

	/**
	 * Lowest of the last purged audio and video indexes of the group, -1 if it has no audio or video range.
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup group)
	{
		long ret = -1;
		if (group == null)
			return ret;
		for (DvrManifestEntryRange range : group.getRanges())
		{
			if (range == null || range.isEmpty() || (range.getType() != 8 && range.getType() != 9))
				continue;
			// The smallest end index over the matching non-empty ranges wins. For example, ends 40
			// and 37 give 37.
			if (ret < 0 || range.getEndIndex() < ret)
				ret = range.getEndIndex();
		}
		return ret;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public synchronized long getNextRepeaterSequence()
	{
		// Only a prediction, because addItem keeps a higher sequence that the holder already
		// carries.
		return lastSequence + 1;
	}

	public synchronized long getRepeaterLastSequence()
	{
		return lastSequence;
	}

	public synchronized void addItem(long avIndex, DvrRepeaterHolder holder)
	{
		if (holder == null)
			return;
		long sequence = holder.getSequence();
		// Sequences stay strictly increasing, so keys never collide. With last 12, a holder
		// sequence of 5 becomes 13, while a holder sequence of 20 is kept and leaves a gap.
		if (sequence <= lastSequence)
			sequence = lastSequence + 1;
		// Written back so the holder handed out carries the key it is stored under.
		holder.setSequence(sequence);
		items.put(Long.valueOf(sequence), new Item(avIndex, holder));
		lastSequence = sequence;
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("DvrRepeaterItemsHolder.addItem[" + loggingContext + "]: seq:" + sequence + " avIndex:" + avIndex + " " + holder);
	}

	/**
	 * Adds all items after lastSequenceId to the list, in sequence order.
	 */
	public synchronized void getRepeaterItems(List<DvrRepeaterHolder> list, long lastSequenceId)
	{
		if (list == null)
			return;
		// tailMap is inclusive, hence the + 1. A lastSequenceId of -1 returns every item.
		for (Item item : items.tailMap(Long.valueOf(lastSequenceId + 1)).values())
			list.add(item.holder);
	}

	/**
	 * Drops the items that only refer to audio/video entries up to and including purgeTo.
	 */
	public synchronized void purgeItems(long purgeTo)
	{
		// A negative purge point, as getLowestAVIndex gives when nothing matches, removes nothing.
		if (purgeTo < 0)
			return;
		int count = 0;
		Iterator<Map.Entry<Long, Item>> iter = items.entrySet().iterator();
		while (iter.hasNext())
		{
			Item item = iter.next().getValue();
			// Items added with avIndex -1 are never dropped here.
			if (item.avIndex >= 0 && item.avIndex <= purgeTo)
			{
				iter.remove();
				count++;
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("DvrRepeaterItemsHolder.purgeItems[" + loggingContext + "]: purgeTo:" + purgeTo + " removed:" + count + " left:" + items.size());
	}

	public synchronized int size()
	{
		return items.size();
	}
}
