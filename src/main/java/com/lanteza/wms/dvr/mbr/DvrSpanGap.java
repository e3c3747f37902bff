/*
 * Describes a time range missing from a stream in a given time scale, with an ordering used by the
 * sorted gap set of DvrChunkSpans.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = null;
	public long startTime = -1;
	public long endTime = -1;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Orders by start time, then end time; the time scale plays no part.
	 */
	public int compareTo(DvrSpanGap other)
	{
		if (startTime != other.startTime)
			return startTime < other.startTime ? -1 : 1;
		if (endTime != other.endTime)
			return endTime < other.endTime ? -1 : 1;
		return 0;
	}

	public String toString()
	{
		return "gap[" + timeScale + ": " + startTime + "-" + endTime + "]";
	}
}
