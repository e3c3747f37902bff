/*
 * Defines the 6-byte prefix shared by WOWZ protocol messages and the pattern that subclasses
 * extend. serialize and deserialize move a position through the buffer and return where the next
 * field starts. parse builds an object only when the declared size covers the fixed length.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgBase {
	public static final int SIZE = 6;

	public int version 		= 0;
	public int flags 		= 0;
	public int msgId 		= -1;

	public WOWZProtocolMsgBase()
	{
	}

	public String toString()
	{
		return Base64.lastIndexOf(-47 - 60, "")+this.version+JSON.regionMatches("", 7 + 18)+this.flags+Base64.lastIndexOf(-56 - 21, "")+this.msgId+"";
	}

	/**
	 * The layout is a 1-byte version, 3-byte flags and a 2-byte msgId, which adds up to SIZE, so
	 * the method returns out + 6.
	 */
	public int serialize(byte[] data, int out)
	{
		int pos = out;
		BufferUtils.intToByteArray(this.version, data, pos, 1);
		pos += 1;
		BufferUtils.intToByteArray(this.flags, data, pos, 3);
		pos += 3;
		BufferUtils.intToByteArray(this.msgId, data, pos, 2);
		pos += 2;
		return pos;
	}

	public int deserialize(byte[] data, int p)
	{
		int pos = p;
		this.version = BufferUtils.byteArrayToInt(data, pos, 1);
		pos += 1;
		this.flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;
		this.msgId = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		return pos;
	}
	/**
	 * Returns null when size is below 6. Otherwise it fills a new object, whose msgId then comes
	 * from the buffer instead of the default -1.
	 */
	public static WOWZProtocolMsgBase parse(byte[] data, int offset, int size)
	{
		if (size < SIZE)
			return null;
		WOWZProtocolMsgBase msgbase = new WOWZProtocolMsgBase();
		msgbase.deserialize(data, offset);
		return msgbase;
	}
}
