package com.lanteza.wms.mediacache.model;

/**
 * A run of cache blocks of an item and the buffer holding their data.
 * readResult: 0 pending, 1 read ok, 2 read failed.
 */
public class MediaCacheBlockPtr
{
	/**
	 * The fields are public with no setters, so callers assign them directly.
	 */
	public long blockId = 0;
	public long blockSize = 0;
	public long blockCount = 0;
	public byte[] buffer = null;
	public long bufferOffset = 0;
	public long bufferLen = 0;
	public int readResult = 0;
	/**
	 * Stays null until setPendingRequestTracker is called.
	 */
	private MediaCachePendingRequestTracker pendingRequestTracker = null;

	public MediaCacheBlockPtr()
	{
	}

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	/**
	 * Byte position of the first block in the media.
	 */
	public long getBlockOffset()
	{
		// Block 3 of 65536-byte blocks starts at byte 196608. Both operands are longs, so the
		// product is computed in 64 bits.
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public int getReadResult()
	{
		return readResult;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}

	public String toString()
	{
		return "MediaCacheBlockPtr[blockId:" + blockId + " blockSize:" + blockSize + " blockCount:" + blockCount + " bufferOffset:" + bufferOffset + " bufferLen:" + bufferLen + " readResult:" + readResult + "]";
	}
}
