/*
 * Int view of a FastBufferSupport. The setters only store the table layout and its source in the
 * shared support object. Each get() reads a field through that object, either from bytes given
 * with setData() or, after allocateBuffer(), from a window the support loads from the reader.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of big endian int fields read on demand from the file through a window buffer.
 */
public class FastIntBuffer implements IFastIntBuffer
{
	protected FastBufferSupport support = new FastBufferSupport();

	public FastIntBuffer()
	{
	}

	public void setName(String name)
	{
		support.name = name;
	}

	public String getName()
	{
		return support.name;
	}

	public void setEntrySize(int entrySize)
	{
		support.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		support.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		support.bufferSize = bufferSize;
	}

	public void setTotalSize(int totalSize)
	{
		support.totalSize = totalSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		support.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		support.readerStartPos = startPos;
	}

	public void allocateBuffer()
	{
		support.allocateBuffer();
	}

	public void setData(byte[] data)
	{
		support.setData(data);
	}

	public int size()
	{
		return support.size();
	}

	public int get(int entry)
	{
		return get(entry, 0);
	}

	public int get(int entry, int field)
	{
		// The cast keeps only the low 32 bits of the long from getField, so a field value of
		// 4294967295 comes back as -1.
		return (int)support.getField(entry, field);
	}
}
