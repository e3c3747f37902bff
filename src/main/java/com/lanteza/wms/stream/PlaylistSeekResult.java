/*
 * Carries the outcome of a seek: the requested timecode, the timecode reached, and the reader
 * position to continue from. It also holds a separate video position and timecode, plus result
 * flags and a track type. A reader fills the main results through setResults after construction.
 */
package com.lanteza.wms.stream;

/**
 * Result of a seek in a media reader: where to continue reading and the timecode found.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * A video timecode of -1 means none was found, while the other timecodes start at 0.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int resultFlags = 0;
	private int resultTrackType = 0;

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public int getResultFlags()
	{
		return resultFlags;
	}

	public int getResultTrackType()
	{
		return resultTrackType;
	}

	/**
	 * The result timecode starts equal to the requested one. A seek that never calls setResults
	 * therefore reports landing exactly where asked, with a null stream position and zero flags.
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Sets the main position, reached timecode, flags and track type together. The video position
	 * and timecode are set on their own.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultFlags, int resultTrackType)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultFlags = resultFlags;
		this.resultTrackType = resultTrackType;
	}
}
