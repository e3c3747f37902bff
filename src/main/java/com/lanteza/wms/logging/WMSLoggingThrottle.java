/*
 * Time-based gate: the first call always passes, and later calls pass once interval milliseconds
 * have elapsed since the last pass.
 */
package com.lanteza.wms.logging;

/**
 * Limits how often a repeated message is logged: doLog() is true at most once per interval.
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLog = -1;
	private long suppressedCount = 0;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// With 10000 ms, calls at t, t+3000 and t+10000 return true, then false (count 1), then
		// true (count reset to 0). An interval of 0 or less lets every call through.
		if (lastLog < 0 || (now - lastLog) >= interval)
		{
			lastLog = now;
			suppressedCount = 0;
			return true;
		}
		suppressedCount++;
		return false;
	}

	public synchronized long getSuppressedCount()
	{
		return suppressedCount;
	}

	public long getInterval()
	{
		return interval;
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}
}
