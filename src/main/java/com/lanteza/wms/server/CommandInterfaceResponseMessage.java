package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A command interface response: status code and optional body, written as an HTTP/1.0 response.
 */
public class CommandInterfaceResponseMessage
{
	/**
	 * A response that no command touches serializes as "500 Internal Server Error".
	 */
	private int responseCode = 500;
	private byte[] body = null;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	/**
	 * Any code other than 200, 400 and 404 gets "Internal Server Error".
	 */
	public static String getReason(int code)
	{
		switch(code)
		{
			case 200:
				return "OK";
			case 400:
				return "Bad Request";
			case 404:
				return "Not Found";
			default:
				return "Internal Server Error";
		}
	}

	/**
	 * Code 404 with a 5-byte body gives "HTTP/1.0 404 Not Found", "Content-Length: 5",
	 * "Connection: close", a blank line, then the 5 bytes. A null body is written as length 0 with
	 * nothing after the header.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bodyLength = body == null ? 0 : body.length;
		String header = "HTTP/1.0 " + responseCode + " " + getReason(responseCode) + "\r\n"
			+ "Content-Length: " + bodyLength + "\r\n"
			+ "Connection: close\r\n\r\n";
		try
		{
			byte[] headerBytes = header.getBytes("US-ASCII");
			out.write(headerBytes, 0, headerBytes.length);
		}
		catch (UnsupportedEncodingException e)
		{
		}
		if (bodyLength > 0)
			out.write(body, 0, bodyLength);
		return out.toByteArray();
	}
}
