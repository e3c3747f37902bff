/*
 * Pairs each server-to-client call with a callback. add stores the callback under the next id and
 * returns that id. handleResult reads the id from the answer, removes the callback and runs it, so
 * each callback runs at most once.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Pending results of server to client calls, by transaction id.
 */
public class ClientCallResults
{
	/**
	 * Ids start at 1 and go up by one with each add; setResultIndex moves the next id.
	 */
	public static final int RESULTINDEX_DEFAULT = 1;

	private Map<Integer, IModuleCallResult> callbacks = new HashMap<Integer, IModuleCallResult>();
	private int resultIndex = RESULTINDEX_DEFAULT;

	public synchronized int add(IModuleCallResult callback)
	{
		int resultId = resultIndex;
		callbacks.put(Integer.valueOf(resultId), callback);
		resultIndex++;
		return resultId;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult callback = null;
		synchronized(this)
		{
			// The id is the second entry of the answer's parameter list, sent as a number and cut
			// to an int; unknown ids are only logged.
			Integer resultId = Integer.valueOf((int)params.getDouble(1));
			callback = callbacks.remove(resultId);
			if (callback == null)
				WMSLoggerFactory.getLogger(ClientCallResults.class).debug("No call result handler: " + client.getClientId() + ":" + resultId);
		}
		// The callback runs outside the lock, so other threads can add or answer calls while it
		// works.
		if (callback != null)
			callback.onResult(client, function, params);
	}

	public synchronized int getResultIndex()
	{
		return resultIndex;
	}

	public synchronized void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
