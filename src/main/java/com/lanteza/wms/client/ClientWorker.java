/*
 * Drains a client's queue of received request data on whichever thread calls run. Each item is
 * parsed into request functions, and those are then run. When the queue comes up empty, the worker
 * clears its running flag and thread and returns. The running flag and thread field are read and
 * written only under the worker's lock; setRunning lets the starting code mark it busy.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works through the request data queued on a client on a thread of the vhost's pool.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}

	/**
	 * Parses the bytes into messages and runs the complete ones.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int offset, int length)
	{
		// processNextRequest fills the list with the messages found in the bytes. The client is
		// touched after parsing and again after the functions have run.
		List<RequestFunction> requests = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, client, body, offset, length, requests);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, requests);
		client.touch();
	}

	public void run()
	{
		synchronized(this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData data = null;
				synchronized(this)
				{
					// Fetching the next item and clearing running happen under one lock, so
					// running turns false only after the queue was seen empty.
					data = client.getNextRequestData();
					if (data == null)
					{
						running = false;
						thread = null;
						return;
					}
				}
				try
				{
					processNextReq(client.getVHost(), client, data.getBuffer(), data.getOffset(), data.getSize());
				}
				catch (Exception e)
				{
					// An error in one item is logged with the client id, and the loop goes on with
					// the next item.
					WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + client.getClientId(), e);
				}
			}
		}
		finally
		{
			synchronized(this)
			{
				// Also reset when an Error escapes the loop, so the worker does not keep looking
				// busy.
				running = false;
				thread = null;
			}
		}
	}
}
