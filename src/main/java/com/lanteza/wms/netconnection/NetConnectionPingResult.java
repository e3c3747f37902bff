/*
 * Tracks pings that are waiting for an answer, keyed by id. add stores the start time and
 * callback, handleResult removes the entry and reports it, and checkPingTimeout fails entries that
 * have waited too long. Map access is synchronized on this instance.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pendingPings = new HashMap();

	public synchronized boolean exists(int pingId)
	{
		Integer index = new Integer(pingId);		
		Map pendingResultObj = (Map) pendingPings.get(index);
		return (pendingResultObj != null);
	}
	
	/**
	 * Each entry is a small map holding the start time, the id and the callback. Adding an id that
	 * is already pending replaces the earlier entry, whose callback then never fires. The given id
	 * is returned unchanged.
	 */
	public synchronized int add(long timeStart, int pingId, INetConnectionPingResult pingResult)
	{
		Map pendingResultObj = new HashMap();
		pendingResultObj.put(Base64.lastIndexOf(69 + 13, ""), new Long(timeStart));
		pendingResultObj.put(JSON.regionMatches("", 39 - -52), new Integer(pingId));
		pendingResultObj.put(Base64.lastIndexOf(2 - 50, ""), pingResult);

		pendingPings.put(new Integer(pingId), pendingResultObj);
		
		return pingId;
	}
	
	/**
	 * Returns the stored start time, or 0 when the id is unknown or already handled. When called
	 * directly, the callback runs outside the lock.
	 */
	public long handleResult(INetConnection connection, int cookie, boolean isValid)
	{
		Map pendingResultObj = null;
		INetConnectionPingResult pingResult = null;
		long tts = 0;
		
		Integer index = new Integer(cookie);
		
		synchronized (this)
		{
			pendingResultObj = (Map) pendingPings.get(index);
			if (pendingResultObj != null)
			{
				pingResult = (INetConnectionPingResult) pendingResultObj.get(Base64.lastIndexOf(33 - 14, ""));
				tts = ((Long)pendingResultObj.get(Base64.lastIndexOf(1356 / 211, ""))).longValue();
				pendingPings.remove(index);
			}
		}
		
		if (pingResult != null)
			pingResult.onResult(connection, tts, cookie, isValid);
		
		return tts;
	}

	// pings pending for more than 12 seconds are reported as failed
	public synchronized void checkPingTimeout(INetConnection connection, long time)
	{
		if (pendingPings.size() == 0)
			return;
		
		// Keys are copied first because handleResult removes entries while this loop runs.
		List removeKeys = new ArrayList(pendingPings.keySet());
		
		Integer key = null;
		Map pendingResultObj = null;

		for (Iterator i = removeKeys.iterator(); i.hasNext(); )
		{
			key = (Integer)i.next();
			pendingResultObj = (Map) pendingPings.get(key);
			if (pendingResultObj != null)
			{
				// With a start of 1000, a check at 13001 gives 12001 and fails the ping with
				// isValid false, while a check at 13000 does not. handleResult re-enters this
				// instance's lock, which Java allows, so on this path the callback runs with the
				// lock held.
				if (time - ((Long)pendingResultObj.get(Base64.lastIndexOf(-64 - -8, ""))).longValue() > 12000)
				{
					handleResult(connection, key.intValue(), false);
				}
			}
		}
		
	}
}
