/*
 * Keeps per-connection state for the WOWZ framing. It decodes and encodes compact message headers,
 * turning relative timecodes into absolute ones per cid, and it wraps outgoing payloads between a
 * one-time start message and periodic info messages. Sending runs wrapWrite, then sendStart,
 * writeHeader, the payload and sendStop, and the message and byte counters live here under the
 * session's lock. Incoming data goes through parseHeader and then handleMessage or
 * handleProtocolMessage, where a start message must carry this session's version and sets the
 * receive intervals.
 */
package com.lanteza.wms.protocol.wowz;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * State of a WOWZ framed connection: compact message headers (see WOWZHeader.updateFlags) and the periodic
 * start/info protocol messages.
 *
 * Header layout: flags(1) type(1) cid(1, 2 with flag 0x01) size(2, 4 with 0x02)
 * timecode(absolute 0x08: 4, 8 with 0x04; relative: 1, 4 with 0x04) src(1, 4 with 0x10); 0x20 marks a protocol message.
 */
public class WOWZSession
{
	public static final int DIRECTION_SEND = 0;
	public static final int DIRECTION_RECEIVE = 1;

	private int version = 1;
	private int direction = DIRECTION_SEND;
	/**
	 * Holds the last absolute timecode parseHeader saw for each cid; relative timecodes are added
	 * to it.
	 */
	private Map<Integer, Long> lastTimecodes = new HashMap<Integer, Long>();

	private boolean startSent = false;
	/**
	 * Defaults advertised in the start message: an info message after 250 sent messages or after
	 * 2500 ms, whichever comes first.
	 */
	private int sendMsgInterval = 250;
	private int sendTimeInterval = 2500;
	private int recvMsgInterval = 250;
	private int recvTimeInterval = 2500;
	private long sendCount = 0;
	private long sendBytes = 0;
	private long sendInfoIndex = 0;
	private long lastInfoCount = 0;
	private long lastInfoTime = System.currentTimeMillis();
	private long recvCount = 0;
	private long recvBytes = 0;

	public WOWZSession(int version, int direction)
	{
		this.version = version;
		this.direction = direction;
	}

	public int getVersion()
	{
		return version;
	}

	public int getDirection()
	{
		return direction;
	}

	/**
	 * Counts the flags and type bytes as 2, then adds each field's width from the flag bits.
	 * Example: flags 0x08 give 2 + 1 + 2 + 4 + 1 = 10 bytes, and flags 0x00 give 7.
	 */
	public int getHeaderSize(byte flags)
	{
		int size = 2;
		size += ((flags & 0x01) != 0) ? 2 : 1;
		size += ((flags & 0x02) != 0) ? 4 : 2;
		if ((flags & 0x08) != 0)
			size += ((flags & 0x04) != 0) ? 8 : 4;
		else
			size += ((flags & 0x04) != 0) ? 4 : 1;
		size += ((flags & 0x10) != 0) ? 4 : 1;
		return size;
	}

	/**
	 * Big-endian read of len bytes, from 1 to 8.
	 */
	private static long readValue(byte[] data, int pos, int len)
	{
		long value = 0;
		for(int i=0;i<len;i++)
			value = (value << 8) | (data[pos + i] & 0xFF);
		return value;
	}

	/**
	 * Writes the low len bytes of value big-endian and drops the higher bytes, so 0x1234 with len
	 * 1 writes 0x34.
	 */
	private static int writeValue(OutputStream out, long value, int len) throws IOException
	{
		for(int i=len-1;i>=0;i--)
			out.write((int)((value >> (i * 8)) & 0xFF));
		return len;
	}

	public synchronized WOWZHeader parseHeader(byte[] data, int offset, int len)
	{
		// Returns null while the header is incomplete, so the caller can wait for more bytes; in
		// that case no timecode state changes.
		if (len < 1)
			return null;
		byte flags = data[offset];
		int headerSize = getHeaderSize(flags);
		if (len < headerSize)
			return null;

		WOWZHeader hdr = new WOWZHeader();
		hdr.flags = flags;
		int pos = offset + 1;
		hdr.type = data[pos++] & 0xFF;
		int cidLen = ((flags & 0x01) != 0) ? 2 : 1;
		hdr.cid = (int)readValue(data, pos, cidLen);
		pos += cidLen;
		int sizeLen = ((flags & 0x02) != 0) ? 4 : 2;
		hdr.size = (int)readValue(data, pos, sizeLen);
		pos += sizeLen;
		hdr.isTimecodeAbs = (flags & 0x08) != 0;
		int tcLen = hdr.isTimecodeAbs ? (((flags & 0x04) != 0) ? 8 : 4) : (((flags & 0x04) != 0) ? 4 : 1);
		long tc = readValue(data, pos, tcLen);
		pos += tcLen;
		Integer cidKey = Integer.valueOf(hdr.cid);
		if (!hdr.isTimecodeAbs)
		{
			Long last = lastTimecodes.get(cidKey);
			// A relative timecode is a delta on the cid's previous timecode, starting from 0 for
			// an unseen cid. Example: a last timecode of 1000 and a delta of 40 give 1040, which
			// becomes the new base. Each header must therefore be parsed exactly once, in stream
			// order.
			tc += (last == null ? 0 : last.longValue());
		}
		hdr.timecode = tc;
		lastTimecodes.put(cidKey, Long.valueOf(tc));
		int srcLen = ((flags & 0x10) != 0) ? 4 : 1;
		hdr.src = (int)readValue(data, pos, srcLen);
		hdr.isProtocol = (flags & 0x20) != 0;
		return hdr;
	}

	/**
	 * Writes the timecode field as stored in hdr, at the width the flags pick. It keeps no per-cid
	 * state, so a relative header must already carry its delta. Returns the byte count, which
	 * equals getHeaderSize(flags). I/O errors surface as RuntimeException.
	 */
	public int writeHeader(OutputStream out, WOWZHeader hdr)
	{
		try
		{
			byte flags = hdr.flags;
			int written = 0;
			out.write(flags);
			written++;
			out.write(hdr.type & 0xFF);
			written++;
			written += writeValue(out, hdr.cid, ((flags & 0x01) != 0) ? 2 : 1);
			written += writeValue(out, hdr.size, ((flags & 0x02) != 0) ? 4 : 2);
			if ((flags & 0x08) != 0)
				written += writeValue(out, hdr.timecode, ((flags & 0x04) != 0) ? 8 : 4);
			else
				written += writeValue(out, hdr.timecode, ((flags & 0x04) != 0) ? 4 : 1);
			written += writeValue(out, hdr.src, ((flags & 0x10) != 0) ? 4 : 1);
			return written;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private int writeProtocolMessage(OutputStream out, WOWZProtocolMsgBase msg, int size)
	{
		// Serializes msg into a buffer of the given capacity and frames it as an absolute-timecode
		// protocol message whose size is the serialized length. Returns the header bytes plus the
		// payload bytes.
		byte[] data = new byte[size];
		int len = msg.serialize(data, 0);
		WOWZHeader hdr = new WOWZHeader();
		hdr.isProtocol = true;
		hdr.isTimecodeAbs = true;
		hdr.size = len;
		hdr.updateFlags();
		int written = writeHeader(out, hdr);
		try
		{
			out.write(data, 0, len);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return written + len;
	}

	/**
	 * Called before a message is written: the first call sends the start message.
	 */
	public synchronized int sendStart(OutputStream out)
	{
		if (startSent)
			return 0;
		startSent = true;
		WOWZProtocolMsgStart start = new WOWZProtocolMsgStart();
		start.version = version;
		start.sendMsgInterval = sendMsgInterval;
		start.sendTimeInterval = sendTimeInterval;
		start.recvMsgInterval = recvMsgInterval;
		start.recvTimeInterval = recvTimeInterval;
		return writeProtocolMessage(out, start, WOWZProtocolMsgStart.SIZE);
	}

	/**
	 * Called after a message is written: counts it and sends an info message when an interval is reached.
	 */
	public synchronized int sendStop(OutputStream out)
	{
		sendCount++;
		long now = System.currentTimeMillis();
		// An info message goes out once sendMsgInterval messages have been sent since the last
		// one, or once sendTimeInterval ms have passed. The time rule is checked only when
		// sendStop is called. Example: with 250/2500, the 250th message triggers an info message
		// even within 2.5 s.
		if (sendCount - lastInfoCount < sendMsgInterval && now - lastInfoTime < sendTimeInterval)
			return 0;
		lastInfoCount = sendCount;
		lastInfoTime = now;
		WOWZProtocolMsgInfo info = new WOWZProtocolMsgInfo();
		info.version = version;
		info.direction = DIRECTION_SEND;
		// Each info message gets the next index, starting at 0; bytes counts payload bytes only,
		// not headers.
		info.index = sendInfoIndex++;
		info.time = now;
		info.bytes = sendBytes;
		info.count = sendCount;
		return writeProtocolMessage(out, info, WOWZProtocolMsgInfo.SIZE);
	}

	/**
	 * Writes raw bytes as one message of type 0.
	 */
	public synchronized int wrapWrite(OutputStream out, byte[] data, int offset, int len)
	{
		WOWZHeader hdr = new WOWZHeader();
		hdr.isTimecodeAbs = true;
		hdr.size = len;
		hdr.updateFlags();
		// The start message must come before the first framed message. sendStop runs after
		// sendBytes is updated, so the info message includes this payload.
		int written = sendStart(out);
		written += writeHeader(out, hdr);
		try
		{
			out.write(data, offset, len);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		written += len;
		sendBytes += len;
		written += sendStop(out);
		return written;
	}

	public synchronized WOWZProtocolMsgResponse handleMessage(WOWZHeader hdr, byte[] data, int offset, int len)
	{
		// Plain messages are only counted; the response keeps ACTION_NONE.
		recvCount++;
		recvBytes += len;
		return new WOWZProtocolMsgResponse();
	}

	public synchronized WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader hdr, byte[] data, int offset, int len)
	{
		WOWZProtocolMsgBase base = WOWZProtocolMsgBase.parse(data, offset, len);
		if (base == null)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "protocol message too short: " + len);

		// Message id 1 is a start message and id 2 an info message; any other id is accepted with
		// ACTION_NONE. Each known message is checked against its fixed SIZE before decoding, and a
		// short one closes the connection.
		if (base.msgId == 1)
		{
			if (len < WOWZProtocolMsgStart.SIZE)
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "start message too short: " + len);
			WOWZProtocolMsgStart start = new WOWZProtocolMsgStart();
			start.deserialize(data, offset);
			// A peer with a different version is rejected with ACTION_CLOSE.
			if (start.version != version)
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "version mismatch: " + start.version + "/" + version);
			// the other side's send intervals are our receive intervals
			recvMsgInterval = start.sendMsgInterval;
			recvTimeInterval = start.sendTimeInterval;
		}
		else if (base.msgId == 2)
		{
			if (len < WOWZProtocolMsgInfo.SIZE)
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "info message too short: " + len);
			WOWZProtocolMsgInfo info = new WOWZProtocolMsgInfo();
			info.deserialize(data, offset);
		}
		return new WOWZProtocolMsgResponse();
	}

	public synchronized long getRecvCount()
	{
		return recvCount;
	}

	public synchronized long getRecvBytes()
	{
		return recvBytes;
	}
}
