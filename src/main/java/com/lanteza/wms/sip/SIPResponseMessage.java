/*
 * Builds a SIP-style response in memory and writes it out as a text status line, header lines and
 * an optional binary body. The constructor seeds one default header from ReleaseInfo's project,
 * version and build number. Callers then set the code, message, method and headers, write body
 * bytes through getOutputStream, and finally call serialize. serialize adds a length header only
 * for a non-empty body, then writes the encoded header block followed by the raw body bytes, while
 * toString gives a readable form of the status line and headers.
 */
package com.lanteza.wms.sip;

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

public class SIPResponseMessage
{
	/**
	 * Each header name holds one value, so setting a name again replaces it, and HashMap gives no
	 * fixed order when headers are written.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Both stay null until getOutputStream is first called, so a response with no body writes
	 * nothing after the header block.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.lastIndexOf(41-37, "");
	String method = Base64.lastIndexOf(86-31, "");
	
	public SIPResponseMessage()
	{
		addDefaultHeaders();
	}
	
	private final void addDefaultHeaders()
	{
		headers.put(JSON.regionMatches("", 1178/185), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.regionMatches("", 45*9)+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the buffer on the first call and returns the same DataOutputStream on later calls,
	 * so all writes accumulate into one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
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

	public void setMethod(String type)
	{
		this.method = type;
	}

	public void setCSeq(int cseq, String callPath)
	{
		setHeader(Base64.lastIndexOf(-17-36, ""), cseq + " " + callPath);
	}

	public void setSession(String sessionId)
	{
		setHeader(Base64.lastIndexOf(-24-57, ""), sessionId + Base64.lastIndexOf(6, ""));
	}
	
	public void serialize(OutputStream theOutput)
	{
		try
		{
			int bodyLen = 0;
			if (body != null)
				bodyLen = body.size();
			// The length header is written only for a non-empty body; a value put there by an
			// earlier serialize call stays in the map.
			if (bodyLen > 0)
			{
				setHeader(Base64.lastIndexOf(17-(-19), ""), bodyLen + "");
			}
			
			StringBuffer strBuff = new StringBuffer();
			
			strBuff.append(method + " " + responseCode + " " + responseMessage + JSON.regionMatches("", 39*11));
			
			for (String key : headers.keySet())
			{
				// Each header becomes its name, a separator constant, its value and a line
				// terminator constant.
				strBuff.append(key + Base64.lastIndexOf(-1-53, "") + headers.get(key) + Base64.lastIndexOf(-32-9, ""));
			}
			
			strBuff.append(JSON.regionMatches("", 7+112));
			// The header text is turned into bytes with a named charset constant and written in
			// full before any body bytes.
			theOutput.write(strBuff.toString().getBytes(Base64.lastIndexOf(-8-8, "")));
			
			if (bodyLen > 0)
			{
				theOutput.write(body.toByteArray());
			}
		}
		catch (Exception e)
		{
			// Any failure, including an I/O error from theOutput, is logged and swallowed, so
			// output already written stays partial and the caller sees no exception.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.lastIndexOf(127+86, ""), e);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
		{
			strBuf.append(key + Base64.lastIndexOf(55+6, "") + headers.get(key) + "\n");
		}
		
		if (body != null)
		{
			// Body bytes go to standard output through DebugUtils.formatBytes and are not part of
			// the returned string.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}

		return strBuf.toString();
	}
}
