package com.lanteza.util;

/**
 * Bit reader over a part of a byte buffer.
 */
public class BitReaderFast extends BitReader
{
	/**
	 * Same behavior as BitReader, with offset and len in bytes.
	 */
	public BitReaderFast(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
