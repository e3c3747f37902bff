/*
 * Marks a slice of a byte array by offset and length, holding the array by reference rather than
 * as a copy.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

// One piece of chunk data: a window (offset, len) into a byte buffer.
public class LiveStreamingSanJoseBlock implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	/**
	 * A chunk adds len to its size when the block is added; later changes are recounted only by
	 * the chunk's setBlockList.
	 */
	public void setLen(int len)
	{
		this.len = len;
	}
}
