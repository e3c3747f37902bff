/*
 * Counts the responses being written for an RTP session; all methods lock the instance.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Follows the responses written for an RTP session; unhooked when the session shuts down
 */
public class RTPWriteListener implements IResponseListener
{
	private RTPSession rtpSession = null;
	private int pendingResponses = 0;

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public synchronized RTPSession getRTPSession()
	{
		return rtpSession;
	}

	/**
	 * After this, getRTPSession returns null and new write starts are no longer counted.
	 */
	public synchronized void unhook()
	{
		rtpSession = null;
	}

	/**
	 * Counts only while hooked to a session.
	 */
	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
		if (rtpSession != null)
			pendingResponses++;
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		// The guard keeps the count from going negative when a stop has no counted start, for
		// example after unhook.
		if (pendingResponses > 0)
			pendingResponses--;
	}

	public synchronized int getPendingResponses()
	{
		return pendingResponses;
	}
}
