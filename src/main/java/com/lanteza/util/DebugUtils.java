/*
 * Renders bytes and exceptions as text for debug output. Offers a multi-row hex dump with offsets
 * and printable characters, single-row and compact hex forms, full or one-line stack traces, and
 * UTC time through TimeUtils. Null buffers print as the text "null", and a null throwable gives an
 * empty string.
 */
package com.lanteza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formatting helpers for debug output (hex dumps, stack traces, times).
 */
public class DebugUtils
{
	private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	private static void appendHex(StringBuilder sb, int b)
	{
		// Masks the high nibble too, so callers may pass a sign-extended byte.
		sb.append(HEX[(b >> 4) & 0x0f]);
		sb.append(HEX[b & 0x0f]);
	}

	public static String formatBytes(byte[] buf)
	{
		if (buf == null)
			return "null";
		return formatBytes(buf, 0, buf.length);
	}

	/**
	 * Hex dump, 16 bytes per row: offset, hex bytes, printable characters.
	 */
	public static String formatBytes(byte[] buf, int offset, int len)
	{
		if (buf == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < len; row += 16)
		{
			// Row offsets count from the offset argument, not from the buffer start, and print as
			// eight zero-padded hex digits; the second row shows 00000010.
			String pos = Integer.toHexString(row);
			for (int i = pos.length(); i < 8; i++)
				sb.append('0');
			sb.append(pos).append(": ");
			StringBuilder chars = new StringBuilder();
			for (int i = 0; i < 16; i++)
			{
				if (row + i < len)
				{
					int b = buf[offset + row + i] & 0xff;
					appendHex(sb, b);
					sb.append(' ');
					// Bytes from 0x20 to 0x7e show as their character; all others show as a dot.
					chars.append((b >= 0x20 && b < 0x7f) ? (char)b : '.');
				}
				else
					sb.append("   ");
				// An extra space after the eighth byte splits each row's hex into two groups of
				// eight.
				if (i == 7)
					sb.append(' ');
			}
			sb.append(' ').append(chars).append('\n');
		}
		return sb.toString();
	}

	public static String formatBytesInSingleRow(byte[] buf, int offset, int len)
	{
		if (buf == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				sb.append(' ');
			appendHex(sb, buf[offset + i] & 0xff);
		}
		return sb.toString();
	}

	public static String formatBytesShort(byte[] buf)
	{
		if (buf == null)
			return "null";
		return formatBytesShort(buf, 0, buf.length);
	}

	/**
	 * Hex bytes without separators.
	 */
	public static String formatBytesShort(byte[] buf, int offset, int len)
	{
		if (buf == null)
			return "null";
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++)
			appendHex(sb, buf[offset + i] & 0xff);
		return sb.toString();
	}

	public static String formatUtcTime(long utcTime)
	{
		return TimeUtils.formatUtcTime(utcTime);
	}

	public static String stackTraceToString(Throwable e)
	{
		if (e == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Exception and its first maxFrames stack frames on one line.
	 */
	public static String stackTraceToSingleLineString(Throwable e, int maxFrames)
	{
		if (e == null)
			return "";
		StringBuilder sb = new StringBuilder(e.toString());
		StackTraceElement[] frames = e.getStackTrace();
		// Stops after maxFrames frames, joined with " | ". Zero or a negative count gives only the
		// exception text.
		for (int i = 0; i < frames.length && i < maxFrames; i++)
			sb.append(" | ").append(frames[i].toString());
		return sb.toString();
	}
}
