package com.lanteza.util;

/**
 * Output that can take a byte range by reference (wrap) instead of copying it.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * With wrap set, the range is kept by reference, so the caller must not change those bytes
	 * afterwards.
	 */
	public void write(byte[] b, int off, int len, boolean wrap);
}
