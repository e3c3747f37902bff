/*
 * Accumulates the results of one reader write: per-type packet counts, first and last timecodes, a
 * total size and an end-of-input flag. PlaylistCursor hands out a single shared instance and
 * clears it on each getWriteResults call.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader wrote in one write call.
 */
public class PlaylistReaderWriteResults
{
	private long audioPackets = 0;
	private long videoPackets = 0;
	private long dataPackets = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private boolean hitEnd = false;
	private int totalSize = 0;

	public long getAudioPackets()
	{
		return audioPackets;
	}

	public long getVideoPackets()
	{
		return videoPackets;
	}

	public long getDataPackets()
	{
		return dataPackets;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public PlaylistReaderWriteResults()
	{
	}

	/**
	 * The first call also sets firstTC, which is -1 until then, and later calls move only lastTC.
	 * Example: 100, 140, 180 leave first 100 and last 180.
	 */
	public void setLastTC(long lastTC)
	{
		if (this.firstTC < 0)
			this.firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	/**
	 * Returns every field to its construction value.
	 */
	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		hitEnd = false;
		totalSize = 0;
	}
}
