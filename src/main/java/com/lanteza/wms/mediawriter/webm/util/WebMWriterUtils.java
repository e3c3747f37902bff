/*
 * Writes EBML elements onto a WebMWriterOutputStream: each writer emits the element ID, a size,
 * then the payload. Sizes are encoded by vintLength and encodeVint. Master elements either get
 * their size up front from writeGroupStart, or pushGroupStart reserves 8 size bytes that
 * popGroupStart fills in after the children are written, so each push needs a matching pop. A
 * shared SecureRandom supplies random UIDs.
 */
package com.lanteza.wms.mediawriter.webm.util;

import java.security.SecureRandom;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

/**
 * EBML element writing: IDs are written with their length marker bits as given, sizes as variable length integers.
 */
public class WebMWriterUtils
{
	/**
	 * All 56 data bits set; writeSize emits it as 0x01 followed by seven 0xff bytes instead of
	 * computing a length.
	 */
	public static final long SIZE_UNKNOWN = 0x00ffffffffffffffL;
	private static final SecureRandom random = new SecureRandom();

	public static void writeID(WebMWriterOutputStream out, long id)
	{
		// Takes the fewest big-endian bytes that hold the value, up to 4: 0xA3 gives 1 byte and
		// 0x4286 gives 2.
		int len = 1;
		if (id > 0xffffffL)
			len = 4;
		else if (id > 0xffffL)
			len = 3;
		else if (id > 0xffL)
			len = 2;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((id >> (8 * i)) & 0xff));
	}

	/**
	 * Bytes needed for a size value as an EBML variable length integer.
	 */
	public static int vintLength(long value)
	{
		int len = 1;
		// Grows while the value reaches the all-ones pattern of the current width, 2^(7*len) - 1,
		// because that pattern is reserved. So 126 fits in 1 byte, but 127 needs 2. The result is
		// capped at 8.
		while (len < 8 && value >= (1L << (7 * len)) - 1)
			len++;
		return len;
	}

	public static byte[] encodeVint(long value, int len)
	{
		byte[] data = new byte[len];
		// The marker bit sits just above the 7*len data bits. Value 500 with len 2 becomes 500 |
		// 0x4000 = 0x41F4, written as 0x41 0xF4. The caller must choose a len big enough for the
		// value.
		long v = value | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
		{
			data[i] = (byte)(v & 0xff);
			v >>= 8;
		}
		return data;
	}

	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		if (size == SIZE_UNKNOWN)
		{
			out.write(0x01);
			for (int i = 0; i < 7; i++)
				out.write(0xff);
			return;
		}
		out.write(encodeVint(size, vintLength(size)));
	}

	/**
	 * Opens a master element whose size is filled in by popGroupStart.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeID(out, id);
		int sizePosition = out.getPosition();
		// A zero placeholder of 8 bytes is reserved so the later size can be written in place with
		// a fixed width.
		out.write(new byte[8]);
		return new WebMWriterGroupItem(id, sizePosition, 8, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem group)
	{
		// Counts everything written since the placeholder. 300 content bytes become 0x01 00 00 00
		// 00 00 01 2C over the reserved bytes.
		long size = out.getPosition() - group.getDataPosition();
		byte[] sizeBytes = encodeVint(size, group.getSizeLength());
		out.writeAt(group.getSizePosition(), sizeBytes, 0, sizeBytes.length);
	}

	/**
	 * Writes a master element header with a given (or unknown) size.
	 */
	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeID(out, id);
		writeSize(out, size);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		// Uses the fewest bytes that hold the value, and at least one: 0 writes a single 0x00, and
		// 0x1234 writes 0x12 0x34 with size 2.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeID(out, id);
		writeSize(out, len);
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >>> (8 * i)) & 0xff));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// The 32-bit mask makes a negative int count as unsigned, so -1 is written as 0xFFFFFFFF
		// in 4 bytes.
		writeUnsignedLong(out, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		writeID(out, id);
		writeSize(out, 8);
		long bits = Double.doubleToLongBits(value);
		for (int i = 7; i >= 0; i--)
			out.write((int)((bits >> (8 * i)) & 0xff));
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		byte[] data = null;
		try
		{
			// A null string, or a failed encoding, produces an element with size 0.
			data = (value == null ? "" : value).getBytes("UTF-8");
		}
		catch (Exception e)
		{
			data = new byte[0];
		}
		writeBytes(out, id, data);
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] data)
	{
		writeID(out, id);
		int len = data == null ? 0 : data.length;
		writeSize(out, len);
		if (len > 0)
			out.write(data, 0, len);
	}

	/**
	 * A random identifier of 8 bytes (track UID).
	 */
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		// len must be at least 1, because the first byte is forced odd below.
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// a UID is never 0
		uuid[0] |= 0x01;
		return uuid;
	}
}
