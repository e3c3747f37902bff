/*
 * Encodes and decodes the AMF3 variable-length 29-bit integer and decodes AMF3 strings. The low
 * bit of a string's U29 header picks between an inline UTF-8 value and an index into the per-pass
 * string table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AMF3 variable length integers (U29) and strings.
 */
public class AMF3Utils
{
	/**
	 * Reads up to three 7-bit groups while the high bit is set; a fourth byte adds all 8 bits. For
	 * example, 0x82 0x2C gives (2 << 7) | 0x2C = 300. The result is unsigned; sign extension is
	 * left to the caller.
	 */
	public static int deserializeInt(ByteBuffer inBuffer)
	{
		int result = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = inBuffer.get() & 0xff;
			if ((b & 0x80) == 0)
				return (result << 7) | b;
			result = (result << 7) | (b & 0x7f);
		}
		int b = inBuffer.get() & 0xff;
		return (result << 8) | b;
	}

	public static void serializeInt(DataOutputStream outStream, int value) throws IOException
	{
		// Masking to 29 bits turns negatives into large values. For example, -1 becomes
		// 0x1FFFFFFF, which takes the four-byte branch and is written as FF FF FF FF.
		value &= 0x1fffffff;
		if (value < 0x80)
		{
			outStream.write(value);
		}
		else if (value < 0x4000)
		{
			// 300 encodes as 0x82 then 0x2C: the high 7 bits carry the continuation bit and the
			// low 7 bits end the value.
			outStream.write(((value >> 7) & 0x7f) | 0x80);
			outStream.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			outStream.write(((value >> 14) & 0x7f) | 0x80);
			outStream.write(((value >> 7) & 0x7f) | 0x80);
			outStream.write(value & 0x7f);
		}
		else
		{
			outStream.write(((value >> 22) & 0x7f) | 0x80);
			outStream.write(((value >> 15) & 0x7f) | 0x80);
			outStream.write(((value >> 8) & 0x7f) | 0x80);
			// The final byte carries a full 8 bits, which is why the three groups above it shift
			// by 22, 15 and 8.
			outStream.write(value & 0xff);
		}
	}

	public static String deserializeString(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		int ref = deserializeInt(inBuffer);
		// A low bit of 0 means a reference, and ref >> 1 indexes strings already read in this
		// pass.
		if ((ref & 0x01) == 0)
			return contextDeserialize.getString(ref >> 1);
		int len = ref >> 1;
		// The empty string is never added to the table, which matches the serializer writing it as
		// 0x01 without registering it.
		if (len == 0)
			return "";
		String str = AMFData.readUTF8(inBuffer, len);
		contextDeserialize.addString(str);
		return str;
	}

	public static void serializeZeroLengthString(DataOutputStream outStream) throws IOException
	{
		// The value 0x01 is an inline string of length 0 in U29 form.
		outStream.write(0x01);
	}
}
