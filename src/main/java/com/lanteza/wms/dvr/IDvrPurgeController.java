/*
 * Contract for a purge clock: the current time, the time of the last purge, and a setter for the
 * current DVR time.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public long getCurrentTime();

	public long getLastPurgeTime();

	public void setCurrentDvrTime(long dvrTime);
}
