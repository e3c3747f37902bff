/*
 * Wraps a server response message as an HTTP response, passing header, status and output calls
 * straight through to it. The public constructor initialises the message's HTTP headers, so
 * handlers start with them in place; the no-argument constructor leaves the wrapped message null
 * for a subclass to supply. The HEAD flag is only stored here and not acted on.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements com.lanteza.wms.http.IHTTPResponse
{
	protected RtmpResponseMessage resp = null;
	private boolean headResponse = false;
	
	protected HTTPResponse()
	{
	}
	
	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		resp.initHeadersHTTP();
	}
	
	@Override
	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	@Override
	public boolean containsHeader(String name)
	{
		// Header names are passed unchanged, unlike the request side, which lowercases them.
		return resp.getHeaders().containsKey(name);
	}
	
	@Override
	public void setHeader(String name, String value)
	{
		resp.setHeader(name, value);
	}
	
	@Override
	public void removeHeader(String name){
		resp.removeHeader(name);
	}
	
	@Override
	public void setIntHeader(String name, int value)
	{
		resp.setHeader(name, ""+value);
	}
	
	@Override
	public Map getHeaders()
	{
		return resp.getHeaders();
	}
	
	@Override
	public String getHeader(String name)
	{		
		return resp.getHeaders().get(name);
	}
	
	@Override
	public void setResponseCode(int statusCode)
	{
		resp.setResponseCode(statusCode);
	}
	
	@Override
	public int getIntHeader(String name)
	{
		try
		{
			// Returns 0 when the header is missing or is not a decimal integer.
			String strVal = resp.getHeaders().get(name);
			if (strVal == null)
				return 0;
			
			return Integer.parseInt(strVal);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	@Override
	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}
	
	public RtmpResponseMessage getRTMPResponse()
	{
		return resp;
	}
	
	@Override
	public void setHeadResponse(boolean isHead)
	{
		this.headResponse = isHead;
	}
	
	@Override
	public boolean isHeadResponse()
	{
		return headResponse;
	}
}
