package com.lanteza.wms.protocol.wowz;

import com.lanteza.wms.request.RequestConnectHandshake;

/**
 * Detects the WOWZ variant from a handshake block: version 1 when the block's version field carries the WOWZ mark.
 */
public class WOWZUtils
{
	/**
	 * Reads the version from a handshake block: the mark starts 4 bytes past offset and its last
	 * byte position carries the version itself, so only the bytes before it are matched. Returns 0
	 * for null, short data or a mismatch; otherwise 0..255. Example: with a 4-byte mark and offset
	 * 0, bytes 4..6 must match and byte 7 is returned.
	 */
	private static int getVersion(byte[] data, int offset)
	{
		byte[] mark = RequestConnectHandshake.WOWZ_VERSION_MARK;
		if (data == null || data.length < offset + 4 + mark.length)
			return 0;
		for(int i=0;i<mark.length-1;i++)
		{
			if (data[offset + 4 + i] != mark[i])
				return 0;
		}
		return data[offset + 4 + mark.length - 1] & 0xFF;
	}

	/**
	 * Client and server blocks share one layout, so both sides use the same parse.
	 */
	public static int getWOWZClientVersion(byte[] data, int offset)
	{
		return getVersion(data, offset);
	}

	public static int getWOWZServerVersion(byte[] data, int offset)
	{
		return getVersion(data, offset);
	}
}
