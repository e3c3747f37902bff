package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one message chunk stream: header values of the current message, its timecodes and the
 * chunks received so far (the byte container) until the message size is reached.
 */
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	/**
	 * Not changed by any method of this class except setChunkCounter.
	 */
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	/**
	 * Set the absolute timecode from a full (extended) timecode value.
	 */
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Set the absolute timecode from a 24 bit timecode, keeping the high bits already reached.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// The high bits are kept as they are, so a lower value does not advance them. 0x01fffff0
		// then 0x000010 gives 0x01000010.
		this.absTimecode = (this.absTimecode & ~0x00ffffffL) | (timecode & 0x00ffffffL);
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * The buffer is kept by reference, and byteContainerLevel is not changed here.
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		chunks.add(new AMFObjChunk(buffer, offset, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 the container counts as full at once.
		return byteContainerLevel >= size;
	}

	/**
	 * Start a new message: the chunk list handed out by getChunks() is left to its holder.
	 */
	public void clearByteContainer()
	{
		// A new list, not cleared, so a list handed out earlier keeps its chunks.
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}

	public String toString()
	{
		return "AMFObj[id:" + id + " type:" + type + " src:" + src + " size:" + size + " tc:" + timecode + " absTC:" + absTimecode + "]";
	}
}
