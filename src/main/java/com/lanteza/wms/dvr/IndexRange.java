/*
 * Inclusive integer index range; the default of -1 to -1 counts as empty.
 */
package com.lanteza.wms.dvr;

public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// A range is empty when unset (start below zero) or inverted: (3,3) holds one index, while
		// (5,2) holds none.
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int idx)
	{
		// Both ends are inclusive, so (2,5) contains 2 and 5 but not 6.
		return !isEmpty() && idx >= startIndex && idx <= endIndex;
	}
}
