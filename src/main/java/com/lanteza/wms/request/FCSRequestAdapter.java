/*
 * Answers identification requests over HTTP-tunnelled RTMP by writing the configured text as UTF-8
 * with a success status. If there is no host port, or the chosen text is not configured, it
 * answers not found and writes no body. Any exception is logged and not rethrown.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.io.OutputStream;

/**
 * Answers the identification requests of tunnelled RTMP (fcs ident and ident2) with the host port's configured responses.
 */
public class FCSRequestAdapter
{
	public static final String IDENT2 = "ident2";

	public static void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			HostPort hostPort = rtmpRequest.getHostPort();
			String command = rtmpRequest.getFcsCommand();
			String identResponse = null;
			if (hostPort != null)
			{
				// The match ignores case and checks only the start of the command: "IDENT2" and
				// "ident2/x" both select the ident2 text, while "ident" and a null command select
				// the plain text.
				if (command != null && command.toLowerCase().startsWith(IDENT2))
					identResponse = hostPort.getHTTPIdent2Response();
				else
					identResponse = hostPort.getHTTPIdentResponse();
			}

			if (identResponse == null)
			{
				rtmpResponse.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
				return;
			}

			rtmpResponse.setResponseCode(RtmpResponseMessage.HTTP_STATUS_SUCCESS);
			OutputStream out = rtmpResponse.getOutputStream();
			out.write(identResponse.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FCSRequestAdapter.class).error("FCSRequestAdapter.service", e);
		}
	}
}
