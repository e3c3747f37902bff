/*
 * Holds one H.264 SEI message, its payload type and a copy of its payload, and writes it back in
 * sei_message byte syntax. seiUnitID records which SEI NAL unit of the access unit the message
 * came from, and is -1 until set.
 */
package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payload = null;
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] buffer, int offset, int len)
	{
		this.payloadType = payloadType;
		this.payload = new byte[len];
		System.arraycopy(buffer, offset, this.payload, 0, len);
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayload()
	{
		// Returns the held array itself, so changes to it show up in serialize.
		return payload;
	}

	public int getPayloadSize()
	{
		return payload == null ? 0 : payload.length;
	}

	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}

	/**
	 * sei_message(): payload type and size as runs of 0xff plus remainder, then the payload.
	 */
	public int getSerializedSize()
	{
		// The type and the size are each written as one 0xff byte per full 255 plus a remainder
		// byte. Example: type 5 with a 300-byte payload takes 1 + 2 + 300 = 303 bytes, which
		// matches what serialize writes. Type 255 takes two bytes, ff 00.
		return (payloadType / 255) + 1 + (getPayloadSize() / 255) + 1 + getPayloadSize();
	}

	/**
	 * The caller must leave getSerializedSize() bytes free from offset. Returns the number of
	 * bytes written.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		int pos = offset;
		int value = payloadType;
		while (value >= 255)
		{
			buffer[pos++] = (byte)0xff;
			value -= 255;
		}
		buffer[pos++] = (byte)value;
		value = getPayloadSize();
		while (value >= 255)
		{
			buffer[pos++] = (byte)0xff;
			value -= 255;
		}
		buffer[pos++] = (byte)value;
		if (payload != null)
		{
			System.arraycopy(payload, 0, buffer, pos, payload.length);
			pos += payload.length;
		}
		return pos - offset;
	}
}
