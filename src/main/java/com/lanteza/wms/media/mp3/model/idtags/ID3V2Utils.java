package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 sync safe integers: 7 bits per byte, the top bit of every byte is 0.
 */
public class ID3V2Utils
{
	/**
	 * Reads len bytes big-endian, 7 bits each, ignoring each top bit. For example, 0x01 0x7F gives
	 * 255.
	 */
	public static int byteArrayToIntSafeSync(byte[] buf, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buf[offset + i] & 0x7f);
		return value;
	}

	/**
	 * Fills the buffer from the last byte backwards. Any bits above 7*len are dropped.
	 */
	public static void intToByteArraySafeSync(int value, byte[] buf, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
