/*
 * Sends outgoing UDP messages one at a time and in arrival order. handleMessage copies the
 * caller's bytes into a FIFO queue. Only the message that finds no drain running schedules run,
 * either on the executor or inline when there is no executor. run passes each queued message to
 * its sender's handleSendMessage until the queue is empty. It clears running under the same lock
 * as the emptiness check, so a message added meanwhile starts a new drain.
 */
package com.lanteza.wms.transport.udp;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Sends UDP messages of its connections in order on a thread of the given executor
 */
public class UDPSender implements Runnable
{
	class PendingMessage
	{
		IUDPSender sender = null;
		byte[] data = null;

		PendingMessage(IUDPSender sender, byte[] data)
		{
			this.sender = sender;
			this.data = data;
		}
	}

	private Executor executor = null;
	private LinkedList<PendingMessage> queue = new LinkedList<PendingMessage>();
	private boolean running = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] messageBytes, int offset, int length)
	{
		// The copy lets the caller reuse its buffer as soon as this returns.
		byte[] data = new byte[length];
		System.arraycopy(messageBytes, offset, data, 0, length);

		boolean schedule = false;
		synchronized(queue)
		{
			queue.add(new PendingMessage(sender, data));
			if (!running)
			{
				running = true;
				schedule = true;
			}
		}

		if (schedule)
		{
			if (executor != null)
				executor.execute(this);
			else
				run();
		}
	}

	public void run()
	{
		while(true)
		{
			PendingMessage message = null;
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					running = false;
					return;
				}
				message = queue.removeFirst();
			}

			message.sender.handleSendMessage(message.data, 0, message.data.length);
		}
	}

	public int getQueueSize()
	{
		synchronized(queue)
		{
			return queue.size();
		}
	}
}
