/*
 * Groups entry index ranges, at most one per type, keyed by type in a sorted map, and converts
 * them to and from a versioned binary record. Adding a range for a type already present replaces
 * it, and empty ranges are never stored. Map access is synchronized on the group, and serialize
 * and deserialize go through the synchronized getRanges and addRange.
 */
package com.lanteza.wms.dvr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Index ranges of manifest entries, at most one per entry type (used to purge entries from a manifest).
 */
public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	private Map<Integer, DvrManifestEntryRange> ranges = new TreeMap<Integer, DvrManifestEntryRange>();

	public DvrManifestEntryRangeGroup()
	{
	}

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		if (range == null || range.isEmpty())
			return;
		ranges.put(Integer.valueOf(range.getType()), range);
	}

	public synchronized DvrManifestEntryRange getRange(int type)
	{
		return ranges.get(Integer.valueOf(type));
	}

	public synchronized List<DvrManifestEntryRange> getRanges()
	{
		// Returns a snapshot copy in ascending type order, so callers can iterate without holding
		// the lock.
		return new ArrayList<DvrManifestEntryRange>(ranges.values());
	}

	public synchronized boolean isEmpty()
	{
		// True when no stored range is non-empty, including when none are stored.
		for (DvrManifestEntryRange range : ranges.values())
		{
			if (!range.isEmpty())
				return false;
		}
		return true;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream dos = new DataOutputStream(baos);
			List<DvrManifestEntryRange> list = getRanges();
			// Layout: version byte 1, range count, then each range's length and bytes. The type
			// isn't written separately; it comes back from the range's own data.
			dos.writeByte(1);
			dos.writeInt(list.size());
			for (DvrManifestEntryRange range : list)
			{
				byte[] data = range.serialize();
				dos.writeInt(data.length);
				dos.write(data);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestEntryRangeGroup.serialize: ", e);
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
			bb.get();
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				int len = bb.getInt();
				// A range of length 0 or less is skipped. A later range of the same type replaces
				// an earlier one, and ranges read before a failure are kept.
				if (len <= 0)
					continue;
				byte[] rangeData = new byte[len];
				bb.get(rangeData, 0, len);
				DvrManifestEntryRange range = new DvrManifestEntryRange();
				range.deserialize(rangeData);
				addRange(range);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestEntryRangeGroup.deserialize: ", e);
		}
	}

	public synchronized String toString()
	{
		return "DvrManifestEntryRangeGroup" + ranges.values();
	}
}
