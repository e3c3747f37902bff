/*
 * Start time and duration decoded from a uuid duration box, along with the box version.
 */
package com.lanteza.wms.parsers.atom;

public class UUIDDurationData
{
	public int version = 0;
	public long startTime = 0;
	public long duration = 0;

	public UUIDDurationData(int version, long startTime, long duration)
	{
		this.version = version;
		this.startTime = startTime;
		this.duration = duration;
	}

	public String toString()
	{
		return "{version:" + version + ", startTime:" + startTime + ", duration:" + duration + "}";
	}
}
