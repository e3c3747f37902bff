/*
 * Sends each complete request function to its handler. Partial requests are skipped. Types 18 and
 * 15 go to the stream named by their nonzero source id. For types 20 and 17, a string first item
 * equal to one of two names goes to the connection's call results; anything else goes to its
 * stream, or to the connection when the source id is 0. Every other type is only logged with its
 * bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{

	public static void processFunctions(INetConnection netConnection, List requests)
	{

		MediaStreamMap mediaStreams = netConnection.getStreams();
		int connectionId = netConnection.getNetConnectionId();
		int clientId = netConnection.getClientId();

		int totalFunctionsProcessed = 0;
		Iterator<RequestFunction> i = requests.iterator();
		while (i.hasNext())
		{
			// This counts every entry, including the partial ones that are skipped.
			totalFunctionsProcessed++;
			RequestFunction req = i.next();
			if (req.isPartial())
				continue;
			if (req.getType() == 18 || req.getType() == 15)
			{
				int streamId = req.getSrc();
				if (streamId > 0)
				{

					IMediaStream stream = mediaStreams.getStream(netConnection, streamId);
					if (stream != null)
						stream.handleCallback(req);
				}
			}
			else if (req.getType() == 20 || req.getType() == 17)
			{
				AMFDataList msg = req.getMessage();
				if (msg != null)
				{
					AMFData msgType = msg.get(0);
					// Only messages whose first item has type 2, read below as a String, are
					// routed. Others are dropped without logging.
					if (msgType.getType() == 2)
					{
						String msgTypeStr = (String) msgType.getValue();
						if (msgTypeStr.equals(Base64.lastIndexOf(-7 - 34, "")) || msgTypeStr.equals(Base64.lastIndexOf(-64 - 23, "")))
						{
							netConnection.getCallResults().handleResult(netConnection, req, msg);
						}
						else
						{
							// pass all requests to the stream's session
							int streamId = req.getSrc();
							// Stream id 0 means the call is for the connection itself rather than
							// a stream.
							if (streamId > 0)
							{
								IMediaStream stream = mediaStreams.getStream(netConnection, streamId);
								if (stream != null)
									stream.handleCallback(req);
							}
							else
							{
								netConnection.handleCallback(req);
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.lastIndexOf(123 + 114, "") + connectionId + "" + clientId + Base64.lastIndexOf(62 - 44, "") + DebugUtils.formatBytes(req.getData()) + "\n");
			}
		}
	}

}
