/*
 * Declares read access to an HTTP request: method, URI, URL, query and path, headers by name or as
 * a map, parameters, the body stream, connection and server details, the raw header and message
 * bytes, and whether it is a HEAD request.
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

public interface IHTTPRequest
{
	/**
	 * Parses the body into parameters, with or without URL decoding; the no-argument form leaves
	 * the choice to the implementation.
	 */
	public void parseBodyForParams(boolean doUrlDecoding);
	public void parseBodyForParams();
	public String getHeader(String name);
	/**
	 * Gives a header as an int; how missing or malformed values are handled is up to the
	 * implementation.
	 */
	public int getIntHeader(String name);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getRequestURI();
	public String getRequestURL();
	public String getContentType();
	public String getParameter(String name);
	public Set<String> getParameterNames();
	/**
	 * Parameters can repeat, so each name maps to several values, which is also why the map holds
	 * lists.
	 */
	public String[] getParameterValues(String name);
	public Map<String, List<String>> getParameterMap();
	public InputStream getInputStream();
	public String getProtocol();
	public String getScheme();
	public String getServerName();
	public int getServerPort();
	public String getRemoteAddr();
	public String getRemoteHost();
	public boolean isSecure();
	public Locale getLocale();
	public String getPath();
	/**
	 * Raw header and message bytes for code that needs the request as received rather than parsed.
	 */
	public byte[] getHeaderBytes();
	public byte[] getMsgBytes();
	public boolean isHeadRequest();
}
