/*
 * Type and index are fixed at construction, and the creation date is stamped then too. Timing, the
 * success flag and the fragment contents change afterwards. Timecode and duration must be read
 * together with the timescale.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

// One MPEG-DASH segment (init or media) for a track type, with its timing in track timescale units and its data fragments.
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	/**
	 * The -1 default is always replaced by the constructor.
	 */
	private long chunkIndex = -1;
	/**
	 * Defaults to 1000 units per second, so a duration of 2000 is two seconds unless setTimescale
	 * changes the scale.
	 */
	private long timescale = 1000;
	private long timecode = 0;
	private long duration = 0;
	private Date creationDate = new Date();
	/**
	 * Starts true; a failed fill has to set it false explicitly.
	 */
	private boolean fillSuccessful = true;
	private PacketFragmentList fragments = new PacketFragmentList();

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public PacketFragmentList getFragments()
	{
		// Returns the field itself, so fragments are added to this chunk in place.
		return fragments;
	}
}
