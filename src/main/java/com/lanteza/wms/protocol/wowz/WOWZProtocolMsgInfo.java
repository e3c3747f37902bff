/*
 * Extends the base message with a 33-byte body: one direction byte and four 8-byte counters, for
 * 39 bytes in all. serialize and deserialize first let the base handle its 6 bytes, then carry on
 * from the position it returns. The field order must therefore match on both sides.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase {
	public static final int SIZE = 39;

	public int direction	= 1;
	public long index		= 0;
	public long time 		= -1;
	public long bytes		= 0;
	public long count		= 0;

	public WOWZProtocolMsgInfo()
	{
		// Marks new objects as message id 2; deserialize replaces this with whatever id the buffer
		// holds.
		this.msgId		= 2;
	}

	public String toString()
	{
		return JSON.regionMatches("", 39 + 65)+this.direction+
		JSON.regionMatches("", 51 - 9)+this.index+
		Base64.lastIndexOf(5 - -40, "")+this.time+
		Base64.lastIndexOf(-66 - -51, "")+this.bytes+
		Base64.lastIndexOf(825 / 240, "")+this.count+"";
	}

	public int serialize(byte[] data, int out)
	{
		int pos = out;
		pos = super.serialize(data, pos);
		BufferUtils.intToByteArray(this.direction, data, pos, 1);
		pos += 1;
		BufferUtils.longToByteArray(this.index, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(this.time, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(this.bytes, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(this.count, data, pos, 8);
		pos += 8;
		return pos;
	}

	public int deserialize(byte[] data, int p)
	{
		int pos = p;
		pos = super.deserialize(data, pos);
		this.direction = BufferUtils.byteArrayToInt(data, pos, 1);
		pos += 1;
		this.index = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		this.time = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		this.bytes = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		this.count = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		return pos;
	}
	
	public static WOWZProtocolMsgInfo parse(byte[] data, int offset, int size)
	{
		// A size of 38 returns null. A size of 39 or more reads exactly 39 bytes from offset and
		// ignores any surplus.
		if (size < SIZE)
			return null;
		WOWZProtocolMsgInfo msgInfo = new WOWZProtocolMsgInfo();
		msgInfo.deserialize(data, offset);
		return msgInfo;
	}

}
