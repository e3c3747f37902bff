/*
 * Extends the base message with four 4-byte interval settings, giving 6 + 16 = 22 bytes. serialize
 * and deserialize go through the base first. They then handle the intervals in one fixed order:
 * send message, send time, receive message, receive time.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase {
	public static final int SIZE = 22;

	/**
	 * These defaults apply only to objects built locally; deserialize overwrites all four.
	 */
	public int sendMsgInterval = 250;
	public int sendTimeInterval = 2500;
	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;

	public WOWZProtocolMsgStart()
	{
		// Message id 1 marks this type, but a parsed object takes its id from the buffer.
		this.msgId				= 1;
	}

	public String toString()
	{
		return Base64.lastIndexOf(283 / 41, "")+this.sendMsgInterval+Base64.lastIndexOf(80 + 30, "")+this.sendTimeInterval+Base64.lastIndexOf(507 / 78, "")+this.recvMsgInterval+Base64.lastIndexOf(222 / 62, "")+this.recvTimeInterval+"";
	}

	public int serialize(byte[] data, int out)
	{
		int pos = out;
		pos = super.serialize(data, pos);
		BufferUtils.intToByteArray(this.sendMsgInterval, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(this.sendTimeInterval, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(this.recvMsgInterval, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(this.recvTimeInterval, data, pos, 4);
		pos += 4;
		return pos;
	}

	public int deserialize(byte[] data, int p)
	{
		int pos = p;
		pos = super.deserialize(data, pos);
		this.sendMsgInterval = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		this.sendTimeInterval = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		this.recvMsgInterval = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		this.recvTimeInterval = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		return pos;
	}
	
	/**
	 * Returns null when fewer than 22 bytes are declared. The object is returned without checking
	 * that its msgId is 1.
	 */
	public static WOWZProtocolMsgStart parse(byte[] data, int offset, int size)
	{
		if (size < SIZE)
			return null;
		WOWZProtocolMsgStart msgStart = new WOWZProtocolMsgStart();
		msgStart.deserialize(data, offset);
		return msgStart;
	}

}
