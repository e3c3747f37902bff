/*
 * Builds one outgoing RTMP message and writes it out as chunks. A create method picks the content
 * and message type: either an AMF body list, which addBody or setBody can extend, or a ready
 * payload of bytes. Raw bytes from addBytes go out ahead of the message, untouched. Type,
 * timecode, message stream id (src) and chunk stream id (retAMFNumber) fill the chunk header. The
 * client's object encoding picks the AMF0 or AMF3 message types unless forceAMF0 is set, and the
 * body is serialized only when write runs.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One outgoing RTMP message: either an AMF body (command/data message) or pre-formatted raw bytes.
 */
public class ResponseFunction
{
	public static final int DEFAULT_CHUNK_STREAM_ID = 3;

	private IClient client = null;
	private INetConnection netConnection = null;
	private IMediaStream stream = null;
	private AMFObj amfObj = null;

	private AMFDataList body = null;
	private ByteArrayOutputStream rawBytes = null;
	private byte[] payload = null;
	private boolean forceAMF0 = false;
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;

	private int src = 0;
	/**
	 * RTMP message type id; 20 is the AMF0 command message type, kept until a create method or
	 * setType changes it.
	 */
	private int type = 20;
	private long timecode = 0;
	/**
	 * Chunk stream id that write puts in every basic header of this message.
	 */
	private int retAMFNumber = DEFAULT_CHUNK_STREAM_ID;

	/**
	 * When set, ResponseFunctions.output ends its pass after writing this message.
	 */
	public boolean doBreak = false;

	public ResponseFunction(IClient client)
	{
		this.client = client;
		if (client != null)
			this.objectEncoding = client.getObjectEncoding();
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * The AMFObj's id becomes the chunk stream id of the reply.
	 */
	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		this.amfObj = amfObj;
		if (amfObj != null)
			this.retAMFNumber = amfObj.getId();
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream == null ? null : stream.getClient());
		this.stream = stream;
		this.amfObj = amfObj;
		if (amfObj != null)
			this.retAMFNumber = amfObj.getId();
	}

	public IClient getClient()
	{
		return client;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public AMFObj getAmfObj()
	{
		return amfObj;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public boolean isForceAMF0()
	{
		return forceAMF0;
	}

	/**
	 * forceAMF0 overrides an AMF3 client, so command and status messages then use the AMF0 types.
	 */
	private boolean isAMF3()
	{
		return !forceAMF0 && objectEncoding == AMFData.OBJECT_ENCODING_AMF3;
	}

	/**
	 * Command message: name, transaction id, null command object; arguments follow with addBody.
	 */
	public void createDefaultMessage(String name, double transactionId)
	{
		// Replaces any earlier body; later addBody calls append the command arguments after these
		// three items.
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		body.add(new AMFDataItem());
		// 17 is the AMF3 command type and 20 the AMF0 one.
		type = isAMF3() ? 17 : 20;
	}

	public void createDefaultMessage(String name, int transactionId)
	{
		createDefaultMessage(name, (double)transactionId);
	}

	/**
	 * Data message carrying a status name; values follow with addBody.
	 */
	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		// 15 and 18 are the AMF3 and AMF0 data message types.
		type = isAMF3() ? 15 : 18;
	}

	public void createSeekMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		// Always the AMF0 data type, whatever the client's encoding.
		type = 18;
	}

	/**
	 * Shared object message built by the caller.
	 */
	public void createSOMessage(byte[] data, int encoding)
	{
		// Clearing the body makes getPayload return these bytes; 16 and 19 are the AMF3 and AMF0
		// shared object types.
		body = null;
		payload = data;
		type = (encoding == AMFData.OBJECT_ENCODING_AMF3) ? 16 : 19;
	}

	public void createBroadcastMessage(java.nio.ByteBuffer data)
	{
		body = null;
		// Reads through a duplicate so the caller's buffer position does not move; only the
		// remaining bytes are copied, and the type is left as it was.
		java.nio.ByteBuffer dup = data.duplicate();
		byte[] bytes = new byte[dup.remaining()];
		dup.get(bytes);
		payload = bytes;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	/**
	 * Replaces the body item at index (e.g. the command object at index 2).
	 */
	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Pads with empty items so set stays in range: index 3 on a one-item body adds three
		// items, then replaces the last of them.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public AMFDataList getBody()
	{
		return body;
	}

	/**
	 * Raw bytes that are sent as they are (already framed).
	 */
	public void addBytes(byte[] bytes)
	{
		// Even a null argument creates the stream, so write then takes its raw branch and writes
		// zero bytes.
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		if (bytes != null)
			rawBytes.write(bytes, 0, bytes.length);
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode(int timecode)
	{
		this.timecode = timecode;
	}

	public int getRetAMFNumber()
	{
		return retAMFNumber;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	private byte[] getPayload()
	{
		if (body != null)
		{
			// AMF0 values; objects switch to AMF3 when the client speaks AMF3
			AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
			// For the AMF3 types 17 and 15, serialize targets AMF3 and is also handed a single
			// zero byte.
			if (type == 17 || type == 15)
			{
				context.setTargetEncoding(AMFData.OBJECT_ENCODING_AMF3);
				return body.serialize(context, new byte[] {0});
			}
			return body.serialize(context);
		}
		if (payload != null)
			return payload;
		return new byte[0];
	}

	private static int writeBasicHeader(OutputStream out, int fmt, int csid) throws IOException
	{
		// RTMP basic header with fmt in the top two bits. Ids below 64 fit in one byte (fmt 0, id
		// 3 gives 0x03). Ids below 320 take a second byte holding id-64 (id 100 gives 0x00, 36).
		// Larger ids use marker 1 and id-64 in two little-endian bytes (id 400 gives 0x01, 0x50,
		// 0x01). Returns the number of bytes written.
		if (csid < 64)
		{
			out.write((fmt << 6) | csid);
			return 1;
		}
		else if (csid < 320)
		{
			out.write(fmt << 6);
			out.write(csid - 64);
			return 2;
		}
		out.write((fmt << 6) | 1);
		out.write((csid - 64) & 0xFF);
		out.write(((csid - 64) >> 8) & 0xFF);
		return 3;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	/**
	 * Writes the message as RTMP chunks.
	 *
	 * @param out output stream
	 * @param fullHeader true: first chunk carries the full header (with message stream id), false: the stream id is left out
	 * @param chunkSize send chunk size
	 * @return bytes written
	 */
	public int write(OutputStream out, boolean fullHeader, int chunkSize)
	{
		int written = 0;
		try
		{
			if (rawBytes != null)
			{
				byte[] raw = rawBytes.toByteArray();
				out.write(raw);
				written += raw.length;
			}

			// With neither a body nor a payload, only the raw bytes are sent and no chunk header
			// is written.
			if (body == null && payload == null)
				return written;

			byte[] data = getPayload();
			// A chunk size of zero or less falls back to 128, the RTMP default.
			if (chunkSize <= 0)
				chunkSize = 128;

			// Treats the timecode as unsigned 32 bits. At 0xFFFFFF (16,777,215) or more, the
			// 24-bit field holds 0xFFFFFF and the full value follows as four big-endian bytes;
			// 20,000,000 is sent this way.
			long tc = timecode & 0xFFFFFFFFL;
			boolean extended = tc >= 0xFFFFFF;
			int csid = retAMFNumber;

			// fmt 0 carries the message stream id and fmt 1 leaves it out; both send the
			// timestamp, length and type.
			written += writeBasicHeader(out, fullHeader ? 0 : 1, csid);
			int tc24 = extended ? 0xFFFFFF : (int)tc;
			out.write((tc24 >> 16) & 0xFF);
			out.write((tc24 >> 8) & 0xFF);
			out.write(tc24 & 0xFF);
			out.write((data.length >> 16) & 0xFF);
			out.write((data.length >> 8) & 0xFF);
			out.write(data.length & 0xFF);
			out.write(type & 0xFF);
			// Three timestamp bytes, three length bytes and one type byte.
			written += 7;
			if (fullHeader)
			{
				// message stream id, little endian
				out.write(src & 0xFF);
				out.write((src >> 8) & 0xFF);
				out.write((src >> 16) & 0xFF);
				out.write((src >> 24) & 0xFF);
				written += 4;
			}
			if (extended)
			{
				out.write((int)((tc >> 24) & 0xFF));
				out.write((int)((tc >> 16) & 0xFF));
				out.write((int)((tc >> 8) & 0xFF));
				out.write((int)(tc & 0xFF));
				written += 4;
			}

			// Splits the payload into chunks of chunkSize. 300 bytes at 128 give chunks of 128,
			// 128 and 44, and the last two each get a fmt 3 header plus, when extended, the
			// timestamp again.
			int pos = 0;
			while (pos < data.length)
			{
				if (pos > 0)
				{
					written += writeBasicHeader(out, 3, csid);
					if (extended)
					{
						out.write((int)((tc >> 24) & 0xFF));
						out.write((int)((tc >> 16) & 0xFF));
						out.write((int)((tc >> 8) & 0xFF));
						out.write((int)(tc & 0xFF));
						written += 4;
					}
				}
				int len = Math.min(chunkSize, data.length - pos);
				out.write(data, pos, len);
				pos += len;
				written += len;
			}
		}
		catch (IOException e)
		{
			// I/O failures reach the caller unchecked; bytes already written stay written.
			throw new RuntimeException(e);
		}
		return written;
	}
}
