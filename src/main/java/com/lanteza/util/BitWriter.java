package com.lanteza.util;

/**
 * Writes bit fields (most significant bit first) into a byte buffer.
 */
public class BitWriter
{
	private byte[] buffer = null;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Write the low bits of value.
	 */
	public void putInt(int bits, int value)
	{
		// Sets or clears one bit at a time, so buffer bits outside the written range keep their
		// values. Writing past the array end throws ArrayIndexOutOfBoundsException.
		for (int i = bits - 1; i >= 0; i--)
		{
			int bit = (value >> i) & 0x01;
			int idx = bitPos >> 3;
			int shift = 7 - (bitPos & 0x07);
			if (bit != 0)
				buffer[idx] |= (byte)(1 << shift);
			else
				buffer[idx] &= (byte)~(1 << shift);
			bitPos++;
		}
	}

	public int count()
	{
		return bitPos;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
}
