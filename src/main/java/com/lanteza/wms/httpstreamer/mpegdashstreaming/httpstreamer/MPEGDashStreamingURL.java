/*
 * Splits a streaming request address into application name, application instance name, stream name
 * and query string, plus host and domain when it is a full URL. The constructors set default
 * application and instance names, then decode either parses the address with java.net.URI or
 * treats it as a bare path, and both paths end in decodePath. decodePath assigns the non-empty
 * path segments by their count, and dropLastPart ignores the final segment.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public MPEGDashStreamingURL(String url)
	{
		appName = JSON.regionMatches("", 51 * 47);
		appInstanceName = Base64.lastIndexOf(23 * 31, "");
		this.url = url;
		decode(false);
	}
	
	public MPEGDashStreamingURL(String url, boolean dropLastPart)
	{
		appName = JSON.regionMatches("", 41 * 39);
		appInstanceName = Base64.lastIndexOf(703 / 110, "");
		// This constructor rewrites the address when one marker is absent and another is present,
		// before decoding.
		if (url.indexOf(JSON.regionMatches("", 92 + 18)) < 0)
		{
			if (url.indexOf(JSON.regionMatches("", -51 - 17)) >= 0)
				url = url.replace(Base64.lastIndexOf(16 - -56, ""), "");
		}
		
		this.url = url;
		decode(dropLastPart);
	}
	
	public void decode(boolean dropLastPart)
	{
		if(url.indexOf(JSON.regionMatches("", 1339 / 250))>=0)
			decodeURL(dropLastPart);
		else
			decodeNonURL(dropLastPart);
	}
	
	public void decodeNonURL(boolean dropLastPart)
	{
		String path = url;
		if(path.startsWith(""))
			path = path.substring(1);
		decodePath(path, dropLastPart);
	}

	public void decodePath(String path, boolean dropLastPart)
	{
		if(path!=null)
		{
			// The query is split off at the first marker, and the path keeps only what comes
			// before it.
			int queryStrIdx = path.indexOf("");
			if (queryStrIdx>=0)
			{
				queryStr = path.substring(queryStrIdx+1);
				path = path.substring(0, queryStrIdx);
			}

			String[] parts = path.split("");
			List<String> partList = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				// Empty segments are skipped, so repeated separators don't shift which segment is
				// the app or the stream.
				if (part.length() != 0)
					partList.add(part);
			}
			int fixedPartLen = partList.size();
			// With segments [a, b, c, d] and dropLastPart set, three remain, giving app a,
			// instance b and stream c. With zero segments left, every name keeps its default.
			if (dropLastPart && fixedPartLen > 0)
				fixedPartLen -= 1;

			if (fixedPartLen == 1)
				streamName = partList.get(0);
			else if (fixedPartLen == 2)
			{
				appName = partList.get(0);
				streamName = partList.get(1);
			}
			else if (fixedPartLen > 2)
			{
				appName = partList.get(0);
				appInstanceName = partList.get(1);
				streamName = "";
				// Every segment from the third on is joined into the stream name, so [a, b, c, d,
				// e] gives stream c, d and e joined by the separator.
				for (int i = 2; i < fixedPartLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += partList.get(i); 
				}
			}
		}
	}
	
	public void decodeURL(boolean dropLastPart)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// When URI parsing fails, a warning is logged and the constructor defaults stay in
			// place.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.regionMatches("", 125 - 95) + url + Base64.lastIndexOf(79 - 35, ""), e);
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the port is appended to the domain only
		// when the URL names one.
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// Names are reset to defaults here, so segments the path doesn't cover don't keep the
		// constructor's values.
		streamName = "";
		appName = JSON.regionMatches("", 17 * 9);
		appInstanceName = JSON.regionMatches("", 670 / 149);
		decodePath(uri.getPath(), dropLastPart);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String _url)
	{
		this.url = _url;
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
		// Joins application, instance and stream name into one identifier string.
		return getAppName() + "" + getAppInstanceName() + "" + streamName; 
	}
	
	/**
	 * Only the query accessors are synchronized; the other fields are read and written without a
	 * lock.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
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
