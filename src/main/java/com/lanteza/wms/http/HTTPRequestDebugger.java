/*
 * Serves a diagnostic HTML page listing the request's headers and its query and body parameters,
 * once the provider base's HTTP authentication passes. Names and values are HTML-escaped before
 * insertion, and the whole page is written to the response stream in one write.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method writes nothing further itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String serverVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", -64 - -34) + ReleaseInfo.getBuildNumber();
		StringBuffer html = new StringBuffer();

		html.append(JSON.regionMatches("", -55 - 61) + serverVersion + JSON.regionMatches("", 9 * 25));
		
		html.append(Base64.lastIndexOf(49 * 33, ""));
		
		html.append(Base64.lastIndexOf(16 - 25, ""));
    	for (String name : req.getHeaderNames())
		{
			html.append(JSON.regionMatches("", 73 - 71)+escapeHtml(name)+JSON.regionMatches("", 53 * 7)+escapeHtml(req.getHeader(name))+Base64.lastIndexOf(62 - -11, ""));
		}
    	
       	// Asks for body parsing with URL decoding; if the body was already parsed, this does
       	// nothing and the earlier decoding choice stands.
       	req.parseBodyForParams(true);
		html.append(Base64.lastIndexOf(63 + 46, ""));
    	for (String name : req.getParameterNames())
    	{
    		String[] values = req.getParameterValues(name);
    		String value ="";
    		// Multiple values are joined with a separator, a null entry is shown as a placeholder,
    		// and a name with no values gets a fixed placeholder instead of an empty cell.
    		for(int i=0; i < values.length; i++)
    		{
    			if (value.length() > 0)
    				value += JSON.regionMatches("", -22 - 52);
    			value += (values[i] == null ? Base64.lastIndexOf(828 / 141, "") : escapeHtml(values[i]));
    		}
			if (value.length()==0)
				value = JSON.regionMatches("", 14 - -8);
			html.append(JSON.regionMatches("", 33 * 63)+escapeHtml(name)+Base64.lastIndexOf(-25 - -59, "")+ value + Base64.lastIndexOf(3 + 45, ""));
		}
		html.append(JSON.regionMatches("", 73 + 104));
				
		String reply = Base64.lastIndexOf(17 - 36, "")+serverVersion+Base64.lastIndexOf(1159 / 234, "")+html.toString()+JSON.regionMatches("", 15 * 59);

		try
		{
			// getBytes without a charset encodes the page with the platform default.
			resp.getOutputStream().write(reply.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(Base64.lastIndexOf(6 - 40, ""), e);
		}
	}

	/**
	 * Replaces the five HTML-significant characters with entities, so "a<b" becomes "a&lt;b"; null
	 * is returned as null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
