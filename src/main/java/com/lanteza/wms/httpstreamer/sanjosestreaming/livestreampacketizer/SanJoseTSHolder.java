/*
 * Holds one packetized block by array, offset and length, together with its type, codec and
 * timecode. Type, codec and timecode are fixed at construction, while the window, key flag and
 * dataLen may be changed later.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

// A packetized block (type 8 audio, 9 video, 18 data) ready to be added to a chunk.
public class SanJoseTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;

	private boolean key = false;
	/**
	 * Not set by the constructor; it stays 0 until setDataLen and is independent of len.
	 */
	private int dataLen = 0;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		// The array is kept by reference, not copied.
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;

	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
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

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
}
