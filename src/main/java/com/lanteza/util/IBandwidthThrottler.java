package com.lanteza.util;

/**
 * Limits the byte rate of a consumer.
 */
public interface IBandwidthThrottler
{
	/**
	 * Number of bytes (at most requested) the caller may use now; waits while none are available.
	 */
	public long getByteAllocation(int requested);
}
