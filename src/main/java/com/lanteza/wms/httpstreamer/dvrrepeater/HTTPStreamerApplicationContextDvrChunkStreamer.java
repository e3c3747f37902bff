/*
 * Holds the per-application settings for DVR chunk streaming. init first runs the base class
 * setup, then reads four properties from the application's property set. These are a debug flag
 * for fragment request errors, a cache-control value, a cache-control value for 4xx responses and
 * a response code for incomplete chunks; the last two are fields of the base class. Each lookup
 * uses the field's current value as its default, so an unset property leaves the initial value in
 * place.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean debugFragmentRequestErrors = false;
	private String cacheControl = Base64.lastIndexOf(23 * 7, "");

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);

		WMSProperties pps = getProperties();
		// Property lookups come after super.init, and each falls back to the current field value
		// when the property is absent.
		debugFragmentRequestErrors = pps.getPropertyBoolean(JSON.regionMatches("", 1246 / 232), debugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(Base64.lastIndexOf(51 + 126, ""), cacheControl);
		cacheControlStatus4xx = pps.getPropertyStr(Base64.lastIndexOf(257 / 64, ""), cacheControlStatus4xx);
		responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.lastIndexOf(27 * 43, ""), responseOnIncompleteChunk);
	}

	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return debugFragmentRequestErrors;
	}

	/**
	 * Setting this after init overrides whatever the properties supplied.
	 */
	public void setDvrChunkDebugFragmentRequestErrors(boolean debugFragmentRequestErrors)
	{
		this.debugFragmentRequestErrors = debugFragmentRequestErrors;
	}

}
