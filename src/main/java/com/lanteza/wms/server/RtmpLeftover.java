package com.lanteza.wms.server;

/**
 * Bytes of a message that could not be processed yet.
 */
public class RtmpLeftover
{
	/**
	 * The pending bytes are buffer[offset] to buffer[offset+len-1]; the constructor keeps the
	 * array itself, not a copy.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public RtmpLeftover()
	{
	}

	public RtmpLeftover(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
