package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Queue of messages waiting to be sent to a client.
 */
public class ResponseFunctions
{
	private LinkedList<ResponseFunction> functions = new LinkedList<ResponseFunction>();

	public ResponseFunctions()
	{
	}

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return !functions.isEmpty();
	}

	public synchronized int size()
	{
		return functions.size();
	}

	/**
	 * Writes the queued messages. A message marked doBreak ends this pass; the rest stay queued.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		int written = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized(this)
			{
				if (functions.isEmpty())
					break;
				function = functions.removeFirst();
			}
			written += function.write(out, chunkSize);
			// The doBreak message itself is sent before the pass stops.
			if (function.doBreak)
				break;
		}
		return written;
	}
}
