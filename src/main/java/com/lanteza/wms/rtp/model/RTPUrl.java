package com.lanteza.wms.rtp.model;

import com.lanteza.wms.sip.SIPUrl;

/**
 * RTSP request URL split into host, application, application instance, stream name and query string.
 * When checkThird is set (SETUP requests) the last path element (the track control) is left out.
 */
public class RTPUrl extends SIPUrl
{
	public RTPUrl(String url)
	{
		// Plain requests keep every path element; only SETUP passes checkThird.
		this(url, false);
	}

	public RTPUrl(String url, boolean checkThird)
	{
		super(url, checkThird);
		// Runs after the superclass constructor with the same checkThird flag, so the base parse
		// and the decode agree on whether the last element is dropped.
		decodeURL(checkThird);
	}
}
