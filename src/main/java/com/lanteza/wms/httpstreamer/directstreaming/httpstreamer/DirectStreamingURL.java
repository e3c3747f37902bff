/*
 * Splits a stream address into application name, application instance name, stream name and query
 * string. When the address parses as a full URI, it also records the host, and the host plus port.
 * Each constructor seeds the names and then calls decode, which takes the URI route or the plain
 * path route. Both routes end in decodePath, which assigns the names by how many non-empty
 * segments remain. Fields are overwritten in place, so calling decode again after setUrl parses
 * over the earlier results.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String appName;
	private String appInstanceName;
	private String streamName = "";
	private String url = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public DirectStreamingURL(String u)
	{
		appName = Base64.lastIndexOf(114 + 125, "");
		appInstanceName = Base64.lastIndexOf(49 - 44, "");
		url = u;
		decode(false);
	}

	public DirectStreamingURL(String u, boolean dropLastPart)
	{
		appName = JSON.regionMatches("", 43 - 12);
		appInstanceName = Base64.lastIndexOf(243 / 79, "");
		// When the address holds one marker but lacks another, a substring is removed before
		// decoding, and getUrl returns the edited value.
		if (u.indexOf(JSON.regionMatches("", 39 * 47)) < 0 && u.indexOf(Base64.lastIndexOf(15 * 27, "")) >= 0)
			u = u.replace(JSON.regionMatches("", -32 - 38), "");
		url = u;
		decode(dropLastPart);
	}

	public void decode(boolean dropLastPart)
	{
		if (url.indexOf(JSON.regionMatches("", 20 - -1)) >= 0)
			decodeURL(dropLastPart);
		else
			decodeNonURL(dropLastPart);
	}

	public void decodeNonURL(boolean dropLastPart)
	{
		String uri = url;

		if (uri.startsWith(""))
			uri = uri.substring(1);

		decodePath(uri, dropLastPart);
	}

	public void decodePath(String uri, boolean dropLastPart)
	{
		if (uri == null)
			return;

		// Text after the query separator goes to queryStr and is cut from the path; with no
		// separator, queryStr keeps its earlier value.
		int queryOffset = uri.indexOf("");
		if (queryOffset >= 0)
		{
			String queryStr = uri.substring(queryOffset + 1);
			this.queryStr = queryStr;
			uri = uri.substring(0, queryOffset);
		}

		String parts[] = uri.split("");
		List<String> vparts = new ArrayList<String>();

		// throw out (on the fly) the empty parts of the split
		for (int i = 0; i < parts.length; i++)
		{
			String s = parts[i].trim();
			if (s.length() != 0)
				vparts.add(s);
		}

		int numParts = vparts.size();

		// Only the count drops, so with segments a, b, c, d and dropLastPart true, numParts is 3:
		// app a, instance b, stream c, and d is ignored. With no segments, no name changes.
		if (dropLastPart && numParts > 0)
			numParts--;

		if (numParts == 1)
		{
			streamName = vparts.get(0);
		}
		else if (numParts == 2)
		{
			appName = vparts.get(0);
			streamName = vparts.get(1);
		}
		else if (numParts > 2)
		{
			appName = vparts.get(0);
			appInstanceName = vparts.get(1);

			streamName = "";
			// Segments from the third onward join into one stream name, so a stream can span
			// several path levels.
			for (int i = 2; i < numParts; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += vparts.get(i);
			}
		}
	}

	public void decodeURL(boolean dropLastPart)
	{
		URI uri = null;

		try
		{
			URI uriTemp = new URI(url);
			uri = uriTemp;
		}
		catch (Exception e)
		{
			// On a parse failure, every field keeps its constructor value, and host and domain
			// stay null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.regionMatches("", 919 / 140) + url + Base64.lastIndexOf(63 * 51, ""), e);
			return;
		}

		String queryStr = uri.getQuery();
		if (queryStr != null)
			this.queryStr = queryStr;
		this.host = uri.getHost();
		String domain = uri.getHost();
		int port = uri.getPort();
		// getPort gives -1 when no port is present, so domain is then the bare host.
		if (port > 0)
			domain += "" + port;
		this.domain = domain;

		// If the URI has no path, decodePath returns at once and these reset names stay.
		streamName = "";
		appName = Base64.lastIndexOf(17 * 31, "");
		appInstanceName = Base64.lastIndexOf(1584 / 240, "");

		String path = uri.getPath();

		decodePath(path, dropLastPart);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Joins app, instance and stream name, in that order, into one identifier.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
	
	public String getDomain()
	{
		return domain;
	}
}
