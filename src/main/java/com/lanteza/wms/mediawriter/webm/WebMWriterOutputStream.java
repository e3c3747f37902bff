package com.lanteza.wms.mediawriter.webm;

/**
 * Growable byte buffer the WebM (EBML) writer writes into; sizes of open groups are patched in place.
 */
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// At least 16 bytes, so the doubling in ensureCapacity always grows the array, even when
		// initialSize is zero or negative.
		buffer = new byte[Math.max(16, initialSize)];
	}

	private final void ensureCapacity(int size)
	{
		if (size <= buffer.length)
			return;
		// Doubles until the request fits; e.g. length 16 and size 40 grow to 64. Only the bytes up
		// to position are copied.
		int newSize = buffer.length * 2;
		while (newSize < size)
			newSize *= 2;
		byte[] newBuffer = new byte[newSize];
		System.arraycopy(buffer, 0, newBuffer, 0, position);
		buffer = newBuffer;
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	/**
	 * Writes over bytes already written, at the given offset.
	 */
	public void writeAt(int offset, byte[] data, int dataOffset, int len)
	{
		// No capacity check: the range must lie within bytes already reserved, such as the size
		// slot written by pushGroupStart.
		System.arraycopy(data, dataOffset, buffer, offset, len);
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * Moves the write position; moving forward leaves the skipped bytes zero (room for a header written later).
	 */
	public void setPosition(int position)
	{
		ensureCapacity(position);
		this.position = position;
	}

	public int size()
	{
		return position;
	}

	/**
	 * The bytes written: a copy trimmed to the written size, or the internal buffer when trim is false.
	 */
	public byte[] getBuffer(boolean trim)
	{
		// The untrimmed array is usually longer than size(). After a later grow it is no longer
		// the array being written.
		if (!trim)
			return buffer;
		byte[] data = new byte[position];
		System.arraycopy(buffer, 0, data, 0, position);
		return data;
	}
}
