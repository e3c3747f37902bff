/*
 * Decodes a splice_time() structure, keeping a 33-bit PTS only when the time_specified bit is set.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

/**
 * splice_time() (SCTE 35 9.4.1)
 */
public class SpliceTime
{
	public boolean timeSpecified = false;
	public long ptsTime = 0;

	public SpliceTime()
	{
	}

	public SpliceTime(ByteBuffer bb)
	{
		int b = bb.get() & 0xff;
		timeSpecified = (b & 0x80) == 0x80;
		// When no time is specified only the flag byte is consumed and ptsTime stays 0. Otherwise
		// the low bit of that byte becomes bit 32 above the following unsigned int.
		if (timeSpecified)
		{
			ptsTime = ((long)(b & 0x01)) << 32;
			ptsTime |= bb.getInt() & 0xffffffffL;
		}
	}

	public String toString()
	{
		return timeSpecified ? "pts:" + ptsTime : "pts:unspecified";
	}
}
