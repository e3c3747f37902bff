package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * HTTP response of a streaming session.
 */
public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		super(resp);
	}

	/**
	 * Gives direct access to the wrapped message for calls this class does not forward.
	 */
	public RtmpResponseMessage getRTMPResponse()
	{
		return resp;
	}

	/**
	 * Content length to report when no body is written (HEAD responses).
	 */
	public void setForcedContentLength(long contentLength)
	{
		resp.setForcedContentLength(contentLength);
	}
}
