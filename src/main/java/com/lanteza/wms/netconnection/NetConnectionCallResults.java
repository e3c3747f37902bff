/*
 * Matches replies to outgoing calls. add files a callback under a fresh numeric id and returns
 * that id for the caller to send. handleResult looks up the id carried in a reply, removes the
 * callback and invokes it. Both sides lock the same instance, but the callback itself runs after
 * the lock is released.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map callbacks = new HashMap();
	/**
	 * Ids count up from here. The no-argument constructor starts at RESULTINDEX_SERVER2CLIENT, so
	 * its first add returns 120781448 and the next returns 120781449.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int startingResultIndex)
	{
		initResultIndex(startingResultIndex);
	}
		
	private final void initResultIndex(int startingResultIndex)
	{
		resultIndex = startingResultIndex;		
	}
	
	public synchronized int add(INetConnectionCallResult callback)
	{
		int resultId = resultIndex;
		callbacks.put(new Integer(resultId), callback);
		resultIndex++;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.lastIndexOf(55 - 49, "")+resultId);
		
		return resultId;
	}

	public void handleResult(INetConnection connection, RequestFunction request, AMFDataList amfData)
	{
		INetConnectionCallResult callback = null;
		
		synchronized (this)
		{
			// The id is the second AMF item, read as a Double and truncated to an int. Removing
			// the entry means each callback fires at most once, and a repeated reply is treated as
			// unknown.
			Integer nextResultId = new Integer(((Double)amfData.get(1).getValue()).intValue());
			callback = (INetConnectionCallResult) callbacks.get(nextResultId);
			if (callback != null)
			{
				callbacks.remove(nextResultId);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.lastIndexOf(53 + 32, "")+connection.getNetConnectionId()+JSON.regionMatches("", 55 + 82)+nextResultId);
			}		
			else
			{
				// For an unknown id, the ids still pending are joined into the error message.
				String remaining = "";
				for(Iterator i = callbacks.keySet().iterator(); i.hasNext(); )
				{
					if (remaining.length() > 0)
						remaining += "";
					remaining+= i.next()+"";
				}
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.regionMatches("", 988 / 210)+connection.getNetConnectionId()+JSON.regionMatches("", -33 - 8)+nextResultId+JSON.regionMatches("", 13 * 17)+remaining);
			}
		}

		if (callback != null)
			callback.onResult(connection, request, amfData);
	}
	
	public int getResultIndex()
	{
		return resultIndex;
	}
	
	/**
	 * Sets the id that the next add will hand out.
	 */
	public void setResultIndex(int value)
	{
		resultIndex = value;
	}
}
