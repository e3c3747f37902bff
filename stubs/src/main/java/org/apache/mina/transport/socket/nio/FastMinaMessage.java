// Small stand-in for the library type org.apache.mina.transport.socket.nio.FastMinaMessage: only the members called by the project, own code written from its callers.
package org.apache.mina.transport.socket.nio;

import java.util.ArrayList;
import java.util.List;

/**
 * A message written as a list of buffers (gathering write) with its total length.
 */
public class FastMinaMessage
{
	private List buffers = null;
	private long totalLength = 0;

	public FastMinaMessage(List buffers, long totalLength)
	{
		this.buffers = buffers == null ? new ArrayList() : buffers;
		this.totalLength = totalLength;
	}

	public List getBuffers()
	{
		return buffers;
	}

	public long getTotalLength()
	{
		return totalLength;
	}
}
