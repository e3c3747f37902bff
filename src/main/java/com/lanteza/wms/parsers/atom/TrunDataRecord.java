/*
 * Values of one trun sample: duration, size, flags and composition time offset, each 0 when the
 * run's flags leave it out.
 */
package com.lanteza.wms.parsers.atom;

public class TrunDataRecord
{
	public long duration = 0;
	public int size = 0;
	public int flags = 0;
	public int ctts = 0;

	public TrunDataRecord(long duration, int size, int flags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.flags = flags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return "{duration:" + duration + ", size:" + size + ", flags:0x" + Integer.toHexString(flags) + ", ctts:" + ctts + "}";
	}
}
