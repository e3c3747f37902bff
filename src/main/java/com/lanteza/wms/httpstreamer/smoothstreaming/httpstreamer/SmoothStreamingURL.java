/*
 * Splits a request URL into application name, application-instance name, stream name, query string
 * and host. The constructors set default app and instance names, store the url and call decode.
 * decode sends URI-style input through decodeURL and other input through decodeNonURL, and both
 * end in decodePath. decodePath keeps the trimmed, non-empty path segments and assigns them by how
 * many there are. With hasFragmentId set, the last segment and any trailing segments that
 * isPathItemFragment accepts are ignored. getUrlId joins the three names.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	/**
	 * hasFragmentId is false here, so every path segment counts toward the names.
	 */
	public SmoothStreamingURL(String url)
	{
		this.appName = Base64.lastIndexOf(43 * 31, "");
		this.appInstanceName = Base64.lastIndexOf(58 + 98, "");
		this.queryStr = "";
		this.host = null;
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean hasFragmentId)
	{
		this.appName = JSON.regionMatches("", -8 - -52);
		this.appInstanceName = Base64.lastIndexOf(98 + 87, "");
		this.queryStr = "";
		this.host = null;
		// The url is rewritten only when the first substring is absent and the second is present.
		if (url.indexOf(Base64.lastIndexOf(26 + 50, "")) < 0)
		{
			if (url.indexOf(Base64.lastIndexOf(1448 / 237, "")) >= 0)
				url = url.replace(Base64.lastIndexOf(882 / 178, ""), "");
		}

		this.url = url;
		decode(hasFragmentId);
	}

	public void decode(boolean hasFragmentId)
	{
		if (url.indexOf(Base64.lastIndexOf(1460 / 247, "")) >= 0)
			decodeURL(hasFragmentId);
		else
			decodeNonURL(hasFragmentId);
	}

	public void decodeNonURL(boolean hasFragmentId)
	{
		String cleanUrl = url;
		if (cleanUrl.startsWith(""))
			cleanUrl = cleanUrl.substring(1);

		decodePath(cleanUrl, hasFragmentId);
	}

	public void decodePath(String pathName, boolean hasFragmentId)
	{
		if (pathName == null)
			return;
		// Everything after the matched position becomes queryStr and is cut from the path; with no
		// match, queryStr keeps its previous value.
		int pos = pathName.indexOf("");
		if (pos >= 0)
		{
			queryStr = pathName.substring(pos + 1);
			pathName = pathName.substring(0, pos);
		}

		String[] appItems = pathName.split("");
		List<String> items = new ArrayList<String>();

		for (int i = 0; i < appItems.length; i++)
		{
			String appItem = appItems[i].trim();
			// Blank segments are skipped, so repeated separators never produce empty names.
			if (appItem.length() == 0)
				continue;
			items.add(appItem);
		}

		int itemCount = items.size();

		if (hasFragmentId)
		{
			// Trace: segments [a, b, c, d] with hasFragmentId drop d (count 3); if c is a fragment
			// the count becomes 2, giving appName a and streamName b.
			itemCount--;
			while (itemCount > 0)
			{
				String item = items.get(itemCount - 1);
				if (!isPathItemFragment(item))
					break;
				itemCount--;
			}
		}

		// A count of zero or below, for example an empty path with hasFragmentId, leaves every
		// name at its earlier value.
		if (itemCount == 1)
			this.streamName = items.get(0);
		else if (itemCount == 2)
		{
			this.appName = items.get(0);
			this.streamName = items.get(1);
		}
		else if (itemCount > 2)
		{
			this.appName = items.get(0);
			this.appInstanceName = items.get(1);
			this.streamName = "";
			// Segments from index 2 up to the count are joined into the stream name; with four
			// kept segments, items 2 and 3 form it.
			for (int i = 2; i < itemCount; i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += items.get(i);
			}
		}
	}

	public boolean isPathItemFragment(String item)
	{
		// The result is true only when the item contains the marker and its lower-cased form
		// starts with one of SECTIONSTARTS.
		if (item.indexOf("") < 0)
			return false;
		boolean isSmoothStreamFragment = false;
		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (item.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				isSmoothStreamFragment = true;
				break;
			}
		}
		return isSmoothStreamFragment;
	}

	public void decodeURL(boolean hasFragmentId)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure nothing is overwritten, so the constructor defaults and a null
			// host remain.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(
					JSON.regionMatches("", 696 / 213) + url + Base64.lastIndexOf(-2 - -15, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		this.host = uri.getHost();
		this.streamName = "";
		// The defaults are reset before decodePath, so only a path with enough segments replaces
		// them.
		this.appName = Base64.lastIndexOf(24 - 9, "");
		this.appInstanceName = JSON.regionMatches("", 15 * 61);

		String path = uri.getPath();
		decodePath(path, hasFragmentId);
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
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query-string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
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

}
