/*
 * Long view of a FastBufferSupport with a sparse index for lookups. generateIndex() samples the
 * first field of every indexStep-th entry, and findEntry() scans those samples to pick one block,
 * then binary searches only inside it. Both rely on the first field rising along the table, and
 * generateIndex() reads through get(), so it must run after the data or reader is set up.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of big endian long fields read on demand from the file through a window buffer.
 */
public class FastLongBuffer implements IFastLongBuffer
{
	protected FastBufferSupport support = new FastBufferSupport();
	protected long[] index = null;
	protected int indexStep = 0;

	public FastLongBuffer()
	{
	}

	public void setName(String name)
	{
		support.name = name;
	}

	public String getName()
	{
		return support.name;
	}

	public void setEntrySize(int entrySize)
	{
		support.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		support.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		support.bufferSize = bufferSize;
	}

	public void setTotalSize(int totalSize)
	{
		support.totalSize = totalSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		support.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		support.readerStartPos = startPos;
	}

	public void allocateBuffer()
	{
		support.allocateBuffer();
	}

	public void setData(byte[] data)
	{
		support.setData(data);
	}

	public int size()
	{
		return support.size();
	}

	public long get(int entry)
	{
		return get(entry, 0);
	}

	public long get(int entry, int field)
	{
		return support.getField(entry, field);
	}

	public void generateIndex()
	{
		int count = size();
		// Direct tables use one block for the whole table; file backed ones use as many entries as
		// the window holds, e.g. bufferSize 4096 and entrySize 8 give 512.
		int perWindow = support.direct ? count : Math.max(support.bufferSize / Math.max(support.entrySize, 1), 1);
		indexStep = Math.max(perWindow, 1);
		// Ceiling division: 1000 entries in steps of 512 give 2 samples, of entries 0 and 512; an
		// empty table gives none.
		int n = (count + indexStep - 1) / indexStep;
		index = new long[n];
		for (int i = 0; i < n; i++)
			index[i] = get(i * indexStep);
	}

	public int findEntry(long value)
	{
		int count = size();
		int lo = 0;
		int hi = count - 1;
		if (index != null && index.length > 0)
		{
			int block = -1;
			for (int i = 0; i < index.length; i++)
			{
				// Samples are ascending, so the scan stops at the first one above value, and block
				// ends as the last sample not above it.
				if (index[i] <= value)
					block = i;
				else
					break;
			}
			if (block < 0)
				return -1;
			lo = block * indexStep;
			hi = Math.min(lo + indexStep, count) - 1;
		}
		int ret = -1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			if (get(mid) <= value)
			{
				ret = mid;
				lo = mid + 1;
			}
			else
				hi = mid - 1;
		}
		return ret;
	}
}
