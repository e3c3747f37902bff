package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// Start and end time of one fragment in a Smooth Streaming file index (end time < 0 when not known).
public class SmoothStreamerIndexBaseFrag
{
	/**
	 * The start always has a value; an end of -1 follows the class rule for unknown.
	 */
	public long timecode = 0;
	public long endTimecode = -1;
}
