package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Storage shared by the fast int/long tables: either the whole table in memory, or a window of
 * bufferSize bytes loaded from the reader on demand.
 */
class FastBufferSupport
{
	String name = null;
	int entrySize = 4;
	int dataSize = 4;
	int bufferSize = 0;
	int totalSize = 0;
	IRandomAccessReader reader = null;
	long readerStartPos = 0;
	byte[] data = null;
	boolean direct = true;
	int windowStart = -1;
	int windowLen = 0;

	int size()
	{
		if (entrySize <= 0)
			return 0;
		int len = direct ? (data == null ? 0 : data.length) : totalSize;
		return len / entrySize;
	}

	void allocateBuffer()
	{
		direct = false;
		data = new byte[Math.max(Math.min(bufferSize, totalSize), entrySize)];
		windowStart = -1;
		windowLen = 0;
	}

	void setData(byte[] data)
	{
		this.data = data;
		this.direct = true;
		this.totalSize = data == null ? 0 : data.length;
	}

	/**
	 * Raw field value (unsigned, up to 8 bytes).
	 */
	synchronized long getField(int entry, int field)
	{
		// Byte offset of the field. For example, entrySize 8, dataSize 4, entry 3 and field 1 give
		// 3*8 + 1*4 = 28.
		int pos = entry * entrySize + field * dataSize;
		if (direct)
			return BufferUtils.byteArrayToLong(data, pos, dataSize);
		// Reload when any byte of the field lies outside the window. windowStart is -1 after
		// allocateBuffer, so the first read always loads.
		if (pos < windowStart || pos + dataSize > windowStart + windowLen)
			loadWindow(pos);
		return BufferUtils.byteArrayToLong(data, pos - windowStart, dataSize);
	}

	private void loadWindow(int pos)
	{
		// windows start on entry boundaries
		int start = (pos / entrySize) * entrySize;
		// Window length is a whole number of entries, capped by the bytes left in the table. For
		// example, a 100 byte buffer with 12 byte entries loads 96 bytes.
		int len = Math.min(data.length - (data.length % entrySize), totalSize - start);
		if (len <= 0)
			len = Math.min(data.length, totalSize - start);
		// The reader is shared, so its file pointer is saved and restored under its own lock.
		synchronized (reader)
		{
			long savePos = reader.getFilePointer();
			reader.seek(readerStartPos + start);
			int read = 0;
			while (read < len)
			{
				int n = reader.read(data, read, len - read);
				if (n <= 0)
					break;
				read += n;
			}
			reader.seek(savePos);
			// A short read at end of file leaves a shorter window.
			windowLen = read;
		}
		windowStart = start;
	}
}
