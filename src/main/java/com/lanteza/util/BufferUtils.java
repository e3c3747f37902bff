/*
 * Packs and unpacks integers to and from byte arrays. Every int, short and long helper goes
 * through byteArrayToLong and longToByteArray, which default to big endian. Also converts bytes to
 * UTF-8 text and to and from lowercase hex, and tests byte prefixes.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Byte array helpers: integers in big endian (or little endian when asked), strings and hex.
 */
public class BufferUtils
{
	private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	public static int byteArrayToInt(byte[] buf)
	{
		// Reads at most the first four bytes, so a shorter array still yields a value; for
		// example, {0x01, 0x02} gives 0x0102, which is 258.
		return byteArrayToInt(buf, 0, Math.min(buf.length, 4), false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Lengths over four keep only the low 32 bits after the cast. Lengths under four are not
		// sign-extended, so {0xff} reads as 255, not -1.
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset)
	{
		// The cast to short makes {0xff, 0xfe} read as -2.
		return (short)byteArrayToLong(buf, offset, 2, false);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, Math.min(buf.length, 8), false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long ret = 0;
		if (littleEndian)
		{
			// Little endian walks the bytes from last to first, so {0x01, 0x02} reads as 0x0201,
			// which is 513.
			for (int i = len - 1; i >= 0; i--)
				ret = (ret << 8) | (buf[offset + i] & 0xffL);
		}
		else
		{
			// With more than eight bytes, the earliest bytes are shifted out of the long.
			for (int i = 0; i < len; i++)
				ret = (ret << 8) | (buf[offset + i] & 0xffL);
		}
		return ret;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Byte i of value, counting from the least significant, goes to offset+i for little
			// endian or to offset+len-1-i for big endian. For example, 0x0102 with len 2 gives
			// {0x01, 0x02} big endian. Any higher bytes beyond len are dropped.
			byte b = (byte)((value >> (8 * i)) & 0xff);
			if (littleEndian)
				buf[offset + i] = b;
			else
				buf[offset + len - 1 - i] = b;
		}
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Masks away sign extension so 0xffff reads as 65535; the buffer position advances by two
		// bytes.
		return buffer.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] buf)
	{
		if (buf == null)
			return null;
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		if (buf == null)
			return null;
		try
		{
			// Decodes as UTF-8; the catch falls back to the platform's default charset.
			return new String(buf, offset, len, "UTF-8");
		}
		catch (Exception e)
		{
			return new String(buf, offset, len);
		}
	}

	/**
	 * String whose length is given as one (unsigned) byte.
	 */
	public static String byteArrayToString(byte[] buf, int offset, byte len)
	{
		// Masks the length byte so values from 128 to 255 stay positive; for example, (byte)0xc8
		// gives length 200.
		return byteArrayToString(buf, offset, len & 0xff);
	}

	public static String encodeHexString(byte[] buf)
	{
		if (buf == null)
			return null;
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		if (buf == null)
			return null;
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			sb.append(HEX[b >> 4]);
			sb.append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		if (str == null)
			return null;
		str = str.trim();
		// Odd-length input gets a leading zero, so "abc" decodes as 0x0a, 0xbc.
		if ((str.length() % 2) != 0)
			str = "0" + str;
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return ret;
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// Null arguments, or a prefix longer than buf, return false. An empty prefix matches any
		// non-null buf.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}
}
