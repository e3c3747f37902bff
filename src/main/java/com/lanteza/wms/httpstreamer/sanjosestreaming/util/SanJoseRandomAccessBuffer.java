package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

// Growable in-memory output buffer for building boxes: box sizes are written as placeholders and patched afterwards.
public class SanJoseRandomAccessBuffer
{
	/**
	 * The buffer keeps position and length separately: position is where the next write goes, and
	 * length is the furthest byte ever written.
	 */
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[initialSize > 0 ? initialSize : 1024];
	}

	/**
	 * Grows to double the current size, or to exactly the needed size when doubling is not enough;
	 * e.g. 1024 bytes with 3000 needed becomes 3000.
	 */
	private final void ensureCapacity(int needed)
	{
		if (needed <= buffer.length)
			return;
		int newSize = buffer.length * 2;
		if (newSize < needed)
			newSize = needed;
		byte[] newBuffer = new byte[newSize];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public long getFilePointer()
	{
		return position;
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	// writes the size of the box that starts at atomStart (up to the current position) into its first 4 bytes
	public void writeAtomSize(long atomStart)
	{
		int start = (int)atomStart;
		// The four size bytes must already have been written at atomStart; the size runs to the
		// current position, not to the end of the data.
		long size = position - start;
		buffer[start] = (byte)((size >> 24) & 0xff);
		buffer[start+1] = (byte)((size >> 16) & 0xff);
		buffer[start+2] = (byte)((size >> 8) & 0xff);
		buffer[start+3] = (byte)(size & 0xff);
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}

	public void close()
	{
	}
}
