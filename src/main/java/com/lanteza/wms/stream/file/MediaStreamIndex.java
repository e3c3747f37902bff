/*
 * Keeps a per-second table of long offsets: slot i holds the offset recorded for second i. The
 * index array's capacity can exceed length, the count of slots in use. indexFileSet grows the
 * array in steps of 3600 slots, and indexFileShrink trims it back to length. hitEnd is a flag
 * stored for callers and is not used by the lookups.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[]		index = null;
	private int 			length = 0;
	private boolean 	hitEnd = false;
	
	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	public MediaStreamIndex clone()
	{
		MediaStreamIndex newMSI = new MediaStreamIndex();
		// The clone's length is set to the copied array's capacity, which equals this length only
		// after indexFileShrink.
		newMSI.length = 0;
		newMSI.hitEnd = hitEnd;
		if(index != null)
		{
			newMSI.index = new long[index.length];
			System.arraycopy(this.index, 0, newMSI.index, 0, newMSI.index.length);
			newMSI.length = newMSI.index.length;
		}
		return newMSI;
	}	
	
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.regionMatches("", 118 + 23)+length);
		for (int i = 0; i < length; i++) 
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info((JSON.regionMatches("", -41 - -10))+i+Base64.lastIndexOf(88 + 12, "")+index[i]);
		}
	}

	/**
	 * numInc is the new total capacity, not an increment. The array only grows, and existing
	 * entries keep their slots.
	 */
	public void indexFileIncSize(int numInc)
	{
		if (numInc > (index == null ? 0 : index.length))
		{
			long newIndex[] = new long[numInc];
			if (index != null)
				System.arraycopy(index, 0, newIndex, 0, index.length);
			index = newIndex;
		}
	}

	public void indexFileShrink()
	{
		if (index == null)
			return;

		// An index with no used entries is dropped, so the getters then return -1.
		if (length == 0)
		{
			index = null;
			return;
		}

		if (length != index.length)
		{
			long newIndex[] = new long[length];
			System.arraycopy(index, 0, newIndex, 0, length);
			index = newIndex;
		}
	}

	/**
	 * timeStamp is a slot number in seconds. With capacity 3600 and timeStamp 3600, capacity
	 * becomes 7200. A slot more than 3600 past capacity is not stored. length becomes timeStamp+1
	 * even for an earlier slot: set(10) then set(5) leaves length 6.
	 */
	public void indexFileSet(int timeStamp, long offset)
	{
		int indexLen = (index == null ? 0 : index.length);
		if (timeStamp >= indexLen)
			indexFileIncSize(indexLen + 3600);
		if (timeStamp < index.length)
		{
			index[timeStamp] = offset;
			length = timeStamp + 1;
		}
	}

	/**
	 * Milliseconds map to slots: 2500 gives slot 2. A time past length returns the last recorded
	 * offset, a negative time reads slot 0, and -1 means no index.
	 */
	public long indexFileGet(long timeStamp)
	{
		if (timeStamp < 0)
			timeStamp = 0;
			
		// one index entry per second
		int checkIndex = (int) (timeStamp / 1000L);
		
		if (index != null)
		{
			if (checkIndex < length)
				return index[checkIndex];
			else 
				return index[length - 1];
		}
		
		return -1;
	}
	
	/**
	 * Returns the offset of the last used slot, or -1 when no index exists.
	 */
	public long indexFileLast()
	{
		if (index != null)
			return index[length - 1];
		return -1;
	}
	
	public long get(int idx)
	{
		return index[idx];
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	
}
