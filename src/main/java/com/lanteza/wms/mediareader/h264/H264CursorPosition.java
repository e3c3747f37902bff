package com.lanteza.wms.mediareader.h264;

/**
 * A saved H264Cursor position: the sample of each track and whether the track is at its end.
 */
public class H264CursorPosition
{
	/**
	 * Defaults mean no sample on any track and every track at its end, so an unset position reads
	 * as finished.
	 */
	public long videoSample = -1;
	public long audioSample = -1;
	public long dataSample = -1;
	public boolean videoAtEnd = true;
	public boolean audioAtEnd = true;
	public boolean dataAtEnd = true;

	public H264CursorPosition()
	{
	}

	public String toString()
	{
		return "{H264CursorPosition: video:" + videoSample + (videoAtEnd ? "(end)" : "") + ", audio:" + audioSample + (audioAtEnd ? "(end)" : "") + ", data:" + dataSample
				+ (dataAtEnd ? "(end)" : "") + "}";
	}
}
