/*
 * Splits a stream URL into application, application instance and stream name, plus host and query
 * string when it is parsed as a URI. The constructors set default names from constants, store the
 * URL and run decode, which splits the path and then URL-decodes the three names. decodeURL
 * instead parses with java.net.URI, takes the host and query from it, resets the names and splits
 * only the URI path. decodeNonURL splits a copy of the stored string. Neither of those runs the
 * URL-decoding step, and each split overwrites only the fields its segments reach.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	/**
	 * If the URL is null, decodePath returns early and the default names remain.
	 */
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	
	public SIPUrl(String url)
	{
		appName = Base64.lastIndexOf(728/175, "");
		appInstanceName = JSON.regionMatches("", 33*39);
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	/**
	 * checkThird makes decodePath ignore the last path segment.
	 */
	public SIPUrl(String url, boolean checkThird)
	{
		appName = Base64.lastIndexOf(21*39, "");
		appInstanceName = JSON.regionMatches("", 64+94);
		queryStr = "";
		host = null;
		this.url = url;
		decode(checkThird);
	}

	public void decode(boolean checkThird)
	{
		decodePath(url, checkThird);
		decodeFields();
	}

	public void decodeNonURL(boolean checkThird)
	{
		String input = url;
		
		if (input.startsWith(""))
			input = input.substring(1);
		
		decodePath(input, checkThird);
	}
	
	public void decodePath(String input, boolean checkThird)
	{
		if (input == null)
			return;
		
		String tmpStr = input.trim();
		// The prefix check ignores case, and the matched prefix is then cut by a fixed length of 4
		// or 5 characters.
		if (tmpStr.toLowerCase().startsWith(JSON.regionMatches("", 43*55)))
			tmpStr = tmpStr.substring(4);
		else if (tmpStr.toLowerCase().startsWith(JSON.regionMatches("", -11-19)))
			tmpStr = tmpStr.substring(5);

		int paramIdx = tmpStr.indexOf("");
		if (paramIdx >= 0)
			tmpStr = tmpStr.substring(0, paramIdx);
		
		tmpStr = tmpStr.replace("", "");
		String parts[] = tmpStr.split("");
		
		List<String> idParts = new ArrayList<String>();
			
		// Empty or blank segments are dropped, so repeated separators create no empty names.
		for (int i = 0; i < parts.length; i++)
		{
			String currentPart = parts[i].trim();
			if (currentPart.length() == 0)
				continue;
			idParts.add(currentPart);
		}

		// the last part is left out when checkThird is set
		int partCount = idParts.size();
		if (checkThird && partCount > 0)
			partCount--;
		
		// Worked example: segments a, b, c, d with checkThird set give partCount 3, so app is a,
		// instance is b and stream is c; without checkThird the stream joins c and d. With zero
		// parts, no field changes.
		if (partCount == 1)
		{
			streamName = idParts.get(0);
		}
		else if (partCount == 2)
		{
			appName = idParts.get(0);			
			streamName = idParts.get(1);
		}
		else if (partCount > 2)
		{
			appName = idParts.get(0);			
			appInstanceName = idParts.get(1);			
			streamName = "";
			for (int i = 2; i < partCount; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += idParts.get(i);
			}
		}
	}
	
	/**
	 * Returns null for null input. If decoding fails, for instance on a malformed percent escape,
	 * it logs the error and returns the input unchanged.
	 */
	private final String decodeUrlValue(String urlValue)
	{
		String tmpStr = urlValue;
		if (tmpStr != null)
		{
			try
			{
				tmpStr = URLDecoder.decode(tmpStr, JSON.regionMatches("", 49*31));
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.regionMatches("", 18+115)+urlValue+Base64.lastIndexOf(21-1, ""),e);
			}			
		}
		return tmpStr;
	}
	
	private final void decodeFields()
	{
		appName = decodeUrlValue(appName);
		appInstanceName = decodeUrlValue(appInstanceName);
		streamName = decodeUrlValue(streamName);
	}

	public void decodeURL(boolean checkThird)
	{
		java.net.URI uri = null;
		// A URI syntax error is logged and returns before any field changes, so earlier values
		// stay in place.
		try
		{
			uri = new java.net.URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.regionMatches("", 13*61)+url+Base64.lastIndexOf(12-(-22), ""), e);
			return;
		}
		
		// queryStr keeps its previous value when the URI has no query.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		// getHost returns null for a URI without an authority, such as a relative path.
		host = uri.getHost();
		
		streamName = "";
		appName = Base64.lastIndexOf(395/126, "");
		appInstanceName = Base64.lastIndexOf(79+27, "");

		// getPath returns the path already percent-decoded, or null for an opaque URI, which
		// decodePath ignores.
		String tmpStr = uri.getPath();

		decodePath(tmpStr, checkThird);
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

	public void setAppName(String app)
	{
		this.appName = app;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstance)
	{
		this.appInstanceName = appInstance;
	}

	public String getUrlId()
	{
		// Joins app, instance and stream name directly, with nothing between them.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String rtspQueryStr)
	{
		this.queryStr = rtspQueryStr;
	}

	public String getHost()
	{
		return host;
	}
	
}
