/*
 * Holds one media or data message with its header values and a payload array that is filled in
 * steps. size is the expected payload length and filled counts the bytes written so far; addData
 * appends at filled, while addDataEx writes at any offset and can grow size. setSize grows the
 * array when needed and keeps the bytes already filled. A packet can be cloned with a shared or
 * copied payload, and flattened to a 33-byte header plus payload for serializePacket and
 * deserializePacket.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One media/data message (FLV style tag): type, stream source, timecodes and payload bytes.
 * The payload is filled with addData() until getMissing() is 0.
 */
public class AMFPacket
{
	public static final int TYPE_8_AUDIO = 0x08;
	public static final int TYPE_9_VIDEO = 0x09;
	public static final int TYPE_F_DATA = 0x0f;
	public static final int TYPE_18_DATA = 0x12;

	private int type = 0;
	private int src = 0;
	private int size = 0;
	/**
	 * Payload bytes written so far; setSize and truncatePacket keep it within 0..size.
	 */
	private int filled = 0;
	private long seq = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private byte[] data = null;
	/**
	 * Created on first putAllExtraData; null means no extra data.
	 */
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		// A negative size gives an empty array rather than an exception.
		this.data = new byte[Math.max(size, 0)];
		this.filled = 0;
	}

	/**
	 * Copy of the packet sharing the payload bytes.
	 */
	public AMFPacket clone()
	{
		return clone(false);
	}

	/**
	 * Copy of the packet; copyData gives it its own copy of the payload bytes.
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket ret = new AMFPacket();
		ret.type = type;
		ret.src = src;
		ret.size = size;
		ret.filled = filled;
		ret.seq = seq;
		ret.timecode = timecode;
		ret.absTimecode = absTimecode;
		// Without copyData both packets share one array, so writes through either one show in the
		// other. The extra data map is copied, but its values are shared.
		if (data != null && copyData)
		{
			ret.data = new byte[data.length];
			System.arraycopy(data, 0, ret.data, 0, data.length);
		}
		else
			ret.data = data;
		ret.extraData = extraDataClone(extraData);
		return ret;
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
		// The array only grows. It keeps the first filled bytes: with filled 100 in a 200-byte
		// array, setSize(300) copies those 100 bytes into a new 300-byte array.
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(filled, data.length));
			data = newData;
		}
		if (filled > size)
			filled = size;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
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

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public boolean isAudio()
	{
		return type == TYPE_8_AUDIO;
	}

	public boolean isVideo()
	{
		return type == TYPE_9_VIDEO;
	}

	/**
	 * Bytes still expected before the payload is complete.
	 */
	public int getMissing()
	{
		// Clamped at 0: with size 100 and filled 40 the result is 60, and it never goes negative.
		return Math.max(size - filled, 0);
	}

	/**
	 * Append payload bytes (at most what is missing). Returns the bytes still missing (0: payload complete).
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		// Makes sure the array can hold size bytes before copying.
		if (data == null || data.length < size)
			setSize(size);
		// Input beyond what is missing is ignored: with size 100, filled 90 and len 25, 10 bytes
		// are copied and 0 is returned.
		int count = Math.min(len, getMissing());
		if (count > 0)
		{
			System.arraycopy(buffer, offset, data, filled, count);
			filled += count;
		}
		return getMissing();
	}

	/**
	 * Copy len bytes from buffer[offset] to payload position dataOffset. Returns the number of bytes copied.
	 */
	public int addDataEx(byte[] buffer, int offset, int dataOffset, int len)
	{
		// Writing past size grows the packet: with size 50, dataOffset 40 and len 20, size becomes
		// 60. filled moves to the furthest byte written, and any gap stays zero.
		if (dataOffset + len > size)
			setSize(dataOffset + len);
		if (data == null || data.length < size)
			setSize(size);
		System.arraycopy(buffer, offset, data, dataOffset, len);
		if (dataOffset + len > filled)
			filled = dataOffset + len;
		return len;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		if (data == null)
			return null;
		// Wraps at most size bytes, so spare array capacity is not exposed.
		return ByteBuffer.wrap(data, 0, Math.min(size, data.length));
	}

	public void setDataBuffer(byte[] buffer)
	{
		this.data = buffer;
		// Uses the given array as is and marks the payload complete.
		this.size = buffer == null ? 0 : buffer.length;
		this.filled = size;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		if (buffer == null)
		{
			setDataBuffer((byte[])null);
			return;
		}
		// Works on a duplicate so the caller's buffer position is unchanged, and copies only the
		// remaining bytes.
		ByteBuffer dup = buffer.duplicate();
		byte[] buf = new byte[dup.remaining()];
		dup.get(buf);
		setDataBuffer(buf);
	}

	public void truncatePacket(int newSize)
	{
		// Only shrinks the packet; a larger newSize is ignored, and the array is not reallocated.
		if (newSize < size)
		{
			size = Math.max(newSize, 0);
			if (filled > size)
				filled = size;
		}
	}

	public int getFirstByte()
	{
		if (data == null || size < 1)
			return 0;
		return data[0] & 0xff;
	}

	public int getSecondByte()
	{
		if (data == null || size < 2)
			return 0;
		return data[1] & 0xff;
	}

	public boolean isExtraData()
	{
		return extraData != null && extraData.size() > 0;
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> values)
	{
		if (values == null)
			return;
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.putAll(values);
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> extraDataClone()
	{
		return (Map<String, T>)(Map<String, ?>)extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData == null)
			return null;
		// the map is copied, the extra data values are shared
		return new HashMap<String, IAMFPacketExtraData>(extraData);
	}

	/**
	 * Flat form: type(1) src(4) seq(8) timecode(8) absTimecode(8) size(4) payload.
	 */
	public byte[] serializePacket()
	{
		int len = Math.min(size, data == null ? 0 : data.length);
		// The header is 33 bytes: 1 + 4 + 8 + 8 + 8 + 4, in ByteBuffer's default big-endian order.
		ByteBuffer buf = ByteBuffer.allocate(33 + len);
		buf.put((byte)type);
		buf.putInt(src);
		buf.putLong(seq);
		buf.putLong(timecode);
		buf.putLong(absTimecode);
		buf.putInt(len);
		if (len > 0)
			buf.put(data, 0, len);
		return buf.array();
	}

	public static AMFPacket deserializePacket(byte[] buffer)
	{
		// Input shorter than the header gives null.
		if (buffer == null || buffer.length < 33)
			return null;
		ByteBuffer buf = ByteBuffer.wrap(buffer);
		int type = buf.get() & 0xff;
		int src = buf.getInt();
		long seq = buf.getLong();
		long timecode = buf.getLong();
		long absTimecode = buf.getLong();
		int len = buf.getInt();
		// The length is clamped to the bytes actually present, so truncated input yields a shorter
		// payload.
		len = Math.min(len, buf.remaining());
		AMFPacket packet = new AMFPacket(type, src, len);
		packet.seq = seq;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		buf.get(packet.data, 0, len);
		packet.filled = len;
		return packet;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " seq:" + seq + " tc:" + timecode + " absTC:" + absTimecode + "]";
	}
}
