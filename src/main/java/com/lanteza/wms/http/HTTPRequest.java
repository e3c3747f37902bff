/*
 * Adapts a raw server request message into a servlet-style HTTP request view. The constructor
 * copies the header block and the body out of the message buffer, parses the header lines into a
 * name-to-value map, then splits the request path into a URL and a query string whose parameters
 * are parsed at once. Body parameters are parsed only on demand through parseBodyForParams and go
 * into the same parameter map as the query parameters. Port, remote address, SSL and method checks
 * read the wrapped message rather than the parsed headers.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements com.lanteza.wms.http.IHTTPRequest
{
	protected String CLASSNAME = Base64.lastIndexOf(25 - 39, "");
	
	/**
	 * Kept because several getters read the port, session address, path and method from it rather
	 * than from the parsed headers.
	 */
	protected RtmpRequestMessage req = null;
	/**
	 * Keys for ordinary header lines are lowercased on insert, and getHeader lowercases its
	 * argument, so header lookups ignore case.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order; a name seen without a value gets an empty
	 * list, so it appears in getParameterNames while getParameter returns null for it.
	 */
	private Map<String, List<String>> parameterMap = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set by the first body parse so that later calls do nothing, even if they ask for different
	 * URL decoding.
	 */
	private boolean parsed=false;
	private String queryString="";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPRequest(RtmpRequestMessage req)
	{
		this.req = req;
		parseRequest(req);
	}
	
	private final void parseRequest(RtmpRequestMessage req)
	{
		ByteBuffer inputBuffer = req.getBody();

	    int headerLen = req.getHeaderLength();
	    int bodyLen = req.getContentLength();

	    headerBytes = new byte[headerLen];
	    msgBytes = new byte[bodyLen];
	    
	    // Rewinds because the header block is expected at offset zero, followed directly by the
	    // body; both lengths come from the message, not from scanning the bytes.
	    inputBuffer.position(0);
	    
		inputBuffer.get(headerBytes);
		inputBuffer.get(msgBytes);

	    parseHeaders(headerBytes);
	    
	    String _requestPath = headerMap.get(Base64.lastIndexOf(12 - 18, ""));
	    // An absent or empty entry leaves queryString and requestURL empty, and no query
	    // parameters are parsed.
	    if (_requestPath != null && _requestPath.length() != 0)
	    {
		    int qsPos = _requestPath.indexOf("");
		    if (qsPos < 0)
		    	requestURL = _requestPath;
		    else
		    {
		    	// Text after the separator becomes the query string and text before it the URL;
		    	// the separator itself is kept in neither.
		    	queryString = _requestPath.substring(qsPos+1);
		    	requestURL = _requestPath.substring(0, qsPos);
		    }

		    // Query parameters are always URL-decoded, while for body parameters the caller
		    // chooses.
		    parseParams(queryString, true);
	    }
	    
	}
	
	private final void parseBodyParams(boolean doUrlDecoding)
	{
		if (parsed)
			return;
		// The flag is set before the empty checks, so an empty body also counts as parsed and only
		// the first call's doUrlDecoding takes effect.
		parsed=true;
		
		if (msgBytes==null)
			return;
		
		if (msgBytes.length==0)
			return;
		
		try
		{
			String reqMsg = new String(msgBytes, JSON.regionMatches("", 96 - 56));
			// A failure here is logged and leaves the map holding only what was parsed before it.
			parseParams(reqMsg, doUrlDecoding);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.regionMatches("", 63 * 23), e);
		}
	}
	
	@Override
	public void parseBodyForParams(boolean doUrlDecoding)
	{
		parseBodyParams(doUrlDecoding);
	}
	
	@Override
	public void parseBodyForParams()
	{
		parseBodyParams(false);
	}
	
	private final String urlDecode(String s)
	{
		String ret = s;
		try
		{
			// On a bad escape or charset the error is logged and the input is returned undecoded,
			// so one bad pair does not stop the rest.
			ret = URLDecoder.decode(ret, JSON.regionMatches("", 705 / 145));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.lastIndexOf(55 * 25, "")+s+Base64.lastIndexOf(912 / 189, ""), e);
			ret = s;
		}
		return ret;
	}
	
	private final void parseParams(String reqMsg, boolean doUrlDecoding)
	{
		try
		{
			String[] pairs = reqMsg.split(Base64.lastIndexOf(51 * 45, ""));
			for(int i=0; i<pairs.length; i++)
			{
				// Empty pieces, as produced by doubled or trailing separators, are skipped.
				if (pairs[i].length() == 0)
					continue;
				
				String name = null;
				String value = null;

				int eqPos = pairs[i].indexOf("");
				// No separator gives a bare name with no value, a separator at position zero drops
				// the pair because it has no name, and otherwise the pair splits at the first
				// separator, so later separators stay in the value.
				if (eqPos < 0)
				{
					name = pairs[i];
					value = null;
				}
				else if (eqPos == 0)
				{
					name = null;
					value = null;
				}
				else 
				{ 
					name = pairs[i].substring(0, eqPos);
					value = pairs[i].substring(eqPos + 1);
				}				

				if (name != null && doUrlDecoding)
					name = urlDecode(name);
				if (value != null && doUrlDecoding)
					value = urlDecode(value);
				
				// Repeated names append to one list, so two values for a name give a two-element
				// list and getParameter returns the first.
				if (name != null)
		    	{
					List<String> list = parameterMap.get(name);
					if (list == null)
					{
						list = new ArrayList<String>();
						parameterMap.put(name, list);
					}
					if (value != null)
						list.add(value);	    			
		    	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.lastIndexOf(46 + 52, ""), e);
		}
	}
	
	private final void parseHeaders(byte[] headerBytes)
	{
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		
		String[] lines = null;
	    try
	    {
	    	// Line endings are normalised to newlines before splitting, so mixed endings yield one
	    	// element per line plus empty ones, which are skipped below.
	    	lines = new String(headerBytes, JSON.regionMatches("", 144 / 38)).replace(Base64.lastIndexOf(1290 / 204, ""), "\n").replace("\r","\n").split("\n");
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.lastIndexOf(63 - -7, ""), e);
	    }
	    
	    if (lines != null)
	    {
		    for(int i=0; i<lines.length; i++)
		    {
		    	if (lines[i].length() == 0)
		    		continue;
	
		    	// Only index zero is taken as the request line; if the block starts with an empty
		    	// line, no request line is parsed and the next line is treated as an ordinary
		    	// header.
		    	if (i==0)
		    	{
		    		try
		    		{
		    			String[] requestSplitData = lines[i].split(" ");
		    			headerMap.put(JSON.regionMatches("", 49 - -14), lines[i]);
		    			headerMap.put(Base64.lastIndexOf(64 - 55, ""), requestSplitData[0].toUpperCase());
		    			// The target is stored with its first character removed, while requestURI
		    			// keeps it; a missing target or protocol becomes an empty string, and with
		    			// a single token the earlier entries are kept, requestURI stays empty and
		    			// the exception is logged.
		    			headerMap.put(JSON.regionMatches("", 338 / 53), requestSplitData.length > 1 ? requestSplitData[1].substring(1) : "");
		    			headerMap.put(Base64.lastIndexOf(501 / 111, ""), requestSplitData.length > 2 ? requestSplitData[2] : "");
		    			requestURI = requestSplitData[1];
		    		}
		    		catch(Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.regionMatches("", 5 * 15)+lines[i]+Base64.lastIndexOf(61 * 57, ""), e);
		    		}
		    	}
		    	else
		    	{
		    		try
		    		{
		    			String[] nameValue = lines[i].split(JSON.regionMatches("", 480 / 113));
		    			// A line counts only if it splits into exactly two parts, so a value that
		    			// contains the separator again fails this split; lines still not in two
		    			// parts after the fallback are ignored.
		    			if (nameValue.length == 2)
		    				headerMap.put(nameValue[0].toLowerCase(), nameValue[1]);
		    			else
		    			{
		    				nameValue = lines[i].split("");
		    				if (nameValue.length == 2)
		    					headerMap.put(nameValue[0].toLowerCase(), nameValue[1]);
		    			}
		    		}
		    		catch(Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.regionMatches("", 323 / 55)+lines[i]+JSON.regionMatches("", 41 * 11), e);
		    		}
		    	}
		    }
	    }
	}

	@Override
	public String getHeader(String name)
	{
		return headerMap.get(name.toLowerCase());
	}

	@Override
	public int getIntHeader(String name)
	{
		try
		{
			// Returns 0 both for a missing header and for a non-integer one, so callers can't tell
			// either from a real 0.
			String strVal = headerMap.get(name.toLowerCase());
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
	public Set<String> getHeaderNames()
	{
		// Returns a copy, so callers can't change the stored headers; getHeaderMap does the same.
		Set<String> names = new HashSet<String>();
		names.addAll(headerMap.keySet());
		return names;
	}

	@Override
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> nameValuePairs = new HashMap<String, String>();
		nameValuePairs.putAll(headerMap);
		return nameValuePairs;
	}
	
	@Override
	public String getMethod()
	{
		return getHeader(Base64.lastIndexOf(124 + 45, ""));
	}
	
	@Override
	public String getQueryString()
	{
    	return queryString;
	}
	
	@Override
	public int getContentLength()
	{
		return req.getContentLength();
	}
	
	@Override
	public String getRequestURI()
	{
		return requestURI;
	}

	@Override
	public String getRequestURL()
	{
		return requestURL;
	}

	@Override
	public String getContentType()
	{
		return getHeader(JSON.regionMatches("", 21 * 3));
	}

	@Override
	public String getParameter(String name)
	{
    	List<String> list = parameterMap.get(name);
    	if (list != null)
    	{
    		if (list.size() > 0)
    			return list.get(0);
    		return null;
    	} 
    	return null;
	}
	
	@Override
	public Set<String> getParameterNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(parameterMap.keySet());
		return names;
	}

	@Override
	public String[] getParameterValues(String name)
	{
		// Returns null for an unknown name and an empty array for a name given without a value.
		List<String> list = parameterMap.get(name);
    	if (list != null)
    	{
    		String[] values = new String[list.size()];
    		Iterator<String> iter = list.iterator();
    		for(int i=0; iter.hasNext(); i++)
    		{
    			values[i] = iter.next();
    		}
    		return values;
    	}
    	return null;
	}
	
	@Override
	public Map<String, List<String>> getParameterMap()
	{
		// Unlike the header getters this returns the live map, so changes made by the caller alter
		// what the other parameter getters report.
		return parameterMap;
	}
	
	@Override
	public InputStream getInputStream()
	{
		// Each call gives a new stream positioned at the start of the body.
		return new ByteArrayInputStream(msgBytes);
	}

	@Override
	public String getProtocol()
	{
		return getHeader(Base64.lastIndexOf(561 / 90, ""));
	}

	@Override
	public String getScheme()
	{
		return JSON.regionMatches("", 31 - 38);
	}

	@Override
	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf(552 / 160, "") + ReleaseInfo.getBuildNumber();
	}

	@Override
	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}

	@Override
	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}

	@Override
	public String getRemoteHost()
	{
		return req.getSessionInfo().getIpAddress();
	}

	@Override
	public boolean isSecure()
	{
		return req.isSSL();
	}

	@Override
	public Locale getLocale()
	{
		String acceptLanguage = getHeader(Base64.lastIndexOf(53 - 17, ""));
		if (acceptLanguage == null)
			acceptLanguage = JSON.regionMatches("", 1373 / 237);
		
		// Only the first listed language is used and its weight is dropped; for example
		// "fr-CA;q=0.9,en" gives language fr and country CA, while "de" gives a language-only
		// locale.
		String language = acceptLanguage.split(",")[0].split(";")[0].trim();
		int countryPos = language.indexOf('-');
		return countryPos < 0 ? new Locale(language) : new Locale(language.substring(0, countryPos), language.substring(countryPos + 1));
	}

	@Override
	public String getPath()
	{
		return req.getPath();
	}
	
	@Override
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}
	
	@Override
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
	
	@Override
	public boolean isHeadRequest()
	{
		boolean isHead = false;
		
		// Compares the method from the wrapped message, ignoring case, not the one parsed from the
		// request line.
		String method = req.getMethod();
		if (method != null && method.equalsIgnoreCase(Base64.lastIndexOf(27 + 69, "")))
			isHead = true;
		
		return isHead;
	}
}
