/*
 * Handler registered by name; handleCallback passes it the connection, request and message.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallback
{
	public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params);
}
