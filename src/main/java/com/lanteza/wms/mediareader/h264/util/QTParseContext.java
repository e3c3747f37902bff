/*
 * Carries state through the parse of one file: a client id, the reader and buffer size for index
 * tables, and a reference count. It also holds flags choosing whether audio and video tracks are
 * parsed, a running track index and one shared scratch buffer. Nothing here reads the file itself.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * State shared while parsing one file: where large sample tables are read from and which tracks to parse.
 */
public class QTParseContext
{
	private int clientId = -1;
	private IRandomAccessReader indexFilePtr = null;
	private int indexBufferSize = 0;
	private int indexRefCount = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private int trackIndex = 0;
	private byte[] atomBuffer = null;

	public QTParseContext()
	{
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public int getAndIncTrackIndex()
	{
		// Returns the index before incrementing, so the first call yields 0.
		return trackIndex++;
	}

	/**
	 * A reusable buffer of at least size bytes.
	 */
	public byte[] getAtomBuffer(int size)
	{
		// The buffer only grows and is at least 1024 bytes. A larger request replaces the array,
		// so earlier references stop sharing it, and old contents are never cleared.
		if (atomBuffer == null || atomBuffer.length < size)
			atomBuffer = new byte[Math.max(size, 1024)];
		return atomBuffer;
	}
}
