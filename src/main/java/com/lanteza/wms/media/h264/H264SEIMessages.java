/*
 * Reads, edits and rewrites the SEI messages of an H.264 access unit whose NAL units carry
 * big-endian length prefixes. extractSEIMessages collects the messages of every SEI unit and tags
 * each one with the index of its unit. Callers then change the list, and injectSEIMessages
 * replaces all SEI units with one unit built from the list. The AMFPacket overloads skip the
 * 5-byte video header in front of the NAL data and copy it unchanged. The modified flag is only
 * stored and returned here.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

public class H264SEIMessages
{
	public static final int NALUNITTYPE_SEI = 6;
	public static final int FLV_VIDEOHEADER_SIZE = 5;

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;
	/**
	 * Number of SEI NAL units seen by extractSEIMessages. Message unit IDs run from 0 to this
	 * count minus one.
	 */
	private int seiUnitCount = 0;

	public H264SEIMessages()
	{
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public H264SEIMessage removeMessage(int index)
	{
		return messages.remove(index);
	}

	/**
	 * Returns the live list, so edits made through it are what buildSEINALUnit writes.
	 */
	public List<H264SEIMessage> getMessages()
	{
		return messages;
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public int getSEIUnitCount()
	{
		return seiUnitCount;
	}

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null || packet.getSize() <= FLV_VIDEOHEADER_SIZE)
			return null;
		return extractSEIMessages(packet.getData(), FLV_VIDEOHEADER_SIZE, packet.getSize() - FLV_VIDEOHEADER_SIZE, nalUnitLen);
	}

	/**
	 * Reads the messages of all SEI NAL units of a length prefixed access unit.
	 */
	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		if (buffer == null || nalUnitLen <= 0)
			return null;
		H264SEIMessages seiMessages = new H264SEIMessages();
		int pos = offset;
		int end = offset + len;
		// Stops at the first length that is zero, negative (top bit set with 4-byte fields) or
		// past the end, and keeps whatever was found before it.
		while (pos + nalUnitLen <= end)
		{
			int nalLen = readLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			if ((buffer[pos] & 0x1f) == NALUNITTYPE_SEI)
			{
				extractSEIMessagesFromSEIUnit(seiMessages, seiMessages.seiUnitCount, buffer, pos, nalLen);
				seiMessages.seiUnitCount++;
			}
			pos += nalLen;
		}
		return seiMessages;
	}

	/**
	 * Parses one SEI NAL unit (with or without its NAL header byte).
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages seiMessages, int seiUnitID, byte[] buffer, int offset, int len)
	{
		if (len <= 0)
			return;
		int start = offset;
		// A first byte that looks like an SEI NAL header (type 6, forbidden bit clear) is skipped,
		// so both whole units and bare SEI payloads can be parsed.
		if ((buffer[start] & 0x1f) == NALUNITTYPE_SEI && (buffer[start] & 0x80) == 0)
			start++;
		// Emulation prevention bytes are removed first, so sizes and payloads count unescaped
		// bytes.
		byte[] rbsp = H264Utils.removeEmulationPrevention(buffer, start, len - (start - offset));
		int pos = 0;
		while (pos < rbsp.length)
		{
			// rbsp trailing bits
			if (rbsp[pos] == (byte)0x80 && pos == rbsp.length - 1)
				break;
			int payloadType = 0;
			// Type and size are sums of 0xff bytes plus one final byte, e.g. ff ff 05 is 515.
			// Running out of data inside either field ends parsing.
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;
			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			// A payload that runs past the unit ends parsing, and messages before it are kept.
			if (pos + payloadSize > rbsp.length)
				break;
			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(seiUnitID);
			seiMessages.addMessage(message);
			pos += payloadSize;
		}
	}

	/**
	 * Builds one SEI NAL unit (header, escaped payload, trailing bits) from all messages.
	 */
	public byte[] buildSEINALUnit()
	{
		int size = 0;
		for (H264SEIMessage message : messages)
			size += message.getSerializedSize();
		// One extra byte holds the 0x80 stop bit after the messages.
		byte[] rbsp = new byte[size + 1];
		int pos = 0;
		for (H264SEIMessage message : messages)
			pos += message.serialize(rbsp, pos);
		rbsp[pos++] = (byte)0x80;
		// Only the message bytes are escaped. The header byte 6 is added afterwards, with
		// nal_ref_idc 0.
		byte[] escaped = H264Utils.addEmulationPrevention(rbsp, 0, pos);
		byte[] nal = new byte[escaped.length + 1];
		nal[0] = (byte)NALUNITTYPE_SEI;
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}

	/**
	 * Copies every non-SEI NAL unit in order and drops all existing SEI units. The rebuilt unit
	 * goes before the first slice (types 1 to 5), or at the end when there is no slice. With an
	 * empty list, SEI units are just removed. Parsing stops at the first bad length, so bytes
	 * after it are lost. Every length field is written with nalUnitLen bytes.
	 */
	private final byte[] rebuild(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 64);
		byte[] seiNAL = messages.isEmpty() ? null : buildSEINALUnit();
		boolean seiWritten = false;
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen <= end)
		{
			int nalLen = readLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = buffer[pos] & 0x1f;
			if (nalType != NALUNITTYPE_SEI)
			{
				// the SEI unit goes ahead of the first slice
				if (!seiWritten && seiNAL != null && nalType >= 1 && nalType <= 5)
				{
					writeNAL(out, seiNAL, 0, seiNAL.length, nalUnitLen);
					seiWritten = true;
				}
				writeNAL(out, buffer, pos, nalLen, nalUnitLen);
			}
			pos += nalLen;
		}
		if (!seiWritten && seiNAL != null)
			writeNAL(out, seiNAL, 0, seiNAL.length, nalUnitLen);
		return out.toByteArray();
	}

	public PacketFragmentList injectSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		byte[] data = rebuild(buffer, offset, len, nalUnitLen);
		PacketFragmentList fragments = new PacketFragmentList();
		// The result is a single fragment over a newly built array.
		fragments.addPacketFragment(new PacketFragment(data, 0, data.length));
		return fragments;
	}

	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		// A packet of exactly 5 bytes has no NAL data. It gets only the new SEI unit, or stays
		// header-only when the list is empty.
		if (packet == null || packet.getSize() < FLV_VIDEOHEADER_SIZE)
			return;
		byte[] data = packet.getData();
		byte[] body = rebuild(data, FLV_VIDEOHEADER_SIZE, packet.getSize() - FLV_VIDEOHEADER_SIZE, nalUnitLen);
		byte[] newData = new byte[FLV_VIDEOHEADER_SIZE + body.length];
		System.arraycopy(data, 0, newData, 0, FLV_VIDEOHEADER_SIZE);
		System.arraycopy(body, 0, newData, FLV_VIDEOHEADER_SIZE, body.length);
		// Replaces the packet's data with a new array that keeps the original 5 header bytes.
		packet.setDataBuffer(newData);
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] buffer, int offset, int len, int nalUnitLen)
	{
		// Writes len big-endian in nalUnitLen bytes, e.g. 300 with 4 bytes becomes 00 00 01 2c.
		for (int i = nalUnitLen - 1; i >= 0; i--)
			out.write((len >> (8 * i)) & 0xff);
		out.write(buffer, offset, len);
	}

	private static int readLength(byte[] buffer, int offset, int size)
	{
		int value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}
}
