/*
 * Walks a window of a byte array from start to end, decoding EBML variable-length element IDs and
 * sizes and the fixed-width unsigned, float, string and binary payloads that follow them. One
 * cursor, position, is shared by every read, and each read advances it. setPosition and skip let a
 * caller jump over an element or come back to one. Byte reads check the end bound, but skip and
 * setPosition move the cursor without a check, so an overrun shows up on the next readByte.
 */
package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads EBML elements from a byte range.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] data = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.start = start;
		// End is clamped to the array length, so a caller's end that is too large still keeps
		// reads inside data.
		this.end = Math.min(end, data.length);
		// Positions are absolute indices into data, not offsets from start.
		this.position = start;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	public int getStart()
	{
		return start;
	}

	public boolean hasMore()
	{
		return position < end;
	}

	public int readByte()
	{
		if (position >= end)
			throw new IndexOutOfBoundsException("read past end of WebM buffer");
		// Masking turns the signed byte into 0..255, so byte -1 reads as 255.
		return data[position++] & 0xff;
	}

	/**
	 * Element ID with its length marker bits kept.
	 */
	public long readID()
	{
		// The count of leading zero bits in the first byte, plus one, gives the ID length, from 1
		// to 4 bytes. For example, a first byte of 0x42 (0100 0010) stops at mask 0x40, so the
		// length is 2.
		int first = readByte();
		int len = 1;
		int mask = 0x80;
		while (len <= 4 && (first & mask) == 0)
		{
			len++;
			mask >>= 1;
		}
		// A first byte whose top four bits are all zero has no valid length marker.
		if (len > 4)
			throw new IllegalStateException("invalid EBML id");
		// The marker bit is not stripped, so the ID is the raw big-endian bytes.
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | readByte();
		return id;
	}

	/**
	 * Element size; -1 for unknown size.
	 */
	public long readSize()
	{
		// This uses the same length scheme as readID but allows up to 8 bytes.
		int first = readByte();
		int len = 1;
		int mask = 0x80;
		while (len <= 8 && (first & mask) == 0)
		{
			len++;
			mask >>= 1;
		}
		if (len > 8)
			throw new IllegalStateException("invalid EBML size");
		// mask - 1 keeps the bits below the marker. For example, bytes 0x40 0x02 give len 2 and
		// mask 0x40, so value is 0 and then 0x0002, which is 2.
		long value = first & (mask - 1);
		// When every data bit is set, the size is the reserved "unknown" value. A single byte 0xFF
		// gives 0x7F == mask - 1 and returns -1.
		boolean allOnes = value == (mask - 1);
		for (int i = 1; i < len; i++)
		{
			int b = readByte();
			if (b != 0xff)
				allOnes = false;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		// The bytes are read big-endian; len 8 fills the whole long.
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte();
		return value;
	}

	public double readFloat(int len)
	{
		if (len == 4)
			return Float.intBitsToFloat((int)readUnsigned(4));
		if (len == 8)
			return Double.longBitsToDouble(readUnsigned(8));
		// Any other length, 0 included, skips the payload and returns 0.0.
		position += len;
		return 0.0;
	}

	public byte[] readBytes(int len)
	{
		// The bound is checked before copying, so a failed read leaves the cursor unchanged.
		if (position + len > end)
			throw new IndexOutOfBoundsException("read past end of WebM buffer");
		byte[] ret = new byte[len];
		System.arraycopy(data, position, ret, 0, len);
		position += len;
		return ret;
	}

	public String readString(int len)
	{
		byte[] bytes = readBytes(len);
		int strLen = 0;
		// The text stops at the first zero byte, but the full len is still consumed, so padding is
		// skipped.
		while (strLen < bytes.length && bytes[strLen] != 0)
			strLen++;
		try
		{
			return new String(bytes, 0, strLen, "UTF-8");
		}
		catch (Exception e)
		{
			// If UTF-8 decoding throws, the text is decoded with the platform default charset.
			return new String(bytes, 0, strLen);
		}
	}

	public void skip(long len)
	{
		position += (int)len;
	}
}
