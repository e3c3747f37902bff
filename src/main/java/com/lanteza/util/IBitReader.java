package com.lanteza.util;

/**
 * Reads bit fields (most significant bit first) from a byte buffer.
 */
public interface IBitReader
{
	public int getInt(int bits);

	/**
	 * Reads a field like getInt, but leaves the read position where it was.
	 */
	public int peekInt(int bits);

	public void skip(int bits);

	public int remaining();
}
