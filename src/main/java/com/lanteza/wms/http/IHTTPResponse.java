/*
 * Declares write access to an HTTP response: body stream, headers by name or as int, status code
 * and a flag for HEAD responses.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;
import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public boolean containsHeader(String name);
	public void setHeader(String name, String value);
	public void removeHeader(String name);
	public void setIntHeader(String name, int value);
	public Map getHeaders();
	public String getHeader(String name);
	public void setResponseCode(int statusCode);
	public int getIntHeader(String name);
	public int getHeaderSize();
	/**
	 * Marks a response to a HEAD request, for which implementations may skip the body.
	 */
	public void setHeadResponse(boolean isHead);
	public boolean isHeadResponse();
}
