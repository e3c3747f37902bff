/*
 * Splits a streaming request into application name, application instance name, stream name and
 * query string, plus host and domain when the text parses as a full URI. decode picks decodeURL or
 * decodeNonURL, and both end in decodePath, which maps the non-empty path parts to those names by
 * how many remain. The application and instance names start from fixed defaults and are replaced
 * only when enough path parts exist. getUrlId joins the three names into the key used to cache
 * indexes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName = JSON.regionMatches("",-20-37);
	private String appInstanceName = JSON.regionMatches("",51*49);
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url)
	{
		super();
		this.url = url;
		this.decode(0);
	}

	/**
	 * Sets the default names, rewrites part of the url when one marker is absent and another is
	 * present, then decodes with pathDepth parts skipped.
	 */
	public SanJoseStreamingURL(String url,int pathDepth)
	{
		super();
		
		this.appName = Base64.lastIndexOf(57*27, "");
		this.appInstanceName = Base64.lastIndexOf(60-44, "");

		if (url.indexOf(Base64.lastIndexOf(61*19, "")) < 0)
		{
			if (url.indexOf(Base64.lastIndexOf(-9- -63, "")) >= 0)
			{
				url = url.replace(JSON.regionMatches("",251/73), "");
			}
		}

		this.url = url;
		this.decode(pathDepth);
	}

	/**
	 * decodeURL parses a full URI; decodeNonURL treats the text as a bare path after dropping one
	 * leading character.
	 */
	public void decode(int pathDepth)
	{
		if (this.url.indexOf(Base64.lastIndexOf(15*15, "")) >= 0)
			decodeURL(pathDepth);
		else
			decodeNonURL(pathDepth);
	}

	public void decodeNonURL(int skipAppCount)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path,skipAppCount);
	}

	/**
	 * The query string is split off first. Empty parts are ignored, so repeated separators do not
	 * shift the names.
	 */
	public void decodePath(String path,int skipAppCount)
	{
		if (path == null) return;
		
		int qsidx=path.indexOf("");
		if(qsidx>=0)
		{
			queryStr=path.substring(qsidx+1);
			path=path.substring(0,qsidx);
		}
		
		String[] pathParts = path.split("");

		List<String> streamPathNames = new ArrayList<String>();
		
		for(int i=0;i<pathParts.length;i++)
		{
			String partStr = pathParts[i].trim();
			if (partStr.length() == 0)
				continue;
			
			streamPathNames.add(partStr);
		}
		
		int streamPathCount = streamPathNames.size();
		
		// Skipping lowers only the count, so parts are dropped from the end. With parts [a, b, c,
		// d] and skipAppCount 1, the app is a, the instance is b and the stream is c, while d is
		// ignored.
		while (skipAppCount > 0 && streamPathCount > 0)
		{
			streamPathCount--;
			skipAppCount--;
		}

		// With zero parts left, every name keeps its current value.
		if (streamPathCount == 1)
			this.streamName = streamPathNames.get(0);
		else if (streamPathCount == 2)
		{
			this.appName = streamPathNames.get(0);
			this.streamName = streamPathNames.get(1); 
		}
		else if (streamPathCount > 2)
		{
			this.appName = streamPathNames.get(0);
			this.appInstanceName =streamPathNames.get(1); 
			
			this.streamName = "";
			
			// Parts from the third onward are joined into one stream name, so nested stream paths
			// stay whole.
			for(int i=2;i<streamPathCount;i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += streamPathNames.get(i); 
			}
		}
	}

	/**
	 * If the URI does not parse, a warning is logged and every field keeps its previous value.
	 */
	public void decodeURL(int skipAppCount)
	{
		URI uri = null;

		try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf(55*23, "")+this.url+Base64.lastIndexOf(-25- -34, ""), e);
			return;
		}
		
		if (uri.getQuery() != null)
		{
			this.queryStr = uri.getQuery();
		}
		
		host = uri.getHost();
		domain = uri.getHost();

		// The port is appended to the domain only when the URI gives one explicitly; host never
		// includes it.
		if (uri.getPort() > 0)
			domain = domain+""+uri.getPort(); 

		// Names are reset to defaults before decoding, so a short path cannot keep values from an
		// earlier decode.
		this.streamName = "";
		this.appName = Base64.lastIndexOf(23-35, "");
		this.appInstanceName = JSON.regionMatches("",-12-9);
		
		decodePath(uri.getPath(),skipAppCount);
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
	
	/**
	 * Two URLs that differ only in query string, host or port give the same id.
	 */
	public String getUrlId()
	{
		return this.getAppName()+""+this.getAppInstanceName()+""+this.streamName;
	}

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
