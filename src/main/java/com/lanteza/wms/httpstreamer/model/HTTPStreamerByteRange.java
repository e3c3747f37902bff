/*
 * A byte range held as a start and a length. The no-argument form starts with start 0 and length
 * -1.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerByteRange
{
	private long rangeStart = 0;
	private long rangeLen = -1;

	public HTTPStreamerByteRange()
	{
	}

	public HTTPStreamerByteRange(long rangeStart, long rangeLen)
	{
		this.rangeStart = rangeStart;
		this.rangeLen = rangeLen;
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
}
