package com.lanteza.util;

/**
 * Extends a counter of a fixed bit width (e.g. a 32 bit RTP timestamp or a 33 bit PTS) that wraps
 * around into a continuous 64 bit value.
 */
public class RolloverLong
{
	private int bits = 32;
	private long mask = 0xffffffffL;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		// Java masks long shift counts to six bits, so 1L << 64 would give a mask of 0. Widths of
		// 64 or more use all bits instead.
		this.mask = (bits >= 64) ? -1L : ((1L << bits) - 1);
	}

	public long get()
	{
		return value;
	}

	/**
	 * Set from a new value of the counter width, stepping the high bits on a wrap in either direction.
	 */
	public void set(long newValue)
	{
		newValue &= mask;
		// The first value after construction or reset has nothing to compare against, so it only
		// replaces the low bits.
		if (!isSet || bits >= 64)
		{
			value = (value & ~mask) | newValue;
			isSet = true;
			return;
		}
		long high = value & ~mask;
		long low = value & mask;
		// A jump of more than half the range counts as a wrap. With 32 bits, going from 0xFFFFFFF0
		// to 0x10 adds 2^32 to the high part.
		long half = (mask >>> 1) + 1;
		// Stepping back is only done while the high part is above zero, so the value never goes
		// below zero.
		if (newValue < low && (low - newValue) > half)
			high += (mask + 1);
		else if (newValue > low && (newValue - low) > half && high > 0)
			high -= (mask + 1);
		value = high | newValue;
	}

	/**
	 * Set the full (already extended) value.
	 */
	public void setAbs(long absValue)
	{
		value = absValue;
		isSet = true;
	}

	/**
	 * Set the bits above the counter width.
	 */
	public void setHighBits(long highBits)
	{
		// Keeps the low bits and does not mark the value as set.
		value = (highBits & ~mask) | (value & mask);
	}

	public void reset()
	{
		value = 0;
		isSet = false;
	}

	public String toString()
	{
		return Long.toString(value);
	}
}
