/*
 * Adds authentication to an RTMP push: it extends the connect query string and inspects the
 * server's reply to connect.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublishRTMPAuthProvider
{
	public String addAuthQueryString(String queryStr);
	public void handleConnectResponse(RequestFunction function, AMFDataList params);
}
