/*
 * Keeps the pings sent to a client by ping id, with their send time and callback. handleResult
 * removes a ping when its answer arrives and calls its callback. checkPingTimeout fails the pings
 * older than PING_TIMEOUT through the same path with isValid false.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pings sent to a client waiting for their answer; unanswered pings fail after PING_TIMEOUT.
 */
public class ClientPingResults
{
	public static final long PING_TIMEOUT = 12000;

	class PendingPing
	{
		long timeStart = 0;
		IModulePingResult pingResult = null;
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	public synchronized int add(long timeStart, int pingId, IModulePingResult pingResult)
	{
		PendingPing pending = new PendingPing();
		pending.timeStart = timeStart;
		pending.pingResult = pingResult;
		// A second add with the same id replaces the earlier ping, and the earlier callback then
		// never runs.
		pendingPings.put(Integer.valueOf(pingId), pending);
		return pingId;
	}

	/**
	 * Returns the ping's start time, or 0 when the id is unknown or already handled, so an answer
	 * arriving after a timeout does nothing.
	 */
	public long handleResult(Client client, int pingId, boolean isValid)
	{
		PendingPing pending = null;
		synchronized(this)
		{
			pending = pendingPings.remove(Integer.valueOf(pingId));
		}
		if (pending == null)
			return 0;
		if (pending.pingResult != null)
			pending.pingResult.onResult(client, pending.timeStart, pingId, isValid);
		return pending.timeStart;
	}

	public void checkPingTimeout(Client client, long time)
	{
		// Expired ids are collected under the lock and handled afterwards, so the callbacks run
		// outside it and handleResult can take the lock again.
		List<Integer> expired = new ArrayList<Integer>();
		synchronized(this)
		{
			for(Map.Entry<Integer, PendingPing> entry : pendingPings.entrySet())
			{
				// A ping started at 1000 and checked at 13001 gives 12001 > 12000, so it fails;
				// checked at 13000, it is kept.
				if (time - entry.getValue().timeStart > PING_TIMEOUT)
					expired.add(entry.getKey());
			}
		}
		for(Integer pingId : expired)
			handleResult(client, pingId.intValue(), false);
	}
}
