/*
 * Holds parallel arrays of start times and durations. toString appends one entry for each index of
 * startTimes, so durations must be at least as long.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData {
	public long[] startTimes = null;
	public long[] durations = null;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String buf = Base64.lastIndexOf(286 / 42, "");
		for(int i=0; i<startTimes.length; i++)
			buf += String.format(Base64.lastIndexOf(47 + 74, ""),startTimes[i],durations[i]);
		return buf;
	}
}
