package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * Reader that reports the bytes it reads to client and stream counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * Client and stream counters are set separately and may be different objects.
	 */
	public void setClientIOTracker(IOPerformanceCounter performanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter performanceCounter);
}
