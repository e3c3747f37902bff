/*
 * Dispatches an incoming HTTP request to the providers registered on its host port, stopping after
 * the first provider that handles it without throwing. One request wrapper and one response
 * wrapper are built up front and shared by every provider tried, so a provider that throws partway
 * may leave output for the next. Providers implementing IHTTPProvider2 are asked canHandle with
 * the request path; the rest accept every path.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage rtmpReq, RtmpResponseMessage rtmpResp)
	{	
		HostPort hostPort = rtmpReq.getHostPort();
		List<IHTTPProvider> providerList = null;
		// With no host port or no provider list, no provider is called and the response is left
		// untouched.
		if (hostPort != null)
			providerList = hostPort.getHttpProviders();
		if (providerList != null)
		{						
			HTTPRequest httpReq = new HTTPRequest(rtmpReq);
			HTTPResponse httpResp = new HTTPResponse(rtmpResp);
			
			String requestPath = rtmpReq.getPath();
			Iterator<IHTTPProvider> iter = providerList.iterator();
			while (iter.hasNext())
			{
				try
				{
					IHTTPProvider httpProvider = iter.next();
					if (httpProvider == null)
						continue;
					
					boolean canHandle = true;
					if (httpProvider instanceof IHTTPProvider2)
					{
						IHTTPProvider2 httpProvider2 = (IHTTPProvider2)httpProvider;
						canHandle = httpProvider2.canHandle(requestPath);
					}
					
					if (!canHandle)
						continue;
						
					httpProvider.onHTTPRequest(rtmpReq.getVHost(), httpReq, httpResp);
				
					return;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.lastIndexOf(76 + 39, ""), e);
				}
			}
		}
	}
}
