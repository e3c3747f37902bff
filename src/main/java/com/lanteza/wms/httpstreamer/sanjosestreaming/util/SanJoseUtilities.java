package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import java.nio.charset.Charset;

public class SanJoseUtilities
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	// size of a string in a bootstrap info (abst) box: UTF-8 bytes plus the terminating zero
	public static int getABSTStringLength(String value)
	{
		return (value == null ? 0 : value.getBytes(UTF8).length) + 1;
	}

	// packet as an FLV tag: 11 byte tag header, packet data, 4 byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder == null ? null : holder.getPacket();
		// Returns null when the holder, its packet or the packet data is missing.
		if (packet == null || packet.getData() == null)
			return null;

		byte[] data = packet.getData();
		int len = data.length;
		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + len + 4];
		int pos = 0;
		block[pos++] = (byte)(holder.getType() & 0xff);
		block[pos++] = (byte)((len >> 16) & 0xff);
		block[pos++] = (byte)((len >> 8) & 0xff);
		block[pos++] = (byte)(len & 0xff);
		// The low 24 bits of the timecode go first and bits 24 to 31 follow as a fourth byte.
		block[pos++] = (byte)((timecode >> 16) & 0xff);
		block[pos++] = (byte)((timecode >> 8) & 0xff);
		block[pos++] = (byte)(timecode & 0xff);
		block[pos++] = (byte)((timecode >> 24) & 0xff);
		pos += 3; // stream id 0
		System.arraycopy(data, 0, block, pos, len);
		pos += len;
		// The trailing size counts the tag header and data but not itself; e.g. 100 data bytes
		// give a 115 byte block that ends with 111.
		int tagSize = 11 + len;
		block[pos++] = (byte)((tagSize >> 24) & 0xff);
		block[pos++] = (byte)((tagSize >> 16) & 0xff);
		block[pos++] = (byte)((tagSize >> 8) & 0xff);
		block[pos++] = (byte)(tagSize & 0xff);
		return block;
	}
}
