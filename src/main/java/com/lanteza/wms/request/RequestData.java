/*
 * Value object holding a MINA buffer, the offset and size of the received bytes within it, and a
 * call stack list, passed on for later processing.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Received bytes of a client waiting for its worker.
 */
public class RequestData
{
	private ByteBuffer buffer = null;
	private int offset = 0;
	private int size = 0;
	private List callStack = null;

	public RequestData(ByteBuffer buffer, int offset, int size, List callStack)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.size = size;
		this.callStack = callStack;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	public List getCallStack()
	{
		return callStack;
	}
}
