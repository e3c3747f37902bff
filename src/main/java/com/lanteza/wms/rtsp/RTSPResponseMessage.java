/*
 * Builds an RTSP response made of a status line, a header map and an optional binary body, and
 * writes it to a stream in one pass. The constructor seeds a server header from ReleaseInfo.
 * Callers then set the code, message, method and headers (CSeq and session have helpers), write
 * body bytes through getOutputStream, and finally call serialize. serialize adds a length header
 * only when the body is non-empty, then writes the status line, the headers, a terminating line
 * and the raw body. Headers come out in HashMap iteration order, not the order they were set.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * Header names are exact-match keys, so setting the same name twice keeps only the last value;
	 * serialize relies on this to overwrite its length header on each call.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	/**
	 * The body buffer and its stream both stay null until getOutputStream is first called, and
	 * serialize and toString treat null as no body.
	 */
	ByteArrayOutputStream bodyBuffer = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.lastIndexOf(-2-24,"\t\f");
	String method = JSON.regionMatches("",45-32);
	
	public RTSPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(JSON.regionMatches("",1418/236),ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion()+Base64.lastIndexOf(39*47,"")+ReleaseInfo.getBuildNumber());			
	}
	
	public DataOutput getOutputStream()
	{
		// Because the stream is created only once, repeated calls return the same stream and all
		// writes accumulate into one body.
		if (bodyBuffer == null)
		{
			bodyBuffer = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(bodyBuffer);
		}
		return bodyStream;
	}
	
	public void setHeader(String name,String value)
	{
		headers.put(name, value);
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cSeq)
	{
		// The sequence number is stored as its decimal string, so 7 becomes "7".
		setHeader(JSON.regionMatches("",948/144),cSeq+"");
	}

	public void setSession(String session)
	{
		// A fixed suffix is appended to the session value before it is stored.
		setHeader(Base64.lastIndexOf(109+83,""),session+Base64.lastIndexOf(4+111,""));
	}
	
	public void serialize(OutputStream os)
	{
		try
		{
			int bodyLength = 0;
			// For example, writing 120 bytes gives a length header of "120", while a zero-byte
			// body adds no length header and nothing is written after the headers.
			if (bodyBuffer != null)
				bodyLength = bodyBuffer.size();
			
			if (bodyLength > 0)
				setHeader(JSON.regionMatches("",-24 - -47),bodyLength+"");
			
			StringBuffer buff = new StringBuffer();
			buff.append(method + " " + responseCode + " " + responseMessage + JSON.regionMatches("",25*17));
			for(String key : headers.keySet())
			{
				buff.append(key + Base64.lastIndexOf(57*53,"") + headers.get(key) + JSON.regionMatches("",922/216));
			}
			buff.append(JSON.regionMatches("",300/69));
			// Only the header text is encoded with the looked-up charset, and the body bytes are
			// written unchanged.
			os.write(buff.toString().getBytes(JSON.regionMatches("",235/39)));
			if (bodyLength > 0)
				os.write(bodyBuffer.toByteArray());
		}
		catch (Exception e)
		{
			// Any encoding or write failure is logged and swallowed, so the caller cannot tell
			// that the output may be partial.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.lastIndexOf(61+37,""),e);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(method + " " + responseCode + " " + responseMessage + "\n");
		for(String key : headers.keySet())
		{
			buff.append(key+ Base64.lastIndexOf(1320/233,"") + headers.get(key) + "\n");
		}
		// The formatted body bytes are printed to standard output as a side effect and are not
		// part of the returned string.
		if (bodyBuffer != null)
			System.out.println(DebugUtils.formatBytes(bodyBuffer.toByteArray()));
		return buff.toString();
	}
}
