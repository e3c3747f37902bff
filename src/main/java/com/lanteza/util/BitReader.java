package com.lanteza.util;

/**
 * Reads bit fields (most significant bit first) from a byte buffer.
 */
public class BitReader implements IBitReader
{
	protected byte[] buffer = null;
	protected int startBit = 0;
	protected int endBit = 0;
	protected int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	/**
	 * Read the first len bytes of the buffer.
	 */
	public BitReader(byte[] buffer, int len)
	{
		this(buffer, 0, len);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		// Positions are in bits. For example, offset 2 and len 3 cover bits 16 up to, but not
		// including, 40.
		this.startBit = offset * 8;
		this.endBit = (offset + len) * 8;
		this.bitPos = this.startBit;
	}

	/**
	 * Bits read so far.
	 */
	public int count()
	{
		return bitPos - startBit;
	}

	public int remaining()
	{
		return endBit - bitPos;
	}

	public void skip(int bits)
	{
		// Not bounds checked; bits read past endBit afterwards come back as 0.
		bitPos += bits;
	}

	public int getBit()
	{
		return getInt(1);
	}

	/**
	 * Above 32 bits the high part shifts out, so wider fields need getLong.
	 */
	public int getInt(int bits)
	{
		int ret = peekInt(bits);
		bitPos += bits;
		return ret;
	}

	public long getLong(int bits)
	{
		long ret = 0;
		for (int i = 0; i < bits; i++)
			ret = (ret << 1) | readBit(bitPos + i);
		bitPos += bits;
		return ret;
	}

	/**
	 * Value of the next bits without moving; bits past the end read as 0.
	 */
	public int peekInt(int bits)
	{
		int ret = 0;
		for (int i = 0; i < bits; i++)
			ret = (ret << 1) | readBit(bitPos + i);
		return ret;
	}

	private int readBit(int pos)
	{
		if (pos >= endBit || pos < 0)
			return 0;
		// Byte pos/8, counting bits from the top. For example, pos 10 is byte 1, mask 0x20.
		return (buffer[pos >> 3] >> (7 - (pos & 0x07))) & 0x01;
	}

	/**
	 * Two's complement value of the given width.
	 */
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// For example, 4 bits 1110 are 14, which becomes 14 - 16 = -2.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	/**
	 * Unsigned Exp-Golomb code ue(v).
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// Counts zeros up to the first 1, then reads that many bits. For example, 00101 has 2
		// zeros and suffix 01, giving 3 + 1 = 4. remaining() stops the count at the end of data.
		while (remaining() > 0 && getBit() == 0)
			leadingZeros++;
		if (leadingZeros == 0)
			return 0;
		return (1 << leadingZeros) - 1 + getInt(leadingZeros);
	}

	/**
	 * Signed Exp-Golomb code se(v).
	 */
	public int readExpGolombSigned()
	{
		int value = readExpGolomb();
		// Odd codes map to positive values and even codes to negative or zero: 1 to 1, 2 to -1, 3
		// to 2, 4 to -2.
		if ((value & 0x01) != 0)
			return (value + 1) / 2;
		return -(value / 2);
	}
}
