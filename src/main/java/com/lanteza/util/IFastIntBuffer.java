package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of fixed size entries holding big endian int fields (e.g. MP4 sample tables), kept in memory
 * or read on demand from a file through a window buffer.
 */
public interface IFastIntBuffer
{
	public void setName(String name);

	public String getName();

	/** bytes per entry */
	public void setEntrySize(int entrySize);

	/** bytes per field inside an entry */
	public void setDataSize(int dataSize);

	/** bytes of the window buffer (file backed tables) */
	public void setBufferSize(int bufferSize);

	/** bytes of the whole table */
	public void setTotalSize(int totalSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	/**
	 * Call this after setBufferSize and setTotalSize, because the window is sized from them.
	 */
	public void allocateBuffer();

	/**
	 * Switches to in-memory mode. The total size becomes the array length.
	 */
	public void setData(byte[] data);

	/** number of entries */
	public int size();

	/** first field of an entry */
	public int get(int entry);

	/**
	 * field counts in dataSize steps from the start of the entry.
	 */
	public int get(int entry, int field);
}
