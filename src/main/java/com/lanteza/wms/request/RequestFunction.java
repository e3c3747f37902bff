/*
 * Collects one incoming RTMP message: header values set by the reader, and body bytes appended in
 * pieces by addData until dataLen reaches size. getMessage parses the body into an AMFDataList
 * once and caches it, and every appended chunk clears that cache. The data methods are
 * synchronized, so appending and reading from different threads do not interleave.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	public RequestFunction()
	{
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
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

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public synchronized void addData(byte[] buffer, int offset, int len)
	{
		if (len <= 0)
			return;
		int needed = dataLen + len;
		if (data == null || data.length < needed)
		{
			// Allocates at least the declared size, so a message arriving in chunks usually
			// allocates only once: size 300 with a first chunk of 128 bytes gives a 300-byte
			// array.
			byte[] newData = new byte[Math.max(needed, size)];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		message = null;
	}

	public synchronized byte[] getData()
	{
		if (data == null)
			return new byte[0];
		// When the array is exactly full it is returned without copying, so the caller shares it
		// with this object.
		if (data.length == dataLen)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	public synchronized int getDataLen()
	{
		return dataLen;
	}

	public synchronized boolean isPartial()
	{
		// size is the expected body length, and the message stays partial until that many bytes
		// have arrived.
		return dataLen < size;
	}

	/**
	 * Message body as AMF list. AMF3 command (17) and AMF3 data (15) messages carry one leading format byte.
	 */
	public synchronized AMFDataList getMessage()
	{
		if (message == null && data != null)
		{
			int offset = 0;
			// Example: a type 17 body of 50 bytes is parsed from byte 1, 49 bytes long; an empty
			// body keeps offset 0.
			if ((type == 17 || type == 15) && dataLen > 0)
				offset = 1;
			message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}
}
