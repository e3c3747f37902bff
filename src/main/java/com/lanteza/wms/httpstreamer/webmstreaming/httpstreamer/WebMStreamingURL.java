package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

// WebM streaming request URL: application, instance, stream name and query string are parsed like direct streaming URLs.
public class WebMStreamingURL extends DirectStreamingURL
{
	/**
	 * dropLastPart is passed through unchanged to the direct streaming parser.
	 */
	public WebMStreamingURL(String url, boolean dropLastPart)
	{
		super(url, dropLastPart);
	}
}
