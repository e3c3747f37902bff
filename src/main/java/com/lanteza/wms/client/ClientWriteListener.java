/*
 * Moves response trackers through three slots as responses are written. Notes gathered in the
 * pending tracker travel with the next response that starts writing, and when that response stops,
 * its tracker becomes the last one. Every slot change is synchronized.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Follows the responses written to a client: the tracker being filled for the next response and the last one written.
 */
public class ClientWriteListener implements IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = new ClientResponseTracker();
	private ClientResponseTracker writingTracker = null;
	private ClientResponseTracker lastTracker = null;

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	public Client getClient()
	{
		return client;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
		// The pending tracker takes the response's content length, and a fresh tracker replaces it
		// for the following response.
		writingTracker = pendingTracker;
		writingTracker.setSize(response.getContentLength());
		pendingTracker = new ClientResponseTracker();
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		if (writingTracker != null)
		{
			// The whole size is recorded as sent; a stop with no write in progress is ignored.
			writingTracker.setSent(writingTracker.getSize());
			lastTracker = writingTracker;
			writingTracker = null;
		}
	}
}
