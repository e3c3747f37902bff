package com.lanteza.wms.dvr;

/**
 * Maps packet timecodes of the incoming stream to DVR time: a packet time of packetTime is at DVR time dvrTime.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no mapping. isMapped and getDvrTime(long) both test for it.
	 */
	private long packetTime = -1;
	private long nextDvrTime = 0;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		// nextDvrTime only moves forward here. resetNextDvrTime may move it back.
		if (dvrTime > nextDvrTime)
			nextDvrTime = dvrTime;
	}

	/**
	 * Drops the current mapping; the next mapping starts at nextDvrTime.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getNextDvrTime()
	{
		return nextDvrTime;
	}

	public synchronized boolean isMapped()
	{
		return packetTime >= 0;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * DVR time of a packet timecode, or -1 when there is no mapping yet.
	 */
	public synchronized long getDvrTime(long packetTimecode)
	{
		if (packetTime < 0)
			return -1;
		// Offset from the mapped pair: dvrTime 5000 with packetTime 1000 maps packet 1400 to 5400.
		// Timecodes before packetTime give smaller values, possibly negative.
		return dvrTime + (packetTimecode - packetTime);
	}

	public synchronized String toString()
	{
		return "DvrTimeMapper dvrTime:" + dvrTime + " packetTime:" + packetTime + " nextDvrTime:" + nextDvrTime;
	}
}
