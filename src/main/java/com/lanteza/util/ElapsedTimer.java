package com.lanteza.util;

import java.util.Date;

/**
 * Time elapsed since creation (or the last reset).
 */
public class ElapsedTimer
{
	private long startTime = System.currentTimeMillis();

	public ElapsedTimer()
	{
	}

	public void reset()
	{
		startTime = System.currentTimeMillis();
	}

	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Elapsed milliseconds.
	 */
	public long getTime()
	{
		// Based on the wall clock, so a system clock change shifts the result and can make it
		// negative.
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		// Whole seconds only; for example, 1999 ms shows as 1 second.
		return TimeUtils.formatSeconds(getTime() / 1000);
	}

	/**
	 * Start date as text.
	 */
	public String getDateString()
	{
		return new Date(startTime).toString();
	}
}
